package com.garvevo.mobilesdk.publisher.vast.model.creatives;

import java.util.ArrayList;
import java.util.List;

/**
 * All three lists start empty. Setters replace the list reference, so a null argument makes the
 * matching getter return null.
 */
public class VideoClicks {
    private List<VideoClick> clickThroughs = new ArrayList<VideoClick>();
    private List<VideoClick> clickTrackings = new ArrayList<VideoClick>();
    private List<VideoClick> customClicks = new ArrayList<VideoClick>();

    public List<VideoClick> getClickThroughs() {
        return clickThroughs;
    }

    /**
     * Despite the singular name, this replaces the whole clickThroughs list.
     */
    public void setClickThrough(List<VideoClick> clickThroughs) {
        this.clickThroughs = clickThroughs;
    }

    public List<VideoClick> getClickTrackings() {
        return clickTrackings;
    }

    public void setClickTrackings(List<VideoClick> clickTrackings) {
        this.clickTrackings = clickTrackings;
    }

    public List<VideoClick> getCustomClicks() {
        return customClicks;
    }

    public void setCustomClicks(List<VideoClick> customClicks) {
        this.customClicks = customClicks;
    }

    /**
     * An id and URI pair, both null until set.
     */
    public static class VideoClick {
        private String id;
        private String uri;

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getUri() {
            return uri;
        }

        public void setUri(String uri) {
            this.uri = uri;
        }

        @Override
        public String toString() {
            return "VideoClick [id=" + id + ", uri=" + uri + "]";
        }
    }

    @Override
    public String toString() {
        return "VideoClicks [clickThroughs=" + clickThroughs + ", clickTrackings=" + clickTrackings + ", customClicks=" + customClicks + "]";
    }
}
