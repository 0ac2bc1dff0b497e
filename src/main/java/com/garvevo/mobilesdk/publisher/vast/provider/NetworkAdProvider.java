/*
 * Fetches VAST ads over the network for a video configuration, one download task per linear ad
 * type from getRollAds plus, when useNonLinears is set, one per non-linear configuration. A
 * background thread creates a fixed pool sized to that task count, submits every task and then
 * shuts the pool to new work. Each task builds a request URL, or takes the configuration's
 * privateRequestURI, fetches the VAST response and passes the ads to one shared
 * AdDownloaderCallback. That callback validates the ads and files them into the inherited pools
 * keyed by ad type or start time. When every task has reported, it copies nonLinearAds into
 * sortedNonLinearAds and notifies the caller, while the first failure cancels the pool instead.
 */
package com.garvevo.mobilesdk.publisher.vast.provider;

import android.content.Context;

import com.garvevo.mobilesdk.publisher.ErrorCause;
import com.garvevo.mobilesdk.publisher.adprovider.net.AdRequestURLFactory;
import com.garvevo.mobilesdk.publisher.compatibility.DeviceCompatibilities;
import com.garvevo.mobilesdk.publisher.deviceinfo.DeviceInformationProvider;
import com.garvevo.mobilesdk.publisher.log.SDKLogger;
import com.garvevo.mobilesdk.publisher.monitors.DeviceMonitors;
import com.garvevo.mobilesdk.publisher.threading.SafeRunnable;
import com.garvevo.mobilesdk.publisher.vast.AdType;
import com.garvevo.mobilesdk.publisher.vast.GarvevoVideoConfiguration;
import com.garvevo.mobilesdk.publisher.vast.BaseVideoConfiguration;
import com.garvevo.mobilesdk.publisher.vast.NonLinearConfiguration;
import com.garvevo.mobilesdk.publisher.vast.model.Ad;
import com.garvevo.mobilesdk.publisher.vast.model.VastResponse;
import com.garvevo.mobilesdk.publisher.vast.model.creatives.Creative;
import com.garvevo.mobilesdk.publisher.vast.model.creatives.Linear;
import com.garvevo.mobilesdk.publisher.vast.model.creatives.NonLinearAds;
import com.garvevo.mobilesdk.publisher.vast.reporting.VastErrorType;
import com.garvevo.mobilesdk.publisher.vast.request.AdSpotType;
import com.garvevo.mobilesdk.publisher.vast.request.VastRequestException;
import com.garvevo.mobilesdk.publisher.vast.request.VastRequester;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class NetworkAdProvider extends AdProvider {
  private static final SDKLogger LOGGER = SDKLogger.getInstance(NetworkAdProvider.class);

  public NetworkAdProvider(Context context, DeviceMonitors deviceMonitors, boolean loadAdsOnce) {
    super(context, deviceMonitors, loadAdsOnce);
  }

  @Override
  protected void performAdLoading(final BaseVideoConfiguration configuration, final VastAdProviderCallback callback) {
    // adCount counts tasks, not ads: two roll types and three non-linear configs give 5. It must
    // match the number of tasks submitted below, because the completion counter is compared
    // against it.
    final int adCount = getRollAds(configuration.getLinearAdTypes()).size() + (useNonLinears ? getNonLinearConfigs(configuration).size() : 0);
    // With nothing to fetch, the callback fires at once and no thread or pool is created.
    if (adCount == 0) {
        callback.onAdsFetched();
        return;
    }
    // Tasks hold the context weakly so a pending download does not keep it alive; each task fails
    // with IllegalStateException once it has been cleared.
    final WeakReference<Context> weakContext = new WeakReference<Context>(context);
    Thread downloader = new Thread(new SafeRunnable() {
      @Override
      public void safeRun() {
        LOGGER.d("Download started: config: " + configuration);
        // Assigned to the inherited executorService so onError can later cancel this pool; one
        // thread per task lets all requests run at the same time.
        executorService = Executors.newFixedThreadPool(adCount);
        AdDownloaderCallback adDownloaderCallback = new AdDownloaderCallback(adCount, callback);
        for (AdType ad : getRollAds(configuration.getLinearAdTypes())) {
          executorService.execute(new DownloadLinearTask(configuration, ad, adDownloaderCallback, weakContext));
        }
        if (useNonLinears) {
          for (NonLinearConfiguration nonLinearConfig : getNonLinearConfigs(configuration)) {
            executorService.execute(new DownloadNonLinearTask(configuration, nonLinearConfig, adDownloaderCallback, weakContext));
          }
        }
        // shutdown lets the submitted tasks finish but accepts no further ones.
        executorService.shutdown();
      }
    });
    LOGGER.d("Downloading ads.");
    downloader.start();
  }

  /**
   * Leaves any running download pool alone; only onError or the downloader's shutdown affect it.
   */
  @Override
  public void close() {
    // No-op
  }

  /**
   * Any other configuration type yields an empty set and so adds no non-linear tasks.
   */
  private Set<NonLinearConfiguration> getNonLinearConfigs(BaseVideoConfiguration configuration) {
    if (configuration instanceof GarvevoVideoConfiguration) {
        return ((GarvevoVideoConfiguration)configuration).getNonLinearConfigs();
    }
    return new HashSet<NonLinearConfiguration>();
  }

  /**
   * The TreeMap copy orders the non-linear groups by ascending start time in milliseconds; it runs
   * while the caller holds the counter's lock.
   */
  private void onAdsDownloaded(VastAdProviderCallback callback) {
    sortedNonLinearAds = new TreeMap<Long, List<Ad>>(nonLinearAds);

    if (callback != null) {
      callback.onAdsFetched();
    }
  }

  /**
   * Collects results from all download tasks. onAdsFetched fires only after every task has
   * reported success. Only the first failing task's onError reaches the callback, which then
   * never receives onAdsFetched.
   */
  private class AdDownloaderCallback  {
    /**
     * Number of tasks expected, not the number of ads they return.
     */
    private int adCount;
    /**
     * Also used as the lock for both fetch methods, so writes to the shared pools and the
     * completion check never interleave.
     */
    private AtomicInteger numberOfDownloadedAds = new AtomicInteger(0);
    /**
     * Lets only one of several concurrently failing tasks through onError.
     */
    private AtomicBoolean errorReported = new AtomicBoolean(false);
    private VastAdProviderCallback callback;

    public AdDownloaderCallback(int adCount, VastAdProviderCallback callback) {
      this.adCount = adCount;
      this.callback = callback;
    }

      /**
       * Invalid ads are reported through notifyInvalidAd and dropped; the task still counts as
       * finished even if every ad was rejected, leaving empty lists for its type.
       */
      public void onLinearAdsFetched(VastResponse response, List<Ad> ads, AdType linearAdType) {
          synchronized (numberOfDownloadedAds) {


              ArrayList<Ad> filteredAds = new ArrayList<Ad>();

              for (Ad currentAd : ads) {
                  VastErrorType errorType = validateLinear(currentAd);
                  if (errorType == null) {
                      filteredAds.add(currentAd);
                      LOGGER.d("Downloaded " + linearAdType + " ad.");
                  } else {
                      LOGGER.e("Failed to download " + linearAdType + " ad.");
                      notifyInvalidAd(currentAd, errorType);
                  }
              }

              ArrayList<Ad> sequenceNumberAds = getSortedAdsWithSequenceNumbers(filteredAds);
              LOGGER.d("we received " + sequenceNumberAds.size() + " ads with sequence number");
              // The rebuilt response holds all valid ads, sequenced or not, and keeps the original
              // errors and version.
              VastResponse responseWithSequenceAds = new VastResponse();
              responseWithSequenceAds.setErrors(response.getErrors());
              responseWithSequenceAds.setVersion(response.getVersion());
              responseWithSequenceAds.setAds(filteredAds);
              ArrayList<Ad> buffetAds = getAdsWithoutSequenceNumbers(filteredAds);
              LOGGER.d("we received " + buffetAds.size() + " ads without sequence number");


              // All three pools are keyed by ad type, so a later result for the same type replaces
              // the earlier entries.
              linearSequenceAdsPool.put(linearAdType, sequenceNumberAds);
              sequenceResponsePool.put(linearAdType, responseWithSequenceAds);
              linearBuffetAdsPool.put(linearAdType, buffetAds);

              if (numberOfDownloadedAds.incrementAndGet() == adCount) {
                  onAdsDownloaded(callback);
              }
          }
      }
      /**
       * Ads with equal sequence compare as 0, so the set keeps only the first: sequences 2, 1, 2
       * give [1, 2] and the second 2 is dropped.
       */
      private ArrayList<Ad> getSortedAdsWithSequenceNumbers(List<Ad> ads) {
          TreeSet<Ad> adsWithSequenceNumbers = new TreeSet<Ad>(new Comparator<Ad>() {
              @Override
              public int compare(Ad lhs, Ad rhs) {
                  // Compared as int values, since == on the boxed values would test object
                  // identity.
                  if (lhs.getSequence().intValue() == rhs.getSequence().intValue()) return 0;
                  if (lhs.getSequence() > rhs.getSequence()) return 1;
                  return -1;
              }
          });
          for (Ad currentAd : ads) {
              if (currentAd.getSequence() != null) {
                  adsWithSequenceNumbers.add(currentAd);
              }
          }
          return new ArrayList<Ad>(adsWithSequenceNumbers);
      }
      /**
       * Ads with no sequence keep the order they had in the response.
       */
      private ArrayList<Ad> getAdsWithoutSequenceNumbers(List<Ad> ads) {
          ArrayList<Ad> buffetAds = new ArrayList<>();
          for (Ad currentAd : ads) {
              if (currentAd.getSequence() == null) {
                  buffetAds.add(currentAd);
              }
          }
          return buffetAds;
      }



    public void onNonLinearAdFetched(Ad ad, NonLinearConfiguration nonLinearConfig) {
      synchronized (numberOfDownloadedAds) {

        VastErrorType errorType = validateNonLinear(ad);
        if (errorType == null) {
          // Configured start time is multiplied by 1000, so 15 becomes key 15000; ads sharing a
          // start time share one list.
          long startTime = nonLinearConfig.getStartTime() * 1000;
          List<Ad> ads = nonLinearAds.get(startTime);
          if (ads == null) {
            ads = new ArrayList<Ad>();
            nonLinearAds.put(startTime, ads);
          }
          try {
            ((NonLinearAds) ad.getInLine().getCreatives().get(0)).setNonLinearConfig(nonLinearConfig);
            ads.add(ad);
            LOGGER.d("Downloaded " + AdSpotType.overlay + " ad.");
          } catch (Exception e) {
            notifyInvalidAd(ad, VastErrorType.GENERAL_NON_LINEAR_ERROR);
            LOGGER.e("Invalid non-linear.", e);
          }
        } else {
          notifyInvalidAd(ad, errorType);
        }

        // Rejected ads still count, so an invalid non-linear does not block completion of the
        // others.
        if (numberOfDownloadedAds.incrementAndGet() == adCount) {
          onAdsDownloaded(callback);
        }
      }
    }

    /**
     * Runs outside the counter lock; shutdownNow interrupts tasks still running and discards any
     * not yet started.
     */
    public void onError(Exception e) {
      if (!errorReported.compareAndSet(false, true)) {
        return;
      }
      executorService.shutdownNow();
      if (callback != null) {
        callback.onError(e);
      }
    }

  }

   private class DownloadNonLinearTask extends SafeRunnable{
    private BaseVideoConfiguration configuration;
    private NonLinearConfiguration nonLinearConfig;
    private AdDownloaderCallback adDownloaderCallback;
    private WeakReference<Context> weakContext;

    public DownloadNonLinearTask(BaseVideoConfiguration configuration, NonLinearConfiguration config,
            AdDownloaderCallback adDownloaderCallback, WeakReference<Context> weakContext) {
      this.configuration = configuration;
      nonLinearConfig = config;
      this.adDownloaderCallback = adDownloaderCallback;
      this.weakContext = weakContext;
    }

    @Override
    public void safeRun() {
      try {
        Context context = weakContext.get();
        if (context == null) {
          throw new IllegalStateException("Can't request device id after the context has been destroyed.");
        }
        AdRequestURLFactory urlFactory = new AdRequestURLFactory();

        DeviceInformationProvider deviceInfoProvider = new DeviceInformationProvider(context);
        String flashVersion = DeviceCompatibilities.getFlashPlayerVersion(context.getPackageManager());

          String requestUrl;
          // A configured private request URI takes precedence over the URL built from device
          // information and location.
          String privateRquestURI = getPrivateVastRequestURI(configuration);
          if (privateRquestURI != null){
              requestUrl = privateRquestURI;
          } else {
              requestUrl = urlFactory.createNonLinearVideoAdURL(configuration, deviceInfoProvider, flashVersion,
                      deviceMonitors.getLocationMonitor());
          }
        LOGGER.d("Requesting non-linear ad from: " + requestUrl);
        VastRequester requester = new VastRequester();
        // The requester reports ads it rejects to the same inherited invalidAdListeners as the
        // validation in this class.
        requester.addInvalidAdListeners(invalidAdListeners);
        // The configuration limits how many redirects the requester may follow.
        requester.setMaxRedirects(configuration.getMaxRedirects());
        VastResponse response = requester.getVastResponse(requestUrl);
        if (response.getAds().size() > 0) {
          // Only the first ad of the response is used for this non-linear configuration.
          adDownloaderCallback.onNonLinearAdFetched(response.getAds().get(0), nonLinearConfig);
        } else {
          throw new VastRequestException(ErrorCause.AD_NOT_RECEIVED, "The VAST document contains no ads.");
        }
      } catch (Exception e) {
        LOGGER.e("Download failed.", e);
        adDownloaderCallback.onError(e);
      }
    }

  }

  private class DownloadLinearTask extends SafeRunnable {
    private BaseVideoConfiguration configuration;
    private AdType adType;
    private AdDownloaderCallback adDownloaderCallback;
    private WeakReference<Context> weakContext;

    public DownloadLinearTask(BaseVideoConfiguration garvevoVideoConfiguration, AdType adType, AdDownloaderCallback adDownloaderCallback, WeakReference<Context> weakContext) {
      this.configuration = garvevoVideoConfiguration;
      this.adDownloaderCallback = adDownloaderCallback;
      this.adType = adType;
      this.weakContext = weakContext;
    }

    @Override
    public void safeRun() {
      try {
        Context context = weakContext.get();
        if (context == null) {
          throw new IllegalStateException("Can't request device id after the context has been destroyed.");
        }
        AdRequestURLFactory urlFactory = new AdRequestURLFactory();

        DeviceInformationProvider deviceInfoProvider = new DeviceInformationProvider(context);
        String flashVersion = DeviceCompatibilities.getFlashPlayerVersion(context.getPackageManager());

          String requestUrl;
          String privateRquestURI = getPrivateVastRequestURI(configuration);
          if (privateRquestURI != null){
              requestUrl = privateRquestURI;
          } else {
              requestUrl = urlFactory.createLinearVideoAdURL(configuration, deviceInfoProvider, adType, flashVersion,
                      deviceMonitors.getLocationMonitor());
          }
        LOGGER.d("Requesting " + adType + " ad from: " + requestUrl);
        VastRequester requester = new VastRequester();
        requester.addInvalidAdListeners(invalidAdListeners);
        requester.setMaxRedirects(configuration.getMaxRedirects());
        VastResponse response = requester.getVastResponse(requestUrl);
          if (response.getAds().size() > 0) {
              // The whole response is passed so its errors and version can be copied into the
              // rebuilt response.
              adDownloaderCallback.onLinearAdsFetched(response, response.getAds(), adType);
          } else {
              throw new VastRequestException(ErrorCause.AD_NOT_RECEIVED, "The VAST document contains no ads.");
          }
      } catch (Exception e) {
        LOGGER.e("Download failed.", e);
        adDownloaderCallback.onError(e);
      }
    }

  }

  /**
   * Returns null for a usable ad; only the first creative is examined. Any exception, such as a
   * null InLine or an empty creatives list, yields LINEAR_FETCH_ERROR.
   */
  private VastErrorType validateLinear(Ad ad) {
    try {
      Creative creative = ad.getInLine().getCreatives().get(0);
      if (creative instanceof Linear) {
        Linear linear = (Linear) creative;
        if (linear.getMediaFiles() == null || linear.getMediaFiles().isEmpty()) {
          return VastErrorType.MEDIA_FILE_NOT_FOUND_ERROR;
        }
        return null;
      } else {
        return VastErrorType.AD_TYPE_NOT_SUPPORTED_ERROR;
      }
    } catch (Exception e) {
      return VastErrorType.LINEAR_FETCH_ERROR;
    }
  }


  /**
   * Checks run in order: a non-NonLinearAds creative gives AD_TYPE_NOT_SUPPORTED_ERROR, an empty
   * non-linear list NON_LINEAR_FETCH_ERROR, a missing static resource
   * NON_LINEAR_RESOURCE_NOT_SUPPORTED_ERROR, otherwise null.
   */
  private VastErrorType validateNonLinear(Ad ad) {
    try {
      Creative creative = ad.getInLine().getCreatives().get(0);
      if (creative instanceof NonLinearAds) {
        NonLinearAds nonLinear = (NonLinearAds) creative;
        if (nonLinear.getNonLinears() == null || nonLinear.getNonLinears().isEmpty()) {
          return VastErrorType.NON_LINEAR_FETCH_ERROR;
        } else {
          if (!nonLinear.isStaticResourceAvaialble())
            return VastErrorType.NON_LINEAR_RESOURCE_NOT_SUPPORTED_ERROR;
          else
            return null;
        }
      } else {
        return VastErrorType.AD_TYPE_NOT_SUPPORTED_ERROR;
      }
    } catch (Exception e) {
      return VastErrorType.NON_LINEAR_FETCH_ERROR;
    }
  }

    /**
     * A null result, including after a logged exception, makes the tasks fall back to the URL
     * factory.
     */
    private String getPrivateVastRequestURI(BaseVideoConfiguration configuration) {
        String privateRequestURI = null;
        try{
            privateRequestURI = configuration.privateRequestURI;
        } catch (Exception e) {
            LOGGER.e("Private VAST Request URI unavailable.", e);
        }
        return privateRequestURI;
    }
}
