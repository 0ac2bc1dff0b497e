package com.garvevo.mobilesdk.cache;

import android.os.Looper;

import com.garvevo.mobilesdk.adprovider.net.request.http.HttpRequester;
import com.garvevo.mobilesdk.log.LogUtil;
import com.garvevo.mobilesdk.model.internal.Ad;
import com.garvevo.mobilesdk.model.internal.Resource;
import com.garvevo.mobilesdk.persistence.PersistenceClient;

import java.util.List;

/**
 * 
 * Represents an ad cacher with resources downloader
 *  
 */
public class AdCacher {

	public static final long MAX_APPLICATION_CACHE_SIZE_IN_BYTES = 10 * 1024 * 1024; // 10 Mb
    private static final LogUtil LOGGER = LogUtil.getInstance(AdCacher.class);
	
    /**
     * Downloads all the resources from an Ad and stores a local copy reference for each of them.
     * If a resource can't be downloaded, the ad is flagged as not allowed for offline display.
     * @param ad Ad to be cached
     * @throws CouldNotCacheException Declared for callers; not thrown by this implementation
     */
	public void cache(Ad ad) throws CouldNotCacheException {
	    if (Thread.currentThread().getId() == Looper.getMainLooper().getThread().getId()) {
	        throw new IllegalThreadStateException(
	                "Caching should not be initiated on the UI thread. " +
	                "Please use an asynchronous task for this.");
	    }
		List<String> uris = ad.getResourcesURLS();
		
		if (uris == null || uris.isEmpty()) {
		    LOGGER.w("There is no resource to be cached for Ad: " + ad.getResourcesPath());
		    if (uris == null) {
		        return;
		    }
		}
		
		HttpRequester httpRequester = new HttpRequester();
		for (String uri: uris) {
		    LOGGER.v("Downloading: " + uri);
            try {
                String localUri = httpRequester.downloadFile(uri, ad.getResourcesPath());
                LOGGER.v("Resource downloaded with success to: " + localUri);
                Resource resource = new Resource(ad.getId(), uri, localUri);
                PersistenceClient.getResourceDAO().add(resource);
            } catch (Exception e) {
                /*
                 * Flagging the ad as offline disabled so it's not fetched for
                 * offline display
                 */
                LOGGER.w("Could not download resource: " + uri + ", " + e.getMessage());
                ad.setAllowOfflineDisplay(false);
            }
            
        }
	}	
}
