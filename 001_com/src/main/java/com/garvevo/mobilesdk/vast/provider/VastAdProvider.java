package com.garvevo.mobilesdk.vast.provider;

import android.content.Context;

import com.garvevo.mobilesdk.compatibility.DeviceInformationProvider;
import com.garvevo.mobilesdk.log.LogUtil;
import com.garvevo.mobilesdk.vast.AdType;
import com.garvevo.mobilesdk.vast.GarvevoVideoConfiguration;
import com.garvevo.mobilesdk.vast.NonLinearConfiguration;
import com.garvevo.mobilesdk.vast.model.Ad;
import com.garvevo.mobilesdk.vast.model.InLine;
import com.garvevo.mobilesdk.vast.model.VastResponse;
import com.garvevo.mobilesdk.vast.model.creatives.Creative;
import com.garvevo.mobilesdk.vast.model.creatives.Linear;
import com.garvevo.mobilesdk.vast.model.creatives.NonLinearAds;
import com.garvevo.mobilesdk.vast.request.AdSpotType;
import com.garvevo.mobilesdk.vast.request.VastRequestException;
import com.garvevo.mobilesdk.vast.request.VastRequester;
import com.garvevo.mobilesdk.vast.request.VastURLBuilder;
import com.garvevo.mobilesdk.view.internal.SafeRunnable;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * determines whether ads need to be displayed and if yes, provides them
 *
 */
public class VastAdProvider {
    static final LogUtil LOGGER = LogUtil.getInstance(VastAdProvider.class);
    /** linear ads are stored according to their type i.e. PRE ROLL, etc. */
    private Map<AdType, Ad> linearAds = new ConcurrentHashMap<AdType, Ad>();

    /** non-linear ads are stored in a map which key is the non linear start time */
    private Map<Long, List<Ad>> nonLinearAds = new ConcurrentHashMap<Long, List<Ad>>();

    /** sorted version of {@link #nonLinearAds} */
    private Map<Long, List<Ad>> sortedNonLinearAds;

    /** executes the download tasks */
    ExecutorService executorService;

    /**
     * downloads the ads required by the configuration in the background
     *
     * @param context used to read the device information
     * @param configuration containing the video params
     * @param callback to be notified when the ads have been downloaded or a download failed
     */
    public void loadAds(Context context, final GarvevoVideoConfiguration configuration,
            final VastAdProviderCallback callback) {
        linearAds.clear();
        nonLinearAds.clear();
        final int adCount = configuration.getLinearAdTypes().size() + configuration.getNonLinearConfigs().size();
        if (adCount == 0) {
            // With nothing to download, the callback is invoked synchronously on the caller's
            // thread.
            onAdsDownloaded(callback);
        } else {
            // Held weakly so that queued downloads do not keep the Context alive. Once it is
            // collected, tasks omit the device id and carrier from the request.
            final WeakReference<Context> weakContext = new WeakReference<Context>(context);
            Thread downloadTask = new Thread(new SafeRunnable() {
                @Override
                public void safeRun() {
                    LOGGER.d("Download started: config: " + adCount);
                    // The pool has one thread per required ad, so all downloads run at once. It is
                    // created here on the background thread, not in loadAds itself.
                    executorService = Executors.newFixedThreadPool(adCount);
                    AdDownloaderCallback adDownloaderCallback = new AdDownloaderCallback(adCount, callback);
                    for (AdType type : configuration.getLinearAdTypes()) {
                        executorService.execute(new DownloadLinearTask(configuration, type, adDownloaderCallback,
                                weakContext));
                    }
                    for (NonLinearConfiguration nonLinearConfig : configuration.getNonLinearConfigs()) {
                        executorService.execute(new DownloadNonLinearTask(configuration, nonLinearConfig,
                                adDownloaderCallback, weakContext));
                    }
                    executorService.shutdown();
                }
            });
            LOGGER.d("Downloading ads.");
            downloadTask.start();
        }
    }

    /**
     * private - checks whether the ad contains creatives, to avoid NullPointerExceptions later in the process
     *
     * @param ad to be checked
     * @return true if the creatives exist, false otherwise
     */
    private boolean doesAdContainCreative(final Ad ad) {
        boolean contains = false;
        InLine inline = ad.getInLine();
        if (inline != null && inline.getCreatives() != null && inline.getCreatives().size() > 0) {
            contains = true;
            // Only the first creative is inspected. A first creative that is neither Linear nor
            // NonLinearAds counts as valid.
            Creative creative = inline.getCreatives().get(0);
            if (creative instanceof Linear) {
                Linear linear = (Linear) creative;
                if (linear.getMediaFiles() == null || linear.getMediaFiles().size() <= 0) {
                    contains = false;
                }
            } else if (creative instanceof NonLinearAds) {
                NonLinearAds nonLinearAds = (NonLinearAds) creative;
                if (nonLinearAds.getNonLinears() == null) {
                    contains = false;
                } else if (nonLinearAds.getNonLinears().size() <= 0) {
                    contains = false;
                }
            }
        }
        return contains;
    }

    /**
     * private - called when the ad downloads finished, sorts the non linear ads
     *
     * @param adProviderCallback to be notified
     */
    private void onAdsDownloaded(final VastAdProviderCallback adProviderCallback) {
        // The TreeMap orders the start times ascending. With zero or one entries, the concurrent
        // map is used directly, so later removals act on it.
        if (nonLinearAds.size() > 1) {
            sortedNonLinearAds = new TreeMap<Long, List<Ad>>(nonLinearAds);
        } else {
            sortedNonLinearAds = nonLinearAds;
        }
        if (adProviderCallback != null) {
            adProviderCallback.onAdsFetched();
        }
    }

    /**
     * provides the linear VAST document for a given ad type
     *
     * @param adType identifies the ad
     * @return the vast document or null if none exists
     */
    public Ad getLinearAd(AdType adType) {
        return linearAds.get(adType);
    }

    /**
     * provides the non linear VAST documents
     *
     * @return a map which keys are the start times
     */
    public Map<Long, List<Ad>> getNonLinearAds() {
        return sortedNonLinearAds;
    }

    /**
     * provides all start times of the non linear ads
     *
     * @return a set is the start times
     */
    public Set<Long> getNonLinearStartTimes() {
        // This is a live read-only view, so it shrinks as provideNonLinears removes start times.
        // It is only usable after onAdsDownloaded has assigned the map.
        return Collections.unmodifiableSet(sortedNonLinearAds.keySet());
    }

    /**
     * checks whether linear ads exist
     *
     * @param adType identifies the ad to be checked
     * @return true if the ad exists, false otherwise
     */
    public boolean hasLinearAd(AdType adType) {
        boolean hasLinear = false;
        if (linearAds.containsKey(adType)) {
            InLine inline = linearAds.get(adType).getInLine();
            if (inline != null && inline.getCreatives() != null && inline.getCreatives().size() > 0
                    && inline.getCreatives().get(0) instanceof Linear) {
                // Only a stored linear ad whose first creative is a Linear is considered.
                Linear linear = (Linear) inline.getCreatives().get(0);
                if (linear.getMediaFiles() != null && linear.getMediaFiles().size() > 0) {
                    hasLinear = true;
                }
            }
        }
        return hasLinear;
    }

    /**
     * checks whether non-linear ads exist
     *
     * @return true if there is a non linear ad, false otherwise
     */
    public boolean hasNonLinearAd() {
        boolean hasNonLinear = false;
        // Requires onAdsDownloaded to have run, because sortedNonLinearAds is unassigned before
        // that.
        if (!sortedNonLinearAds.isEmpty()) {
            hasNonLinear = true;
        }
        return hasNonLinear;
    }

    /**
     * provides a linear VAST document for a given ad type
     *
     * @param adType identifies the ad
     * @return the vast document or null if none exists
     */
    public Ad provideLinearAd(AdType adType) {
        // Removing means each linear ad is handed out once. getLinearAd reads without removing.
        return linearAds.remove(adType);
    }

    /**
     * provides the non linear VAST documents for a given start time
     *
     * @param startTime of the ad
     * @return the list of ads or null if none exists
     */
    public List<Ad> provideNonLinears(long startTime) {
        // Removing means each start time is served once. The removal also shows in
        // getNonLinearStartTimes and hasNonLinearAd.
        return sortedNonLinearAds.remove(startTime);
    }

    /**
     * downloads a linear ad
     *
     */
    class DownloadLinearTask extends SafeRunnable {
        private AdType adType;
        private GarvevoVideoConfiguration configuration;
        private AdDownloaderCallback adDownloaderCallback;
        private WeakReference<Context> weakContext;

        public DownloadLinearTask(GarvevoVideoConfiguration configuration, AdType adType,
                AdDownloaderCallback adDownloaderCallback, WeakReference<Context> weakContext) {
            this.configuration = configuration;
            this.adDownloaderCallback = adDownloaderCallback;
            this.adType = adType;
            this.weakContext = weakContext;
        }

        @Override
        public void safeRun() {
            try {
                VastURLBuilder urlBuilder = new VastURLBuilder(configuration);
                LOGGER.d("Downloading: " + adType);
                switch (adType) {
                    case PRE_ROLL:
                        urlBuilder.setAdSpotType(AdSpotType.pre_roll);
                        break;
                    case MID_ROLL:
                        urlBuilder.setAdSpotType(AdSpotType.mid_roll);
                        break;
                    case POST_ROLL:
                        urlBuilder.setAdSpotType(AdSpotType.post_roll);
                        break;
                }

                // Parameters
                int videoWidth = configuration.getVideoWidth();
                // A value of 0 means unset. The dimension is sent only when both width and height
                // are non-zero.
                if (videoWidth != 0) {
                    int videoHeight = configuration.getVideoHeight();
                    if (videoHeight != 0) {
                        urlBuilder.setDimension(videoWidth, videoHeight);
                    }
                }
                int videoLength = configuration.getVideoLength();
                // Length and bitrate are likewise left out of the URL when they are 0.
                if (videoLength != 0) {
                    urlBuilder.setLength(videoLength);
                }
                int videoBitrate = configuration.getVideoBitrate();
                if (videoBitrate != 0) {
                    urlBuilder.setBitrate(videoBitrate);
                }
                DeviceInformationProvider deviceInformationProvider = new DeviceInformationProvider();
                Context context = weakContext.get();
                if (context != null) {
                    urlBuilder.setDeviceId(deviceInformationProvider.getDeviceId(context));
                    urlBuilder.setCarrier(deviceInformationProvider.getCarrier(context));
                }
                urlBuilder.setAppName(configuration.getAppName());
                urlBuilder.setAlias(configuration.getAlias());
                String vastURL = urlBuilder.build();
                LOGGER.d("Requesting " + adType + " ad from: " + vastURL);
                VastRequester vastRequester = new VastRequester();
                VastResponse vastResponse = vastRequester.getVastResponse(vastURL);
                // An empty response is reported as an error, so it cancels the whole batch. Only
                // the first ad of a response is used.
                if (vastResponse.getAds().size() <= 0) {
                    throw new VastRequestException("The VAST document contains no ads.");
                } else {
                    Ad ad = vastResponse.getAds().get(0);
                    adDownloaderCallback.onLinearAdFetched(ad, adType);
                }
            } catch (Exception e) {
                LOGGER.e("Download failed.", e);
                // A failed task never increments the download counter, so onAdsFetched cannot fire
                // for a batch in which any download failed.
                adDownloaderCallback.onError(e);
            }
        }
    }

    /**
     * downloads a non-linear ad
     *
     */
    class DownloadNonLinearTask extends SafeRunnable {
        private NonLinearConfiguration nonLinearConfig;
        private GarvevoVideoConfiguration configuration;
        private AdDownloaderCallback adDownloaderCallback;
        private WeakReference<Context> weakContext;

        public DownloadNonLinearTask(GarvevoVideoConfiguration configuration, NonLinearConfiguration nonLinearConfig,
                AdDownloaderCallback adDownloaderCallback, WeakReference<Context> weakContext) {
            this.configuration = configuration;
            this.nonLinearConfig = nonLinearConfig;
            this.adDownloaderCallback = adDownloaderCallback;
            this.weakContext = weakContext;
        }

        @Override
        public void safeRun() {
            try {
                VastURLBuilder urlBuilder = new VastURLBuilder(configuration);
                LOGGER.d("Downloading non-linear.");
                // Non-linear requests always use the overlay spot and carry no video dimension,
                // length or bitrate.
                urlBuilder.setAdSpotType(AdSpotType.overlay);

                DeviceInformationProvider deviceInformationProvider = new DeviceInformationProvider();
                Context context = weakContext.get();
                if (context != null) {
                    urlBuilder.setDeviceId(deviceInformationProvider.getDeviceId(context));
                    urlBuilder.setCarrier(deviceInformationProvider.getCarrier(context));
                }
                urlBuilder.setAppName(configuration.getAppName());
                urlBuilder.setAlias(configuration.getAlias());
                String vastUrl = urlBuilder.build();
                LOGGER.d("Requesting non-linear ad from: " + vastUrl);
                VastRequester vastRequester = new VastRequester();
                VastResponse vastResponse = vastRequester.getVastResponse(vastUrl);
                if (vastResponse.getAds().size() <= 0) {
                    throw new VastRequestException("The VAST document contains no ads.");
                } else {
                    adDownloaderCallback.onNonLinearAdFetched(vastResponse.getAds().get(0), nonLinearConfig);
                }
            } catch (Exception e) {
                LOGGER.e("Download failed.", e);
                adDownloaderCallback.onError(e);
            }
        }
    }

    /**
     * collects the downloaded ads and notifies the provider callback once all downloads have finished
     */
    class AdDownloaderCallback {
        /**
         * Counts successful downloads, whether or not the ad passed validation.
         */
        private AtomicInteger numberOfDownloadedAds = new AtomicInteger(0);
        private int adCount;
        private VastAdProviderCallback callback;

        public AdDownloaderCallback(int adCount, VastAdProviderCallback callback) {
            this.adCount = adCount;
            this.callback = callback;
        }

        public void onError(Exception e) {
            // shutdownNow interrupts the downloads still running and drops queued ones. Every
            // failing task reports here, so the callback can receive onError more than once.
            VastAdProvider.this.executorService.shutdownNow();
            if (callback != null) {
                callback.onError(e);
            }
        }

        public void onLinearAdFetched(Ad ad, AdType adType) {
            // The lock on the counter serializes the map updates with the counting, so
            // onAdsDownloaded runs exactly once, after the last successful result.
            synchronized (numberOfDownloadedAds) {
                boolean containsCreative = doesAdContainCreative(ad);
                // An invalid ad is dropped but still counts toward adCount, so completion is
                // reported even when some ads are discarded.
                if (!containsCreative) {
                    LOGGER.w("Invalid linear.");
                } else {
                    linearAds.put(adType, ad);
                    LOGGER.d("Downloaded " + adType + " ad.");
                }
                // This reaches adCount only when every task has delivered a result.
                if (numberOfDownloadedAds.incrementAndGet() == adCount) {
                    onAdsDownloaded(callback);
                }
            }
        }

        public void onNonLinearAdFetched(Ad ad, NonLinearConfiguration nonLinearConfig) {
            synchronized (numberOfDownloadedAds) {
                boolean containsCreative = doesAdContainCreative(ad);
                if (!containsCreative) {
                    LOGGER.w("Invalid non-linear.");
                } else {
                    // start time is given in seconds, the map key is in milliseconds
                    long millis = 1000 * nonLinearConfig.getStartTime();
                    // Configurations sharing a start time share one list under the same key.
                    List<Ad> nonLinearAds = VastAdProvider.this.nonLinearAds.get(millis);
                    if (nonLinearAds == null) {
                        nonLinearAds = new ArrayList<Ad>();
                    }
                    // The list is put in the map only after an ad was added to it.
                    try {
                        // Only the first creative is read. If it is not NonLinearAds, the ad is
                        // logged and dropped but still counted.
                        NonLinearAds creative = (NonLinearAds) ad.getInLine().getCreatives().get(0);
                        creative.setNonLinearConfig(nonLinearConfig);
                        nonLinearAds.add(ad);
                        VastAdProvider.this.nonLinearAds.put(millis, nonLinearAds);
                        LOGGER.d("Downloaded " + AdSpotType.overlay + " ad.");
                    } catch (Exception e) {
                        LOGGER.e("Invalid non-linear.", e);
                    }
                }
                if (numberOfDownloadedAds.incrementAndGet() == adCount) {
                    onAdsDownloaded(callback);
                }
            }
        }
    }

    /**
     * notifies the ads were downloaded
     *
     */
    public interface VastAdProviderCallback {
        /** called after all ads (required by the config) have been downloaded */
        void onAdsFetched();

        /** called in case an ad download fails in the background thread */
        void onError(Exception exception);
    }
}
