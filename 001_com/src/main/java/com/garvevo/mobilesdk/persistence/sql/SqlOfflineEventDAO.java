/*
 * Keeps offline events, each a URL, a timestamp and an event type, in the "offline_events" SQLite
 * table. save inserts an event and stores the new row id on it; that id is what getOfflineEvent
 * looks up and delete removes. Each method holds this instance's lock and wraps failures in
 * DAOException.
 */
package com.garvevo.mobilesdk.persistence.sql;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;

import com.garvevo.mobilesdk.model.internal.OfflineEvent;
import com.garvevo.mobilesdk.persistence.DAOException;
import com.garvevo.mobilesdk.persistence.OfflineEventDAO;

import java.util.ArrayList;
import java.util.List;

public class SqlOfflineEventDAO implements OfflineEventDAO {

    private SQLiteOpenHelper sqLiteOpenHelper;

    public SqlOfflineEventDAO(SQLiteOpenHelper sqLiteOpenHelper) {
        this.sqLiteOpenHelper = sqLiteOpenHelper;
    }

    @Override
    public void delete(OfflineEvent event) throws DAOException {
        // Removes the row whose _id equals the event's id; an unknown id deletes nothing.
        synchronized (this) {
            try {
                sqLiteOpenHelper.getWritableDatabase().delete("offline_events",
                    "_id" + "=" + event.getId(), null);
            } catch (Exception e) {
                throw new DAOException("Failed to delete event.", e);
            }
        }

    }

    @Override
    public OfflineEvent getOfflineEvent(long id) throws DAOException {
        synchronized (this) {
            Cursor cursor = null;

            try {

                String query = "_id" + "=" + id;
                cursor =
                    sqLiteOpenHelper.getReadableDatabase().query(true, "offline_events", null, query,
                        null, null, null, "_id", null);

                // Returning inside try still runs the finally block, so the cursor is closed
                // before the event reaches the caller.
                if (cursor.moveToFirst()) {
                    return ObjectMapper.mapOfflineEvent(cursor);
                }

            } catch (Exception e) {
                throw new DAOException("Failed to retrieve offline event.", e);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            // Reached only when no row has this id.
            return null;
        }
    }

    @Override
    public List<OfflineEvent> getOfflineEvents() throws DAOException {
        synchronized (this) {
            List<OfflineEvent> events = new ArrayList<OfflineEvent>();
            Cursor cursor = null;
            try {
                // All events in _id order; with none stored the list is empty.
                cursor =
                    sqLiteOpenHelper.getReadableDatabase().query(true, "offline_events", null, null,
                        null, null, null, "_id", null);

                if (cursor.moveToFirst()) {
                    do {
                        events.add(ObjectMapper.mapOfflineEvent(cursor));
                    } while (cursor.moveToNext());
                }
            } catch (Exception e) {
                throw new DAOException("Failed to retrieve offline events.", e);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            return events;
        }
    }

    @Override
    public OfflineEvent save(OfflineEvent event) throws DAOException {
        synchronized (this) {
            try {
                ContentValues cv = new ContentValues();
                cv.put("url", event.getUrl());
                cv.put("timestamp", event.getTimestamp());
                // The type is stored by enum name; a null type throws here and surfaces as
                // DAOException with nothing inserted.
                cv.put("type", event.getOfflineEventType().name());
                // insertOrThrow raises on failure, so the id set on the event is always a real row
                // id.
                event.setId(sqLiteOpenHelper.getWritableDatabase().insertOrThrow("offline_events",
                    null, cv));
                return event;
            } catch (Exception e) {
                throw new DAOException("Failed to save offline event.", e);
            }
        }
    }

}
