/*
 * Names the deviceProperties table and its columns; eventId links each row to an analyticsEvents
 * _id, and the strings must match the DDL in AnalyticsDatabase.
 */
package com.garvevo.mobilesdk.analytics.persistence.metadata;

import android.provider.BaseColumns;

public final class DevicePropertiesMetadata
{

    public final static String TABLE_NAME = "deviceProperties";

    /**
     * Device properties table column definitions.
     */
    public static final class Columns implements BaseColumns
    {
        public final static String OS = "os";
        public final static String APP_VERSION = "appVersion";
        public final static String EVENT_ID = "eventId";
    }
}
