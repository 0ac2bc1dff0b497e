/*
 * Drives banner refresh: after each successful display or keep, it finds the ad view in the
 * container, gets its interval from getRefreshInterval and starts an AdTimer whose expiry feeds
 * AUTO_HIDE or LOAD into the adFSM. pause and resume freeze and continue that one timer and report
 * suspend and resume to the publisher callback, and destroyController cancels it. The remaining
 * overrides forward SDK notifications to the banner callback unchanged.
 */
package com.garvevo.mobilesdk.publisher.controller;

import android.content.Context;
import android.view.View;

import com.garvevo.mobilesdk.commons.log.SDKLogger;
import com.garvevo.mobilesdk.commons.monitors.DeviceMonitors;
import com.garvevo.mobilesdk.publisher.configuration.BaseAdConfiguration;
import com.garvevo.mobilesdk.publisher.configuration.internal.RefreshIntervalValidator;
import com.garvevo.mobilesdk.publisher.model.internal.Ad;
import com.garvevo.mobilesdk.publisher.view.GarvevoBannerViewCallback;
import com.garvevo.mobilesdk.publisher.view.BannerResizeBehavior;
import com.garvevo.mobilesdk.publisher.view.BannerResizeProperties;
import com.garvevo.mobilesdk.publisher.view.OpenLandingPageListener;
import com.garvevo.mobilesdk.publisher.view.internal.AdView;
import com.garvevo.mobilesdk.publisher.view.internal.Resizable;

/**
 * Controller class for the state machine governing the banner ad transitions.
 */
public class BannerAdController extends AdController {
    private static final SDKLogger LOGGER = SDKLogger.getInstance(BannerAdController.class);
    private GarvevoBannerViewCallback garvevoBannerViewCallback;
    /**
     * Single refresh countdown; each reschedule cancels the previous one first, so at most one
     * timer can fire an event.
     */
    private AdTimer adTimer;

    public BannerAdController(Context context, BaseAdConfiguration adConfiguration, DeviceMonitors deviceMonitors) {
        super(context, adConfiguration, deviceMonitors);
        // Empty anonymous callback so every forwarding method can call it before setAdViewCallback
        // replaces it.
        this.garvevoBannerViewCallback = new GarvevoBannerViewCallback() {};
    }

    public void setAdViewCallback(GarvevoBannerViewCallback garvevoBannerViewCallback) {
        this.garvevoBannerViewCallback = garvevoBannerViewCallback;
    }

    @Override
    public void onInterstitialDismiss(View adView) {
        //Banner doesn't do anything if the interstitial is dismissed.
    }

    @Override
    public void onLeave() {
        garvevoBannerViewCallback.onAdLeave();
    }

    @Override
    protected void notifyFailure(Ad ad) {
        notifyFailureAndCheckForSignals(ad, garvevoBannerViewCallback);
    }

    @Override
    protected void notifySuccess(Ad ad) {
        notifySuccessAndCheckForSignals(ad, garvevoBannerViewCallback);
    }

    @Override
    protected void notifyAdSuspend() {
        garvevoBannerViewCallback.onAdSuspend();
    }

    @Override
    protected void notifyAdResume() {
        garvevoBannerViewCallback.onAdResume();
    }

    @Override
    protected void onAdSuccessfullyDisplayed() {
        LOGGER.d("TST - onAdSuccessfullyDisplayed");
        scheduleNextLoad();
    }

    /**
     * Restarts the countdown from the full interval, so a new display and keep both begin a fresh
     * cycle rather than continuing a paused one.
     */
    private void scheduleNextLoad() {
        LOGGER.d("TST - scheduleNextLoad");
        long refreshInterval;
        AdView adView = null;
        // A direct AdView child ends the search; a Resizable child only supplies its rich media
        // view as a candidate, so a later AdView child still replaces it.
        for (int i = 0; i < container.getChildCount(); i++) {
            if (container.getChildAt(i) instanceof AdView) {
                adView = (AdView) container.getChildAt(i);
                break;
            } else if (container.getChildAt(i) instanceof Resizable) {
                adView = (AdView) ((Resizable) container.getChildAt(i)).getRichMediaView();
            }
        }
        if (adView != null) {
            refreshInterval = getRefreshInterval(adView);
        } else {
            // No ad view found: 30 seconds times 1000 gives 30000 ms.
            refreshInterval = RefreshIntervalValidator.DEFAULT_REFRESH_INTERVAL * 1000; //Default interval in milliseconds.
        }
        LOGGER.d("TST - refreshInterval: " + refreshInterval);
        // Cancel before replacing so an older countdown cannot fire a second event alongside the
        // new one.
        if (adTimer != null) {
            adTimer.cancel();
        }
        // Zero means refresh is disabled; no new timer is started, and any previous one was
        // already canceled above.
        if (refreshInterval != RefreshIntervalValidator.DISABLE_REFRESH) {
            adTimer = new AdTimer(refreshInterval, new AdTimer.OnTimeUpListener() {
                @Override
                public void onTimeUp() {
                    //Either hide the ad view or load another ad.
                    LOGGER.d("TST - adtimer - time up");
                    // onTimeUp runs on the java.util.Timer background thread, so this FSM event is
                    // processed on that thread, not the main thread.
                    if (adConfiguration.isHideAfterRefreshIntervalEnabled()) {
                        adFSM.processEvent(AdFSM.AdEvent.AUTO_HIDE);
                    } else {
                        adFSM.processEvent(AdFSM.AdEvent.LOAD);
                    }
                }
            });
            adTimer.run();
        }
    }

    @Override
    protected void pause() {
        // Suspend is only reported when a timer exists; AdTimer.pause itself does nothing unless
        // the timer is running.
        if (adTimer != null) {
            adTimer.pause();
            notifyAdSuspend();
        }
    }

    @Override
    protected void resume() {
        // AdTimer.run resumes only a paused or never-started timer, yet notifyAdResume is sent
        // whenever a timer exists, including one already consumed or canceled.
        if (adTimer != null) {
            adTimer.run();
            notifyAdResume();
        }
    }

    @Override
    protected void keep() {
        LOGGER.d("TST - keep");
        // Keeping the current ad restarts the full countdown rather than resuming the remaining
        // time.
        scheduleNextLoad();
    }

    @Override
    protected void destroyController() {
        // Canceling is final; the canceled timer can never fire again.
        if (adTimer != null) {
            adTimer.cancel();
        }
    }

    @Override
    protected void notifyCustomUserEvent(String customEvent) {
        // The custom event string is not passed on; the callback only learns that a custom
        // mediation event happened.
        garvevoBannerViewCallback.onCustomMediation();
    }

    @Override
    public boolean shouldInterceptLandingPageOpening(String url, OpenLandingPageListener.NonModalLandingPageHandlerCallback nonModalLandingPageHandlerCallback) {
        return garvevoBannerViewCallback.shouldInterceptLandingPageOpening(url, nonModalLandingPageHandlerCallback);
    }

    @Override
    protected BannerResizeBehavior notifyAdWillResize(BannerResizeProperties bannerResizeProperties) {
        // The publisher callback decides how the resize proceeds through the behavior it returns.
        return garvevoBannerViewCallback.onAdWillResize(bannerResizeProperties);
    }

    @Override
    protected void notifyAdDidResize(BannerResizeProperties bannerResizeProperties) {
        garvevoBannerViewCallback.onAdDidResize(bannerResizeProperties);
    }
}
