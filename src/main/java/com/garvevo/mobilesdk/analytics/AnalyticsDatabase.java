/*
 * Opens the SQLite file through SQLiteOpenHelper, which calls onCreate for a new file and
 * onUpgrade when the stored version is below 2. Version 2 holds one table of event JSON and
 * timestamps. Upgrading drops every version-1 table and creates that table afresh, discarding any
 * stored rows.
 */
package com.garvevo.mobilesdk.analytics;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.garvevo.mobilesdk.publisher.log.SDKLogLevel;
import com.garvevo.mobilesdk.publisher.log.SDKLogger;

class AnalyticsDatabase extends SQLiteOpenHelper {

    private static final SDKLogger LOGGER = SDKLogger
            .getInstance(AnalyticsDatabase.class);

    private static final String DATABASE_NAME = "analytics_events.db";

    private static final int DATABASE_VERSION = 2;

    /**
     * Includes analyticsEvents, so during an upgrade that table is gone before createNewTables
     * runs again; otherwise its CREATE TABLE would fail on the existing table.
     */
    private String[] firstVersionTableNames = new String[]{
            "analyticsEvents", "deviceProperties",
            "deviceState", "eventConfigurations", "keyValuePairs"
    };

    private static final String SQL_CREATE_ANALYTICS_EVENTS_TABLE =
            "CREATE TABLE analyticsEvents (json TEXT, " +
                    "timestamp LONG);";

    /**
     * Keeps the handle passed to onCreate, which close then closes.
     */
    private SQLiteDatabase database;

    public AnalyticsDatabase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase database) {

        if (SDKLogger.getLogLevel().getLevel() <= SDKLogLevel.D.getLevel()) {
            LOGGER.d("onCreate() called.");
        }
        this.database = database;
        this.createNewTables(database);
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion,
                          int newVersion) {
        if (SDKLogger.getLogLevel().getLevel() <= SDKLogLevel.D.getLevel()) {
            LOGGER.d("onUpgrade() called.");
        }
        // The old version number is not consulted: every upgrade drops the same five tables.
        this.deleteOldTables(database);
        this.createNewTables(database);
    }

    @Override
    public synchronized void close() {
        if (SDKLogger.getLogLevel().getLevel() <= SDKLogLevel.D.getLevel()) {
            LOGGER.d("close() called.");
        }
        // Only set when the database was created in this process
        if (this.database != null) {
            this.database.close();
        }
        // Runs after the local close so that the helper also closes whatever database it opened
        // itself.
        super.close();
    }

    private void createNewTables(SQLiteDatabase database) {
        database.execSQL(SQL_CREATE_ANALYTICS_EVENTS_TABLE);
        if (SDKLogger.getLogLevel().getLevel() <= SDKLogLevel.D.getLevel()) {
            LOGGER.d("Created table: analyticsEvents");
        }
    }

    private void deleteOldTables(SQLiteDatabase database) {
        for (String tableName : this.firstVersionTableNames) {
            database.execSQL("DROP TABLE " + tableName);
        }
        if (SDKLogger.getLogLevel().getLevel() <= SDKLogLevel.D.getLevel()) {
            LOGGER.d("Deleted old tables");
        }
    }
}
