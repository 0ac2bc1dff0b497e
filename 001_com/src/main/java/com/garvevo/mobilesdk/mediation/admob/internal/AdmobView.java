/*
 * Shows an AdMob banner as one of the SDK's ad views. loadContent sets the listener and posts
 * loadAd to the UI thread. Every received ad reports an impression, but the isLoaded flag lets
 * only the first one trigger a load or flagged failure callback. Unlike the interstitial, the
 * failLoad flag is checked after an ad actually arrives, so the request is still sent.
 * setAdViewCallback must be called before loading, because every listener method except
 * onLeaveApplication dereferences the callback.
 */
package com.garvevo.mobilesdk.mediation.admob.internal;

import android.app.Activity;
import android.view.ViewGroup;

import com.garvevo.mobilesdk.configuration.AdConfiguration;
import com.garvevo.mobilesdk.log.LogUtil;
import com.garvevo.mobilesdk.mediation.MediationReporter;
import com.garvevo.mobilesdk.model.AdAnimation;
import com.garvevo.mobilesdk.model.internal.Ad;
import com.garvevo.mobilesdk.model.internal.AdStatus;
import com.garvevo.mobilesdk.model.internal.MediationPartnerId;
import com.garvevo.mobilesdk.monitor.NetworkMonitor;
import com.garvevo.mobilesdk.view.internal.AdViewCallback;
import com.garvevo.mobilesdk.view.internal.SafeRunnable;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.AdView;

/**
 * Display an advertisement supplied by Google AdMob.
 */
public class AdmobView extends AdView implements com.garvevo.mobilesdk.view.internal.AdView {

    private static final LogUtil LOGGER = LogUtil.getInstance(AdmobView.class);

    private Activity activity;
    private MediationReporter reporter;

    private AdConfiguration adConfiguration;
    private Ad mediationConfig;
    private AdViewCallback adViewCallback;

    /**
     * Set on the first received ad and never reset in this class, so adViewDidLoad and the view
     * report fire at most once per instance.
     */
    private boolean isLoaded = false;

    /**
     * Creates an instance of the AdmobView.
     *
     * @param activity        Android activity requesting an AdmobView.
     * @param adConfiguration Configuration needed to request this AdmobView.
     * @param mediationConfig Media config associated with the mediation ad
     * @param networkMonitor  Instance of a NetworkMonitor for reporting actions.
     */
    public AdmobView(Activity activity, AdConfiguration adConfiguration, Ad mediationConfig, NetworkMonitor networkMonitor) {
        // Size and unit id are read only here. Changing the AdmobConfiguration afterwards does not
        // reach the values passed to this constructor.
        super(activity, adConfiguration.getAdmobConfiguration().getAdSize(), adConfiguration.getAdmobConfiguration().getAdUnitId());
        // Tagged with the ADMOB partner name. Reports use the delivery id of the current
        // mediationConfig.
        reporter = new MediationReporter(networkMonitor, MediationPartnerId.ADMOB.name());
        this.activity = activity;

        this.adConfiguration = adConfiguration;
        this.mediationConfig = mediationConfig;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean canStop() {
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public AdAnimation getAdAnimation() {
        return mediationConfig.getAnimation();
    }

    @Override
    public AdStatus getAdStatus() {
        // Always success. Failures are signalled through the callback.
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


    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isViewable() {
        return true;
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public void loadContent(int timeoutMS) {
        // Set before loadAd is posted, so events from that request reach this listener.
        setAdListener(adListener);

        final SafeRunnable loadContentRunnable = new SafeRunnable() {
            @Override
            public void safeRun() {
                AdRequest adRequest = adConfiguration.getAdmobConfiguration().getAdRequest();
                loadAd(adRequest);
            }
        };
        // loadAd runs on the UI thread, immediately if the caller is already there.
        activity.runOnUiThread(loadContentRunnable);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onAddedToParent(ViewGroup parent) {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onRemovedFromAdContainer() {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onDetachedFromWindow() {
        // Stops any pending request once the view is detached.
        stopLoading();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void refresh(Ad mediationConfig) {
        // Only replaces the config. No reload happens, but later reports carry the new delivery
        // id.
        this.mediationConfig = mediationConfig;
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public void setAdViewCallback(AdViewCallback adViewCallback) {
        this.adViewCallback = adViewCallback;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setClickingEnabled(boolean enabled) {
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public void setExpandingEnabled(boolean enabled) {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setViewable(boolean viewable) {
    }

    private AdListener adListener = new AdListener() {
        @Override
        public void onDismissScreen(com.google.ads.Ad ad) {
            LOGGER.d("onDismissScreen");
            // Dismissal is passed to the callback as a close of this view.
            adViewCallback.adViewDidClose(AdmobView.this);
        }

        @Override
        public void onFailedToReceiveAd(com.google.ads.Ad ad, AdRequest.ErrorCode errorCode) {
            LOGGER.d("onFailedToReceiveAd");
            // The order is report the error, tell the callback, then stop loading, so nothing
            // further is fetched after a failure.
            reporter.reportError(getContext(), adConfiguration, mediationConfig.getDeliveryID());
            adViewCallback.adViewDidFailLoading(AdmobView.this,
                    new Exception("Failed to load AdMob ad, error code: " + errorCode));

            stopLoading();
        }

        @Override
        public void onLeaveApplication(com.google.ads.Ad ad) {
            LOGGER.d("onLeaveApplication");
        }

        @Override
        public void onPresentScreen(com.google.ads.Ad ad) {
            LOGGER.d("onPresentScreen");
            // Presentation is passed to the callback as an expand of this view.
            adViewCallback.adViewDidExpand(AdmobView.this);
        }

        @Override
        public void onReceiveAd(com.google.ads.Ad ad) {
            LOGGER.d("onReceivedAd");
            // Runs for every received ad, before the isLoaded check, so repeat receipts still
            // count as impressions.
            reporter.reportImpression(getContext(), adConfiguration, mediationConfig.getDeliveryID());

            if (!isLoaded) {
                isLoaded = true;
                // For example, with failLoad set, the first ad still arrives and is counted as an
                // impression, but the callback gets a failure with this view and no view report is
                // sent.
                if (!adConfiguration.getAdmobConfiguration().isFailLoad()) {
                    adViewCallback.adViewDidLoad(AdmobView.this);
                    // The view is reported only after adViewDidLoad returns.
                    reporter.reportView(getContext(), adConfiguration, mediationConfig.getDeliveryID());
                } else {
                    adViewCallback.adViewDidFailLoading(AdmobView.this, new Exception("Failed to load AdMob ad."));
                }
            }
        }
    };
}
