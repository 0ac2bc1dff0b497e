/*
 * Records which local file holds the download of each URL an ad uses, one row per ad id and
 * original URL in the "resource" table. add inserts such a row, geResourceForURL looks one up, and
 * deleteResourcesForAd removes all rows for an ad. Rows are mapped back through
 * ObjectMapper.mapResource. Failures are rethrown as DAOException with cause UNDEFINED.
 */
package com.garvevo.mobilesdk.publisher.persistence.sql;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;

import com.garvevo.mobilesdk.publisher.ErrorCause;
import com.garvevo.mobilesdk.publisher.log.SDKLogger;
import com.garvevo.mobilesdk.publisher.model.internal.Ad;
import com.garvevo.mobilesdk.publisher.model.internal.Resource;
import com.garvevo.mobilesdk.publisher.persistence.DAOException;
import com.garvevo.mobilesdk.publisher.persistence.ResourceDAO;

/**
 * Sqlite DAO implementation for Resource.
 * 
 * 
 */
public class SqlResouceDAO implements ResourceDAO {

	private SQLiteOpenHelper sqLiteOpenHelper;
	private static SDKLogger LOGGER = SDKLogger.getInstance(SqlResouceDAO.class);

	/**
	 * Create DAO with SQLite open helper.
	 * 
	 * @param sqLiteOpenHelper
	 *            - SQLite open helper
	 */
	public SqlResouceDAO(final SQLiteOpenHelper sqLiteOpenHelper) {
		this.sqLiteOpenHelper = sqLiteOpenHelper;
	}

	/**
	 * {@inheritDoc}
	 */
	public Resource geResourceForURL(final Ad ad, final String originalURL) throws DAOException {
		Cursor result = null;
		Resource r = null;

		try {
			// the URL is passed as a bound argument; a null URL is compared as the text "null"
			final String selection = "adid=" + ad.getId() + " AND " + "orginal_url" + " = ?";
			result = sqLiteOpenHelper.getReadableDatabase().query(true, "resource", null, selection,
					new String[] { String.valueOf(originalURL) }, null, null, "_id", null);

			// Rows are ordered by _id, so when the same URL was added more than once for an ad,
			// the earliest row is returned. null means no file is recorded for that URL.
			if (result.moveToFirst()) {
				r = ObjectMapper.mapResource(result);
			}
		} catch (Exception e) {
			throw new DAOException(ErrorCause.UNDEFINED, "Failed to get Resource.", e);
		} finally {
			if (result != null) {
				result.close();
			}
		}

		// This logging runs after the cursor is closed, so a missing resource is logged as false
		// before null is returned.
		LOGGER.d("Found resource " + (r != null) + " for: " + ad.getId() + ", url: " + originalURL);
		
		return r;
	}

	/**
	 * {@inheritDoc}
	 */
	public void add (final Resource res) throws DAOException {
		try {
			final ContentValues values = new ContentValues();
			values.put("adid", res.getAdId());
			values.put("orginal_url", res.getOrginalUrl());
			values.put("local_file", res.getLocalPath());
			// There is no duplicate check, so adding the same ad and URL twice creates two rows.
			// The generated row id is not stored on the resource.
			sqLiteOpenHelper.getWritableDatabase().insertOrThrow("resource", null, values);
			LOGGER.d("Saving resource for ad: " + res.getAdId() + ", orginal: " + res.getOrginalUrl());
		} catch (Exception e) {
			throw new DAOException(ErrorCause.UNDEFINED, "Failed to create resource.", e);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public void deleteResourcesForAd(final Ad ad) throws DAOException{
		try {
		    // Every row with this ad id is removed, and the count is logged. Zero rows is not an
		    // error.
		    final int rowsDeleted = sqLiteOpenHelper.getWritableDatabase().delete("resource", "adid=" + ad.getId(), null);
			LOGGER.d(rowsDeleted + " resources for ad [id: " + ad.getId() + "] have been deleted");
		} catch (Exception e) {
			throw new DAOException(ErrorCause.UNDEFINED, "Failed to delete resource.", e);
		}
	}
}
