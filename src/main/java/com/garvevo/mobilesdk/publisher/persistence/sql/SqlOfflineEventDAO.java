/*
 * Persists events in the "offline_events" table. save inserts a row and stores the new row id on
 * the event, and getOfflineEvent and delete find events by that id. The read methods turn rows
 * back into events through ObjectMapper.mapOfflineEvent. All methods are synchronized on the
 * instance and rethrow failures as DAOException with cause UNDEFINED.
 */
package com.garvevo.mobilesdk.publisher.persistence.sql;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;

import com.garvevo.mobilesdk.publisher.ErrorCause;
import com.garvevo.mobilesdk.publisher.model.internal.OfflineEvent;
import com.garvevo.mobilesdk.publisher.persistence.DAOException;
import com.garvevo.mobilesdk.publisher.persistence.OfflineEventDAO;

import java.util.ArrayList;
import java.util.List;

/**
 * SQL implementation of the {@link OfflineEventDAO} interface.
 * 
 */
public class SqlOfflineEventDAO implements OfflineEventDAO {

    private SQLiteOpenHelper sqLiteOpenHelper;

    /**
     * Create SqlOfflineEventDAO.
     * 
     * @param sqLiteOpenHelper SQLite open helper
     */
    public SqlOfflineEventDAO(final SQLiteOpenHelper sqLiteOpenHelper) {
        this.sqLiteOpenHelper = sqLiteOpenHelper;
    }

    /**
     * {@inheritDoc}
     */
    public synchronized void delete(final OfflineEvent offlineEvent) throws DAOException {
        try {
            // The event is matched only by id. An id with no row deletes nothing and raises no
            // error.
            sqLiteOpenHelper.getWritableDatabase().delete("offline_events",
                    "_id=" + offlineEvent.getId(), null);
        } catch (Exception e) {
            throw new DAOException(ErrorCause.UNDEFINED, "Failed to delete event.", e);
        }

    }

    /**
     * {@inheritDoc}
     */
    public synchronized OfflineEvent getOfflineEvent(final long id) throws DAOException {
        Cursor result = null;
        try {
            result = sqLiteOpenHelper.getReadableDatabase().query(true, "offline_events", null,
                    "_id=" + id, null, null, null,
                    "_id", null);
            // _id is the table's key, so at most one row matches. null means there is no event
            // with that id.
            if (result.moveToFirst()) {
                return ObjectMapper.mapOfflineEvent(result);
            }

            return null;
        } catch (Exception e) {
            throw new DAOException(ErrorCause.UNDEFINED, "Failed to retrieve offline event.", e);
        } finally {
            if (result != null) {
                result.close();
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    public synchronized List<OfflineEvent> getOfflineEvents() throws DAOException {
        final List<OfflineEvent> events = new ArrayList<OfflineEvent>();

        Cursor result = null;
        try {
            // Events are returned in ascending _id order. An empty table gives an empty list.
            result = sqLiteOpenHelper.getReadableDatabase().query(true, "offline_events", null,
                    null, null, null, null, "_id", null);

            if (result.moveToFirst()) {
                final OfflineEvent event = ObjectMapper.mapOfflineEvent(result);
                events.add(event);
                while (result.moveToNext()) {
                    final OfflineEvent responseEvent = ObjectMapper.mapOfflineEvent(result);
                    events.add(responseEvent);
                }
            }
        } catch (Exception e) {
            throw new DAOException(ErrorCause.UNDEFINED, "Failed to retrieve offline events.", e);
        } finally {
            if (result != null) {
                result.close();
            }
        }

        return events;
    }

    /**
     * {@inheritDoc}
     */
    public synchronized OfflineEvent save(final OfflineEvent offlineEvent) throws DAOException {
        try {
            final ContentValues values = new ContentValues();

            values.put("url", offlineEvent.getUrl());
            values.put("timestamp", offlineEvent.getTimestamp());
            // The type is stored by enum name, which mapOfflineEvent reads back with valueOf. A
            // null type throws here, and the event is not saved.
            values.put("type", offlineEvent.getOfflineEventType().name());
            // The returned row id is set on the same instance, which later calls use for
            // getOfflineEvent and delete.
            final long wrote = sqLiteOpenHelper.getWritableDatabase().insertOrThrow(
                    "offline_events", null, values);
            offlineEvent.setId(wrote);

            return offlineEvent;
        } catch (Exception e) {
            throw new DAOException(ErrorCause.UNDEFINED, "Failed to save offline event.", e);
        }
    }
}
