/*
 * Adapts a Greystripe BannerView, hosted inside this RelativeLayout, to the SDK's AdView
 * interface. loadContent asks the banner for an ad, then a background task waits and re-requests
 * it on the UI thread while no ad has arrived. If none comes, the task enables error reporting and
 * sends a failure through the same listener that handles Greystripe's own callbacks. The listener
 * and the task share receivedAd, resultReported and allowErrorsReporting, so a successful load or
 * the timed-out failure sets resultReported and blocks any later report for this view. With the
 * constants below, the worst case is 4 × 3333 = 13332 ms before failure is reported.
 */
package com.garvevo.mobilesdk.mediation.greystripe.internal;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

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
import com.garvevo.mobilesdk.view.internal.SafeAsyncTask;
import com.garvevo.mobilesdk.view.internal.SafeRunnable;
import com.greystripe.android.sdk.BannerListener;
import com.greystripe.android.sdk.BannerView;

public class GreystripeBannerView extends RelativeLayout implements AdView {
    private static final LogUtil LOGGER = LogUtil.getInstance(GreystripeBannerView.class);

    /**
     * Number of extra refresh requests after the first one made directly in loadContent.
     */
    private static final int RETRY_COUNT = 3;
    private static final long TIME_BETWEEN_RETRIES = 3333;

    private BannerView greyStripeBanner;
    private AdViewCallback adViewCallback;
    /**
     * Written by the listener on the UI thread and polled by the background retry loop to stop
     * retrying early.
     */
    private boolean receivedAd = false;

    private Activity context;
    private Ad mediationConfig;
    private AdConfiguration adConfiguration;

    private MediationReporter reporter;
    private boolean resultReported = false;
    /**
     * Only the retry loop sets this to true, so failures Greystripe reports before the loop gives
     * up are ignored and the loop can still try again.
     */
    private boolean allowErrorsReporting = false;
    private boolean clickEnabled = true;

    public GreystripeBannerView(Activity context, AdConfiguration adConfiguration, Ad mediationConfig,
                                NetworkMonitor networkMonitor) {
        super(context);
        this.context = context;
        greyStripeBanner = new BannerView(this.context);
        addView(greyStripeBanner);
        greyStripeBanner.addListener(bannerListener);
        // Must run after greyStripeBanner is created, because the touch listener is installed on
        // the inner banner as well as on this layout.
        initTouchListener();

        this.context = context;
        this.adConfiguration = adConfiguration;
        this.mediationConfig = mediationConfig;

        // Reports are tagged with the Greystripe partner name.
        this.reporter = new MediationReporter(networkMonitor, MediationPartnerId.GREYSTRIPE.name());
    }

    private GreystripeBannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initTouchListener();
    }

    private GreystripeBannerView(Context context) {
        super(context);
        initTouchListener();
    }

    private GreystripeBannerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initTouchListener();
    }

    /**
     * Returning true from onTouch consumes the event, so while clicks are disabled neither this
     * layout nor the inner banner acts on the touch; when enabled it returns false and normal
     * handling proceeds.
     */
    private void initTouchListener() {
        OnTouchListener touchListener = new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (!clickEnabled) {
                    LOGGER.w("Click disabled on this view. Ignoring.");
                }
                return !clickEnabled;
            }
        };
        setOnTouchListener(touchListener);
        greyStripeBanner.setOnTouchListener(touchListener);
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
        // Always reports SUCCESS, whatever the outcome of the load.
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
        LOGGER.d("loadContent()");
        // Resets the per-load flags; resultReported is not reset here.
        receivedAd = false;
        allowErrorsReporting = false;
        // First request; the background task below only adds retries.
        greyStripeBanner.refresh();

        new SafeAsyncTask<Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                int retries = 0;
                try {
                    // Initial wait gives this first request time to answer before any retry.
                    Thread.sleep(TIME_BETWEEN_RETRIES);
                    // Example: if onReceivedAd fires during the second wait, the loop exits with
                    // retries = 2 and no failure is sent.
                    while (retries < RETRY_COUNT && !receivedAd) {
                        retries++;
                        LOGGER.d("Retry: " + retries);
                        context.runOnUiThread(new SafeRunnable() {

                            @Override
                            public void safeRun() {
                                greyStripeBanner.refresh();
                            }
                        });
                        Thread.sleep(TIME_BETWEEN_RETRIES);
                    }
                    if (!receivedAd) {
                        LOGGER.d("Did not receive result. Notifying failure.");
                        // Set before posting so the listener's guard lets this failure through.
                        allowErrorsReporting = true;
                        context.runOnUiThread(new SafeRunnable() {

                            @Override
                            public void safeRun() {
                                // Calls the listener directly so the timed-out failure uses the
                                // same guard, callback and error report as a failure from
                                // Greystripe.
                                bannerListener.onFailedToReceiveAd(greyStripeBanner);
                            }
                        });
                    } else {
                        LOGGER.d("Received result at retry " + retries + ".");
                    }
                } catch (InterruptedException e) {
                    LOGGER.e("Sleep interrupted. ", e);
                }
                return null;
            }

        }.execute();

    }

    @Override
    public void onAddedToParent(ViewGroup viewGroup) {

    }

    @Override
    public void onRemovedFromAdContainer() {

    }

    @Override
    public void refresh(Ad mediationConfig) {

    }

    @Override
    public void setAdViewCallback(AdViewCallback adViewCallback) {
        this.adViewCallback = adViewCallback;
    }

    @Override
    public void setViewable(boolean p1) {

    }

    @Override
    public void setClickingEnabled(boolean enabled) {
        this.clickEnabled = enabled;
    }

    @Override
    public void setExpandingEnabled(boolean p1) {

    }

    /**
     * Receives Greystripe's callbacks and is also invoked by the retry task on timeout.
     */
    BannerListener bannerListener = new BannerListener() {

        @Override
        public void onFailedToReceiveAd(BannerView bannerView) {
            LOGGER.d("onFailedToReceiveAd()");
            // Needs a callback, no earlier result and permission from the retry loop; otherwise
            // the failure is only logged.
            if (adViewCallback != null && !resultReported && allowErrorsReporting) {
                resultReported = true;
                adViewCallback.adViewDidFailLoading(GreystripeBannerView.this, new Exception
                        ("Failed to load Greystripe add."));
                reporter.reportError(context, adConfiguration, mediationConfig.getDeliveryID());
            }
        }

        @Override
        public void onReceivedAd(BannerView bannerView) {
            LOGGER.d("onReceivedAd()");
            // Set whatever the outcome below, so the retry loop stops and never reports a failure
            // afterwards.
            receivedAd = true;

            if (adViewCallback != null && !resultReported) {
                // When the configuration's failLoad is set, the received ad is passed on as a
                // failure without setting resultReported or contacting the reporter.
                if(adConfiguration.getGreystripeConfiguration().isFailLoad()) {
                    adViewCallback.adViewDidFailLoading(GreystripeBannerView.this, new Exception());
                } else {
                    // The impression is recorded before the callback and the view after it, with
                    // resultReported set in between so no other result follows.
                    reporter.reportImpression(context, adConfiguration, mediationConfig.getDeliveryID());
                    resultReported = true;
                    adViewCallback.adViewDidLoad(GreystripeBannerView.this);
                    reporter.reportView(context, adConfiguration, mediationConfig.getDeliveryID());
                }
            }
        }
    };

}
