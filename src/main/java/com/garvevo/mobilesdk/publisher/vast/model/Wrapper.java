/*
 * Extends InLine with the data a wrapper ad carries: a URI string and three boolean flags. A new
 * instance starts with all three flags true and a null URI. The copy constructor first copies the
 * InLine part through super and then copies the four fields of its own. equals requires the same
 * runtime class and InLine equality before comparing these fields, and hashCode starts from the
 * InLine hash, so the two stay consistent.
 */
package com.garvevo.mobilesdk.publisher.vast.model;

import java.io.Serializable;

/**
 * Wrapper class which represents vast wrapper
 * 
 */
public class Wrapper extends InLine implements Serializable {

    private static final long serialVersionUID = 1L;

    private boolean followAdditonalWrappers;
    private boolean allowMultipleAds;
    private boolean fallbackOnNoAd;

    /**
     * vastAdTagURI
     */
    private String vastAdTagURI;

    public Wrapper() {
        // sets the default values
        followAdditonalWrappers = true;
        allowMultipleAds = true;
        fallbackOnNoAd = true;
    }

    /**
     * Wrapper copy constructor
     * 
     * @param wrapperToClone
     */
    public Wrapper(Wrapper wrapperToClone) {
        super(wrapperToClone);

        followAdditonalWrappers = wrapperToClone.followAdditonalWrappers;
        allowMultipleAds = wrapperToClone.allowMultipleAds;
        fallbackOnNoAd = wrapperToClone.fallbackOnNoAd;
        // The URI is a String, so sharing the reference is enough for an independent copy.
        vastAdTagURI = wrapperToClone.vastAdTagURI;

    }

    public String getVastAdTagURI() {
        return vastAdTagURI;
    }

    public void setVastAdTagURI(String vastAdTagURI) {
        this.vastAdTagURI = vastAdTagURI;
    }

    public boolean followAdditonalWrappers() {
        return followAdditonalWrappers;
    }

    public void setFollowAdditonalWrappers(boolean followAdditonalWrappers) {
        this.followAdditonalWrappers = followAdditonalWrappers;
    }

    public boolean allowMultipleAds() {
        return allowMultipleAds;
    }

    public void setAllowMultipleAds(boolean allowMultipleAds) {
        this.allowMultipleAds = allowMultipleAds;
    }

    public boolean fallbackOnNoAd() {
        return fallbackOnNoAd;
    }

    public void setFallbackOnNoAd(boolean fallbackOnNoAd) {
        this.fallbackOnNoAd = fallbackOnNoAd;
    }

    @Override
    public String toString() {
        return "Wrapper [followAdditonalWrappers=" + followAdditonalWrappers + ", allowMultipleAds=" + allowMultipleAds
                + ", fallbackOnNoAd=" + fallbackOnNoAd + ", vastAdTagURI=" + vastAdTagURI + "]";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        // Comparing with getClass rather than instanceof means a Wrapper is never equal to a plain
        // InLine with the same content.
        if (o == null || getClass() != o.getClass())
            return false;
        if (!super.equals(o))
            return false;

        Wrapper wrapper = (Wrapper) o;

        if (followAdditonalWrappers != wrapper.followAdditonalWrappers)
            return false;
        if (allowMultipleAds != wrapper.allowMultipleAds)
            return false;
        if (fallbackOnNoAd != wrapper.fallbackOnNoAd)
            return false;
        return vastAdTagURI != null ? vastAdTagURI.equals(wrapper.vastAdTagURI) : wrapper.vastAdTagURI == null;

    }

    @Override
    public int hashCode() {
        // Example: with super hash h, flags true, true and false, and a null URI, the result is
        // (((h*31+1)*31+1)*31+0)*31+0.
        int result = super.hashCode();
        result = 31 * result + (followAdditonalWrappers ? 1 : 0);
        result = 31 * result + (allowMultipleAds ? 1 : 0);
        result = 31 * result + (fallbackOnNoAd ? 1 : 0);
        result = 31 * result + (vastAdTagURI != null ? vastAdTagURI.hashCode() : 0);
        return result;
    }
}
