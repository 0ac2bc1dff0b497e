/*
 * Names for the placement table, whose _id from BaseColumns is the value ads.cache_id stores.
 */
package com.garvevo.mobilesdk.publisher.persistence.metadata;

import android.provider.BaseColumns;

public class CacheMetadata implements BaseColumns {

    public static final String TABLE_NAME = "cache";

    public static final String PLACEMENT_ID = "placement_ID";
}
