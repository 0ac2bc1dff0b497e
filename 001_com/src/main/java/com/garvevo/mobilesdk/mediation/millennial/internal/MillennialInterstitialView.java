/*
 * Shows a Millennial full-screen ad by wrapping an MMAdView built with the
 * "MMFullScreenAdTransition" type rather than being a view itself. On the UI thread, loadContent
 * installs the listener and then either requests the ad or, when the configuration's failLoad flag
 * is set, reports a failure at once without any request. Listener callbacks act only on events
 * from the wrapped view: a returned ad is reported as impression, load and view, a failure as an
 * error, and an overlay launch arms a watcher that reports dismissal when the overlay activity
 * finishes.
 */
package com.garvevo.mobilesdk.mediation.millennial.internal;

import android.app.Activity;
import android.view.ViewGroup;

import com.garvevo.mobilesdk.configuration.AdConfiguration;
import com.garvevo.mobilesdk.log.LogUtil;
import com.garvevo.mobilesdk.mediation.ActivityFinishReporter;
import com.garvevo.mobilesdk.mediation.MediationReporter;
import com.garvevo.mobilesdk.model.AdAnimation;
import com.garvevo.mobilesdk.model.internal.Ad;
import com.garvevo.mobilesdk.model.internal.AdStatus;
import com.garvevo.mobilesdk.model.internal.MediationPartnerId;
import com.garvevo.mobilesdk.monitor.NetworkMonitor;
import com.garvevo.mobilesdk.view.internal.AdView;
import com.garvevo.mobilesdk.view.internal.AdViewCallback;
import com.garvevo.mobilesdk.view.internal.SafeRunnable;
import com.millennialmedia.android.MMAdView;
import com.millennialmedia.android.MMAdView.MMAdListener;

public class MillennialInterstitialView implements AdView {
    private static final LogUtil LOGGER = LogUtil.getInstance(MillennialInterstitialView.class);
    /**
     * Matched by class name to notice when the full-screen overlay closes.
     */
    private static final String MILLENNIAL_INTERSTITIAL_ACTIVITY = "com.millennialmedia.android.MMAdViewOverlayActivity";

    private AdViewCallback adViewCallback;
    private Ad mediationConfig;
    private Activity activity;
    private MediationReporter mediationReporter;

    private MMAdView mmAdView;
    private AdConfiguration adConfiguration;

    /**
     * The callbacks that act first compare the event's view with mmAdView, so events about any
     * other MMAdView are ignored; adViewCallback must be set before any of them fire.
     */
    private MMAdListener mmAdListener = new MMAdListener() {
        @Override
        public void MMAdCachingCompleted(MMAdView view, boolean success) {
            LOGGER.d("MMAdCachingCompleted");
        }

        @Override
        public void MMAdClickedToNewBrowser(MMAdView view) {
            LOGGER.d("MMAdClickedToNewBrowser");
        }

        @Override
        public void MMAdClickedToOverlay(MMAdView view) {
            LOGGER.d("MMAdClickedToOverlay");
        }

        @Override
        public void MMAdFailed(MMAdView view) {
            if(view == mmAdView) {
                LOGGER.d("MMAdFailed");

                mediationReporter.reportError(activity, adConfiguration, mediationConfig.getDeliveryID());
                adViewCallback.adViewDidFailLoading(MillennialInterstitialView.this, new Exception());
            }
        }

        @Override
        public void MMAdOverlayLaunched(MMAdView view) {
            if(view == mmAdView) {
                LOGGER.d("MMAdOverlayLaunched");
                // A new finish reporter is created on each launch; when the overlay activity
                // finishes, the callback receives onInterstitialDismiss with a null argument.
                ActivityFinishReporter reporter = new ActivityFinishReporter(activity);
                reporter.listenForFinish(MILLENNIAL_INTERSTITIAL_ACTIVITY, new ActivityFinishReporter.OnActivityFinishedListener() {
                    @Override
                    public void finished() {
                        adViewCallback.onInterstitialDismiss(null);
                    }
                });
            }
        }

        @Override
        public void MMAdRequestIsCaching(MMAdView view) {
            LOGGER.d("MMAdRequestIsCaching");
        }

        @Override
        public void MMAdReturned(MMAdView view) {
            // There is no once-only guard here, so each returned ad for the wrapped view is
            // reported and announced as loaded again.
            if(view == mmAdView) {
                LOGGER.d("MMAdReturned");

                // The impression is reported before adViewDidLoad and the view after it, the same
                // order the banner uses.
                mediationReporter.reportImpression(activity, adConfiguration, mediationConfig.getDeliveryID());
                adViewCallback.adViewDidLoad(MillennialInterstitialView.this);
                mediationReporter.reportView(activity, adConfiguration, mediationConfig.getDeliveryID());
            }
        }
    };

    public MillennialInterstitialView(Activity activity,
                                      AdConfiguration adConfiguration,
                                      Ad mediationConfig,
                                      NetworkMonitor networkMonitor) {
        // The refresh interval comes from mediationConfig only at construction; getRefreshInterval
        // still reports 0 and refresh does nothing, so mediationConfig stays as constructed.
        mmAdView = new MMAdView(activity,
                adConfiguration.getMillennialConfiguration().getApid(),
                "MMFullScreenAdTransition",
                mediationConfig.getRefreshInterval(),
                adConfiguration.getMillennialConfiguration().getMetaValues());
        mmAdView.setId(1897808289);
        this.activity = activity;
        this.mediationReporter = new MediationReporter(networkMonitor, MediationPartnerId.MILLENNIAL.name());

        this.adConfiguration = adConfiguration;
        this.mediationConfig = mediationConfig;
    }

    @Override
    public boolean canStop() {
        return true;
    }

    @Override
    public AdAnimation getAdAnimation() {
        return null;
    }

    @Override
    public AdStatus getAdStatus() {
        return AdStatus.SUCCESS;
    }

    @Override
    public AdViewCallback getAdViewCallback() {
        return adViewCallback;
    }

    @Override
    public Ad getMediationConfig() {
        return mediationConfig;
    }

    @Override
    public Integer getRefreshInterval() {
        return 0;
    }

    @Override
    public boolean isViewable() {
        return true;
    }

    @Override
    public void loadContent(int timeoutSeconds) {
        activity.runOnUiThread(new SafeRunnable() {
            @Override
            public void safeRun() {
                // The listener is set before the failLoad check, so it is installed even when no
                // request is made.
                mmAdView.setListener(mmAdListener);
                if(adConfiguration.getMillennialConfiguration().isFailLoad()) {
                    // This failure passes a null view, while the listener path passes this
                    // instance, so the callback must accept both.
                    adViewCallback.adViewDidFailLoading(null, new Exception());
                }
                else {
                    mmAdView.callForAd();
                }
            }
        });
    }

    @Override
    public void onAddedToParent(ViewGroup parent) {
        // no op
    }

    @Override
    public void onRemovedFromAdContainer() {
        // no op
    }

    @Override
    public void refresh(Ad adConfig) {
        // no op
    }

    @Override
    public void setAdViewCallback(AdViewCallback adViewCallback) {
        this.adViewCallback = adViewCallback;
    }

    @Override
    public void setClickingEnabled(boolean clickingEnabled) {
        // no op
    }

    @Override
    public void setExpandingEnabled(boolean expandingEnabled) {
        // no op
    }

    @Override
    public void setViewable(boolean viewable) {
        // no op
    }
}
