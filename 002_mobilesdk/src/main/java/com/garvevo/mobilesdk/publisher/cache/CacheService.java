package com.garvevo.mobilesdk.publisher.cache;

import android.content.Context;
import android.view.View;

import com.garvevo.mobilesdk.commons.monitors.DeviceMonitors;
import com.garvevo.mobilesdk.publisher.bridge.controllers.GarvevoHtmlBuilder;
import com.garvevo.mobilesdk.publisher.bridge.controllers.Controller;
import com.garvevo.mobilesdk.publisher.bridge.controllers.UtilityController;
import com.garvevo.mobilesdk.publisher.configuration.BaseAdConfiguration;
import com.garvevo.mobilesdk.publisher.model.internal.Ad;
import com.garvevo.mobilesdk.publisher.model.internal.AdType;
import com.garvevo.mobilesdk.publisher.model.internal.Cache;
import com.garvevo.mobilesdk.publisher.model.internal.ExpandProperties;
import com.garvevo.mobilesdk.publisher.model.internal.ResizeProperties;
import com.garvevo.mobilesdk.publisher.persistence.AdDAO;
import com.garvevo.mobilesdk.publisher.persistence.CacheDAO;
import com.garvevo.mobilesdk.publisher.persistence.PersistenceClient;
import com.garvevo.mobilesdk.publisher.view.internal.RichMediaViewCallback;
import com.garvevo.mobilesdk.publisher.view.video.MRAIDVideoPlayer;

import java.util.Collections;
import java.util.List;

/**
 * Manages the cached ads of a cache
 */
public class CacheService {
    public static final String ORIGINAL_FILE_SUFFIX = "_original_html";
    private Cache cache;
    private CacheDAO cacheDAO;
    private AdDAO adDAO;
    private BaseAdConfiguration adConfiguration;
    private Context context;
    private DeviceMonitors monitors;
    private UtilityController mraidUtilityController;
    private RichMediaViewCallback richMediaViewCallback;
    private AdCacher adCacher;

    public CacheService(BaseAdConfiguration adConfiguration, final Context context, DeviceMonitors monitors) throws CacheServiceException {
        try {
            this.cacheDAO = PersistenceClient.getCacheDAO();
            this.adDAO = PersistenceClient.getAdDAO();
            Cache cache = new Cache(adConfiguration);
            cache = cacheDAO.createCache(cache);
            this.adConfiguration = adConfiguration;
            this.monitors = monitors;
            this.cache = cache;
            this.context = context;
            this.adCacher = new AdCacher();

            richMediaViewCallback = new RichMediaViewCallback() {

                @Override
                public void resizeMRAID2(ResizeProperties resizeProperties) {

                }

                @Override
                public void open(String url) {

                }

                @Override
                public void onUseCustomCloseFired(boolean useCustomClose) {

                }

                @Override
                public void onError(String errorMsg) {

                }

                @Override
                public boolean isRichMediaViewVisible() {
                    return false;
                }

                @Override
                public void injectJavaScript(String stringURL) {

                }

                @Override
                public void hide() {

                }

                @Override
                public String getViewState() {
                    return null;
                }

                @Override
                public View getView() {
                    return null;
                }

                @Override
                public void expand(Controller.Dimensions dimensions, String URL, ExpandProperties expandProperties, AdType garvevoAdType) {

                }

                @Override
                public void close() {

                }


                @Override
                public void addJavascriptInterface(Object riseMediaBridge, String interfaceName) {

                }

                @Override
                public void playVideo(String url, MRAIDVideoPlayer.VideoPlaybackProperties videoPlaybackProperties) {

                }

                @Override
                public void resizeORMMA(int parseInt, int parseInt2) {

                }

                @Override
                public void show() {

                }
            };

            mraidUtilityController = new UtilityController(AdType.GARVEVO_RICH, richMediaViewCallback, context, monitors);

        } catch (Exception e) {
            throw new CacheServiceException(e);
        }
    }

    /**
     * Returns the number of ads in this cache
     * 
     * @return the number of cached ads, or 0 if the external storage is not available
     * @throws CacheServiceException
     *             Signals cache can no longer be used.
     */
    public int getSize() throws CacheServiceException {
        try {
            if (!monitors.getExternalStorageMonitor().ismExternalStorageAvailable()) {
                return 0;
            }

            int adCount = adDAO.getAdCount(this.cache);
            return adCount;
        } catch (Exception e) {
            throw new CacheServiceException(e);
        }
    }

    /**
     * Get next ad from cache
     * 
     * @return Ad The next ad or null if there is no more cached ads
     * @throws CacheServiceException
     *             Signals cache can no longer be used.
     */
    public Ad getAdBeforeTime(long time) throws CacheServiceException {
        try {
            if (!monitors.getExternalStorageMonitor().ismExternalStorageAvailable()) {
                return null;
            }

            Ad ad = adDAO.getAdBeforeTimestamp(this.cache, time, false);
            return ad;

        } catch (Exception e) {
            throw new CacheServiceException(e);
        }
    }

    /**
     * Get next offline enabled ad from cache
     * 
     * @return Ad The next available offline enabled ad or null if there is no more available ads for offline display
     * @throws CacheServiceException
     *             Signals cache can no longer be used.
     */
    public Ad getNextOfflineEnabledAd() throws CacheServiceException {
        try {
            if (!monitors.getExternalStorageMonitor().ismExternalStorageAvailable()) {
                return null;
            }
            Ad ad = adDAO.getAdBeforeTimestamp(this.cache, System.currentTimeMillis(), true);
            return ad;

        } catch (Exception e) {
            throw new CacheServiceException(e);
        }
    }

    /**
     * Returns a list of all ads that are cached
     * 
     * @return List<Ad> A list of available ads.
     * @throws CacheServiceException
     *             Signals cache can no longer be used.
     */
    public List<Ad> getAds() throws CacheServiceException {
        try {
            if (monitors.getExternalStorageMonitor().ismExternalStorageAvailable()) {
                return adDAO.getAds(this.cache);
            }
            return Collections.emptyList();
        } catch (Exception e) {
            throw new CacheServiceException(e);
        }
    }

    /**
     * Removes a previously cached ad from the cache
     * 
     * @param ad
     *            the ad to be removed from the cache
     * @throws CacheServiceException
     *             Signals if the ad could not be deleted
     */
    public void removeFromCache(Ad ad) throws CacheServiceException {
        try {
            adDAO.deleteAd(ad);
        } catch (Exception e) {
            throw new CacheServiceException(e);
        }
    }

    /**
     * Add an ad to the cache. Will persist the ad to the data layer
     * 
     * @param ad
     *            the ad to be added
     * @throws CacheServiceException
     */
    public void addToCache(Ad ad) throws CacheServiceException, CouldNotCacheException {
        try {
            if (!monitors.getExternalStorageMonitor().ismExternalStorageAvailable()) {
                throw new CouldNotCacheException("There is no SDCard mounted in the device.");
            }
            // create the ad record in the database
            ad = adDAO.createAd(ad, this.cache);

            // persist the ad
            try {
                persistAd(ad);
            } catch (CouldNotCacheException e) {
                adDAO.deleteAd(ad);
                throw e;
            }

            // updated the persisted ad back in the database
            adDAO.update(ad);

        } catch (CouldNotCacheException e) {
            throw e;
        } catch (Exception e) {
            throw new CacheServiceException(e);
        }
    }

    /**
     * Deletes a cache from the database
     * 
     * @throws CacheServiceException
     */
    public void delete() throws CacheServiceException {
        try {
            cacheDAO.deleteCache(this.cache);
        } catch (Exception e) {
            throw new CacheServiceException(e);
        }
    }

    /**
     * Deletes all the cached ads of this cache from the database
     * 
     * @throws CacheServiceException
     */
    public void clean() throws CacheServiceException {
        try {
            List<Ad> ads = adDAO.getAds(this.cache);
            for (Ad ad : ads) {
                adDAO.deleteAd(ad);
            }
        } catch (Exception e) {
            throw new CacheServiceException(e);
        }
    }

    /**
     * Persist the passed in ad object
     * 
     * @param ad
     * @throws CouldNotCacheException
     *             on any file system related cache operations that are not succesful
     */
    private void persistAd(Ad ad) throws CouldNotCacheException {
        try {
            String baseURL = null;
            boolean useExternalStorage = monitors.getExternalStorageMonitor().ismExternalStorageWriteable();
            String localCachePath = CachePathBuilder.buildCachePath(context, useExternalStorage, ad.hashCode());
            GarvevoHtmlBuilder garvevoHtmlBuilder = new GarvevoHtmlBuilder(adConfiguration, mraidUtilityController);
            ad.setResourcesPath(localCachePath);
            GarvevoHtmlBuilder.AdPath path = garvevoHtmlBuilder.buildMraidCachedHtml(context, ad, localCachePath);
            ad.setHmlURI(path.getCacheServerPath());
            adCacher.cache(ad);
        } catch (Exception e) {
            throw new CouldNotCacheException("An error occurred while caching the ad.", e);
        }
    }


}
