/*
 * Stores ads in the "ads" table, each row tied to a cache row through cache_id. Writes build
 * ContentValues through mapContentValues, which createAd and update share. Reads turn each cursor
 * row into an Ad with ObjectMapper.mapAd, so the two encodings have to change together. Every
 * public method is synchronized on the DAO instance and rethrows any failure as a DAOException
 * with cause UNDEFINED. Cursors are closed in finally blocks before the method returns.
 */
package com.garvevo.mobilesdk.publisher.persistence.sql;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;

import com.garvevo.mobilesdk.publisher.ErrorCause;
import com.garvevo.mobilesdk.publisher.log.SDKLogger;
import com.garvevo.mobilesdk.publisher.model.AdAnimation;
import com.garvevo.mobilesdk.publisher.model.internal.Ad;
import com.garvevo.mobilesdk.publisher.model.internal.Cache;
import com.garvevo.mobilesdk.publisher.persistence.AdDAO;
import com.garvevo.mobilesdk.publisher.persistence.DAOException;

import java.util.ArrayList;
import java.util.List;

/**
 * SQL implementation of the AdDAO interface
 * 
 * 
 */
public class SqlAdDAO implements AdDAO {

	private SQLiteOpenHelper sqlLiteOpenHelper;
    
    private static SDKLogger LOGGER = SDKLogger.getInstance(SqlAdDAO.class);

	/**
	 * Create ad DAO.
	 * 
	 * @param sqlLiteOpenHelper
	 *            SQLite open helper
	 */
	public SqlAdDAO(final SQLiteOpenHelper sqlLiteOpenHelper) {
		this.sqlLiteOpenHelper = sqlLiteOpenHelper;
	}

	/**
	 * {@inheritDoc}
	 */
	public synchronized Ad createAd(final Ad newAd, final Cache forCache) throws DAOException {
		// forCache must already have its row id, for example from SqlCacheDAO.createCache. Its id
		// is both stored in cache_id and set on the ad.
		try {
			final ContentValues values = new ContentValues();
			// cache_id is set only here, not in mapContentValues, so update never moves an ad to
			// another cache.
			values.put("cache_id", forCache.getId());
			mapContentValues(newAd, values);

			// insertOrThrow returns the new row id. That id is written back into the same Ad
			// instance, which is then returned.
			long wrote = sqlLiteOpenHelper.getWritableDatabase().insertOrThrow("ads", null, values);
			newAd.setId(wrote);
			newAd.setCacheId(forCache.getId());

			return newAd;

		} catch (Exception e) {
			throw new DAOException(ErrorCause.UNDEFINED, "Failed to create ad.", e);
		}
	}

	/**
	 * Writes every persisted field except cache_id and _id. Nulls are encoded as
	 * ObjectMapper.mapAd expects: a null refresh interval becomes -1 and the offline flag becomes
	 * 1 or 0.
	 */
	private void mapContentValues(final Ad newAd, final ContentValues values) {
        values.put("status", newAd.getAdStatus() == null ? null : newAd.getAdStatus().name());
		final AdAnimation adAnimation = newAd.getAnimation();
		values.put("animation", adAnimation == null ? null : adAnimation.name());
		values.put("type", newAd.getAdType() == null ? null : newAd.getAdType().name());
		values.put("html_content", newAd.getHtml5Content());
		values.put("refresh_interval", newAd.getRefreshInterval() == null ? -1 : newAd.getRefreshInterval());
		values.put("resources_path", newAd.getResourcesPath());
		values.put("timestamp", newAd.getTimeStamp());
		values.put("expiration_date", newAd.getExpirationDate());
		values.put("allow_offline_display", newAd.isAllowOfflineDisplay() ? 1 : 0);
		values.put("html_uri", newAd.getHtmlURI());
		values.put("ad_count_url", newAd.getViewEvent());
		values.put("delivery_id", newAd.getDeliveryID());
		values.put("manifest_url", newAd.getManifestUrl());
		values.put("mediation_partner", newAd.getMediationPartnerId() == null ? null : newAd.getMediationPartnerId().getPartnerName());
		values.put("cache_size", newAd.getCacheSize());
		values.put("mediation_action", newAd.getMediationAction() == null ? null : newAd.getMediationAction().name());
		values.put("failed_mediation_providers", newAd.getFailedMediationProvidersCSV());
		
        // Signals are written only when there is at least one. On update, a null or empty signal
        // array leaves the stored metadata_signals value unchanged, because the column is then
        // absent from the ContentValues.
        if (newAd.getAdMetadata() != null && newAd.getAdMetadata().getSignals() != null && newAd.getAdMetadata().getSignals().length > 0) {
            final String serializedSignals = serializeSignals(newAd.getAdMetadata().getSignals());
            values.put("metadata_signals", serializedSignals);
        }
		
        values.put("ad_debug_value", newAd.getAppDebugValue());
	}

	/**
	 * The delimiter goes only between elements, with no trailing one: {3, 7, 12} gives "3|7|12"
	 * and {5} gives "5".
	 */
	private String serializeSignals(final int[] signals) {
	    final StringBuilder strBuilder = new StringBuilder();
	    
	    for (int i = 0, length = signals.length; i < length; i++) {
	        strBuilder.append(signals[i]);
	        
	        if (i < length - 1) {
	            strBuilder.append(ObjectMapper.INT_ARRAY_DELIMITER);
	        }
	    }
	    
	    return strBuilder.toString();
	}
	
	/**
	 * {@inheritDoc}
	 */
	public synchronized void update(final Ad forupdateAd) throws DAOException {
		try {
			final ContentValues values = new ContentValues();
			mapContentValues(forupdateAd, values);
			// Every mapped column of the row with the ad's id is overwritten. If no row has that
			// id, nothing changes and no exception is raised.
			sqlLiteOpenHelper.getWritableDatabase().update("ads", values, "_id = " + forupdateAd.getId(), null);

		} catch (Exception e) {
			throw new DAOException(ErrorCause.UNDEFINED, "Failed to create ad.", e);
		}
		
	}

	/**
	 * {@inheritDoc}
	 */
	public synchronized void deleteAd(final Ad ad) throws DAOException {
		try {
		    // Only the ads row is removed here; nothing is deleted from other tables.
		    sqlLiteOpenHelper.getWritableDatabase().delete("ads", "_id=" + ad.getId(), null);
		    LOGGER.d("Ad with id: " + ad.getId() + " has been deleted");
		} catch (Exception e) {
			throw new DAOException(ErrorCause.UNDEFINED, "Failed to delete ad.", e);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public synchronized List<Ad> getAds(final Cache forCache) throws DAOException {
		try {
			final List<Ad> ads = new ArrayList<Ad>();
			Cursor result = null;

			// The inner finally closes the cursor even when mapping throws. The outer catch then
			// wraps that failure.
			try {
				// The query is ordered by _id ascending. An empty cache returns an empty list
				// rather than null.
				final String selection = "cache_id=" + forCache.getId();
				result = sqlLiteOpenHelper.getReadableDatabase().query(true, "ads", null, selection, null, null, null,
						"_id", null);

				if (result.moveToFirst()) {
					final Ad ad = ObjectMapper.mapAd(result);
					ads.add(ad);
					while (result.moveToNext()) {
						final Ad responseAd = ObjectMapper.mapAd(result);
						ads.add(responseAd);
					}
				}
			} finally {
				if (result != null) {
					result.close();
				}
			}

			return ads;
		} catch (Exception e) {
			throw new DAOException(ErrorCause.UNDEFINED, "Failed to retrieve ads.", e);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public synchronized int getAdCount(Cache forCache) throws DAOException {
		Cursor result = null;
		try {
			final String selection = "cache_id=" + forCache.getId();
			result = sqlLiteOpenHelper.getReadableDatabase().query(true, "ads", null, selection, null, null, null,
					"_id", null);
			// getCount is evaluated before the finally block runs, so the count is taken while the
			// cursor is still open.
			return result.getCount();
		} catch(Exception e) {
			throw new DAOException(ErrorCause.UNDEFINED, "Failed to retrieve ad count.", e);
		} finally {
			if (result != null) {
				result.close();
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public synchronized Ad getAdBeforeTimestamp(final Cache forCache, final long forTimestamp, final boolean onlyOfflineAd) throws DAOException {
		Cursor result = null;
		try {
			// The comparison is strict and the rows are ordered by timestamp ascending, so the
			// oldest matching ad is returned. For example, with ads at 100, 200 and 300 and
			// forTimestamp 250, the ad at 100 comes back. With onlyOfflineAd, only rows flagged 1
			// are considered.
			final String selection = "cache_id=" + forCache.getId()
					+ " AND " + "timestamp" + "<" + forTimestamp
					+ (onlyOfflineAd ? " AND allow_offline_display=1" : "");

			result = sqlLiteOpenHelper.getReadableDatabase().query(true, "ads", null, selection, null, null, null,
					"timestamp", null);

			if (result.moveToFirst()) {
				return ObjectMapper.mapAd(result);
			}

			// null means that no ad in the cache is older than the timestamp.
			return null;

		} catch (Exception e) {
			throw new DAOException(ErrorCause.UNDEFINED, "Failed to retrieve ad before timestamp.", e);
		} finally {
			if (result != null) {
				result.close();
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public synchronized List<Ad> getAds() throws DAOException {
		final List<Ad> ads = new ArrayList<Ad>();

		Cursor result = null;
		try {
			// Reads every ad across all caches, ordered by _id.
			result = sqlLiteOpenHelper.getReadableDatabase().query(true, "ads", null, null, null, null, null, "_id", null);

			if (result.moveToFirst()) {
				final Ad ad = ObjectMapper.mapAd(result);
				ads.add(ad);
				while (result.moveToNext()) {
					final Ad responseAd = ObjectMapper.mapAd(result);
					ads.add(responseAd);
				}
			}
		} catch (Exception e) {
			throw new DAOException(ErrorCause.UNDEFINED, "Failed to retrieve ads.", e);
		} finally {
			if (result != null) {
				result.close();
			}
		}

		return ads;
	}
}
