/*
 * Sends the click-tracking URLs of one non-linear ad when it is clicked. Each URL has its macros
 * expanded and is passed to a URL event reporter for asynchronous delivery. VastReporters caches
 * one instance per non-linear UUID.
 */
package com.garvevo.mobilesdk.publisher.vast.reporting;

import com.garvevo.mobilesdk.publisher.offlinetracking.OfflineTrackingService;
import com.garvevo.mobilesdk.publisher.vast.controller.UniqueVideoURLEventReporter;
import com.garvevo.mobilesdk.publisher.vast.model.creatives.NonLinear;

import java.util.List;

public class NonLinearClickEventReporter {

    private UniqueVideoURLEventReporter eventReporter;

    private NonLinear nonLinear;

    NonLinearClickEventReporter(NonLinear nonLinear, OfflineTrackingService offlineTrackingService) {
        this.eventReporter = VastReporters.getUrlEventReporter(offlineTrackingService);
        this.nonLinear = nonLinear;
    }

    public void reportClickEvent() {
        List<String> videoClicks = nonLinear.getNonLinearClickTrackings();

        // When the non-linear has no click-tracking list, nothing is sent.
        if (videoClicks != null) {
            for (String currentLink : videoClicks) {
                // Error code, playhead and asset URI are all null here, so those macros are
                // replaced by empty strings.
                String processedUrl = VastMacro.applyMacros(currentLink, null, null, null);
                eventReporter.reportEventAsynchronously(processedUrl, "NonLinearVideoClick");
            }
        }
    }

}
