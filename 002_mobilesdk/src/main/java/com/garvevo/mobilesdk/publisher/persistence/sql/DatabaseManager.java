/*
 * Owns the SQLite file behind the SDK's ad cache: it builds four tables (placements, ads, offline
 * events, downloaded resources) plus one index, and moves older files to the current schema.
 * SQLiteOpenHelper picks the path on first open: onCreate for a new file, onUpgrade when the
 * stored version is below DATABASE_VERSION. onUpgrade runs numbered migration steps in ascending
 * order, each assuming the earlier ones ran. If any step throws, it falls back to
 * setupCleanDatabase, which drops everything and calls onCreate. Table and column names come from
 * the metadata classes, which ObjectMapper also uses to read rows back.
 */
package com.garvevo.mobilesdk.publisher.persistence.sql;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

import com.garvevo.mobilesdk.commons.log.SDKLogger;
import com.garvevo.mobilesdk.publisher.model.internal.Cache;
import com.garvevo.mobilesdk.publisher.model.internal.MediationAction;
import com.garvevo.mobilesdk.publisher.persistence.metadata.AdMetadata;
import com.garvevo.mobilesdk.publisher.persistence.metadata.CacheMetadata;
import com.garvevo.mobilesdk.publisher.persistence.metadata.OfflineEventMetadata;
import com.garvevo.mobilesdk.publisher.persistence.metadata.ResourceMetadata;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

public class DatabaseManager extends SQLiteOpenHelper {

    private static final SDKLogger LOGGER = SDKLogger.getInstance(DatabaseManager.class);

    /**
     * If you need to change the database version number, write your migration logic in
     * {@link #onUpgrade(android.database.sqlite.SQLiteDatabase, int, int)}
     */
    private static final int DATABASE_VERSION = 6;

    private static final String DATABASE_NAME = "cache.db";

    /**
     * Full current ads schema: a fresh install gets every column at once, while older files reach
     * the same shape through the ALTER TABLE steps. An insert that omits mediation_action gets the
     * CALL_AGAIN enum name, which ObjectMapper parses back with valueOf.
     */
    private static final String SQL_CREATE_AD_TABLE = "CREATE TABLE " + AdMetadata.TABLE_NAME + " ("
            + AdMetadata._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
            + AdMetadata.TYPE + " TEXT, "
            + AdMetadata.STATUS + " TEXT, "
            + AdMetadata.ANIMATION + " TEXT, "
            + AdMetadata.CACHE_ID + " INTEGER, "
            + AdMetadata.HTML_CONTENT + " TEXT, "
            + AdMetadata.HTML_URI + " TEXT, "
            + AdMetadata.REFRESH_INTERVAL + " INTEGER, "
            + AdMetadata.RESOURCES_PATH + " TEXT, "
            + AdMetadata.TIMESTAMP + " INTEGER, "
            + AdMetadata.EXPIRATION_DATE + " INTEGER, "
            + AdMetadata.ALLOW_OFFLINE_DISPLAY + " INTEGER, "
            + AdMetadata.AD_COUNT_URL + " TEXT DEFAULT NULL, "
            + AdMetadata.DELIVERY_ID + " TEXT DEFAULT NULL, "
            + AdMetadata.MANIFEST_URL + " TEXT DEFAULT NULL, "
            + AdMetadata.MEDIATION_PARTNER + " TEXT DEFAULT NULL, "
            + AdMetadata.CACHE_SIZE + " INTEGER,"
            + AdMetadata.MEDIATION_ACTION + " TEXT DEFAULT '" + MediationAction.CALL_AGAIN + "', "
            + AdMetadata.FAILED_MEDIATION_PROVIDERS + " TEXT DEFAULT NULL, "
            + AdMetadata.METADATA_SIGNALS + " TEXT DEFAULT NULL, "
            + AdMetadata.AD_DEBUG_VALUE + " TEXT DEFAULT NULL);";

    private SQLiteDatabase db;

    /**
     * Only records name and version; the helper opens the file lazily, so onCreate or onUpgrade
     * run on the first getReadableDatabase or getWritableDatabase call, not here.
     */
    public DatabaseManager(final Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Placement table: each row holds one placement identifier, and its generated _id is the value
     * ads.cache_id stores.
     */
    private static final String SQL_CREATE_CACHE_TABLE = "CREATE TABLE " + CacheMetadata.TABLE_NAME +
            " (" + CacheMetadata._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
            + CacheMetadata.PLACEMENT_ID + " TEXT);";

    /**
     * Queued event URLs with their type name and time; timestamp becomes 0 when an insert leaves
     * it out.
     */
    private static final String SQL_CREATE_OFFLINE_EVENTS_TABLE = "CREATE TABLE " + OfflineEventMetadata.TABLE_NAME +
            " (" + OfflineEventMetadata._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
            + OfflineEventMetadata.URL + " TEXT, "
            + OfflineEventMetadata.TIMESTAMP + " INTEGER DEFAULT 0, "
            + OfflineEventMetadata.TYPE + " TEXT);";
    /**
     * Local copies of downloaded resources, keyed by owning ad id (adid, default 0) and the URL
     * they were fetched from.
     */
    private static final String SQL_CREATE_RESOURCE_TABLE = "CREATE TABLE " + ResourceMetadata.TABLE_NAME +
            " (" + ResourceMetadata._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
            + ResourceMetadata.ORIGINAL_URL + " TEXT, "
            + ResourceMetadata.ADID + " INTEGER DEFAULT 0, "
            + ResourceMetadata.LOCAL_FILE + " TEXT);";

    @Override
    public void onCreate(final SQLiteDatabase db) {
        this.db = db;
        LOGGER.d("onCreate() called.");
        db.execSQL(SQL_CREATE_CACHE_TABLE);
        db.execSQL(SQL_CREATE_AD_TABLE);
        db.execSQL(SQL_CREATE_OFFLINE_EVENTS_TABLE);
        db.execSQL(SQL_CREATE_RESOURCE_TABLE);
        // The index needs the resource table, so it comes last; its (adid, orginal_url) column
        // order serves lookups by ad id alone or by ad id plus URL.
        db.execSQL("CREATE INDEX " + ResourceMetadata.RESOURCE_INDEX + " ON " + ResourceMetadata.TABLE_NAME +
                " (" + ResourceMetadata.ADID + ", " +
                ResourceMetadata.ORIGINAL_URL + ");");
    }

    @Override
    public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
        try {
            boolean dbPresent = false;

            LOGGER.d(MessageFormat.format("Updating cache database from version {0} to {1}.", oldVersion, newVersion));

            // Steps are cumulative and run in version order: a file at version 4 skips the first
            // three and runs migrateToDB5 then migrateToDB6, adding metadata_signals and then
            // ad_debug_value.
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
                migrateToDB5(db, oldVersion, newVersion);
                dbPresent = true;
            }

            if (oldVersion < 6) {
                migrateToDB6(db, oldVersion, newVersion);
                dbPresent = true;
            }

            // Reached only when oldVersion is 6 or more, so no step ran; the schema is then
            // rebuilt from scratch and all stored rows are lost.
            if (!dbPresent) {
                LOGGER.w("Upgrading database from version " + oldVersion + " to " + newVersion
                        + ", which will destroy all old data and recreate the databse.");
                setupCleanDatabase(db);
            }
        } catch (Throwable t) {
            LOGGER.d("Could not migrate DB.", t);
            LOGGER.d("Cleaning the database and setting up new structure.");
            setupCleanDatabase(db);
        }
    }

    /**
     * Version 1 to 2: adds the mediation columns; rows already present take CALL_AGAIN and NULL
     * from the column defaults.
     */
    private void migrateToDB2(final SQLiteDatabase db) {
        LOGGER.d("Adding mediation action column to ads table.");
        db.execSQL("ALTER TABLE " + AdMetadata.TABLE_NAME + " ADD COLUMN "
                + AdMetadata.MEDIATION_ACTION + " TEXT DEFAULT '" + MediationAction.CALL_AGAIN + "';");

        db.execSQL("ALTER TABLE " + AdMetadata.TABLE_NAME + " ADD COLUMN "
                + AdMetadata.FAILED_MEDIATION_PROVIDERS + " TEXT DEFAULT NULL;");
    }

    /**
     * Version 4 to 5: adds the pipe-delimited signal column read by
     * ObjectMapper.deserializeSignals; existing ads hold NULL there, which mapAd treats as no
     * signals.
     */
    private void migrateToDB5(final SQLiteDatabase db2, final int oldVersion, final int newVersion) {
        LOGGER.d("Adding metadata columns to ads table.");
        db2.execSQL("ALTER TABLE " + AdMetadata.TABLE_NAME + " ADD COLUMN "
                + AdMetadata.METADATA_SIGNALS + " TEXT DEFAULT NULL;");
    }

    /**
     * Version 5 to 6: adds ad_debug_value, left NULL on existing rows.
     */
    private void migrateToDB6(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
        LOGGER.d("Adding metadata columns to ads table.");
        db.execSQL("ALTER TABLE " + AdMetadata.TABLE_NAME + " ADD COLUMN "
                + AdMetadata.AD_DEBUG_VALUE + " TEXT DEFAULT NULL;");
    }

    /**
     * IF EXISTS lets this run on a half-migrated file where some tables are already gone; the
     * index is dropped before its table, and onCreate then rebuilds the full current schema.
     */
    private void setupCleanDatabase(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " + CacheMetadata.TABLE_NAME + ";");
        db.execSQL("DROP TABLE IF EXISTS " + AdMetadata.TABLE_NAME + ";");
        db.execSQL("DROP TABLE IF EXISTS " + OfflineEventMetadata.TABLE_NAME + ";");
        db.execSQL("DROP INDEX IF EXISTS " + ResourceMetadata.RESOURCE_INDEX + ";");
        db.execSQL("DROP TABLE IF EXISTS " + ResourceMetadata.TABLE_NAME + ";");

        onCreate(db);
    }

    /**
     * Version 3 to 4: discards all cached content and recreates the four tables and the index from
     * the current definitions. Plain DROP TABLE throws if a table is absent, which sends onUpgrade
     * to its clean-rebuild fallback.
     */
    private void migrateToDB4(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
        // Remove cached items, becuase of the new DB schema.
        LOGGER.d("Replacing old cache structure to the new one: dropping old entries from cache.");
        db.execSQL("DROP TABLE " + AdMetadata.TABLE_NAME + ";");
        db.execSQL("DROP TABLE " + CacheMetadata.TABLE_NAME + ";");
        db.execSQL("DROP TABLE " + OfflineEventMetadata.TABLE_NAME + ";");
        db.execSQL("DROP TABLE " + ResourceMetadata.TABLE_NAME + ";");

        db.execSQL(SQL_CREATE_CACHE_TABLE);
        db.execSQL(SQL_CREATE_AD_TABLE);
        db.execSQL(SQL_CREATE_OFFLINE_EVENTS_TABLE);
        db.execSQL(SQL_CREATE_RESOURCE_TABLE);
        db.execSQL("CREATE INDEX " + ResourceMetadata.RESOURCE_INDEX + " ON " + ResourceMetadata.TABLE_NAME +
                " (" + ResourceMetadata.ADID + ", " +
                ResourceMetadata.ORIGINAL_URL + ");");
    }

    /**
     * Version 2 to 3: the old cache table identified a placement by domain, alias, network and
     * subnetwork; this step collapses them into one placement ID per row and keeps ads linked to
     * their cache row.
     */
    private void migrateToDB3(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
        LOGGER.d("Replacing old cache structure to the new one, based on a single placement identifier.");
        List<Cache> allCache = new ArrayList<Cache>();
        Cursor cur = null;
        try {
            // get the old cache structure
            cur = db.query(true, "cache", null, null, null, null, null, BaseColumns._ID, null);
            if (cur.moveToFirst()) {
                do {
                    long id = cur.getInt(cur.getColumnIndex(BaseColumns._ID));
                    String alias = cur.getString(cur.getColumnIndex("alias"));
                    String domain = cur.getString(cur.getColumnIndex("domain"));
                    int netId = cur.getInt(cur.getColumnIndex("network_id"));
                    int subNetId = cur.getInt(cur.getColumnIndex("subnetwork_id"));
                    // The four old key parts are merged into the single identifier that the new
                    // placement_ID column stores.
                    Cache cache = new Cache(Cache.buildPlacemetID(domain, alias, netId, subNetId));
                    cache.setId(id);
                    allCache.add(cache);
                } while (cur.moveToNext());
            }
        } finally {
            if (cur != null) {
                cur.close();
            }
        }

        // Remove the existing items from Cache
        db.execSQL("DROP TABLE " + CacheMetadata.TABLE_NAME + ";");
        db.execSQL(SQL_CREATE_CACHE_TABLE);

        // Re-insert it with the new cache structure.
        for (Cache cache : allCache) {
            ContentValues contentValues = new ContentValues();
            contentValues.put(CacheMetadata.PLACEMENT_ID, cache.getPlacementId());
            long oldId = cache.getId();
            // The recreated table issues fresh AUTOINCREMENT ids, so the old id is kept before
            // inserting; insertOrThrow makes a failed insert abort the migration instead of
            // returning -1.
            long newId = db.insertOrThrow(CacheMetadata.TABLE_NAME, null, contentValues);

            // assign the ads from old cache with the new cache id
            ContentValues contentValues1 = new ContentValues();
            contentValues1.put(AdMetadata.CACHE_ID, newId);
            // Repoints every ad whose cache_id still holds the old id; for example, a placement
            // that had id 5 and is given new id 1 moves its ads from cache_id 5 to 1.
            db.update(AdMetadata.TABLE_NAME, contentValues1, AdMetadata.CACHE_ID + " = " + oldId, null);
        }
    }

    /**
     * Delegates to SQLiteOpenHelper.close(), which closes the helper's open database.
     */
    @Override
    public void close() {
        super.close();
    }

}
