package com.garvevo.mobilesdk.publisher.vast.reporting;

import com.garvevo.mobilesdk.publisher.log.SDKLogger;
import com.garvevo.mobilesdk.publisher.threading.SafeRunnable;
import com.garvevo.mobilesdk.publisher.vast.controller.UniqueVideoURLEventReporter;
import com.garvevo.mobilesdk.publisher.vast.model.creatives.Companion;
import com.garvevo.mobilesdk.publisher.vast.model.creatives.Linear;
import com.garvevo.mobilesdk.publisher.vast.model.creatives.NonLinearAds;
import com.garvevo.mobilesdk.publisher.vast.model.creatives.TrackingEvent;
import com.garvevo.mobilesdk.publisher.vast.model.creatives.TrackingEventType;

import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;

/**
 * Reports each matching tracking event at most once per instance. VastReporters keeps one instance
 * per ad UUID, so asking again for an already sent event sends nothing.
 */
public class TrackingEventReporter {

    /**
     * Keys of the parameter map. Both are required for progress events. Neither is read for any
     * other type.
     */
    public enum TrackingEventParams {
        PROGRESS_VALUE,
        PROGRESS_VALUE_IS_PERCENTAGE
    }

    private static final SDKLogger LOGGER = SDKLogger.getInstance(TrackingEventReporter.class);

    private ExecutorService reporterPool;

    private UniqueVideoURLEventReporter videoEventReporter;

    /**
     * Holds the model's own TrackingEvent objects once they have been queued. contains() relies on
     * TrackingEvent's equals and hashCode.
     */
    private HashSet<TrackingEvent> reportedTrackingEvents = new HashSet<TrackingEvent>();

    TrackingEventReporter(UniqueVideoURLEventReporter videoEventReporter, ExecutorService reporterPool) {
        this.reporterPool = reporterPool;
        this.videoEventReporter = videoEventReporter;
    }

    /**
     * Builds a probe event with only a type and, for progress, an offset and percentage flag. The
     * URI stays unset because matching ignores URIs.
     */
    private TrackingEvent getTrackingEventFromParameters(TrackingEventType trackingEventType, Map<TrackingEventParams, Object> trackingEventParams) {
        TrackingEvent trackingEvent = new TrackingEvent();
        trackingEvent.setEventType(trackingEventType);

        switch (trackingEventType) {
            case progress:
                Long progressValue = null;
                Boolean isPercentage = null;

                // With a null map, a progress probe keeps whatever offset a new TrackingEvent has
                // instead of failing.
                if (TrackingEventType.progress.equals(trackingEventType) && trackingEventParams != null) {
                    try{
                        // PROGRESS_VALUE must be a Long. An autoboxed int becomes an Integer, the
                        // cast throws ClassCastException, and that is rethrown as
                        // IllegalArgumentException. For example, put(PROGRESS_VALUE, 5) fails
                        // while 5L works.
                        progressValue = (Long) trackingEventParams.get(TrackingEventParams.PROGRESS_VALUE);
                        isPercentage = (Boolean) trackingEventParams.get(TrackingEventParams.PROGRESS_VALUE_IS_PERCENTAGE);
                    }
                    catch (ClassCastException e) {
                        throw new IllegalArgumentException("The parameters are invalid or missing.", e);
                    }

                    // A missing key reads as null and is rejected too, so both keys are mandatory
                    // for progress.
                    if (progressValue != null && isPercentage != null) {
                        trackingEvent.setOffset(progressValue);
                        trackingEvent.setOffsetIsPercentage(isPercentage);
                    } else {
                        throw new IllegalArgumentException("The parameters are invalid or missing.");
                    }
                }
                break;
            default:
                break;
        }

        return trackingEvent;
    }

    /**
     * Finds the tracking event matching the given parameters if it exists and reports it.
     * An IllegalArgumentException is thrown if the required parameters are missing or invalid.
     *
     * @param linear the linear containing tracking events
     * @param trackingEventType the type of the tracking event to be reported
     * @param trackingEventParams additional parameters used for identifying the event to be reported (specific parameters are listed in the valid values for the map)
     *                            <ul>
     *                                <li>{@link TrackingEventParams#PROGRESS_VALUE} - the time of the progress event
     *                                <li>{@link TrackingEventParams#PROGRESS_VALUE_IS_PERCENTAGE} - whether the progress is specified as percentage</li>
     *                            </ul>
     * @param progress current media playback position
     * @param assetUri the currently played assetUri url, if applicable
     * @return true if an event was found and reported and false otherwise
     */
    public boolean reportTrackingEvent(Linear linear, TrackingEventType trackingEventType, Map<TrackingEventParams, Object> trackingEventParams, Integer progress, String assetUri) {
        List<TrackingEvent> trackingEvents = linear.getTrackingEvents();
        // The probe is built regardless of the tracking list, so invalid parameters throw even
        // when the linear has no tracking events.
        TrackingEvent eventToBeReported = getTrackingEventFromParameters(trackingEventType, trackingEventParams);

        return reportTrackingEvent(trackingEvents, eventToBeReported, progress, assetUri);
    }

    /**
     * Finds the tracking event matching the given parameters if it exists and reports it.
     * An IllegalArgumentException is thrown if the required parameters are missing or invalid.
     *
     * @param nonLinearAds the ad containing tracking events
     * @param trackingEventType the type of the tracking event to be reported
     * @param trackingEventParams additional parameters used for identifying the event to be reported (specific parameters are listed in the valid values for the map)
     *                            <ul>
     *                                <li>{@link TrackingEventParams#PROGRESS_VALUE} - the time of the progress event
     *                                <li>{@link TrackingEventParams#PROGRESS_VALUE_IS_PERCENTAGE} - whether the progress is specified as percentage</li>
     *                            </ul>
     * @return true if an event was found and reported and false otherwise
     */
    public boolean reportTrackingEvent(NonLinearAds nonLinearAds, TrackingEventType trackingEventType, HashMap<TrackingEventParams, Object> trackingEventParams) {
        List<TrackingEvent> trackingEvents = nonLinearAds.getTrackingEvents();
        TrackingEvent eventToBeReported = getTrackingEventFromParameters(trackingEventType, trackingEventParams);

        // Non-linear events carry no playhead or asset URI, so those macros become empty.
        return reportTrackingEvent(trackingEvents, eventToBeReported, null, null);
    }

    /**
     * Finds the tracking event matching the given parameters if it exists and reports it.
     * An IllegalArgumentException is thrown if the required parameters are missing or invalid.
     *
     * @param companion the companion containing tracking events
     * @param trackingEventType the type of the tracking event to be reported
     * @param trackingEventParams additional parameters used for identifying the event to be reported (specific parameters are listed in the valid values for the map)
     *                            <ul>
     *                                <li>{@link TrackingEventParams#PROGRESS_VALUE} - the time of the progress event
     *                                <li>{@link TrackingEventParams#PROGRESS_VALUE_IS_PERCENTAGE} - whether the progress is specified as percentage</li>
     *                            </ul>
     * @return true if an event was found and reported and false otherwise
     */
    public boolean reportTrackingEvent(Companion companion, TrackingEventType trackingEventType, HashMap<TrackingEventParams, Object> trackingEventParams) {
        List<TrackingEvent> trackingEvents = companion.getTrackingEvents();
        TrackingEvent eventToBeReported = getTrackingEventFromParameters(trackingEventType, trackingEventParams);

        // Companion events carry no playhead or asset URI, so those macros become empty.
        return reportTrackingEvent(trackingEvents, eventToBeReported, null, null);
    }

    /**
     * Reports every entry that matches the probe, not only the first, and skips entries already
     * sent. Returns true only if this call queued at least one URL.
     */
    private boolean reportTrackingEvent(List<TrackingEvent> trackingEvents, TrackingEvent eventToBeReported, Integer progress, String assetUri) {
        boolean trackingEventReported = false;

        if (trackingEvents != null) {
            for(TrackingEvent trackingEvent : trackingEvents) {
                // Matching compares type, offset and percentage flag and ignores the URI. Two
                // entries that differ only by URL are therefore both sent.
                if (compareTrackingEventsAndIgnoreURIs.compare(eventToBeReported, trackingEvent) == 0 && !reportedTrackingEvents.contains(trackingEvent)) {
                    LOGGER.d("Reporting tracking event: " + trackingEvent.toString());
                    String currentLink = trackingEvent.getUri();
                    // Macros are resolved at report time, so the cache-busting value and playhead
                    // are fresh for each send.
                    String processedUrl = VastMacro.applyMacros(currentLink, null, progress, assetUri);
                    reportTrackingEvent(processedUrl);
                    // The event is marked as reported once its request is queued, before it has
                    // run. This class never retries it.
                    reportedTrackingEvents.add(trackingEvent);
                    trackingEventReported = true;
                }
            }
        }

        return trackingEventReported;
    }

    private void reportTrackingEvent(final String url) {
        // The send runs on the shared pool, not on the caller's thread.
        reporterPool.execute(new SafeRunnable() {
            @Override
            public void safeRun() {
                videoEventReporter.reportEvent(url, "Tracking event");
            }
        });
    }

    /**
     * Returns 0 for a match and 1 otherwise. It only supports equality tests and cannot order
     * events. lhs is always the probe, whose type is set.
     */
    private Comparator<TrackingEvent> compareTrackingEventsAndIgnoreURIs = new Comparator<TrackingEvent>() {
        @Override
        public int compare(TrackingEvent lhs, TrackingEvent rhs) {
            return lhs.getEventType().equals(rhs.getEventType())
                    && lhs.getOffset() == rhs.getOffset()
                    && lhs.isOffsetPercentage() == rhs.isOffsetPercentage()
                    ? 0 : 1;
        }
    };
}
