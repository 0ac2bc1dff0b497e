/*
 * A static registry that hands out VAST reporters, all of which share one pool of three threads.
 * The error reporters are single shared objects. Impression, tracking-event and click reporters
 * are created on first request and cached by the UUID of the ad, non-linear or companion they
 * serve, so later requests get the same object and its state. removeReportersForAd drops the three
 * entries keyed by an ad's UUID.
 */
package com.garvevo.mobilesdk.publisher.vast.reporting;

import com.garvevo.mobilesdk.publisher.offlinetracking.OfflineTrackingService;
import com.garvevo.mobilesdk.publisher.vast.controller.UniqueVideoURLEventReporter;
import com.garvevo.mobilesdk.publisher.vast.model.Ad;
import com.garvevo.mobilesdk.publisher.vast.model.creatives.Companion;
import com.garvevo.mobilesdk.publisher.vast.model.creatives.NonLinear;

import java.util.HashMap;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class VastReporters {

    /**
     * Tasks from every reporter built here share these three threads, and further tasks wait in
     * the pool's queue.
     */
    private static final ExecutorService THREAD_POOL_FOR_REPORTERS = Executors.newFixedThreadPool(3);

    private static VastErrorReporter errorReporterForOffline = null;

    /**
     * This reporter is built without an offline tracking service, so a failed error request is
     * only logged.
     */
    private static VastErrorReporter errorReporterForOnline = new VastErrorReporter(THREAD_POOL_FOR_REPORTERS);

    /**
     * The same instance must be reused because TrackingEventReporter remembers which events it has
     * already sent, and a new instance would send them again.
     */
    private static final HashMap<UUID, TrackingEventReporter> trackingEventReporters = new HashMap<UUID, TrackingEventReporter>();

    private static final HashMap<UUID, ImpressionReporter> impressionReporters = new HashMap<UUID, ImpressionReporter>();

    private static final HashMap<UUID, LinearClickEventReporter> linearClickEventReporters = new HashMap<UUID, LinearClickEventReporter>();

    private static final HashMap<UUID, NonLinearClickEventReporter> nonLinearClickEventReporters = new HashMap<UUID, NonLinearClickEventReporter>();

    private static final HashMap<UUID, CompanionClickEventReporter> companionClickEventReporters = new HashMap<UUID, CompanionClickEventReporter>();

    private VastReporters() {}

    public static VastErrorReporter getOnlineErrorReporterForAds() {
        return errorReporterForOnline;
    }

    public static VastErrorReporter getOfflineErrorReporterForAds (OfflineTrackingService offlineTrackingService) {
        // Only the first call creates this reporter, so the service passed then is the one kept
        // and later arguments are ignored.
        if (errorReporterForOffline == null) {
            errorReporterForOffline = new VastErrorReporter(THREAD_POOL_FOR_REPORTERS, offlineTrackingService);
        }
        return errorReporterForOffline;
    }

    /**
     * Get the linear click event reporter for the given ad, creating one if none exists.
     * @param ad the ad that is being played.
     */
    public static LinearClickEventReporter getLinearClickEventReporter(Ad ad, OfflineTrackingService offlineTrackingService) {
        // A lookup followed by creation on a miss, so at most one reporter is stored per ad UUID.
        // A cached reporter keeps the service it was built with.
        LinearClickEventReporter linearClickEventReporter = linearClickEventReporters.get(ad.getUuid());

        if (linearClickEventReporter == null) {
            linearClickEventReporter = new LinearClickEventReporter(ad, offlineTrackingService);
            linearClickEventReporters.put(ad.getUuid(), linearClickEventReporter);
        }

        return linearClickEventReporter;
    }

    private static void removeLinearClickEventReporterForAd(Ad ad) {
        linearClickEventReporters.remove(ad.getUuid());
    }

    /**
     * Get the tracking event reporter for the given ad, creating one if none exists.
     * @param ad the ad that is being played.
     */
    public static TrackingEventReporter getTrackingEventReporterForAd(Ad ad, OfflineTrackingService offlineTrackingService) {
        TrackingEventReporter trackingEventReporter = trackingEventReporters.get(ad.getUuid());

        if (trackingEventReporter == null) {
            // The shared pool is given both to the new URL reporter and to the
            // TrackingEventReporter, which runs each tracking request as a task on it.
            trackingEventReporter = new TrackingEventReporter(new UniqueVideoURLEventReporter(THREAD_POOL_FOR_REPORTERS, offlineTrackingService), THREAD_POOL_FOR_REPORTERS);
            trackingEventReporters.put(ad.getUuid(), trackingEventReporter);
        }

        return trackingEventReporter;
    }

    private static void removeTrackingEventReporterForAd(Ad ad) {
        trackingEventReporters.remove(ad.getUuid());
    }

    /**
     * Get the non-linear click event reporter for the given non-linear ad, creating one if none exists.
     * @param nonLinear the non-linear ad that is being played.
     */
    public static NonLinearClickEventReporter getNonLinearClickEventReporter(NonLinear nonLinear, OfflineTrackingService offlineTrackingService) {
        // This map is keyed by the non-linear's own UUID, so removeReportersForAd does not clear
        // it.
        NonLinearClickEventReporter nonLinearClickEventReporter = nonLinearClickEventReporters.get(nonLinear.getUuid());

        if (nonLinearClickEventReporter == null) {
            nonLinearClickEventReporter = new NonLinearClickEventReporter(nonLinear, offlineTrackingService);
            nonLinearClickEventReporters.put(nonLinear.getUuid(), nonLinearClickEventReporter);
        }

        return nonLinearClickEventReporter;
    }

    /**
     * Get the companion click event reporter for the given companion, creating one if none exists.
     * @param companion the companion that is being played.
     */
    public static CompanionClickEventReporter getCompanionClickEventReporter(Companion companion, OfflineTrackingService offlineTrackingService) {
        // This map is keyed by the companion's own UUID, so removeReportersForAd does not clear
        // it.
        CompanionClickEventReporter companionClickEventReporter = companionClickEventReporters.get(companion.getUuid());

        if (companionClickEventReporter == null) {
            companionClickEventReporter = new CompanionClickEventReporter(companion, offlineTrackingService);
            companionClickEventReporters.put(companion.getUuid(), companionClickEventReporter);
        }

        return companionClickEventReporter;
    }

    /**
     * Get the impression reporter for the given ad, creating one if none exists.
     * @param ad the ad that is being played.
     */
    public static ImpressionReporter getImpressionReporterForAd(Ad ad, OfflineTrackingService offlineTrackingService) {
        ImpressionReporter impressionReporter = impressionReporters.get(ad.getUuid());

        if (impressionReporter == null) {
            impressionReporter = new ImpressionReporter(ad, offlineTrackingService);
            impressionReporters.put(ad.getUuid(), impressionReporter);
        }

        return impressionReporter;
    }

    /**
     * This reporter is not cached: each call returns a new one, built on the shared pool.
     */
    public static UniqueVideoURLEventReporter getUrlEventReporter (OfflineTrackingService offlineTrackingService) {
        return new UniqueVideoURLEventReporter(THREAD_POOL_FOR_REPORTERS, offlineTrackingService);
    }

    private static void removeImpressionReporterForAd(Ad ad) {
        impressionReporters.remove(ad.getUuid());
    }

    /**
     * After this call, a request for the same ad UUID builds new reporters, so tracking events
     * that were already sent can be sent again.
     */
    public static void removeReportersForAd(Ad ad) {
        removeTrackingEventReporterForAd(ad);
        removeImpressionReporterForAd(ad);
        removeLinearClickEventReporterForAd(ad);
    }

}
