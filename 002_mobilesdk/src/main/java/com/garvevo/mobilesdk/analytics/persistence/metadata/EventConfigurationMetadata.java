/*
 * Names the eventConfigurations table and its columns; eventId joins a row to its analyticsEvents
 * _id, and each value must match the DDL string in AnalyticsDatabase, where port and allowLocation
 * are INTEGER columns.
 */
package com.garvevo.mobilesdk.analytics.persistence.metadata;

import android.provider.BaseColumns;

public final class EventConfigurationMetadata
{
    public final static String TABLE_NAME = "eventConfigurations";

    /**
     * Event configuration table column definitions.
     */
    public static final class Columns implements BaseColumns
    {
        public final static String SCHEME = "scheme";
        public final static String DOMAIN = "domain";
        public final static String PORT = "port";
        public final static String ALLOW_LOCATION = "allowLocation";
        public final static String EVENT_ID = "eventId";
    }
}
