/*
 * Holds one linear creative's parsed data (duration, skip offset, tracking events, ad parameters,
 * click data, media files and icons) on top of what Creative holds. It is a plain mutable bean:
 * setters replace references, and getters hand out the stored collections themselves, so changes
 * made through them show up in this object. equals and hashCode start from the superclass result,
 * so two Linears match only when Creative's own comparison also agrees.
 */
package com.garvevo.mobilesdk.publisher.vast.model.creatives;

import com.garvevo.mobilesdk.publisher.vast.parsing.VASTTimeFormat;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * trackingEvents starts null, unlike mediaFiles and icons, which start empty.
 */
public class Linear extends Creative implements Serializable {

    /**
     * Changing this value makes Linear objects serialized earlier fail to deserialize.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Duration in milliseconds, as the parser reads it from "hh:mm:ss[.mmm]"; -1 while unknown.
     */
    private int duration = -1;
    private List<TrackingEvent> trackingEvents;
    private AdParameters adParamaters;
    private VideoClicks videoClicks;
    private List<MediaFile> mediaFiles = new ArrayList<MediaFile>();
    /**
     * Declared as ArrayList rather than List, and getIcons and setIcons use the same type, so
     * callers must supply an ArrayList.
     */
    private ArrayList<Icon> icons = new ArrayList<Icon>();
    /**
     * Null when the Linear has no (valid) skipoffset attribute.
     */
    private VASTTimeFormat skipOffset;

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    /**
     * Returns the stored list rather than a copy, so anything a caller adds or removes changes
     * this Linear and its equals and hashCode.
     */
    public ArrayList<Icon> getIcons() {
        return icons;
    }

    public void setIcons(ArrayList<Icon> icons) {
        this.icons = icons;
    }

    /**
     * Appends to whatever list setIcons last stored; after setIcons(null) this throws
     * NullPointerException.
     */
    public void addIcon(Icon icon) {
        icons.add(icon);
    }

    public VASTTimeFormat getSkipOffset() {
        return skipOffset;
    }

    public void setSkipOffset(VASTTimeFormat skipOffset) {
        this.skipOffset = skipOffset;
    }

    /**
     * Can return null, because trackingEvents gets no initial value, so callers must check before
     * iterating.
     */
    public List<TrackingEvent> getTrackingEvents() {
        return trackingEvents;
    }

    public void setTrackingEvents(List<TrackingEvent> trackingEvents) {
        this.trackingEvents = trackingEvents;
    }

    public AdParameters getAdParamaters() {
        return adParamaters;
    }

    public void setAdParamaters(AdParameters adParamaters) {
        this.adParamaters = adParamaters;
    }

    public VideoClicks getVideoClicks() {
        return videoClicks;
    }

    public void setVideoClicks(VideoClicks videoClicks) {
        this.videoClicks = videoClicks;
    }

    public List<MediaFile> getMediaFiles() {
        return mediaFiles;
    }

    public void setMediaFiles(List<MediaFile> mediaFiles) {
        this.mediaFiles = mediaFiles;
    }

    @Override
    public String toString() {
        // id, sequence and adId are not declared here, so they come from Creative; null fields
        // print as "null".
        return "Linear [duration=" + duration + ", skipOffset=" + skipOffset + ", trackingEvents=" + trackingEvents + ", adParamaters=" + adParamaters
                        + ", videoClicks=" + videoClicks + ", mediaFiles=" + mediaFiles + ", icons=" + icons + ", id=" + id + ", sequence=" + sequence + ", adId=" + adId + "]";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        // The getClass check above guarantees o is a Linear before the cast below, and the super
        // call brings Creative's fields into the comparison.
        if (!super.equals(o))
            return false;

        Linear linear = (Linear) o;

        if (duration != linear.duration)
            return false;
        // Each reference field is compared null-aware: two nulls match, while null and an empty
        // list do not, so trackingEvents null against an empty ArrayList makes the Linears
        // unequal. Lists must hold equal elements in the same order.
        if (trackingEvents != null ? !trackingEvents.equals(linear.trackingEvents) : linear.trackingEvents != null)
            return false;
        if (adParamaters != null ? !adParamaters.equals(linear.adParamaters) : linear.adParamaters != null)
            return false;
        if (videoClicks != null ? !videoClicks.equals(linear.videoClicks) : linear.videoClicks != null)
            return false;
        if (mediaFiles != null ? !mediaFiles.equals(linear.mediaFiles) : linear.mediaFiles != null)
            return false;
        if (icons != null ? !icons.equals(linear.icons) : linear.icons != null)
            return false;
        return skipOffset != null ? skipOffset.equals(linear.skipOffset) : linear.skipOffset == null;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        // Each step multiplies the running value by 31 and adds the next field's hash, using 0 for
        // null, in the same field order equals uses. With a superclass hash of 0 and a duration of
        // 5000, the result after this line is 5000.
        result = 31 * result + duration;
        result = 31 * result + (trackingEvents != null ? trackingEvents.hashCode() : 0);
        result = 31 * result + (adParamaters != null ? adParamaters.hashCode() : 0);
        result = 31 * result + (videoClicks != null ? videoClicks.hashCode() : 0);
        result = 31 * result + (mediaFiles != null ? mediaFiles.hashCode() : 0);
        result = 31 * result + (icons != null ? icons.hashCode() : 0);
        result = 31 * result + (skipOffset != null ? skipOffset.hashCode() : 0);
        return result;
    }
}
