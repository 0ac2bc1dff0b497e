/*
 * Shows a Millennial banner by extending MMAdView and adapting its listener callbacks to the SDK's
 * AdView contract. The constructor passes the apid, ad type and metadata table from the Millennial
 * configuration to the superclass, and loadContent installs the listener and requests an ad on the
 * UI thread. Results flow back through mmAdListener, which reports error, impression and view
 * events through MediationReporter and notifies the AdViewCallback, so setAdViewCallback must be
 * called before an ad can come back.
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

public class MillennialAdView extends MMAdView implements AdView {
    private static final LogUtil LOGGER = LogUtil.getInstance(MillennialAdView.class);

    private AdViewCallback adViewCallback;
    /**
     * Set on the first MMAdReturned and never cleared, so only that first return triggers the load
     * or failure callbacks; returns after a refresh are only logged.
     */
    private boolean isLoaded = false;
    private Ad mediationConfig;
    private Activity activity;
    private MediationReporter mediationReporter;

    private AdConfiguration adConfiguration;

    /**
     * Every callback here uses adViewCallback, adConfiguration and mediationConfig without null
     * checks, so all three must be set before the library fires events.
     */
    private MMAdListener mmAdListener = new MMAdListener() {
        private static final String MILLENIAL_EXPANDED_ACTIVITY = "com.millennialmedia.android.MMAdViewOverlayActivity";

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
            // The finish listener is registered before adViewDidExpand is called, so the close
            // report is already wired when the callback sees the expansion; the overlay is
            // recognised by its activity class name.
            ActivityFinishReporter reporter = new ActivityFinishReporter(activity);
            reporter.listenForFinish(MILLENIAL_EXPANDED_ACTIVITY, new ActivityFinishReporter.OnActivityFinishedListener() {
                @Override
                public void finished() {
                    adViewCallback.adViewDidClose(MillennialAdView.this);
                }
            });
            adViewCallback.adViewDidExpand(MillennialAdView.this);
        }

        @Override
        public void MMAdFailed(MMAdView view) {
            // Unlike MMAdReturned this path has no isLoaded guard, so every failure is reported,
            // including ones after a successful load.
            LOGGER.d("MMAdFailed");

            // The error report is sent and adViewCallback is told of the failure.
            mediationReporter.reportError(getContext(), adConfiguration, mediationConfig.getDeliveryID());
            adViewCallback.adViewDidFailLoading(MillennialAdView.this, new Exception());
        }

        @Override
        public void MMAdOverlayLaunched(MMAdView view) {
            LOGGER.d("MMAdOverlayLaunched");
        }

        @Override
        public void MMAdRequestIsCaching(MMAdView view) {
            LOGGER.d("MMAdRequestIsCaching");
        }

        @Override
        public void MMAdReturned(MMAdView view) {
            LOGGER.d("MMAdReturned");

            if(!isLoaded) {
                isLoaded = true;
                // failLoad is checked only here, after the library has already returned an ad, so
                // the request still goes out; when it is set, nothing is sent to
                // MediationReporter.
                if(!adConfiguration.getMillennialConfiguration().isFailLoad()) {
                    // The impression is reported before the callback learns of the load, and the
                    // view is reported after it.
                    mediationReporter.reportImpression(getContext(), adConfiguration, mediationConfig.getDeliveryID());
                    adViewCallback.adViewDidLoad(MillennialAdView.this);
                    mediationReporter.reportView(getContext(), adConfiguration, mediationConfig.getDeliveryID());
                }
                else {
                    adViewCallback.adViewDidFailLoading(MillennialAdView.this, new Exception());
                }
            }
        }
    };

    public MillennialAdView(Activity activity,
                            AdConfiguration adConfiguration,
                            Ad mediationConfig,
                            NetworkMonitor networkMonitor) {
        // All arguments are read from the Millennial configuration on adConfiguration, which must
        // therefore be non-null and carry that configuration.
        super(activity,
                adConfiguration.getMillennialConfiguration().getApid(),
                adConfiguration.getMillennialConfiguration().getAdType(),
                -1,
                adConfiguration.getMillennialConfiguration().getMetaValues());
        this.setId(1897808289);
        this.activity = activity;
        // Built with the MILLENNIAL partner name, so every error, impression and view report from
        // this view is attributed to that partner.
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
        return mediationConfig.getAnimation();
    }

    @Override
    public AdStatus getAdStatus() {
        // Always SUCCESS; real load results reach the container only through adViewCallback.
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
    public void loadContent(int timeoutSeconds) {
        // timeoutSeconds is not read. The listener is set before callForAd, so it is in place for
        // any callback this request produces.
        activity.runOnUiThread(new SafeRunnable() {
            @Override
            public void safeRun() {
                setListener(mmAdListener);
                MillennialAdView.this.callForAd();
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
        // Unlike loadContent, this calls callForAd on the caller's thread and does not set the
        // listener again; since isLoaded stays true, no load or failure callback follows a
        // refreshed ad.
        mediationConfig = adConfig;
        MillennialAdView.this.callForAd();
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
