/*
 * Manages rows of the "cache" table, one per placement id, and removes a cache together with its
 * ads. Creation first looks the placement up so an existing row is reused rather than duplicated;
 * deletion uses an AdDAO to remove the cache's ads before its own row inside one transaction.
 * Reads map rows with ObjectMapper.mapCache.
 */
package com.garvevo.mobilesdk.publisher.persistence.sql;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;

import com.garvevo.mobilesdk.commons.persistence.DAOException;
import com.garvevo.mobilesdk.publisher.model.internal.Ad;
import com.garvevo.mobilesdk.publisher.model.internal.Cache;
import com.garvevo.mobilesdk.publisher.persistence.AdDAO;
import com.garvevo.mobilesdk.publisher.persistence.CacheDAO;

import java.util.ArrayList;
import java.util.List;

public class SqlCacheDAO implements CacheDAO {

	private SQLiteOpenHelper sqlLiteOpenHelper;

	private AdDAO adDAO;

	public SqlCacheDAO(SQLiteOpenHelper sqlLiteOpenHelper, AdDAO adDAO) {
		super();
		this.sqlLiteOpenHelper = sqlLiteOpenHelper;
		this.adDAO = adDAO;
	}

	@Override
	public synchronized Cache createCache(Cache newCache) throws DAOException {
		// Runs outside the try, so its DAOException reaches the caller unwrapped; because both
		// methods lock this instance, the lookup and insert cannot interleave with another call on
		// the same DAO.
		Cache cache = getCache(newCache.getPlacementId());
		try {
			if (cache != null) {
				return cache;
			}

			ContentValues values = new ContentValues();
			values.put("placement_ID", newCache.getPlacementId());
			long insertId = sqlLiteOpenHelper.getWritableDatabase().insertOrThrow("cache", null, values);
			// Only the id is set; the object returned is the caller's own newCache.
			newCache.setId(insertId);

			return newCache;
		} catch (Exception e) {
			throw new DAOException("Failed to create cache.", e);
		}
	}

	@Override
	public synchronized void deleteCache(Cache cache) throws DAOException {
		try {
			// If anything throws before setTransactionSuccessful, endTransaction in the finally
			// rolls back the work done on this database.
			sqlLiteOpenHelper.getWritableDatabase().beginTransaction();
			try {
				// Ads are fetched and deleted one by one through the AdDAO before the cache row
				// goes.
				List<Ad> ads = adDAO.getAds(cache);
				for (Ad ad : ads) {
					adDAO.deleteAd(ad);
				}
				sqlLiteOpenHelper.getWritableDatabase().delete("cache", "_id=" + cache.getId(), null);

				sqlLiteOpenHelper.getWritableDatabase().setTransactionSuccessful();
			} finally {
				sqlLiteOpenHelper.getWritableDatabase().endTransaction();
			}
		} catch (Exception e) {
			throw new DAOException("Failed to delete cache.", e);
		}
	}

	@Override
	public synchronized List<Cache> getAllCaches() throws DAOException {
		try {
			List<Cache> allCache = new ArrayList<Cache>();

			Cursor cursor = null;
			try {
				cursor = sqlLiteOpenHelper.getReadableDatabase().query(true, "cache", null, null, null, null, null, "_id", null);

				if (cursor.moveToFirst()) {
					do {
						Cache account = ObjectMapper.mapCache(cursor);
						allCache.add(account);
					} while (cursor.moveToNext());
				}
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
			return allCache;
		} catch (Exception e) {
			throw new DAOException("Failed to read all caches.", e);
		}
	}

	@Override
	public synchronized Cache getCache(String placementID) throws DAOException {
		Cursor cursor = null;
		try {
			// placement id is bound as an argument, never concatenated into the SQL
			cursor = sqlLiteOpenHelper.getReadableDatabase().query(true, "cache", null, "placement_ID=?",
					new String[] { String.valueOf(placementID) }, null, null, "_id", null);

			if (cursor.moveToFirst()) {
				return ObjectMapper.mapCache(cursor);
			} else {
				return null;
			}
		} catch (Exception e) {
			throw new DAOException("Failed to get cache.", e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}
}
