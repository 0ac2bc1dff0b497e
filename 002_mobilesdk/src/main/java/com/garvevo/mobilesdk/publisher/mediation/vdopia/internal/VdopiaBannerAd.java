/*
 * Shows a Vdopia banner in the SDK's ad container. The constructor posts initialisation of the
 * shared VdopiaKernel, and registration of this instance's event listener, to the UI thread.
 * loadContent creates a new banner view and parks this view in a dummy layout through the callback
 * when it has no parent. It then attaches the banner after a one-second wait on a background
 * thread. Kernel events for the current banner become AdViewCallback calls and reports, with up to
 * three retries when no banner is available.
 */
package com.garvevo.mobilesdk.publisher.mediation.vdopia.internal;

import android.app.Activity;
import android.view.ViewGroup;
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
import com.vdopia.client.android.VDO;
import com.vdopia.client.android.VDOAdObject;
import com.vdopia.client.android.VDOBannerView;

/**
 * Vdopia ad view. 
 *
 */
public class VdopiaBannerAd extends RelativeLayout implements AdView {
    private static final SDKLogger LOGGER = SDKLogger.getInstance(VdopiaBannerAd.class);
    /**
     * Retries allowed after noBanner before the load fails. Starting from 0, the checks at 0, 1
     * and 2 retry and the fourth noBanner fails. retryCount is only ever incremented, so the
     * allowance spans the instance's whole life rather than each load.
     */
    private static final int MAX_RETRY_COUNT = 3;

    private Ad mediationConfig;
    
    private Activity activity;
    /**
     * The banner of the latest load; listener callbacks that name any other banner view are
     * ignored by identity comparison.
     */
    private VDOBannerView banner;
    private int retryCount;

    private AdViewCallback adViewCallback;
    private BaseAdConfiguration adConfiguration;

    private MediationReporter reporter;
    
    public VdopiaBannerAd(final Activity activity, final BaseAdConfiguration adConfiguration, Ad mediationConfig, NetworkMonitor networkMonitor) {
        super(activity);

        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        // Fills its parent, so the banner, added with the same match-parent params, takes the
        // whole container.
        this.setLayoutParams(lp);

        // Kernel setup and listener registration are posted to the UI thread and may run after the
        // constructor returns. onRemovedFromAdContainer therefore checks isInitialized before
        // unregistering.
        activity.runOnUiThread(new SafeRunnable() {

            @Override
            public void safeRun() {
                VdopiaKernel.init(activity, adConfiguration.getVdopiaConfiguration());
                VdopiaKernel.getInstance().registerAdEventListener(adEventListener);
            }
            
        });

        reporter = new MediationReporter(networkMonitor, MediationPartnerId.VDOPIA.getPartnerName());
        
        this.activity = activity;
        this.adConfiguration = adConfiguration;
        this.mediationConfig = mediationConfig;
        
        // getAd() reads mediationConfig, which is assigned just above.
        if (PersistenceClient.getFlagRepository().getDebugModeFlag() && this.getAd().getAppDebugValue() != null) {
            this.addView(new AdDebugOverlayView(getContext(), this.getAd()));
        }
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
		return this.adViewCallback;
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
	public void loadContent(int containerHashcode) {

		// Fails right away when the configuration asks for a failed load.
		if (!adConfiguration.getVdopiaConfiguration().isFailLoad()) {

            activity.runOnUiThread(new SafeRunnable() {

				@Override
				public void safeRun() {
					// A view with no parent is handed to the callback's dummy layout.
					// displayedBanner or the final noBanner removes it again.
					if (getParent() == null) {
						adViewCallback.addViewToDummyLayout(VdopiaBannerAd.this);
					}
					
                    // A fresh banner view per load, so callbacks for an earlier load's banner no
                    // longer match and are dropped.
                    banner = new VDOBannerView(activity, "320X48", 0);
					
                    loadBanner();
				}
			});

		} else {
			adViewCallback.adViewDidFailLoading(this, new Exception());
		}
	}
	
	private void loadBanner() {
        // Detaches the current banner first, so a retry can add the same view again; Android
        // rejects adding a view that already has a parent.
        removeView(banner);
        Thread t = new Thread(new SafeRunnable() {
            
            @Override
            public void safeRun() {
                try {
                    // Waits one second off the UI thread before the banner is attached; an
                    // interrupt only ends the wait early.
                    Thread.sleep(1000);
                } catch (InterruptedException e) {}
                LOGGER.d("trying to load VDO banner.");

                activity.runOnUiThread(new SafeRunnable() {
                    
                    @Override
                    public void safeRun() {
                        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                        // Views may only be added on the UI thread, hence the hop back.
                        addView(banner, lp);
                    }
                });
                
            }
        });
        t.start();
	}

	@Override
	public void onAddedToParent(ViewGroup parent) {}

	@Override
	public void onRemovedFromAdContainer() {
		// The kernel is set up by a posted runnable, so it may not exist yet when the view is
		// removed.
		if (VdopiaKernel.isInitialized())
			VdopiaKernel.getInstance().removeAdEventListener(adEventListener);
	}

	@Override
	public void onContainerPositionChanged(int x, int y, int width, int height) {}

	@Override
	public void refresh(Ad mediationConfig) {

	}

	@Override
	public void setAdViewCallback(AdViewCallback callback) {
		adViewCallback = callback;
	}

	@Override
	public void setClickingEnabled(boolean enabled) {
	    //Not implemented
	}

	@Override
	public void setExpandingEnabled(boolean enabled) {
	    //Not implemented
	}

	@Override
	public void setViewable(boolean viewable) {
	    //Not implemented
	}
	
	private VDO.AdEventListener adEventListener = new VDO.AdEventListener() {
        
        @Override
        public void playedPreApp(VDOAdObject adObject) {}
        
        @Override
        public void playedInApp(VDOAdObject adObject) {}
        
        @Override
        public void noPreApp(VDOAdObject adObject) {}
        
        @Override
        public void noInApp(VDOAdObject adObject) {}
        
        @Override
        public void noBanner(final VDOBannerView bannerView) {
            // Only events for this instance's current banner are acted on.
            if (bannerView == banner) {
                LOGGER.d("noBanner");
                
                if (retryCount++ < MAX_RETRY_COUNT) {
                    loadBanner();
                } else {
                    // Final failure: the view leaves the dummy layout, the container is told, and
                    // an error is reported under the delivery ID.
                    activity.runOnUiThread(new SafeRunnable() {
                        
                        @Override
                        public void safeRun() {
                            adViewCallback.removeViewFromDummyLayout(VdopiaBannerAd.this);
                            adViewCallback.adViewDidFailLoading(bannerView, new Exception("No Vdopia Banner available."));
                            reporter.reportError(activity, adConfiguration, mediationConfig.getDeliveryID());
                        }
                    });
                }
            }
        }
        
        @Override
        public void interstitialWillShow(VDOAdObject adObject) {}
        
        @Override
        public void interstitialDidDismiss(VDOAdObject adObject) {}
        
        @Override
        public void displayedBanner(final VDOBannerView bannerView) {
            if (bannerView == banner) {
                LOGGER.d("displayedBanner");

                // A displayed banner counts as a successful load. The view leaves the dummy
                // layout, the container is notified, and an impression and a view are reported
                // together.
                activity.runOnUiThread(new SafeRunnable() {
                    
                    @Override
                    public void safeRun() {
                        adViewCallback.removeViewFromDummyLayout(VdopiaBannerAd.this);
                        adViewCallback.adViewDidLoad(VdopiaBannerAd.this);
                        reporter.reportImpression(activity, adConfiguration, mediationConfig.getDeliveryID());
                        reporter.reportView(activity, adConfiguration, mediationConfig.getDeliveryID());
                    }
                });
                
            }
        }
        
        @Override
        public void bannerTapStarted(VDOBannerView bannerView) {
            // Tap start and end map to expand and close, so the container treats the tap as an
            // expansion.
            if (bannerView == banner) {
                LOGGER.d("bannerTapStarted");
                adViewCallback.adViewDidExpand(VdopiaBannerAd.this);
            }
        }
        
        @Override
        public void bannerTapEnded(VDOBannerView bannerView) {
            if (bannerView == banner) {
                LOGGER.d("bannerTapEnded");
                adViewCallback.adViewDidClose(VdopiaBannerAd.this);
            }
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
	public void dismiss() {
		
	}

	@Override
	public AdType getAdType() {
		return AdType.MEDIATION;
	}


}
