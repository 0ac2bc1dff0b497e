/*
 * Controls how long an interstitial stays on screen: once it is displayed, the first AdView child
 * in the container sets the timer length through getRefreshInterval. When that AdTimer expires or
 * the user dismisses the ad, the container is emptied on the main thread and the publisher
 * callback receives onAdDismiss. pause, resume and destroyController stop, continue or cancel the
 * timer, while suspend, resume, keep and resize handling are no-ops.
 */
package com.garvevo.mobilesdk.publisher.controller;

import android.content.Context;
import android.os.Handler;
import android.view.View;

import com.garvevo.mobilesdk.commons.monitors.DeviceMonitors;
import com.garvevo.mobilesdk.commons.threading.SafeRunnable;
import com.garvevo.mobilesdk.publisher.configuration.BaseAdConfiguration;
import com.garvevo.mobilesdk.publisher.configuration.internal.RefreshIntervalValidator;
import com.garvevo.mobilesdk.publisher.model.internal.Ad;
import com.garvevo.mobilesdk.publisher.view.GarvevoInterstitialViewCallback;
import com.garvevo.mobilesdk.publisher.view.BannerResizeBehavior;
import com.garvevo.mobilesdk.publisher.view.BannerResizeProperties;
import com.garvevo.mobilesdk.publisher.view.OpenLandingPageListener;
import com.garvevo.mobilesdk.publisher.view.internal.AdView;

/**
 * Controller class for the state machine governing the interstitial ad transitions.
 */
public class InterstitialAdController extends AdController {

    private GarvevoInterstitialViewCallback garvevoInterstitialViewCallback;
    /**
     * Auto-close countdown for the shown interstitial; replaced on each successful display.
     */
    private AdTimer adTimer;
    public InterstitialAdController(Context context, BaseAdConfiguration adConfiguration, DeviceMonitors deviceMonitors) {
        super(context, adConfiguration, deviceMonitors);
        // Empty anonymous callback so forwarding works before setAdViewInterstitialCallback
        // replaces it.
        this.garvevoInterstitialViewCallback = new GarvevoInterstitialViewCallback() {};
    }

    public void setAdViewInterstitialCallback(GarvevoInterstitialViewCallback garvevoInterstitialViewCallback) {
        this.garvevoInterstitialViewCallback = garvevoInterstitialViewCallback;
    }

    @Override
    public void onInterstitialDismiss(View view) {
        //The interstitial ad is dismissed.
        if (adTimer != null) {
            // Cancel first so the timer cannot trigger a second dismissal after the user's.
            adTimer.cancel();
        }
        dismissInterstitialAd();
    }

    /**
     * Reached from the user dismiss path and from the Timer thread. View removal is posted to the
     * main looper because views must be changed there, but onAdDismiss fires at once on the
     * calling thread, so it can run before the views are removed.
     */
    private void dismissInterstitialAd() {
        // The views are removed on the main thread.
        Handler handler = new Handler(container.getContext().getMainLooper());
        handler.post(new SafeRunnable() {
            @Override
            public void safeRun() {
                container.removeAllViews();
            }
        });
        garvevoInterstitialViewCallback.onAdDismiss();
    }

    @Override
    public void onLeave() {
        garvevoInterstitialViewCallback.onAdLeave();
    }

    @Override
    protected void notifyFailure(Ad ad) {
        notifyFailureAndCheckForSignals(ad, garvevoInterstitialViewCallback);
    }

    @Override
    protected void notifySuccess(Ad ad) {
        notifySuccessAndCheckForSignals(ad, garvevoInterstitialViewCallback);
    }

    @Override
    protected void notifyCustomUserEvent(String customEvent) {
        // Only the fact of a custom event is reported; the event string is not passed on.
        garvevoInterstitialViewCallback.onCustomMediation();
    }

    @Override
    protected void notifyAdSuspend() {
        //The interstitial callback doesn't support this call.
    }

    @Override
    protected void notifyAdResume() {
        //The interstitial callback doesn't support this call.
    }

    @Override
    protected void onAdSuccessfullyDisplayed() {
        //The interstitial is showing.
        AdView adView = null;
        // Only direct AdView children count; unlike the banner, a Resizable wrapper is not looked
        // into, and the first match ends the search.
        for (int i = 0; i < container.getChildCount(); i++) {
            if (container.getChildAt(i) instanceof AdView) {
                adView = (AdView) container.getChildAt(i);
                break;
            }
        }
        //After a given amount of time we should close the interstitial.
        if (adView != null) {
            // Canceled only when an AdView was found; otherwise nothing new is scheduled and an
            // earlier timer keeps running.
            if (adTimer != null) {
                adTimer.cancel();
            }
            long refreshInterval = getRefreshInterval(adView);
            // Zero disables auto-close, so the interstitial stays until the user dismisses it.
            if(refreshInterval != RefreshIntervalValidator.DISABLE_REFRESH) {
                adTimer = new AdTimer(getRefreshInterval(adView), new AdTimer.OnTimeUpListener() {
                    @Override
                    public void onTimeUp() {
                        // Runs on the Timer thread. A currentAd that is set but is not a View
                        // leaves the interstitial open; a null currentAd still leads to dismissal.
                        if(currentAd != null && !(currentAd instanceof View)) {
                            return;
                        }
                        //Close the interstitial.
                        dismissInterstitialAd();
                    }
                });
                adTimer.run();
            }
        }
    }

    @Override
    protected void pause() {
        if (adTimer != null) {
            // Stores the remaining time, so resume continues the countdown instead of restarting
            // it.
            adTimer.pause();
        }
    }

    @Override
    protected void resume() {
        if (adTimer != null) {
            // Only a paused or never-started timer resumes; a consumed or canceled one stays
            // inert.
            adTimer.run();
        }
    }

    @Override
    protected void keep() {
        // Nothing to do for interstitials.
    }

    @Override
    protected void destroyController() {
        if (adTimer != null) {
            // Stops an auto-close that would otherwise fire after the controller is destroyed.
            adTimer.cancel();
        }
    }

    @Override
    public boolean shouldInterceptLandingPageOpening(String url, OpenLandingPageListener.NonModalLandingPageHandlerCallback nonModalLandingPageHandlerCallback) {
        return garvevoInterstitialViewCallback.shouldInterceptLandingPageOpening(url, nonModalLandingPageHandlerCallback);
    }

    @Override
    protected BannerResizeBehavior notifyAdWillResize(BannerResizeProperties bannerResizeProperties) {
        // Interstitials never resize, so no behavior is returned.
        return null; //Interstitial Ad doesn't resize.
    }

    @Override
    protected void notifyAdDidResize(BannerResizeProperties bannerResizeProperties) {
        //Interstitial Ad doesn't resize.
    }
}
