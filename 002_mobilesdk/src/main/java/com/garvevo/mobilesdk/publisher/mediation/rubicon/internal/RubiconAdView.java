/*
 * Shows a Rubicon ad in the SDK's ad container by wrapping an MBS ad view and turning its listener
 * events into AdViewCallback calls and MediationReporter reports. loadContent builds the MBS view
 * lazily on the UI thread and then sends the configured request. Results come back through
 * mbsAdViewListener as a load, a failure or full-screen events. A static set lets each newly built
 * MBS view destroy the ones held by other instances. The callback must be set before any load,
 * since every outcome goes straight to it.
 */
package com.garvevo.mobilesdk.publisher.mediation.rubicon.internal;

import android.app.Activity;
import android.util.DisplayMetrics;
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
import com.mobsmith.sdk.MBSAdView;
import com.mobsmith.sdk.MBSAdViewListener;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * The AdView that will render the Rubicon ad.
 *
 */
public class RubiconAdView extends RelativeLayout implements AdView {

	private static final SDKLogger LOGGER = SDKLogger.getInstance(RubiconAdView.class);
	private Ad mediationConfig;
    private AdViewCallback adViewCallback;
    private BaseAdConfiguration adConfiguration;
    private Activity activity;
    private MediationReporter mediationReporter;
    private MBSAdView mbsAdView;
    /**
     * Cleared by each request and set by onAdReceived, so adViewDidLoad fires only for the first
     * ad received after a request.
     */
    private boolean isLoaded = false;
    
    /**
     * Instances that currently own a live MBS view: initMBSView adds one and destroy removes it.
     * CopyOnWriteArraySet iterates over a snapshot, so destroy() can remove members while
     * destroyOtherMBSViews is looping without a ConcurrentModificationException.
     */
    private static Set<RubiconAdView> rubiconAdViews = new CopyOnWriteArraySet<RubiconAdView>();

    public RubiconAdView(Activity context, BaseAdConfiguration adConfiguration, Ad mediationConfig, NetworkMonitor networkMonitor) {
    	
    	super(context);

        this.activity = context;
        this.mediationReporter = new MediationReporter(networkMonitor, MediationPartnerId.RUBICON.getPartnerName());
        
        this.adConfiguration = adConfiguration;
        this.mediationConfig = mediationConfig;
        
        // getAd() reads mediationConfig, so it must already be assigned here. No MBS view exists
        // yet, because loadContent builds it.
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
		// Always reports success; load failures reach the container through adViewDidFailLoading
		// instead.
		return AdStatus.SUCCESS;
	}

	@Override
	public AdViewCallback getAdViewCallback() {
		return adViewCallback;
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
	public void loadContent(final int containerHashcode) {

		// The MBS view is built and requested on the UI thread. It is created once per instance
		// and reused for later loads, and built again once it has been destroyed.
		activity.runOnUiThread(new SafeRunnable() {
			
			@Override
			public void safeRun() {
				
		    	if (mbsAdView == null || isDestroyed) {
		        	initMBSView();
		    	}
		    	
				// Runs after the init check in the same runnable, so mbsAdView is non-null here.
				requestAd();		
			}
		});
	}
    
    private void requestAd() {
		isLoaded = false;
		// A false return from requestMBSAd is treated as an immediate failure. On true, the
		// outcome is left to mbsAdViewListener.
		if (!mbsAdView.requestMBSAd(adConfiguration.getRubiconConfiguration().getMBSAdRequest())) {
	        notifyError();
		}
    }
    
    /**
     * Shared failure path for a rejected request and for onAdFailed. The container is told first,
     * then an error is reported under the current delivery ID.
     */
    private void notifyError() {
		this.adViewCallback.adViewDidFailLoading(this, new Exception());
		mediationReporter.reportError(getContext(), adConfiguration, mediationConfig.getDeliveryID());
    }
    
    private MBSAdViewListener mbsAdViewListener = new MBSAdViewListener() {
	    public void onAdStateChangeEvent(MBSAdView adView, MBSAdViewEvent event) {
	    	
	    	LOGGER.d("MBSAdViewListener.onAdStateChangeEvent - " + event.name());
	    	
	        switch (event) {
	            case FULL_SCREEN_AD_DISPLAYED:
	            	adViewCallback.adViewDidExpand(RubiconAdView.this);
	                break;

	            // Dismissal destroys the MBS view, so the next loadContent or refresh builds a new
	            // one.
	            case FULL_SCREEN_AD_DISMISSED:
	            	adViewCallback.adViewDidClose(RubiconAdView.this);
					destroy();
	                break;

				// Other events are only logged.
				default:
					break;
	        }
	    }

	    public void onAdRequested(MBSAdView adView, String ruleUrl, boolean succeeded) {
	    	LOGGER.d("MBSAdViewListener.onAdRequested - URL: "+ruleUrl+", success: "+succeeded);
	    }

	    public void onAdReceived(MBSAdView adView) {
	    	
	    	// In fail-load mode a received ad becomes a failure and no impression or view is
	    	// reported. isLoaded is still set, so a later receive before the next request does not
	    	// call adViewDidLoad.
	    	if (adConfiguration.getRubiconConfiguration().isFailLoad()) {
	    		
	    		isLoaded = true;
	    	
	    		adViewCallback.adViewDidFailLoading(RubiconAdView.this, new Exception("Failed to load Rubicon ad."));
	    		
	    	} else {
	    	
		    	LOGGER.d("MBSAdViewListener.onAdReceived");
				// Impression and view are reported for every received ad, but adViewDidLoad only
				// for the first since the last request. For example, request, receive, receive
				// gives one didLoad and two impressions and views.
				mediationReporter.reportImpression(getContext(), adConfiguration, mediationConfig.getDeliveryID());
	    		if (!isLoaded) {
		    		adViewCallback.adViewDidLoad(RubiconAdView.this);
	    		}

				mediationReporter.reportView(getContext(), adConfiguration, mediationConfig.getDeliveryID());
				isLoaded = true;
	
	    	}
	    }

	    public void onAdFailed(MBSAdView adView) {
	    	LOGGER.d("MBSAdViewListener.onAdFailed");
		    notifyError();
	    }
	};

	@Override
	public void onAddedToParent(ViewGroup parent) {
	
	}

	@Override
	public void onContainerPositionChanged(int x, int y, int width, int height) {
	
	}

	@Override
	public void onRemovedFromAdContainer() {
		// Leaving the container destroys the MBS view; a later load rebuilds it.
		destroy();
	}

	@Override
	public void refresh(Ad mediationConfig) {
		// Assigned before loading, so later reports and getRefreshInterval use the new ad's
		// delivery ID and interval.
		this.mediationConfig = mediationConfig;
		// Loads through loadContent, so a destroyed MBS view is built again on the UI thread.
		loadContent(0);
	}

	@Override
	public void setAdViewCallback(AdViewCallback adViewCallback) {
		this.adViewCallback = adViewCallback;
	}

	@Override
	public void setClickingEnabled(boolean enabled) {
		
	}

	@Override
	public void setExpandingEnabled(boolean enabled) {
	
	}

	@Override
	public void setViewable(boolean viewable) {
	
	}
	
    private void initMBSView() {
    	
    	// This instance is never in the set at this point, because it reaches initMBSView only
    	// without a live view. Only other instances' views are torn down, which leaves at most one
    	// live MBS view across instances.
    	destroyOtherMBSViews();
    	// A destroyed MBS view of this instance is replaced.
    	removeView(mbsAdView);
    	// Cleared before the new view is made so that destroy() will act on it later.
    	isDestroyed = false;
        
        mbsAdView = new MBSAdView(getContext(), mbsAdViewListener);
        DisplayMetrics metrics = new DisplayMetrics();
        ((Activity)getContext()).getWindowManager().getDefaultDisplay().getMetrics(metrics);
        
        RelativeLayout.LayoutParams mbsAdViewLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, (int) (50 * metrics.density));
        mbsAdViewLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        
        addView(mbsAdView);
        
        // Registered so that the next instance to build an MBS view destroys this one.
        rubiconAdViews.add(this);
    }

	private void destroyOtherMBSViews() {
		if (!rubiconAdViews.isEmpty()) {
	        for (RubiconAdView rubiconAdView : rubiconAdViews) {
	        	LOGGER.d("Destroying other rubicon adviews.");
	        	rubiconAdView.destroy();
			}
		}
	}
	
	/**
	 * True once destroy() has torn down the current MBS view. loadContent then builds a new one,
	 * and initMBSView clears the flag again.
	 */
	private boolean isDestroyed = false;
	
    /**
     * The isDestroyed flag makes repeated calls harmless. This method is reached from dismissal,
     * from container removal and from another instance's initMBSView. Before initMBSView has run
     * there is no MBS view and nothing to destroy.
     */
    private void destroy() {
    	
    	if (!isDestroyed && mbsAdView != null) {
    		
        	LOGGER.d("Destroying the adview: "+mbsAdView.hashCode());
        	mbsAdView.mbsAdViewDestroy();
        	rubiconAdViews.remove(this);
        	isDestroyed = true;
    	}
    }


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
