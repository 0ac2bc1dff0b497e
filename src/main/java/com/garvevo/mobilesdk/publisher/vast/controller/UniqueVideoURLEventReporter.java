/*
 * Sends a tracking HTTP GET for a URL, either on the caller's thread or on a supplied executor,
 * and requests each distinct URL at most once per instance. Any failure is logged, and the URL is
 * passed to the offline tracking service rather than being raised to the caller.
 */
package com.garvevo.mobilesdk.publisher.vast.controller;

import com.garvevo.mobilesdk.publisher.ErrorCause;
import com.garvevo.mobilesdk.publisher.adprovider.net.request.http.FollowRedirectHttpRequest;
import com.garvevo.mobilesdk.publisher.adprovider.net.request.http.HttpRequesterException;
import com.garvevo.mobilesdk.publisher.log.SDKLogger;
import com.garvevo.mobilesdk.publisher.offlinetracking.OfflineTrackingService;
import com.garvevo.mobilesdk.publisher.threading.SafeRunnable;

import java.net.MalformedURLException;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;

/**
 * This helper class maintains a URL link status and reports their events.<br>
 * It limits this feature to report the same URL only once per reporter instance.
 * 
 * 
 */
public class UniqueVideoURLEventReporter {
    
     private static final SDKLogger LOGGER = SDKLogger.getInstance(UniqueVideoURLEventReporter.class);

    private ExecutorService reporterPool;
    /**
     * URLs this instance has already attempted, whether or not the request succeeded.
     */
    private Set<String> reportedLinks;
    private OfflineTrackingService offlineTrackingService;

    public UniqueVideoURLEventReporter(final ExecutorService reporterPool, final OfflineTrackingService offlineTrackingService) {
        this.reporterPool = reporterPool;
        reportedLinks = new HashSet<String>();
        this.offlineTrackingService = offlineTrackingService;
    }

    /**
     * Launches an asynchronous unique HTTP request.
     * 
     * @param url
     */
    public void reportEventAsynchronously(String url, final String eventName) {
        final String eventURL = url;
        // The URL is copied into a final local so the anonymous SafeRunnable can capture it. The
        // request then runs on a pool thread, and this method returns at once.
        reporterPool.execute(new SafeRunnable() {
            @Override
            public void safeRun() {
                reportEvent(eventURL, eventName);
            }
        });
    }

    public void reportEvent(final String url, String eventName) {
        if (!reportedLinks.contains(url)) {
            // The URL is recorded before the request is made, so a URL whose request fails is not
            // requested again by this instance. Its only follow-up is the offline tracking below.
            reportedLinks.add(url);

            try {
                launchHttpGetRequest(url);
                LOGGER.d(eventName + " reported successfully at URL: " + url);
            } catch (Exception e) {
                LOGGER.e(eventName + " reporting failed. Event saved for offline reporting.", e);
                offlineTrackingService.trackURL(url);
            }
        }
    }

    void launchHttpGetRequest(final String url) throws HttpRequesterException {
        FollowRedirectHttpRequest requester;
        try {
            requester = new FollowRedirectHttpRequest(url);
            // Only whether the GET throws matters here, because no response is read.
            requester.performHttpGet(null);
        } catch (MalformedURLException e) {
            // Turns a malformed URL into the checked exception this method declares, with cause
            // UNDEFINED, so callers deal with a single exception type.
            throw new HttpRequesterException(ErrorCause.UNDEFINED, e);
        }
    }
}
