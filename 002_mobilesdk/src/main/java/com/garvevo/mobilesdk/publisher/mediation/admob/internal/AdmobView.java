/*
 * Shows an inline mediated banner by hosting a Google Mobile Ads AdView inside a RelativeLayout
 * and exposing it through the SDK's AdView interface. The constructor builds the inner view but
 * does not load it. loadContent records that content was requested and posts a load to the main
 * looper. Each size change schedules a one-shot rebuild on the next layout: the old inner view is
 * destroyed and a fresh one is created, and the fresh one reloads if content was requested. The
 * listener reports impressions and errors on every load. It calls adViewDidLoad and reportView
 * only for the first successful load of this instance.
 */
package com.garvevo.mobilesdk.publisher.mediation.admob.internal;

import android.app.Activity;
import android.os.Build;
import android.os.Handler;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;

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
import com.garvevo.mobilesdk.publisher.persistence.PersistenceClient;
import com.garvevo.mobilesdk.publisher.view.internal.AdDebugOverlayView;
import com.garvevo.mobilesdk.publisher.view.internal.AdView;
import com.garvevo.mobilesdk.publisher.view.internal.AdViewCallback;
import com.google.android.gms.ads.AdListener;

public class AdmobView extends RelativeLayout implements AdView {

    // **************************************************************
    // **************************************************************
    // **************************************************************
    // Constants, ClassVariables & Supporting Inner/Superclasses
    // **************************************************************
    // **************************************************************
    // **************************************************************

    private static final SDKLogger LOGGER = SDKLogger.getInstance(AdmobView.class);

    // **************************************************************
    // **************************************************************
    // **************************************************************
    // Members & Constructors
    // **************************************************************
    // **************************************************************
    // **************************************************************

    private boolean isLoaded = false;
    /**
     * Set only by loadContent and never cleared, so every rebuild after the first loadContent
     * starts a new request by itself.
     */
    private boolean isContentRequested = false;

    private AdViewCallback adViewCallback;
    /**
     * Replaced by each initAdMobView call, and the old instance is destroyed first. Runnables and
     * listener methods read this field when they run, so they always act on the newest instance.
     */
    private com.google.android.gms.ads.AdView adMobView;
    private BaseAdConfiguration adConfiguration;
    private MediationReporter reporter;
    private Ad mediationConfig;

    public AdmobView(Activity activity, BaseAdConfiguration adConfiguration, Ad mediationConfig, NetworkMonitor networkMonitor) {
        // The activity becomes this layout's context, and the inner AdView, the Handler's looper
        // and the debug overlay all take it from getContext().
        super(activity);
        this.reporter = new MediationReporter(networkMonitor, MediationPartnerId.ADMOB.getPartnerName());

        this.adConfiguration = adConfiguration;
        this.mediationConfig = mediationConfig;

        // No request is posted here; loading waits for loadContent.
        initAdMobView();
    }

    /**
     * Can run many times, once from the constructor and again after each size change, so it has to
     * tear down what an earlier call built.
     */
    private void initAdMobView() {
        if (adMobView != null) {
            adMobView.destroy();
        }
        // This also drops a debug overlay added by an earlier call; it is added again below when
        // still enabled.
        removeAllViews();
        adMobView = new com.google.android.gms.ads.AdView(getContext());

        // Size and ad unit id come from the AdmobConfiguration on every rebuild, so changes to
        // that configuration apply to the next inner view.
        adMobView.setAdSize(adConfiguration.getAdmobConfiguration().getAdSize());
        adMobView.setAdUnitId(adConfiguration.getAdmobConfiguration().getAdUnitId());
        adMobView.setAdListener(adListener);
        // startLoadingAds only posts, so the load runs after addView below has placed the new view
        // in this layout.
        if (isContentRequested) {
            startLoadingAds();
        }

        addView(adMobView);

        // Add debug overlay if it is enabled
        if (PersistenceClient.getFlagRepository().getDebugModeFlag() && getAd().getAppDebugValue() != null) {
            addView(new AdDebugOverlayView(getContext(), getAd()));
        }
    }

    private void startLoadingAds() {
        // Handler.post always defers to the main looper, even when called on the main thread.
        Handler handler = new Handler(getContext().getMainLooper());
        handler.post(new SafeRunnable() {
            @Override
            public void safeRun() {
                // The request is read when the runnable runs, so it uses whatever AdRequest the
                // configuration holds at that moment.
                adMobView.loadAd(adConfiguration.getAdmobConfiguration().getAdRequest());
            }
        });
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Each size change registers a one-shot layout listener. On the next layout it rebuilds
        // the Admob view and starts a new request once content has been requested.
        ViewTreeObserver vto = getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                // Removing the listener first makes it one-shot. Without this, every later layout,
                // including the one caused by the rebuild itself, would rebuild again. The removal
                // method was renamed in API 16, so older devices need the old name.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }

                initAdMobView();
            }
        });

    }

    /** {@inheritDoc} */
    @Override
    public AdAnimation getAdAnimation() {
        return mediationConfig.getAnimation();
    }

    /** {@inheritDoc} */
    @Override
    public AdStatus getAdStatus() {
        // Returns SUCCESS whatever the load outcome; failures reach the caller only through
        // adViewDidFailLoading.
        return AdStatus.SUCCESS;
    }

    /** {@inheritDoc} */
    @Override
    public AdViewCallback getAdViewCallback() {
        return adViewCallback;
    }

    /** {@inheritDoc} */
    @Override
    public Integer getRefreshInterval() {
        return mediationConfig.getRefreshInterval();
    }

    /** {@inheritDoc} */
    @Override
    public boolean isViewable() {
        return true;
    }

    /** {@inheritDoc} */
    @Override
    public void loadContent(int containerHashcode) {
        // The flag is set before the load is posted, so a rebuild triggered later by a size change
        // also issues a request.
        isContentRequested = true;
        startLoadingAds();
    }

    /** {@inheritDoc} */
    @Override
    public void onAddedToParent(ViewGroup parent) {
        // nothing to do
    }

    /** {@inheritDoc} */
    @Override
    public void setAdViewCallback(AdViewCallback adViewCallback) {
        this.adViewCallback = adViewCallback;
    }

    /** {@inheritDoc} */
    @Override
    public void setViewable(boolean viewable) {
        // nothing to do
    }


    /**
     * Shared by every inner AdView that initAdMobView creates, so events from a rebuilt view land
     * in the same isLoaded state.
     */
    private AdListener adListener = new AdListener() {
        @Override
        public void onAdClosed() {
            LOGGER.d("onAdClosed");
            // The callback gets this wrapper, not the inner Google AdView.
            adViewCallback.adViewDidClose(AdmobView.this);
            super.onAdClosed();
        }

        @Override
        public void onAdFailedToLoad(int errorCode) {
            LOGGER.d("onAdFailedToLoad");

            // An error is reported and the callback is told on every failed load, including loads
            // after a rebuild.
            reporter.reportError(adMobView.getContext(), adConfiguration, mediationConfig.getDeliveryID());

            adViewCallback.adViewDidFailLoading(AdmobView.this, new Exception("Failed to load AdMob ad, error code: " + errorCode));
            // Pauses the inner view after a failure; a later rebuild replaces it with a fresh
            // instance that has not been paused.
            adMobView.pause();
        }

        @Override
        public void onAdLeftApplication() {
            LOGGER.d("onAdLeftApplication");
            super.onAdLeftApplication();
        }

        @Override
        public void onAdLoaded() {
            LOGGER.d("onAdLoaded");
            // An impression is reported on every successful load, while the block below runs once
            // per instance. For example, load, resize, reload gives two impressions, but only one
            // adViewDidLoad and one reportView.
            reporter.reportImpression(adMobView.getContext(), adConfiguration, mediationConfig.getDeliveryID());

            if (!isLoaded) {
                isLoaded = true;

                // failLoad is checked only after a real load has succeeded: it turns the first
                // success into a failure callback, and no view is reported.
                if (adConfiguration.getAdmobConfiguration().isFailLoad()) {
                    adViewCallback.adViewDidFailLoading(AdmobView.this, new Exception("Failed to load AdMob ad."));
                } else {
                    adViewCallback.adViewDidLoad(AdmobView.this);
                    reporter.reportView(adMobView.getContext(), adConfiguration, mediationConfig.getDeliveryID());
                }
            }
            super.onAdLoaded();
        }

        @Override
        public void onAdOpened() {
            LOGGER.d("Mediation ad was clicked.");
            super.onAdOpened();
        }

    };

    /**
     * {@inheritDoc}
     */
    @Override
    public void setExpandingEnabled(boolean setExpandingEnabled) {
        // nothing to do
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setClickingEnabled(boolean setClickingEnabled) {
        // nothing to do
    }

    /** {@inheritDoc} */
    @Override
    public void refresh(Ad mediationConfig) {
        // Only swaps the mediation entry and does not reload; later reports use its delivery ID,
        // and getAd returns it.
        this.mediationConfig = mediationConfig;
    }

    /** {@inheritDoc} */
    @Override
    public void onRemovedFromAdContainer() {
        // nothing to do
    }

    /** {@inheritDoc} */
    @Override
    public Ad getAd() {
        // The same entry the debug-overlay check in initAdMobView reads.
        return mediationConfig;
    }

    @Override
    public boolean canStop() {
        return true;
    }

    @Override
    public void onContainerPositionChanged(int x, int y, int width,
            int height) {
        // nothing to do
    }

    @Override
    public AdType getAdType() {
        return AdType.MEDIATION;
    }

    @Override
    public void dismiss() {
        // nothing to do
    }
}
