package com.garvevo.mobilesdk.publisher.vast.provider;

import android.content.Context;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.garvevo.mobilesdk.commons.deviceinfo.DeviceInformationProvider;
import com.garvevo.mobilesdk.commons.log.SDKLogger;
import com.garvevo.mobilesdk.commons.monitors.DeviceMonitors;
import com.garvevo.mobilesdk.commons.threading.SafeRunnable;
import com.garvevo.mobilesdk.publisher.adprovider.net.AdRequestURLFactory;
import com.garvevo.mobilesdk.publisher.compatibility.DeviceCompatibilities;
import com.garvevo.mobilesdk.publisher.vast.AdType;
import com.garvevo.mobilesdk.publisher.vast.BaseVideoConfiguration;
import com.garvevo.mobilesdk.publisher.vast.CompanionView;
import com.garvevo.mobilesdk.publisher.vast.NonLinearConfiguration;
import com.garvevo.mobilesdk.publisher.vast.model.Ad;
import com.garvevo.mobilesdk.publisher.vast.model.InLine;
import com.garvevo.mobilesdk.publisher.vast.model.VastResponse;
import com.garvevo.mobilesdk.publisher.vast.model.creatives.Companion;
import com.garvevo.mobilesdk.publisher.vast.model.creatives.CompanionAds;
import com.garvevo.mobilesdk.publisher.vast.model.creatives.Creative;
import com.garvevo.mobilesdk.publisher.vast.model.creatives.Linear;
import com.garvevo.mobilesdk.publisher.vast.model.creatives.NonLinearAds;
import com.garvevo.mobilesdk.publisher.vast.model.creatives.resources.Resource;
import com.garvevo.mobilesdk.publisher.vast.request.AdSpotType;
import com.garvevo.mobilesdk.publisher.vast.request.VastRequestException;
import com.garvevo.mobilesdk.publisher.vast.request.VastRequester;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * This class loads and aggregates advertisements from the VAST XMLs.
 */
public class VastAdProvider {

	private static final SDKLogger LOGGER = SDKLogger.getInstance(VastAdProvider.class);

	private Map<AdType, Ad> linearAds = new ConcurrentHashMap<AdType, Ad>();

	private Map<AdType, HashMap<AdType, CompanionView>> companionViewList = new ConcurrentHashMap<AdType, HashMap<AdType, CompanionView>>();

	private Map<Long, List<Ad>> nonLinearAds = new ConcurrentHashMap<Long, List<Ad>>();
	private Map<Long, List<Ad>> sortedNonLinearAds;

	private ExecutorService executorService;
	private Context context;
	private float density;
	private DeviceMonitors deviceMonitors;

	/**
	 * Callback for the asynchronous loading of ads
	 */
	public interface VastAdProviderCallback {
		/**
		 * Callback after all ads have been fetched
		 */
		void onAdsFetched();

		/**
		 * Callback after an error during ad fetching
		 * @param e contains the description of the exception
		 */
		void onError(Exception e);
	}

	/**
	 * Class constructor specifying an Activity context and a DeviceMonitors reference
	 */
	public VastAdProvider(Context context, DeviceMonitors deviceMonitors) {
		this.context = context;
		this.deviceMonitors = deviceMonitors;

		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics metrics = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(metrics);
		density = metrics.density;
	}

	/**
	 * This methods starts the downloading of the ads for the linear and non linear parts
	 *
	 * @param context the application context (Preferably an Activity context)
	 * @param configuration the configuration to load the ads with.
	 * @param callback the callback for the download (Error and onSuccess).
	 */
	public void loadAds(Context context, final BaseVideoConfiguration configuration,
			final VastAdProviderCallback callback) {

		// The linear and non-linear ads of an earlier load are dropped here; any ad missing from
		// this load stays absent rather than stale.
		linearAds.clear();
		nonLinearAds.clear();

		// One download per roll type plus one per non-linear config. Completion fires only when
		// this many results have been counted, so it must match the number of tasks submitted
		// below.
		final int adCount =
				getRollAds(configuration.getLinearAdTypes()).size()
						+ configuration.getNonLinearConfigs().size();

		// With nothing to request, the callback runs synchronously on the caller's thread and
		// sortedNonLinearAds is set to the emptied non-linear map.
		if (adCount == 0) {
			onAdsDownloaded(callback);
			return;
		}

		// Tasks hold the context weakly so a pending download does not keep it alive. If it is
		// collected first, the task fails through onError.
		final WeakReference<Context> weakContext = new WeakReference<Context>(context);

		Thread downloadThread = new Thread(new SafeRunnable() {
			@Override
			public void safeRun() {
				LOGGER.d("Download started: config: " + adCount);

				// One thread per download, so every request runs in parallel. A failing task's
				// shutdownNow interrupts the rest.
				executorService = Executors.newFixedThreadPool(adCount);

				AdDownloaderCallback adDownloaderCallback =
						new AdDownloaderCallback(adCount, callback);
				for (AdType adType : getRollAds(configuration.getLinearAdTypes())) {
					executorService.execute(new DownloadLinearTask(configuration, adType,
							adDownloaderCallback, weakContext));
				}

				for (NonLinearConfiguration nonLinearConfig : configuration.getNonLinearConfigs()) {
					executorService.execute(new DownloadNonLinearTask(configuration,
							nonLinearConfig, adDownloaderCallback, weakContext));
				}
				executorService.shutdown();

			}
		});

		LOGGER.d("Downloading ads.");
		downloadThread.start();
	}

	/**
	 * Companion types are never requested on their own. They are extracted from the linear
	 * responses, so they must not add to the download count.
	 */
	private Set<AdType> getRollAds(Set<AdType> linearAds) {
		Set<AdType> rollAds = new HashSet<AdType>();
		rollAds.addAll(linearAds);
		rollAds.remove(AdType.COMPANION_TOP);
		rollAds.remove(AdType.COMPANION_BOTTOM);
		rollAds.remove(AdType.COMPANION_LEFT);
		rollAds.remove(AdType.COMPANION_RIGHT);
		return rollAds;
	}

	/**
	 * Non-linear start times are put in ascending order only when there is more than one. With
	 * zero or one entry, the concurrent map is used directly, so removals through
	 * provideNonLinears also remove from nonLinearAds.
	 */
	private void onAdsDownloaded(VastAdProviderCallback callback) {
		if (nonLinearAds.size() > 1) {
			sortedNonLinearAds = new TreeMap<Long, List<Ad>>(nonLinearAds);
		} else {
			sortedNonLinearAds = nonLinearAds;
		}
		if (callback != null) {
			callback.onAdsFetched();
		}
	}

	/**
	 * This is the Callback for the ads
	 */
	private class AdDownloaderCallback {
		/**
		 * Calls are serialized on numberOfDownloadedAds so the map update and the count check act
		 * as one step and onAdsDownloaded runs exactly once.
		 */
		private int adCount;
		private AtomicInteger numberOfDownloadedAds = new AtomicInteger(0);
		private VastAdProviderCallback callback;

		public AdDownloaderCallback(int adCount, VastAdProviderCallback callback) {
			this.adCount = adCount;
			this.callback = callback;
		}

		public void onLinearAdFetched(Ad ad, AdType linearAdType,
				HashMap<AdType, CompanionView> companions) {
			synchronized (numberOfDownloadedAds) {
				// Ads without a usable creative are dropped but still counted, so one empty
				// response does not stall completion.
				if (!doesAdContainCreative(ad)) {
					LOGGER.w("Invalid linear.");
				} else {
					linearAds.put(linearAdType, ad);
					LOGGER.d("Downloaded " + linearAdType + " ad.");
					companionViewList.put(linearAdType, companions);
				}
				if (numberOfDownloadedAds.incrementAndGet() == adCount) {
					onAdsDownloaded(callback);
				}
			}
		}

		public void onNonLinearAdFetched(Ad ad, NonLinearConfiguration nonLinearConfig) {
			synchronized (numberOfDownloadedAds) {
				if (!doesAdContainCreative(ad)) {
					LOGGER.w("Invalid non-linear.");
				} else {

					// create or get list of ads for this specific point of time
					long startTime = nonLinearConfig.getStartTime() * 1000;
					List<Ad> ads = nonLinearAds.get(startTime);
					if (ads == null) {
						ads = new ArrayList<Ad>();
						nonLinearAds.put(startTime, ads);
					}

					// add new non-linear ad;
					try {
						((NonLinearAds) ad.getInLine().getCreatives().get(0))
								.setNonLinearConfig(nonLinearConfig);
						ads.add(ad);

						LOGGER.d("Downloaded " + AdSpotType.overlay + " ad.");
					} catch (Exception e) {
						// A first creative that is not NonLinearAds lands here. The ad is skipped
						// but still counted below.
						LOGGER.e("Invalid non-linear.", e);
					}
				}
				if (numberOfDownloadedAds.incrementAndGet() == adCount) {
					onAdsDownloaded(callback);
				}
			}
		}

		/**
		 * Each failing task calls this, so the callback's onError can fire more than once for one
		 * load.
		 */
		public void onError(Exception e) {
			executorService.shutdownNow();
			if (callback != null) {
				callback.onError(e);
			}
		}
	}

	/**
	 * This class encapsulates the methods to download a non linear ad.
	 */
	private class DownloadNonLinearTask extends SafeRunnable {

		private NonLinearConfiguration nonLinearConfig;
		private BaseVideoConfiguration configuration;
		private AdDownloaderCallback adDownloaderCallback;
		private WeakReference<Context> weakContext;

		public DownloadNonLinearTask(BaseVideoConfiguration configuration,
				NonLinearConfiguration nonLinearConfig, AdDownloaderCallback adDownloaderCallback,
				WeakReference<Context> weakContext) {
			this.configuration = configuration;
			this.nonLinearConfig = nonLinearConfig;
			this.adDownloaderCallback = adDownloaderCallback;
			this.weakContext = weakContext;
		}

		@Override
		public void safeRun() {
			try {
				final Context context = weakContext.get();
				if (null == context) {
					throw new IllegalStateException(
							"Can't request device id after the context has been destroyed.");
				}

				AdRequestURLFactory urlFactory = new AdRequestURLFactory();
				DeviceInformationProvider deviceinformationProvider = new DeviceInformationProvider(
						context, deviceMonitors.getNetworkMonitor());
				String flashVersion = DeviceCompatibilities.getFlashPlayerVersion(context);
				String nonLinearRequest =
						urlFactory.createNonLinearVideoAdURL(configuration,
								deviceinformationProvider, flashVersion,
								deviceMonitors.getLocationMonitor());
				LOGGER.d("Requesting non-linear ad from: " + nonLinearRequest);

				VastRequester vastRequester = new VastRequester();
				VastResponse vastResponse = vastRequester.getVastResponse(nonLinearRequest);

				// Only the first ad of a response is used. An empty response counts as a failure,
				// not as an invalid ad.
				if (vastResponse.getAds().size() > 0) {
					adDownloaderCallback.onNonLinearAdFetched(vastResponse.getAds().get(0),
							nonLinearConfig);
				} else {
					throw new VastRequestException("The VAST document contains no ads.");
				}
			} catch (Exception e) {
				LOGGER.e("Download failed.", e);
				adDownloaderCallback.onError(e);
			}
		}
	}

	/**
	 * This class encapsulates the methods to download a linear ad.
	 */
	private class DownloadLinearTask extends SafeRunnable {
		private BaseVideoConfiguration configuration;
		private AdType adType;
		private AdDownloaderCallback adDownloaderCallback;
		private WeakReference<Context> weakContext;

		public DownloadLinearTask(BaseVideoConfiguration configuration, AdType adType,
				AdDownloaderCallback adDownloaderCallback, WeakReference<Context> weakContext) {
			this.configuration = configuration;
			this.adDownloaderCallback = adDownloaderCallback;
			this.adType = adType;
			this.weakContext = weakContext;
		}

		@Override
		public void safeRun() {
			try {
				final Context context = weakContext.get();
				if (null == context) {
					throw new IllegalStateException(
							"Can't request device id after the context has been destroyed.");
				}

				AdRequestURLFactory urlFactory = new AdRequestURLFactory();
				DeviceInformationProvider deviceinformationProvider = new DeviceInformationProvider(
						context, deviceMonitors.getNetworkMonitor());
				String flashVersion = DeviceCompatibilities.getFlashPlayerVersion(context);
				String linearRequest =
						urlFactory.createLinearVideoAdURL(configuration,
								deviceinformationProvider, adType, flashVersion,
								deviceMonitors.getLocationMonitor());
				LOGGER.d("Requesting " + adType + " ad from: " + linearRequest);

				VastRequester vastRequester = new VastRequester();
				VastResponse vastResponse = vastRequester.getVastResponse(linearRequest);

				if (vastResponse.getAds().size() > 0) {
					final HashMap<AdType, CompanionView> companions =
							extractCompanionsFromResponse(vastResponse);
					adDownloaderCallback.onLinearAdFetched(vastResponse.getAds().get(0), adType,
							companions);
				} else {
					throw new VastRequestException("The VAST document contains no ads.");
				}
			} catch (Exception e) {
				LOGGER.e("Download failed.", e);
				adDownloaderCallback.onError(e);
			}
		}
	}

	/**
	 * This Methods extracts Companion Ads from the VAST Response.
	 *
	 * @param vastResponse The response of the server.
	 * @return The list which maps ad types to companion views.
	 */
	private HashMap<AdType, CompanionView> extractCompanionsFromResponse(final VastResponse vastResponse) {
		// Runs on a pool thread and blocks on the latch until the main thread builds the views.
		// Calling it on the main thread would wait forever for its own queued posts.
		final HashMap<AdType, CompanionView> companions = new HashMap<AdType, CompanionView>();
		try {
			List<Creative> adCreatives = vastResponse.getAds().get(0).getInLine().getCreatives();
			for (Creative creative : adCreatives) {
				if (creative instanceof CompanionAds) {
					CompanionAds companionAds = (CompanionAds) creative;
					// The count is one per companion, so await returns only after every posted
					// runnable has run.
					final CountDownLatch companionCountDownLatch = new CountDownLatch(companionAds.getCompanions().size());

					for (final Companion companion : companionAds.getCompanions()) {
						final Resource resource = companion.getResource();

						final AdType companionType = extractCompanionType(companion);

						// companion views have to be created on the main thread
						final Handler handler = new Handler(context.getMainLooper());
						handler.post(new SafeRunnable() {
							@Override
							public void safeRun() {
								try {
									CompanionView companionView = new CompanionView(VastAdProvider.this.context, deviceMonitors);
									companionView.setResource(resource);
									companionView.setTrackingEvents(companion.getTrackingEvents());
									// Sizes are converted from dp to pixels and truncated. For
									// example, 300 x 250 at density 2.0 gives 600 x 500.
									ViewGroup.LayoutParams newLayoutParams =
											new ViewGroup.LayoutParams((int) (companion.getWidth() * density),
													(int) (companion.getHeight() * density));
									companionView.setLayoutParams(newLayoutParams);
									// An unrecognised id gives a null key, and a later companion
									// with the same id replaces an earlier one.
									companions.put(companionType, companionView);
								} finally {
									// Counting down in finally keeps the worker from hanging if
									// building the view throws.
									companionCountDownLatch.countDown();
								}
							}
						});
					}

					companionCountDownLatch.await();
				}
			}
		} catch (Exception ex) {
			// On failure, whatever companions were already built are still returned.
			LOGGER.e("Could not filter companion ads from response.", ex);
		}
		return companions;
	}

	/**
	 * Subtype of companions
	 *
	 * @param companion The companion of a resource.
	 * @return The AdType from the companion view.
	 */
	private AdType extractCompanionType(Companion companion) {
		// Only these four exact ids are mapped; any other id yields null.
		AdType companionType = null;
		if (companion.getId().equals("companion_top")) {
			companionType = AdType.COMPANION_TOP;
		} else if (companion.getId().equals("companion_bottom")) {
			companionType = AdType.COMPANION_BOTTOM;
		} else if (companion.getId().equals("companion_left")) {
			companionType = AdType.COMPANION_LEFT;
		} else if (companion.getId().equals("companion_right")) {
			companionType = AdType.COMPANION_RIGHT;
		}
		return companionType;
	}

	/**
	 * Checks if a linear ad is contained in the current configuration.
	 *
	 * @param adType The specific AdType to look for.
	 * @return true if contained, false if not.
	 */
	public boolean hasLinearAd(AdType adType) {
		if (!linearAds.containsKey(adType))
			return false;
		Ad ad = linearAds.get(adType);
		InLine inLine = ad.getInLine();
		if (inLine == null)
			return false;
		if (inLine.getCreatives() != null && inLine.getCreatives().size() > 0) {
			// The first creative is cast to Linear, and only it is checked for media files.
			if (!(inLine.getCreatives().get(0) instanceof Linear))
				return false;
			Linear linear = (Linear) inLine.getCreatives().get(0);
			if (linear.getMediaFiles() != null && linear.getMediaFiles().size() > 0)
				return true;
			return false;
		} else {
			return false;
		}
	}

	/**
	 * Checks for ads that have no creatives.
	 *
	 * @param ad The ad to check.
	 * @return true if a creative is contained in the ad.
	 */
	private boolean doesAdContainCreative(Ad ad) {
		InLine inLine = ad.getInLine();

		if (inLine == null)
			return false;

		// Only the first creative decides validity. Types other than Linear and NonLinearAds are
		// accepted without further checks.
		if (inLine.getCreatives() != null && inLine.getCreatives().size() > 0) {
			Creative creative = inLine.getCreatives().get(0);
			if (creative instanceof Linear) {
				Linear linear = (Linear) creative;
				if (linear.getMediaFiles() != null && linear.getMediaFiles().size() > 0)
					return true;
				return false;
			} else if (creative instanceof NonLinearAds) {
				NonLinearAds nonLinearAds = (NonLinearAds) creative;
				if (nonLinearAds.getNonLinears() != null && nonLinearAds.getNonLinears().size() > 0)
					return true;
				return false;
			}
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Checks if a non linear ad is contained in the current configuration.
	 *
	 * @return true if contained, false if not.
	 */
	public boolean hasNonLinearAd() {
		// Valid only after a load has completed; sortedNonLinearAds is null before that.
		return !sortedNonLinearAds.isEmpty();
	}

	/**
	 * Returns a set of non linear ad start times.
	 *
	 * @return the set of start times.
	 */
	public Set<Long> getNonLinearStartTimes() {
		return Collections.unmodifiableSet(sortedNonLinearAds.keySet());
	}

	/**
	 * Method to consume all ads which have the given start time
	 */
	public List<Ad> provideNonLinears(long startTime) {
		// Consumes the entry, so a second call for the same start time returns null.
		return sortedNonLinearAds.remove(startTime);
	}

	/**
	 * Method to consume a linear ad.
	 */
	public Ad provideLinearAd(AdType adType) {
		return linearAds.remove(adType);
	}

	/**
	 * Get linear ad
	 */
	public Ad getLinearAd(AdType adType) {
		return linearAds.get(adType);
	}

	/**
	 * Get non linear ads
	 */
	public Map<Long, List<Ad>> getNonLinearAds() {
		return sortedNonLinearAds;
	}

	/**
	 * Get Companion views
	 */
	public Map<AdType, CompanionView> getCompanionsForLinearAd(AdType linearAdType) {
		return companionViewList.get(linearAdType);
	}

	/**
	 * After an ad finishes, fetch the next one in order pre, middle and post roll.
	 */
	public Ad getLinearAdAfter(AdType adType) {
		LOGGER.v("Requested new ad after: " + adType);
		// A null type means playback is starting. Order is pre-roll, then mid-roll, then
		// post-roll, skipping any type without media.
		if (adType == null) {
			if (hasLinearAd(AdType.PRE_ROLL)) {
				return getLinearAd(AdType.PRE_ROLL);
			}
			return getLinearAdAfter(AdType.PRE_ROLL);
		} else if (AdType.PRE_ROLL.equals(adType)) {
			if (hasLinearAd(AdType.MID_ROLL)) {
				return getLinearAd(AdType.MID_ROLL);
			}
			return getLinearAdAfter(AdType.MID_ROLL);
		} else if (AdType.MID_ROLL.equals(adType)) {
			// The post-roll is returned as stored, without the media-file check, and may be null.
			return getLinearAd(AdType.POST_ROLL);
		}
		return null;
	}
}
