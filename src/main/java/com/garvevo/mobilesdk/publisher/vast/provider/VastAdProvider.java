/*
 * Downloads VAST ads for one video configuration and keeps them in pools that the player later
 * reads or drains. loadAds starts one download task per roll placement and per non-linear
 * configuration on a thread pool. Each task sends its parsed response to a shared
 * AdDownloaderCallback. That callback validates the ads and splits linear ads into sequenced and
 * unsequenced pools. It builds companion views on the UI thread and groups non-linear ads by start
 * time. When every task has reported, it snapshots the non-linear map in time order and calls
 * onAdsFetched; the first failure instead calls onError once and stops the remaining tasks.
 */
package com.garvevo.mobilesdk.publisher.vast.provider;

import android.content.Context;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.WindowManager;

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
import com.garvevo.mobilesdk.publisher.vast.CompanionView;
import com.garvevo.mobilesdk.publisher.vast.NonLinearConfiguration;
import com.garvevo.mobilesdk.publisher.vast.model.Ad;
import com.garvevo.mobilesdk.publisher.vast.model.InLine;
import com.garvevo.mobilesdk.publisher.vast.model.VastResponse;
import com.garvevo.mobilesdk.publisher.vast.model.creatives.Companion;
import com.garvevo.mobilesdk.publisher.vast.model.creatives.CompanionAds;
import com.garvevo.mobilesdk.publisher.vast.model.creatives.CompanionAds.Required;
import com.garvevo.mobilesdk.publisher.vast.model.creatives.Creative;
import com.garvevo.mobilesdk.publisher.vast.model.creatives.Linear;
import com.garvevo.mobilesdk.publisher.vast.model.creatives.NonLinearAds;
import com.garvevo.mobilesdk.publisher.vast.model.creatives.resources.Resource;
import com.garvevo.mobilesdk.publisher.vast.reporting.VastErrorType;
import com.garvevo.mobilesdk.publisher.vast.reporting.VastReporters;
import com.garvevo.mobilesdk.publisher.vast.request.AdSpotType;
import com.garvevo.mobilesdk.publisher.vast.request.VastRequestException;
import com.garvevo.mobilesdk.publisher.vast.request.VastRequester;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class VastAdProvider {

	private static final SDKLogger LOGGER = SDKLogger.getInstance(VastAdProvider.class);
	
	/**
	 * Created per loadAds run and sized to the number of tasks; AdDownloaderCallback.onError uses
	 * it to interrupt tasks still running.
	 */
	private ExecutorService executorService;
	private DeviceMonitors deviceMonitors;
	/**
	 * Keyed by roll placement; holds ads with a sequence number, in ascending sequence order.
	 */
	private ConcurrentHashMap<AdType, ArrayList<Ad>> linearSequenceAdsPool = new ConcurrentHashMap<AdType, ArrayList<Ad>>(); 
	/**
	 * Keyed by roll placement; holds ads without a sequence number, in response order.
	 */
	private ConcurrentHashMap<AdType, ArrayList<Ad>> linearBuffetAdsPool = new ConcurrentHashMap<AdType, ArrayList<Ad>>();
	
							//  linearAd UUID
	private ConcurrentHashMap<UUID, List<CompanionView>> companionViewsPool = new ConcurrentHashMap<UUID, List<CompanionView>>();
	/**
	 * Companion Required attributes keyed by the linear ad's UUID; loadAds does not clear this map
	 * or companionViewsPool, so entries from earlier loads stay until overwritten by the same
	 * UUID.
	 */
	private ConcurrentHashMap<UUID, Required> requiredAttributePool = new ConcurrentHashMap<UUID, Required>();
	/**
	 * Filled concurrently by the download tasks, keyed by non-linear start time in milliseconds.
	 */
	private ConcurrentHashMap<Long, List<Ad>> nonLinearAds = new ConcurrentHashMap<Long, List<Ad>>();
	/**
	 * Ascending snapshot of nonLinearAds, assigned only in onAdsDownloaded; the non-linear readers
	 * below rely on it existing.
	 */
	private TreeMap<Long, List<Ad>> sortedNonLinearAds;
	
	private Context context;
	
	public VastAdProvider(Context context, DeviceMonitors deviceMonitors){
		this.context = context;
		this.deviceMonitors = deviceMonitors;
		
		// The display density read here is the factor that turns companion sizes in dp into
		// pixels.
		WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics displayMetrics = new DisplayMetrics();
		windowManager.getDefaultDisplay().getMetrics(displayMetrics);
		this.density = displayMetrics.density;
	}
	
	public void loadAds(Context context, final BaseVideoConfiguration configuration, final VastAdProviderCallback callback){
		
		// Only these three pools are reset, so each load replaces the ads of the previous one.
		linearSequenceAdsPool.clear();
		linearBuffetAdsPool.clear();
		nonLinearAds.clear();
		
		// One task per roll placement plus one per non-linear configuration; the four companion
		// placements are not counted because they are not requested on their own.
		final int adCount = getRollAds(configuration.getLinearAdTypes()).size() + getNonLinearConfigs(configuration).size();
		if(adCount == 0){
			// With nothing to request, the callback fires synchronously on the caller's thread,
			// and the non-linear snapshot is empty.
			onAdsDownloaded(callback); // a configuration without roll ads, is absolutely valid 
			return;
		}
		
		// Download tasks hold the context weakly, so a destroyed caller context makes each task
		// fail instead of keeping the context alive.
		final WeakReference<Context> weakContext = new WeakReference<Context>(context);
		
		Thread parsingThread = new Thread(new SafeRunnable() {
			public void safeRun() {
				
				LOGGER.d("Download started: config: "+adCount);
				// no need to use the handler here because we are in non UI thread
				executorService = Executors.newFixedThreadPool(adCount);
				AdDownloaderCallback adDownloaderCallback = new AdDownloaderCallback(adCount, callback);
				for(AdType adType : getRollAds(configuration.getLinearAdTypes())){
					executorService.execute(new DownloadLinearTask(configuration, adType, adDownloaderCallback, weakContext));
				}
				
				for(NonLinearConfiguration nonLinearConfig : getNonLinearConfigs(configuration)){
					executorService.execute(new DownloadNonLinearTask(configuration, nonLinearConfig, adDownloaderCallback, weakContext));
				}
				// shutdown only stops new submissions; the queued tasks still run to completion.
				executorService.shutdown();
				
			}
		});
		
		LOGGER.d("Downloading ads.");
		parsingThread.start();
		
	}

	/**
	 * Only GarvevoVideoConfiguration carries non-linear configurations; any other configuration
	 * yields none.
	 */
	private Set<NonLinearConfiguration> getNonLinearConfigs(BaseVideoConfiguration configuration) {
		if(configuration instanceof GarvevoVideoConfiguration){
			return ((GarvevoVideoConfiguration)configuration).getNonLinearConfigs();
		}
		return new HashSet<NonLinearConfiguration>();
	}
	
	/**
	 * Works on a copy so the configuration's own set is left unchanged.
	 */
	private Set<AdType> getRollAds(Set<AdType> linearAds){
		Set<AdType> rollAds = new HashSet<AdType>();
		rollAds.addAll(linearAds);

		rollAds.remove(AdType.COMPANION_TOP);
		rollAds.remove(AdType.COMPANION_BOTTOM);
		rollAds.remove(AdType.COMPANION_LEFT);
		rollAds.remove(AdType.COMPANION_RIGHT);

		return rollAds;
	}

	/**
	 * Runs once per successful load, either from loadAds or from the last task to report.
	 */
	private void onAdsDownloaded(VastAdProviderCallback callback){
		sortedNonLinearAds = new TreeMap<Long, List<Ad>>(nonLinearAds);
		if(callback != null) callback.onAdsFetched();
	}
	
	public interface VastAdProviderCallback {
		public void onAdsFetched();
		public void onError(Exception ex);
	}

	
	
	/**
	 * Requests one roll placement's VAST document and hands every ad in it to the shared callback,
	 * or reports the failure.
	 */
	private class DownloadLinearTask extends SafeRunnable {

		private BaseVideoConfiguration configuration;
		private AdType adType;
		private AdDownloaderCallback adDownloaderCallback;
		private WeakReference<Context> weakContext;
		
		public DownloadLinearTask(BaseVideoConfiguration garvevoVideoConfiguration,
				AdType adType, AdDownloaderCallback adDownloaderCallback, WeakReference<Context> weakContext) {
			super();
			this.configuration = garvevoVideoConfiguration;
			this.adDownloaderCallback = adDownloaderCallback;
			this.adType = adType;
			this.weakContext = weakContext;
		}

		public void safeRun() {
			try{

				Context context = weakContext.get();
				// A collected context is turned into an exception so that it reaches the catch
				// block and onError like any other failure.
				if(context == null){
					throw new IllegalStateException("Can't request device id after the context has been destroyed.");
				}
				
				// Create URL and request the VAST document from it
				AdRequestURLFactory urlFactory = new AdRequestURLFactory();
				DeviceInformationProvider deviceInformationProvider = new DeviceInformationProvider(context);
				String flashVersion = DeviceCompatibilities.getFlashPlayerVersion(context);
				
				// A private VAST request URI, when set, is used as it is instead of a built URL.
				String privateVastRequestURI = getPrivateVastRequestURI(configuration);
				String rollVastRequestUrl = privateVastRequestURI != null ? privateVastRequestURI : 
												urlFactory.createLinearVideoAdURL(configuration, deviceInformationProvider, 
													adType, flashVersion, deviceMonitors.getLocationMonitor());
				LOGGER.d("Requesting "+adType+" ad from: "+rollVastRequestUrl);
				VastRequester vastRequester = new VastRequester();
				VastResponse vastResponse = vastRequester.getVastResponse(rollVastRequestUrl);
				
				// An empty response counts as a failure for the whole load, not as an empty
				// placement.
				if(vastResponse.getAds().size() > 0){
					adDownloaderCallback.onLinearAdsFetched(vastResponse.getAds(), adType);
				}else{
					throw new VastRequestException(ErrorCause.AD_NOT_RECEIVED, "The VAST document contains no ads.");
				}
				
			}catch (Exception ex) {
				LOGGER.e("Download failed.", ex);
				adDownloaderCallback.onError(ex);
			}
		}
	}

	/**
	 * Must run off the main thread: the views are built by runnables posted to the main looper,
	 * and await blocks until each of them has counted down.
	 */
	private List<CompanionView> createCompanionViewsFromAd(final Ad ad){

		final List<CompanionView> companions = new ArrayList<CompanionView>();

		try {
			for(Creative creative : ad.getInLine().getCreatives()){
				if(!(creative instanceof CompanionAds)) continue;


				CompanionAds companionAds = (CompanionAds) creative;
				Required requiredAttribute = companionAds.getRequired();
				if(requiredAttribute != null) {
					// A later CompanionAds creative in the same ad overwrites the earlier Required
					// value.
					requiredAttributePool.put(ad.getUuid(), requiredAttribute);
				}

				// One count per companion; the finally block below counts down even when building
				// a view fails, so await cannot hang on a broken companion.
				final CountDownLatch companionCountDownLatch = new CountDownLatch(companionAds.getCompanions().size());

				for(final Companion companion : companionAds.getCompanions()){

					final ArrayList<Resource> resources = companion.getResources();
					final AdType companionType = extractCompanionType(companion);
					// Uses the context passed to the constructor, not the weak one given to
					// loadAds.
					Handler mainHandler = new Handler(context.getMainLooper());

					// Views are created on the UI thread; this thread waits for all of them.
					mainHandler.post(new SafeRunnable() {

						@Override
						public void safeRun() {
							try {
								// Sizes are scaled and truncated, e.g. a 300x250 companion at
								// density 1.5 becomes 450x375 pixels.
								int width  = (int) (companion.getWidth()*density); 
								int height = (int) (companion.getHeight()*density);

								CompanionView companionView = new CompanionView(context, deviceMonitors, width, height);
								companionView.setResources(resources);
								companionView.setTrackingEvents(companion.getTrackingEvents());
								companionView.setAdType(companionType);
								companionView.setCompanionAd(companion);
								companionView.setAd(ad);

								// The list is only written on the main thread and read by the
								// worker after await returns, which orders the writes before the
								// read.
								companions.add(companionView);
							} catch (Exception ex) {
								// A companion whose view fails is left out of the result; the
								// others are still returned.
								VastReporters.getOnlineErrorReporterForAds().reportErrorForInline(ad.getInLine(), VastErrorType.COMPANION_DISPLAY_ERROR);
							} finally{
								companionCountDownLatch.countDown();
							}
						}
					});
				}

				companionCountDownLatch.await();
			}

		} catch (Exception ex) {
			LOGGER.e("Could not filter companion ads from response.", ex);
			// On a failure here, the views collected so far are still returned.
			VastReporters.getOnlineErrorReporterForAds().reportErrorForInline(ad.getInLine(), VastErrorType.GENERAL_COMPANION_ADS_ERROR);
		}
		return companions;
	}

	/**
	 * Maps the companion id to a placement by exact, case-sensitive match; a null or unmatched id,
	 * such as "Companion_Top", falls back to COMPANION.
	 */
	private AdType extractCompanionType(Companion companion) {
		AdType companionType = null;
		if(companion.getId() == null){
			companionType = AdType.COMPANION;
		}else if(companion.getId().equals("companion_top")){
			companionType = AdType.COMPANION_TOP;
		}else if(companion.getId().equals("companion_bottom")){
			companionType = AdType.COMPANION_BOTTOM;
		}else if(companion.getId().equals("companion_left")){
			companionType = AdType.COMPANION_LEFT;
		}else if(companion.getId().equals("companion_right")){
			companionType = AdType.COMPANION_RIGHT;
		}else {
			// default will be "Companion".
			companionType = AdType.COMPANION;
		}
		return companionType;
	}

	/**
	 * Like DownloadLinearTask, but only the first ad of the response is kept, tied to its
	 * non-linear configuration.
	 */
	private class DownloadNonLinearTask extends SafeRunnable {

		private BaseVideoConfiguration configuration;
		private NonLinearConfiguration nonLinearConfig;
		private AdDownloaderCallback adDownloaderCallback;
		private WeakReference<Context> weakContext;
		
		public DownloadNonLinearTask(BaseVideoConfiguration configuration,
				NonLinearConfiguration nonLinearConfig, AdDownloaderCallback adDownloaderCallback, WeakReference<Context> weakContext) {
			super();
			this.configuration = configuration;
			this.nonLinearConfig = nonLinearConfig;
			this.adDownloaderCallback = adDownloaderCallback;
			this.weakContext = weakContext;
		}

		public void safeRun() {
			try{
				
				Context context = weakContext.get();
				if(context == null){
					throw new IllegalStateException("Can't request device id after the context has been destroyed.");
				}
				
				// Create URL and request the VAST document from it
				AdRequestURLFactory urlFactory = new AdRequestURLFactory();
				DeviceInformationProvider deviceInformationProvider = new DeviceInformationProvider(context);
				String flashVersion = DeviceCompatibilities.getFlashPlayerVersion(context);
				
				// A private VAST request URI, when set, is used as it is instead of a built URL.
				String privateVastRequestURI = getPrivateVastRequestURI(configuration);
				String requestUrl = privateVastRequestURI != null ? privateVastRequestURI : 
												urlFactory.createNonLinearVideoAdURL(configuration,
													deviceInformationProvider, flashVersion, deviceMonitors.getLocationMonitor());
				LOGGER.d("Requesting non-linear ad from: "+requestUrl);
				
				VastRequester vastRequester = new VastRequester();
				VastResponse vastResponse = vastRequester.getVastResponse(requestUrl);
				
				if(vastResponse.getAds().size() > 0){
					adDownloaderCallback.onNonLinearAdFetched(vastResponse.getAds().get(0), nonLinearConfig);
				}else{
					throw new VastRequestException(ErrorCause.AD_NOT_RECEIVED, "The VAST document contains no ads.");
				}
				
			}catch (Exception ex) {
				LOGGER.e("Download failed.", ex);
				adDownloaderCallback.onError(ex);
			}
		}
		
	}
	
	/**
	 * Collects the results of one loadAds run. Each successful task increments
	 * numberOfDownloadedAds once, and reaching adCount completes the load. A task whose request
	 * fails calls onError without incrementing, so the count cannot then reach adCount.
	 */
	private class AdDownloaderCallback {
		
		private VastAdProviderCallback callback;
		private int adCount;
		private AtomicInteger numberOfDownloadedAds = new AtomicInteger(0);
		private AtomicBoolean errorReported = new AtomicBoolean(false);
		
		public AdDownloaderCallback(int adCount, VastAdProviderCallback callback) {
			super();
			this.adCount = adCount;
			this.callback = callback;
		}

		public void onLinearAdsFetched(List<Ad> ads, AdType linearAdType){
			// Locking on the counter serializes pool updates and companion creation across the
			// worker threads, so tasks that finish together are processed one after another.
			synchronized (numberOfDownloadedAds) {

				ArrayList<Ad> validAds = new ArrayList<Ad>();

				for(Ad currentAd : ads){
					VastErrorType vastError = validateLinear(currentAd);
					if(vastError == null){
						validAds.add(currentAd);

						// Companion views are built only for ads that passed validation.
						companionViewsPool.put(currentAd.getUuid(), createCompanionViewsFromAd(currentAd));
						LOGGER.d("Downloaded "+linearAdType+" ad.");
					}else{
						VastReporters.getOnlineErrorReporterForAds().reportErrorForInline(currentAd.getInLine(), vastError);
					}
				}

				// Example: valid ads with sequences 3, none, 1, 2 give a sequence pool of 1, 2, 3
				// and a buffet pool holding the unsequenced ad.
				ArrayList<Ad> sequenceAds = getSortedAdsWithSequenceNumbers(validAds);
				ArrayList<Ad> buffetAds = getAdsWithoutSequenceNumbers(validAds);

				// Both pools are stored even when empty, e.g. when every ad failed validation; the
				// task still counts as downloaded.
				linearSequenceAdsPool.put(linearAdType, sequenceAds);
				linearBuffetAdsPool.put(linearAdType, buffetAds);

				if(numberOfDownloadedAds.incrementAndGet() == adCount){
					onAdsDownloaded(callback);
				}
			}
		}

		private ArrayList<Ad> getSortedAdsWithSequenceNumbers(List<Ad> originalAds){
			// A TreeSet drops elements its comparator rates equal, so of several ads with the same
			// sequence number only the first one added is kept.
			TreeSet<Ad> sequenceAds = new TreeSet<Ad>(new Comparator<Ad>() {
				public int compare(Ad lhs, Ad rhs) {
					if(lhs.getSequence() == rhs.getSequence()) return 0;
					return lhs.getSequence() > rhs.getSequence() ? 1 : -1;
				}
			});

			for(Ad currentAd : originalAds){
				if(currentAd.getSequence() != null) sequenceAds.add(currentAd);
			}

			return new ArrayList<Ad>(sequenceAds);
		}

		private ArrayList<Ad> getAdsWithoutSequenceNumbers(List<Ad> originalAds){
			ArrayList<Ad> buffetAds = new ArrayList<Ad>();

			for(Ad currentAd : originalAds){
				if(currentAd.getSequence() == null) buffetAds.add(currentAd);
			}

			return buffetAds;
		}

		public void onNonLinearAdFetched(Ad ad, NonLinearConfiguration nonLinearConfig) {
			synchronized (numberOfDownloadedAds) {

				VastErrorType vastError = validateNonLinear(ad);
				if(vastError == null){
					// Start times are in seconds and keys in milliseconds, e.g. a start of 15
					// becomes key 15000; configurations with the same start time share one list.
					long startTimeMillis = nonLinearConfig.getStartTime()*1000;
					List<Ad> nonLinears = nonLinearAds.get(startTimeMillis);
					if(nonLinears == null){
						nonLinears = new ArrayList<Ad>();
						nonLinearAds.put(startTimeMillis, nonLinears);
					}
					try{
						// validateNonLinear has already checked that the first creative is a
						// NonLinearAds, and only that creative receives the configuration.
						NonLinearAds nonLinearCreative = (NonLinearAds) ad.getInLine().getCreatives().get(0);
						nonLinearCreative.setNonLinearConfig(nonLinearConfig);
						nonLinears.add(ad);
						LOGGER.d("Downloaded "+AdSpotType.overlay+" ad.");
					}catch(Exception ex){
						VastReporters.getOnlineErrorReporterForAds().reportErrorForInline(ad.getInLine(), VastErrorType.GENERAL_NON_LINEAR_ERROR);
						LOGGER.e("Invalid non-linear.", ex);
					}
				}else{
					VastReporters.getOnlineErrorReporterForAds().reportErrorForInline(ad.getInLine(), vastError);
				}

				// An invalid non-linear ad is reported but still counted, so it does not stop the
				// load from completing.
				if(numberOfDownloadedAds.incrementAndGet() == adCount){
					onAdsDownloaded(callback);
				}
			}
		}

		public void onError(Exception error) {
			// Only the first error is forwarded; later ones, including those caused by shutdownNow
			// interrupting other tasks, are dropped.
			if(!errorReported.compareAndSet(false, true)) return;
			executorService.shutdownNow();
			if(callback != null) callback.onError(error);
		}
	}

	/**
	 * True if either pool for the placement holds an ad whose first creative is a Linear with at
	 * least one media file.
	 */
	public boolean hasLinearAd(AdType linearAdType){

		boolean containsValidSequenceAd = containsValidAdOfType(linearAdType, linearSequenceAdsPool);		
		boolean containsValidBuffetAd = containsValidAdOfType(linearAdType, linearBuffetAdsPool);
		return containsValidSequenceAd || containsValidBuffetAd;
	}

	private boolean containsValidAdOfType(AdType linearAdType, Map<AdType, ArrayList<Ad>> ads){
		if(ads == null || !ads.containsKey(linearAdType)){
			return false;
		}

		for(Ad currentAd : ads.get(linearAdType)){
			InLine inLine = currentAd.getInLine();
			if(inLine != null && inLine.getCreatives()!=null && inLine.getCreatives().size() > 0 
					&& inLine.getCreatives().get(0) instanceof Linear){

				Linear linear = (Linear) inLine.getCreatives().get(0);
				if(linear.getMediaFiles() != null && linear.getMediaFiles().size() > 0){
					return true;
				}
			}
		}
		
		return false;
	}
	
	/**
	 * Returns null for a usable ad, otherwise the error to report. Only the first creative is
	 * checked; a missing inline element or an empty creative list ends in the catch block as
	 * LINEAR_FETCH_ERROR.
	 */
	private VastErrorType validateLinear(Ad currentAd){
		try{
			Creative creative = currentAd.getInLine().getCreatives().get(0);
			
			if(!(creative instanceof Linear)){
				return VastErrorType.AD_TYPE_NOT_SUPPORTED_ERROR;
			}
			
			Linear linear = (Linear) creative;
			if(linear.getMediaFiles() == null || linear.getMediaFiles().isEmpty()){
				return VastErrorType.MEDIA_FILE_NOT_FOUND_ERROR;
			}
			
		}catch(Exception ex){
			return VastErrorType.LINEAR_FETCH_ERROR;
		}
		return null;
	}
	
	/**
	 * Returns null for a usable ad. The first creative must be a NonLinearAds with at least one
	 * non-linear and an available static resource; any exception along the way counts as
	 * NON_LINEAR_FETCH_ERROR.
	 */
	private VastErrorType validateNonLinear(Ad ad) {
		try {
			Creative creative = ad.getInLine().getCreatives().get(0);
			
			if(!(creative instanceof NonLinearAds)){
				return VastErrorType.AD_TYPE_NOT_SUPPORTED_ERROR;
			}

			NonLinearAds nonLinearAds = (NonLinearAds) creative;
			if(nonLinearAds.getNonLinears() == null || nonLinearAds.getNonLinears().isEmpty()){
				return VastErrorType.NON_LINEAR_FETCH_ERROR;
			}
			
			if(!nonLinearAds.isStaticResourceAvaialble()){
				return VastErrorType.NON_LINEAR_RESOURCE_NOT_SUPPORTED_ERROR;
			}

		} catch (Exception e) {
			return VastErrorType.NON_LINEAR_FETCH_ERROR;
		}
		return null;
	}
	
	public boolean hasNonLinearAd(){
		return !sortedNonLinearAds.isEmpty();
	}
	
	public Set<Long> getNonLinearStartTimes(){
		// The view is read-only, but it reflects removals made by provideNonLinears.
		return Collections.unmodifiableSet(sortedNonLinearAds.keySet());
	}
	
	/**
	 * Removes the entry, so each start time's ads are handed out once; an unknown time, or one
	 * already taken, returns null.
	 */
	public List<Ad> provideNonLinears(long requestedNonLinearStartTimeMillis){
		return sortedNonLinearAds.remove(requestedNonLinearStartTimeMillis);
	}
	
	/**
	 * Reads both pools without removing anything, sequenced ads first; an unknown placement gives
	 * an empty list.
	 */
	public List<Ad> getAllAds(AdType adType){
		List<Ad> ads = new ArrayList<Ad>();
		if(getSequenceAds(adType) != null) ads.addAll(getSequenceAds(adType));
		if(getBuffetAds(adType) != null) ads.addAll(getBuffetAds(adType));
		return ads;
	}

	public List<Ad> provideSequenceAds(AdType adType){
		// Removes the placement's sequenced ads, so a second call returns null until the next
		// load.
		return linearSequenceAdsPool.remove(adType);
	}

	public List<Ad> getSequenceAds(AdType adType){
		return linearSequenceAdsPool.get(adType);
	}

	public List<Ad> provideBuffetAds(AdType adType){
		// Like provideSequenceAds, but for the unsequenced ads.
		return linearBuffetAdsPool.remove(adType);
	}

	public List<Ad> getBuffetAds(AdType adType){
		return linearBuffetAdsPool.get(adType);
	}

	public Map<Long, List<Ad>> getNonLinearAds() {
		// Returns the live snapshot itself, so callers see, and can cause, removals.
		return sortedNonLinearAds;
	}

	public List<CompanionView> getCompanionsForLinearAd(Ad ad){
		// Null for ads that never passed linear validation.
		return companionViewsPool.get(ad.getUuid());
	}
	
	/*
	 * Returns the private VAST request URI of the configuration, which is used without any transformations.
	 */
	private String getPrivateVastRequestURI(BaseVideoConfiguration configuration) {
		try{
			return configuration.privateRequestURI;
		}catch(Exception ex){
			LOGGER.e("Private VAST Request URI unavailable.", ex);
			return null;
		}
	}

	public Required getRequiredAttributeForAd(Ad ad) {
		Required requiredAttribute = requiredAttributePool.get(ad.getUuid());
		// Ads without a recorded attribute default to Required.NONE, so callers never get null.
		return requiredAttribute != null ? requiredAttribute : Required.NONE;
	}

	/**
	 * Pixels per dp of the default display, read once in the constructor.
	 */
	private float density;
	
}
