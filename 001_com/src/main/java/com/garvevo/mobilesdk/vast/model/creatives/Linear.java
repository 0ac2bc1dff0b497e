/*
 * Holds one linear creative: its ad-parameters string, a duration string, click data, media files
 * and tracking events. The duration string is turned into milliseconds lazily by getDurationInLong
 * and cached in longDuration until setDuration stores a new string.
 */
package com.garvevo.mobilesdk.vast.model.creatives;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public class Linear extends Creative {

    private String adParamaters;
    private String duration;
    private volatile Long longDuration;
    private VideoClicks videoClicks;
    private List<MediaFile> mediaFiles;
    private List<TrackingEvent> trackingEvents;
    
    public Linear(){
        // If the duration is not set, set it to a negative value
        longDuration = -1L;
        
        // Media files start as an empty list, but tracking events and video clicks stay null until
        // their setters are called.
        mediaFiles = new ArrayList<MediaFile>();
    }

    public String getAdParamaters() {
        return adParamaters;
    }

    public String getDuration() {
        return duration;
    }
    
    public long getDurationInLong() {
        // Any negative cached value means not yet parsed or not parseable, so parsing runs again;
        // a failed parse leaves -1 and is retried on the next call.
        if (longDuration < 0 && duration != null) {
            try {  
                StringTokenizer st = new StringTokenizer(duration, ":");  
                Integer hours = Integer.parseInt(st.nextToken());
                Integer minutes = Integer.parseInt(st.nextToken());  
                Integer seconds = Integer.parseInt(st.nextToken());  
                // For "01:02:03" this is 3*1000 + 2*60*1000 + 1*60*60*1000 = 3723000 ms; the long
                // factors make each product and the sum long.
                longDuration =  (seconds * 1000L) + (minutes * 60 * 1000L) + (hours * 60 * 60 * 1000L);  
            } catch (NumberFormatException ex) {
                longDuration = -1L;
            }
        }
        
        return longDuration;
        
    }

    public List<MediaFile> getMediaFiles() {
        return mediaFiles;
    }

    public List<TrackingEvent> getTrackingEvents() {
        return trackingEvents;
    }

    public VideoClicks getVideoClicks() {
        return videoClicks;
    }

    public void setAdParamaters(String adParamaters) {
        this.adParamaters = adParamaters;
    }

    public void setDuration(String duration) {
        // Invalidate the longDuration
        longDuration = -100L;
        this.duration = duration;
    }

    public void setMediaFiles(List<MediaFile> mediaFiles) {
        this.mediaFiles = mediaFiles;
    }

    public void setTrackingEvents(List<TrackingEvent> trackingEvents) {
        this.trackingEvents = trackingEvents;
    }

    public void setVideoClicks(VideoClicks videoClicks) {
        this.videoClicks = videoClicks;
    }

    
}
