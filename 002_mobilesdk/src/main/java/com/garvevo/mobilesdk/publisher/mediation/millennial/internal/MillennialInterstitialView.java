/*
 * Shows a full-screen Millennial ad by wrapping its own MMAdView, which is built with a fixed
 * transition ad type instead of the configured one. loadContent attaches the listener on the UI
 * thread, then either reports a failure at once when failLoad is set or calls callForAd. The
 * listener reacts only to events from its own MMAdView. A returned ad is reported as an
 * impression, a load and a view. The launch of the overlay starts a watch on Millennial's overlay
 * activity that calls onInterstitialDismiss when it finishes. refresh does nothing and the
 * reported refresh interval is 0.
 */
package com.garvevo.mobilesdk.publisher.mediation.millennial.internal;

import android.app.Activity;
import android.view.ViewGroup;

import com.garvevo.mobilesdk.commons.log.SDKLogger;
import com.garvevo.mobilesdk.commons.monitors.NetworkMonitor;
import com.garvevo.mobilesdk.commons.threading.SafeRunnable;
import com.garvevo.mobilesdk.publisher.configuration.BaseAdConfiguration;
import com.garvevo.mobilesdk.publisher.mediation.ActivityFinishReporter;
import com.garvevo.mobilesdk.publisher.mediation.MediationReporter;
import com.garvevo.mobilesdk.publisher.model.AdAnimation;
import com.garvevo.mobilesdk.publisher.model.internal.Ad;
import com.garvevo.mobilesdk.publisher.model.internal.AdStatus;
import com.garvevo.mobilesdk.publisher.model.internal.AdType;
import com.garvevo.mobilesdk.publisher.model.internal.MediationPartnerId;
import com.garvevo.mobilesdk.publisher.view.internal.AdView;
import com.garvevo.mobilesdk.publisher.view.internal.AdViewCallback;
import com.millennialmedia.android.MMAdView;

/**
 * MillennialInterstitialView
 *
 */
public class MillennialInterstitialView implements AdView
{
	/**
	 * Class name of Millennial's overlay activity, which ActivityFinishReporter watches to detect
	 * dismissal.
	 */
	private static final String MILLENNIAL_INTERSTITIAL_ACTIVITY = "com.millennialmedia.android.MMAdViewOverlayActivity";
	private static final SDKLogger LOGGER = SDKLogger.getInstance(MillennialInterstitialView.class);
	private AdViewCallback adViewCallback;
	private Ad mediationConfig;
	private BaseAdConfiguration adConfiguration;
	private MediationReporter mediationReporter;
	private MMAdView mmAdView;
	private Activity activity;
	
	public MillennialInterstitialView(Activity context, BaseAdConfiguration adConfiguration, Ad mediationConfig, NetworkMonitor networkMonitor)
	{		
		// The configured ad type is not used here; the ad type is the fixed
		// "MMFullScreenAdTransition". The refresh interval comes from the server ad rather than
		// being switched off as in the inline view.
		mmAdView = new MMAdView(context, adConfiguration.getMillennialConfiguration().getApid(),
				"MMFullScreenAdTransition", mediationConfig.getRefreshInterval(), adConfiguration.getMillennialConfiguration().getMetaValues());
		mmAdView.setId(1897808289);
		this.activity = context;
		mediationReporter = new MediationReporter(networkMonitor, MediationPartnerId.MILLENNIAL.getPartnerName());
		
		this.adConfiguration = adConfiguration;
		this.mediationConfig = mediationConfig;
	}

	@Override
	public AdAnimation getAdAnimation() 
	{
		// No animation is offered for the full-screen ad.
		return null;
	}

	@Override
	public AdStatus getAdStatus()
	{
		return AdStatus.SUCCESS;
	}
	
	@Override
	public AdViewCallback getAdViewCallback() 
	{	
		return this.adViewCallback;
	}

	@Override
	public Integer getRefreshInterval() 
	{
		// Reports 0 to the container regardless of the interval given to MMAdView.
		return 0;
	}

	@Override
	public boolean isViewable() 
	{
		return true;
	}

	@Override
	public void loadContent(int position)
	{
		activity.runOnUiThread(new SafeRunnable()
		{
			@Override
			public void safeRun()
			{				
				// The listener is attached on both branches, before any request is made.
				mmAdView.setListener(mmAdListener);
				
				if (adConfiguration.getMillennialConfiguration().isFailLoad())
				{
					// On this path no ad is requested and no error report is sent. The failing
					// view is passed as null, while MMAdFailed passes this object.
					adViewCallback.adViewDidFailLoading(null, new Exception());
				}
				else
				{
					mmAdView.callForAd();
				}	
			}	
		});
	}

	@Override
	public void onRemovedFromAdContainer()
	{

	}

	@Override
	public void onAddedToParent(ViewGroup parent)
	{

	}

	@Override
	public void refresh(Ad newContent) 
	{

	}

	@Override
	public void setAdViewCallback(AdViewCallback callback)
	{
		this.adViewCallback = callback;
	}

	@Override
	public void setClickingEnabled(boolean enabled)
	{
	}

	@Override
	public void setExpandingEnabled(boolean enabled)
	{
	}

	@Override
	public void setViewable(boolean viewabilityStatus) 
	{
	}
	
	/**
	 * MMAdListener callback
	 *
	 */
	private MMAdView.MMAdListener mmAdListener = new MMAdView.MMAdListener() 
	{
	    public void MMAdReturned(MMAdView adView) 
	    {
	    	// Events carrying any other MMAdView are ignored. There is no once-only guard, so
	    	// every return of this view is reported.
	    	if(adView == mmAdView)
	    	{
	    		LOGGER.d("MMAdReturned");

				mediationReporter.reportImpression(activity, adConfiguration, mediationConfig.getDeliveryID());
				adViewCallback.adViewDidLoad(MillennialInterstitialView.this);
				mediationReporter.reportView(activity, adConfiguration, mediationConfig.getDeliveryID());
	    	}
	    }
	    
	    public void MMAdRequestIsCaching(MMAdView adView)
	    {
	    	LOGGER.d("MMAdRequestIsCaching");
	    }
	    
	    public void MMAdOverlayLaunched(MMAdView adView) 
	    {
	    	if(adView == mmAdView)
	    	{
		    	LOGGER.d("MMAdOverlayLaunched");
		    	// The finish watch starts when the overlay launches, not on click as in the inline
		    	// view.
		    	ActivityFinishReporter activityFinishedTask = new ActivityFinishReporter(activity);
		    	
		    	activityFinishedTask.listenForFinish(MILLENNIAL_INTERSTITIAL_ACTIVITY, new ActivityFinishReporter.OnActivityFinishedListener() {
					
					@Override
					public void finished() {
						// Dismissal is reported with a null view argument.
						adViewCallback.onInterstitialDismiss(null);
						
					}
				});
	    	}
	    }
	    
	    public void MMAdFailed(MMAdView adView) 
	    {
	    	// The error report is sent, then adViewCallback is notified of the failure.
	    	if(adView == mmAdView)
	    	{
		    	LOGGER.d("MMAdFailed");
				mediationReporter.reportError(activity, adConfiguration, mediationConfig.getDeliveryID());
				adViewCallback.adViewDidFailLoading(MillennialInterstitialView.this, new Exception());
	    	}
	    }
	    
	    public void MMAdClickedToOverlay(MMAdView adView)
	    {	    	
	    	// Clicks are only logged, so no expand is reported for the interstitial.
	    	LOGGER.d("MMAdClickedToOverlay");
	    }
	    
	    public void MMAdClickedToNewBrowser(MMAdView adView) 
	    {
	    	LOGGER.d("MMAdClickedToNewBrowser");
	    }
	    
	    public void MMAdCachingCompleted(MMAdView adView, boolean success)
	    {
	    	LOGGER.d("MMAdCachingCompleted");	    	
	    }

	};

	@Override
	public Ad getAd() 
	{
		return this.mediationConfig;
	}

	@Override
	public boolean canStop() 
	{	
		// Always true, so the container may stop this ad at any time.
		return true;
	}

	@Override
	public void onContainerPositionChanged(int x, int y, int width, int height)
	{
		
	}

	@Override
	public AdType getAdType()
	{
		return AdType.MEDIATION;
	}

	@Override
	public void dismiss()
	{

	}
}
