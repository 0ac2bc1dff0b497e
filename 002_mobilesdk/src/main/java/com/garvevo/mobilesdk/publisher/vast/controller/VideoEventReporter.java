package com.garvevo.mobilesdk.publisher.vast.controller;

import com.garvevo.mobilesdk.commons.log.SDKLogger;
import com.garvevo.mobilesdk.publisher.adprovider.net.request.http.HttpRequester;
import com.garvevo.mobilesdk.publisher.adprovider.net.request.http.HttpRequesterException;

import java.util.HashSet;
import java.util.Set;

/**
 * This class is responsible for launching requests to external tracking urls.
 */
public class VideoEventReporter {

    private static final SDKLogger LOGGER = SDKLogger.getInstance(VideoEventReporter.class);

    // set of reported tracking links.
    private Set<String> reportedLinks = new HashSet<String>();

    /**
     * Method for reporting VAST event to specified link. Each link is reported only once.
     * 
     * @param link - link to report.
     * @param eventTag - a name of reported event - e.g "Click Tracking".
     */
    public void reportEvent(String link, String eventTag) {
        // The link is recorded before the request, so a failed request is never retried. Each
        // distinct link string fires at most once for the life of this reporter.
        if (!reportedLinks.contains(link)) {
            reportedLinks.add(link);
            try {
                launchHttpGetRequest(link);
                LOGGER.d(eventTag + " reported successfully at URL: " + link);
            } catch (Exception e) {
                LOGGER.e(eventTag + " reporting failed.", e);
            }
        }

    }

    void launchHttpGetRequest(String link) throws HttpRequesterException {
        HttpRequester requester = new HttpRequester();
        requester.performHttpGet(link, null);
    }
}
