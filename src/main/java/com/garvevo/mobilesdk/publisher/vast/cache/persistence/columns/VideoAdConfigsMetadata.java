package com.garvevo.mobilesdk.publisher.vast.cache.persistence.columns;

import android.provider.BaseColumns;

/**
 * Defines the table that stores video ad caches.
 */
public class VideoAdConfigsMetadata implements BaseColumns {

    /**
     * The name of the VideoAdCaches table.
     */
    public static final String TABLE_NAME = "VideoAdCaches";

    /**
     * The name of the column that stores the signature of the last configuration set.
     */
    public static final String AD_CONFIG_SIGNATURE = "AdConfigurationSignature";

    /**
     * The name of the column that stores the cacheable ad configuration.
     */
    public static final String SERIALIZED_AD_CONFIGURATION = "SerializedAdConfiguration";

    /**
     * The name of the column that stores the Boolean value of caching enabled.
     */
    public static final String CACHING_ENABLED_FOR_CONFIG = "CachingEnabledForConfig";

    /**
     * The name of the column that stores the maximum number of ads to cache for the given ad Configuration.
     */
    public static final String AD_LIMIT_FOR_CONFIG = "MaxNrOfAdsForConfig";
}
