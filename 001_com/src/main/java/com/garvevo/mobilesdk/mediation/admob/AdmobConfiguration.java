/*
 * Holds the AdMob settings that the AdMob views read when they are built and loaded: the ad unit
 * id, the banner size, a reusable request, and a flag that makes loading report failure.
 */
package com.garvevo.mobilesdk.mediation.admob;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;

/**
 * Partner-specific configuration settings for Google AdMob
 */
public class AdmobConfiguration {
    private String adUnitId;
    private AdRequest adRequest;
    private AdSize adSize;
    private boolean failLoad;

    public AdmobConfiguration() {
        this.failLoad = false;
        // The request is created once here and has no setter, so every load reads this same
        // instance.
        adRequest = new AdRequest();
    }

    public AdRequest getAdRequest() {
        return adRequest;
    }

    public AdSize getAdSize() {
        return adSize;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public boolean isFailLoad() {
        return failLoad;
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setFailLoad(boolean failLoad) {
        this.failLoad = failLoad;
    }
}
