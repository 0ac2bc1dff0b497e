/*
 * Adapts Vdopia banner ads to the SDK's AdView contract as a RelativeLayout that hosts a single
 * VDOBannerView. The constructor posts one-time kernel initialization and listener registration to
 * the UI thread. loadContent then parks this view in the callback's dummy layout if it has no
 * parent, builds a fresh banner and calls loadBanner, which detaches the banner and re-adds it
 * after a one-second pause. The shared listener reacts only to events for the current banner. A
 * displayed banner leaves the dummy layout and is reported as loaded, while each noBanner re-runs
 * loadBanner until the retry limit is reached and the load is reported as failed.
 */
package com.garvevo.mobilesdk.mediation.vdopia.internal;

import android.app.Activity;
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
import com.garvevo.mobilesdk.view.internal.SafeRunnable;
import com.vdopia.client.android.VDO;
import com.vdopia.client.android.VDOAdObject;
import com.vdopia.client.android.VDOBannerView;

public class VdopiaBannerAd extends RelativeLayout implements AdView {

    private static final LogUtil LOGGER = LogUtil.getInstance(VdopiaBannerAd.class);

    /**
     * Number of noBanner events that trigger another loadBanner; the next noBanner after these
     * ends in failure.
     */
    private static final int MAX_RETRY_COUNT = 3;

    /**
     * The kernel forwards every Vdopia event to all registered listeners, so each handler checks
     * the event's view against this instance's banner and ignores events meant for other ad
     * instances.
     */
    private VDO.AdEventListener           adEventListener = new VDO.AdEventListener() {

        @Override
        public void bannerTapEnded(VDOBannerView adObject) {

            if (adObject == banner) {
                LOGGER.d("bannerTapEnded");
                adViewCallback.adViewDidClose(VdopiaBannerAd.this);
            }
        }

        @Override
        public void bannerTapStarted(VDOBannerView adObject) {
            if (adObject == banner) {
                LOGGER.d("bannerTapStarted");
                adViewCallback.adViewDidExpand(VdopiaBannerAd.this);
            }
        }

        @Override
        public void displayedBanner(final VDOBannerView adObject) {
            if (adObject == banner) {
                LOGGER.d("displayedBanner");

                // Removing the view and the load callback touch the view hierarchy, so they are
                // posted to the UI thread.
                activity.runOnUiThread(new SafeRunnable() {

                    @Override
                    public void safeRun() {
                        // The view leaves the dummy layout before adViewDidLoad, so the callback
                        // gets it without a parent.
                        adViewCallback.removeViewFromDummyLayout(VdopiaBannerAd.this);
                        adViewCallback.adViewDidLoad(VdopiaBannerAd.this);
                        reporter.reportImpression(activity, adConfiguration, mediationConfig.getDeliveryID());
                        reporter.reportView(activity, adConfiguration, mediationConfig.getDeliveryID());
                    }
                });
            }
        }

        @Override
        public void interstitialDidDismiss(VDOAdObject adObject) {
            // ignore
        }

        @Override
        public void interstitialWillShow(VDOAdObject adObject) {
            // ignore
        }

        @SuppressWarnings( "hiding" )
        @Override
        public void noBanner(final VDOBannerView banner) {

            // retryCount is compared before it is incremented: events one to three see 0, 1 and 2,
            // fall below MAX_RETRY_COUNT and call loadBanner again, while the fourth sees 3 and
            // reports failure.
            if (banner == VdopiaBannerAd.this.banner) {
                LOGGER.d("noBanner");

                // give up after the retries are used up, otherwise try loading again
                if (retryCount++ >= MAX_RETRY_COUNT) {

                    activity.runOnUiThread(new SafeRunnable() {

                        @Override
                        public void safeRun() {
                            adViewCallback.removeViewFromDummyLayout(VdopiaBannerAd.this);
                            adViewCallback.adViewDidFailLoading(banner, new Exception("No Vdopia Banner available."));
                            reporter.reportError(activity, adConfiguration, mediationConfig.getDeliveryID());
                        }
                    });
                } else {

                    // Reuses the same VDOBannerView, so the identity check above still matches the
                    // events of the retry.
                    loadBanner();
                }
            }
        }

        @Override
        public void noInApp(VDOAdObject adObject) {
            // ignore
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

    /**
     * Used to run work on the UI thread and passed to the reporter with each report.
     */
    private Activity                activity;

    private AdConfiguration         adConfiguration;

    private AdViewCallback          adViewCallback;

    /**
     * Replaced by each loadContent; its identity decides which Vdopia events this instance
     * handles.
     */
    private VDOBannerView           banner;

    /**
     * Supplies the delivery ID for reports and the animation and refresh interval this view
     * returns.
     */
    private Ad                      mediationConfig;

    private MediationReporter       reporter;

    /**
     * Counts noBanner events. noBanner increases it and loadContent resets it to zero; the
     * loadContent parameter of the same name is not stored here.
     */
    private int                     retryCount;

    /**
     * Kernel setup is posted to the UI thread, so the listener may be registered only after the
     * constructor has returned.
     */
    public VdopiaBannerAd(final Activity activity, final AdConfiguration adConfiguration, final Ad mediationConfig,
            NetworkMonitor monitor) {

        super(activity);
        // Fills the parent on both axes.
        setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        activity.runOnUiThread(new SafeRunnable() {

            @Override
            public void safeRun() {
                // init does nothing once the kernel exists, so only the first ad's Vdopia
                // configuration reaches the kernel.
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

    /**
     * Detaches the current banner and re-adds it after a pause; noBanner also calls this for each
     * retry.
     */
    private void loadBanner() {
        removeView(banner);

        // The one-second wait runs on a new thread so the UI thread is not blocked while it
        // sleeps.
        new Thread(new SafeRunnable() {

            @Override
            public void safeRun() {

                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    // ignore
                }

                LOGGER.d("trying to load VDO banner.");

                // Adding a view must happen on the UI thread, so only this step is posted back to
                // it.
                activity.runOnUiThread(new SafeRunnable() {

                    @Override
                    public void safeRun() {
                        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
                        addView(banner, lp);
                    }
                });
            }
        }).start();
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
    public void loadContent(int retryCount) {

        // When the configuration's failLoad flag is set, no banner is created and the load fails
        // at once.
        if (!(adConfiguration.getVdopiaConfiguration().isFailLoad())) {

            activity.runOnUiThread(new SafeRunnable() {

                @Override
                public void safeRun() {

                    // A view with no parent is placed in the callback's dummy layout;
                    // displayedBanner or the final noBanner removes it again.
                    if (VdopiaBannerAd.this.getParent() == null) {
                        adViewCallback.addViewToDummyLayout(VdopiaBannerAd.this);
                    }

                    // The old banner is removed before the field is overwritten, since loadBanner
                    // only removes the banner the field then holds.
                    if (banner != null) {
                        removeView(banner);
                    }
                    // Each new load starts with a full retry budget.
                    VdopiaBannerAd.this.retryCount = 0;
                    banner = new VDOBannerView(activity, "320X48", 0);
                    loadBanner();
                }
            });
        } else {

            // Unlike the success path, this failure is reported on the caller's thread, not posted
            // to the UI thread.
            adViewCallback.adViewDidFailLoading(this, new Exception());
        }
    }

    @Override
    public void onAddedToParent(ViewGroup adContainer) {
        // ignore
    }

    @Override
    public void onRemovedFromAdContainer() {

        // Checked first because getInstance throws IllegalStateException when the kernel has not
        // been created or was destroyed.
        if (VdopiaKernel.isInitialized())
            VdopiaKernel.getInstance().removeAdEventListener(adEventListener);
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
