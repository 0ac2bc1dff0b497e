/*
 * Shows a Greystripe full-screen ad through the shared GSSDK instance and adapts it to the SDK's
 * AdView interface, with no view of its own. loadContent runs a background task: if the
 * configuration's failLoad is set it signals failure at once, otherwise it polls isAdReady up to
 * three times, 2000 ms apart. If the ad is still not ready it signals failure and reports an
 * error; otherwise it records an impression, displays the ad, signals the load and watches for
 * Greystripe's ad activity to finish so that dismissal can be passed to the callback. Methods
 * about placement, visibility, clicking and expanding do nothing here.
 */
package com.garvevo.mobilesdk.mediation.greystripe.internal;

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
import com.garvevo.mobilesdk.view.internal.SafeAsyncTask;
import com.greystripe.android.sdk.GSSDK;

public class GreystripeInterstitialView implements AdView {
    private static final LogUtil LOGGER = LogUtil.getInstance(GreystripeInterstitialView.class);

    /**
     * Activity class name watched by ActivityFinishReporter to detect that the shown interstitial
     * was closed.
     */
    private static final String GREYSTRIPE_INTERSTITIAL_ACTIVITY_NAME = "com.greystripe.android.sdk.AdView";
    private static final int RETRY_COUNT = 3;
    /**
     * Worst-case wait is 3 × 2000 = 6000 ms before readiness is checked for the last time.
     */
    private static final long TIME_BETWEEN_RETRIES = 2000;

    private AdViewCallback adViewCallback;
    private Activity context;
    private Ad mediationConfig;
    private AdConfiguration adConfiguration;
    private MediationReporter reporter;
    /**
     * Bound to the activity given at construction and used only after an ad is displayed.
     */
    private ActivityFinishReporter activityFinishReporter;

    public GreystripeInterstitialView(Activity context, AdConfiguration adConfiguration, Ad mediationConfig,
                                      NetworkMonitor networkMonitor) {
        this.context = context;
        // Reports are tagged with the Greystripe partner name.
        this.reporter = new MediationReporter(networkMonitor, MediationPartnerId.GREYSTRIPE.name());
        this.context = context;
        this.adConfiguration = adConfiguration;
        this.mediationConfig = mediationConfig;
        activityFinishReporter = new ActivityFinishReporter(context);
    }

    @Override
    public boolean canStop() {
        return true;
    }

    @Override
    public AdAnimation getAdAnimation() {
        return mediationConfig.getAnimation();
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
        return mediationConfig.getRefreshInterval();
    }

    @Override
    public boolean isViewable() {
        return true;
    }

    @Override
    public void loadContent(int useAdCache) {

        new SafeAsyncTask<Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                // The GSSDK instance is shared, so readiness reflects whatever the SDK has loaded
                // after initialization by the plugin.
                GSSDK greystripeInterstitial = GSSDK.getSharedInstance();
                if (adConfiguration.getGreystripeConfiguration().isFailLoad()) {
                    // This branch passes a null view and makes no error report.
                    adViewCallback.adViewDidFailLoading(null, new Exception());
                } else {
                    loadInterstitial(greystripeInterstitial);
                }
                return null;
            }

            private void loadInterstitial(GSSDK greystripeInterstitial) {
                int retries = 0;
                try {
                    // Readiness is checked before each sleep, so an ad that is already ready is
                    // shown without waiting.
                    while (retries < RETRY_COUNT && !greystripeInterstitial.isAdReady()) {
                        retries++;
                        LOGGER.d("Retry for interstitial: " + retries);
                        Thread.sleep(TIME_BETWEEN_RETRIES);
                    }
                    // Checked again after the loop because the third sleep ends without a check
                    // inside the loop.
                    if (!greystripeInterstitial.isAdReady()) {
                        LOGGER.d("Greystripe interstitial not ready. Notifying failure.");
                        adViewCallback.adViewDidFailLoading(null, new Exception("Failed to receive Greystripe " +
                                "interstitial view."));
                        reporter.reportError(context, adConfiguration, mediationConfig.getDeliveryID());
                    } else {
                        LOGGER.d("Greystripe interstitial ready, displaying.");
                        reporter.reportImpression(context, adConfiguration, mediationConfig.getDeliveryID());
                        // The ad is displayed before adViewDidLoad is signalled, and monitoring
                        // begins only after display so the finish being watched is that of this
                        // ad.
                        greystripeInterstitial.displayAd(context);
                        adViewCallback.adViewDidLoad(GreystripeInterstitialView.this);
                        startMonitoringInterstitialState();
                        reporter.reportView(context, adConfiguration, mediationConfig.getDeliveryID());
                    }
                } catch (InterruptedException e) {
                    LOGGER.e("Sleep interrupted. ", e);
                }
            }
        }.execute();
    }

    private void startMonitoringInterstitialState() {
        activityFinishReporter.listenForFinish(GREYSTRIPE_INTERSTITIAL_ACTIVITY_NAME, new ActivityFinishReporter
                .OnActivityFinishedListener() {

            @Override
            public void finished() {
                LOGGER.d("Notifying interstitial dismiss.");
                // Dismissal is signalled with a null argument, as no view object exists for this
                // ad.
                adViewCallback.onInterstitialDismiss(null);
            }
        });
    }

    @Override
    public void refresh(Ad mediationConfig) {
        // Later delivery IDs, animation and refresh interval come from this new configuration.
        this.mediationConfig = mediationConfig;
    }

    @Override
    public void setAdViewCallback(AdViewCallback adViewCallback) {
        this.adViewCallback = adViewCallback;
    }

    @Override
    public void setViewable(boolean p1) {

    }

    @Override
    public void onAddedToParent(ViewGroup viewGroup) {

    }

    @Override
    public void onRemovedFromAdContainer() {

    }

    @Override
    public void setClickingEnabled(boolean p1) {

    }

    @Override
    public void setExpandingEnabled(boolean p1) {

    }


}
