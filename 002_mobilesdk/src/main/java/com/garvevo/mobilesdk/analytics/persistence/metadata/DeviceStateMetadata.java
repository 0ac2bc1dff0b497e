/*
 * Names the deviceState table and its columns for SQLDeviceStateDAO; eventId ties a row to its
 * analyticsEvents _id, and every string must match the CREATE TABLE text in AnalyticsDatabase.
 */
package com.garvevo.mobilesdk.analytics.persistence.metadata;

import android.provider.BaseColumns;

public final class DeviceStateMetadata
{
    public final static String TABLE_NAME = "deviceState";

    /**
     * Device state table column definitions.
     */
    public static final class Columns implements BaseColumns
    {
        public final static String EVENT_ID = "eventId";
        public final static String NETWORK = "network";
        public final static String CARRIER = "carrier";
        public final static String LATITUDE = "latitude";
        public final static String LONGITUDE = "longitude";
        /**
         * Stored as an INTEGER flag whose encoding is chosen by SQLDeviceStateDAO.
         */
        public final static String HAS_LOCATION = "hasLocation";
    }
}
