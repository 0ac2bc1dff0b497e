/*
 * Sends the click-tracking URLs of an ad's linear creative when the video is clicked. The
 * constructor finds the Linear creative once and keeps it. Each reportClickEvent call then reads
 * that creative's VideoClicks, expands the macros in each URL with the given playback position and
 * asset URI, and passes the URL to the reporter. VastReporters caches one instance per ad UUID,
 * and removeReportersForAd drops it.
 */
package com.garvevo.mobilesdk.publisher.vast.reporting;

import com.garvevo.mobilesdk.publisher.offlinetracking.OfflineTrackingService;
import com.garvevo.mobilesdk.publisher.vast.controller.UniqueVideoURLEventReporter;
import com.garvevo.mobilesdk.publisher.vast.model.Ad;
import com.garvevo.mobilesdk.publisher.vast.model.creatives.Creative;
import com.garvevo.mobilesdk.publisher.vast.model.creatives.Linear;
import com.garvevo.mobilesdk.publisher.vast.model.creatives.VideoClicks;

public class LinearClickEventReporter {

    private UniqueVideoURLEventReporter eventReporter;

    private Linear linear;

    LinearClickEventReporter(Ad ad, OfflineTrackingService offlineTrackingService) {
        this.eventReporter = VastReporters.getUrlEventReporter(offlineTrackingService);

        // Every creative is scanned, so if several are Linear, the last one in the list is the one
        // kept.
        for (Creative creative : ad.getInLine().getCreatives()) {
            if (creative instanceof Linear) {
                this.linear = (Linear) creative;
            }
        }
    }

    public void reportClickEvent(Integer progress, String assetUri) {
        VideoClicks videoClicks = linear.getVideoClicks();

        // When the creative has no VideoClicks element, no click is reported.
        if (videoClicks != null) {
            for (VideoClicks.VideoClick click : videoClicks.getClickTrackings()) {
                String currentLink = click.getUri();
                String processedUrl = VastMacro.applyMacros(currentLink, null, progress, assetUri);
                eventReporter.reportEventAsynchronously(processedUrl, "LinearVideoClick");
            }
        }
    }

}
