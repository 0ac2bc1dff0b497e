/*
 * Controls interstitial ads, which close themselves after the refresh interval of the ad shown.
 * Once an ad is displayed, the controller reads the interval from the first AdView in the
 * container and starts an AdTimer. When the timer runs out, it dismisses the interstitial, unless
 * the current ad is not a View. A user dismissal cancels that timer and runs the same dismissal.
 * Dismissing posts the removal of every child of the container and tells the interstitial
 * callback. Suspend, resume and resize notices are ignored.
 */
package com.garvevo.mobilesdk.controller;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.garvevo.mobilesdk.configuration.AdConfiguration;
import com.garvevo.mobilesdk.monitor.Monitors;
import com.garvevo.mobilesdk.view.GarvevoInterstitialViewCallback;
import com.garvevo.mobilesdk.view.internal.AdView;
import com.garvevo.mobilesdk.view.internal.SafeRunnable;

/**
 * Controller class for interstitial ads.
 */
public class InterstitialAdController extends AdController {
    private GarvevoInterstitialViewCallback garvevoInterstitialViewCallback;
    private AdTimer adTimer;

    public InterstitialAdController(Context context, AdConfiguration adConfiguration, Monitors monitors) {
        super(context, adConfiguration, monitors);
    }

    /**
     * Interstitials do not reload on keep, so the ad on screen and any dismiss timer stay as they
     * are.
     */
    @Override
    protected void keep() {
        // Don't do anything
    }

    @Override
    protected void onAdSuccessfullyDisplayed() {
        // Retrieve old ad from container.
        AdView oldAd = null;

        for (int i = 0; i < container.getChildCount(); i++) {
            if (container.getChildAt(i) instanceof AdView) {
                oldAd = (AdView) container.getChildAt(i);
                break;
            }
        }

        // With no AdView in the container, no timer is started and any existing one is left
        // running.
        if (oldAd != null) {
            // If a timer exists, cancel it
            if (adTimer != null) {
                adTimer.cancel();
            }

            // An interval of 0 means no automatic dismissal. Any earlier timer has already been
            // cancelled above.
            if (getRefreshInterval(oldAd) != 0) {
                adTimer = new AdTimer(getRefreshInterval(oldAd), new AdTimer.OnTimeUpListener() {
                    @Override
                    public void onTimeUp() {
                        // The timer is already consumed at this point, so returning here leaves
                        // the interstitial open with no further automatic dismissal.
                        if (currentAd != null && !(currentAd instanceof View)) {
                            // The current ad is not a view, keep the interstitial
                            return;
                        }

                        dismissInterstitialAd();
                    }
                });
                adTimer.run();
            }
        }
    }

    @Override
    public void onInterstitialDismiss(View source) {
        // Cancels the pending timer so it cannot dismiss a second time after the user has closed
        // the ad.
        if (adTimer != null) {
            adTimer.cancel();
        }

        dismissInterstitialAd();
    }

    private void dismissInterstitialAd() {
        // Remove views in the container
        container.post(new SafeRunnable() {
            @Override
            public void safeRun() {
                container.removeAllViews();
            }
        });

        // Called right away on the current thread, which can be before the posted removal has run.
        if (garvevoInterstitialViewCallback != null) {
            garvevoInterstitialViewCallback.onAdDismiss();
        }
    }

    @Override
    protected void notifyFailure() {
        if (garvevoInterstitialViewCallback != null) {
            garvevoInterstitialViewCallback.onAdFailure();
        }
    }

    @Override
    protected void notifySuccess() {
        if (garvevoInterstitialViewCallback != null) {
            garvevoInterstitialViewCallback.onAdSuccess();
        }
    }

    @Override
    protected void notifyDefault() {
        if (garvevoInterstitialViewCallback != null) {
            garvevoInterstitialViewCallback.onAdDefault();
        }
    }

    /**
     * Interstitials report none of suspend, resume or resize, so these three hooks are empty.
     */
    @Override
    protected void notifyAdSuspend() {
        // For interstitials we should do nothing here.
    }

    @Override
    protected void notifyAdResume() {
        // For interstitials we should do nothing here.
    }

    @Override
    protected void notifyAdResize(ViewGroup.LayoutParams layoutParams) {
        // For interstitials we should do nothing here.
    }

    @Override
    public void onLeave() {
        if (garvevoInterstitialViewCallback != null) {
            garvevoInterstitialViewCallback.onAdLeave();
        }
    }

    @Override
    protected void pause() {
        // Keeps the time left, so a later resume does not restart the full interval.
        if (adTimer != null) {
            adTimer.pause();
        }
    }

    @Override
    protected void resume() {
        // Has no effect once the timer has fired or been cancelled.
        if (adTimer != null) {
            adTimer.run();
        }
    }

    @Override
    protected void destroyController() {
        // Stops any pending automatic dismissal when the controller is destroyed.
        if (adTimer != null) {
            adTimer.cancel();
        }
    }

    /**
     * Get the AdCallback object.
     *
     * @return A GarvevoInterstitialViewCallback object.
     */
    public GarvevoInterstitialViewCallback getGarvevoInterstitialViewCallback() {
        return garvevoInterstitialViewCallback;
    }

    /**
     * Set the AdCallback object.
     *
     * @param garvevoInterstitialViewCallback GarvevoInterstitialViewCallback object.
     */
    public void setAdViewInterstitialCallback(GarvevoInterstitialViewCallback garvevoInterstitialViewCallback) {
        this.garvevoInterstitialViewCallback = garvevoInterstitialViewCallback;
    }
}
