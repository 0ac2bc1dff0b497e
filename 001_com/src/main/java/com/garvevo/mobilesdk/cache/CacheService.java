package com.garvevo.mobilesdk.cache;

import android.content.Context;
import android.os.Environment;
import android.view.View;

import com.garvevo.mobilesdk.configuration.AdConfiguration;
import com.garvevo.mobilesdk.model.internal.Ad;
import com.garvevo.mobilesdk.model.internal.Cache;
import com.garvevo.mobilesdk.model.internal.ExpandProperties;
import com.garvevo.mobilesdk.monitor.Monitors;
import com.garvevo.mobilesdk.mraid.GarvevoHtmlBuilder;
import com.garvevo.mobilesdk.mraid.MRAIDController;
import com.garvevo.mobilesdk.mraid.MRAIDUtilityController;
import com.garvevo.mobilesdk.persistence.AdDAO;
import com.garvevo.mobilesdk.persistence.CacheDAO;
import com.garvevo.mobilesdk.persistence.PersistenceClient;
import com.garvevo.mobilesdk.view.internal.MRAIDViewCallback;
import com.garvevo.mobilesdk.view.video.MRAIDVideoPlayer;

import java.util.Collections;
import java.util.List;

public class CacheService {
    
    public static final String DATA_PATH = "/data/data";
    
	private Cache cache;
	private Context context;
	
	private AdDAO adDAO;
	private CacheDAO cacheDAO;
	private MRAIDUtilityController mraidUtilityController;
	private MRAIDViewCallback mraidViewCallback;

	private AdCacher adCacher;

	public static final String ORIGINAL_FILE_SUFFIX="_original_html";
	private Monitors monitors;

	/**
	 * Constructor for the service. It sets up the DAOs and create the cache
	 * corresponding to the selected domain and network.
	 * @param configuration Configuration file with all the keys loaded
	 * @param context Current app context
	 * @param monitors Device state monitors
	 * @throws CacheServiceException If DB or any other associated executions end up on an exception
	 */
	public CacheService(AdConfiguration configuration, Context context, Monitors monitors) throws CacheServiceException{
		super();
		
		try {
			cacheDAO = PersistenceClient.getCacheDAO();
			adDAO = PersistenceClient.getAdDAO();
			
			Cache cache = new Cache();
			cache.setAlias(configuration.getAlias());
			cache.setDomain(configuration.getDomain());
			cache.setNetworkId(configuration.getNetworkId());
			cache.setSubNetworkId(configuration.getSubnetworkId());
			cache = cacheDAO.createCache(cache);

			this.monitors = monitors;
			this.cache = cache;
			this.context = context;
			this.adCacher = new AdCacher();
			
			// No-op callback, the utility controller is only used to build cached HTML
			mraidViewCallback = new MRAIDViewCallback(){

				public void addJavascriptInterface(Object objectToInject,
						String interfaceName) {
				}

				public void close() {
				}

				public void expand(MRAIDController.Dimensions newSize, String data,
						ExpandProperties properties) {
				}

				public String getSize() {
					return null;
				}

				public View getView() {
					return null;
				}

				public String getViewState() {
					return null;
				}

				public void hide() {
				}

				public void injectJavaScript(String jsString) {
				}

				public boolean isMRAIDViewVisible() {
					return false;
				}

				public void onError(String message) {
				}

				public void onUseCustomCloseFired(boolean useCustomClose) {
				}

				public void open(String url) {
				}

				public void playVideo(String uri,
						MRAIDVideoPlayer.VideoPlaybackProperties properties) {
				}

				public void resize(int width, int height) {
				}

				public void show() {
				}
		    	
		    };
			this.mraidUtilityController = new MRAIDUtilityController(mraidViewCallback, context, monitors);
		} catch (Exception e) {
			throw new CacheServiceException(e);
		}
	}
	/**
	 * Creates and assigns a cache folder for the ad to be cached
	 * and persists all the resources associated to it.
	 * @param ad Ad to be cached
	 * @throws CouldNotCacheException If there is an issue while caching the resources associated
	 * 				to this ad or the cache directory can't be created
	 */
	private void persistAd(Ad ad) throws CouldNotCacheException {
		try {
			String path;
			if (monitors.getExternalStorageMonitor().ismExternalStorageWriteable())
				path = Environment.getExternalStorageDirectory().getAbsolutePath();
			else
				path = DATA_PATH;
				
			String cachePath = new CachePathBuilder().buildCachePath(path, context, ad.hashCode());
			
			GarvevoHtmlBuilder garvevoHtmlBuilder = new GarvevoHtmlBuilder(mraidUtilityController);
			ad.setResourcesPath(cachePath);
			//build html and save
			ad.setHmlURI(garvevoHtmlBuilder.buildMraidCachedHtml(context, ad, cachePath).getCacheServerPath());
			//get all resources
			adCacher.cache(ad);
		} catch (Exception e) {
			throw new CouldNotCacheException("An error occurred while caching the ad.", e);
		}
	}

	/**
	 * Public method to introduce an ad in cache. Takes care of all the images and URIs contained
	 * on the Ad object.
	 * @param ad Ad to be cached
	 */
	public void addToCache(Ad ad) throws CacheServiceException, CouldNotCacheException {
		try {
			if (!monitors.getExternalStorageMonitor().ismExternalStorageAvailable())
				throw new CouldNotCacheException("There is no SDCard mounted in the device.");
			
			Ad cachedAd = adDAO.createAd(ad, cache);

			try {
				persistAd(cachedAd);
			} catch (CouldNotCacheException e) {
				adDAO.deleteAd(cachedAd);
				throw e;
			}
			
			// store changes
			adDAO.update(cachedAd);
		} catch (Exception e) {
			throw new CacheServiceException(e);
		}
		
	}
	
	
	/**
	 * Deletes all ads of this cache.
	 * @throws CacheServiceException If DAO is unable to complete the operation
	 */
	public void clean() throws CacheServiceException {
		try {
			List<Ad> ads = adDAO.getAds(cache);
			for (Ad ad: ads) {
				adDAO.deleteAd(ad);
			}
		} catch (Exception e) {
			throw new CacheServiceException(e);
		}
	}

	/**
	 * Deletes the created cache if it exists in Database.
	 * @throws CacheServiceException If DAO is unable to complete the operation
	 */
	public void delete() throws CacheServiceException{
		try {
			cacheDAO.deleteCache(cache);
		} catch (Exception e) {
			throw new CacheServiceException(e);
		}
	}

	/**
	 * Retrieves an Ad from cache before the given time
	 * @param currentTime Current time in Unix Timestamp format
	 * @return Ad fetched. Returns null if there is no such ad or no storage is available
	 */
	public Ad getAdBeforeTime(long currentTime) throws CacheServiceException{
		try {
			if (!monitors.getExternalStorageMonitor().ismExternalStorageAvailable())
				return null;
			Ad ad = adDAO.getAdBeforeTimestamp(cache, currentTime, false);
			return ad;
		} catch (Exception e) {
			throw new CacheServiceException(e);
		}
	}

	/**
	 * Retrieves the list of Ads from cache
	 * @return Ads fetched
	 */
	public List<Ad> getAds() throws CacheServiceException{
		try {
			if (monitors.getExternalStorageMonitor().ismExternalStorageAvailable())
				return adDAO.getAds(cache);
			else
				return Collections.emptyList();
		} catch (Exception e) {
			throw new CacheServiceException(e);
		}
	}

	/**
	 * Retrieves from the cache an Ad with offline display enabled.
	 * @return Ad to be fetched from cache directory.
	 */
	public Ad getNextOfflineEnabledAd() throws CacheServiceException{
		try {
			if (monitors.getExternalStorageMonitor().ismExternalStorageAvailable()) {
				Ad ad =  adDAO.getAdBeforeTimestamp(cache, System.currentTimeMillis(), true);
				return ad;
			}
			return null;
		} catch (Exception e) {
			throw new CacheServiceException(e);
		}
	}

	/**
	 * Number of ads currently in cache
	 * @return Count of ads associated to this cache
	 */
	public int getSize() throws CacheServiceException{
		try {
			int size;
			if (monitors.getExternalStorageMonitor().ismExternalStorageAvailable())
				size = adDAO.getAdCount(cache);
			else
				size = 0;
			return size;
		} catch (Exception e) {
			throw new CacheServiceException(e);
		}
	}

	/**
	 * Removes a specific Ad from the Cache
	 * @param ad Ad to be removed
	 */
	public void removeFromCache(Ad ad) throws CacheServiceException {
		try {
			adDAO.deleteAd(ad);
		} catch (Exception e) {
			throw new CacheServiceException(e);
		}
	}
}
