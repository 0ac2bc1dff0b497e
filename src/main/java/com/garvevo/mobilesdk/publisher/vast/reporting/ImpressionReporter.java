/*
 * Sends every impression URL of an ad's inline element. Each URL has its macros expanded with the
 * current playback position and asset URI, then goes to a URL event reporter for asynchronous
 * delivery. VastReporters keeps one instance per ad UUID.
 */
package com.garvevo.mobilesdk.publisher.vast.reporting;

import com.garvevo.mobilesdk.publisher.offlinetracking.OfflineTrackingService;
import com.garvevo.mobilesdk.publisher.vast.controller.UniqueVideoURLEventReporter;
import com.garvevo.mobilesdk.publisher.vast.model.Ad;
import com.garvevo.mobilesdk.publisher.vast.model.Impression;

import java.util.List;

public class ImpressionReporter {

    private Ad ad;

    private UniqueVideoURLEventReporter eventReporter;

    ImpressionReporter(Ad ad, OfflineTrackingService offlineTrackingService) {
        this.ad = ad;
        this.eventReporter = VastReporters.getUrlEventReporter(offlineTrackingService);
    }

    public void reportImpression(Integer progress, String assetUri) {
        List<Impression> impressions = ad.getInLine().getImpressions();

        // This class keeps no record of earlier calls, so each call passes every impression URL to
        // the reporter again.
        for (Impression impression : impressions) {
            String currentLink = impression.getUrl();
            // Progress fills [CONTENTPLAYHEAD] and assetUri fills [ASSETURI], while [ERRORCODE] is
            // left empty.
            String processedUrl = VastMacro.applyMacros(currentLink, null, progress, assetUri);
            eventReporter.reportEventAsynchronously(processedUrl, "LinearImpression");
        }
    }

}
