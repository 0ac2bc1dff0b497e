/*
 * Stores caches in the "cache" SQLite table, each identified by alias, domain, network id and
 * sub-network id. createCache first looks a cache up with getCache and inserts only when none
 * matches, so repeated creation returns the stored row. deleteCache removes a cache together with
 * its ads, using the AdDAO given at construction to find and delete them inside one transaction.
 * Failures are rethrown as DAOException.
 */
package com.garvevo.mobilesdk.persistence.sql;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;

import com.garvevo.mobilesdk.model.internal.Ad;
import com.garvevo.mobilesdk.model.internal.Cache;
import com.garvevo.mobilesdk.persistence.AdDAO;
import com.garvevo.mobilesdk.persistence.CacheDAO;
import com.garvevo.mobilesdk.persistence.DAOException;

import java.util.ArrayList;
import java.util.List;

public class SqlCacheDAO implements CacheDAO {

    private SQLiteOpenHelper sqlLiteOpenHelper;

    /**
     * Used only by deleteCache, to list and delete a cache's ads before the cache row is removed.
     */
    private AdDAO adDAO;

    public SqlCacheDAO(SQLiteOpenHelper sqlLiteOpenHelper, AdDAO adDAO) {
        this.sqlLiteOpenHelper = sqlLiteOpenHelper;
        this.adDAO = adDAO;
    }

    @Override
    public Cache createCache(Cache cache) throws DAOException {
        // The lookup and the insert happen under one lock, so two calls on this instance with the
        // same key cannot both insert; getCache takes the same lock again, which Java's reentrant
        // monitors allow.
        synchronized (this) {
            Cache dbCache = getCache(cache.getAlias(), cache.getDomain(), cache.getNetworkId(), cache.getSubNetworkId());
            if (dbCache == null) {
                try {
                    ContentValues cv = new ContentValues();
                    cv.put("alias", cache.getAlias());
                    cv.put("domain", cache.getDomain());
                    cv.put("network_id", cache.getNetworkId());
                    cv.put("subnetwork_id", cache.getSubNetworkId());
                    cache.setId(sqlLiteOpenHelper.getWritableDatabase().insertOrThrow("cache", null,
                        cv));
                    return cache;
                } catch (Exception e) {
                    throw new DAOException("Failed to create cache.", e);
                }
            } else {
                // The stored cache is returned, not the argument, so the caller's object gets no
                // id in this case.
                return dbCache;
            }
        }
    }

    @Override
    public void deleteCache(Cache cache) throws DAOException {
        synchronized (this) {
            try {

                // Ads are deleted before the cache row; if any step throws,
                // setTransactionSuccessful is skipped and endTransaction rolls the work back.
                sqlLiteOpenHelper.getWritableDatabase().beginTransaction();
                try {
                    List<Ad> ads = adDAO.getAds(cache);
                    for (Ad ad : ads) {
                        adDAO.deleteAd(ad);
                    }
                    sqlLiteOpenHelper.getWritableDatabase().delete("cache",
                        "_id" + "=" + cache.getId(), null);
                    sqlLiteOpenHelper.getWritableDatabase().setTransactionSuccessful();
                } finally {
                    // endTransaction in finally ends the transaction on every path, committing
                    // only when it was marked successful.
                    sqlLiteOpenHelper.getWritableDatabase().endTransaction();
                }
            } catch (Exception e) {
                throw new DAOException("Failed to delete cache.", e);
            }
        }
    }

    @Override
    public List<Cache> getAllCaches() throws DAOException {
        synchronized (this) {
            try {
                List<Cache> caches = new ArrayList<Cache>();
                Cursor cursor = null;

                try {
                    // All caches in _id order; an empty table gives an empty list.
                    cursor =
                        sqlLiteOpenHelper.getReadableDatabase().query(true, "cache", null, null, null,
                            null, null, "_id", null);

                    if (cursor.moveToFirst()) {
                        do {
                            Cache cache = ObjectMapper.mapCache(cursor);
                            caches.add(cache);
                        } while (cursor.moveToNext());
                    }

                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
                return caches;
            } catch (Exception e) {
                throw new DAOException("Failed to read all caches.", e);
            }
        }
    }

    @Override
    public Cache getCache(String alias, String domain, int networkId, int subNetworkId) throws DAOException {
        synchronized (this) {
            Cache cache = null;
            Cursor cursor = null;

            try {
                // Alias and domain are bound as arguments while the two ids are inlined as
                // numbers, e.g. alias=? AND domain=? AND network_id=5 AND subnetwork_id=0.
                String query =
                    "alias" + "=? AND " + "domain" + "=?"
                        + " AND " + "network_id" + "=" + networkId + " AND "
                        + "subnetwork_id" + "=" + subNetworkId;
                cursor =
                    sqlLiteOpenHelper.getReadableDatabase().query(true, "cache", null, query,
                        new String[] { String.valueOf(alias), String.valueOf(domain) },
                        null, null, "_id", null);

                // Several matches yield the one with the lowest _id; none yields null.
                if (cursor.moveToFirst()) {
                    cache = ObjectMapper.mapCache(cursor);
                }

            } catch (Exception e) {
                throw new DAOException("Failed to get cache.", e);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            return cache;
        }
    }

}
