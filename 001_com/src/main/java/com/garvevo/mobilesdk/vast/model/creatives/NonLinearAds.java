/*
 * Groups the non-linear creatives of one ad with their shared tracking events and an optional
 * NonLinearConfiguration; both lists start empty and the configuration stays null until it is set.
 */
package com.garvevo.mobilesdk.vast.model.creatives;

import com.garvevo.mobilesdk.vast.NonLinearConfiguration;

import java.util.ArrayList;
import java.util.List;

public class NonLinearAds extends Creative {

    private List<TrackingEvent> trackingEvents;
    private List<NonLinear> nonLinears;

    private NonLinearConfiguration nonLinearConfig;

    public NonLinearAds() {
        trackingEvents = new ArrayList<TrackingEvent>();
        nonLinears = new ArrayList<NonLinear>();
    }
    
    public NonLinearConfiguration getNonLinearConfig() {
        return nonLinearConfig;
    }

    public List<NonLinear> getNonLinears() {
        return nonLinears;
    }

    public List<TrackingEvent> getTrackingEvents() {
        return trackingEvents;
    }

    public void setNonLinearConfig(NonLinearConfiguration nonLinearConfig) {
        this.nonLinearConfig = nonLinearConfig;
    }

    /**
     * Stores the caller's list itself, so later changes to that list show through getNonLinears.
     */
    public void setNonLinears(List<NonLinear> nonLinears) {
        this.nonLinears = nonLinears;
    }

    public void setTrackingEvents(List<TrackingEvent> trackingEvents) {
        this.trackingEvents = trackingEvents;
    }

}
