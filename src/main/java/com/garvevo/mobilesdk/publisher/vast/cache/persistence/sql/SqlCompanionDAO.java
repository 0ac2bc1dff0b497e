/*
 * Persists companion ads to the Companions table and reads them back by linear ID or by file ID.
 * Every method maps through the private mapper, which writes only the linear ID, URL and file ID,
 * and reads those plus the row ID. The database handle is obtained once in the constructor and
 * shared by all calls, with no locking or transactions. Insert, update, query and delete failures
 * are rethrown as DAOException with cause UNDEFINED, while getCompanionCount lets its exceptions
 * pass through unchanged.
 */
package com.garvevo.mobilesdk.publisher.vast.cache.persistence.sql;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

import com.garvevo.mobilesdk.publisher.ErrorCause;
import com.garvevo.mobilesdk.publisher.persistence.DAOException;
import com.garvevo.mobilesdk.publisher.vast.cache.persistence.CompanionDAO;
import com.garvevo.mobilesdk.publisher.vast.cache.persistence.columns.CompanionsMetadata;
import com.garvevo.mobilesdk.publisher.vast.model.cacheable.CachedCompanion;

import java.util.ArrayList;
import java.util.List;

public class SqlCompanionDAO implements CompanionDAO {

    private SQLiteDatabase db;

    public SqlCompanionDAO(SQLiteOpenHelper helper) {
        this.db = helper.getWritableDatabase();
    }

    @Override
    public long addCompanion(CachedCompanion companion) throws DAOException {
        try {
            // insert returns the new row ID, or -1 on failure.
            long result = db.insert(CompanionsMetadata.TABLE_NAME, null, mapper.toContentValues(companion));

            // Thrown inside the try, so the catch wraps it again as the cause of a second
            // DAOException.
            if (result < 0) {
                throw new DAOException(ErrorCause.UNDEFINED, "Failed to add companion ad.");
            }
            return result;
        } catch (Exception e) {
            throw new DAOException(ErrorCause.UNDEFINED, "Failed to add companion ad.", e);
        }
    }

    @Override
    public void updateCompanion(CachedCompanion companion) throws DAOException {
        try {
            ContentValues values = mapper.toContentValues(companion);
            // Putting _ID into the values writes the key back with its own value, the same one the
            // where clause matches, so the row ID does not change.
            values.put(BaseColumns._ID, Long.valueOf(companion.getDatabaseId()));

            // The count of updated rows is ignored; a companion whose ID has no row is skipped
            // silently.
            db.update(CompanionsMetadata.TABLE_NAME, values, BaseColumns._ID + "=" + companion.getDatabaseId(), null);
        } catch (Exception e) {
            throw new DAOException(ErrorCause.UNDEFINED, "Failed to update companion.", e);
        }
    }

    @Override
    public List<CachedCompanion> getCompanionsForLinear(long linearId) throws DAOException {
        Cursor cursor = null;
        try {
            // The long is concatenated into the where clause and, being a number, needs no
            // quoting. With no ORDER BY, rows come back in no set order.
            cursor = db.query(CompanionsMetadata.TABLE_NAME,
                              null,
                              CompanionsMetadata.LINEAR_ID + "=" + linearId,
                              null,
                              null,
                              null,
                              null);

            List<CachedCompanion> companions = new ArrayList<>();

            // An empty result yields an empty list rather than null.
            if (cursor.moveToFirst()) {
                do {
                    companions.add(mapper.fromCursor(cursor));
                } while (cursor.moveToNext());
            }

            cursor.close();
            return companions;
        } catch (Exception e) {
            if (cursor != null) { cursor.close(); }
            throw new DAOException(ErrorCause.UNDEFINED, "Failed to get companions.", e);
        }
    }

    @Override
    public void deleteCompanion(CachedCompanion companion) throws DAOException {
        try {
            // There is no transaction and no check of the deleted count, so an unknown ID does
            // nothing.
            db.delete(CompanionsMetadata.TABLE_NAME, BaseColumns._ID + "=" + companion.getDatabaseId(), null);
        } catch (Exception e) {
            throw new DAOException(ErrorCause.UNDEFINED, "Failed to delete companion.", e);
        }
    }

    @Override
    public int getCompanionCount() {
        // Loads every row only to read the cursor size.
        Cursor cursor = db.query(CompanionsMetadata.TABLE_NAME, null, null, null, null, null, null);
        try {
            return cursor.getCount();
        } finally {
            cursor.close();
        }
    }

    @Override
    public List<CachedCompanion> getCompanionsByFileId(long fileId) throws DAOException {
        Cursor cursor = null;
        try {
            // The same scan as getCompanionsForLinear, filtered on the file ID instead, so it
            // returns every companion that points at one stored file.
            cursor = db.query(CompanionsMetadata.TABLE_NAME,
                              null,
                              CompanionsMetadata.FILE_ID + "=" + fileId,
                              null,
                              null,
                              null,
                              null);

            List<CachedCompanion> companions = new ArrayList<>();

            if (cursor.moveToFirst()) {
                do {
                    companions.add(mapper.fromCursor(cursor));
                } while (cursor.moveToNext());
            }

            cursor.close();
            return companions;
        } catch (Exception e) {
            if (cursor != null) { cursor.close(); }
            throw new DAOException(ErrorCause.UNDEFINED, "Failed to get companions.", e);
        }
    }

    @Override
    public void deleteAllCompanions() throws DAOException {
        try {
            // A null where clause deletes every row in the table.
            db.delete(CompanionsMetadata.TABLE_NAME, null, null);

        } catch (Exception e) {
            throw new DAOException(ErrorCause.UNDEFINED, "Failed to delete companions.", e);
        }
    }

    private ObjectMapper<CachedCompanion> mapper = new ObjectMapper<CachedCompanion>() {
        @Override
        public CachedCompanion fromCursor(Cursor cursor) {
            CachedCompanion companion = new CachedCompanion();

            // The row ID is read with getInt, while the linear and file IDs are read as long.
            companion.setDatabaseId(cursor.getInt(cursor.getColumnIndex(BaseColumns._ID)));
            companion.setLinearId(cursor.getLong(cursor.getColumnIndex(CompanionsMetadata.LINEAR_ID)));
            companion.setUrl(cursor.getString(cursor.getColumnIndex(CompanionsMetadata.URL)));
            companion.setFileId(cursor.getLong(cursor.getColumnIndex(CompanionsMetadata.FILE_ID)));

            return companion;
        }

        @Override
        public ContentValues toContentValues(CachedCompanion companion) {
            ContentValues values = new ContentValues();
            // The primitive IDs are boxed so ContentValues stores them as integer values.
            values.put(CompanionsMetadata.LINEAR_ID, Long.valueOf(companion.getLinearId()));
            values.put(CompanionsMetadata.URL, companion.getUrl());
            values.put(CompanionsMetadata.FILE_ID, Long.valueOf(companion.getFileId()));

            return values;
        }
    };
}
