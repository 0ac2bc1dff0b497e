package com.garvevo.mobilesdk.publisher.vast.model.creatives;

import java.io.Serializable;

/**
 * Pairs a URI with a TrackingEventType. Both stay null until set. A progress event also carries its
 * offset: milliseconds, or a whole percentage of the duration when offsetIsPercentage is set.
 */
public class TrackingEvent implements Serializable {
    private static final long serialVersionUID = 1L;

    private String uri;
    private TrackingEventType eventType;
    private long offset;
    private boolean offsetIsPercentage;

    public long getOffset() {
        return offset;
    }

    public void setOffset(long offset) {
        this.offset = offset;
    }

    public boolean isOffsetPercentage() {
        return offsetIsPercentage;
    }

    public void setOffsetIsPercentage(boolean offsetIsPercentage) {
        this.offsetIsPercentage = offsetIsPercentage;
    }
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
        return "TrackingEvent [uri=" + uri + ", eventType=" + eventType + ", offset=" + offset + ", offsetIsPercentage=" + offsetIsPercentage + "]";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;

        TrackingEvent that = (TrackingEvent) o;

        if (offset != that.offset)
            return false;
        if (offsetIsPercentage != that.offsetIsPercentage)
            return false;
        if (eventType != that.eventType)
            return false;
        return uri != null ? uri.equals(that.uri) : that.uri == null;
    }

    @Override
    public int hashCode() {
        int result = uri != null ? uri.hashCode() : 0;
        result = 31 * result + (eventType != null ? eventType.hashCode() : 0);
        result = 31 * result + (int) (offset ^ (offset >>> 32));
        result = 31 * result + (offsetIsPercentage ? 1 : 0);
        return result;
    }
    
    
}
