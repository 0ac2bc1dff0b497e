package com.garvevo.mobilesdk.publisher.view.internal;

import android.view.View;

import com.garvevo.mobilesdk.publisher.view.BannerResizeBehavior;
import com.garvevo.mobilesdk.publisher.view.BannerResizeProperties;
import com.garvevo.mobilesdk.publisher.view.OpenLandingPageListener;

/**
 * AdView callback functions.
 * 
 * 
 */
public abstract class AdViewCallback extends OpenLandingPageListener {

    /**
     * <p>
     * Callback which will be executed when the ad was successfully loaded/prepared to be shown..
     * </p>
     * 
     */
    public abstract void adViewDidLoad(AdView adView);

    /**
     * Callback which will be executed when ad fails loading.
     * 
     */
    public abstract void adViewDidFailLoading(View adView, Exception e);

    /**
     * Callback which will be triggered when ad appears on the screen.
     * 
     */
    public abstract void adViewDidShow(View adView);

    /**
     * Callback which will be triggered when ad disappears from the screen.
     * 
     */
    public abstract void adViewDidHide(View adView);

    /**
     * Callback which will be triggered when ad expands.
     * 
     */
    public abstract void adViewDidExpand(View adView);

    /**
     * Callback which will be triggered when ad resizes.
     * 
     */
    public abstract void adViewDidResize(final BannerResizeProperties expandProperties);
    
    /**
     * Callback which will be triggered when ad collapses from expanded state.
     * 
     */
    public abstract void adViewDidClose(View adView);
    
    /**
     * Callback which will be triggered when a fullscreen ad has been dismissed.
     * 
     */
    public abstract void onInterstitialDismiss(View adView);

    /**
     * Callback triggered when ad is closed which causes application to stop, usually when ad content is clicked by user.
     */
    public abstract void onLeave();

    /**
     * Callback triggered when a video was launched.
     */
    public abstract void adViewStartedVideoPlayback(View adView);

    /**
     * Callback triggered when a video finished playback.
     */
    public abstract void adViewFinishedVideoPlayback(View adView);
    
    
    /**
     * Callback triggered which will trigger moving of the ad-web-view on the dummy layout
     */
    public abstract void addViewToDummyLayout(View adView);
    
    /**
     * Callback triggered when which will trigger remover of ad-web-view from the dummy layout
     */
    public abstract void removeViewFromDummyLayout(View adView);
    
    /**
     * Callback triggered when a video/expanded view is launched/(interstitial opened) and the application could be paused.
     */
    public abstract void adViewShouldPause(View adView);

    /**
     * Callback triggered when a video/expanded view closed and the application could resume.
     */
    public abstract void adViewShouldResume(View adView);

    /**
     * Callback triggered when an ad would like to be resized, giving the consumer the opportunity to reject the ad or place a close
     * button on top of it.
     * 
     * @param resizeProperties
     * @return The behaviour to use when resizing the ad.
     */
    public abstract BannerResizeBehavior adViewWillResize(BannerResizeProperties resizeProperties);

}
