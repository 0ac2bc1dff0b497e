/*
 * Stores and reads ad rows in the "ads" table through a shared SQLiteOpenHelper, each row tied to
 * a cache by its cache_id column. Writes go through mapContentValues, which turns an Ad's fields
 * into column values, and reads hand each cursor row to ObjectMapper.mapAd. Every public method is
 * synchronized on the DAO instance, so calls on one instance run one at a time, and each wraps any
 * failure in a DAOException.
 */
package com.garvevo.mobilesdk.publisher.persistence.sql;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;

import com.garvevo.mobilesdk.commons.log.SDKLogger;
import com.garvevo.mobilesdk.commons.persistence.DAOException;
import com.garvevo.mobilesdk.publisher.model.AdAnimation;
import com.garvevo.mobilesdk.publisher.model.internal.Ad;
import com.garvevo.mobilesdk.publisher.model.internal.Cache;
import com.garvevo.mobilesdk.publisher.persistence.AdDAO;

import java.util.ArrayList;
import java.util.List;

public class SqlAdDAO implements AdDAO {

	private static SDKLogger LOGGER = SDKLogger.getInstance(SqlAdDAO.class);

	private SQLiteOpenHelper sqlLiteOpenHelper;

	public SqlAdDAO(SQLiteOpenHelper sqlLiteOpenHelper) {
		super();
		this.sqlLiteOpenHelper = sqlLiteOpenHelper;
	}

	@Override
	public synchronized Ad createAd(Ad newAd, Cache cache) throws DAOException {
		try {
			ContentValues values = new ContentValues();
			// The cache link is written only here, not in mapContentValues, so update never moves
			// an ad to another cache.
			values.put("cache_id", cache.getId());

			mapContentValues(newAd, values);

			// insertOrThrow raises on failure instead of returning -1, so the id set below is
			// always a real row id; the caller's own Ad object is filled in and returned.
			long insertId = sqlLiteOpenHelper.getWritableDatabase().insertOrThrow("ads", null, values);
			newAd.setId(insertId);
			newAd.setCacheId(cache.getId());
			return newAd;
		} catch (Exception e) {
			throw new DAOException("Failed to create ad.", e);
		}
	}

	/**
	 * Shared by create and update; enum fields are stored by name, and a null enum or null partner
	 * id becomes a SQL NULL.
	 */
	private void mapContentValues(Ad ad, ContentValues values) {
		values.put("status", ad.getAdStatus() == null ? null : ad.getAdStatus().name());
		AdAnimation animation = ad.getAnimation();
		values.put("animation", animation == null ? null : animation.name());
		values.put("type", ad.getAdType() == null ? null : ad.getAdType().name());
		values.put("html_content", ad.getHtml5Content());

		// A missing refresh interval is stored as -1 rather than NULL, so the column always holds
		// a number.
		values.put("refresh_interval", ad.getRefreshInterval() == null ? -1 : ad.getRefreshInterval());

		values.put("resources_path", ad.getResourcesPath());
		values.put("timestamp", ad.getTimeStamp());
		values.put("expiration_date", ad.getExpirationDate());
		// Stored as 1 or 0, the form the allow_offline_display=1 filter in getAdBeforeTimestamp
		// matches on.
		values.put("allow_offline_display", ad.isAllowOfflineDisplay() ? 1 : 0);
		values.put("html_uri", ad.getHtmlURI());
		values.put("ad_count_url", ad.getViewEvent());
		values.put("delivery_id", ad.getDeliveryID());
		values.put("manifest_url", ad.getManifestUrl());
		values.put("mediation_partner", ad.getMediationPartnerId() == null ? null : ad.getMediationPartnerId().getPartnerName());
		values.put("cache_size", ad.getCacheSize());
		values.put("mediation_action", ad.getMediationAction() == null ? null : ad.getMediationAction().name());
		values.put("failed_mediation_providers", ad.getFailedMediationProvidersCSV());

		// With no signals the column is left out of the values, so an insert leaves it unset and
		// an update keeps whatever is already stored.
		if (ad.getAdMetadata() != null && ad.getAdMetadata().getSignals() != null && ad.getAdMetadata().getSignals().length > 0) {
			values.put("metadata_signals", serializeSignals(ad.getAdMetadata().getSignals()));
		}
		values.put("ad_debug_value", ad.getAppDebugValue());
	}

	/**
	 * Joins the values with a pipe and no trailing separator: {4, 7, 9} becomes "4|7|9".
	 */
	private String serializeSignals(int[] signals) {
		StringBuilder buffer = new StringBuilder();
		int index = 0;
		int size = signals.length;
		for (int val : signals) {
			buffer.append(val);
			if (index < size - 1) {
				buffer.append("|");
			}
			index++;
		}
		return buffer.toString();
	}

	@Override
	public synchronized void update(Ad forupdateAd) throws DAOException {
		try {
			ContentValues values = new ContentValues();

			mapContentValues(forupdateAd, values);

			// Rewrites every mapped column of the row whose _id matches the ad's id, so the ad
			// must already carry the id given by createAd.
			sqlLiteOpenHelper.getWritableDatabase().update("ads", values, ("_id = " + forupdateAd.getId()), null);
		} catch (Exception e) {
			throw new DAOException("Failed to create ad.", e);
		}
	}

	@Override
	public synchronized void deleteAd(Ad ad) throws DAOException {
		try {
			sqlLiteOpenHelper.getWritableDatabase().delete("ads", "_id=" + ad.getId(), null);
			LOGGER.d("Ad with id: " + ad.getId() + " has been deleted");
		} catch (Exception e) {
			throw new DAOException("Failed to delete ad.", e);
		}
	}

	@Override
	public synchronized List<Ad> getAds(Cache cache) throws DAOException {
		try {
			List<Ad> ads = new ArrayList<Ad>();

			Cursor cursor = null;
			try {
				// Rows of one cache ordered by _id; an empty cache yields an empty list, not null.
				cursor = sqlLiteOpenHelper.getReadableDatabase().query(true, "ads", null, "cache_id=" + cache.getId(), null, null, null, "_id",
						null);

				if (cursor.moveToFirst()) {
					do {
						ads.add(ObjectMapper.mapAd(cursor));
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

	@Override
	public synchronized int getAdCount(Cache cache) throws DAOException {
		Cursor cursor = null;
		try {
			cursor = sqlLiteOpenHelper.getReadableDatabase().query(true, "ads", null, "cache_id=" + cache.getId(), null, null, null, "_id", null);
			// The count is taken from the cursor of a full row query rather than from a COUNT
			// query.
			return cursor.getCount();
		} catch (Exception e) {
			throw new DAOException("Failed to retrieve ad count.", e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	@Override
	public synchronized Ad getAdBeforeTimestamp(Cache cache, long timestamp, final boolean onlyOfferAvailables) throws DAOException {
		Cursor cursor = null;
		try {
			// For cache 3, timestamp 1000 and onlyOfferAvailables true this builds "cache_id=3 AND
			// timestamp<1000 AND allow_offline_display=1".
			String selection = "cache_id=" + cache.getId() + " AND " + "timestamp" + "<" + timestamp
					+ (onlyOfferAvailables ? " AND allow_offline_display=1" : "");

			// Ordered by timestamp ascending, so the first row is the oldest matching ad; null is
			// returned when none match.
			cursor = sqlLiteOpenHelper.getReadableDatabase().query(true, "ads", null, selection, null, null, null, "timestamp", null);
			if (cursor.moveToFirst()) {
				return ObjectMapper.mapAd(cursor);
			}
			return null;
		} catch (Exception e) {
			throw new DAOException("Failed to retrieve ad before timestamp.", e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	@Override
	public synchronized List<Ad> getAds() throws DAOException {
		List<Ad> ads = new ArrayList<Ad>();

		Cursor cursor = null;
		try {
			// Same as getAds(Cache) but across all caches.
			cursor = sqlLiteOpenHelper.getReadableDatabase().query(true, "ads", null, null, null, null, null, "_id", null);

			if (cursor.moveToFirst()) {
				do {
					ads.add(ObjectMapper.mapAd(cursor));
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
