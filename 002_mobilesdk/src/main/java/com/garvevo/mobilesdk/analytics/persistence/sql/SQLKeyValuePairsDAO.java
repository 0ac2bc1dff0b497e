/*
 * Stores an event's string map as one row per entry in the keyValuePairs table, tied to the event
 * by eventId, and rebuilds the map on read. createKeyValuePairs inserts the entries one by one.
 * getKeyValuePairs walks every row for an id back into a HashMap. deleteKeyValuePairs drops all
 * rows for the id. The inserts run one after another without a surrounding transaction, so a
 * failure partway through leaves the rows already written in place. Errors reach callers as
 * DAOException.
 */
package com.garvevo.mobilesdk.analytics.persistence.sql;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.garvevo.mobilesdk.analytics.persistence.AbstractAnalyticsDAO;
import com.garvevo.mobilesdk.analytics.persistence.KeyValuePairsDAO;
import com.garvevo.mobilesdk.commons.log.SDKLogger;
import com.garvevo.mobilesdk.commons.persistence.DAOException;

import java.util.HashMap;
import java.util.Map;

/**
 * SQLite based implementation for {@link KeyValuePairsDAO} interface.
 */
public class SQLKeyValuePairsDAO extends AbstractAnalyticsDAO implements KeyValuePairsDAO {

    private static final SDKLogger LOGGER = SDKLogger.getInstance(SQLKeyValuePairsDAO.class);

	/**
	 * Initializes the <code>SQLKeyValuePairsDAO</code>.
	 * 
	 * @param database
	 *            the AnalyticsDatabase instance.
	 */
	public SQLKeyValuePairsDAO(final AnalyticsDatabase database) {
		super(database);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void createKeyValuePairs(final Map<String, String> keyValuePairs, final long eventId) throws DAOException {
		// A null map or any insert failure is wrapped in a DAOException. An empty map inserts
		// nothing and returns normally.
		try {
			final SQLiteDatabase db = database.getWritableDatabase();
			// Each entry gets its own ContentValues and row; a null value is stored as SQL NULL.
			for (final String key : keyValuePairs.keySet()) {
				final ContentValues contentValues = new ContentValues();
				contentValues.put("eventId", eventId);
				contentValues.put("key", key);
				contentValues.put("value", keyValuePairs.get(key));
                db.insertOrThrow("keyValuePairs", null, contentValues);
			}
		} catch (final Throwable t) {
			throw new DAOException("Could not create key value pairs.", t);
		}
	}

    /**
     * {@inheritDoc}
     */
    @Override
    public void deleteKeyValuePairs(final long eventId) throws DAOException {

        try {
            // Removes every row whose eventId matches; an id with no rows still logs and returns
            // normally.
            database.getWritableDatabase().delete("keyValuePairs",
                    "eventId=" + eventId, null);
            LOGGER.d("Event properties for event with id: " + eventId + " has been deleted");
        } catch (final Exception e) {
            throw new DAOException("Failed to delete key value pairs.", e);
        }
    }

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Map<String, String> getKeyValuePairs(final long eventId) throws DAOException {
		try {
			// The result is never null: an event with no rows yields an empty map.
			final Map<String, String> keyValuePairs = new HashMap<String, String>();
			Cursor eventCursor = null;
			try {
				eventCursor = database.getReadableDatabase().query(true, "keyValuePairs", null, "eventId=" + eventId, null,
						null, null, null, null);
				// moveToFirst guards the do-while, so an empty cursor skips the loop. If two rows
				// share a key, the later row's value overwrites the earlier one in the map.
				if (eventCursor.moveToFirst()) {
					do {
						final String key = eventCursor.getString(eventCursor.getColumnIndex("key"));
						final String value = eventCursor.getString(eventCursor.getColumnIndex("value"));
						keyValuePairs.put(key, value);
					} while (eventCursor.moveToNext());
				}
			} finally {
				// Closed in finally so the cursor is released even when a column read throws.
				if (eventCursor != null) {
					eventCursor.close();
				}
			}
			return keyValuePairs;
		} catch (final Throwable t) {
			throw new DAOException("Could not read key value pairs.", t);
		}
	}
}
