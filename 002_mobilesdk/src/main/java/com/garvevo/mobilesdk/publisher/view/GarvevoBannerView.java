package com.garvevo.mobilesdk.publisher.view;

import android.content.Context;
import android.util.AttributeSet;

import com.garvevo.mobilesdk.publisher.configuration.BaseAdConfiguration;
import com.garvevo.mobilesdk.publisher.controller.AdController;
import com.garvevo.mobilesdk.publisher.controller.BannerAdController;
import com.garvevo.mobilesdk.publisher.model.PlacementType;

/**
 * The GarvevoBannerView is a {@link BaseGarvevoContainer}. It plays the
 * GarvevoBannerView role in AdCAPI, i.e. displaying the center of the ad
 * environment that receives interaction from the user, such as "tap to learn
 * more". This class contains methods to configure the Ad view and fetch
 * advertising. It also contains methods to load and stop ads.
 * 
 * <br>In order to use this component, you should follow the following steps :
 * <br> A. First, you should create a new instance of GarvevoBannerView and,
 * <br> B. Call setAdConfiguration(BaseAdConfiguration)
 * 
 * <p>
 * A variety of {@link GarvevoBannerViewCallback} which provide a means to execute
 * code at various stages of the load process. The most basic of these is an 
 * {@link GarvevoViewCallback} callback which is executed if the attempt to load
 * ad content was successful or not.
 * <p>
 * More specific for an {@link GarvevoBannerView} is the 
 * {@link GarvevoBannerViewCallback} callback which allows to overwrite it's 
 * resize behaviour. 
 * 
 */
public final class GarvevoBannerView extends BaseGarvevoContainer {

	/**
	 * Null until setAdConfiguration() runs initController(). It is replaced by a new controller
	 * each time a configuration is set.
	 */
	protected BannerAdController adController;
	
	/**
	 * AdViewCallback is initialized to a default empty implementation, because we want the caller to
	 * be able to set some or all callback methods.
	 */
	private GarvevoBannerViewCallback garvevoBannerViewCallback = new GarvevoBannerViewCallback() {};
	
	/**
	 * Placement type for GarvevoBannerView.
	 */
    private static final PlacementType PLACEMENT_TYPE = PlacementType.INLINE;

    /**
     * Constructor to use when creating a GarvevoBannerView from code.
     * 
     * @param context
     *            The context.
     */
    public GarvevoBannerView(final Context context) {
    	super(context, PLACEMENT_TYPE);
    }
    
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
    public GarvevoBannerView(final Context context, final AttributeSet attrs) {
    	super(context, attrs, PLACEMENT_TYPE);
    }

    /**
     * Perform inflation from XML and apply a class-specific base style. This
     * constructor of View allows subclasses to use their own base style when
     * they are inflating.
     * 
     * @param context
     *            The context.
     * @param attrs
     *            XML attributes
     * @param defStyle
     *            Base Style.
     */
    public GarvevoBannerView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle, PLACEMENT_TYPE);
    }

    /**
     * Set a view callback object that lets the calling code observe if ad loading works.
     * Also, you can use this callback to control resize behaviour.
     * 
     * Call this method immediately after constructing your GarvevoContainer.
     * 
     * @param garvevoBannerViewCallback The {@link GarvevoBannerViewCallback}.
     */
    public void setViewCallback(GarvevoBannerViewCallback garvevoBannerViewCallback) {
    	// Throws IllegalStateException unless setAdConfiguration() has already been called, so the
    	// callback can only be set after the configuration.
    	validateConfiguration();
    	// Kept on the view so that a later initController() can give the same callback to the
    	// replacement controller.
    	this.garvevoBannerViewCallback = garvevoBannerViewCallback;
    	adController.setAdViewCallback(garvevoBannerViewCallback);
    }
    
    
    @Override
    protected void initController(Context context, BaseAdConfiguration adConfiguration) {
    	// A new configuration replaces the controller. The old one is destroyed first so that two
    	// controllers never serve this view at once.
    	if(adController != null){
    		adController.destroy();
    	}
    	// monitors is created in the base constructor, so it is never null here.
    	adController = new BannerAdController(context, adConfiguration, monitors);
    	adController.setAdViewCallback(garvevoBannerViewCallback);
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
     * Stops the GarvevoBannerView and destroys it. After that, a next call to
     * load() must restart it.
     */
    public void stop() { 	
    	super.stop();
    }	
    
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
    }
    
    /**
     * Throws IllegalStateException if no configuration is set. The controller is told only when
     * the value actually changes.
     */
    public void setViewable(boolean viewable) {
        super.setViewable(viewable);
    }
    
	@Override
	protected GarvevoViewCallback getCallback() {
		// Used by the base load() to report onAdFailure() when the view is not viewable.
		return garvevoBannerViewCallback;
	}
    
}
