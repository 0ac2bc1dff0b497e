/*
 * Stores per-configuration caching settings in the VAST database and wakes the caching service
 * when those settings change or the network reconnects. Most setters either write a
 * CacheableConfig through the VideoAdConfigurationDAO or flip the global caching flag in the flag
 * repository, then send an intent to VastCachingService so it can act on the new state. The
 * free-space quota lives in a static field of MediaStorage, so setting it here changes it for
 * every MediaStorage in the process. Read-only queries log DAO failures and return null or zero
 * instead of throwing.
 */
package com.garvevo.mobilesdk.publisher.vast.cache;

import android.content.Context;
import android.content.Intent;

import com.garvevo.mobilesdk.publisher.log.SDKLogger;
import com.garvevo.mobilesdk.publisher.monitors.DeviceMonitors;
import com.garvevo.mobilesdk.publisher.monitors.NetworkMonitor;
import com.garvevo.mobilesdk.publisher.persistence.DAOException;
import com.garvevo.mobilesdk.publisher.persistence.PersistenceClient;
import com.garvevo.mobilesdk.publisher.vast.GarvevoVideoConfiguration;
import com.garvevo.mobilesdk.publisher.vast.cache.persistence.CachedAdDAO;
import com.garvevo.mobilesdk.publisher.vast.cache.persistence.VastPersistenceClient;
import com.garvevo.mobilesdk.publisher.vast.cache.persistence.VideoAdConfigurationDAO;
import com.garvevo.mobilesdk.publisher.vast.model.cacheable.CacheableConfig;
import com.garvevo.mobilesdk.publisher.vast.model.cacheable.CachedVastResponse;

import java.util.ArrayList;
import java.util.List;

/**
 * Registers itself to the network monitor on creation.
 * Has the responsibility of updating databases corresponding to caching configuration, such as caching allowed/denied,
 * number of cached ads to maintain at a given point in time and adding new configuration.
 */
class VastCacheDelegate implements NetworkMonitor.NetworkMonitorListener {

    private static final SDKLogger LOGGER = SDKLogger.getInstance(VastCacheDelegate.class);

    private Context context;
    private VastPersistenceClient vastDbClient;

    VastCacheDelegate(Context context) {
        // Only the application context is kept in the field; the remaining constructor calls still
        // receive the context exactly as passed in.
        this.context = context.getApplicationContext();
        vastDbClient = new VastPersistenceClient(context);
        DeviceMonitors monitors = new DeviceMonitors(context);
        // Once registered, every reconnect reported to onNetworkStateChanged starts the caching
        // service again.
        monitors.getNetworkMonitor().registerNetworkMonitorListener(this);
        PersistenceClient.connect(context);
    }

    /**
     * The config is always written with caching active and the given limit; a DAOException from
     * the write propagates before any intent is sent.
     */
    public void triggerStartCachingForConfig(GarvevoVideoConfiguration videoConfiguration, int adCacheSize) throws DAOException {
        VideoAdConfigurationDAO database = vastDbClient.getVideoAdConfigurationDAO();

        CacheableConfig config = new CacheableConfig(videoConfiguration);
        config.setIsCachingActive(true);
        config.setMaxNumberOfCachedAds(adCacheSize);

        database.addOrUpdateConfiguration(config);
        sendCachingServiceStartingIntent();
    }

    public void updateCacheLimit(GarvevoVideoConfiguration videoConfiguration, int adCacheSize) throws DAOException {
        VideoAdConfigurationDAO database = vastDbClient.getVideoAdConfigurationDAO();

        // A signature with no stored record is ignored without error: nothing is written and the
        // service is not started.
        CacheableConfig config = database.getConfigurationBySignature(videoConfiguration.getConfigurationSignature());
        if (config != null) {
            config.setMaxNumberOfCachedAds(adCacheSize);
            database.updateConfiguration(config);
            sendCachingServiceStartingIntent();
        }
    }

    /**
     * Only saves the flag; unlike resume, no intent is sent to the service.
     */
    public void pause() {
        PersistenceClient.getFlagRepository().saveCachingEnabledFlag(false);
    }

    public void resume() {
        PersistenceClient.getFlagRepository().saveCachingEnabledFlag(true);
        sendCachingServiceStartingIntent();
    }

    /**
     * An empty argument list passes an empty signature list to stopConfigurations; no service
     * intent is sent here.
     */
    public void stop(GarvevoVideoConfiguration... configurations) throws DAOException {
        VideoAdConfigurationDAO database = vastDbClient.getVideoAdConfigurationDAO();
        List<String> configSignatures = new ArrayList<String>();

        for (GarvevoVideoConfiguration configuration : configurations) {
            configSignatures.add(configuration.getConfigurationSignature());
        }
        database.stopConfigurations(configSignatures);
    }

    /**
     * Writes a static field, so the quota applies to all MediaStorage instances, not just the ones
     * this delegate uses.
     */
    public void setFreeSpaceQuota(double freeSpaceQuota) {
        MediaStorage.setFreeSpaceQuota(freeSpaceQuota);
    }

    public double getFreeSpaceQuota() {
        return MediaStorage.getFreeSpaceQuota();
    }

    public List<CacheableConfig> getRegisteredConfigs() {
        VideoAdConfigurationDAO database = vastDbClient.getVideoAdConfigurationDAO();
        // Stays null when the DAO throws, so callers must handle a null list.
        List<CacheableConfig> allConfigs = null;
        try {
            allConfigs = database.getAllConfigurations();
        } catch (DAOException e) {
            LOGGER.e("Failed to retrieve registered configs.", e);
        }
        return allConfigs;
    }

    private void sendCachingServiceStartingIntent() {
        Intent cachingServiceStartingIntent = new Intent(context, VastCachingService.class);
        context.startService(cachingServiceStartingIntent);
    }

    public int getNumberOfCachedAdsForConfig(GarvevoVideoConfiguration videoConfig) {
        CachedAdDAO database = vastDbClient.getCachedAdDAO();
        // Starting from an empty list makes a DAO failure report 0 cached ads rather than
        // throwing.
        List<CachedVastResponse> cachedAds = new ArrayList<>();
        try {
            cachedAds = database.getCachedAdsForSignature(videoConfig.getConfigurationSignature());
        } catch (DAOException e) {
            LOGGER.e("Failed to fetch number of cached ads for config.", e);
        }
        return cachedAds.size();
    }

    public int getAdLimitForConfig(GarvevoVideoConfiguration videoConfig) {
        VideoAdConfigurationDAO database = vastDbClient.getVideoAdConfigurationDAO();
        // Both an unknown signature and a failed read leave the limit at 0.
        int adLimit = 0;
        try {
            CacheableConfig config = database.getConfigurationBySignature(videoConfig.getConfigurationSignature());
            if (config != null) adLimit = config.getMaxNumberOfCachedAds();
        } catch (DAOException e) {
            LOGGER.e("Failed to fetch ad limit for config.", e);
            // the limit stays 0 when the configuration can't be read
        }
        return adLimit;
    }

    @Override
    public void onNetworkStateChanged(boolean isConnected) {
        // A disconnect does nothing; caching is only restarted on the transition to connected.
        if (isConnected) sendCachingServiceStartingIntent();
    }
}
