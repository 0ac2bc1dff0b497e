/*
 * A creative that holds its own tracking events, its non-linear items and an optional
 * configuration. Both lists start empty and non-null, and each getter returns the same list object
 * it stores.
 */
package com.garvevo.mobilesdk.publisher.vast.model.creatives;

import com.garvevo.mobilesdk.publisher.vast.NonLinearConfiguration;

import java.util.ArrayList;
import java.util.List;

public class NonLinearAds extends Creative {
    private List<TrackingEvent> trackingEvents = new ArrayList<TrackingEvent>();
    private List<NonLinear> nonLinears = new ArrayList<NonLinear>();
    /**
     * Stays null until it is set.
     */
    private NonLinearConfiguration nonLinearConfig;
   
    public NonLinearConfiguration getNonLinearConfig() {
        return nonLinearConfig;
    }


    public void setNonLinearConfig(NonLinearConfiguration nonLinearConfig) {
        this.nonLinearConfig = nonLinearConfig;
    }

    public List<TrackingEvent> getTrackingEvents() {
        return trackingEvents;
    }

    public void setTrackingEvents(List<TrackingEvent> trackingEvents) {
        // Replaces the list reference, so a null argument makes later getter calls return null.
        this.trackingEvents = trackingEvents;
    }

    public List<NonLinear> getNonLinears() {
        return nonLinears;
    }

    public void setNonLinears(List<NonLinear> nonLinears) {
        this.nonLinears = nonLinears;
    }

    @Override
    public String toString() {
        // Includes the inherited id, sequence and adId.
        return "NonLinearAds [trackingEvents=" + trackingEvents + ", nonLinears=" + nonLinears + ", nonLinearConfig=" + nonLinearConfig + ", id=" + id
                        + ", sequence=" + sequence + ", adId=" + adId + "]";
    }

   
}
