/*
 * Serves ads from the local database. performAdLoading accepts only GarvevoVideoConfiguration,
 * opens a VastPersistenceClient and, when any non-companion linear type is configured, starts a
 * thread that submits a FetchCachedLinearAdTask to a fixed pool. The task reads the cached
 * responses stored under the configuration's signature, along with their linears, companions and
 * icons, then closes the client. It passes the first response to AdFetchedFromCacheCallback, which
 * splits its ads into sequenced and buffet lists, fills the shared pools and then notifies the
 * caller's callback.
 */
package com.garvevo.mobilesdk.publisher.vast.provider;

import android.content.Context;

import com.garvevo.mobilesdk.publisher.log.SDKLogger;
import com.garvevo.mobilesdk.publisher.monitors.DeviceMonitors;
import com.garvevo.mobilesdk.publisher.persistence.DAOException;
import com.garvevo.mobilesdk.publisher.threading.SafeRunnable;
import com.garvevo.mobilesdk.publisher.vast.AdType;
import com.garvevo.mobilesdk.publisher.vast.GarvevoVideoConfiguration;
import com.garvevo.mobilesdk.publisher.vast.BaseVideoConfiguration;
import com.garvevo.mobilesdk.publisher.vast.cache.persistence.VastPersistenceClient;
import com.garvevo.mobilesdk.publisher.vast.model.Ad;
import com.garvevo.mobilesdk.publisher.vast.model.AdGroup;
import com.garvevo.mobilesdk.publisher.vast.model.cacheable.CachedCompanion;
import com.garvevo.mobilesdk.publisher.vast.model.cacheable.CachedIcon;
import com.garvevo.mobilesdk.publisher.vast.model.cacheable.CachedLinear;
import com.garvevo.mobilesdk.publisher.vast.model.cacheable.CachedVastResponse;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class CacheAdProvider extends AdProvider {
    private static final SDKLogger LOGGER = SDKLogger.getInstance(CacheAdProvider.class);

    public CacheAdProvider(Context context, DeviceMonitors deviceMonitors, boolean loadAdsOnce) {
        super(context, deviceMonitors, loadAdsOnce);
    }

    @Override
    protected void performAdLoading(final BaseVideoConfiguration configuration, final AdProvider.VastAdProviderCallback callback) {
        // Configurations of any other type are reported through the error callback.
        if (!(configuration instanceof GarvevoVideoConfiguration)) {
            LOGGER.e("Adap.tv configurations are not supported.");
            callback.onError(new IllegalArgumentException("Adap.tv configurations are not supported."));
        } else {
            persistenceClient = new VastPersistenceClient(context);
            // adCount is the number of configured linear types left after companions are removed;
            // when none are left, the caller is told at once that the fetch succeeded and nothing
            // is read from the cache.
            final int adCount = getRollAds(configuration.getLinearAdTypes()).size();
            if (adCount == 0) {
                callback.onAdsFetched();
            } else {
                Thread thread = new Thread(new SafeRunnable() { @Override public void safeRun() {
                    LOGGER.d("Retrieval from cache started: config: " + configuration);
                    executorService = Executors.newFixedThreadPool(adCount);
                    AdFetchedFromCacheCallback fetchCallback = new AdFetchedFromCacheCallback(adCount, callback);
                    executorService.execute(new FetchCachedLinearAdTask((GarvevoVideoConfiguration) configuration, fetchCallback));
                    // shutdown after submitting lets the queued task run to completion while
                    // refusing further tasks.
                    executorService.shutdown();
                }});
                LOGGER.d("Fetching cached ads.");
                thread.start();
            }
        }
    }

    private VastPersistenceClient persistenceClient;

    @Override
    public void close() {
        // The client is already released once a cache fetch has finished.
        if (persistenceClient != null) {
            persistenceClient.closeClient();
        }
    }

    private class FetchCachedLinearAdTask extends SafeRunnable {

        private String configurationSignature;
        private AdFetchedFromCacheCallback callback;

        public FetchCachedLinearAdTask(GarvevoVideoConfiguration config, AdFetchedFromCacheCallback callback) {
            this.configurationSignature = config.getConfigurationSignature();
            this.callback = callback;
        }

        @Override
        public void safeRun() {
                try {
                    // Uses the signature captured when the task was built; a DAOException from any
                    // of the queries goes to the catch block.
                    List<CachedVastResponse> adsForConfig = persistenceClient.getCachedAdDAO().getCachedAdsForSignature(configurationSignature);
                    LOGGER.d("database contains " + adsForConfig.size() + " ads for config " + configurationSignature);
                    Map<Long, List<CachedLinear>> linearMap = new HashMap<>();
                    List<CachedLinear> listOfLinears = new ArrayList<>();
                    for (CachedVastResponse ad : adsForConfig) {
                        // Linears come back ordered for each ad; they are kept by ad id and also
                        // flattened so companions and icons can be loaded for each linear.
                        List<CachedLinear> linearsForAd = persistenceClient.getLinearDAO().getOrderedLinearsForAd(ad.getDatabaseId());
                        linearMap.put(ad.getDatabaseId(), linearsForAd);
                        LOGGER.d("ad with database id " + ad.getDatabaseId() + " has " + linearsForAd.size() + " linears");
                        listOfLinears.addAll(linearsForAd);
                    }
                    Map<Long, List<CachedCompanion>> companions = new HashMap<>();
                    Map<Long, List<CachedIcon>> icons = new HashMap<>();
                    for (CachedLinear cachedLinear : listOfLinears) {
                        List<CachedCompanion> companionsForLinear = persistenceClient.getCompanionDAO().getCompanionsForLinear(cachedLinear.getDatabaseId());
                        companions.put(cachedLinear.getDatabaseId(), companionsForLinear);
                        List<CachedIcon> iconsForLinear = persistenceClient.getIconDAO().getIconsForLinear(cachedLinear.getDatabaseId());
                        icons.put(cachedLinear.getDatabaseId(), iconsForLinear);
                    }
                    LOGGER.d("linearMap has " + linearMap.keySet().size() + " ads");
                    for (Long adId : linearMap.keySet()) {
                        LOGGER.d(linearMap.get(adId).size() + " linears for ad with id " + adId);
                    }
                    // The client is released once all queries are done and before results are
                    // handed on.
                    closePersistenceClient();
                    // Only the first cached response is used; when there is none, the callback
                    // receives null and reports success with the pools left empty.
                    CachedVastResponse ad = !adsForConfig.isEmpty() ? adsForConfig.get(0) : null;
                    if (callback != null) {
                        // Results are always stored under PRE_ROLL.
                        callback.onAdsFetchedFromCache(ad, AdType.PRE_ROLL);
                    }
                } catch (DAOException e) {
                    LOGGER.e("Error fetching ads from cache", e);
                    // On a query failure the client is still closed before the error is passed on.
                    closePersistenceClient();
                    if (callback != null) {
                        callback.onError(e);
                    }
                }
        }

        private void closePersistenceClient() {
            // Nulling the field is what makes the check in close() skip this client.
            persistenceClient.closeClient();
            persistenceClient = null;
        }
    }

    /**
     * Connects the cache task to the caller's callback: on success it publishes the response into
     * the shared pools, and on error it stops the pool and forwards the exception.
     */
    private class AdFetchedFromCacheCallback {

        private int adCount;
        private AtomicInteger numberOfDownloadedAds = new AtomicInteger(0);
        private AdProvider.VastAdProviderCallback callback;

        public AdFetchedFromCacheCallback(int adCount, AdProvider.VastAdProviderCallback callback) {
            this.adCount = adCount;
            this.callback = callback;
        }

        public void onAdsFetchedFromCache(CachedVastResponse cachedVastResponse, AdType linearAdType) throws DAOException {

            if (cachedVastResponse != null) {
                // All pool writes happen in one block synchronized on the counter object, so the
                // response, group and sequence list for a type are stored before onAdsFetched
                // fires.
                synchronized (numberOfDownloadedAds) {
                    sequenceResponsePool.put(linearAdType, cachedVastResponse);
                    // The group gets the cached response's database id, the sequenced ads sorted
                    // by sequence number, and the unsequenced ads in their original order.
                    AdGroup adGroup = new AdGroup(
                            cachedVastResponse.getDatabaseId(),
                            getSortedAdsWithSequenceNumbers(cachedVastResponse.getAds()),
                            getAdsWithoutSequenceNumbers(cachedVastResponse.getAds())
                    );
                    adGroupPool.put(linearAdType, adGroup);
                    // A separately built sorted list goes into linearSequenceAdsPool, so removing
                    // it from the pool leaves the group's own list intact.
                    linearSequenceAdsPool.put(linearAdType, getSortedAdsWithSequenceNumbers(cachedVastResponse.getAds()));
                    if (callback != null) {
                        callback.onAdsFetched();
                    }
                }
            } else if (callback != null) {
                callback.onAdsFetched();
            }
        }

        private ArrayList<Ad> getSortedAdsWithSequenceNumbers(List<? extends Ad> unorderedAds) {
            // Orders ads by ascending sequence number; ads with equal numbers compare as equal, so
            // the TreeSet keeps the first and drops the rest. For example, sequences 3, 1, 3 yield
            // two ads ordered 1, 3.
            TreeSet<Ad> adsWithSequenceNumbers = new TreeSet<Ad>(new Comparator<Ad>() {

                @Override
                public int compare(Ad ad0, Ad ad1) {
                    return ad0.getSequence().compareTo(ad1.getSequence());
                }
            });

            for (Ad currentAd : unorderedAds) {
                // Ads without a sequence are skipped here, which also keeps null out of the
                // comparator.
                if (currentAd.getSequence() != null) {
                    adsWithSequenceNumbers.add(currentAd);
                }
            }

            return new ArrayList<Ad>(adsWithSequenceNumbers);
        }

        private ArrayList<Ad> getAdsWithoutSequenceNumbers(List<Ad> unorderedAds) {
            // The unsequenced ads make up the buffet list, kept in their original order.
            ArrayList<Ad> buffetAds = new ArrayList<Ad>();

            for (Ad currentAd : unorderedAds) {
                if (currentAd.getSequence() == null) {
                    buffetAds.add(currentAd);
                }
            }
            return buffetAds;
        }

        public void onError(Exception e) {
            // shutdownNow stops the pool before the error is forwarded; when called from the task,
            // it runs on the pool's own thread.
            executorService.shutdownNow();
            if (callback != null) {
                callback.onError(e);
            }
        }
    }
}
