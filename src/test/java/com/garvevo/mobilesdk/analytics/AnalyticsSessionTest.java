/*
 * Drives the AnalyticsSession singleton directly with a callback that counts session starts and
 * ends. Whether an end is pending is read from the private currentTimer field by reflection.
 */
package com.garvevo.mobilesdk.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;

/**
 * Session rules: one start for overlapping activities; the end waits 10 s after the last activity stops, and
 * an activity started in that time continues the same session.
 */
public class AnalyticsSessionTest {

	private int started;
	private int ended;
	private final AnalyticsSession.AnalyticsSessionCallback callback = new AnalyticsSession.AnalyticsSessionCallback() {
		public void onSessionStarted() {
			started++;
		}

		public void onSessionEnded() {
			ended++;
		}
	};

	@Before
	public void setUp() throws Exception {
		AnalyticsTestSupport.resetStatics();
	}

	@Test
	public void anActivityStartedWithinTheWaitContinuesTheSession() throws Exception {
		AnalyticsSession session = AnalyticsSession.getInstance();
		session.onActivityStarted(callback);
		// A second, overlapping activity must not start another session.
		session.onActivityStarted(callback);
		session.onActivityStopped(callback);
		// With one activity still running, no end timer is scheduled.
		assertNull(endTimer(session));
		session.onActivityStopped(callback);
		assertNotNull(endTimer(session));

		// Starting within the wait cancels the pending end, so the field is null again and no end
		// or second start is counted.
		session.onActivityStarted(callback);
		assertNull(endTimer(session));
		assertEquals(1, started);
		assertEquals(0, ended);
	}

	private static Object endTimer(AnalyticsSession session) throws Exception {
		Field timer = AnalyticsSession.class.getDeclaredField("currentTimer");
		timer.setAccessible(true);
		return timer.get(session);
	}
}
