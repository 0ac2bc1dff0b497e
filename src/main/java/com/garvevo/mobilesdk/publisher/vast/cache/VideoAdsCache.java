package com.garvevo.mobilesdk.publisher.vast.cache;

import android.content.Context;

import com.garvevo.mobilesdk.publisher.ErrorCause;
import com.garvevo.mobilesdk.publisher.log.SDKLogger;
import com.garvevo.mobilesdk.publisher.persistence.DAOException;
import com.garvevo.mobilesdk.publisher.persistence.PersistenceClient;
import com.garvevo.mobilesdk.publisher.utils.ManifestInfo;
import com.garvevo.mobilesdk.publisher.vast.GarvevoVideoConfiguration;
import com.garvevo.mobilesdk.publisher.vast.model.cacheable.CacheableConfig;

import java.util.List;

/**
 * Facade for the caching operations as well as for obtaining the caching state of a configuration. This  will for
 * example <i>start</i> and <i>stop</i> caching on the background or allow for the user to <i>update</i> the caching
 * parameters. It is a singleton instance. Access is only granted if the caching key, the caching service and the
 * storage permissions are declared in the manifest.
 */
@SuppressWarnings("WeakerAccess")
public class VideoAdsCache {

    // region variables
    /* logger */
    private static final SDKLogger LOGGER = SDKLogger.getInstance(VideoAdsCache.class);

    /* the only instance */
    private static VideoAdsCache instance;

    /* the cache delegate */
    private VastCacheDelegate cacheDelegate;
    // endregion

    // region initialization
    /**
     * Constructs an ads cache using a {@link VastCacheDelegate} underneath, given a context. This constructor is
     * private and only called from the synchronized {@link #getInstance(Context)}.
     *
     * @param context a {@link Context} object
     */
    private VideoAdsCache(Context context) {
        // Only the application context is kept, so the long-lived singleton does not retain an
        // Activity or other short-lived context.
        context = context.getApplicationContext();
        cacheDelegate = new VastCacheDelegate(context);
    }

    /**
     * Get a thread-safe, lazy initialization singleton for the cache.
     *
     * @param context a context to use for initializing the cache and its services
     *
     * @return the caching instance
     *
     * @throws IncompleteConfigurationException in case the required caching manifest must be used but some
     *                                          components are missing or incorrect
     */
    @SuppressWarnings("SameReturnValue")
    public static synchronized VideoAdsCache getInstance(Context context)
            throws IncompleteConfigurationException {

        // The manifest checks run on every call, even after the instance exists, so a missing
        // declaration throws each time. They run in order of key, service and permissions, and the
        // first missing one sets the message.
        ManifestInfo manifestInfo = new ManifestInfo(context);

        // Check if the caching manifest key is present. This will not be allowed to be missing at caching runtime
        if (!manifestInfo.isMetadataKeyPresent()) {
            throw new IncompleteConfigurationException(ErrorCause.INCOMPLETE_CONFIGURATION, "Caching cannot be" +
                    " used " + "without a given key in the manifest.");
        }

        // Check to see if there is a service declared in the manifest
        if (!manifestInfo.isCachingServicePresent()) {
            throw new IncompleteConfigurationException(ErrorCause.INCOMPLETE_CONFIGURATION, "Caching service not" +
                    " declared in Manifest. Please read the documentation.");
        }

        // The caching service also needs storage permissions
        if (!manifestInfo.areCachingPermissionsPresent()) {
            throw new IncompleteConfigurationException(ErrorCause.INCOMPLETE_CONFIGURATION, "Storage permissions not" +
                    " found in Manifest. Please read the documentation.");
        }

        // Create the instance if not created while providing an application context to work with
        if (instance == null) {
            instance = new VideoAdsCache(context);
        }

        return instance;
    }
    // endregion

    // region cache management
    /**
     * Initializes caching of video ads for a given configuration such that it won't exceed the maximum number of
     * ads to host on the device.
     *
     * @param adConfiguration the video configuration for which ads are cached
     * @param adCacheSize     the maximum number of ads that should be cached
     */
    @SuppressWarnings("WeakerAccess")
    public void startCaching(GarvevoVideoConfiguration adConfiguration, int adCacheSize) {
        try {
            // A DAOException is logged and swallowed, so the caller gets no sign that the
            // configuration was not saved.
            cacheDelegate.triggerStartCachingForConfig(adConfiguration, adCacheSize);
        } catch (DAOException e) {
            LOGGER.e("Could not save new configuration for caching", e);
        }
    }

    /**
     * Updates the number of ads to be cached for the given configuration.
     *
     * @param adConfiguration the configuration for which the update of the number of cached ads must happen
     * @param newAdCacheSize  the updated number of cached ads for the indicated configuration
     */
    @SuppressWarnings({"WeakerAccess", "unused"})
    public void updateCacheLimit(GarvevoVideoConfiguration adConfiguration, int newAdCacheSize) {
        try {
            // As with startCaching, a failed save is only logged and the caller is not informed.
            cacheDelegate.updateCacheLimit(adConfiguration, newAdCacheSize);
        } catch (DAOException e) {
            LOGGER.e("Could not save updated cache limit for configuration", e);
        }
    }

    /**
     * Pauses the caching services.
     */
    @SuppressWarnings("unused")
    public void pause() {
        cacheDelegate.pause();
    }

    /**
     * Resumes the caching services.
     */
    @SuppressWarnings("unused")
    public void resume() {
        cacheDelegate.resume();
    }

    /**
     * Stops caching ads data for the given configurations.
     *
     * @param adConfigurations the configurations for which caching must be halted
     */
    @SuppressWarnings({"unused", "WeakerAccess"})
    public void stopCache(GarvevoVideoConfiguration... adConfigurations) {
        try {
            // An empty varargs call still passes an empty array to the delegate; a DAOException is
            // only logged.
            cacheDelegate.stop(adConfigurations);
        } catch (DAOException e) {
            LOGGER.e("Could not stop caching for configs", e);
        }
    }

    /**
     * Sets the maximum amount of free space on the device which will be allowed to be used up in the best case scenario
     *
     * @param quota the maximum usable space
     */
    @SuppressWarnings({"unused", "WeakerAccess"})
    public void setFreeSpaceQuota(double quota) {
        cacheDelegate.setFreeSpaceQuota(quota);
    }

    /**
     * Gets the maximum amount of free space on the device which will be allowed to be used up in the best case scenario
     *
     * @return the maximum usable space
     */
    public double getFreeSpaceQuota() {
        return cacheDelegate.getFreeSpaceQuota();
    }

    /**
     * Returns the number of ads that are cached for a given configuration
     *
     * @param adConfiguration The configuration for which we fetch the number of cached ads
     *
     * @return The number of ads that are cached for a given configuration.
     */
    @SuppressWarnings("unused")
    public int getNumberOfCachedAds(GarvevoVideoConfiguration adConfiguration) {
        return cacheDelegate.getNumberOfCachedAdsForConfig(adConfiguration);
    }

    /**
     * Returns the maximum number of ads set for a configuration to be caching with.
     *
     * @param adConfiguration the configuration for which the ad limit must be checked
     *
     * @return the ad limit set for the configuration
     */
    @SuppressWarnings("unused")
    public int getAdLimitForConfiguration(GarvevoVideoConfiguration adConfiguration) {
        return cacheDelegate.getAdLimitForConfig(adConfiguration);
    }

    /**
     * Returns the list of all the registered configurations for caching.
     *
     * @return the list of all the registered configurations for caching.
     */
    @SuppressWarnings("unused")
    public List<CacheableConfig> getRegisteredConfigurations() {
        return cacheDelegate.getRegisteredConfigs();
    }

    /**
     * Sets the Vast Caching process to cache data only when connected to a wifi network.
     * @param cacheOnlyOnWifi boolean indicating if caching should only happen on wifi.
     */
    @SuppressWarnings("SameParameterValue")
    public void cacheOnlyOnWiFi(boolean cacheOnlyOnWifi){
        // Writes straight to the static flag repository instead of the delegate; the caching
        // service hands this same repository to its CachingContext on every pass.
        PersistenceClient.getFlagRepository().saveWifiOnlyFlag(cacheOnlyOnWifi);
    }

    /**
     * Gets whether the Vast Caching process caches data only when connected to a wifi network.
     *
     * @return boolean indicating if caching is allowed only on wifi.
     */
    @SuppressWarnings("unused")
    public boolean isCachingOnlyOnWifi(){
        return PersistenceClient.getFlagRepository().getCacheOnlyOnWifiFlag();
    }
    // endregion
}
