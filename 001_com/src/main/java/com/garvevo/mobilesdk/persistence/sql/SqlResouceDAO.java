/*
 * Records which local file holds the copy of each original URL used by an ad, in the "resource"
 * SQLite table keyed by ad id. add inserts one mapping, geResourceForURL finds the file for an ad
 * and URL, and deleteResourcesForAd drops all mappings of an ad. None of its methods take a lock.
 * Failures are rethrown as DAOException.
 */
package com.garvevo.mobilesdk.persistence.sql;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;

import com.garvevo.mobilesdk.log.LogUtil;
import com.garvevo.mobilesdk.model.internal.Ad;
import com.garvevo.mobilesdk.model.internal.Resource;
import com.garvevo.mobilesdk.persistence.DAOException;
import com.garvevo.mobilesdk.persistence.ResourceDAO;

public class SqlResouceDAO implements ResourceDAO {

    private static LogUtil LOGGER = LogUtil.getInstance(SqlResouceDAO.class);

    private SQLiteOpenHelper sqLiteOpenHelper;

    public SqlResouceDAO(SQLiteOpenHelper sqLiteOpenHelper) {
        this.sqLiteOpenHelper = sqLiteOpenHelper;
    }

    @Override
    public void add(Resource r) throws DAOException {
        try {
            ContentValues values = new ContentValues();
            values.put("adid", r.getAdId());
            values.put("orginal_url", r.getOrginalUrl());
            values.put("local_file", r.getLocalPath());
            // The new row id is not kept; the log line runs only after a successful insert.
            sqLiteOpenHelper.getWritableDatabase().insertOrThrow("resource", null, values);
            LOGGER.d("Saving resource for ad: " + r.getAdId() + ", orginal: " + r.getOrginalUrl());
        } catch (Exception e) {
            throw new DAOException("Failed to create resource.", e);
        }

    }

    @Override
    public void deleteResourcesForAd(Ad ad) throws DAOException {
        try {
            // Removes every row for the ad's id and logs the count, which is 0 when the ad had
            // none.
            int deletedRows =
                sqLiteOpenHelper.getWritableDatabase().delete("resource",
                    "adid" + "=" + ad.getId(), null);
            LOGGER.d(deletedRows + " resources for ad [id: " + ad.getId() + "] have been deleted");
        } catch (Exception e) {
            throw new DAOException("Failed to delete resource.", e);
        }
    }

    @Override
    public Resource geResourceForURL(Ad ad, String url) throws DAOException {
        Cursor cursor = null;
        Resource r = null;
        try {
            // The ad id is inlined and the URL bound, e.g. adid=7 AND orginal_url = ?; a null URL
            // is bound as the text "null".
            String query =
                "adid" + "=" + ad.getId() + " AND " + "orginal_url" + " = ?";
            cursor =
                sqLiteOpenHelper.getReadableDatabase().query(true, "resource", null, query,
                    new String[] { String.valueOf(url) },
                    null, null, "_id", null);

            // With several rows for one URL the lowest _id wins; none leaves r null.
            if (cursor.moveToFirst()) {
                r = ObjectMapper.mapResource(cursor);
            }

        } catch (Exception e) {
            throw new DAOException("Failed to get Resource.", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        LOGGER.d("Found resource " + (r != null) + " for: " + ad.getId() + ", url: " + url);
        return r;
    }
}
