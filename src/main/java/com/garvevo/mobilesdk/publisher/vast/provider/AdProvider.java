/*
 * Holds fetched ads in pools keyed by AdType: the response, the group, and the sequenced and
 * buffet linear lists, with non-linears kept by start time. The player reads these pools through
 * lookups and one-shot removals. loadAds clears the pools and hands off to the subclass's
 * performAdLoading, which fills them and reports through VastAdProviderCallback. loadAdsSync wraps
 * the same call in a latch so the caller blocks until either callback fires, and notifyInvalidAd
 * passes an invalid ad to every registered listener.
 */
package com.garvevo.mobilesdk.publisher.vast.provider;

import android.content.Context;
import android.support.annotation.NonNull;

import com.garvevo.mobilesdk.publisher.ErrorCause;
import com.garvevo.mobilesdk.publisher.adprovider.AdProviderException;
import com.garvevo.mobilesdk.publisher.log.SDKLogger;
import com.garvevo.mobilesdk.publisher.monitors.DeviceMonitors;
import com.garvevo.mobilesdk.publisher.vast.AdType;
import com.garvevo.mobilesdk.publisher.vast.BaseVideoConfiguration;
import com.garvevo.mobilesdk.publisher.vast.model.Ad;
import com.garvevo.mobilesdk.publisher.vast.model.AdGroup;
import com.garvevo.mobilesdk.publisher.vast.model.InLine;
import com.garvevo.mobilesdk.publisher.vast.model.VastResponse;
import com.garvevo.mobilesdk.publisher.vast.model.creatives.Linear;
import com.garvevo.mobilesdk.publisher.vast.reporting.InvalidAdListener;
import com.garvevo.mobilesdk.publisher.vast.reporting.VastErrorType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;

/**
 * Provider that fetches Ad information and media files that should be played.
 */
public abstract class AdProvider {
    /**
     * Callback, that notifies that fetching ads finished
     */
    public interface VastAdProviderCallback {
        public void onAdsFetched();

        public void onError(Exception e);

    }

    /**
     * Set by AdProviderFactory for each provider; only the online playback provider gets true.
     */
    protected boolean useNonLinears;

    public AdProvider(Context context, DeviceMonitors deviceMonitors, boolean loadAdsOnce) {
        this.context = context;
        this.deviceMonitors = deviceMonitors;
        invalidAdListeners = new ArrayList<InvalidAdListener>();
        loadedOnce = false;
        this.loadAdsOnce = loadAdsOnce;
    }

    public void addInvalidAdListener(InvalidAdListener invalidAdListener) {
        invalidAdListeners.add(invalidAdListener);
    }

    public boolean usesNonLinears() {
        return useNonLinears;
    }

    public void setUseNonLinears(boolean useNonLinears) {
        this.useNonLinears = useNonLinears;
    }

    /**
     * loadedOnce records that a load has started; together with loadAdsOnce it can limit the
     * provider to a single load.
     */
    private boolean loadedOnce;
    private boolean loadAdsOnce;

    public void loadAds(BaseVideoConfiguration configuration, VastAdProviderCallback callback) {
        // Equivalent to !loadAdsOnce || !loadedOnce: a provider built with loadAdsOnce true loads
        // on its first call and on every later call reports ErrorCause.UNDEFINED through onError,
        // leaving the pools untouched. The pools are cleared before performAdLoading so results of
        // an earlier load never mix with new ones.
        if ((loadAdsOnce && !loadedOnce) || !loadAdsOnce) {
            loadedOnce = true;
            adGroupPool.clear();
            sequenceResponsePool.clear();
            linearSequenceAdsPool.clear();
            linearBuffetAdsPool.clear();
            nonLinearAds.clear();
            performAdLoading(configuration, callback);
        } else {
            callback.onError(new AdProviderException(ErrorCause.UNDEFINED));
        }
    }

    public void loadAdsSync(BaseVideoConfiguration configuration) throws InterruptedException {
        // Blocks until onAdsFetched or onError counts the latch down; the exception is not
        // rethrown, so the outcome shows only in the pools. If the callback fires inside loadAds
        // itself, the count is already zero and await returns at once.
        CountDownLatch lock = new CountDownLatch(1);
        AdProvider.VastAdProviderCallback callback = createVastAdProviderCallback(lock);
        loadAds(configuration, callback);
        lock.await();
    }

    protected abstract void performAdLoading(BaseVideoConfiguration configuration, VastAdProviderCallback callback);
    public abstract void close();

    protected static final SDKLogger LOGGER = SDKLogger.getInstance(AdProvider.class);
    /**
     * These concurrent maps are filled by loading threads while the player reads them.
     */
    protected ConcurrentHashMap<AdType, VastResponse> sequenceResponsePool = new ConcurrentHashMap<>();
    protected ConcurrentHashMap<AdType, AdGroup> adGroupPool = new ConcurrentHashMap<AdType, AdGroup>();
    protected ConcurrentHashMap<AdType, List<Ad>> linearSequenceAdsPool = new ConcurrentHashMap<>();
    protected ConcurrentHashMap<AdType, List<Ad>> linearBuffetAdsPool = new ConcurrentHashMap<>();
    protected ConcurrentHashMap<Long, List<Ad>> nonLinearAds = new ConcurrentHashMap<>();
    protected TreeMap<Long, List<Ad>> sortedNonLinearAds;
    protected DeviceMonitors deviceMonitors;
    protected Context context;
    protected ExecutorService executorService;
    protected List<InvalidAdListener> invalidAdListeners;

    /**
     * The getAndRemove variants hand a list over once, and a second call for the same type returns
     * null; the plain getters leave the entry in place.
     */
    public List<Ad> getAndRemoveSequenceAds(AdType adType) {
        return linearSequenceAdsPool.remove(adType);
    }

    public List<Ad> getSequenceAds(AdType adType) {
        return linearSequenceAdsPool.get(adType);
    }

    public List<Ad> getAndRemoveBuffetAds(AdType adType) {
        return linearBuffetAdsPool.remove(adType);
    }

    public List<Ad> getBuffetAds(AdType adType) {
        return linearBuffetAdsPool.get(adType);
    }

    /**
     * Removes by exact start time, so each batch of non-linears can be taken only once.
     */
    public List<Ad> getAndRemoveNonLinears(long startTime) {
        return sortedNonLinearAds.remove(startTime);
    }

    public List<Ad> getAllAds(AdType adType) {
        // Sequenced ads come first, then buffet ads; the result is empty, never null, when neither
        // pool has the type.
        List<Ad> allAds = new ArrayList<>();
        if (getSequenceAds(adType) != null) {
            allAds.addAll(getSequenceAds(adType));
        }
        if (getBuffetAds(adType) != null) {
            allAds.addAll(getBuffetAds(adType));
        }
        return allAds;
    }

    public VastResponse getSequenceResponseForAdType(AdType adType) {
        return sequenceResponsePool.get(adType);
    }

    public AdGroup getAndRemoveAdGroupForAdType(AdType adType) {
        return adGroupPool.remove(adType);
    }

    public Map<Long, List<Ad>> getNonLinearAds() {
        return sortedNonLinearAds;
    }

    public boolean hasLinearAd(AdType adType) {
        // True when the group pool has a group with at least one sequenced or buffet ad, or when
        // either list pool holds an ad that passes containsValidAdOfType.
        boolean hasResponse = containsValidGroupOfType(adType, adGroupPool);
        boolean hasSequenceAds = containsValidAdOfType(adType, linearSequenceAdsPool);
        boolean hasBuffetAds = containsValidAdOfType(adType, linearBuffetAdsPool);

        return hasResponse || hasSequenceAds || hasBuffetAds;
    }

    private boolean containsValidGroupOfType(AdType adType, Map<AdType, AdGroup> groupPool) {
        AdGroup response = groupPool.get(adType);
        return response != null && (response.getSequenceAds().size() > 0 || response.getBuffetAds().size() > 0);
    }

    private boolean containsValidAdOfType(AdType adType, Map<AdType, List<Ad>> linearAdsPool) {
        // An ad counts only if its first creative is a Linear with at least one media file; later
        // creatives are not checked. Returns true at the first such ad and false for a missing key
        // or a list without one.
        if (linearAdsPool != null && linearAdsPool.containsKey(adType)) {
            for (Ad currentAd : linearAdsPool.get(adType)) {
                InLine inLine = currentAd.getInLine();
                if (inLine != null && inLine.getCreatives() != null && inLine.getCreatives().size() > 0 && inLine.getCreatives().get(0) instanceof Linear) {
                    Linear linear = (Linear) inLine.getCreatives().get(0);
                    if (linear.getMediaFiles() != null && linear.getMediaFiles().size() > 0) {
                        return true;
                    }
                }
            }
            return false;
        }
        return false;
    }

    public boolean hasNonLinearAd() {
        return !sortedNonLinearAds.isEmpty();
    }

    public Set<Long> getNonLinearStartTimes() {
        // Read-only view of the keys; because the map is a TreeMap, the start times come back in
        // ascending order.
        return Collections.unmodifiableSet(sortedNonLinearAds.keySet());
    }

    protected Set<AdType> getRollAds(Set<AdType> linearAds) {
        // Excludes all companion types.
        Set<AdType> rollAds = new HashSet<AdType>();
        // Works on a copy so the caller's set is untouched; all five companion types are removed
        // and the remaining linear types kept.
        rollAds.addAll(linearAds);
        rollAds.remove(AdType.COMPANION);
        rollAds.remove(AdType.COMPANION_TOP);
        rollAds.remove(AdType.COMPANION_BOTTOM);
        rollAds.remove(AdType.COMPANION_LEFT);
        rollAds.remove(AdType.COMPANION_RIGHT);

        return rollAds;
    }

    protected void notifyInvalidAd(Ad currentAd, VastErrorType errorType) {
        // Each listener receives the ad's InLine rather than the Ad, plus the error type, in
        // registration order.
        for (InvalidAdListener listener : invalidAdListeners) {
            listener.onInvalidAd(currentAd.getInLine(), errorType);
        }
    }

    @NonNull
    private VastAdProviderCallback createVastAdProviderCallback(final CountDownLatch lock) {
        // Both outcomes release the latch, so loadAdsSync waits only for the first callback; the
        // exception given to onError is dropped.
        return new VastAdProviderCallback() {
            @Override
            public void onAdsFetched() {
                lock.countDown();
            }

            @Override
            public void onError(Exception e) {
                lock.countDown();
            }
        };
    }

}
