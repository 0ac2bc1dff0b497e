package com.garvevo.mobilesdk.publisher.vast.model.creatives;

/**
 * Pairs a URI with a TrackingEventType. Both stay null until set.
 */
public class TrackingEvent {
    private String uri;
    private TrackingEventType eventType;
    /**
     * @return the uri
     */
    public String getUri() {
        return uri;
    }
    /**
     * @param uri the uri to set
     */
    public void setUri(String uri) {
        this.uri = uri;
    }
    /**
     * @return the eventType
     */
    public TrackingEventType getEventType() {
        return eventType;
    }
    /**
     * @param eventType the eventType to set
     */
    public void setEventType(TrackingEventType eventType) {
        this.eventType = eventType;
    }
    @Override
    public String toString() {
        return "TrackingEvent [uri=" + uri + ", eventType=" + eventType + "]";
    }
    
    
}
