/*
 * Checks the analytics event store by driving SQLAnalyticsEventsDAO over an AnalyticsDatabase
 * built on the Robolectric application. setUp gives each test a fresh database and DAO. Each test
 * saves events as JSON through the DAO, or writes rows straight into the table, then runs one DAO
 * operation. It then compares the stored metric names that AnalyticsTestSupport.storedMetrics
 * reads back.
 */
package com.garvevo.mobilesdk.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Storage rules of analytics_events.db: events expire after 7 days, at most 2000 are kept, and deleting a
 * sent event keeps the others.
 */
@RunWith(RobolectricTestRunner.class)
public class SQLAnalyticsEventsDAOTest {

	/**
	 * One day in milliseconds, 86,400,000; the leading 24L makes the product, and multiples such
	 * as 8 * DAY, long arithmetic.
	 */
	private static final long DAY = 24L * 60 * 60 * 1000;

	private Application app;
	private AnalyticsDatabase database;
	private SQLAnalyticsEventsDAO dao;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		database = new AnalyticsDatabase(app);
		dao = new SQLAnalyticsEventsDAO(database);
	}

	@Test
	public void eventsOlderThanSevenDaysExpire() throws Exception {
		long now = System.currentTimeMillis();
		// Three events straddle the 7-day limit: 8 days old (past it), 6 days old (inside it) and
		// now.
		dao.saveEvent(AnalyticsTestSupport.event(AnalyticsEvent.AnalyticsEventType.APP_START, now - 8 * DAY).toJSONObject());
		dao.saveEvent(AnalyticsTestSupport.event(AnalyticsEvent.AnalyticsEventType.REGISTER, now - 6 * DAY).toJSONObject());
		dao.saveEvent(AnalyticsTestSupport.event(AnalyticsEvent.AnalyticsEventType.PURCHASE, now).toJSONObject());

		dao.deleteExpiredEvents();

		// Only the 8-day-old APP_START is gone, and the two survivors are expected in the order
		// they were saved.
		assertEquals(Arrays.asList("registration", "purchase"), AnalyticsTestSupport.storedMetrics(app));
	}

	@Test
	public void deletingASentEventKeepsAnotherOfTheSameMillisecond() throws Exception {
		long now = System.currentTimeMillis();
		dao.saveEvent(AnalyticsTestSupport.event(AnalyticsEvent.AnalyticsEventType.REGISTER, now).toJSONObject());
		// Read back before the second save, so this is the REGISTER event; both events share the
		// same timestamp, so deleteEvent must tell them apart by more than the time.
		JSONObject sent = dao.getFirstEvents(1).get(0);
		dao.saveEvent(AnalyticsTestSupport.event(AnalyticsEvent.AnalyticsEventType.PURCHASE, now).toJSONObject());

		dao.deleteEvent(sent);

		assertEquals(Arrays.asList("purchase"), AnalyticsTestSupport.storedMetrics(app));
	}

	@Test
	public void aFullStoreDropsNewEventsUntilSpaceIsFreed() throws Exception {
		long now = System.currentTimeMillis();
		// Rows go straight into the table, bypassing saveEvent, inside one transaction;
		// setTransactionSuccessful must come before endTransaction or every row is rolled back.
		SQLiteDatabase db = database.getWritableDatabase();
		db.beginTransaction();
		try {
			for (int i = 0; i < SQLAnalyticsEventsDAO.MAXIMUM_NUMBER_OF_ELEMENTS; i++) {
				ContentValues row = new ContentValues();
				// Each row is 1 ms older than the last (now, now - 1, ...), so all stay far inside
				// the expiry window and none is removed as expired.
				row.put(SQLAnalyticsEventsDAO.CONTENT_COLUMN_NAME, "{\"metric\":\"start\",\"timestamp\":" + (now - i) + "}");
				row.put(SQLAnalyticsEventsDAO.TIMESTAMP_COLUMN_NAME, now - i);
				db.insert(SQLAnalyticsEventsDAO.TABLE_NAME, null, row);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		// Newer than every prefilled row, so keeping it would mean evicting an old row.
		JSONObject purchase = AnalyticsTestSupport.event(AnalyticsEvent.AnalyticsEventType.PURCHASE, now + 1).toJSONObject();

		dao.saveEvent(purchase);
		// The store stays at 2000 and the purchase is missing: a full store rejects the new event
		// instead of evicting an older one.
		assertEquals(2000, dao.getNumberOfStoredElements());
		assertFalse(AnalyticsTestSupport.storedMetrics(app).contains("purchase"));

		// Deleting a single row frees one slot, so the same purchase is now accepted and the count
		// is back to 2000.
		dao.deleteEvent(dao.getFirstEvents(1).get(0));
		dao.saveEvent(purchase);
		assertEquals(2000, dao.getNumberOfStoredElements());
		assertTrue(AnalyticsTestSupport.storedMetrics(app).contains("purchase"));
	}
}
