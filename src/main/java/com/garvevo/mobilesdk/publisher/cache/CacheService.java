/*
 * Manages one persisted ad cache, which is created from the ad configuration when the service is
 * built, and the ads stored in it through AdDAO and CacheDAO. Read methods return an empty result
 * instead of querying when the external storage monitor reports no storage. addToCache inserts an
 * ad row, then persistAd works out a resources path, builds the cached MRAID HTML and hands the ad
 * to AdCacher. After that the row is updated, or deleted again if persisting fails. Failures are
 * rethrown as CacheServiceException, except persistAd, which throws CouldNotCacheException.
 */
package com.garvevo.mobilesdk.publisher.cache;

import android.content.Context;
import android.view.View;

import com.garvevo.mobilesdk.publisher.ErrorCause;
import com.garvevo.mobilesdk.publisher.bridge.controllers.GarvevoHtmlBuilder;
import com.garvevo.mobilesdk.publisher.bridge.controllers.Controller;
import com.garvevo.mobilesdk.publisher.bridge.controllers.UtilityController;
import com.garvevo.mobilesdk.publisher.configuration.BaseAdConfiguration;
import com.garvevo.mobilesdk.publisher.model.internal.Ad;
import com.garvevo.mobilesdk.publisher.model.internal.AdType;
import com.garvevo.mobilesdk.publisher.model.internal.Cache;
import com.garvevo.mobilesdk.publisher.model.internal.ExpandProperties;
import com.garvevo.mobilesdk.publisher.model.internal.ResizeProperties;
import com.garvevo.mobilesdk.publisher.monitors.DeviceMonitors;
import com.garvevo.mobilesdk.publisher.persistence.AdDAO;
import com.garvevo.mobilesdk.publisher.persistence.CacheDAO;
import com.garvevo.mobilesdk.publisher.persistence.PersistenceClient;
import com.garvevo.mobilesdk.publisher.view.internal.RichMediaViewCallback;
import com.garvevo.mobilesdk.publisher.view.video.MRAIDVideoPlayer;

import java.util.Collections;
import java.util.List;

public class CacheService {

    public static final String ORIGINAL_FILE_SUFFIX = "_original_html";
    
    private AdDAO adDAO;
    private CacheDAO cacheDAO;
    /**
     * Cache row returned by createCache; it scopes every ad query here and is what delete removes.
     */
    private Cache cache;
    private AdCacher adCacher;
    private BaseAdConfiguration adConfiguration;
    private RichMediaViewCallback richMediaViewCallback;
    private UtilityController mraidUtilityController;
    private Context context;
    private DeviceMonitors monitors;

    /**
     * The DAOs come from PersistenceClient and a new cache row is created from the configuration
     * on each construction. Any failure, including in the DAO lookup or controller setup, surfaces
     * as CacheServiceException.
     */
    public CacheService(BaseAdConfiguration adConfiguration, Context context, DeviceMonitors monitors) throws CacheServiceException {
        try {
            this.cacheDAO = PersistenceClient.getCacheDAO();
            this.adDAO = PersistenceClient.getAdDAO();
            
            Cache cache = new Cache(adConfiguration);
            // Keeps the instance returned by createCache, since that stored instance is what later
            // DAO calls receive.
            cache = this.cacheDAO.createCache(cache);
            
            this.adConfiguration = adConfiguration;
            this.monitors = monitors;
            this.cache = cache;
            this.context = context;
            this.adCacher = new AdCacher();
            
            // Every method is empty or returns null or false, so nothing is ever shown or resized.
            // The callback only lets the UtilityController below be built for HTML generation
            // without a real view.
            this.richMediaViewCallback = new RichMediaViewCallback() {
                @Override
                public void resizeORMMA(int width, int height) {
                }
                @Override
                public void resizeMRAID2(ResizeProperties properties) {
                }
                @Override
                public void onUseCustomCloseFired(boolean useCustomClose) {
                }
                @Override
                public void onError(String error) {
                }
                @Override
                public void open(String url) {
                }
                @Override
                public void injectJavaScript(String javaScript) {
                }
                @Override
                public View getView() {
                    return null;
                }
                @Override
                public void expand(Controller.Dimensions dimensions, String URL, ExpandProperties properties, AdType adType) {
                }
                @Override
                public void close() {
                }
                @Override
                public void addJavascriptInterface(Object object, String interfaceName) {
                }
                @Override
                public void playVideo(String url, MRAIDVideoPlayer.VideoPlaybackProperties properties) {
                    
                }
                @Override
                public void show() {
                    
                }
                @Override
                public void hide() {
                    
                }
                @Override
                public String getViewState() {
                    return null;
                }
                @Override
                public boolean isRichMediaViewVisible() {
                    return false;
                }
            };
            // This single controller is passed to each GarvevoHtmlBuilder created in persistAd.
            this.mraidUtilityController = new UtilityController(AdType.GARVEVO_RICH, richMediaViewCallback, context, monitors);
        } catch (Exception e) {
            throw new CacheServiceException(e);
        }
    }
    
    /**
     * Returns 0 without touching the DAO when storage is unavailable, so 0 means either no cached
     * ads or no storage.
     */
    public int getSize() throws CacheServiceException {
        try {
        	 if(!monitors.getExternalStorageMonitor().ismExternalStorageAvailable()) {
             	return 0;
             }
            return adDAO.getAdCount(cache);
        } catch (Exception e) {
            throw new CacheServiceException(e);
        }
    }
    
    /**
     * Passes false as the last flag, while getNextOfflineEnabledAd passes true with the current
     * time as cutoff. Returns null when storage is unavailable.
     */
    public Ad getAdBeforeTime(long timestamp) throws CacheServiceException {
        try {
        	 if(!monitors.getExternalStorageMonitor().ismExternalStorageAvailable()) {
              	return null;
              }
            return adDAO.getAdBeforeTimestamp(cache, timestamp, false); 
        } catch (Exception e) {
            throw new CacheServiceException(e);
        }   
    }
    
    public Ad getNextOfflineEnabledAd() throws CacheServiceException{
    	try {
    		if(!monitors.getExternalStorageMonitor().ismExternalStorageAvailable()) {
              	return null;
              }
    		return adDAO.getAdBeforeTimestamp(cache, System.currentTimeMillis(), true);
    	} catch (Exception e) {
            throw new CacheServiceException(e);
        }   
    }
    
    /**
     * With no storage this returns the immutable Collections.emptyList, so callers must not add to
     * the result.
     */
    public List<Ad> getAds() throws CacheServiceException {
        try {
        	  if(!monitors.getExternalStorageMonitor().ismExternalStorageAvailable()) {
              	return Collections.emptyList();
              }
            return adDAO.getAds(cache);
        } catch (Exception e) {
            throw new CacheServiceException(e);
        }   
    }
    
    /**
     * Unlike the reads, this deletes without checking storage availability.
     */
    public void removeFromCache(Ad ad) throws CacheServiceException {
        try {
            adDAO.deleteAd(ad);  
        } catch (Exception e) {
            throw new CacheServiceException(e);
        }
    }
    
    /**
     * Adds the ad to the cache.
     */
    public void addToCache(Ad ad) throws CacheServiceException, CouldNotCacheException {
        // Order matters: check storage, insert the row, persist files, then update the row. The
        // update stores the resources path and HTML URI that persistAd set on the ad. The outer
        // catch also wraps the CouldNotCacheException thrown here in CacheServiceException.
        try {
        	if(!monitors.getExternalStorageMonitor().ismExternalStorageAvailable()) {
              	throw new CouldNotCacheException(ErrorCause.UNDEFINED, "There is no SDCard mounted in the device.");
              }
            // Replaces the argument with the instance returned by createAd, which is the one later
            // deleted or updated.
            ad = adDAO.createAd(ad, cache);
            try {
                persistAd(ad);
            } catch (CouldNotCacheException e) {
                // Rolls back the inserted row so no ad entry remains without cached files, then
                // rethrows.
                adDAO.deleteAd(ad);
                throw e;
            }
            adDAO.update(ad);
        } catch (Exception e) {
            throw new CacheServiceException(e);
        }
    }
    
    /**
     * Removes the cache record itself, whereas clean leaves the cache and deletes its ads one by
     * one.
     */
    public void delete() throws CacheServiceException {
        try {
            cacheDAO.deleteCache(cache);
        } catch (Exception e) {
            throw new CacheServiceException(e);
        }
        
    }

    public void clean() throws CacheServiceException {
        try {
            List<Ad> ads = adDAO.getAds(cache);
            // A failing deletion stops the loop; ads already deleted stay deleted.
            for (Ad ad : ads) {
                adDAO.deleteAd(ad);
            }
        } catch (Exception e) {
            throw new CacheServiceException(e);
        }
    }
    
    private void persistAd(Ad ad) throws CouldNotCacheException {
        try {
            String resourcesPath = null;

            //if sdcard is writable strategy is store the ad in external storage
             resourcesPath = new CachePathBuilder(context).buildCachePath(monitors.getExternalStorageMonitor().ismExternalStorageWriteable(), ad);
           
            GarvevoHtmlBuilder htmlBuilder = new GarvevoHtmlBuilder(this.adConfiguration, mraidUtilityController);
            // Set on the ad before the HTML is built, and saved later by adDAO.update in
            // addToCache.
            ad.setResourcesPath(resourcesPath);
            GarvevoHtmlBuilder.AdPath htmlPaths = htmlBuilder.buildMraidCachedHtml(context, ad, resourcesPath );
            // The ad's HTML URI becomes the cache-server path from the builder's result rather
            // than a file path.
            ad.setHmlURI(htmlPaths.getCacheServerPath());
            adCacher.cache(ad);
        } catch (Exception e) {
            // Any failure, runtime ones included, becomes CouldNotCacheException, which is what
            // triggers the row rollback in addToCache.
            throw new CouldNotCacheException(ErrorCause.UNDEFINED, "An error occurred while caching the ad.", e);
        }
    }
}
