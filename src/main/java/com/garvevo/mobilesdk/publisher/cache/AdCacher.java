package com.garvevo.mobilesdk.publisher.cache;

import android.os.Looper;

import com.garvevo.mobilesdk.publisher.adprovider.net.request.http.FollowRedirectHttpRequest;
import com.garvevo.mobilesdk.publisher.log.SDKLogger;
import com.garvevo.mobilesdk.publisher.model.internal.Ad;
import com.garvevo.mobilesdk.publisher.model.internal.Resource;
import com.garvevo.mobilesdk.publisher.persistence.PersistenceClient;

import java.util.List;

/**
 * AdCacher is cacher class for {@link Ad}s downloaded resources.
 * 
 * 
 */
public class AdCacher {

    /**
     * Maximum Application Cache Size allowed in bytes. This is a global setting per Application.
     */
    public static final long MAX_APPLICATION_CACHE_SIZE_IN_BYTES = 1024L * 1024L * 10L;
    
    /**
     * Local logger instance for AdCacher class.
     */
    private static final SDKLogger LOGGER = SDKLogger.getInstance(AdCacher.class);

    /**
     * Downloads the resources of the given ad to its resources path and stores a resource record for each
     * downloaded file in the database. Must not be called from the UI thread.
     * 
     * @param ad
     *            {@link Ad} for which to cache the assets.
     * @throws CouldNotCacheException
     *             if an error occurs while caching.
     */
    public void cache(final Ad ad) throws CouldNotCacheException {

        // Making sure to disallow calls to this method from the UI thread of the app.
        long uiThreadId = Looper.getMainLooper().getThread().getId();
        // Thread ids are compared against the main looper's thread. The exception is unchecked, so
        // callers are not forced to declare it.
        if (Thread.currentThread().getId() == uiThreadId) {
            throw new IllegalThreadStateException("Caching should not be initiated on the UI thread."
                    + " Please use an asynchronous task for this.");
        }

        List<String> resourcesUrls = ad.getResourcesURLS();

        // A null or empty list returns early without changing the ad's offline display flag.
        if (resourcesUrls == null || resourcesUrls.isEmpty()) {
            LOGGER.w("There is no resource to be cached for Ad: " + ad.getResourcesPath());
            return;
        }

        for (String resourceUrl : resourcesUrls) {
            LOGGER.v("Downloading: " + resourceUrl);

            String localPath = null;
            // One failed resource does not stop the loop, but the ad is marked unable to display
            // offline and gets no resource record for that URL.
            try {
                // try to follow any redirection that is specified on the
                // resource URL.
                FollowRedirectHttpRequest httpRequester = new FollowRedirectHttpRequest(resourceUrl);
                
                localPath = httpRequester.downloadFile(ad.getResourcesPath());
                LOGGER.v("Resource downloaded with success to: " + localPath);

                Resource r = new Resource(ad.getId(), resourceUrl, localPath);
                // The record is stored only after the download succeeded, so each record points to
                // an existing local file.
                PersistenceClient.getResourceDAO().add(r);
            } catch (Exception e) {
                LOGGER.w("Could not download resource: " + resourceUrl + ", " + e.getMessage());
                ad.setAllowOfflineDisplay(false);
            }
        }
    }
}
