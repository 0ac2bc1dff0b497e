/*
 * Names for the offline event table; its type column holds OfflineEventType names that
 * ObjectMapper parses with valueOf.
 */
package com.garvevo.mobilesdk.publisher.persistence.metadata;

import android.provider.BaseColumns;

public class OfflineEventMetadata implements BaseColumns {

    public static final String TABLE_NAME = "offline_events";

    public static final String URL = "url";
    public static final String TIMESTAMP = "timestamp";
    public static final String TYPE = "type";
}
