/*
 * Picks and configures an AdProvider for a given use. Playback reads from the cache when the
 * network monitor reports no usable network and from the network otherwise. Saving to cache uses a
 * network provider.
 */
package com.garvevo.mobilesdk.publisher.vast.provider;

import android.content.Context;

import com.garvevo.mobilesdk.publisher.log.SDKLogger;
import com.garvevo.mobilesdk.publisher.monitors.DeviceMonitors;

public class AdProviderFactory {
    private final static SDKLogger LOGGER = SDKLogger.getInstance(AdProviderFactory.class);

    /**
     * Private constructor to prevent instantiation.
     */
    private AdProviderFactory() {}

    public static AdProvider forPlayback(Context context, DeviceMonitors monitors) {
        Context appContext = context.getApplicationContext();
        LOGGER.d("forPlayback() called in AdProviderFactory");
        String networkType = monitors.getNetworkMonitor().getNetworkType();
        LOGGER.d("networkType is " + networkType);
        // Only the exact strings "unknown" and "offline" select the cache provider; any other
        // network type counts as online. Both playback providers get the application context and
        // load only once.
        if (networkType.equals("unknown") || networkType.equals("offline")) {
            return forOfflinePlayer(appContext, monitors);
        } else {
            return forOnlinePlayer(appContext, monitors);
        }
    }

    public static NetworkAdProvider forSavingToCache(Context context, DeviceMonitors monitors) {
        LOGGER.d("forSavingToCache() called");
        // Built with loadAdsOnce false, so the same provider can load repeatedly, and without
        // non-linears; unlike playback it keeps the context it is given.
        NetworkAdProvider provider = new NetworkAdProvider(context, monitors, false);
        provider.setUseNonLinears(false);
        return provider;
    }

    private static NetworkAdProvider forOnlinePlayer(Context context, DeviceMonitors monitors) {
        LOGGER.d("forOnlinePlayer() called");
        NetworkAdProvider provider = new NetworkAdProvider(context, monitors, true);
        provider.setUseNonLinears(true);
        return provider;
    }

    private static AdProvider forOfflinePlayer(Context context, DeviceMonitors monitors) {
        LOGGER.d("forOfflinePlayer() called");
        CacheAdProvider provider = new CacheAdProvider(context, monitors, true);
        provider.setUseNonLinears(false);
        return provider;
    }

}
