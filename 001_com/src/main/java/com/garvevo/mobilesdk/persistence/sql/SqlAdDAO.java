/*
 * Stores ads in the "ads" SQLite table through the injected open helper and reads them back as Ad
 * objects built by ObjectMapper. Every ad row is tied to a cache by its cache_id column, which
 * createAd fills in and which most read queries filter on. Writes go through mapContentValues, so
 * createAd and update put the same columns. Most methods hold this instance's lock, so those calls
 * made on one DAO run one at a time. Any failure, from the database or from building an Ad, is
 * rethrown as a DAOException with the cause attached.
 */
package com.garvevo.mobilesdk.persistence.sql;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;

import com.garvevo.mobilesdk.log.LogUtil;
import com.garvevo.mobilesdk.model.internal.Ad;
import com.garvevo.mobilesdk.model.internal.Cache;
import com.garvevo.mobilesdk.persistence.AdDAO;
import com.garvevo.mobilesdk.persistence.DAOException;

import java.util.ArrayList;
import java.util.List;

public class SqlAdDAO implements AdDAO {

    private static LogUtil LOGGER = LogUtil.getInstance(SqlAdDAO.class);

    /**
     * Source of both the readable and the writable database handles; this class never opens or
     * closes the database itself.
     */
    private SQLiteOpenHelper sqlLiteOpenHelper;

    public SqlAdDAO(SQLiteOpenHelper sqlLiteOpenHelper) {
        this.sqlLiteOpenHelper = sqlLiteOpenHelper;
    }

    @Override
    public Ad createAd(Ad ad, Cache cache) throws DAOException {
        // Locks on this DAO instance, so an insert through this object cannot interleave with its
        // other synchronized reads and deletes.
        synchronized (this) {
            try {
                ContentValues cv = new ContentValues();
                // cache_id is put here rather than in mapContentValues, so update never moves an
                // ad to another cache.
                cv.put("cache_id", cache.getId());
                mapContentValues(ad, cv);
                // insertOrThrow throws instead of returning -1 on a failed insert, so the id set
                // here is always the new row's id; the Ad passed in is changed and returned.
                ad.setId(sqlLiteOpenHelper.getWritableDatabase().insertOrThrow("ads", null, cv));
                ad.setCacheId(cache.getId());
                return ad;
            } catch (Exception e) {
                throw new DAOException("Failed to create ad.", e);
            }
        }
    }

    @Override
    public void deleteAd(Ad ad) throws DAOException {
        synchronized (this) {
            try {
                // Deleting an id that has no row removes nothing and raises no error.
                sqlLiteOpenHelper.getWritableDatabase().delete("ads",
                    "_id" + "=" + ad.getId(), null);
                LOGGER.d("Ad with id: " + ad.getId() + " has been deleted");
            } catch (Exception e) {
                throw new DAOException("Failed to delete ad.", e);
            }
        }
    }

    @Override
    public Ad getAdBeforeTimestamp(Cache cache, long timestamp, boolean allowOfflineDisplay) throws DAOException {
        synchronized (this) {
            Ad ad = null;
            Cursor cursor = null;
            try {

                // Builds e.g. cache_id=3 AND timestamp<1000 AND allow_offline_display=1; when
                // allowOfflineDisplay is false the flag is not filtered at all, so ads stored with
                // 0 or 1 both match.
                StringBuilder query = new StringBuilder();
                query.append("cache_id");
                query.append("=");
                query.append(cache.getId());
                query.append(" AND ");
                query.append("timestamp");
                query.append("<");
                query.append(timestamp);
                if (allowOfflineDisplay) {
                    query.append(" AND ");
                    query.append("allow_offline_display");
                    query.append("=1");
                }

                // Ordered by timestamp ascending, so the first row is the oldest match: with
                // stored timestamps 100, 200 and 300 and a bound of 250, the ad at 100 is
                // returned.
                cursor = sqlLiteOpenHelper.getReadableDatabase().query(true, "ads", null,
                    query.toString(), null, null, null, "timestamp", null);
                // No matching row leaves ad null, which is what the caller gets back.
                if (cursor.moveToFirst()) {
                    ad = ObjectMapper.mapAd(cursor);
                }
            } catch (Exception e) {
                throw new DAOException("Failed to retrieve ad before timestamp.", e);
            } finally {
                // The cursor is closed on success and on failure; any exception propagates after
                // this.
                if (cursor != null) {
                    cursor.close();
                }
            }

            return ad;
        }
    }

    @Override
    public int getAdCount(Cache cache) throws DAOException {
        synchronized (this) {
            Cursor cursor = null;
            try {

                cursor =
                    sqlLiteOpenHelper.getReadableDatabase().query(true, "ads", null,
                        "cache_id" + "=" + cache.getId(), null, null, null, "_id",
                        null);

                // The count is the number of rows the query yields, read before the finally block
                // closes the cursor.
                return cursor.getCount();

            } catch (Exception e) {
                throw new DAOException("Failed to retrieve ad count.", e);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
    }

    @Override
    public List<Ad> getAds() throws DAOException {
        synchronized (this) {
            List<Ad> ads = new ArrayList<Ad>();
            Cursor cursor = null;
            try {

                // Reads every ad of every cache, ordered by _id; an empty table gives an empty
                // list, not null.
                cursor =
                    sqlLiteOpenHelper.getReadableDatabase().query(true, "ads", null, null, null, null,
                        null, "_id", null);

                if (cursor.moveToFirst()) {
                    do {
                        Ad ad = ObjectMapper.mapAd(cursor);
                        ads.add(ad);
                    } while (cursor.moveToNext());
                }
            } catch (Exception e) {
                throw new DAOException("Failed to retrieve ads.", e);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            return ads;
        }
    }

    @Override
    public List<Ad> getAds(Cache cache) throws DAOException {
        // The outer try wraps any failure, from the query or from mapping, into DAOException after
        // the inner finally has closed the cursor; SqlCacheDAO.deleteCache uses this method to
        // find a cache's ads.
        try {
            List<Ad> ads = new ArrayList<Ad>();
            Cursor cursor = null;
            try {

                cursor =
                    sqlLiteOpenHelper.getReadableDatabase().query(true, "ads", null,
                        "cache_id" + "=" + cache.getId(), null, null, null, "_id", null);

                if (cursor.moveToFirst()) {
                    do {
                        Ad ad = ObjectMapper.mapAd(cursor);
                        ads.add(ad);
                    } while (cursor.moveToNext());
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            return ads;
        } catch (Exception e) {
            throw new DAOException("Failed to retrieve ads.", e);
        }
    }

    /**
     * Copies the ad's fields into column values for createAd and update. Enums are stored by
     * name() and null enums as SQL NULL, a missing refresh interval becomes -1, and the offline
     * flag is stored as 1 or 0 to match the =1 test in getAdBeforeTimestamp.
     */
    private void mapContentValues(Ad ad, ContentValues cv) {
        cv.put("status", ad.getAdStatus() == null ? null : ad.getAdStatus().name());
        cv.put("animation", ad.getAnimation() == null ? null : ad.getAnimation().name());
        cv.put("type", ad.getAdType() == null ? null : ad.getAdType().name());
        cv.put("html_content", ad.getHtml5Content());
        cv.put("refresh_interval", ad.getRefreshInterval() == null ? -1 : ad.getRefreshInterval());
        cv.put("resources_path", ad.getResourcesPath());
        cv.put("timestamp", ad.getTimeStamp());
        cv.put("expiration_date", ad.getExpirationDate());

        cv.put("allow_offline_display", ad.isAllowOfflineDisplay() ? 1 : 0);

        cv.put("html_uri", ad.getHtmlURI());
        cv.put("ad_count_url", ad.getViewEvent());
        cv.put("delivery_id", ad.getDeliveryID());
        cv.put("manifest_url", ad.getManifestUrl());
        cv.put("mediation_partner", ad.getMediationPartnerId() == null ? null : ad
            .getMediationPartnerId().name());
        cv.put("cache_size", ad.getCacheSize());
        cv.put("mediation_action", ad.getMediationAction() == null ? null : ad.getMediationAction()
            .name());
        cv.put("failed_mediation_providers", ad.getFailedMediationProvidersCSV());

    }

    @Override
    public void update(Ad ad) throws DAOException {
        try {
            ContentValues cv = new ContentValues();
            mapContentValues(ad, cv);
            // Rewrites every mapped column of the row with this ad's id and leaves cache_id as it
            // is; an id with no row updates nothing.
            sqlLiteOpenHelper.getWritableDatabase().update("ads", cv,
                "_id" + " = " + ad.getId(), null);

        } catch (Exception e) {
            throw new DAOException("Failed to create ad.", e);
        }
    }

}
