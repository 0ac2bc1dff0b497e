/*
 * Stores one row per placement id in the "cache" table and works with an AdDAO to manage the ads
 * that belong to each cache. createCache is a get-or-create keyed on the placement id. deleteCache
 * removes a cache's ads through the AdDAO and then the cache row, inside one transaction. Every
 * public method is synchronized on this instance and reports failures as DAOException.
 */
package com.garvevo.mobilesdk.publisher.persistence.sql;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;

import com.garvevo.mobilesdk.publisher.ErrorCause;
import com.garvevo.mobilesdk.publisher.model.internal.Ad;
import com.garvevo.mobilesdk.publisher.model.internal.Cache;
import com.garvevo.mobilesdk.publisher.persistence.AdDAO;
import com.garvevo.mobilesdk.publisher.persistence.CacheDAO;
import com.garvevo.mobilesdk.publisher.persistence.DAOException;

import java.util.ArrayList;
import java.util.List;

/**
 * SQL implementation of the CacheDAO interface
 * 
 * 
 */
public class SqlCacheDAO implements CacheDAO {

	private SQLiteOpenHelper sqlLiteOpenHelper;
	/**
	 * Used only by deleteCache, to find and remove the ads linked to a cache.
	 */
	private AdDAO adDAO;

	/**
	 * Create a cache DAO.
	 * 
	 * @param sqlLiteOpenHelper
	 *            SQLite open helper
	 */
	public SqlCacheDAO(final SQLiteOpenHelper sqlLiteOpenHelper, final AdDAO adDAO) {
		this.sqlLiteOpenHelper = sqlLiteOpenHelper;
		this.adDAO = adDAO;
	}

	/**
	 * {@inheritDoc}
	 */
	public synchronized Cache createCache(final Cache cache) throws DAOException {
		// The lookup happens outside the try block, so a DAOException from getCache propagates
		// as-is instead of being wrapped a second time.
		final Cache existing = getCache(cache.getPlacementId());

		try {
			if (existing != null) {
				// When a row already exists, the stored cache is returned and the argument is not
				// given an id. Callers must use the returned object. Because the method is
				// synchronized, two calls on this instance cannot both insert the same placement.
				return existing;
			}

			final ContentValues values = new ContentValues();
			values.put("placement_ID", cache.getPlacementId());

			long wrote = sqlLiteOpenHelper.getWritableDatabase().insertOrThrow("cache", null, values);

			cache.setId(wrote);

			return cache;

		} catch (Exception e) {
			throw new DAOException(ErrorCause.UNDEFINED, "Failed to create cache.", e);
		}

	}

	/**
	 * {@inheritDoc}
	 */
	public synchronized void deleteCache(final Cache cache) throws DAOException {
		try {
			// setTransactionSuccessful is reached only after all ads and the cache row have been
			// deleted. Any exception lets endTransaction roll back the changes made on this
			// database. The AdDAO's deletes join the transaction only if they go through the same
			// database.
			sqlLiteOpenHelper.getWritableDatabase().beginTransaction();

			try {
				final List<Ad> ads = adDAO.getAds(cache);
				for (Ad ad : ads) {
					adDAO.deleteAd(ad);
				}

				sqlLiteOpenHelper.getWritableDatabase().delete("cache", "_id=" + cache.getId(), null);
				sqlLiteOpenHelper.getWritableDatabase().setTransactionSuccessful();
			} finally {
				sqlLiteOpenHelper.getWritableDatabase().endTransaction();
			}

		} catch (Exception e) {
			throw new DAOException(ErrorCause.UNDEFINED, "Failed to delete cache.", e);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public synchronized List<Cache> getAllCaches() throws DAOException {
		try {
			final List<Cache> allCache = new ArrayList<Cache>();
			Cursor result = null;
			try {

				result = sqlLiteOpenHelper.getReadableDatabase().query(true, "cache", null, null, null, null, null,
						"_id", null);

				// Caches are returned ordered by _id. An empty table gives an empty list.
				if (result.moveToFirst()) {
					final Cache account = ObjectMapper.mapCache(result);
					allCache.add(account);

					while (result.moveToNext()) {
						final Cache anotherAccount = ObjectMapper.mapCache(result);
						allCache.add(anotherAccount);
					}
				}
			} finally {
				if (result != null) {
					result.close();
				}
			}

			return allCache;
		} catch (Exception e) {
			throw new DAOException(ErrorCause.UNDEFINED, "Failed to read all caches.", e);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public synchronized Cache getCache(final String placementId) throws DAOException {
		Cursor result = null;
		try {
			// placement id is passed as a bound argument; a null id is compared as the text "null"
			final String selection = "placement_ID=?";
			result = sqlLiteOpenHelper.getReadableDatabase().query(true, "cache", null, selection,
					new String[] { String.valueOf(placementId) }, null, null, "_id", null);
			// If several rows share the placement id, the one with the lowest _id is returned.
			// null means none was found.
			if (result.moveToFirst()) {
				return ObjectMapper.mapCache(result);
			}

			return null;
		} catch (Exception e) {
			throw new DAOException(ErrorCause.UNDEFINED, "Failed to get cache.", e);
		} finally {
			if (result != null) {
				result.close();
			}
		}
	}
}
