/*
 * Pairs a tracking event type with the URI string to call for it; both fields stay null until
 * their setters run.
 */
package com.garvevo.mobilesdk.vast.model.creatives;

public class TrackingEvent {
    private TrackingEventType eventType;
    private String uri;

    public TrackingEventType getEventType() {
        return eventType;
    }

    public String getUri() {
        return uri;
    }

    public void setEventType(TrackingEventType eventType) {
        this.eventType = eventType;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

}
