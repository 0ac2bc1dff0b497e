package com.garvevo.mobilesdk.publisher.view;

import android.content.Context;
import android.util.AttributeSet;

import com.garvevo.mobilesdk.publisher.configuration.BaseAdConfiguration;
import com.garvevo.mobilesdk.publisher.controller.AdController;
import com.garvevo.mobilesdk.publisher.controller.InterstitialAdController;
import com.garvevo.mobilesdk.publisher.model.PlacementType;
import com.garvevo.mobilesdk.publisher.view.internal.AdView;

/**
 * Like any other {@link BaseGarvevoContainer}, the GarvevoInterstitialView plays the
 * GarvevoInterstitialView role in AdCAPI, i.e. displaying the center of the ad
 * environment that receives interaction from the user, such as "tap to learn
 * more". This class contains methods to configure the Ad view and fetch
 * advertising. It also contains methods to load, stop and dismiss ads.
 * <p>
 * In order to use this component, you should follow the following steps:
 * <br> A. First, you should create a new instance of GarvevoInterstitialView and, 
 * <br> B. Call setAdConfiguration(BaseAdConfiguration)
 * 	
 * A variety of {@link GarvevoInterstitialViewCallback} which provide a means to
 * execute code at various stages of the load process. The most basic of these
 * is an {@link GarvevoViewCallback} callback which is executed if the attempt to
 * load ad content was successful or not.
 * <p>
 * More specific for an {@link GarvevoInterstitialView} is the
 * {@link GarvevoInterstitialViewCallback} callback which allows to know when the
 * interstitial is closed.
 * 
 */
public final class GarvevoInterstitialView extends BaseGarvevoContainer {
	
	/**
	 * Null until setAdConfiguration() runs initController(). Each new configuration replaces it,
	 * and dismiss() and setViewCallback() need it to be set.
	 */
	protected InterstitialAdController adController;
	
	/**
	 * GarvevoInterstitialViewCallback is initialized to a default empty 
	 * implementation, because we want the caller to be able to set some or all 
	 * callback methods.
	 */
	private GarvevoInterstitialViewCallback garvevoInterstitialViewCallback = new GarvevoInterstitialViewCallback() {};

	/**
	 * Placement type for Interstitial. 
	 */
	private static final PlacementType PLACEMENT_TYPE = PlacementType.INTERSTITIAL;
	
	/**
	 * Constructor that is called when inflating a view from XML. This is called
	 * when a view is being constructed from an XML file, supplying attributes
	 * that were specified in the XML file. This version uses a default style of
	 * 0, so the only attribute values applied are those in the Context's Theme
	 * and the given AttributeSet.
	 * 
	 * @param context
	 *            The context.
	 * @param attrs
	 *            XML attributes
	 */
	public GarvevoInterstitialView(final Context context, final AttributeSet attrs) {
		super(context, attrs, PLACEMENT_TYPE);
	}

	/**
	 * 
	 * @param context
	 *            The context.
	 */
	public GarvevoInterstitialView(final Context context) {
		super(context, PLACEMENT_TYPE);
	}

	/**
	 * 
	 * @param context
	 *            The context.
	 * @param attrs
	 *            XML attributes
	 * @param defStyle
	 *            Base Style.
	 */
	public GarvevoInterstitialView(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle, PLACEMENT_TYPE);
	}

	/**
     * Set a view callback object that lets the calling code observe if ad loading works.
     * 
     * Call this method immediately after constructing your GarvevoContainer.
     * 
     * @param garvevoInterstitialViewCallback The {@link GarvevoInterstitialViewCallback}.
     */
	public void setViewCallback(GarvevoInterstitialViewCallback garvevoInterstitialViewCallback){
		// Throws IllegalStateException unless setAdConfiguration() has already been called, so the
		// callback can only be set after the configuration.
		validateConfiguration();
		// Kept so that a later initController() can give the same callback to the replacement
		// controller.
		this.garvevoInterstitialViewCallback = garvevoInterstitialViewCallback;
		adController.setAdViewInterstitialCallback(garvevoInterstitialViewCallback);
	}
		
	@Override
	protected void initController(Context context, BaseAdConfiguration adConfiguration) {
		// The controller from an earlier configuration is destroyed before it is replaced.
		if(adController != null){
			adController.destroy();
    	}
		adController = new InterstitialAdController(context, adConfiguration, monitors);
		adController.setAdViewInterstitialCallback(garvevoInterstitialViewCallback);
	}

	@Override
	protected AdController getAdController() {
		return adController;
	}
	
	/**
	 * Start downloading ad content for showing.
	 * 
	 * Please verify that the call is successful by registering a callback object first.
	 * In case this method is called with invalid account parameters, ad content cannot be loaded.
	 */
	public void load() {
		super.load();
	}
	
	/**
	 * Stops the GarvevoInterstitialView and destroys it. After that, a next call to
	 * load() must restart it.
	 */
	public void stop() {
		super.stop();
	}
	
	public void dismiss() {
		// Needs a configuration to have been set, because adController is only created by
		// setAdConfiguration(). If no ad is currently shown, nothing happens.
		AdView currentAd = adController.getCurrentAd();
		if (currentAd != null) {
			currentAd.dismiss();
		}
	}

	@Override
	public BaseAdConfiguration getAdConfiguration() {
		return super.getAdConfiguration();
	}

	@Override
	public void setVisibility(int visibility) {
		super.setVisibility(visibility);
	}
	
	public void setViewable(boolean viewable) {
        super.setViewable(viewable);
    }

	@Override
	public void setAdConfiguration(BaseAdConfiguration adConfiguration) {
		// Interstitials always drop the Rubicon configuration. This changes the caller's object,
		// which must not be null, and it happens before the base class stores the object and
		// builds the controller.
		adConfiguration.setRubiconConfiguration(null);
		super.setAdConfiguration(adConfiguration);
	}

	@Override
	protected GarvevoViewCallback getCallback() {
		// Used by the base load() to report onAdFailure() when the view is not viewable.
		return garvevoInterstitialViewCallback;
	}

}
