/*
 * Owns the SQLite file analytics_events.db and its five-table schema. Each event gets one row in
 * analyticsEvents, and the deviceProperties, deviceState, keyValuePairs and eventConfigurations
 * rows point back to it through an eventId column. SQLiteOpenHelper calls onCreate when the file
 * does not exist yet. After that, the DAOs sharing this helper read and write through
 * getReadableDatabase and getWritableDatabase. No foreign keys or cascades are declared, so
 * removing an event's child rows is left to the DAO code.
 */
package com.garvevo.mobilesdk.analytics.persistence.sql;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.garvevo.mobilesdk.analytics.persistence.metadata.AnalyticsEventMetadata;
import com.garvevo.mobilesdk.analytics.persistence.metadata.DevicePropertiesMetadata;
import com.garvevo.mobilesdk.analytics.persistence.metadata.DeviceStateMetadata;
import com.garvevo.mobilesdk.analytics.persistence.metadata.EventConfigurationMetadata;
import com.garvevo.mobilesdk.commons.log.SDKLogger;

/**
 * This class contains and manages DDL SQL statements.
 *
 */
public class AnalyticsDatabase extends SQLiteOpenHelper
{
    private static final SDKLogger LOGGER = SDKLogger.getInstance(AnalyticsDatabase.class);

    private final static String DATABASE_NAME = "analytics_events.db";
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade, not onCreate, on devices that already
     * have the file, so any schema change has to be applied in onUpgrade.
     */
    private final static int DATABASE_VERSION = 1;

    /**
     * Column names in these statements must stay equal to the constants in the metadata classes,
     * which the DAOs use to build ContentValues and to look up cursor columns.
     */
    private static final String SQL_CREATE_ANALYTICS_EVENTS_TABLE =
            "CREATE TABLE analyticsEvents (_id INTEGER PRIMARY KEY AUTOINCREMENT, type TEXT, creationDate INTEGER, expirationDate INTEGER);";

    private static final String SQL_CREATE_DEVICE_PROPERTIES_TABLE =
            "CREATE TABLE deviceProperties (_id INTEGER PRIMARY KEY AUTOINCREMENT, appVersion TEXT, os TEXT, eventId LONG);";

    private static final String SQL_CREATE_DEVICE_STATE_TABLE =
            "CREATE TABLE deviceState (_id INTEGER PRIMARY KEY AUTOINCREMENT, carrier TEXT, network TEXT, latitude REAL, longitude REAL, hasLocation INTEGER, eventId LONG);";

    private static final String SQL_CREATE_KEY_VALUE_PAIRS_TABLE =
            "CREATE TABLE keyValuePairs (_id INTEGER PRIMARY KEY AUTOINCREMENT, key TEXT, value TEXT, eventId LONG);";

    private static final String SQL_CREATE_EVENT_CONFIGURATIONS_TABLE =
            "CREATE TABLE eventConfigurations (_id INTEGER PRIMARY KEY AUTOINCREMENT, scheme TEXT, domain TEXT, port INTEGER, allowLocation INTEGER, eventId INTEGER);";

    /**
     * Keeps the connection handed to onCreate; it stays null in a process where the file already
     * existed.
     */
    private SQLiteDatabase database;

    public AnalyticsDatabase(Context context)
    {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        database = db;

        LOGGER.d("onCreate() called.");

        // SQLiteOpenHelper runs onCreate inside its own transaction, so if any of these statements
        // fails, none of the tables are kept and onCreate runs again on the next open.
        db.execSQL(SQL_CREATE_ANALYTICS_EVENTS_TABLE);
        LOGGER.d("Created table: " + AnalyticsEventMetadata.TABLE_NAME);

        db.execSQL(SQL_CREATE_DEVICE_PROPERTIES_TABLE);
        LOGGER.d("Created table: " + DevicePropertiesMetadata.TABLE_NAME);

        db.execSQL(SQL_CREATE_DEVICE_STATE_TABLE);
        LOGGER.d("Created table: " + DeviceStateMetadata.TABLE_NAME);

        db.execSQL(SQL_CREATE_KEY_VALUE_PAIRS_TABLE);
        LOGGER.d("Created table: keyValuePairs");

        db.execSQL(SQL_CREATE_EVENT_CONFIGURATIONS_TABLE);
        LOGGER.d("Created table: " + EventConfigurationMetadata.TABLE_NAME);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {

    }

    /**
     * Closes the connection kept from onCreate and then lets super.close release the helper's own
     * connection; a later getReadableDatabase or getWritableDatabase reopens the file.
     */
    @Override
    public synchronized void close()
    {
        // Only set when the tables were created in this process
        if (database != null)
            database.close();
        super.close();
    }
}
