/*
 * Shows an inline Millennial banner by extending MMAdView and turning its listener events into
 * AdViewCallback calls and MediationReporter reports. loadContent attaches the listener on the UI
 * thread and requests an ad. The first MMAdReturned then reports an impression, calls
 * adViewDidLoad and reports a view, with isLoaded blocking repeats until refresh clears it. A
 * click that opens Millennial's overlay reports an expand at once and a close when that overlay
 * activity finishes.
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
import com.garvevo.mobilesdk.publisher.persistence.PersistenceClient;
import com.garvevo.mobilesdk.publisher.view.internal.AdDebugOverlayView;
import com.garvevo.mobilesdk.publisher.view.internal.AdView;
import com.garvevo.mobilesdk.publisher.view.internal.AdViewCallback;
import com.millennialmedia.android.MMAdView;

/**
 * MillennialAdView
 *
 */
public class MillennialAdView extends MMAdView implements AdView
{
	private static final SDKLogger LOGGER = SDKLogger.getInstance(MillennialAdView.class);
	/**
	 * Must be set through setAdViewCallback before any listener event arrives, since the listener
	 * calls it without a null check.
	 */
	private AdViewCallback adViewCallback;
	/**
	 * Server-side ad record that supplies the animation, refresh interval and delivery id for
	 * reports. refresh swaps it, so reports after a refresh carry the new delivery id.
	 */
	private Ad mediationConfig;
	private BaseAdConfiguration adConfiguration;
	private MediationReporter mediationReporter;
	/**
	 * Set by the first MMAdReturned so that later returns of the same load are ignored. It is
	 * cleared only in refresh.
	 */
	private boolean isLoaded = false;
	private Activity activity;
	
	public MillennialAdView(Activity context, BaseAdConfiguration adConfiguration, 
			Ad mediationConfig, NetworkMonitor networkMonitor)
	{		
		// -1 turns the Millennial refresh off
		super(context, adConfiguration.getMillennialConfiguration().getApid(),
				adConfiguration.getMillennialConfiguration().getAdType(),
				-1,
				adConfiguration.getMillennialConfiguration().getMetaValues());
		// The same fixed id is given to the interstitial's MMAdView.
		this.setId(1897808289);
		this.activity = context;
		this.mediationReporter = new MediationReporter(networkMonitor, MediationPartnerId.MILLENNIAL.getPartnerName());
		this.adConfiguration = adConfiguration;
		this.mediationConfig = mediationConfig;
		// Must follow the mediationConfig assignment because getAd returns that field. The overlay
		// is added only when the debug flag is on and the ad carries a debug value.
		if(PersistenceClient.getFlagRepository().getDebugModeFlag() && this.getAd().getAppDebugValue()!=null)
			this.addView(new AdDebugOverlayView(getContext(), this.getAd()));
	}

	@Override
	public AdAnimation getAdAnimation() 
	{
		return mediationConfig.getAnimation();
	}
	

	@Override
	public AdStatus getAdStatus() 
	{
		// Always SUCCESS, whatever the load state.
		return AdStatus.SUCCESS;
		
	}
	

	@Override
	public AdViewCallback getAdViewCallback()
	{
		return adViewCallback;
	}

	@Override
	public Integer getRefreshInterval() 
	{	
		// The container's refresh timing comes from the server ad, because Millennial's own
		// refresh is switched off in the constructor.
		return mediationConfig.getRefreshInterval();
	}

	@Override
	public boolean isViewable() 
	{
		return true;
	}

	@Override
	public void loadContent(int position) 
	{	
		// MMAdView is an Android view, so the listener and the request are posted to the UI
		// thread. The request therefore starts after loadContent returns.
		this.activity.runOnUiThread(new SafeRunnable()
		{
			@Override
			public void safeRun()
			{				
				// The listener is attached before callForAd so that the events of this request
				// reach it.
				MillennialAdView.this.setListener(mmAdListener);
				MillennialAdView.this.callForAd();
			}	
		});
	}

	@Override
	public void onAddedToParent(ViewGroup parent)
	{

	}

	@Override
	public void onRemovedFromAdContainer() 
	{

	}

	/**
	 * Runs callForAd on the calling thread and relies on loadContent having already attached the
	 * listener. Clearing isLoaded lets the refreshed ad reach the callback and be reported.
	 */
	@Override
	public void refresh(Ad newContent) 
	{
		mediationConfig = newContent;
		isLoaded = false;
		this.callForAd();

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
	private MMAdListener mmAdListener = new MMAdView.MMAdListener() 
	{
		private final static String MILLENIAL_EXPANDED_ACTIVITY = "com.millennialmedia.android.MMAdViewOverlayActivity";
		
	    public void MMAdReturned(MMAdView adView) 
	    {
	    	LOGGER.d("MMAdReturned");
			if (!MillennialAdView.this.isLoaded)
			{
				MillennialAdView.this.isLoaded = true;

				// isLoaded is already true here, so after a forced failure further returns are
				// ignored until refresh. Neither impression nor view is reported on this path.
				if(adConfiguration.getMillennialConfiguration().isFailLoad())
				{
					MillennialAdView.this.adViewCallback.adViewDidFailLoading(MillennialAdView.this, new Exception());
				}
				else
				{
					// The order is impression report, then adViewDidLoad, then view report.
					mediationReporter.reportImpression(MillennialAdView.this.getContext(), adConfiguration, mediationConfig.getDeliveryID());
					adViewCallback.adViewDidLoad(MillennialAdView.this);
					mediationReporter.reportView(getContext(), adConfiguration, mediationConfig.getDeliveryID());
				}
			}
	    }
	    
	    public void MMAdRequestIsCaching(MMAdView adView)
	    {
	    	LOGGER.d("MMAdRequestIsCaching");
	    }
	    
	    public void MMAdOverlayLaunched(MMAdView adView) 
	    {
	    	LOGGER.d("MMAdOverlayLaunched");
	    }
	    
	    public void MMAdFailed(MMAdView adView) 
	    {
	    	LOGGER.d("MMAdFailed");
			// Not guarded by isLoaded, so every failure sends an error report and a failure
			// callback, even after a successful load.
			mediationReporter.reportError(getContext(), adConfiguration, mediationConfig.getDeliveryID());
			adViewCallback.adViewDidFailLoading(MillennialAdView.this, new Exception());
	    }
	    
	    public void MMAdClickedToOverlay(MMAdView adView)
	    {	    	
	    	LOGGER.d("MMAdClickedToOverlay");
			ActivityFinishReporter activityFinishedTask = new ActivityFinishReporter(activity);
			
			// Registers for the finish of Millennial's overlay activity, named by the class string
			// above, so the container learns when the expanded ad closes.
			activityFinishedTask.listenForFinish(MILLENIAL_EXPANDED_ACTIVITY, new ActivityFinishReporter.OnActivityFinishedListener() {
				
				@Override
				public void finished() {
					adViewCallback.adViewDidClose(MillennialAdView.this);
				}
			});
			// The expand is reported right after the finish listener is registered, before the
			// overlay can close.
			adViewCallback.adViewDidExpand(MillennialAdView.this);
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
		return mediationConfig;
	}

	@Override
	public boolean canStop()
	{
		// Always true, so the container may stop this view at any time.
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
