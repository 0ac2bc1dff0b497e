/*
 * Keeps a buffer of prefetched ads and hands them out to callers, split between an in-memory queue
 * of non-cacheable ads and a CacheService store. AdDownloader fetches one ad at a time. Its
 * callback files each ad into the store or the queue, answers a waiting asyncPoll caller, and
 * starts the next download while there is free space, a connection, the screen is on and downloads
 * are allowed. Network and screen events also restart downloading. poll serves the oldest ad
 * across both stores when online, or an offline-enabled stored ad when not. LOCK guards queue and
 * store decisions and the single pending poll callback.
 */
package com.garvevo.mobilesdk.publisher.adprovider.queue;

import android.content.Context;

import com.garvevo.mobilesdk.publisher.adprovider.net.request.AdRequestException;
import com.garvevo.mobilesdk.publisher.adprovider.net.request.GarvevoRequest;
import com.garvevo.mobilesdk.publisher.cache.CacheService;
import com.garvevo.mobilesdk.publisher.compatibility.permissions.PermissionInfoFactory;
import com.garvevo.mobilesdk.publisher.configuration.GarvevoAdConfiguration;
import com.garvevo.mobilesdk.publisher.configuration.BaseAdConfiguration;
import com.garvevo.mobilesdk.publisher.configuration.GenericAdConfiguration;
import com.garvevo.mobilesdk.publisher.log.SDKLogger;
import com.garvevo.mobilesdk.publisher.model.internal.Ad;
import com.garvevo.mobilesdk.publisher.model.internal.AdType;
import com.garvevo.mobilesdk.publisher.monitors.DeviceMonitors;
import com.garvevo.mobilesdk.publisher.monitors.NetworkMonitor;
import com.garvevo.mobilesdk.publisher.monitors.ScreenEventsMonitor;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;

public class AdQueue {

    private CacheService cacheService;
    /**
     * Memory-only ads. Cleared whenever the configuration identity changes.
     */
    private ConcurrentLinkedQueue<Ad> nonCachableAds;

    /**
     * Limits used by hasFreeSpace. Overwritten by updateCacheSize from each downloaded ad.
     */
    private int nonCachableAdsSize;
    private int cachableAdsSize;
    private BaseAdConfiguration currentAdConfiguration;
    private DeviceMonitors monitors;

    private static final SDKLogger LOG = SDKLogger.getInstance(AdQueue.class);
    /**
     * Intrinsic locks are reentrant, which lets onAdDownloaded hold LOCK while notifyAsyncPoll
     * re-enters it through poll.
     */
    private Object LOCK = new Object();

    private Context context;

    private AdDownloader adDownloader;
    /**
     * Cleared by pause and destroy, set again by fillCache. It gates restartDownload only, not
     * fillCache or asyncPoll.
     */
    private AtomicBoolean canDownload = new AtomicBoolean(true);
    private AtomicBoolean screenOn = new AtomicBoolean(true);
    /**
     * At most one waiting caller. A later asyncPoll that has to wait replaces an earlier one,
     * which then never gets an answer.
     */
    private volatile AsyncPollCallback asyncPollCallback;

    /**
     * Identity of the last accepted configuration, compared by shouldChangeCache. Fields that do
     * not apply to the current configuration type are set to null.
     */
    private String domain;
    private String alias;
    private Integer subnetworkId;
    private Integer networkId;
    private String mpId;
    private static Boolean hasSenseUI;

    private static final String SENSE_UI_LAUNCHER_NAME = "com.htc.launcher.Launcher";

    public AdQueue(int nonCachableAdsSize, int cachableAdsSize, Context context, DeviceMonitors monitors, BaseAdConfiguration adConfiguration) {
        this.nonCachableAdsSize = nonCachableAdsSize;
        this.cachableAdsSize = cachableAdsSize;
        this.context = context;
        nonCachableAds = new ConcurrentLinkedQueue<Ad>();
        adDownloader = new AdDownloader(new GarvevoRequest(null), monitors);
        this.monitors = monitors;

        // Registered here and removed only in destroy.
        monitors.getNetworkMonitor().registerNetworkMonitorListener(networkMonitorListener);
        monitors.getScreenEventsMonitor().registerListener(screenEventListener);

        // currentAdConfiguration is still null, so this first call always builds the CacheService.
        updateAdConfiguration(adConfiguration);
    }

    /**
     * Screen off only stops restartDownload from starting new downloads. A download already
     * running still completes and is filed.
     */
    private ScreenEventsMonitor.ScreenEventListener screenEventListener = new ScreenEventsMonitor.ScreenEventListener() {

        @Override
        public void onScreenOn() {
            screenOn.set(true);
            restartDownload();
        }

        @Override
        public void onScreenOff() {
            screenOn.set(false);
        }
    };

    /**
     * Both directions trigger a restart. When disconnected, the connectivity check inside
     * restartDownload prevents the start.
     */
    private NetworkMonitor.NetworkMonitorListener networkMonitorListener = new NetworkMonitor.NetworkMonitorListener() {
        @Override
        public void onNetworkStateChanged(boolean deviceConnected) {
            LOG.d("network changed: " + (deviceConnected ? "connected" : "disconnected"));
            restartDownload();
        }
    };

    /**
     * Returns early when the identity is unchanged, so repeated fillCache calls with an equal
     * configuration keep queued and stored ads. Otherwise it clears the queue, records the new
     * identity and replaces the CacheService.
     */
    public void updateAdConfiguration(BaseAdConfiguration adConfiguration) {
        if (currentAdConfiguration != null) {
            if (!shouldChangeCache(currentAdConfiguration, adConfiguration)) {
                return;
            }
        }

        nonCachableAds.clear();

        if (adConfiguration instanceof GarvevoAdConfiguration) {
            GarvevoAdConfiguration garvevoConf = (GarvevoAdConfiguration) adConfiguration;
            alias = garvevoConf.getAlias();
            domain = garvevoConf.getDomain();
            networkId = garvevoConf.getNetworkId();
            subnetworkId = garvevoConf.getSubnetworkId();
            mpId = null;
        } else if (adConfiguration instanceof GenericAdConfiguration) {
            GenericAdConfiguration genericConf = (GenericAdConfiguration) adConfiguration;
            domain = genericConf.getDomain();
            mpId = genericConf.getMpID();
            alias = null;
            networkId = null;
            subnetworkId = null;
        } else {
            // The queue has already been cleared at this point, while the previous identity and
            // CacheService stay in place.
            throw new IllegalArgumentException(adConfiguration.getClass().getSimpleName() + " not supported by AdQueue.");
        }

        currentAdConfiguration = adConfiguration;
        cacheService = new CacheService(currentAdConfiguration, context, monitors);

        // Without storage permission, whatever the new CacheService holds is wiped, so no
        // disk-cached ads are served.
        if (!hasWriteExternalStoragePermission()) {
            cacheService.clean();
            LOG.w("Cached ads are removed, because WRITE_EXTERNAL_STORAGE permission is not granted");
        }
    }

    /**
     * A different configuration class always counts as a change, and so does any null saved field.
     * For example, a Generic configuration saved with a null mpId is rebuilt on every call. Equal
     * alias, domain, network and subnetwork ids return false, keeping the cache.
     */
    private boolean shouldChangeCache(BaseAdConfiguration oldConfig, BaseAdConfiguration newConfig) {
        boolean sameConfig;
        if (!oldConfig.getClass().equals(newConfig.getClass())) {
            return true;
        }

        if (newConfig instanceof GarvevoAdConfiguration) {
            if (alias == null || domain == null || networkId == null || subnetworkId == null) {
                return true;
            }

            GarvevoAdConfiguration garvevoConf = (GarvevoAdConfiguration) newConfig;
            sameConfig = alias.equals(garvevoConf.getAlias()) &&
                    domain.equals(garvevoConf.getDomain()) &&
                    networkId.equals(garvevoConf.getNetworkId()) &&
                    subnetworkId.equals(garvevoConf.getSubnetworkId());

            return !sameConfig;
        } else if (newConfig instanceof GenericAdConfiguration) {
            if (domain == null || mpId == null) {
                return true;
            }

            GenericAdConfiguration genericConf = (GenericAdConfiguration) newConfig;
            sameConfig = domain.equals(genericConf.getDomain()) &&
                    mpId.equals(genericConf.getMpID());

            return !sameConfig;
        }

        throw new IllegalArgumentException(newConfig.getClass().getSimpleName() + " not supported by AdQueue.");
    }

    /**
     * Both stores must be below their limits. With limits 3 and 3, three queued ads and no stored
     * ones give false, so no download starts.
     */
    public boolean hasFreeSpace() {
        synchronized (LOCK) {
            return nonCachableAds.size() < nonCachableAdsSize && cacheService.getSize() < cachableAdsSize;
        }
    }

    /**
     * Both limits at zero make asyncPoll fetch directly instead of waiting on the buffer.
     */
    public boolean isCachingDisabled() {
        return nonCachableAdsSize == 0 && cachableAdsSize == 0;
    }

    public boolean isEmpty() {
        return nonCachableAds.isEmpty() && cacheService.getSize() == 0;
    }

    private boolean isDeviceConnected() {
        return monitors.getNetworkMonitor().isDeviceConnected();
    }

    public void fillCache(BaseAdConfiguration adConfiguration) {
        canDownload.set(true);
        updateAdConfiguration(adConfiguration);

        if (isDeviceConnected()) {
            adDownloader.startDownload(adDownloaderCallback, currentAdConfiguration, context);
        }
    }

    /**
     * When online, the queue head is not removed up front. The store is asked for an ad before the
     * head's timestamp, or before now when the queue is empty. A stored ad found that way is
     * removed and served first; otherwise the head is polled. When offline, only offline-enabled
     * stored ads are served and the queue is ignored. Exceptions yield null. The finally block
     * still restarts downloading if no download is running.
     */
    private Ad poll() {
        synchronized (LOCK) {
            try {
                if (isDeviceConnected()) {
                    Ad fromFreeAdsQueue = nonCachableAds.peek();

                    if (fromFreeAdsQueue == null) {
                        Ad fromStore = cacheService.getAdBeforeTime(System.currentTimeMillis());

                        if (fromStore != null) {
                            LOG.d("Providing cachable.");
                            cacheService.removeFromCache(fromStore);
                        }

                        return fromStore;
                    }

                    Ad fromStore = cacheService.getAdBeforeTime(fromFreeAdsQueue.getTimeStamp());

                    if (fromStore == null) {
                        LOG.d("Providing non-cachable.");
                        return nonCachableAds.poll();
                    } else {
                        cacheService.removeFromCache(fromStore);
                        LOG.d("Providing cachable.");
                        return fromStore;
                    }
                } else {
                    Ad ad = cacheService.getNextOfflineEnabledAd();
                    if (ad != null) {
                        cacheService.removeFromCache(ad);
                    }
                    LOG.d("Providing offline enabled cachable.");
                    return ad;
                }
            } catch (Exception e) {
                LOG.e("Ad poll failed.", e);
            } finally {
                try {
                    LOG.d("NC[" + nonCachableAds.size() + "] C[" + cacheService.getSize() + "]");
                    if (!adDownloader.isAlive()) {
                        restartDownload();
                    } else {
                        LOG.d("Download is running.");
                    }
                } catch (Exception e) {
                    LOG.e("Ad poll failed.", e);
                }
            }

            return null;
        }
    }

    /**
     * Always true, so the caching decision in onAdDownloaded rests on the other conditions.
     */
    public static final boolean deviceSupportsCaching(Context context) {
        return true;
    }

    /**
     * Runs on the downloader's worker thread. Taking LOCK makes filing an ad and answering the
     * waiting caller atomic with respect to poll and asyncPoll.
     */
    private AdDownloader.AdDownloaderCallback adDownloaderCallback = new AdDownloader.AdDownloaderCallback() {

        @Override
        public void onDownloadFailed(AdRequestException e) {
            // A failure does not start another download. The next one comes from a poll, a network
            // or screen event, or fillCache.
            LOG.e("failed to download ad.", e);

            synchronized (LOCK) {
                if (asyncPollCallback != null) {
                    notifyAsyncPoll();
                }
            }
        }

        @Override
        public void onAdDownloaded(Ad ad) {
            synchronized (LOCK) {
                if (ad == null) {
                    LOG.e("downloaded is null");
                    if (asyncPollCallback != null) {
                        notifyAsyncPoll();
                    }
                    return;
                }

                // Applied before filing, so the free-space check in restartDownload at the end
                // uses the limit carried by this ad.
                updateCacheSize(ad);
                int cachedAds = cacheService.getSize();

                // An unsupported mediation ad is dropped. The waiting caller gets null directly,
                // without a poll of the buffers, and no further download is started here.
                if (AdType.MEDIATION.equals(ad.getAdType())) {
                    if (ad.getMediationPartnerId() == null || !currentAdConfiguration.getSupportedMediationPartners().contains(ad.getMediationPartnerId())) {
                        LOG.w(ad.getAdType() + " mediation is not supported by the application.");
                        if (asyncPollCallback != null) {
                            asyncPollCallback.onPoll(null);
                        }
                        asyncPollCallback = null;
                        return;
                    }
                }

                if (ad.isCacheable() && !hasWriteExternalStoragePermission()) {
                    LOG.d("Ad can not be cached without WRITE_EXTERNAL_STORAGE permission");
                }

                // A cacheable ad goes to disk only with storage permission, and rich, ORMMA or
                // MRAID ads also need a manifest URL. Every other ad is queued in memory with its
                // cacheable and offline flags cleared, so later code treats it as memory-only.
                if (ad.isCacheable() &&
                        (!ad.getAdType().equals(AdType.GARVEVO_RICH) || (ad.getAdType().equals(AdType.GARVEVO_RICH) && ad.getManifestUrl() != null )) &&
                        (!ad.getAdType().equals(AdType.ORMMA) || (ad.getAdType().equals(AdType.ORMMA) && ad.getManifestUrl() != null )) &&
                        (!ad.getAdType().equals(AdType.MRAID) || (ad.getAdType().equals(AdType.MRAID) && ad.getManifestUrl() != null )) &&
                        deviceSupportsCaching(context) &&
                        hasWriteExternalStoragePermission()) {
                    try {
                        cacheService.addToCache(ad);
                        cachedAds = cacheService.getSize();
                        LOG.d("Added ad to cachables. NC[" + nonCachableAds.size() + "] C[" + cachedAds + "]");
                    } catch (Exception e) {
                        // A storage failure falls back to the memory queue, so the downloaded ad
                        // is not lost.
                        LOG.e("Could not cache the ad. Adding it to non cacheable queue.", e);
                        ad.setCacheable(false);
                        ad.setAllowOfflineDisplay(false);
                        nonCachableAds.offer(ad);
                        LOG.d("Added ad to non-cachables. NC[" + nonCachableAds.size() + "] C[" + cachedAds + "]");
                    }
                } else {
                    ad.setCacheable(false);
                    ad.setAllowOfflineDisplay(false);
                    nonCachableAds.offer(ad);
                    LOG.d("Added ad to non-cachables. NC[" + nonCachableAds.size() + "] C[" + cachedAds + "]");
                }

                // The waiting caller receives whatever poll picks, which is the oldest available
                // ad and not necessarily this one.
                if (asyncPollCallback != null) {
                    notifyAsyncPoll();
                }

                // Each successful download starts the next, so prefetching continues until either
                // limit is reached or a gate condition fails.
                restartDownload();
            }
        }
    };

    private boolean hasWriteExternalStoragePermission() {
        return PermissionInfoFactory.getPermissionInfo(context).isStoragePermissionGranted();
    }

    /**
     * Only the cachable limit is compared, but both limits take the ad's value. For example, with
     * both limits at 3, an ad reporting 5 raises each to 5.
     */
    private void updateCacheSize(Ad ad) {
        if (ad.getCacheSize() != cachableAdsSize) {
            int cacheSize = ad.getCacheSize();

            this.nonCachableAdsSize = cacheSize;
            this.cachableAdsSize = cacheSize;
        }
    }

    /**
     * All four conditions must hold. The log line reports only the free-space result.
     */
    private void restartDownload() {
        boolean hasFreeSpace = hasFreeSpace();
        if (canDownload.get() && isDeviceConnected() && hasFreeSpace && screenOn.get()) {
            adDownloader.startDownload(adDownloaderCallback, currentAdConfiguration, context);
            LOG.d("starting new download");
        } else {
            LOG.d("did not start new download; has free space:" + hasFreeSpace);
        }
    }

    /**
     * Clearing the callback afterwards ensures each waiting caller is answered once through this
     * path.
     */
    private void notifyAsyncPoll() {
        LOG.d("notifyAsyncPoll");
        Ad ad = poll();
        if (ad == null) {
            LOG.d("Ad is null!!!");
        }
        if (asyncPollCallback != null) {
            asyncPollCallback.onPoll(ad);
        }

        asyncPollCallback = null;
    }

    /**
     * Answers at once whenever poll finds an ad, the buffers are not empty, or the device is
     * offline or the screen is off; in these cases the answer may be null. Otherwise, with caching
     * disabled, it starts a one-off download; with caching enabled, it parks the callback until
     * the next download outcome.
     */
    public void asyncPoll(final AsyncPollCallback asyncPollCallback) {
        LOG.d("asyncPoll");
        Ad ad = poll();
        if (ad == null && isEmpty() && isDeviceConnected() && screenOn.get()) {
            if (isCachingDisabled()) {
                // This callback bypasses the queue, the store and LOCK. Failures and unsupported
                // mediation ads answer null, and the ad is marked memory-only before it is handed
                // over.
                adDownloader.startDownload(new AdDownloader.AdDownloaderCallback() {

                    @Override
                    public void onDownloadFailed(AdRequestException e) {
                        LOG.e("failed to download ad.", e);
                        asyncPollCallback.onPoll(null);
                    }

                    @Override
                    public void onAdDownloaded(Ad ad) {
                        updateCacheSize(ad);

                        if (AdType.MEDIATION.equals(ad.getAdType())) {
                            if (ad.getMediationPartnerId() == null || !currentAdConfiguration.getSupportedMediationPartners().contains(ad.getMediationPartnerId())) {
                                asyncPollCallback.onPoll(null);
                                return;
                            }
                        }

                        ad.setCacheable(false);
                        ad.setAllowOfflineDisplay(false);
                        asyncPollCallback.onPoll(ad);
                    }

                }, currentAdConfiguration, context);
                LOG.d("starting new download");
            } else {
                LOG.d("Ad is null. Wait for ads.");
                synchronized (LOCK) {
                    this.asyncPollCallback = asyncPollCallback;
                }
            }
        } else {
            // For example, an offline device with no offline-enabled stored ads lands here and
            // receives null immediately.
            asyncPollCallback.onPoll(ad);
            synchronized (LOCK) {
                this.asyncPollCallback = null;
            }
        }
    }

    /**
     * Unregisters listeners and blocks further restarts. A download already running can still
     * finish and deliver to the callback.
     */
    public void destroy() {
        monitors.getScreenEventsMonitor().removeListener(screenEventListener);
        monitors.getNetworkMonitor().removeNetworkMonitorListener(networkMonitorListener);
        canDownload.set(false);
    }

    /**
     * Keeps the listeners registered. Only fillCache re-enables downloading.
     */
    public void pause() {
        canDownload.set(false);
    }

    /**
     * onPoll receives null when no ad could be provided.
     */
    public interface AsyncPollCallback {
        void onPoll(Ad ad);
    }
}
