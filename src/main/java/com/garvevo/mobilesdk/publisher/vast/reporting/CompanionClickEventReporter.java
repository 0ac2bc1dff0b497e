/*
 * Sends the click-tracking URLs of one companion ad when it is clicked. Each URL has its macros
 * expanded by VastMacro and is then passed to a URL event reporter for asynchronous delivery.
 * VastReporters caches one instance per companion UUID.
 */
package com.garvevo.mobilesdk.publisher.vast.reporting;

import com.garvevo.mobilesdk.publisher.offlinetracking.OfflineTrackingService;
import com.garvevo.mobilesdk.publisher.vast.controller.UniqueVideoURLEventReporter;
import com.garvevo.mobilesdk.publisher.vast.model.creatives.Companion;

import java.util.List;

public class CompanionClickEventReporter {

    private UniqueVideoURLEventReporter eventReporter;

    private Companion companion;

    CompanionClickEventReporter(Companion companion, OfflineTrackingService offlineTrackingService) {
        this.eventReporter = VastReporters.getUrlEventReporter(offlineTrackingService);
        this.companion = companion;
    }

    public void reportClickEvent() {
        List<String> videoClicks = companion.getCompanionClickTrackings();

        // When the companion has no click-tracking list, the click is not reported at all.
        if (videoClicks != null) {
            for (String currentLink : videoClicks) {
                // No error code, playhead or asset URI is known here, so those macros become empty
                // strings and only the cache-busting digits get a real value.
                String processedUrl = VastMacro.applyMacros(currentLink, null, null, null);
                eventReporter.reportEventAsynchronously(processedUrl, "CompanionVideoClick");
            }
        }
    }

}
