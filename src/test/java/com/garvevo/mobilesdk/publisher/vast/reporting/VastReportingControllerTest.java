/*
 * Checks that the VAST reporting controller sends its tracking and error pings over HTTP. A local
 * HttpServer records the URI of each request it gets, and a VAST document built for that server's
 * host and port is unmarshalled into an ad. Reports are then fired through the controller, and the
 * recorded URIs are checked for how many arrived, for replaced macros and for one event that was
 * reported twice. The server is started before each test and stopped after it.
 */
package com.garvevo.mobilesdk.publisher.vast.reporting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.garvevo.mobilesdk.publisher.vast.model.Ad;
import com.garvevo.mobilesdk.publisher.vast.model.creatives.Linear;
import com.garvevo.mobilesdk.publisher.vast.model.creatives.MediaFile;
import com.garvevo.mobilesdk.publisher.vast.model.creatives.TrackingEventType;
import com.garvevo.mobilesdk.publisher.vast.parsing.unmarshaller.VastResponseUnmarshaller;
import com.garvevo.mobilesdk.publisher.vast.parsing.unmarshaller.VastResponseUnmarshallerTest;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VastReportingControllerTest {

	private HttpServer server;
	/**
	 * The server's handler threads add to this list while the test thread reads it, so it is
	 * synchronized, and iterating it must hold its lock.
	 */
	private final List<String> received = Collections.synchronizedList(new ArrayList<String>());

	@Before
	public void startServer() throws Exception {
		// Port 0 lets the system pick a free port on the loopback address; the port actually bound
		// is read back through getAddress() when the host string is built.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			received.add(exchange.getRequestURI().toString());
			// A length of -1 sends 200 with no body, and close() ends the exchange so the client's
			// request completes.
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		server.start();
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	private void awaitRequests(int count) throws InterruptedException {
		// Polls every 50 ms, at most 200 times (about 10 s), until count URIs have been recorded.
		for (int i = 0; i < 200 && received.size() < count; i++) {
			Thread.sleep(50);
		}
		// time for a request that should not come
		Thread.sleep(300);
	}

	/**
	 * Returns the first recorded URI that starts with path, or null; the lock is held because
	 * iterating a synchronized list is not atomic.
	 */
	private String receivedStartingWith(String path) {
		synchronized (received) {
			for (String uri : received) {
				if (uri.startsWith(path)) {
					return uri;
				}
			}
		}
		return null;
	}

	/**
	 * A progress event is sent once, only to the tracking URL of matching offset and kind, with the
	 * VAST macros replaced; an error goes to the InLine's Error URL with its code.
	 */
	@Test
	public void trackingAndErrorUrlsAreSentOnceWithMacrosReplaced() throws Exception {
		// The document's tracking and error URLs are built on this host, so every ping comes back
		// to this server.
		String host = "127.0.0.1:" + server.getAddress().getPort();
		Ad ad = new VastResponseUnmarshaller().unmarshall(VastResponseUnmarshallerTest.document(host)).getAds().get(0);
		Linear linear = ad.getLinear();
		MediaFile mp4 = linear.getMediaFiles().get(0);
		// every URL here is answered, so nothing is left for offline tracking
		VastReportingController controller = new VastReportingController(null);

		// The progress value is 10000 ms as an absolute time rather than a percentage, which
		// matches the 10-second progress URL.
		Map<TrackingEventReporter.TrackingEventParams, Object> tenSeconds = new HashMap<TrackingEventReporter.TrackingEventParams, Object>();
		tenSeconds.put(TrackingEventReporter.TrackingEventParams.PROGRESS_VALUE, 10000L);
		tenSeconds.put(TrackingEventReporter.TrackingEventParams.PROGRESS_VALUE_IS_PERCENTAGE, false);
		// Both progress reports, at 12000 and 12500 ms, are past the 10 s offset, yet only three
		// requests are expected in total, so the second must not resend.
		controller.reportTrackingEvent(ad, linear, mp4, 12000, tenSeconds, TrackingEventType.progress);
		controller.reportTrackingEvent(ad, linear, mp4, 12500, tenSeconds, TrackingEventType.progress);
		controller.reportTrackingEvent(ad, linear, mp4, 0, null, TrackingEventType.start);
		controller.reportError(ad.getInLine(), VastErrorType.MEDIA_FILE_NOT_SUPPORTED_ERROR, 3000, mp4);
		// Three requests are expected: the 10 s progress, start and the InLine error.
		awaitRequests(3);

		assertEquals(received.toString(), 3, received.size());
		String progress = receivedStartingWith("/track/p10s?");
		// at is the first report's 12000 ms written as 00:00:12.000, cb is 8 digits, and asset is
		// the URL-encoded media URI, with dots escaped and the colon encoded as %3A; err is left
		// empty.
		assertTrue(progress, progress.matches("/track/p10s\\?at=00:00:12\\.000&cb=\\d{8}&asset=http%3A%2F%2F" + host.replace(".", "\\.").replace(":", "%3A")
				+ "%2Fmedia%2Fspot\\.mp4&err="));
		assertTrue(receivedStartingWith("/track/start") != null);
		// The error time of 3000 ms becomes 00:00:03.000, and MEDIA_FILE_NOT_SUPPORTED_ERROR is
		// sent as code 405.
		assertEquals("/error/inline?code=405&at=00:00:03.000", receivedStartingWith("/error/inline"));
		assertFalse(received.contains("/track/p25"));
	}
}
