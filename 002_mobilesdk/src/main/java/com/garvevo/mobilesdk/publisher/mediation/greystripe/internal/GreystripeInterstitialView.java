/*
 * Shows a Greystripe interstitial through the shared GSSDK instance rather than through a view of
 * its own. loadContent() runs a task that polls the SDK until an ad is ready or the retries run
 * out. If an ad is ready, the task displays it and reports load, impression and view; otherwise it
 * reports failure. After display, it watches for the Greystripe ad activity to finish and forwards
 * that as an interstitial dismiss. Many other AdView methods do nothing or return fixed answers,
 * since there is no view to position.
 */
package com.garvevo.mobilesdk.publisher.mediation.greystripe.internal;

import android.app.Activity;
import android.view.ViewGroup;

import com.garvevo.mobilesdk.commons.log.SDKLogger;
import com.garvevo.mobilesdk.commons.monitors.NetworkMonitor;
import com.garvevo.mobilesdk.commons.threading.SafeAsyncTask;
import com.garvevo.mobilesdk.publisher.configuration.BaseAdConfiguration;
import com.garvevo.mobilesdk.publisher.mediation.ActivityFinishReporter;
import com.garvevo.mobilesdk.publisher.mediation.MediationReporter;
import com.garvevo.mobilesdk.publisher.model.AdAnimation;
import com.garvevo.mobilesdk.publisher.model.internal.Ad;
import com.garvevo.mobilesdk.publisher.model.internal.AdStatus;
import com.garvevo.mobilesdk.publisher.model.internal.AdType;
import com.garvevo.mobilesdk.publisher.model.internal.MediationPartnerId;
import com.garvevo.mobilesdk.publisher.view.internal.AdView;
import com.garvevo.mobilesdk.publisher.view.internal.AdViewCallback;
import com.greystripe.android.sdk.GSSDK;

public class GreystripeInterstitialView implements AdView {
    private static final SDKLogger LOGGER = SDKLogger.getInstance(GreystripeInterstitialView.class);
    /**
     * Class name of the activity that shows the interstitial. Its finish is treated as the
     * dismiss.
     */
    private static final String GREYSTRIPE_INTERSTITIAL_ACTIVITY_NAME = "com.greystripe.android.sdk.AdView";
    private static final int RETRY_COUNT = 3;
    /**
     * With three checks spaced 2000 ms apart, an ad that never becomes ready is reported as failed
     * after about 3 × 2000 = 6000 ms.
     */
    private static final long TIME_BETWEEN_RETRIES = 2000L;
    private Activity context;
    private BaseAdConfiguration adConfiguration;
    private Ad mediationConfig;
    private MediationReporter reporter;
    /**
     * Watches the named Greystripe activity after display so the dismiss can be forwarded to the
     * callback.
     */
    private ActivityFinishReporter activityFinishReporter;
    private AdViewCallback adViewCallback;

    public GreystripeInterstitialView(Activity context, BaseAdConfiguration adConfiguration, Ad mediationConfig, NetworkMonitor networkMonitor) {
        this.context = context;
        reporter = new MediationReporter(networkMonitor, MediationPartnerId.GREYSTRIPE.getPartnerName());
        this.context = context;
        this.adConfiguration = adConfiguration;
        this.mediationConfig = mediationConfig;
        activityFinishReporter = new ActivityFinishReporter(context);
    }

    @Override
    public void setAdViewCallback(AdViewCallback adViewCallback) {
        this.adViewCallback = adViewCallback;
    }

    @Override
    public AdViewCallback getAdViewCallback() {
        return adViewCallback;
    }

    @Override
    public AdAnimation getAdAnimation() {
        return mediationConfig.getAnimation();
    }

    @Override
    public AdType getAdType() {
        return AdType.MEDIATION;
    }

    @Override
    public Integer getRefreshInterval() {
        return mediationConfig.getRefreshInterval();
    }

    @Override
    public AdStatus getAdStatus() {
        return AdStatus.SUCCESS;
    }

    @Override
    public void setViewable(boolean viewable) {
    }

    @Override
    public boolean isViewable() {
        return true;
    }

    @Override
    public void onContainerPositionChanged(int x, int y, int width, int height) {
    }

    @Override
    public void onAddedToParent(ViewGroup viewGroup) {
    }

    @Override
    public void onRemovedFromAdContainer() {
    }

    @Override
    public void setClickingEnabled(boolean enabled) {
    }

    @Override
    public void setExpandingEnabled(boolean enabled) {
    }

    @Override
    public void refresh(Ad newMediationConfig) {
        // Later reports use the new config's delivery id, and the getters return its animation and
        // refresh interval.
        this.mediationConfig = newMediationConfig;
    }

    @Override
    public void loadContent(final int containerHashcode) {
        // Start a timer for retries and failure notification if necessary
        SafeAsyncTask<Void, Void> retryTask = new SafeAsyncTask<Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                GSSDK greystripeSDK = GSSDK.getSharedInstance();
                // When the fail-load flag is set, failure is reported straight away, without
                // polling and without an error report to the mediation reporter.
                if (adConfiguration.getGreystripeConfiguration().isFailLoad()) {
                    // The view argument is null here, and also in the failure and dismiss calls
                    // below.
                    adViewCallback.adViewDidFailLoading(null, new Exception());
                } else {
                    loadInterstitial(greystripeSDK);
                }
                return null;
            }

            private void loadInterstitial(GSSDK greystripeSDK) {
                try {
                    int retries = 0;
                    // Readiness is checked before each sleep, so an ad that is already ready is
                    // shown without waiting. For example, if the ad becomes ready at 3 s, checks
                    // at 0 and 2 s fail and the check at 4 s passes after two retries.
                    while (retries < RETRY_COUNT && !(greystripeSDK.isAdReady())) {
                        retries++;
                        LOGGER.d("Retry for interstitial: " + retries);
                        Thread.sleep(TIME_BETWEEN_RETRIES);
                    }
                    if (!(greystripeSDK.isAdReady())) {
                        LOGGER.d("Greystripe interstitial not ready. Notifying failure.");
                        adViewCallback.adViewDidFailLoading(null, new Exception("Failed to receive Greystripe interstitial view."));
                        reporter.reportError(context, adConfiguration, mediationConfig.getDeliveryID());
                    } else {
                        LOGGER.d("Greystripe interstitial ready, displaying.");
                        reporter.reportImpression(context, adConfiguration, mediationConfig.getDeliveryID());
                        // The ad is displayed before the callback hears of the load. Finish
                        // monitoring starts only after display, so only the shown interstitial's
                        // activity is tracked.
                        greystripeSDK.displayAd(context);
                        adViewCallback.adViewDidLoad(GreystripeInterstitialView.this);
                        startMonitoringInterstitialState();
                        reporter.reportView(context, adConfiguration, mediationConfig.getDeliveryID());
                    }
                } catch (InterruptedException e) {
                    // If the sleep is interrupted, neither the callback nor the reporter hears of
                    // an outcome for this load.
                    LOGGER.e("Sleep interrupted. ", e);
                }
            }
        };
        retryTask.execute();
    }

    private void startMonitoringInterstitialState() {
        activityFinishReporter.listenForFinish(GREYSTRIPE_INTERSTITIAL_ACTIVITY_NAME, new ActivityFinishReporter.OnActivityFinishedListener() {

            @Override
            public void finished() {
                LOGGER.d("Notifying interstitial dismiss.");
                // Runs when the watched Greystripe activity finishes. It tells the callback the
                // interstitial was dismissed.
                adViewCallback.onInterstitialDismiss(null);
            }
        });
    }

    @Override
    public Ad getAd() {
        return mediationConfig;
    }

    @Override
    public void dismiss() {
    }

    @Override
    public boolean canStop() {
        return true;
    }
}
