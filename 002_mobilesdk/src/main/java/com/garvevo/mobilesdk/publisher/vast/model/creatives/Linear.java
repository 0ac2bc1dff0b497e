package com.garvevo.mobilesdk.publisher.vast.model.creatives;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * trackingEvents starts null, unlike mediaFiles, which starts empty.
 */
public class Linear extends Creative {

    private String duration;
    private volatile Long longDuration = -1L;
    private List<TrackingEvent> trackingEvents;
    private String adParamaters;
    private VideoClicks videoClicks;
    private List<MediaFile> mediaFiles = new ArrayList<MediaFile>();
    
    /**
     * Parses "hh:mm:ss" on first use and caches the result. For example, "00:00:30" gives 30000. A
     * non-numeric part stores -1 again, so it is retried on each call. Too few parts throws
     * NoSuchElementException from the tokenizer, which is not caught here.
     */
    public long getDurationInLong() {
        if (longDuration < 0 && duration != null) {
           try{
             StringTokenizer st = new StringTokenizer(duration, ":");
             Integer hours = Integer.parseInt(st.nextToken());
             Integer minutes = Integer.parseInt(st.nextToken());
             Integer seconds = Integer.parseInt(st.nextToken());
             longDuration = seconds * 1000l + minutes * 60 * 1000L + hours * 60 * 60 * 1000l;
           }catch(NumberFormatException e){
               longDuration = -1l;
           }
        }
        // Without a duration this returns -1, or -100 once setDuration(null) has been called.
        return longDuration;
    }

    public String getDuration() {
        return duration;
    }

    public void setDuration(String duration) {
        // Any negative value forces a reparse, so -100 and -1 behave the same here.
        this.longDuration = -100L;
        this.duration = duration;
    }

    public List<TrackingEvent> getTrackingEvents() {
        return trackingEvents;
    }

    public void setTrackingEvents(List<TrackingEvent> trackingEvents) {
        this.trackingEvents = trackingEvents;
    }

    public String getAdParamaters() {
        return adParamaters;
    }

    public void setAdParamaters(String adParamaters) {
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
        return "Linear [duration=" + duration + ", longDuration=" + longDuration + ", trackingEvents=" + trackingEvents + ", adParamaters=" + adParamaters
                        + ", videoClicks=" + videoClicks + ", mediaFiles=" + mediaFiles + ", id=" + id + ", sequence=" + sequence + ", adId=" + adId + "]";
    }
}
