package com.garvevo.mobilesdk.view;

import android.content.Context;
import android.util.AttributeSet;

import com.garvevo.mobilesdk.configuration.AdConfiguration;
import com.garvevo.mobilesdk.controller.AdController;
import com.garvevo.mobilesdk.controller.BannerAdController;
import com.garvevo.mobilesdk.model.PlacementType;

/**
 * This view serves banner ads.
 */
public final class GarvevoBannerView extends BaseGarvevoContainer {
	
	/**
	 * Passed to every super constructor, so the configuration is tagged INLINE before the
	 * controller is built.
	 */
	private static final PlacementType PLACEMENT_TYPE = PlacementType.INLINE;
	
	/**
	 * Assigned by initController while the super constructor runs. Giving this field an
	 * initializer would reset it to null after that call.
	 */
	protected BannerAdController adController;
	private GarvevoBannerViewCallback garvevoBannerViewCallback;
	
	public GarvevoBannerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle, PLACEMENT_TYPE);
	}

	public GarvevoBannerView(Context context, AttributeSet attrs) {
		super(context, attrs, PLACEMENT_TYPE);
	}

	public GarvevoBannerView(Context context) {
		super(context, PLACEMENT_TYPE);
	}
	
	@Override
	public AdConfiguration getAdConfiguration() {
		return super.getAdConfiguration();
	}
	
	@Override
	protected void initController(Context context,
			AdConfiguration adConfiguration) {
		adController = new BannerAdController(context, adConfiguration, monitors);
		// This is null during construction. It is only set when load() rebuilds the controller
		// after stop(), and then an earlier callback carries over.
		if(garvevoBannerViewCallback != null) {
			adController.setAdViewCallback(garvevoBannerViewCallback);
		}
	}
	
	@Override
	protected AdController getAdController() {
		return this.adController;
	}
	
	@Override
	protected GarvevoViewCallback getCallback() {
		return garvevoBannerViewCallback;
	}

	/**
	 * Initializes and starts the ad loading process.
	 * 
	 * Please ensure that the view is viewable. Do not call this method if the app is suspended or 
	 * in any other state that makes the view invisible.
	 * 
	 */
	@Override
	public void load() {
		super.load();
	}

	/**
	 * Kept in the field so that a controller rebuilt after stop() receives it, and also forwarded
	 * to the current controller.
	 */
	public void setViewCallback(GarvevoBannerViewCallback callback) {
	    	this.garvevoBannerViewCallback = callback;
		adController.setAdViewCallback(callback);
	}
	
	/**
	 * Sets a flag which indicates if the app is in a state that makes it visible to the user.
	 * 
	 * By default every view is viewable and you do not need to call this method. However, when your
	 * app gets suspended you should set the viewable to false.
	 * 
	 * As soon as the app gets visible again or wakes up you should call this method again with true. 
	 * 
	 * @param viewable flag to indicate if the app is visible or not
	 */
	@Override
	public void setViewable(boolean viewable) {
		super.setViewable(viewable);
	}
	
	/**
	 * Sets the visibility of the view.
	 * 
	 * @param visibility flag indicating the view visibility
	 */
	@Override
	public void setVisibility(int visibility) {
		super.setVisibility(visibility);
	}

	/**
	 * Stops the loading process and destroys the ad controller.
	 * 
	 * Please ensure this method is called before your app is closed.
	 * 
	 */
	@Override
	public void stop() {
		super.stop();
	}
	
}
