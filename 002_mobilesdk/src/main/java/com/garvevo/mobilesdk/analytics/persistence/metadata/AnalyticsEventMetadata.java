/*
 * Names the analyticsEvents table and its columns for DAO code; each value must match the CREATE
 * TABLE text in AnalyticsDatabase, with BaseColumns supplying _ID for the _id key.
 */
package com.garvevo.mobilesdk.analytics.persistence.metadata;

import android.provider.BaseColumns;

public final class AnalyticsEventMetadata
{
    public final static String TABLE_NAME = "analyticsEvents";

    /**
     * Analytics event table column definitions.
     */
    public static final class Columns implements BaseColumns
    {
        public final static String TYPE = "type";
        public final static String CREATION_DATE = "creationDate";
        public final static String EXPIRATION_DATE = "expirationDate";
    }
}
