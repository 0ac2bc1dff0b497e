package com.garvevo.mobilesdk.publisher.vast.reporting;

import com.garvevo.mobilesdk.publisher.adprovider.net.request.http.FollowRedirectHttpRequest;
import com.garvevo.mobilesdk.publisher.adprovider.net.request.http.HttpResponse;
import com.garvevo.mobilesdk.publisher.log.SDKLogger;
import com.garvevo.mobilesdk.publisher.offlinetracking.OfflineTrackingService;
import com.garvevo.mobilesdk.publisher.vast.model.InLine;
import com.garvevo.mobilesdk.publisher.vast.model.VastResponse;
import com.garvevo.mobilesdk.publisher.vast.model.Wrapper;

import java.util.concurrent.ExecutorService;

/**
 * Sends VAST error URLs on the given pool, with [ERRORCODE] replaced by the error type's numeric
 * code.
 */
public class VastErrorReporter implements OfflineErrorReporter {

    private static final SDKLogger LOGGER = SDKLogger.getInstance(VastErrorReporter.class);

    private ExecutorService requestThreadPool;

    private OfflineTrackingService offlineTrackingService;

    /**
     * Without an offline tracking service, a failed error request is only logged and then dropped.
     */
    VastErrorReporter(ExecutorService requestThreadPool) {
        this.requestThreadPool = requestThreadPool;
    }

    VastErrorReporter(ExecutorService requestThreadPool, OfflineTrackingService offlineTrackingService) {
        this.requestThreadPool = requestThreadPool;
        this.offlineTrackingService = offlineTrackingService;
    }

    /**
     * Reports the error of the given type to the links specified in the ad's <Error> nodes.
     * @param vastResponse the matching vast response object
     * @param errorType the type of the error that occurred
     */
    public void reportErrorForVastResponse(VastResponse vastResponse, VastErrorType errorType) {
        // vastResponse and its error list must be non-null. This variant has no null check, unlike
        // the inline and wrapper variants.
        for (String currentErrorLink : vastResponse.getErrors()) {
            String processedUrl = VastMacro.applyMacros(currentErrorLink, errorType.getErrorCode(), null, null);
            deliverError(processedUrl);
        }
    }

    /**
     * Reports the error of the given type to the links specified in the inline's <Error> nodes.
     * @param inline the matching inline object
     * @param errorType the type of the error that occurred
     * @param progress current media playback position
     * @param assetUri the currently played assetUri if applicable
     */
    public void reportErrorForInline(InLine inline, VastErrorType errorType, Integer progress, String assetUri) {
        // A null inline is ignored so callers can pass an absent one. A present inline must still
        // have a non-null error list.
        if (inline == null){
            return;
        }

        for (String currentErrorLink : inline.getErrors()) {
            String processedUrl = VastMacro.applyMacros(currentErrorLink, errorType.getErrorCode(), progress, assetUri);
            deliverError(processedUrl);
        }
    }

    /**
     * Reports the error of the given type to the links specified in the inline's <Error> nodes.
     * @param inline the matching inline object
     * @param errorType the type of the error that occurred
     */
    public void reportErrorForInline(InLine inline, VastErrorType errorType) {
        reportErrorForInline(inline, errorType, null, null);
    }

    /**
     * Reports the error of the given type to the links specified in the wrapper's <Error> nodes.
     * @param wrapper the matching wrapper object
     * @param errorType the type of the error that occurred
     */
    public void reportErrorForWrapper(Wrapper wrapper, VastErrorType errorType) {
        // A null wrapper is ignored. A present wrapper must have a non-null error list.
        if (wrapper == null){
            return;
        }
        for (String currentErrorLink : wrapper.getErrors()) {
            String processedUrl = VastMacro.applyMacros(currentErrorLink, errorType.getErrorCode(), null, null);
            deliverError(processedUrl);
        }
    }

    /**
     * Each URL is requested once on a pool thread, following redirects.
     */
    private void deliverError(final String errorUrl) {
        requestThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    FollowRedirectHttpRequest httpRequester = new FollowRedirectHttpRequest(errorUrl);
                    HttpResponse response = httpRequester.performHttpGet(null);
                    // A non-success HTTP status is only logged and never reaches offline tracking.
                    if (response.isSuccessful()) {
                        LOGGER.d("Event reported successfully at URL: " + errorUrl);
                    } else {
                        LOGGER.d("Request failed: " + response.getResponseCode());
                    }
                } catch (Exception ex) {
                    // Only an exception, such as a connection failure, stores the URL with the
                    // offline service, and only if one was given.
                    LOGGER.d("Request failed for URL: " + errorUrl);
                    if (offlineTrackingService != null) {
                        offlineTrackingService.trackURL(errorUrl);
                    }
                }
            }
        });
    }
}
