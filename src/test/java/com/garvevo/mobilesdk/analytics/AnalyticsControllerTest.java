/*
 * Drives an AnalyticsController against a stub HTTP server on the loopback address. The test runs
 * two full sessions, then makes one registration fail with a 503. It waits until that failure has
 * shut down the delivery pool, then toggles the Robolectric network state. The retried
 * registration must arrive within 5 s, far below the 120 s back-off that resetStatics sets, so
 * only the network return can explain it. Helpers read delivered and stored metrics and reach
 * private fields by reflection.
 */
package com.garvevo.mobilesdk.analytics;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import stubs.AnalyticsServer;

/**
 * A failed delivery waits for its back-off, but the network coming back retries it at once; this holds in
 * every session, also after a session end has stopped the device monitors.
 */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsControllerTest {

	private AnalyticsServer server;
	private Application app;
	private AnalyticsController controller;

	@Before
	public void setUp() throws Exception {
		// Statics are reset before the controller is built, so a singleton or back-off left by an
		// earlier test cannot leak in.
		AnalyticsTestSupport.resetStatics();
		server = new AnalyticsServer();
		app = RuntimeEnvironment.getApplication();
		GarvevoMobileAnalyticsConfiguration configuration = new GarvevoMobileAnalyticsConfiguration();
		configuration.setDomain("127.0.0.1");
		configuration.setPort(server.getPort());
		controller = new AnalyticsController(configuration, app);
	}

	@After
	public void tearDown() {
		// Logging a close ends the session that every test opens, before the server goes away.
		controller.logEvent(AnalyticsEvent.AnalyticsEventType.APP_CLOSE, null);
		server.stop();
	}

	@Test
	public void networkReturnRetriesAFailedDeliveryInALaterSession() throws Exception {
		controller.logEvent(AnalyticsEvent.AnalyticsEventType.APP_START, null);
		AnalyticsTestSupport.await("the first start", 30000, delivered(1));
		// A delivered event is removed from the database only after its answer, so this waits for
		// the store to empty first.
		AnalyticsTestSupport.await("the first start removed", 5000, nothingStored());
		controller.logEvent(AnalyticsEvent.AnalyticsEventType.APP_CLOSE, null);
		// The close event may be sent before the shutdown stops delivery, and sent again after it.
		AnalyticsTestSupport.await("the stop stored or delivered", 5000, new AnalyticsTestSupport.Condition() {
			public boolean holds() throws Exception {
				return AnalyticsTestSupport.storedMetrics(app).contains("stop")
						|| metrics(server.getDelivered()).contains("stop");
			}
		});
		controller.logEvent(AnalyticsEvent.AnalyticsEventType.APP_START, null);
		AnalyticsTestSupport.await("the stop and the second start", 5000, new AnalyticsTestSupport.Condition() {
			public boolean holds() throws Exception {
				List<String> delivered = metrics(server.getDelivered());
				// The first start sits at index 0, so a start at any later index is the second
				// one; for example, [start, stop, start] gives 2.
				return delivered.contains("stop") && delivered.lastIndexOf("start") > 0;
			}
		});
		// Once the store is empty, the registration below is the only stored event.
		AnalyticsTestSupport.await("the stop and the second start removed", 5000, nothingStored());

		// Answering 503 without Retry-After keeps the event stored and starts the 120000 ms
		// back-off.
		server.failNext(1, 503, null);
		controller.logEvent(AnalyticsEvent.AnalyticsEventType.REGISTER, null);
		// the network comes back once the answer has stopped delivery
		AnalyticsTestSupport.await("the failed registration", 5000, new AnalyticsTestSupport.Condition() {
			public boolean holds() throws Exception {
				List<String> received = new ArrayList<String>();
				// The received list holds every request, failed ones included; the delivered list
				// holds only successful ones.
				for (AnalyticsServer.Received r : server.getReceived()) {
					received.add(r.body);
				}
				return metrics(received).contains("registration") && deliveryStopped();
			}
		});
		assertFalse(metrics(server.getDelivered()).contains("registration"));
		// Going offline and then online makes the second broadcast report connectivity coming
		// back.
		setNetwork(false);
		setNetwork(true);
		AnalyticsTestSupport.await("the retried registration", 5000, new AnalyticsTestSupport.Condition() {
			public boolean holds() throws Exception {
				return metrics(server.getDelivered()).contains("registration");
			}
		});
	}

	/**
	 * Reads the private eventDelivery and its requestThreadPool by name, so renaming either field
	 * fails with NoSuchFieldException.
	 */
	private boolean deliveryStopped() throws Exception {
		Field delivery = AnalyticsController.class.getDeclaredField("eventDelivery");
		delivery.setAccessible(true);
		Field pool = EventDelivery.class.getDeclaredField("requestThreadPool");
		pool.setAccessible(true);
		return ((ExecutorService) pool.get(delivery.get(controller))).isShutdown();
	}

	private static List<String> metrics(List<String> bodies) throws Exception {
		List<String> metrics = new ArrayList<String>();
		for (String body : bodies) {
			// Each body must be a JSON object with a "metric" string; otherwise the JSON parser
			// throws and the condition fails.
			metrics.add(new JSONObject(body).getString("metric"));
		}
		return metrics;
	}

	private void setNetwork(boolean connected) {
		ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network makes the device look offline; otherwise the device is connected
		// over Wi-Fi.
		shadowOf(manager).setActiveNetworkInfo(connected ? ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED)
				: null);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		// Idling the main looper runs the broadcast's receivers before setNetwork returns.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private AnalyticsTestSupport.Condition nothingStored() {
		return new AnalyticsTestSupport.Condition() {
			public boolean holds() throws Exception {
				return AnalyticsTestSupport.storedMetrics(app).isEmpty();
			}
		};
	}

	private AnalyticsTestSupport.Condition delivered(final int count) {
		return new AnalyticsTestSupport.Condition() {
			public boolean holds() {
				// At least count, so an event delivered twice does not break the wait.
				return server.getDelivered().size() >= count;
			}
		};
	}
}
