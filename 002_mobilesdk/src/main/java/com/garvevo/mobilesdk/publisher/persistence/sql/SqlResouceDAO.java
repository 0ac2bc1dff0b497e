/*
 * Records which local file stands for a given URL of an ad, in the "resource" table keyed by ad id
 * and URL, and removes all such records for an ad. Lookups return the first match by _id or null,
 * and each call logs what it did once it succeeds.
 */
package com.garvevo.mobilesdk.publisher.persistence.sql;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;

import com.garvevo.mobilesdk.commons.log.SDKLogger;
import com.garvevo.mobilesdk.commons.persistence.DAOException;
import com.garvevo.mobilesdk.publisher.model.internal.Ad;
import com.garvevo.mobilesdk.publisher.model.internal.Resource;
import com.garvevo.mobilesdk.publisher.persistence.ResourceDAO;

public class SqlResouceDAO implements ResourceDAO {

	private static SDKLogger LOGGER = SDKLogger.getInstance(SqlResouceDAO.class);

	private SQLiteOpenHelper sqLiteOpenHelper;

	public SqlResouceDAO(SQLiteOpenHelper sqLiteOpenHelper) {
		super();
		this.sqLiteOpenHelper = sqLiteOpenHelper;
	}

	@Override
	public Resource geResourceForURL(Ad ad, String originalURL) throws DAOException {
		Cursor cursor = null;
		Resource r = null;
		try {
			// the URL is bound as an argument, never concatenated into the SQL
			String query = "adid" + "=" + ad.getId() + " AND " + "orginal_url" + " = ?";
			cursor = sqLiteOpenHelper.getReadableDatabase().query(true, "resource", null, query,
					new String[] { String.valueOf(originalURL) }, null, null, "_id", null);

			// Only the first row is mapped if several share the same ad and URL.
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
		// Runs only when the query succeeded; a failure has already thrown from the catch.
		LOGGER.d("Found resource " + (r != null) + " for: " + ad.getId() + ", url: " + originalURL);

		return r;
	}

	@Override
	public void add(Resource resource) throws DAOException {
		try {
			ContentValues values = new ContentValues();
			values.put("adid", resource.getAdId());
			values.put("orginal_url", resource.getOrginalUrl());
			values.put("local_file", resource.getLocalPath());
			// The generated row id is not kept; the Resource object is left unchanged.
			sqLiteOpenHelper.getWritableDatabase().insertOrThrow("resource", null, values);
			LOGGER.d("Saving resource for ad: " + resource.getAdId() + ", orginal: " + resource.getOrginalUrl());
		} catch (Exception e) {
			throw new DAOException("Failed to create resource.", e);
		}
	}

	@Override
	public void deleteResourcesForAd(Ad ad) throws DAOException {
		try {
			// delete returns how many rows matched, zero when the ad had no resources.
			int count = sqLiteOpenHelper.getWritableDatabase().delete("resource", "adid=" + ad.getId(), null);
			LOGGER.d(count + " resources for ad [id: " + ad.getId() + "] have been deleted");
		} catch (Exception e) {
			throw new DAOException("Failed to delete resource.", e);
		}
	}

}
