package com.garvevo.mobilesdk.analytics;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.garvevo.mobilesdk.publisher.log.SDKLogLevel;
import com.garvevo.mobilesdk.publisher.log.SDKLogger;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * This class has the capabilities to write and read analytics events into the database.
 * This class is Thread safe. Multiple threads can use it, but only one can work at a time.
 */
class SQLAnalyticsEventsDAO {

    private static final SDKLogger LOGGER = SDKLogger.getInstance(SQLAnalyticsEventsDAO.class);

    /**
     * The name of the table to store the analytic events in the database.
     */
    protected static final String TABLE_NAME = "analyticsEvents";

    /**
     * The name of the column where the json representing the event is persisted.
     */
    protected static final String CONTENT_COLUMN_NAME = "json";

    /**
     * The name of the column where the timestamp of the event is persisted.
     */
    protected static final String TIMESTAMP_COLUMN_NAME = "timestamp";

    /**
     * The maximum number of elements to keep in the database.
     */
    protected static final long MAXIMUM_NUMBER_OF_ELEMENTS = 2000;

    /**
     * Default interval time in milliseconds used to consider an event expired (7 days).
     */
    private static final long DEFAULT_EXPIRATION_INTERVAL = (long)7*24*60*60*1000;

    private static final String DEFAULT_ORDER_BY = "ASC";

    private static final String BLANK_SEPARATOR = " ";

    private AnalyticsDatabase database;

    /**
     * Constructor.
     *
     * @param database the database object to store the events.
     */
    public SQLAnalyticsEventsDAO(AnalyticsDatabase database) {
        this.database = database;
    }

    /* We need the synchronized in the CRUD methods:*/

    /**
     * Persists an analytics event to the database. In case the database is full, no event is stored.
     *
     * @param eventAsJSON The analytics event to store.
     */
    protected synchronized void saveEvent(JSONObject eventAsJSON) {
        // The count check runs before the insert; if counting fails it reports 0, so the limit
        // check passes.
        try {
            // 1. Verify the number of events stored.
            if (getNumberOfStoredElements() >= MAXIMUM_NUMBER_OF_ELEMENTS) {
                if (SDKLogger.getLogLevel().getLevel() <= SDKLogLevel.E.getLevel()) {
                    LOGGER.e("Event not persisted. Persistence limit reached: "
                            + MAXIMUM_NUMBER_OF_ELEMENTS);
                }
                // The new event is dropped and no older one is replaced; space is freed only by
                // deleteEvent or deleteExpiredEvents.
                return;
            }

            // 2. Extracts the timestamp
            long timeStamp = eventAsJSON.getLong("timestamp");

            // 3. Creates the new raw to insert.
            ContentValues contentValues = new ContentValues();
            // The whole event is stored as JSON text; its timestamp is copied into its own column
            // for ordering and deletion. A missing "timestamp" key makes getLong throw, so nothing
            // is stored.
            contentValues.put(CONTENT_COLUMN_NAME, eventAsJSON.toString());
            contentValues.put(TIMESTAMP_COLUMN_NAME, timeStamp);

            // 4. Get a writable database.
            SQLiteDatabase db = database.getWritableDatabase();

            // 5. Inserts the event to the database.
            db.insertOrThrow(TABLE_NAME, null, contentValues);

        } catch (Throwable t) {
            if (SDKLogger.getLogLevel().getLevel() <= SDKLogLevel.E.getLevel()) {
                LOGGER.e("Could not persist the event.", t);
            }
        }
    }

    /**
     * Get the number of events stored in the database.
     *
     * @return The total of events.
     */
    protected synchronized long getNumberOfStoredElements() {
        try {
            return DatabaseUtils.queryNumEntries(database.getReadableDatabase(), TABLE_NAME);
        } catch (Throwable t) {
            if (SDKLogger.getLogLevel().getLevel() <= SDKLogLevel.E.getLevel()) {
                LOGGER.e("Could not get the number of persisted events.", t);
            }
        }
        // Reached only after a failed count, so callers cannot tell a failure from an empty table.
        return 0;
    }

    /**
     * Deletes an analytics event from database.
     *
     * @param json The analytics event to be deleted.
     */
    protected synchronized void deleteEvent(JSONObject json) {
        try {
            long timeStamp = json.getLong("timestamp");
            // Rows are matched by timestamp and content, so another event logged in the same
            // millisecond stays until it is sent itself.
            database.getWritableDatabase().delete(TABLE_NAME, TIMESTAMP_COLUMN_NAME + "=" + timeStamp
                    + " AND " + CONTENT_COLUMN_NAME + "=?", new String[]{json.toString()});
        } catch (Exception e) {
            if (SDKLogger.getLogLevel().getLevel() <= SDKLogLevel.E.getLevel()) {
                LOGGER.e("Failed to delete analytics event.", e);
            }
        }
    }

    /**
     * Deletes expired analytics events from the database.
     */
    protected synchronized void deleteExpiredEvents() {
        try {
            // Strict less-than: an event exactly at the cutoff is kept.
            int deletedCount = database.getWritableDatabase().delete(TABLE_NAME,
                    TIMESTAMP_COLUMN_NAME + "<" + calculateMinimumCreationTime(),
                    null);
            if (SDKLogger.getLogLevel().getLevel() <= SDKLogLevel.D.getLevel()) {
                LOGGER.d(deletedCount + " analytics events have been deleted.");
            }
        } catch (Exception e) {
            if (SDKLogger.getLogLevel().getLevel() <= SDKLogLevel.E.getLevel()) {
                LOGGER.e("Failed to delete expired analytics events.", e);
            }
        }
    }

    /**
     * Reads all the events stored in the database (in ascending timestamp order).
     *
     * @return a list of {@link JSONObject} with the events.
     */
    protected synchronized ArrayList<JSONObject> getEvents() {
        // 0 means no limit, so every stored event is read.
        return getFirstEvents(0);
    }

    /**
     * Reads the first `numberOfEvents` stored in the database (in ascending timestamp order).
     * If `numberOfEvents` is negative or equal to zero, all events are returned.
     *
     * @param numberOfEvents the upper limit of events to return.
     * @return a list of {@link JSONObject} with the events.
     */
    protected synchronized ArrayList<JSONObject> getFirstEvents(int numberOfEvents) {
        ArrayList<JSONObject> events = new ArrayList<JSONObject>();
        try {
            Cursor eventCursor = null;
            try {
                // A null limit leaves out the LIMIT clause.
                String limit = numberOfEvents > 0 ? String.valueOf(numberOfEvents) : null;
                // A null column list selects all columns, so DISTINCT drops only rows identical in
                // every column. Rows come oldest first ("timestamp ASC").
                eventCursor = database.getReadableDatabase()
                        .query(
                        true, // ensures no duplicated (distinct) row is returned to avoid memory and storage leaks.
                        TABLE_NAME,
                        null,
                        null,
                        null,
                        null,
                        null,
                        TIMESTAMP_COLUMN_NAME + BLANK_SEPARATOR + DEFAULT_ORDER_BY,
                        limit);
                if (eventCursor.moveToFirst()) {
                    // while there is more events to read
                    do {
                        String jsonString = eventCursor.getString(eventCursor.getColumnIndex(CONTENT_COLUMN_NAME));
                        // A row that does not parse throws and ends the read; events read before
                        // it are still returned.
                        JSONObject jsonObject = new JSONObject(jsonString);

                        events.add(jsonObject);
                    } while (eventCursor.moveToNext()); // while there is more events to read
                }
            } finally {
                if (eventCursor != null) {
                    // Runs even when parsing fails, so the cursor is always released.
                    eventCursor.close();
                }
            }
        } catch (Throwable t) {
            if (SDKLogger.getLogLevel().getLevel() <= SDKLogLevel.E.getLevel()) {
                LOGGER.e("Could not read analytics events.", t);
            }
        }

        return events;
    }

    /**
     * Cutoff is now minus 7 days (604,800,000 ms), e.g. 1,000,000,000,000 gives 999,395,200,000.
     */
    protected long calculateMinimumCreationTime() {
        long expirationLimit = System.currentTimeMillis() - DEFAULT_EXPIRATION_INTERVAL;
        return expirationLimit;
    }

}
