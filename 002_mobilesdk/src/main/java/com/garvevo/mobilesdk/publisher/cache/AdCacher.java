package com.garvevo.mobilesdk.publisher.cache;

import android.os.Looper;

import com.garvevo.mobilesdk.commons.log.SDKLogger;
import com.garvevo.mobilesdk.publisher.adprovider.net.request.http.HttpRequester;
import com.garvevo.mobilesdk.publisher.model.internal.Ad;
import com.garvevo.mobilesdk.publisher.model.internal.Resource;
import com.garvevo.mobilesdk.publisher.persistence.PersistenceClient;

import java.util.List;

/**
 * Exposes logic related to caching an ad
 */
public class AdCacher {
    
    /**
     * Logger associated with this class
     */
    private static final SDKLogger LOGGER = SDKLogger.getInstance(AdCacher.class);

    /**
     * Maximum application cache size on the Android device
     */
    public static final long MAX_APPLICATION_CACHE_SIZE_IN_BYTES = 10L * 1024L * 1024L; // 10MBytes

    /**
     * Cache all resources for the given ad
     * 
     * @param ad the ad to be cached
     * @throws CouldNotCacheException
     */
    public void cache(Ad ad) throws CouldNotCacheException {
        
        // caching must not be run on the UI thread
        long uiThreadId = Looper.getMainLooper().getThread().getId();
        if (Thread.currentThread().getId() == uiThreadId) {
            throw new IllegalThreadStateException("Caching should not be initiated on the UI thread. Please use an asynchronous task for this.");
        }
        
        // check if we have any resources for caching in the first place
        List<String> resourcesUrls = ad.getResourcesURLS();
        if (resourcesUrls == null || resourcesUrls.isEmpty()) {
            LOGGER.w("There is no resource to be cached for Ad: " + ad.getResourcesPath());
            return;
        }
        
        HttpRequester httpRequester = new HttpRequester();
        
        for (String resourceUrl : resourcesUrls) {
            LOGGER.v("Downloading: " + resourceUrl);
            
            // download each resource file and then persist it in the database
            String localPath = null;
            try {
                localPath = httpRequester.downloadFile(resourceUrl, ad.getResourcesPath());
                LOGGER.v("Resource downloaded with success to: " + localPath);
                
                // create and persist resource to the database
                Resource r = new Resource(ad.getId(), resourceUrl, localPath);
                PersistenceClient.getResourceDAO().add(r);
                
            } catch (Exception e) {
                // cannot cache a resource
                LOGGER.w("Could not download resource: " + resourceUrl + ", " + e.getMessage());
                ad.setAllowOfflineDisplay(false);
            }
            
        }
    }

}
