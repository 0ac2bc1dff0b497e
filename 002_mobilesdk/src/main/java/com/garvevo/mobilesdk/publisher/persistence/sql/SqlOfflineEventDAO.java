/*
 * Persists offline events, each a URL, timestamp and event type, in the "offline_events" table and
 * reads them back by id or all at once. Writes set the generated id on the caller's object, reads
 * build events with ObjectMapper.mapOfflineEvent, and every method is synchronized on the instance
 * and wraps failures in DAOException.
 */
package com.garvevo.mobilesdk.publisher.persistence.sql;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;

import com.garvevo.mobilesdk.commons.persistence.DAOException;
import com.garvevo.mobilesdk.publisher.model.internal.OfflineEvent;
import com.garvevo.mobilesdk.publisher.persistence.OfflineEventDAO;

import java.util.ArrayList;
import java.util.List;

public class SqlOfflineEventDAO implements OfflineEventDAO {

	private SQLiteOpenHelper sqLiteOpenHelper;

	public SqlOfflineEventDAO(SQLiteOpenHelper sqLiteOpenHelper) {
		super();
		this.sqLiteOpenHelper = sqLiteOpenHelper;
	}

	@Override
	public synchronized OfflineEvent save(OfflineEvent offlineEvent) throws DAOException {
		try {
			ContentValues values = new ContentValues();
			values.put("url", offlineEvent.getUrl());
			values.put("timestamp", offlineEvent.getTimestamp());
			// The type is stored by enum name; a null type throws here and surfaces as a
			// DAOException.
			values.put("type", offlineEvent.getOfflineEventType().name());

			// insertOrThrow fails with an exception instead of returning -1, so the id set below
			// is a real row id.
			long insertId = sqLiteOpenHelper.getWritableDatabase().insertOrThrow("offline_events", null, values);
			offlineEvent.setId(insertId);
			return offlineEvent;
		} catch (Exception e) {
			throw new DAOException("Failed to save offline event.", e);
		}
	}

	@Override
	public synchronized void delete(OfflineEvent offlineEvent) throws DAOException {
		try {
			// Deleting an id with no matching row removes nothing and is not an error.
			sqLiteOpenHelper.getWritableDatabase().delete("offline_events", "_id=" + offlineEvent.getId(), null);
		} catch (Exception e) {
			throw new DAOException("Failed to delete event.", e);
		}
	}

	@Override
	public synchronized OfflineEvent getOfflineEvent(long id) throws DAOException {
		Cursor cursor = null;
		try {
			cursor = sqLiteOpenHelper.getReadableDatabase().query(true, "offline_events", null, "_id=" + id, null, null, null, "_id", null);

			// Returns null when no row has this id.
			if (cursor.moveToFirst()) {
				return ObjectMapper.mapOfflineEvent(cursor);
			}
			return null;
		} catch (Exception e) {
			throw new DAOException("Failed to retrieve offline event.", e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	@Override
	public synchronized List<OfflineEvent> getOfflineEvents() throws DAOException {
		List<OfflineEvent> events = new ArrayList<OfflineEvent>();

		Cursor cursor = null;
		try {
			// All events ordered by _id; with none stored the list is empty.
			cursor = sqLiteOpenHelper.getReadableDatabase().query(true, "offline_events", null, null, null, null, null, "_id", null);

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
