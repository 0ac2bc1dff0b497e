/*
 * Drives EventDelivery against a stub server that can answer a number of requests with a chosen
 * status and Retry-After value. Stored events are read back from the database to see whether an
 * answer removed or kept them. The back-off is shortened through its static field, and createDate
 * is checked on its own.
 */
package com.garvevo.mobilesdk.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.apache.http.impl.cookie.DateUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.AnalyticsServer;

/**
 * Delivery rules: what each answer does to a stored event, the doubling back-off and the Retry-After header.
 */
@RunWith(RobolectricTestRunner.class)
public class EventDeliveryTest {

	private AnalyticsServer server;
	private Application app;
	private EventDelivery delivery;

	@Before
	public void setUp() throws Exception {
		AnalyticsTestSupport.resetStatics();
		server = new AnalyticsServer();
		app = RuntimeEnvironment.getApplication();
		// Plain HTTP to the stub on the loopback address.
		delivery = new EventDelivery(app, "http://127.0.0.1:" + server.getPort() + AnalyticsServer.EVENT_PATH);
	}

	@After
	public void tearDown() {
		// Delivery stops before the server, so no request is still in flight against a closed
		// port.
		delivery.stop();
		server.stop();
	}

	/** 4xx is final: the event is dropped unsent; 5xx keeps it for the retry, which doubles the wait. */
	@Test
	public void clientErrorDropsTheEventServerErrorKeepsItAndBacksOffDoubling() throws Exception {
		server.failNext(1, 400, null);
		delivery.deliver(AnalyticsTestSupport.event(AnalyticsEvent.AnalyticsEventType.REGISTER, now()));
		AnalyticsTestSupport.await("the 400 answer", 10000, received(1));
		// With no arguments, stored() expects an empty store, so the event rejected with 400 is
		// gone.
		AnalyticsTestSupport.await("the event dropped", 10000, stored());

		// Shortening the back-off to 100 ms lets the two retries fit in the wait.
		AnalyticsTestSupport.setStatic(EventDelivery.class, "durationBetweenRetries", 100L);
		server.failNext(2, 503, null);
		delivery.deliver(AnalyticsTestSupport.event(AnalyticsEvent.AnalyticsEventType.PURCHASE, now()));
		// Request 0 is the rejected registration, requests 1 and 2 are the failed purchase, and
		// request 3 is its success.
		AnalyticsTestSupport.await("two failures and the retry", 10000, received(4));
		List<AnalyticsServer.Received> received = server.getReceived();
		assertEquals(503, received.get(1).status);
		assertEquals(received.get(1).body, received.get(3).body);
		assertEquals(200, received.get(3).status);
		// waits of 100..119 ms, then of twice that
		assertTrue(received.get(2).receivedAt - received.get(1).receivedAt >= 100);
		assertTrue(received.get(3).receivedAt - received.get(2).receivedAt >= 200);
		AnalyticsTestSupport.await("the event removed", 10000, stored());
		// After the success, the back-off is back at its starting value.
		assertEquals(120000L, AnalyticsTestSupport.getStatic(EventDelivery.class, "durationBetweenRetries"));
	}

	/** A failure answered with Retry-After is retried at that time, not after the back-off. */
	@Test
	public void retryAfterOfAFailureSetsTheRetryTime() throws Exception {
		// "1" asks for a retry one second later.
		server.failNext(1, 503, "1");
		delivery.deliver(AnalyticsTestSupport.event(AnalyticsEvent.AnalyticsEventType.REGISTER, now()));
		AnalyticsTestSupport.await("the retry after one second", 5000, received(2));
		List<AnalyticsServer.Received> received = server.getReceived();
		assertEquals(200, received.get(1).status);
		// 900 rather than 1000 ms leaves 100 ms of slack between the two receive times.
		assertTrue(received.get(1).receivedAt - received.get(0).receivedAt >= 900);
	}

	/** Retry-After as delta-seconds or HTTP-date; a past, empty or malformed value gives none. */
	@Test
	public void retryAfterValues() {
		long t = System.currentTimeMillis();
		assertEquals(new Date(t + 120000), delivery.createDate("120", t));
		// HTTP-dates carry whole seconds, so the expected date drops the milliseconds; for
		// example, t = 1234567 gives (1234 + 3600) * 1000 = 4834000.
		Date inAnHour = new Date((t / 1000 + 3600) * 1000);
		assertEquals(inAnHour, delivery.createDate(DateUtils.formatDate(inAnHour), t));
		// A date an hour in the past gives no retry time.
		assertNull(delivery.createDate(DateUtils.formatDate(new Date(t - 3600000)), t));
		assertNull(delivery.createDate("-5", t));
		assertNull(delivery.createDate("soon", t));
		assertNull(delivery.createDate("", t));
	}

	private static long now() {
		return System.currentTimeMillis();
	}

	private AnalyticsTestSupport.Condition received(final int count) {
		return new AnalyticsTestSupport.Condition() {
			public boolean holds() {
				return server.getReceived().size() >= count;
			}
		};
	}

	private AnalyticsTestSupport.Condition stored(final String... metrics) {
		return new AnalyticsTestSupport.Condition() {
			public boolean holds() throws Exception {
				// Compared in order, oldest first; no arguments means nothing may be stored.
				return AnalyticsTestSupport.storedMetrics(app).equals(Arrays.asList(metrics));
			}
		};
	}
}
