/*
 * Wraps a Greystripe banner inside a layout that serves as the SDK's inline ad view. loadContent()
 * asks the banner to refresh and starts a retry task that refreshes again until the Greystripe
 * listener reports an ad or the retries run out. The listener reports load or failure to the
 * AdViewCallback and the mediation reporter. The receivedAd, resultReported and
 * allowErrorsReporting flags are shared between the listener and the retry task, and each load
 * resets them first. One touch listener on both the layout and the banner swallows touches while
 * clicking is disabled.
 */
package com.garvevo.mobilesdk.publisher.mediation.greystripe.internal;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.garvevo.mobilesdk.commons.log.SDKLogger;
import com.garvevo.mobilesdk.commons.monitors.NetworkMonitor;
import com.garvevo.mobilesdk.commons.threading.SafeAsyncTask;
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
import com.greystripe.android.sdk.BannerListener;
import com.greystripe.android.sdk.BannerView;

public class GreystripeBannerView extends RelativeLayout implements AdView {

    /**
     * Number of extra refreshes made after the first refresh in loadContent.
     */
    private static final int RETRY_COUNT = 3;
    /**
     * Milliseconds waited before each check. A load that never succeeds waits four times before
     * failure is reported: 4 × 3333 = 13332 ms.
     */
    private static final long TIME_BETWEEN_RETRIES = 3333L;
    private static final SDKLogger LOGGER = SDKLogger.getInstance(GreystripeBannerView.class);
    private boolean clickEnabled = true;
    private AdViewCallback adViewCallback;
    private Activity context;
    private BaseAdConfiguration adConfiguration;
    private Ad mediationConfig;
    private BannerView greyStripeBanner;
    /**
     * Set by the listener when Greystripe delivers an ad, and read by the retry loop so it can
     * stop refreshing early.
     */
    private boolean receivedAd = false;
    /**
     * Once a load or failure has been reported, later listener calls for the same load are
     * ignored.
     */
    private boolean resultReported = false;
    /**
     * Stays false until the retry task gives up, so a failure that Greystripe reports during the
     * retry window is ignored and the banner still gets its remaining attempts.
     */
    private boolean allowErrorsReporting = false;
    private MediationReporter reporter;

    private GreystripeBannerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initTouchListener();
    }

    private GreystripeBannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initTouchListener();
    }

    private GreystripeBannerView(Context context) {
        super(context);
        initTouchListener();
    }

    /**
     * The banner is created and added before initTouchListener runs, because that method also
     * attaches the touch listener to the banner.
     */
    public GreystripeBannerView(Activity context, BaseAdConfiguration adConfiguration, Ad mediationConfig, NetworkMonitor networkMonitor) {
        super(context);
        this.context = context;
        greyStripeBanner = new BannerView(this.context);
        addView(greyStripeBanner);
        // bannerListener is a field initializer, so it has already been assigned once super()
        // returns and before this line runs.
        greyStripeBanner.addListener(bannerListener);
        initTouchListener();

        this.context = context;
        this.adConfiguration = adConfiguration;
        this.mediationConfig = mediationConfig;
        reporter = new MediationReporter(networkMonitor, MediationPartnerId.GREYSTRIPE.getPartnerName());
        // The debug overlay appears only when the debug flag is on and the ad carries a debug
        // value. It is added after the banner, so it draws on top of it.
        if (PersistenceClient.getFlagRepository().getDebugModeFlag() && getAd().getAppDebugValue() != null) {
            addView(new AdDebugOverlayView(getContext(), getAd()));
        }
    }

    /**
     * Receives Greystripe's banner results and turns them into AdViewCallback and reporter calls.
     * The retry task also calls it directly to signal a final failure.
     */
    BannerListener bannerListener = new BannerListener() {

        @Override
        public void onReceivedAd(BannerView banner) {
            LOGGER.d("onReceivedAd()");
            receivedAd = true;
            if (adViewCallback != null && !resultReported) {
                // When the Greystripe configuration's fail-load flag is set, a received ad is
                // reported to the callback as a load failure instead of a success.
                if (adConfiguration.getGreystripeConfiguration().isFailLoad()) {
                    adViewCallback.adViewDidFailLoading(GreystripeBannerView.this, new Exception());
                } else {
                    // The impression is reported before the callback hears of the load, and the
                    // view is reported after it.
                    reporter.reportImpression(context, adConfiguration, mediationConfig.getDeliveryID());
                    resultReported = true;
                    adViewCallback.adViewDidLoad(GreystripeBannerView.this);
                    reporter.reportView(context, adConfiguration, mediationConfig.getDeliveryID());
                }
            }
        }

        @Override
        public void onFailedToReceiveAd(BannerView banner) {
            LOGGER.d("onFailedToReceiveAd()");
            // All three conditions must hold. Greystripe's own failure calls are dropped until the
            // retry task sets allowErrorsReporting.
            if (adViewCallback != null && !resultReported && allowErrorsReporting) {
                resultReported = true;
                adViewCallback.adViewDidFailLoading(GreystripeBannerView.this, new Exception("Failed to load Greystripe add."));
                reporter.reportError(context, adConfiguration, mediationConfig.getDeliveryID());
            }
        }
    };

    private void initTouchListener() {
        OnTouchListener onTouchListener = new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (!clickEnabled) {
                    LOGGER.w("Click disabled on this view. Ignoring.");
                }
                // Returning true consumes the touch, so while clicking is disabled neither the
                // layout nor the banner sees it. Returning false lets the touch through.
                return !clickEnabled;
            }
        };

        setOnTouchListener(onTouchListener);
        greyStripeBanner.setOnTouchListener(onTouchListener);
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

    /**
     * Returns success whether or not loadContent has produced an ad.
     */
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
        clickEnabled = enabled;
    }

    @Override
    public void setExpandingEnabled(boolean enabled) {
    }

    /**
     * The new config is ignored, so getAd() keeps returning the one given at construction.
     */
    @Override
    public void refresh(Ad newMediationConfig) {
    }


    @Override
    public void loadContent(final int containerHashcode) {
        LOGGER.d("loadContent()");
        // Resetting the flags lets a repeated load report a fresh outcome and blocks stray failure
        // reports until this load's retries are done.
        receivedAd = false;
        resultReported = false;
        allowErrorsReporting = false;
        greyStripeBanner.refresh();

        // Start a timer for retries and failure notification if necessary
        SafeAsyncTask<Void, Void> retryTask = new SafeAsyncTask<Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                try {
                    int retries = 0;
                    // The first wait comes before any retry. For example, if an ad arrives after 5
                    // s, the check at 3333 ms fails and retry 1 refreshes. The check at 6666 ms
                    // then sees receivedAd and logs success at retry 1.
                    Thread.sleep(TIME_BETWEEN_RETRIES);
                    while (retries < RETRY_COUNT && !receivedAd) {
                        retries++;
                        LOGGER.d("Retry: " + retries);
                        greyStripeBanner.refresh();
                        Thread.sleep(TIME_BETWEEN_RETRIES);
                    }
                    if (!receivedAd) {
                        LOGGER.d("Did not receive result. Notifying failure.");
                        // Error reporting is enabled just before the listener is called directly,
                        // so this call passes its allowErrorsReporting check.
                        allowErrorsReporting = true;
                        bannerListener.onFailedToReceiveAd(greyStripeBanner);
                    } else {
                        LOGGER.d("Received result at retry " + retries + ".");
                    }
                } catch (InterruptedException e) {
                    // If the sleep is interrupted, neither success nor failure is reported for
                    // this load.
                    LOGGER.e("Sleep interrupted. ", e);
                }
                return null;
            }
        };
        retryTask.execute();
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
