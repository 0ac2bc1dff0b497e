/*
 * Adapts a Vdopia in-app interstitial to the SDK's AdView contract. Construction posts kernel
 * initialization and registration of this instance's listener to the UI thread. loadContent then
 * requests and displays an ad on that thread, unless the configuration forces a failure. The
 * outcome comes back through the shared kernel's fan-out to adEventListener, which ignores events
 * for other ad objects and turns show, no-fill and dismissal into reporter calls and
 * AdViewCallback notifications. The listener is removed from the kernel on no-fill, on dismissal
 * and in dismiss(), after which this instance receives no further SDK events.
 */
package com.garvevo.mobilesdk.publisher.mediation.vdopia.internal;

import android.app.Activity;
import android.view.ViewGroup;

import com.garvevo.mobilesdk.commons.log.SDKLogger;
import com.garvevo.mobilesdk.commons.monitors.NetworkMonitor;
import com.garvevo.mobilesdk.commons.threading.SafeRunnable;
import com.garvevo.mobilesdk.publisher.configuration.BaseAdConfiguration;
import com.garvevo.mobilesdk.publisher.mediation.MediationReporter;
import com.garvevo.mobilesdk.publisher.model.AdAnimation;
import com.garvevo.mobilesdk.publisher.model.internal.Ad;
import com.garvevo.mobilesdk.publisher.model.internal.AdStatus;
import com.garvevo.mobilesdk.publisher.model.internal.AdType;
import com.garvevo.mobilesdk.publisher.model.internal.MediationPartnerId;
import com.garvevo.mobilesdk.publisher.view.internal.AdView;
import com.garvevo.mobilesdk.publisher.view.internal.AdViewCallback;
import com.vdopia.client.android.VDO;
import com.vdopia.client.android.VDOAdObject;
import com.vdopia.client.android.VDOBannerView;

public class VdopiaInterstitialAd implements AdView {
    
    private final static SDKLogger LOGGER = SDKLogger.getInstance(VdopiaInterstitialAd.class);
    
    private Activity activity;
    private Ad mediationConfig;
    private BaseAdConfiguration adConfiguration;
    private AdViewCallback adViewCallback;
    private MediationReporter reporter;
    /**
     * Ad object of the current request, set by loadContent and compared by identity in every event
     * handler, because the kernel forwards events for all Vdopia ads to all listeners. It stays
     * null until the first non-failing load.
     */
    private VDOAdObject interstitial; 

    public VdopiaInterstitialAd(final Activity activity, final BaseAdConfiguration adConfiguration,
    		Ad mediationConfig, NetworkMonitor networkMonitor) {
        // The adEventListener field initializer runs before this constructor body, so the posted
        // task always registers a non-null listener. runOnUiThread runs the task at once when
        // called on the UI thread, otherwise later, after the fields below are assigned. If the
        // kernel already exists, init keeps its first configuration.
        activity.runOnUiThread(new SafeRunnable() {
            @Override
            public void safeRun() {
                VdopiaKernel.init(activity, adConfiguration.getVdopiaConfiguration());
                VdopiaKernel.getInstance().registerAdEventListener(adEventListener);
            }
        });
        this.reporter = new MediationReporter(networkMonitor, MediationPartnerId.VDOPIA.getPartnerName());
        this.activity = activity;
        this.adConfiguration = adConfiguration;
        this.mediationConfig = mediationConfig;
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
    public Integer getRefreshInterval() {
        return this.mediationConfig.getRefreshInterval();
    }

    @Override
    public boolean isViewable() {
        return true;
    }

    @Override
    public void loadContent(int containerHashcode) {
        activity.runOnUiThread(new SafeRunnable() {
            @Override
            public void safeRun() {
                // isFailLoad short-circuits to a failure callback without contacting Vdopia.
                // adViewCallback must already be set through setAdViewCallback, both here and in
                // every event handler below, or the call throws NullPointerException.
                if (adConfiguration.getVdopiaConfiguration().isFailLoad()) {
                    adViewCallback.adViewDidFailLoading(null, new Exception());
                } else {
                    // Each load replaces interstitial, so events for an earlier request no longer
                    // match and are ignored.
                    interstitial = VDO.requestInApp(activity);
                    interstitial.loadAndDisplayAd(null, 3.0);
                }
            }
        });
    }

    @Override
    public void onAddedToParent(ViewGroup parent) {
    }

    @Override
    public void onContainerPositionChanged(int x, int y, int width, int height) {
    }

    @Override
    public void onRemovedFromAdContainer() {
    }

    @Override
    public void refresh(Ad newConfiguration) {
    }

    @Override
    public void setAdViewCallback(AdViewCallback adViewCallback) {
        this.adViewCallback = adViewCallback;
    }

    @Override
    public void setClickingEnabled(boolean isClickingEnabled) {
    }

    @Override
    public void setExpandingEnabled(boolean isExpandingEnabled) {
    }

    @Override
    public void setViewable(boolean viewable) {
    }

    /**
     * Registered with the kernel, which calls it for events of every Vdopia ad in the process.
     * Only the interstitial callbacks react, and only to this instance's ad object; the banner and
     * pre-app callbacks do nothing.
     */
    private VDO.AdEventListener adEventListener = new VDO.AdEventListener() {
        @Override
        public void playedPreApp(VDOAdObject adObject) {
        }
        @Override
        public void playedInApp(VDOAdObject adObject) {
        }
        @Override
        public void noPreApp(VDOAdObject adObject) {
        }
        @Override
        public void noInApp(VDOAdObject adObject) {
            // On no fill, the ad is closed, an error is reported against the delivery ID, the
            // listener deregisters itself, and then load failure is signaled. The kernel iterates
            // a snapshot, so removing the listener mid-dispatch does not disturb the other
            // listeners.
            if (adObject == interstitial) {
                LOGGER.d("noInApp");
                interstitial.closeCurrentAd();
                reporter.reportError(activity, adConfiguration, mediationConfig.getDeliveryID());
                // The guard keeps getInstance from throwing IllegalStateException if the kernel
                // was destroyed in the meantime.
                if (VdopiaKernel.isInitialized()) {
                    VdopiaKernel.getInstance().removeAdEventListener(adEventListener);
                }
                adViewCallback.adViewDidFailLoading(null, new Exception());
            }
        }
        @Override
        public void noBanner(VDOBannerView aBannerView) {
        }
        @Override
        public void interstitialWillShow(VDOAdObject adObject) {
            if (adObject == interstitial) {
                LOGGER.d("interstitialWillShow");
                
                // The impression is reported once, when the ad is shown.
                reporter.reportImpression(activity, adConfiguration, mediationConfig.getDeliveryID());
                reporter.reportView(activity, adConfiguration, mediationConfig.getDeliveryID());
                // Load success is signaled only when the ad is about to show, after the impression
                // and view are reported, because loadAndDisplayAd both loads and shows the ad.
                adViewCallback.adViewDidLoad(VdopiaInterstitialAd.this);
            }
        }
        @Override
        public void interstitialDidDismiss(VDOAdObject adObject) {
            if (adObject == interstitial) {
                LOGGER.d("interstitialDidDismiss");
                // Registration happens only in the constructor, so once the listener is removed
                // here, a later loadContent on this instance gets no events back.
                if (VdopiaKernel.isInitialized()) {
                    VdopiaKernel.getInstance().removeAdEventListener(adEventListener);
                }
                adViewCallback.onInterstitialDismiss(null);
            }
        }
        @Override
        public void displayedBanner(VDOBannerView aBannerView) {
        }
        @Override
        public void bannerTapStarted(VDOBannerView aBannerView) {
        }
        @Override
        public void bannerTapEnded(VDOBannerView aBannerView) {
        }          
    };

    @Override
    public Ad getAd() {
        return mediationConfig;
    }

    @Override
    public boolean canStop() {
        return true;
    }

    @Override
    public AdType getAdType() {
        return AdType.MEDIATION;
    }

	@Override
	public void dismiss() {
		// The SDK ad is closed only while an ad is actually playing.
		// The listener is removed and the callback below is notified in every case.
		if (interstitial!=null && interstitial.isAdPlaying()) {
			interstitial.closeCurrentAd();
		}
		if (VdopiaKernel.isInitialized()) {
            VdopiaKernel.getInstance().removeAdEventListener(adEventListener);
        }
		adViewCallback.onInterstitialDismiss(null);
	}
    
}
