/*
 * Holds three lists of click entries, each entry being an id and a URI string: click-throughs,
 * click trackings and custom clicks. All three lists start empty, and each setter keeps the
 * caller's list as it is.
 */
package com.garvevo.mobilesdk.vast.model.creatives;

import java.util.ArrayList;
import java.util.List;

public class VideoClicks {
    private List<VideoClick> clickThroughs;
    private List<VideoClick> clickTrackings;
    private List<VideoClick> customClicks;

    public VideoClicks() {
        clickThroughs = new ArrayList<VideoClick>();
        clickTrackings = new ArrayList<VideoClick>();
        customClicks = new ArrayList<VideoClick>();
    }

    public List<VideoClick> getClickThroughs() {
        return clickThroughs;
    }

    public List<VideoClick> getClickTrackings() {
        return clickTrackings;
    }

    public List<VideoClick> getCustomClicks() {
        return customClicks;
    }

    public void setClickThrough(List<VideoClick> clickThroughs) {
        this.clickThroughs = clickThroughs;
    }

    public void setClickTrackings(List<VideoClick> clickTrackings) {
        this.clickTrackings = clickTrackings;
    }

    public void setCustomClicks(List<VideoClick> customClicks) {
        this.customClicks = customClicks;
    }

    /**
     * Static nested class, so entries can be created without a VideoClicks instance; its id and
     * uri stay null until set.
     */
    public static class VideoClick {
        private String id;
        private String uri;

        public String getId() {
            return id;
        }

        public String getUri() {
            return uri;
        }

        public void setId(String id) {
            this.id = id;
        }

        public void setUri(String uri) {
            this.uri = uri;
        }
    }

}
