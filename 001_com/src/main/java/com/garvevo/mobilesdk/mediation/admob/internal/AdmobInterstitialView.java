/*
 * Wraps an AdMob interstitial as one of the SDK's ad views. loadContent installs the listener and
 * then either fails at once, when the failLoad flag is set, or posts loadAd to the UI thread. When
 * an ad is received, the listener reports an impression and shows it straight away. Presenting it
 * reports a view and signals a load to the callback. Dismissal and failure also go to the
 * callback. setAdViewCallback must be called before loadContent, because the fail path and the
 * listener methods all dereference the callback.
 */
package com.garvevo.mobilesdk.mediation.admob.internal;

import android.app.Activity;
import android.content.Context;
import android.view.ViewGroup;

import com.garvevo.mobilesdk.configuration.AdConfiguration;
import com.garvevo.mobilesdk.log.LogUtil;
import com.garvevo.mobilesdk.mediation.MediationReporter;
import com.garvevo.mobilesdk.model.AdAnimation;
import com.garvevo.mobilesdk.model.internal.AdStatus;
import com.garvevo.mobilesdk.model.internal.MediationPartnerId;
import com.garvevo.mobilesdk.monitor.NetworkMonitor;
import com.garvevo.mobilesdk.view.internal.AdView;
import com.garvevo.mobilesdk.view.internal.AdViewCallback;
import com.garvevo.mobilesdk.view.internal.SafeRunnable;
import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.InterstitialAd;

/**
 * Implements a mediation ad view for Google AdMob with a interstitial ad size.
 */
public class AdmobInterstitialView extends InterstitialAd implements AdView {

    private static final LogUtil LOGGER = LogUtil.getInstance(AdmobInterstitialView.class);

    private Context context;
    /**
     * Tagged with the ADMOB partner name. Every report uses the delivery id of whatever
     * mediationConfig is current at that moment.
     */
    private MediationReporter reporter;

    private Activity activity;
    private AdViewCallback adViewCallback;
    private AdConfiguration adConfiguration;
    /**
     * Replaced by refresh, so reports made after a refresh carry the new delivery id.
     */
    private com.garvevo.mobilesdk.model.internal.Ad mediationConfig;

    private AdListener adListener = new AdListener() {
        @Override
        public void onDismissScreen(Ad ad) {
            LOGGER.d("onDismissScreen");
            // Dismissal passes null instead of this view.
            adViewCallback.onInterstitialDismiss(null);
        }

        @Override
        public void onFailedToReceiveAd(Ad ad, AdRequest.ErrorCode errorCode) {
            LOGGER.d("onFailedToReceiveAd");
            // The error is reported before the callback is told, and the callback also receives
            // null instead of this view.
            reporter.reportError(context, adConfiguration, mediationConfig.getDeliveryID());
            adViewCallback.adViewDidFailLoading(null, new Exception("Failed to load AdMob ad, error code: " + errorCode));
        }

        @Override
        public void onLeaveApplication(Ad ad) {
            LOGGER.d("onLeaveApplication");
        }

        @Override
        public void onPresentScreen(Ad ad) {
            LOGGER.d("onPresentScreen");
            reporter.reportView(context, adConfiguration, mediationConfig.getDeliveryID());
            // The load callback fires only once the interstitial is on screen, not when the ad is
            // received.
            adViewCallback.adViewDidLoad(AdmobInterstitialView.this);
        }

        @Override
        public void onReceiveAd(Ad ad) {
            LOGGER.d("onReceivedAd");
            reporter.reportImpression(context, adConfiguration, mediationConfig.getDeliveryID());
            // The ad is shown as soon as it arrives. This is why the impression is reported before
            // the view, which onPresentScreen reports afterwards.
            show();
        }
    };


    /**
     * Creates an instance of the AdmobInterstitialView.
     *
     * @param activity        Android activity requesting an AdmobInterstitialView.
     * @param adConfiguration Configuration needed to request this AdmobInterstitialView.
     * @param mediationConfig Media config associated with the mediation ad
     * @param networkMonitor  Instance of a NetworkMonitor for reporting actions.
     */
    public AdmobInterstitialView(Activity activity, AdConfiguration adConfiguration, com.garvevo.mobilesdk.model.internal.Ad mediationConfig, NetworkMonitor networkMonitor) {
        // An interstitial takes no size, only the activity and the unit id. Both the
        // AdConfiguration and its AdMob part must be non-null here.
        super(activity, adConfiguration.getAdmobConfiguration().getAdUnitId());
        this.context = activity;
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
        // Always reports success. Load failures reach the SDK through the callback instead.
        return AdStatus.SUCCESS;
    }

    @Override
    public AdViewCallback getAdViewCallback() {
        return adViewCallback;
    }

    @Override
    public com.garvevo.mobilesdk.model.internal.Ad getMediationConfig() {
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
        // The listener is set on every load, before any request can produce events.
        setAdListener(adListener);

        // When failLoad is set, no request is sent. Failure is reported synchronously on the
        // calling thread, with a null view and an exception that has no message.
        if (adConfiguration.getAdmobConfiguration().isFailLoad()) {
            adViewCallback.adViewDidFailLoading(null, new Exception());
        } else {
            final SafeRunnable loadContentRunnable = new SafeRunnable() {
                @Override
                public void safeRun() {
                    AdRequest adRequest = adConfiguration.getAdmobConfiguration().getAdRequest();
                    loadAd(adRequest);
                }
            };
            // loadAd runs on the UI thread. runOnUiThread runs it immediately if the caller is
            // already on that thread, and otherwise queues it.
            activity.runOnUiThread(loadContentRunnable);
        }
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

    protected void onDetachedFromWindow() {
        // Stops any pending request once the view leaves the window.
        stopLoading();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void refresh(com.garvevo.mobilesdk.model.internal.Ad mediationConfig) {
        // Only swaps the config, so no new request is made and the next reports use its delivery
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
}
