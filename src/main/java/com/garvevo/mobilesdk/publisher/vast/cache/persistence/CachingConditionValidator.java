package com.garvevo.mobilesdk.publisher.vast.cache.persistence;

import android.net.ConnectivityManager;

import com.garvevo.mobilesdk.publisher.persistence.DAOException;
import com.garvevo.mobilesdk.publisher.vast.model.cacheable.CacheableConfig;

import java.util.Map;

/**
 * Validates whether caching condition is satisfied
 */
public class CachingConditionValidator {

    /**
     * Uses the provided {@link CachingContext} and up to date information provided by the device to
     * validate whether a new ad can be cached
     * @param context {@link CachingContext} containing information whether caching is enabled and from
     *                which source; also contains the current fill rates for the configurations
     * @param networkConnected <b>true</b> if the caller of this method is connected to an active network
     * @param activeNetworkType type of the network the caller of this method is connected to
     * @return true if caching condition is satisfied
     */
    public boolean shouldCachingProceed(
            CachingContext context,
            boolean networkConnected,
            int activeNetworkType
    ) {
        // if the caching is active only on wifi, allow only wifi, else allow both mobile and wifi
        boolean isCorrectNetworkType;
        // When Wi-Fi-only caching is set, a mobile connection is refused even though it would pass
        // the general check below.
        if (context.isCacheOnlyOnWifi()) {
            isCorrectNetworkType = activeNetworkType == ConnectivityManager.TYPE_WIFI;
        } else {
            // Any other reported type, such as ethernet, is refused in both modes.
            isCorrectNetworkType = activeNetworkType == ConnectivityManager.TYPE_WIFI ||
                    activeNetworkType == ConnectivityManager.TYPE_MOBILE;
        }
        boolean isCachingEnabled = context.isCachingEnabled();
        boolean adSlotAvailable;
        try {
            adSlotAvailable = areAdSlotsAvailable(context.getFillMap());
        }
        catch (DAOException e) {
            // A failure reading the fill data counts as no free slot, so caching does not proceed.
            adSlotAvailable = false;
        }
        // All four conditions must hold; any single false stops caching.
        return networkConnected && isCorrectNetworkType && isCachingEnabled && adSlotAvailable;
    }

    /**
     * Checks whether there is at least one active {@link com.garvevo.mobilesdk.publisher.vast.model.cacheable.CacheableConfig}
     * that has cached ads below the specified limit
     * @return true if there is
     */
    private boolean areAdSlotsAvailable(Map<CacheableConfig, Integer> fillMap) throws DAOException {
        // An empty map yields false. Inactive configs are ignored even when they hold no ads.
        boolean adSlotExists = false;
        for (CacheableConfig config : fillMap.keySet()) {
            if (!config.isCachingActive()) {
                continue;
            }
            int maxAds = config.getMaxNumberOfCachedAds();
            int cachedAds = fillMap.get(config);
            // A slot exists only while the count is strictly below the limit, e.g. max 3 with 2
            // cached is free, 3 of 3 is full.
            if (cachedAds < maxAds) {
                adSlotExists = true;
                break;
            }
        }
        return adSlotExists;
    }
}
