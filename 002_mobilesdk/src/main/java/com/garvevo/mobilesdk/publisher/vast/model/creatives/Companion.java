/*
 * A companion model that adds a click-through URI, alt text and its own tracking events to the
 * NonLinearBase fields.
 */
package com.garvevo.mobilesdk.publisher.vast.model.creatives;

import java.util.ArrayList;

public class Companion extends NonLinearBase {

    private String companionClickThrough;
    private String altText;
    /**
     * Starts empty rather than null, so callers can add events through the getter without setting
     * a list first.
     */
    private ArrayList<TrackingEvent> trackingEvents = new ArrayList<TrackingEvent>();
    
    public String getCompanionClickThrough() {
        return companionClickThrough;
    }
    public void setCompanionClickThrough(String companionClickThrough) {
        this.companionClickThrough = companionClickThrough;
    }
    public String getAltText() {
        return altText;
    }
    public void setAltText(String altText) {
        this.altText = altText;
    }
    public ArrayList<TrackingEvent> getTrackingEvents() {
        // Returns the live list, so any changes a caller makes show up in this object.
        return trackingEvents;
    }
    public void setTrackingEvents(ArrayList<TrackingEvent> trackingEvents) {
        this.trackingEvents = trackingEvents;
    }
    
    @Override
    public String toString() {
        // Inherited fields are left out.
        return "Companion [companionClickThrough=" + companionClickThrough + ", altText=" + altText + ", trackingEvents=" + trackingEvents + "]";
    }
}
