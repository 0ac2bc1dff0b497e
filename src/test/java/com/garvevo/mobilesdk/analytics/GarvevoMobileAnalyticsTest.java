package com.garvevo.mobilesdk.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.garvevo.mobilesdk.publisher.utils.SDKVersionProvider;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.AnalyticsServer;

/**
 * An app's calls produce session start and stop and events that reach the analytics server, the
 * install event carrying the referrer of the install broadcast.
 */
@RunWith(RobolectricTestRunner.class)
public class GarvevoMobileAnalyticsTest {

	private AnalyticsServer server;

	@Before
	public void setUp() throws Exception {
		AnalyticsTestSupport.resetStatics();
		server = new AnalyticsServer();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void appCallsReachTheAnalyticsServer() throws Exception {
		final Application app = RuntimeEnvironment.getApplication();
		// the store's broadcast after the install, delivered to the manifest's receiver
		app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER")
				.putExtra("referrer", "utm_source%3Dnewsletter%26utm_campaign%3Dspring"));
		shadowOf(Looper.getMainLooper()).idle();

		GarvevoMobileAnalytics analytics = GarvevoMobileAnalytics.getInstance();
		analytics.setScheme("http").setDomain("127.0.0.1").setPort(server.getPort());
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		analytics.onActivityStarted(activity);
		analytics.logRegisterEvent();
		analytics.logPurchaseEvent("coins", "starter pack", 4.99, "EUR");
		analytics.logError("java.lang.IllegalStateException");

		boolean delivered = server.awaitDelivered(5, 30000);
		assertTrue("5 events not delivered; received: " + server.getReceived() + "; still stored: "
				+ AnalyticsTestSupport.storedMetrics(app), delivered);
		Map<String, JSONObject> byMetric = byMetric(server.getDelivered());
		assertEquals(5, byMetric.size());
		assertEquals("utm_source=newsletter&utm_campaign=spring", byMetric.get("install").getString("ctId"));
		JSONObject purchase = byMetric.get("purchase");
		assertEquals("coins", purchase.getString("category"));
		assertEquals("starter pack", purchase.getString("label"));
		assertEquals(4.99, purchase.getDouble("amount"), 0);
		assertEquals("EUR", purchase.getString("currency"));
		assertEquals("java.lang.IllegalStateException", byMetric.get("crash").getString("errorMessage"));
		JSONObject start = byMetric.get("start");
		assertEquals(app.getPackageName(), start.getString("appId"));
		assertEquals("Android", start.getString("osName"));
		assertEquals(SDKVersionProvider.getSDKVersion(), start.getString("sdkVersion"));
		assertTrue(start.getLong("timestamp") > 0);
		AnalyticsTestSupport.await("the delivered events removed", 5000, new AnalyticsTestSupport.Condition() {
			public boolean holds() throws Exception {
				return AnalyticsTestSupport.storedMetrics(app).isEmpty();
			}
		});

		// the session ends 10 s after the last activity stops; the stop event is stored and, unless sent before
		// the shutdown, sent with the next session, whose start revives the delivery
		analytics.onActivityStopped(activity);
		AnalyticsTestSupport.await("the stop event", 15000, new AnalyticsTestSupport.Condition() {
			public boolean holds() throws Exception {
				return AnalyticsTestSupport.storedMetrics(app).contains("stop")
						|| byMetric(server.getDelivered()).containsKey("stop");
			}
		});
		// the stop event may arrive twice: the revived delivery can fetch it again before the send that was in
		// flight at the shutdown has removed it; so stop and start are awaited after the first five
		analytics.onActivityStarted(activity);
		AnalyticsTestSupport.await("the stop and start events delivered", 10000, new AnalyticsTestSupport.Condition() {
			public boolean holds() throws Exception {
				List<String> bodies = server.getDelivered();
				Map<String, JSONObject> next = byMetric(bodies.subList(Math.min(5, bodies.size()), bodies.size()));
				return next.containsKey("stop") && next.containsKey("start");
			}
		});
	}

	private static Map<String, JSONObject> byMetric(List<String> bodies) throws Exception {
		Map<String, JSONObject> result = new HashMap<String, JSONObject>();
		for (String body : bodies) {
			JSONObject json = new JSONObject(body);
			result.put(json.getString("metric"), json);
		}
		return result;
	}
}
