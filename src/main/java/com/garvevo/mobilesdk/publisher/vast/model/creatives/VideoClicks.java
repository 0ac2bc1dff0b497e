/*
 * Groups a video's click data into three lists of VideoClick: click-throughs, click trackings and
 * custom clicks, where each entry is an id and URI pair. Getters return the stored lists
 * themselves, so entries can be added through them, while setters swap in a whole new list.
 * Equality and hashing compare the lists by content and order, and compare each VideoClick by its
 * id and uri.
 */
package com.garvevo.mobilesdk.publisher.vast.model.creatives;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * All three lists start empty. Setters replace the list reference, so a null argument makes the
 * matching getter return null.
 */
public class VideoClicks implements Serializable {
    /**
     * Changing this value makes VideoClicks objects serialized earlier fail to deserialize.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Starting each list as an empty ArrayList lets callers append through the getters without a
     * null check, until a setter stores null.
     */
    private List<VideoClick> clickThroughs = new ArrayList<VideoClick>();
    private List<VideoClick> clickTrackings = new ArrayList<VideoClick>();
    private List<VideoClick> customClicks = new ArrayList<VideoClick>();

    /**
     * Returns the live list rather than a copy; adding to it changes this object's equals and
     * hashCode.
     */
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
    public static class VideoClick implements Serializable {
        /**
         * The nested class is Serializable itself because serializing the outer lists writes every
         * element.
         */
        private static final long serialVersionUID = 1L;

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

        @Override
        public boolean equals(Object o) {
            if (this == o)
                return true;
            if (o == null || getClass() != o.getClass())
                return false;

            VideoClick that = (VideoClick) o;

            // Two null ids count as equal, so a click with a null id and uri "x" equals another
            // with a null id and uri "x".
            if (id != null ? !id.equals(that.id) : that.id != null)
                return false;
            return uri != null ? uri.equals(that.uri) : that.uri == null;
        }

        @Override
        public int hashCode() {
            // Hashes the same two fields that equals compares, so equal clicks get equal hashes,
            // as HashSet and HashMap require.
            int result = id != null ? id.hashCode() : 0;
            result = 31 * result + (uri != null ? uri.hashCode() : 0);
            return result;
        }
    }

    @Override
    public String toString() {
        return "VideoClicks [clickThroughs=" + clickThroughs + ", clickTrackings=" + clickTrackings + ", customClicks=" + customClicks + "]";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;

        VideoClicks that = (VideoClicks) o;

        // List.equals compares element by element through VideoClick.equals, so order matters:
        // lists [a, b] and [b, a] make the objects unequal.
        if (clickThroughs != null ? !clickThroughs.equals(that.clickThroughs) : that.clickThroughs != null)
            return false;
        if (clickTrackings != null ? !clickTrackings.equals(that.clickTrackings) : that.clickTrackings != null)
            return false;
        return customClicks != null ? customClicks.equals(that.customClicks) : that.customClicks == null;
    }

    @Override
    public int hashCode() {
        // A null list contributes 0 while an empty list's hashCode is 1, so null and empty lists
        // hash differently, just as equals treats them as different.
        int result = clickThroughs != null ? clickThroughs.hashCode() : 0;
        result = 31 * result + (clickTrackings != null ? clickTrackings.hashCode() : 0);
        result = 31 * result + (customClicks != null ? customClicks.hashCode() : 0);
        return result;
    }
}
