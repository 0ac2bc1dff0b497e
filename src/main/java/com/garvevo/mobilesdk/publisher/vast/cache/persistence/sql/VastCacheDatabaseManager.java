/*
 * Opens the SQLite file for the offline VAST cache and, when the file is first created, builds six
 * tables and one trigger. Creation drops any existing tables first, and a version change only
 * logs, so the schema comes solely from onCreate. The helper remembers the last database handed to
 * onCreate or onOpen. close, dropAllTables and clearAllTables act on that database and do nothing
 * before either callback has run.
 */
package com.garvevo.mobilesdk.publisher.vast.cache.persistence.sql;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.garvevo.mobilesdk.publisher.log.SDKLogger;

public class VastCacheDatabaseManager extends SQLiteOpenHelper {
    
    private static final SDKLogger LOGGER = SDKLogger.getInstance(VastCacheDatabaseManager.class);
    
    private static final String DB_NAME = "vast.offline.cache.db";
    /**
     * SQLiteOpenHelper calls onUpgrade when this value exceeds the stored version. onUpgrade here
     * only logs, so raising the value alone leaves existing tables unchanged.
     */
    private static final int DB_VERSION = 1;
    
    private static final String SQL_CREATE_VIDEO_AD_CONFIG_TABLE = "CREATE TABLE VideoAdCaches "
            + "(AdConfigurationSignature TEXT PRIMARY KEY, "
            + "SerializedAdConfiguration BLOB, "
            + "MaxNrOfAdsForConfig INTEGER, "
            + "CachingEnabledForConfig INTEGER);";

    private static final String SQL_CREATE_CACHED_AD_TABLE = "CREATE TABLE CachedAds "
            + "(_id INTEGER PRIMARY KEY AUTOINCREMENT, "
            + "AdCacheId TEXT, "
            + "AddedTimestamp INTEGER, "
            + "SerializedAd BLOB);";
    
    private static final String SQL_CREATE_LINEARS_TABLE = "CREATE TABLE Linears "
            + "(_id INTEGER PRIMARY KEY AUTOINCREMENT, "
            + "CachedAdId INTEGER,"
            + "LinearType TEXT,"
            + "FileId INTEGER,"
            + "Url TEXT,"
            + "SkipOffsetTime TEXT);";
    /**
     * Runs once per deleted CachedAds row. Icons and companions are found through that ad's
     * Linears rows, so they must be deleted before those rows; deleting the linears first would
     * leave the subqueries with nothing to match.
     */
    private static final String SQL_LINEARS_DELETE_TRIGGER_UPON_AD_DELETION = "CREATE TRIGGER IF NOT EXISTS linears_trigger "
            + "AFTER DELETE ON CachedAds FOR EACH ROW "
            + " BEGIN "
            + " DELETE FROM Icons WHERE LinearAdId IN (SELECT _id FROM Linears WHERE CachedAdId = OLD._id); "
            + "DELETE FROM Companions WHERE LinearID IN (SELECT _id FROM Linears WHERE CachedAdId = OLD._id); "
            + "DELETE FROM Linears WHERE CachedAdId = OLD._id; END;";
    
    /**
     * LinearID holds a Linears _id, which is how the trigger finds the companions of a deleted ad.
     */
    private static final String SQL_CREATE_COMPANIONS_TABLE = "CREATE TABLE Companions "
            + "(_id INTEGER PRIMARY KEY AUTOINCREMENT, "
            + "LinearID INTEGER,"
            + "FileId INTEGER,"
            + "Url TEXT);";
    
    /**
     * LinearAdId holds a Linears _id, matched the same way by the trigger.
     */
    private static final String SQL_CREATE_ICONS_TABLE = "CREATE TABLE Icons "
            + "(_id INTEGER PRIMARY KEY AUTOINCREMENT, "
            + "LinearAdId INTEGER,"
            + "FileId INTEGER,"
            + "Url TEXT);";
    
     private static final String SQL_CREATE_FILES_TABLE = "CREATE TABLE Files "
            + "(_id INTEGER PRIMARY KEY AUTOINCREMENT, "
            + "PathToFile TEXT,"
            + "ResourceURL TEXT);";

    private SQLiteDatabase db;
    
    public VastCacheDatabaseManager(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }
    
    @Override
    public void onCreate(SQLiteDatabase db) {
        // Stored before dropAllTables, because that method works only through this field. Without
        // it, the field would still be null on first creation and no table would be dropped.
        this.db = db;
        LOGGER.d("onCreate() called for VAST cache database");
        dropAllTables();
        
        db.execSQL(SQL_CREATE_VIDEO_AD_CONFIG_TABLE);
        
        db.execSQL(SQL_CREATE_CACHED_AD_TABLE);
        
        db.execSQL(SQL_CREATE_LINEARS_TABLE);
        
        db.execSQL(SQL_CREATE_COMPANIONS_TABLE);
        
        db.execSQL(SQL_CREATE_ICONS_TABLE);
        
        db.execSQL(SQL_CREATE_FILES_TABLE);
        
        // Created last because CREATE TRIGGER needs CachedAds to exist already.
        db.execSQL(SQL_LINEARS_DELETE_TRIGGER_UPON_AD_DELETION);
    }
    
    @Override
    public void onOpen (SQLiteDatabase db) {
        super.onOpen(db);
        this.db = db;
    }
    
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        LOGGER.d("VAST cache database being migrated from " + oldVersion + " to " + newVersion);
    }
    
    /**
     * Closes only the database last received through onCreate or onOpen; if neither has run, the
     * call does nothing.
     */
    public synchronized void close() {
        if (db != null) {
            db.close();
        }
    }
    
    /**
     * Dropping CachedAds also removes the trigger attached to it, because SQLite drops a table's
     * triggers along with the table.
     */
    public void dropAllTables() {
        if (db != null) {
            db.execSQL("DROP TABLE IF EXISTS Files;");
            db.execSQL("DROP TABLE IF EXISTS Icons;");
            db.execSQL("DROP TABLE IF EXISTS Companions;");
            db.execSQL("DROP TABLE IF EXISTS Linears;");
            db.execSQL("DROP TABLE IF EXISTS CachedAds;");
            db.execSQL("DROP TABLE IF EXISTS VideoAdCaches;");
        }
    }
    
    /**
     * Child tables are emptied first. When CachedAds is emptied and its trigger fires for each
     * row, Icons, Companions and Linears are already empty, so the trigger deletes nothing. The
     * tables and the trigger remain in place.
     */
    public void clearAllTables() {
        if (db != null) {
            db.delete("Files", null, null);
            db.delete("Icons", null, null);
            db.delete("Companions", null, null);
            db.delete("Linears", null, null);
            db.delete("CachedAds", null, null);
            db.delete("VideoAdCaches", null, null);
        }
    }
}
