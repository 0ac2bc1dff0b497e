package com.garvevo.mobilesdk.vast.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Root of a response. ads starts empty, and getAds returns the live list, not a copy.
 */
public class VastResponse {
    private String version;
    private List<Ad> ads;

    public VastResponse() {
        ads = new ArrayList<Ad>();
    }

    public List<Ad> getAds() {
        return ads;
    }

    public String getVersion() {
        return version;
    }

    public void setAds(List<Ad> ads) {
        this.ads = ads;
    }

    public void setVersion(String version) {
        this.version = version;
    }

}
