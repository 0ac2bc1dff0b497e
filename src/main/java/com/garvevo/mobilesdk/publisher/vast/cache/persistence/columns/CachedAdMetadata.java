package com.garvevo.mobilesdk.publisher.vast.cache.persistence.columns;

import android.provider.BaseColumns;

/**
 * Defines the table that stores cached VAST responses.
 */
public class CachedAdMetadata implements BaseColumns {

    /**
     * The name of the CachedAds table.
     */
    public static final String TABLE_NAME = "CachedAds";

    /**
     * The name of the column that stores the VAST response.
     */
    public static final String SERIALIZED_AD = "SerializedAd";

    /**
     * The name of the column that stores the signature of the configuration that triggered caching.
     */
    public static final String AD_CACHE_ID = "AdCacheId";

    /**
     * The name of the column that stores the timestamp at which the VAST response was cached.
     */
    public static final String ADDED_TIMESTAMP = "AddedTimestamp";
}
