package com.garvevo.mobilesdk.publisher.persistence.sql;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.garvevo.mobilesdk.publisher.log.SDKLogger;
import com.garvevo.mobilesdk.publisher.model.internal.Cache;
import com.garvevo.mobilesdk.publisher.model.internal.MediationAction;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * The database manager used to create, update and associate the connections used by the application.
 * 
 */
public class DatabaseManager extends SQLiteOpenHelper {
	/**
	 * SQL code used to create the 'resources' table which matches local resource files with the persisted ad.
	 */
	private static final String SQL_CREATE_RESOURCE_TABLE = //
	"CREATE TABLE resource (" + //
			"_id INTEGER PRIMARY KEY AUTOINCREMENT, " + //
			"orginal_url TEXT, " + //
			"adid INTEGER DEFAULT 0, " + //
			"local_file TEXT);";

	/**
	 * SQL code used to create table used to persist offline events.
	 */
	private static final String SQL_CREATE_OFFLINE_EVENTS_TABLE = //
	"CREATE TABLE offline_events (" + //
			"_id INTEGER PRIMARY KEY AUTOINCREMENT, " + //
			"url TEXT, " + //
			"timestamp INTEGER DEFAULT 0, " + //
			"type TEXT);";

	/**
	 * SQL code used to create the ADs table and it's structure
	 */
	private static final String SQL_CREATE_AD_TABLE = //
	"CREATE TABLE ads (" + //
			"_id INTEGER PRIMARY KEY AUTOINCREMENT, " + //
			"type TEXT, " + //
			"status TEXT, " + //
			"animation TEXT, " + //
			"cache_id INTEGER, " + //
			"html_content TEXT, " + //
			"html_uri TEXT, " + //
			"refresh_interval INTEGER, " + //
			"resources_path TEXT, " + //
			"timestamp INTEGER, " + //
			"expiration_date INTEGER, " + //
			"allow_offline_display INTEGER, " + //
			"ad_count_url TEXT DEFAULT NULL, " + //
			"delivery_id TEXT DEFAULT NULL, " + //
			"manifest_url TEXT DEFAULT NULL, " + //
			"mediation_partner TEXT DEFAULT NULL, " + //
			"cache_size INTEGER," + //
			"mediation_action TEXT DEFAULT '" + MediationAction.CALL_AGAIN + "', " + //
			"failed_mediation_providers TEXT DEFAULT NULL, " + //
			"metadata_signals TEXT DEFAULT NULL, " +
		    "ad_debug_value TEXT DEFAULT NULL);";

	/**
	 * SQL code used to create the cache table and it's structure
	 */
	private static final String SQL_CREATE_CACHE_TABLE = //
	"CREATE TABLE cache (" + //
			"_id INTEGER PRIMARY KEY AUTOINCREMENT, " + //
			"placement_ID TEXT);";

	/**
	 * SDK loggers used to track application status and potential problems;
	 */
	private static final SDKLogger LOGGER = SDKLogger.getInstance(DatabaseManager.class);

	/**
	 * The name of application DB.
	 */
	private static final String DATABASE_NAME = "cache.db";
	/**
	 * The version of application DB.
	 */
	private static final int DATABASE_VERSION = 6;

	/**
	 * This is assigned only in onCreate, which also runs at the end of setupCleanDatabase.
	 */
	private SQLiteDatabase db;

	public DatabaseManager(Context context) {
		// SQLiteOpenHelper calls onCreate for a new file, or onUpgrade when the stored version is
		// below 6.
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		this.db = db;
		LOGGER.d("onCreate() called.");

		db.execSQL(SQL_CREATE_CACHE_TABLE);
		db.execSQL(SQL_CREATE_AD_TABLE);
		db.execSQL(SQL_CREATE_OFFLINE_EVENTS_TABLE);
		db.execSQL(SQL_CREATE_RESOURCE_TABLE);

		// The composite index serves lookups on adid alone or on adid with orginal_url.
		db.execSQL("CREATE INDEX RESOURCE_INDEX ON resource (adid, orginal_url);");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		try {
			LOGGER.d(MessageFormat.format("Updating cache database from version {0} to {1}.", oldVersion, newVersion));
			// Steps run in ascending order, each guarded by oldVersion < N, so an old database
			// passes through every later step. dbPresent stays false only when oldVersion is 6 or
			// higher, where no step applies.
			boolean dbPresent = false;
			if (oldVersion < 2) {
				migrateToDB2(db);
				dbPresent = true;
			}

			if (oldVersion < 3) {
				migrateToDB3(db, oldVersion, newVersion);
				dbPresent = true;
			}

			if (oldVersion < 4) {
				migrateToDB4(db, oldVersion, newVersion);
				dbPresent = true;
			}

			if (oldVersion < 5) {
				migrateToDB5(db, oldVersion, newVersion); // adding metadata signals field
				dbPresent = true;
			}

			if (oldVersion < 6) {
				migrateToDB6(db, oldVersion, newVersion); // adding ad debug value filed
				dbPresent = true;
			}

			if (!dbPresent) {
				LOGGER.w("Upgrading database from version " + oldVersion + " to " + newVersion
						+ ", which will destroy all old data and recreate the databse.");
				// With no matching step, all four tables are dropped and recreated empty.
				setupCleanDatabase(db);
			}
		} catch (Throwable t) {
			// Any failure in a step drops and recreates everything. Stored caches, ads, events and
			// resources are lost, but the open still succeeds.
			LOGGER.d("Could not migrate DB.", t);
			LOGGER.d("Cleaning the database and setting up new structure.");
			setupCleanDatabase(db);
		}
	}

	private void migrateToDB2(SQLiteDatabase db) {
		LOGGER.d("Adding mediation action column to ads table.");
		// This default matches the one in SQL_CREATE_AD_TABLE, so existing rows match newly
		// created ones.
		db.execSQL("ALTER TABLE ads ADD COLUMN " + "mediation_action TEXT DEFAULT '" + MediationAction.CALL_AGAIN
				+ "';");
		db.execSQL("ALTER TABLE ads ADD COLUMN " + "failed_mediation_providers TEXT DEFAULT NULL;");
	}

	private void migrateToDB5(SQLiteDatabase database, int oldVersion, int newVersion) {
		LOGGER.d("Adding metadata columns to ads table.");
		database.execSQL("ALTER TABLE ads ADD COLUMN " + "metadata_signals TEXT DEFAULT NULL;");
	}

	private void migrateToDB6(SQLiteDatabase db, int oldVersion, int newVersion) {
		LOGGER.d("Adding metadata columns to ads table.");
		db.execSQL("ALTER TABLE ads ADD COLUMN " + "ad_debug_value TEXT DEFAULT NULL;");
	}

	/**
	 * Drop the tables for cache, ads, offline events and resources and reinitialize the database.
	 * 
	 * @param db
	 *            the database
	 */
	private void setupCleanDatabase(SQLiteDatabase db) {
		db.execSQL("DROP TABLE IF EXISTS cache;");
		db.execSQL("DROP TABLE IF EXISTS ads;");
		db.execSQL("DROP TABLE IF EXISTS offline_events;");
		// The index is dropped before its table. IF EXISTS lets this run on a partly migrated
		// schema.
		db.execSQL("DROP INDEX IF EXISTS RESOURCE_INDEX;");
		db.execSQL("DROP TABLE IF EXISTS resource;");
		onCreate(db);
	}

	private void migrateToDB4(SQLiteDatabase db, int oldVersion, int newVersion) {
		LOGGER.d("Replacing old cache structure to the new one: dropping old entries from cache.");
		// This drops and recreates all four tables, discarding every stored row, including rows
		// rewritten by migrateToDB3.
		db.execSQL("DROP TABLE ads;");
		db.execSQL("DROP TABLE cache;");
		db.execSQL("DROP TABLE offline_events;");
		db.execSQL("DROP TABLE resource;");

		db.execSQL(SQL_CREATE_CACHE_TABLE);
		db.execSQL(SQL_CREATE_AD_TABLE);
		db.execSQL(SQL_CREATE_OFFLINE_EVENTS_TABLE);
		db.execSQL(SQL_CREATE_RESOURCE_TABLE);
		db.execSQL("CREATE INDEX RESOURCE_INDEX ON resource (adid, orginal_url);");
	}

	private void migrateToDB3(SQLiteDatabase db, int oldVersion, int newVersion) {
		LOGGER.d("Replacing old cache structure to the new one, based on a single placement identifier.");
		List<Cache> allCache = new ArrayList<Cache>();
		// step 1 - load placement identifiers from old cache and generate
		// placement identifier
		Cursor cursor = null;
		try {
			// Every old row is read before the table is dropped. The placement id is built from
			// the old alias, domain, network_id and subnetwork_id columns.
			cursor = db.query(true, "cache", null, null, null, null, null, "_id", null);
			if (cursor.moveToFirst()) {
				do {
					long id = cursor.getInt(cursor.getColumnIndex("_id"));
					String alias = cursor.getString(cursor.getColumnIndex("alias"));
					String domain = cursor.getString(cursor.getColumnIndex("domain"));
					int networkId = cursor.getInt(cursor.getColumnIndex("network_id"));
					int subNetworkId = cursor.getInt(cursor.getColumnIndex("subnetwork_id"));
					Cache dba = new Cache(Cache.buildPlacemetID(domain, alias, networkId, subNetworkId));
					dba.setId(id);
					allCache.add(dba);
				} while (cursor.moveToNext());
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		// step 2 - drop cache table:
		db.execSQL("DROP TABLE cache;");

		// step 3 - recreate chache table:
		db.execSQL(SQL_CREATE_CACHE_TABLE);

		// step 4 - insert caches into the db and update cache_id column for
		// associated ads
		for (Cache cache : allCache) {
			ContentValues values = new ContentValues();
			values.put("placement_ID", cache.getPlacementId());
			// generate new primary key
			long newId = db.insertOrThrow("cache", null, values);
			long oldId = cache.getId();
			// update ads table to reference the new key
			values = new ContentValues();
			values.put("cache_id", newId);
			db.update("ads", values, "cache_id = " + oldId, null);
		}
	}

	/**
	 * Closes the database connection, releasing other components to acquire it.
	 */
	public void close() {
		if (db != null) {
			db.close();
		}
		super.close();
	}

}
