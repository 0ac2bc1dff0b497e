/*
 * Stores CachedLinear records in the Linears table through one writable SQLite database obtained
 * from the helper at construction. A private mapper converts between a linear and its columns. It
 * writes a null ad type as the text UNDEFINED and the skip offset as its text form, or as an empty
 * string when the offset is absent. Linears are listed by cached ad id or by file id, and deleted
 * one at a time or all together. Mapper and SQLite failures are wrapped in DAOException with
 * ErrorCause.UNDEFINED, apart from the count query.
 */
package com.garvevo.mobilesdk.publisher.vast.cache.persistence.sql;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.garvevo.mobilesdk.publisher.ErrorCause;
import com.garvevo.mobilesdk.publisher.persistence.DAOException;
import com.garvevo.mobilesdk.publisher.vast.AdType;
import com.garvevo.mobilesdk.publisher.vast.cache.persistence.LinearDAO;
import com.garvevo.mobilesdk.publisher.vast.model.cacheable.CachedLinear;
import com.garvevo.mobilesdk.publisher.vast.parsing.VASTTimeFormat;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class SqlLinearDAO implements LinearDAO {

    private SQLiteDatabase db;

    public SqlLinearDAO(final SQLiteOpenHelper helper) {
        db = helper.getWritableDatabase();
    }

    @Override
    public long addLinear(final CachedLinear linear) throws DAOException {
        try {
            // The insert result is returned as is, so a failed insert that SQLite reports by
            // returning -1 reaches the caller as -1, not as an exception.
            return db.insert("Linears", null, mapper.toContentValues(linear));
        } catch (final Exception e) {
            throw new DAOException(ErrorCause.UNDEFINED, "Could not add linear.", e);
        }
    }

    @Override
    public void updateLinear(final CachedLinear linear) throws DAOException {
        try {
            final ContentValues values = mapper.toContentValues(linear);
            // The _id that the mapper omits is added back, and the where clause targets that same
            // id. If no row matches, nothing changes and nothing is thrown.
            values.put("_id", linear.getDatabaseId());
            db.update("Linears", values, "_id=" + linear.getDatabaseId(), null);
        } catch (final Exception e) {
            throw new DAOException(ErrorCause.UNDEFINED, "Could not update linear.", e);
        }
    }

    @Override
    public List<CachedLinear> getOrderedLinearsForAd(final long cachedAdId) throws DAOException {
        Cursor cursor = null;
        try {
            // No orderBy argument is passed, so the list follows whatever order SQLite yields the
            // matching rows in.
            cursor = db.query("Linears", null, "CachedAdId=" + cachedAdId, null, null, null, null);
            final List<CachedLinear> linears = new ArrayList<CachedLinear>();
            if (cursor.moveToFirst()) {
                do {
                    // Every row goes through fromCursor. A LinearType text that is neither
                    // UNDEFINED nor an AdType name makes AdType.valueOf throw, and the whole call
                    // then fails as a DAOException.
                    linears.add(mapper.fromCursor(cursor));
                } while (cursor.moveToNext());
            }
            cursor.close();
            return linears;
        } catch (final Exception e) {
            if (cursor != null) {
                cursor.close();
            }
            throw new DAOException(ErrorCause.UNDEFINED, "Could not get linears for ad.", e);
        }
    }

    @Override
    public void deleteLinear(final CachedLinear linear) throws DAOException {
        try {
            // Only this linear's own row is deleted. Icons and companions that refer to it through
            // LinearAdId or LinearID stay in their tables.
            db.delete("Linears", "_id=" + linear.getDatabaseId(), null);
        } catch (final Exception e) {
            throw new DAOException(ErrorCause.UNDEFINED, "Could not delete linear.", e);
        }
    }

    @Override
    public int getLinearCount() {
        // Counts by querying every row and reading the cursor's size; the cursor is closed in
        // finally whether or not getCount throws.
        final Cursor cursor = db.query("Linears", null, null, null, null, null, null);
        try {
            return cursor.getCount();
        } finally {
            cursor.close();
        }
    }

    @Override
    public List<CachedLinear> getLinearsByFileId(long fileId) throws DAOException {
        Cursor cursor = null;
        try {
            // Uses the same mapping loop as getOrderedLinearsForAd, filtered on FileId instead of
            // CachedAdId.
            cursor = db.query("Linears", null, "FileId=" + fileId, null, null, null, null);
            final List<CachedLinear> linears = new ArrayList<CachedLinear>();
            if (cursor.moveToFirst()) {
                do {
                    linears.add(mapper.fromCursor(cursor));
                } while (cursor.moveToNext());
            }
            cursor.close();
            return linears;
        } catch (final Exception e) {
            if (cursor != null) {
                cursor.close();
            }
            throw new DAOException(ErrorCause.UNDEFINED, "Could not get linears for ad.", e);
        }
    }

    @Override
    public void deleteAllLinears() throws DAOException {
        try {
            db.delete("Linears", null, null);
        } catch (final Exception e) {
            throw new DAOException(ErrorCause.UNDEFINED, "Could not delete linear.", e);
        }
    }

    private ObjectMapper<CachedLinear> mapper = new ObjectMapper<CachedLinear>() {
        @Override
        public CachedLinear fromCursor(final Cursor cursor) throws IOException, ClassNotFoundException {
            final CachedLinear linear = new CachedLinear();
            linear.setDatabaseId(cursor.getInt(cursor.getColumnIndex("_id")));
            linear.setCachedAdId(cursor.getLong(cursor.getColumnIndex("CachedAdId")));
            linear.setFileId(cursor.getLong(cursor.getColumnIndex("FileId")));
            // UNDEFINED is the text toContentValues writes for a null type, so reading it back
            // restores null. For example, a linear saved without a type comes back with getType()
            // returning null.
            final String type = cursor.getString(cursor.getColumnIndex("LinearType"));
            linear.setType(type.equals("UNDEFINED") ? null : AdType.valueOf(type));
            linear.setUrl(cursor.getString(cursor.getColumnIndex("Url")));
            // The offset text written by VASTTimeFormat.toString, or the empty string, is passed
            // to tryParse with null as its second argument.
            linear.setSkipOffset(VASTTimeFormat.tryParse(cursor.getString(cursor.getColumnIndex("SkipOffsetTime")), null));
            return linear;
        }

        @Override
        public ContentValues toContentValues(final CachedLinear linear) throws IOException {
            final ContentValues values = new ContentValues();
            values.put("CachedAdId", linear.getCachedAdId());
            values.put("FileId", linear.getFileId());
            values.put("LinearType", (linear.getType() != null) ? linear.getType().name() : "UNDEFINED");
            values.put("Url", linear.getUrl());
            final VASTTimeFormat skipOffset = linear.getSkipOffset();
            // An absent offset is written as an empty string, so this column holds text rather
            // than SQL NULL.
            values.put("SkipOffsetTime", (skipOffset != null) ? skipOffset.toString() : "");
            return values;
        }
    };
}
