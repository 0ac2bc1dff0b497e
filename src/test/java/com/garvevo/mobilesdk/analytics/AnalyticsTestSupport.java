package com.garvevo.mobilesdk.analytics;

import static org.junit.Assert.fail;

import android.content.Context;

import com.garvevo.mobilesdk.publisher.deviceinfo.DeviceID;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

import org.json.JSONObject;

/**
 * Test plumbing: the analytics classes keep their state in static fields (singletons, the back-off), which
 * outlive one Robolectric test; each test starts them afresh here.
 */
final class AnalyticsTestSupport {

	private AnalyticsTestSupport() {
	}

	static void resetStatics() throws Exception {
		Timer retryTimer = (Timer) getStatic(EventDelivery.class, "retryTimer");
		if (retryTimer != null) {
			retryTimer.cancel();
		}
		setStatic(GarvevoMobileAnalytics.class, "INSTANCE", null);
		setStatic(AnalyticsSession.class, "instance", null);
		setStatic(AnalyticsSession.class, "activeScreens", 0);
		setStatic(ReferrerWatcher.class, "INSTANCE", null);
		setStatic(EventDelivery.class, "durationBetweenRetries", 120000L);
	}

	static void setStatic(Class<?> type, String name, Object value) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	static Object getStatic(Class<?> type, String name) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(null);
	}

	/** An event as AnalyticsController builds it, with the fields toJSONObject needs. */
	static AnalyticsEvent event(AnalyticsEvent.AnalyticsEventType type, long timestamp) {
		AnalyticsEvent event = new AnalyticsEvent();
		event.setType(type);
		event.setTimeStamp(timestamp);
		event.setDeviceId(DeviceID.NO_ID);
		return event;
	}

	/** The "metric" of each event stored in analytics_events.db, oldest first. */
	static List<String> storedMetrics(Context context) throws Exception {
		List<String> metrics = new ArrayList<String>();
		for (JSONObject json : new SQLAnalyticsEventsDAO(new AnalyticsDatabase(context)).getEvents()) {
			metrics.add(json.getString(AnalyticsEvent.KEY_EVENT_TYPE));
		}
		return metrics;
	}

	interface Condition {
		boolean holds() throws Exception;
	}

	/** Polls until the condition holds, failing after the timeout. */
	static void await(String what, long timeoutMillis, Condition condition) throws Exception {
		long end = System.currentTimeMillis() + timeoutMillis;
		while (!condition.holds()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what);
			}
			Thread.sleep(20);
		}
	}
}
