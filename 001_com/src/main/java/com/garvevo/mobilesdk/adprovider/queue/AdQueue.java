/*
 * Buffers downloaded ads for an Android client in two stores, an in-memory queue of ads that are
 * not cached and a CacheService for cached ones, and hands them to callers through asyncPoll. One
 * AdDownloader fills them. A new download is requested after each poll, after each stored
 * download, and on network or screen-on events, but only while the device is connected, the screen
 * is on, downloads are not paused and both stores are below their limits. updateAdConfiguration,
 * usually through fillCache, must run before polling because it creates the CacheService. A caller
 * who finds both stores empty is parked and answered from the download callback, with LOCK
 * serialising polls and arriving ads.
 */
package com.garvevo.mobilesdk.adprovider.queue;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;

import com.garvevo.mobilesdk.adprovider.net.request.GarvevoRequest;
import com.garvevo.mobilesdk.cache.CacheService;
import com.garvevo.mobilesdk.configuration.AdConfiguration;
import com.garvevo.mobilesdk.log.LogUtil;
import com.garvevo.mobilesdk.model.internal.Ad;
import com.garvevo.mobilesdk.model.internal.AdType;
import com.garvevo.mobilesdk.monitor.Monitors;
import com.garvevo.mobilesdk.monitor.NetworkMonitor;
import com.garvevo.mobilesdk.monitor.ScreenEventsMonitor;

import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * AdQueue stores downloaded ads. It handles caching and downloading new ads.
 * When an ad is requested via {@link #asyncPoll(AsyncPollCallback)} an ad from
 * the queue or the cache is provided and a download is started to fill the cache
 * once again.
 */
public class AdQueue {
    private static final LogUtil LOG = LogUtil.getInstance(AdQueue.class);

    /** Holds the non cacheable ads. */
    private ConcurrentLinkedQueue<Ad> nonCachableAds;

    /**
     * Null until updateAdConfiguration runs; replaced by a new instance whenever the alias, domain
     * or network ids of the configuration change.
     */
    private CacheService cacheService;

    /** Manages the caching process. */
    private AdDownloader adDownloader;

    /** Holds the maximum allowed size for the non cachable ads queue. */
    private int nonCachableAdsSize;

    /** Holds the maximum allowed size for the cachable ads queue. */
    private int cachableAdsSize;

    /**
     * Guards poll's peek-then-remove steps, the two size checks in hasFreeSpace and the download
     * callback, so a poll and an arriving ad cannot interleave.
     */
    private Object LOCK = new Object();

    private Context context;

    private Monitors monitors;
    
    /**
     * Starts true. While false, no download is restarted and asyncPoll answers at once instead of
     * parking the caller.
     */
    private AtomicBoolean screenOn = new AtomicBoolean(true);

    /**
     * Cleared by pause and destroy and set again by fillCache. Only restartDownload reads it, so
     * fillCache and the direct download in asyncPoll start regardless.
     */
    private AtomicBoolean canDownload = new AtomicBoolean(true);

    /**
     * Holds at most one parked caller. A later parking asyncPoll overwrites it, and it is set to
     * null once answered.
     */
    private volatile AsyncPollCallback asyncPollCallback;
    
    private AdConfiguration adConfiguration;
    
    /**
     * Identity of the current configuration, compared by shouldChangeCache to decide whether the
     * cache must be rebuilt.
     */
    private String alias;
    private String domain;
    private Integer networkId;
    private Integer subnetworkId;
    
    /**
     * Creates a AdQueue with a specified maximum size for the non cachable ads
     * queue and cachable ads queue.
     * 
     * @param nonCachableAdsSize
     *            specifies the maximum size of the non cachable ads queue.
     * @param cachableAdsSize
     *            specifies the maximum size of the cachable ads queue.
     */
    public AdQueue(int nonCachableAdsSize, int cachableAdsSize, Context context, Monitors monitors) {
    	this.nonCachableAdsSize = nonCachableAdsSize;
    	this.cachableAdsSize = cachableAdsSize;
        this.context = context;
        this.nonCachableAds = new ConcurrentLinkedQueue<Ad>();
        this.adDownloader = new AdDownloader(new GarvevoRequest(null));
        this.monitors = monitors;
        // The listener fields are initialised before the constructor body runs, so they are
        // non-null when registered here.
        this.monitors.getNetworkMonitor().registerNetworkMonitorListener(networkMonitorListener);
        this.monitors.getScreenEventsMonitor().registerListener(screenEventListener);
    }

    /**
     * Destroys this queue.
     */
    public void destroy() {
        monitors.getScreenEventsMonitor().removeListener(screenEventListener);
        monitors.getNetworkMonitor().removeNetworkMonitorListener(networkMonitorListener);
    	canDownload.set(false);
    }

    public void fillCache(AdConfiguration adConfiguration) {
        this.canDownload.set(true);
        updateAdConfiguration(adConfiguration);
        // Unlike restartDownload, this does not check free space, the screen or canDownload.
        if (isDeviceConnected()) {
            adDownloader.startDownload(adDownloaderCallback, this.adConfiguration, context);
        }
    }

    /**
     * Determines whether this queue is empty or not.
     * 
     * @return true if queue is empty, false otherwise.
     */
    public boolean isEmpty() {
        // Throws if cacheService has not yet been created by updateAdConfiguration.
        boolean isEmpty = nonCachableAds.isEmpty() && cacheService.getSize() == 0;
        return isEmpty;
    }

	public boolean isCachingDisabled() {
		// The limits are replaced by updateCacheSize, so a downloaded ad that reports a nonzero
		// cache size turns caching back on.
		return nonCachableAdsSize == 0 && cachableAdsSize == 0;
	}

    public boolean hasFreeSpace() {
        boolean hasSpace = false;
        synchronized (LOCK) {
            // Both stores must be below their own limit. With limits 3 and 3, two queued ads and
            // three cached ads give false because the cache is full.
            hasSpace = nonCachableAds.size() < nonCachableAdsSize
                    && cacheService.getSize() < cachableAdsSize;
        }
        return hasSpace;
    }

    /**
     * Pauses the processing of this queue. No new downloads will be initiated.
     */
    public void pause() {
        canDownload.set(false);
    }

    private boolean isDeviceConnected() {
        return monitors.getNetworkMonitor().isDeviceConnected();
    }

    /**
     * Removes and returns the next ad: when online the older of the next non
     * cachable ad and the cached ads, when offline the next offline enabled
     * cached ad. Restarts the download if it is not running.
     * 
     * @return the next ad, or null if none is available.
     */
    private Ad poll() {
        synchronized (LOCK) {
            try {
            	Ad result = null;
                if (isDeviceConnected()) {
                	// Only peeks, so the head stays queued when the cache has an ad to serve
                	// before it.
                	Ad nonCachableAd = this.nonCachableAds.peek();
                    if (nonCachableAd != null) {
                    	// Looks for a cached ad bounded by the head's timestamp. A cached ad is
                    	// removed and served first; otherwise the head is taken from the queue.
                    	result = cacheService.getAdBeforeTime(nonCachableAd.getTimeStamp());
                        if (result != null) {
                            cacheService.removeFromCache(result);
                            LOG.d("Providing cachable.");
                        } else {
                            LOG.d("Providing non-cachable.");
                            result = this.nonCachableAds.poll();
                        }
                    } else {
                    	// With no ad queued, the current time is the bound for the cached ads.
                    	result = cacheService.getAdBeforeTime(System.currentTimeMillis());
                        if (result != null) {
                            LOG.d("Providing cachable.");
                            cacheService.removeFromCache(result);
                        }
                    }
                } else {
                	// Offline, only cached ads enabled for offline display are served. Queued ads
                	// wait until the device is connected again.
                	result = cacheService.getNextOfflineEnabledAd();
                	if (result != null) {
                		cacheService.removeFromCache(result);
                	}
                	LOG.d("Providing offline enabled cachable.");
                }
                return result;
            } catch (Exception e) {
                LOG.e("Ad poll failed.", e);
            } finally {
                // The finally block also runs after the return above, so every poll tries to
                // restart a stopped downloader. Its own try keeps a failure here from replacing
                // the returned ad with an exception.
                try {
                    LOG.d("NC[" + nonCachableAds.size() + "] C[" + cacheService.getSize() + "]");
                    if (!adDownloader.isAlive()) {
                        restartDownload();
                    }
                    else {
                        LOG.d("Download is running.");
                    }
                } catch (Exception e) {
                    LOG.e("Ad poll failed.", e);
                }
            }
            return null;
        }
    }

    public void asyncPoll(final AsyncPollCallback asyncPollCallback) {
        LOG.d("asyncPoll");
        Ad ad = poll();
        // Answers at once, possibly with null, when an ad was found, when ads remain but none
        // qualified, when offline, or when the screen is off. Only a connected, screen-on device
        // with both stores empty reaches the code below.
        if(ad != null || !isEmpty() || !isDeviceConnected() || !screenOn.get()) {
            asyncPollCallback.onPoll(ad);
            // Clears any parked callback under LOCK, so a later download does not answer it.
            synchronized (LOCK) {
                this.asyncPollCallback = null;
            }
            return;
        }
        // With both limits zero nothing can be stored, so one ad is fetched for this caller alone.
        // It enters neither store and no further download is chained.
        if(isCachingDisabled()) {
	        adDownloader.startDownload(new AdDownloader.AdDownloaderCallback() {
				@Override
				public void onAdDownloaded(Ad downloaded) {
					if (downloaded == null) {
						asyncPollCallback.onPoll(null);
						return;
					}
					updateCacheSize(downloaded);
					// Every ad passes except mediation ads whose partner id is null or not in the
					// configured supported list. Passing ads are marked not cacheable and not for
					// offline display before delivery.
					if (!AdType.MEDIATION.equals(downloaded.getAdType())
							|| (AdType.MEDIATION.equals(downloaded.getAdType())
									&& downloaded.getMediationPartnerId() != null
									&& adConfiguration.getSupportedMediationPartners().contains(downloaded.getMediationPartnerId()))) {
						downloaded.setCacheable(false);
						downloaded.setAllowOfflineDisplay(false);
						asyncPollCallback.onPoll(downloaded);
					} else {
						asyncPollCallback.onPoll(null);
					}
				}
		
				@Override
				public void onDownloadFailed(Exception ex) {
					LOG.e("failed to download ad.", ex);
					asyncPollCallback.onPoll(null);
				}
			}, this.adConfiguration, context);
	        LOG.d("starting new download");
        } else {
	        LOG.d("Ad is null. Wait for ads.");
	        synchronized (LOCK) {
	            // The caller waits here until adDownloaderCallback answers it through
	            // notifyAsyncPoll.
	            this.asyncPollCallback = asyncPollCallback;
	        }
        }
    }

	/**
	 * The downloaded ad's cache size sets both limits. For example, limits of 0 and 0 with an ad
	 * reporting 5 become 5 and 5.
	 */
	private void updateCacheSize(Ad downloaded) {
		if(downloaded.getCacheSize() != cachableAdsSize) {
        	int cacheSize = downloaded.getCacheSize();
        	nonCachableAdsSize = cacheSize;
        	cachableAdsSize = cacheSize;
        }
	}

    /**
     * Receives the downloads started by fillCache and restartDownload, and keeps the chain going
     * by calling restartDownload after each stored ad.
     */
    private AdDownloader.AdDownloaderCallback adDownloaderCallback = new AdDownloader.AdDownloaderCallback() {
        @Override
        public void onAdDownloaded(Ad downloaded) {
            synchronized (LOCK) {
                if(downloaded != null) {
                	updateCacheSize(downloaded);
                	
                	// Read before any add, so the non-cacheable log lines show the cache size
                	// unchanged.
                	int chacheSize = cacheService.getSize();
                	
                	// An unsupported mediation ad is dropped: the parked caller gets null, and
                	// returning early skips restartDownload, so no new download starts until the
                	// next poll, network change or screen-on.
                	if (AdType.MEDIATION.equals(downloaded.getAdType())
                			&& (downloaded.getMediationPartnerId() == null
                					|| !adConfiguration.getSupportedMediationPartners().contains(downloaded.getMediationPartnerId()))) {
                		LOG.w(downloaded.getAdType() + " mediation is not supported by the application.");
                		if(asyncPollCallback != null) {
                			asyncPollCallback.onPoll(null);
                		}
                		asyncPollCallback = null;
                		return;
                	}
                	
                	// An ad is cached only if it is cacheable, a rich ad also has a manifest URL,
                	// and the device supports caching. Otherwise it goes to the non-cacheable
                	// queue with its flags cleared.
                	if (downloaded.isCacheable() && (!downloaded.getAdType().equals(AdType.GARVEVO_RICH) || (downloaded.getAdType().equals(AdType.GARVEVO_RICH) && downloaded.getManifestUrl() != null)) && supportsCaching(context)) {
                        try {
                            cacheService.addToCache(downloaded);
                            chacheSize = cacheService.getSize();
                            LOG.d("Added ad to cachables. NC[" + nonCachableAds.size() + "] C["
                                    + chacheSize + "]");
                        }
                        catch (Exception e) {
                        	LOG.e("Could not cache the ad. Adding it to non cacheable queue.", e);
                            downloaded.setCacheable(false);
                            downloaded.setAllowOfflineDisplay(false);
                            nonCachableAds.offer(downloaded);
                            LOG.d("Added ad to non-cachables. NC[" + nonCachableAds.size() + "] C["
                                    + chacheSize + "]");
                        }
                    }
                    else {
                        downloaded.setCacheable(false);
                        downloaded.setAllowOfflineDisplay(false);
                        nonCachableAds.offer(downloaded);
                        LOG.d("Added ad to non-cachables. NC[" + nonCachableAds.size() + "] C["
                                + chacheSize + "]");
                    }
                    // The parked caller is served through poll, which may return this ad or an
                    // older cached one.
                    if (asyncPollCallback != null) {
                    	notifyAsyncPoll();
                    }
                    restartDownload();
                }
                else {
                    // No restart here, so downloading resumes only on the next poll, network
                    // change or screen-on.
                    LOG.e("downloaded is null");
                    if (asyncPollCallback != null) {
                    	notifyAsyncPoll();
                    }
                }
            }
        }

        @Override
        public void onDownloadFailed(Exception ex) {
            LOG.e("failed to download ad.", ex);
            synchronized (LOCK) {
                if (asyncPollCallback != null) {
                	notifyAsyncPoll();
                }
            }
        }
    };

    /**
     * Both callers already hold LOCK. The nested synchronized block in poll re-enters it because
     * Java monitors are reentrant.
     */
    private void notifyAsyncPoll() {
    	LOG.d("notifyAsyncPoll");
    	Ad poll = poll();
    	if(poll == null) {
        	LOG.d("Ad is null!!!");
        }
    	if (asyncPollCallback != null) {
    		asyncPollCallback.onPoll(poll);
    	}
    	asyncPollCallback = null;
    }

    public interface AsyncPollCallback {
        public void onPoll(Ad ad);
    }

    /**
     * All four conditions must hold. For example, a full cache or a dark screen leaves the
     * downloader idle until a later poll or event calls this again.
     */
    private void restartDownload() {
        boolean hasFreeSpace = hasFreeSpace();
        if (canDownload.get() && isDeviceConnected() && hasFreeSpace && screenOn.get()) {
            adDownloader.startDownload(adDownloaderCallback, this.adConfiguration, context);
            LOG.d("starting new download");
        } else {
        	LOG.d("did not start new download; has free space:"+hasFreeSpace);
        }
    }    

	/**
	 * Acts only on the first call or when an identity field differs. It then drops the queued ads
	 * and builds a fresh CacheService; otherwise the new configuration object is ignored even if
	 * its other settings differ.
	 */
	public void updateAdConfiguration(AdConfiguration adConfiguration) {
		if(this.adConfiguration == null || shouldChangeCache(adConfiguration)) {
			nonCachableAds.clear();
		    alias = adConfiguration.getAlias();
		    domain = adConfiguration.getDomain();
		    networkId = adConfiguration.getNetworkId();
		    subnetworkId = adConfiguration.getSubnetworkId();
		    this.adConfiguration = adConfiguration;
		    this.cacheService = new CacheService(this.adConfiguration, context, monitors);
		}
	}    

	/**
	 * Returns true when any of alias, domain, network id or subnetwork id differs from the stored
	 * values.
	 */
	private boolean shouldChangeCache(AdConfiguration adConfiguration) {
		boolean result = alias.equals(adConfiguration.getAlias())
			    && domain.equals(adConfiguration.getDomain())
			    && networkId.equals(adConfiguration.getNetworkId())
			    && subnetworkId.equals(adConfiguration.getSubnetworkId());
		
		return !result;
	}

    private NetworkMonitor.NetworkMonitorListener networkMonitorListener = new NetworkMonitor.NetworkMonitorListener() {
        @Override
        public void onNetworkStateChanged(boolean isConnected) {
            LOG.d("network changed: " + (isConnected ? "connected" : "disconnected"));
            // restartDownload checks connectivity itself, so a disconnect starts nothing.
            restartDownload();
        }
    };

    private ScreenEventsMonitor.ScreenEventListener screenEventListener = new ScreenEventsMonitor.ScreenEventListener() {
		@Override
		public void onScreenOn() {
			screenOn.set(true);
			AdQueue.this.restartDownload();
		}

		@Override
		public void onScreenOff() {
			// Only the flag changes. The next screen-on restarts downloading.
			screenOn.set(false);
		}
	};

    private final static String SENSE_UI_LAUNCHER_NAME = "com.htc.launcher.Launcher";
    /**
     * Computed once on the first call and then shared by every instance in the process.
     */
    private static Boolean hasSenseUI = null;

    public static final boolean supportsCaching(Context context) {
        if(hasSenseUI == null) {
            boolean _hasSenseUI = false;
            PackageManager pm = context.getPackageManager();
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);
            // Lists the activities that can act as the home screen, to find out whether the HTC
            // launcher is installed.
            List<ResolveInfo> resolveInfoList = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

            for (ResolveInfo resolveInfo : resolveInfoList) {
                if (resolveInfo.activityInfo != null) {
                    if (SENSE_UI_LAUNCHER_NAME.equals(resolveInfo.activityInfo.name)) {
                        _hasSenseUI = true;
                        break;
                    }
                }
            }

            hasSenseUI = _hasSenseUI;
        }

        // Caching is not supported on HTC Sense launchers below API level 11.
        boolean supportsCaching = !(hasSenseUI && Build.VERSION.SDK_INT < 11);

        return supportsCaching;
    }
}
