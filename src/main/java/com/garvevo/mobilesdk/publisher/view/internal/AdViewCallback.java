package com.garvevo.mobilesdk.publisher.view.internal;

import android.view.View;

import com.garvevo.mobilesdk.publisher.view.BannerResizeBehavior;
import com.garvevo.mobilesdk.publisher.view.BannerResizeProperties;
import com.garvevo.mobilesdk.publisher.view.OpenLandingPageListener;

/**
 * Callbacks for the lifecycle of an ad view.
 */
public abstract class AdViewCallback extends OpenLandingPageListener {

    /**
     * called if ad view did load successfully
     */
    public abstract void adViewDidLoad(AdView adView);

    /**
     * called if ad view was unable to load ad
     */
    public abstract void adViewDidFailLoading(View view, Exception cause);

    /**
     * called if ad shown
     */
    public abstract void adViewDidShow(View view);

    /**
     * called if ad hidden
     */
    public abstract void adViewDidHide(View view);

    /**
     * called if ad view did expand
     */
    public abstract void adViewDidExpand(View view);

    /**
     * called if the ad view was closed
     */
    public abstract void adViewDidClose(View view);

    /**
     * called if the interstitial view is dismissed.
     * @param view the AdView
     */
    public abstract void onInterstitialDismiss(View view);

    /**
     * called if ad received a tap and will redirect user to a landingpage
     */
    public abstract void onLeave();

    /**
     * the ad will start playing a video.
     */
    public abstract void adViewStartedVideoPlayback(View view);

    /**
     * the ad finished playing a video.
     */
    public abstract void adViewFinishedVideoPlayback(View view);

    /**
     * add view to the current dummy layout
     */
    public abstract void addViewToDummyLayout(View view);

    /**
     * remove view from the current dummy layout
     */
    public abstract void removeViewFromDummyLayout(View view);

    /**
     * requests a pause for all active playback handled by the ad view.
     *
     * @param view the ad view
     */
    public abstract void adViewShouldPause(View view);

    /**
     * requests a resume for all active playback paused by this AdView
     *
     * @param view the ad view
     */
    public abstract void adViewShouldResume(View view);

    /**
     * @param view the {@link AdView}
     * @param bannerResizeProperties Properties of the requested size change.
     * @return The behavior for the requested size change.
     */
    public abstract BannerResizeBehavior adViewWillResize(AdView view, BannerResizeProperties bannerResizeProperties);

    /**
     * @param view the {@link AdView}
     * @param bannerResizeProperties Properties of the actual size change.
     */
    public abstract void adViewDidResize(AdView view, BannerResizeProperties bannerResizeProperties);

}
