/*
 * SQLite open helper for cache.db, which holds four tables: caches, ads, offline events and
 * downloaded resources. onCreate builds the full version 2 schema. onUpgrade brings a version 1
 * database forward by adding the two mediation columns to ads; in any other case it drops
 * everything and rebuilds. ObjectMapper reads these column names back by string, including the
 * spelling orginal_url, so renaming a column here means changing it there too.
 */
package com.garvevo.mobilesdk.persistence.sql;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.garvevo.mobilesdk.log.LogUtil;
import com.garvevo.mobilesdk.model.internal.MediationAction;

import java.text.MessageFormat;

public class DatabaseManager extends SQLiteOpenHelper {

    private static final LogUtil LOGGER = LogUtil.getInstance(LogUtil.class);
    private static final LogUtil log = LogUtil.getInstance(DatabaseManager.class);

    private static final String DATABASE_NAME = "cache.db";
    private static final int DATABASE_VERSION = 2;

    /**
     * This field is set only when onCreate runs in this process. close therefore closes it only in
     * that case, and super.close handles the helper's own connection.
     */
    private SQLiteDatabase db;

    public DatabaseManager(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void close() {
        if (db != null && db.isOpen()) {
            db.close();
        }
        super.close();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        this.db = db;

        log.i("onCreate() called.");

        db.execSQL("CREATE TABLE cache (_id INTEGER PRIMARY KEY AUTOINCREMENT, alias TEXT, domain TEXT, network_id INTEGER DEFAULT 0, subnetwork_id INTEGER DEFAULT 0);");
        // mediation_action defaults to the string form of MediationAction.CALL_AGAIN. mapAd parses
        // it back with valueOf, which succeeds only if that string equals the constant's name.
        db.execSQL("CREATE TABLE ads (_id INTEGER PRIMARY KEY AUTOINCREMENT, type TEXT, status TEXT, animation TEXT, cache_id INTEGER, "
                + "html_content TEXT, html_uri TEXT, refresh_interval INTEGER, resources_path TEXT, timestamp INTEGER, "
                + "expiration_date INTEGER, allow_offline_display INTEGER, ad_count_url TEXT DEFAULT NULL, delivery_id TEXT DEFAULT NULL, manifest_url TEXT DEFAULT NULL, mediation_partner TEXT DEFAULT NULL, cache_size INTEGER,"
                + "mediation_action TEXT DEFAULT '" + MediationAction.CALL_AGAIN + "', "
                + "failed_mediation_providers" +  " TEXT DEFAULT NULL" + ");");
        db.execSQL("CREATE TABLE offline_events (_id INTEGER PRIMARY KEY AUTOINCREMENT, url TEXT, timestamp INTEGER DEFAULT 0, type TEXT);");
        db.execSQL("CREATE TABLE resource (_id INTEGER PRIMARY KEY AUTOINCREMENT, orginal_url TEXT, adid INTEGER DEFAULT 0, local_file TEXT);");
        // Composite index with adid as the leading column, then orginal_url.
        db.execSQL("CREATE INDEX RESOURCE_INDEX ON resource (adid, orginal_url);");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        LOGGER.d(MessageFormat.format("Updating caching database from version {0} to {1}.", oldVersion, newVersion));

        boolean upgraded = false;
        // Upgrading from version 1 to 2 adds both columns in place. Existing rows are kept and
        // take the column defaults.
        if (oldVersion < 2) {
            LOGGER.d("Adding mediation action column to ads table.");

            db.execSQL("ALTER TABLE ads ADD COLUMN mediation_action TEXT DEFAULT '" + MediationAction.CALL_AGAIN + "';");
            db.execSQL("ALTER TABLE ads ADD COLUMN failed_mediation_providers TEXT DEFAULT NULL;");

            upgraded = true;
        }

        // Reached only when no step above applied, that is, when oldVersion is 2 or more. It drops
        // every table and the resource index, losing all stored ads and offline events, and then
        // rebuilds through onCreate.
        if (!upgraded) {
            LOGGER.w("Upgrading database from version " + oldVersion + " to " + newVersion + ", which will destroy all old data and recreate the databse.");

            db.execSQL("DROP TABLE IF EXISTS cache;");
            db.execSQL("DROP TABLE IF EXISTS ads;");
            db.execSQL("DROP TABLE IF EXISTS offline_events;");
            db.execSQL("DROP INDEX RESOURCE_INDEX;");
            db.execSQL("DROP TABLE IF EXISTS resource;");

            this.onCreate(db);
        }
    }
}
