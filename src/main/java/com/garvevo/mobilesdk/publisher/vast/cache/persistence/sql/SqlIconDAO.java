/*
 * Stores CachedIcon records in the Icons table of an SQLite database that the constructor opens
 * for writing and every method then shares. Writes go through the private mapper, which builds
 * column values from an icon without its _id. Reads turn each cursor row back into an icon through
 * the same mapper. Icons are looked up by linear ad id or by file id, and removed by database id
 * or all at once. Failures from SQLite or the mapper are rethrown as DAOException with
 * ErrorCause.UNDEFINED, except in the count query, which lets them pass unwrapped.
 */
package com.garvevo.mobilesdk.publisher.vast.cache.persistence.sql;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.garvevo.mobilesdk.publisher.ErrorCause;
import com.garvevo.mobilesdk.publisher.persistence.DAOException;
import com.garvevo.mobilesdk.publisher.vast.cache.persistence.IconDAO;
import com.garvevo.mobilesdk.publisher.vast.model.cacheable.CachedIcon;

import java.util.ArrayList;
import java.util.List;

public class SqlIconDAO implements IconDAO {

    /**
     * Opened once in the constructor and used by every method; nothing in this class closes it.
     */
    private SQLiteDatabase db;

    public SqlIconDAO(final SQLiteOpenHelper dbManager) {
        db = dbManager.getWritableDatabase();
    }

    @Override
    public long addIcon(final CachedIcon icon) throws DAOException {
        // insert reports a failure by returning -1 rather than throwing. The DAOException thrown
        // for that case is caught by the catch below and wrapped again, so the caller gets a
        // DAOException whose cause is the first one.
        try {
            final long result = db.insert("Icons", null, mapper.toContentValues(icon));
            if (result < 0) {
                throw new DAOException(ErrorCause.UNDEFINED, "Could not insert icon");
            }
            return result;
        } catch (final Exception e) {
            throw new DAOException(ErrorCause.UNDEFINED, "Could not insert icon", e);
        }
    }

    @Override
    public void updateIcon(final CachedIcon icon) throws DAOException {
        try {
            final ContentValues values = mapper.toContentValues(icon);
            // The mapper leaves _id out, so it is put back here, and the where clause matches that
            // same id, so the row keeps its key. The count of updated rows is not checked, so
            // updating an icon that has no row changes nothing and throws nothing.
            values.put("_id", icon.getDatabaseId());
            db.update("Icons", values, "_id=" + icon.getDatabaseId(), null);
        } catch (final Exception e) {
            throw new DAOException(ErrorCause.UNDEFINED, "Could not update icon", e);
        }
    }

    @Override
    public List<CachedIcon> getIconsForLinear(final long linearAdId) throws DAOException {
        Cursor cursor = null;
        try {
            cursor = db.query("Icons", null, "LinearAdId=" + linearAdId, null, null, null, null);
            final List<CachedIcon> result = new ArrayList<CachedIcon>();
            // moveToFirst returns false on an empty result, so an unknown linear ad id yields an
            // empty list rather than an exception.
            if (cursor.moveToFirst()) {
                do {
                    result.add(mapper.fromCursor(cursor));
                } while (cursor.moveToNext());
            }
            cursor.close();
            return result;
        } catch (final Exception e) {
            // The cursor is still null if query itself threw; otherwise it is closed here before
            // the wrapped exception leaves.
            if (cursor != null) {
                cursor.close();
            }
            throw new DAOException(ErrorCause.UNDEFINED, "Could not retrieve icons for linear.", e);
        }
    }

    @Override
    public void deleteIcon(final CachedIcon icon) throws DAOException {
        try {
            db.delete("Icons", "_id=" + icon.getDatabaseId(), null);
        } catch (final Exception e) {
            throw new DAOException(ErrorCause.UNDEFINED, "Could not delete icon", e);
        }
    }

    @Override
    public int getIconCount() {
        // Counts by loading every row and asking the cursor for its size; the finally block closes
        // the cursor even if getCount throws.
        final Cursor cursor = db.query("Icons", null, null, null, null, null, null);
        try {
            return cursor.getCount();
        } finally {
            cursor.close();
        }
    }

    @Override
    public List<CachedIcon> getIconsByFileId(long fileId) throws DAOException {
        Cursor cursor = null;
        try {
            // Uses the same mapping loop as getIconsForLinear but filters on FileId, so every icon
            // that shares one file comes back.
            cursor = db.query("Icons", null, "FileId=" + fileId, null, null, null, null);
            final List<CachedIcon> result = new ArrayList<CachedIcon>();
            if (cursor.moveToFirst()) {
                do {
                    result.add(mapper.fromCursor(cursor));
                } while (cursor.moveToNext());
            }
            cursor.close();
            return result;
        } catch (final Exception e) {
            if (cursor != null) {
                cursor.close();
            }
            throw new DAOException(ErrorCause.UNDEFINED, "Could not retrieve icons for linear.", e);
        }
    }

    @Override
    public void deleteAllIcons() throws DAOException {
        try {
            db.delete("Icons", null, null);
        } catch (final Exception e) {
            throw new DAOException(ErrorCause.UNDEFINED, "Could not delete icon", e);
        }
    }

    /**
     * Field initializers run before the constructor body, so the mapper is ready for every method.
     * Columns are found by name, so their order in the table does not matter.
     */
    private ObjectMapper<CachedIcon> mapper = new ObjectMapper<CachedIcon>() {
        @Override
        public CachedIcon fromCursor(final Cursor cursor) {
            final CachedIcon icon = new CachedIcon();
            icon.setDatabaseId(cursor.getInt(cursor.getColumnIndex("_id")));
            icon.setUrl(cursor.getString(cursor.getColumnIndex("Url")));
            icon.setLinearId(cursor.getLong(cursor.getColumnIndex("LinearAdId")));
            icon.setFileId(cursor.getLong(cursor.getColumnIndex("FileId")));
            return icon;
        }

        @Override
        public ContentValues toContentValues(final CachedIcon icon) {
            final ContentValues values = new ContentValues();
            values.put("FileId", icon.getFileId());
            values.put("LinearAdId", icon.getLinearId());
            values.put("Url", icon.getUrl());
            return values;
        }
    };
}
