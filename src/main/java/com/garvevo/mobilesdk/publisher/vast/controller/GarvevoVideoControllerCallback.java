/*
 * Listener contract that a video controller calls to report ad playback events. Most methods name
 * the AdType concerned, progress callbacks pass a position and a total, pod start passes an ad
 * count, and launchBrowser hands over a link.
 */
package com.garvevo.mobilesdk.publisher.vast.controller;

import com.garvevo.mobilesdk.publisher.vast.AdType;
import com.garvevo.mobilesdk.publisher.vast.model.Ad;

/**
 * A listener interface for receiving the VideoController events.
 * 
 */
public interface GarvevoVideoControllerCallback {

    void launchBrowser(String link);

    void onPrepared();

    void onAdStarted(Ad ad, AdType adType);

    void onAdError(AdType adType);

    void onAdStopped(AdType adType);

    void onAdProgressChanged(AdType adType, int position, int total);

    void onAdPodStopped(AdType adType);

    void onAdPodStarted(AdType adType, int adCount);
    
    void onAdPodProgress(AdType adType, int position, int total);

    void onLinearSkipped(AdType adType);
}
