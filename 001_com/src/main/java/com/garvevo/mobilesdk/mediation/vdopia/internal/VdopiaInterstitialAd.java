/*
 * Adapts Vdopia's in-app interstitial to the SDK's AdView contract without adding any view of its
 * own. The constructor posts kernel initialization and listener registration to the UI thread.
 * loadContent then, on the UI thread, either fails at once when the configuration's failLoad flag
 * is set or requests an in-app ad and asks it to load and display itself. The shared listener acts
 * only on events for that ad object: interstitialWillShow reports an impression and a view and
 * then signals a load, noInApp closes the ad, reports an error and signals a failure, and
 * interstitialDidDismiss signals the dismissal. Both noInApp and interstitialDidDismiss also
 * deregister the listener, which ends this instance's event handling.
 */
package com.garvevo.mobilesdk.mediation.vdopia.internal;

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
import com.garvevo.mobilesdk.view.internal.AdView;
import com.garvevo.mobilesdk.view.internal.AdViewCallback;
import com.garvevo.mobilesdk.view.internal.SafeRunnable;
import com.vdopia.client.android.VDO;
import com.vdopia.client.android.VDOAdObject;
import com.vdopia.client.android.VDOBannerView;

public class VdopiaInterstitialAd implements AdView {
 
    private static final LogUtil LOGGER = LogUtil.getInstance(VdopiaInterstitialAd.class);

    /**
     * Every registered listener receives all Vdopia events through the kernel, so the handlers
     * compare the event's object with this instance's interstitial before acting.
     */
    private VDO.AdEventListener           adEventListener = new VDO.AdEventListener() {

        @Override
        public void bannerTapEnded(VDOBannerView banner) {
            // ignore
        }

        @Override
        public void bannerTapStarted(VDOBannerView banner) {
            // ignore
        }

        @Override
        public void displayedBanner(VDOBannerView banner) {
            // ignore
        }

        @Override
        public void interstitialDidDismiss(VDOAdObject adObject) {
            // Until loadContent has run, interstitial is null, so this only matches an event that
            // carries a null object.
            if (adObject == interstitial) {
                LOGGER.d("interstitialDidDismiss");

                // After a dismissal the listener is removed; the isInitialized check avoids the
                // IllegalStateException getInstance throws when no kernel exists.
                if (VdopiaKernel.isInitialized())
                    VdopiaKernel.getInstance().removeAdEventListener(adEventListener);

                adViewCallback.onInterstitialDismiss(null);
            }
        }

        @Override
        public void interstitialWillShow(VDOAdObject adObject) {
            if (adObject == interstitial) {
                LOGGER.d("interstitialWillShow");
                // Impression and view are reported before adViewDidLoad is called.
                reporter.reportImpression(activity, adConfiguration, mediationConfig.getDeliveryID());
                reporter.reportView(activity, adConfiguration, mediationConfig.getDeliveryID());
                adViewCallback.adViewDidLoad(VdopiaInterstitialAd.this);
            }
        }

        @Override
        public void noBanner(VDOBannerView banner) {
            // ignore
        }

        @Override
        public void noInApp(VDOAdObject adObject) {
            if (adObject == interstitial) {
                LOGGER.d("noInApp");
                // Closes the ad before reporting the error and deregistering.
                interstitial.closeCurrentAd();
                reporter.reportError(activity, adConfiguration, mediationConfig.getDeliveryID());

                if (VdopiaKernel.isInitialized())
                    VdopiaKernel.getInstance().removeAdEventListener(adEventListener);

                // The listener is already deregistered here, so no later Vdopia event reaches this
                // instance.
                adViewCallback.adViewDidFailLoading(null, new Exception());
            }
        }

        @Override
        public void noPreApp(VDOAdObject adObject) {
            // ignore
        }

        @Override
        public void playedInApp(VDOAdObject adObject) {
            // ignore
        }

        @Override
        public void playedPreApp(VDOAdObject adObject) {
            // ignore
        }
    };

    private Activity                activity;

    private AdConfiguration         adConfiguration;

    private AdViewCallback          adViewCallback;

    /**
     * Set by loadContent on the UI thread; null before the first load.
     */
    private VDOAdObject             interstitial;

    private Ad                      mediationConfig;

    private MediationReporter       reporter;

    /**
     * Kernel setup is posted to the UI thread, so registration may complete after the constructor
     * returns.
     */
    public VdopiaInterstitialAd(final Activity activity, final AdConfiguration adConfiguration,
            Ad mediationConfig, NetworkMonitor monitor) {

        activity.runOnUiThread(new SafeRunnable() {

            @Override
            public void safeRun() {
                VdopiaKernel.init(activity, adConfiguration.getVdopiaConfiguration());
                VdopiaKernel.getInstance().registerAdEventListener(adEventListener);
            }
        });

        // Reports impressions, views and errors under the Vdopia partner name.
        this.reporter = new MediationReporter(monitor, MediationPartnerId.VDOPIA.name());
        this.activity = activity;
        this.adConfiguration = adConfiguration;
        this.mediationConfig = mediationConfig;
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

    /**
     * The retryCount argument is not used; each call requests a new in-app ad and replaces the
     * stored one.
     */
    @Override
    public void loadContent(int retryCount) {

        activity.runOnUiThread(new SafeRunnable() {

            @Override
            public void safeRun() {

                // Both the forced failure and the request run on the UI thread.
                if (adConfiguration.getVdopiaConfiguration().isFailLoad()) {
                    adViewCallback.adViewDidFailLoading(null, new Exception());
                } else {
                    // The new object is stored before the load starts, so the handlers above can
                    // match its events.
                    interstitial = VDO.requestInApp(activity);
                    interstitial.loadAndDisplayAd(null, 3);
                }
            }
        });

    }

    @Override
    public void onAddedToParent(ViewGroup adContainer) {
        // ignore
    }

    /**
     * Does not deregister; the listener stays in the kernel until noInApp or
     * interstitialDidDismiss removes it.
     */
    @Override
    public void onRemovedFromAdContainer() {
        // ignore
    }

    @Override
    public void refresh(Ad mediationConfig) {
        // ignore
    }

    @Override
    public void setAdViewCallback(AdViewCallback adViewCallback) {
        this.adViewCallback = adViewCallback;
    }

    @Override
    public void setClickingEnabled(boolean enabled) {
        // ignore
    }

    @Override
    public void setExpandingEnabled(boolean enabled) {
        // ignore
    }

    @Override
    public void setViewable(boolean viewable) {
        // ignore
    }
}
