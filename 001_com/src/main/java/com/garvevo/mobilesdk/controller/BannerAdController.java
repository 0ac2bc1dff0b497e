/*
 * Refreshes banner ads on a timer. After an ad is displayed, or on keep, scheduleNextLoad reads
 * the refresh interval from the first AdView in the container. It replaces any pending AdTimer
 * with one that sends LOAD to the FSM when it runs out. pause, resume and destroyController only
 * forward to that timer. The notify methods pass events to the banner callback when one is set.
 */
package com.garvevo.mobilesdk.controller;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.garvevo.mobilesdk.configuration.AdConfiguration;
import com.garvevo.mobilesdk.monitor.Monitors;
import com.garvevo.mobilesdk.view.GarvevoBannerViewCallback;
import com.garvevo.mobilesdk.view.internal.AdView;

/**
 * Controller class for BANNER type ads.
 */
public class BannerAdController extends AdController {
    private GarvevoBannerViewCallback garvevoBannerViewCallback;
    private AdTimer adTimer;

    public BannerAdController(Context context, AdConfiguration adConfiguration, Monitors monitors) {
        super(context, adConfiguration, monitors);
    }

    /**
     * The current ad stays in place, and only the refresh countdown restarts.
     */
    @Override
    protected void keep() {
        // Do not load the new ad, just schedule the next load for later
        scheduleNextLoad();
    }

    private void scheduleNextLoad() {
        AdView oldAd = null;

        // Retrieve old ad from container.
        for (int i = 0; i < container.getChildCount(); i++) {
            if (container.getChildAt(i) instanceof AdView) {
                oldAd = (AdView) container.getChildAt(i);
                break;
            }
        }

        // Used when the container holds no AdView: 30 * 1000 = 30000 ms.
        long refreshInterval = 30L * 1000L;

        if (oldAd != null) {
            refreshInterval = getRefreshInterval(oldAd);
        }

        // Cancels the old countdown first, so at most one pending LOAD comes from this controller.
        if (adTimer != null) {
            adTimer.cancel();
        }

        // An interval of 0 turns refresh off: the old timer is already cancelled and no new one
        // starts. A negative interval still passes here, and AdTimer clamps it to 0, so the load
        // fires at once.
        if (refreshInterval != 0) {
            // onTimeUp runs on the AdTimer's background thread, so LOAD reaches the FSM off the UI
            // thread.
            adTimer = new AdTimer(refreshInterval, new AdTimer.OnTimeUpListener() {
                @Override
                public void onTimeUp() {
                    // Do the load
                    adFSM.processEvent(AdFSM.AdEvent.LOAD);
                }
            });

            adTimer.run();
        }
    }

    @Override
    protected void onAdSuccessfullyDisplayed() {
        // Automatically schedule the next load.
        scheduleNextLoad();
    }

    @Override
    public void onInterstitialDismiss(View source) {
        // Don't do anything
    }

    @Override
    protected void notifyFailure() {
        // Each notify method drops the event when no callback has been set.
        if (garvevoBannerViewCallback != null) {
            garvevoBannerViewCallback.onAdFailure();
        }
    }

    @Override
    protected void notifySuccess() {
        if (garvevoBannerViewCallback != null) {
            garvevoBannerViewCallback.onAdSuccess();
        }
    }

    @Override
    protected void notifyDefault() {
        if (garvevoBannerViewCallback != null) {
            garvevoBannerViewCallback.onAdDefault();
        }
    }

    @Override
    protected void notifyAdSuspend() {
        if (garvevoBannerViewCallback != null) {
            garvevoBannerViewCallback.onAdSuspend();
        }
    }

    @Override
    protected void notifyAdResume() {
        if (garvevoBannerViewCallback != null) {
            garvevoBannerViewCallback.onAdResume();
        }
    }

    @Override
    protected void notifyAdResize(ViewGroup.LayoutParams layoutParams) {
        if (garvevoBannerViewCallback != null) {
            garvevoBannerViewCallback.onAdResize(layoutParams);
        }
    }

    @Override
    public void onLeave() {
        if (garvevoBannerViewCallback != null) {
            garvevoBannerViewCallback.onAdLeave();
        }
    }

    @Override
    protected void resume() {
        // A paused timer continues with the time it had left. A running, consumed or cancelled
        // timer ignores this.
        if (adTimer != null) {
            adTimer.run();
        }
    }

    @Override
    protected void pause() {
        // Stops the countdown but keeps the time it had left, so the next resume does not restart
        // the full interval.
        if (adTimer != null) {
            adTimer.pause();
        }
    }

    /**
     * Cancel any timer.
     */
    @Override
    protected void destroyController() {
        // After cancel, a later resume has no effect on this timer. Only a new scheduleNextLoad
        // starts another.
        if (adTimer != null) {
            adTimer.cancel();
        }
    }

    /**
     * Get the AdCallback object.
     *
     * @return A GarvevoBannerViewCallback object.
     */
    public GarvevoBannerViewCallback getGarvevoBannerViewCallback() {
        return garvevoBannerViewCallback;
    }

    /**
     * Set the AdCallback object.
     *
     * @param garvevoBannerViewCallback GarvevoBannerViewCallback object.
     */
    public void setAdViewCallback(GarvevoBannerViewCallback garvevoBannerViewCallback) {
        // A null value is accepted and silences all callbacks.
        this.garvevoBannerViewCallback = garvevoBannerViewCallback;
    }
}
