/*
 * Hosts a rich-media ad (MRAID or ORMMA) inside a WebView: it loads the ad's HTML, pushes state
 * and geometry to the ad's JavaScript, and carries out the ad's requests to resize, expand, show,
 * hide, close, open URLs and play video. The constructor registers an orientation listener and
 * calls initialize, which builds the UtilityController bridge and installs the WebViewClient and
 * WebChromeClient; loadContent then loads the page, and onPageFinished moves viewState from
 * LOADING to DEFAULT and initializes the bridge. Calls from the ad arrive through
 * richMediaViewCallback, which checks viewState and posts UI work to the main looper. Results go
 * back as strings built by JSBridgeInjectionBuilder and passed to injectJavaScriptIntoWebView.
 * viewState, containerDimensions, expandedView and resizeStrategy are shared by these callbacks
 * and the expand and resize helpers, and destroy stops the listeners that construction started.
 */
package com.garvevo.mobilesdk.publisher.view.internal;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.ConsoleMessage;
import android.webkit.GeolocationPermissions;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.garvevo.mobilesdk.commons.log.SDKLogger;
import com.garvevo.mobilesdk.commons.monitors.DeviceMonitors;
import com.garvevo.mobilesdk.commons.monitors.OrientationChangeMonitor;
import com.garvevo.mobilesdk.commons.threading.SafeRunnable;
import com.garvevo.mobilesdk.publisher.bridge.JSBridgeInjectionBuilder;
import com.garvevo.mobilesdk.publisher.bridge.JSBridgeInjectionBuilderFactory;
import com.garvevo.mobilesdk.publisher.bridge.controllers.GarvevoHtmlBuilder;
import com.garvevo.mobilesdk.publisher.bridge.controllers.AssetControllerException;
import com.garvevo.mobilesdk.publisher.bridge.controllers.Controller;
import com.garvevo.mobilesdk.publisher.bridge.controllers.HtmlFileRepository;
import com.garvevo.mobilesdk.publisher.bridge.controllers.OnImageSizeCallback;
import com.garvevo.mobilesdk.publisher.bridge.controllers.UtilityController;
import com.garvevo.mobilesdk.publisher.bridge.js.JavaScriptLibrary;
import com.garvevo.mobilesdk.publisher.bridge.sizeunit.SizeUnitFactory;
import com.garvevo.mobilesdk.publisher.bridge.sizeunit.SizeUnitType;
import com.garvevo.mobilesdk.publisher.cache.CacheServer;
import com.garvevo.mobilesdk.publisher.cache.CachedResourceResolver;
import com.garvevo.mobilesdk.publisher.cache.ChainedResolver;
import com.garvevo.mobilesdk.publisher.cache.MimeTypeResolver;
import com.garvevo.mobilesdk.publisher.cache.URLResolver;
import com.garvevo.mobilesdk.publisher.compatibility.DeviceCompatibilities;
import com.garvevo.mobilesdk.publisher.configuration.BaseAdConfiguration;
import com.garvevo.mobilesdk.publisher.locale.LocalizedTextsProvider;
import com.garvevo.mobilesdk.publisher.model.AdAnimation;
import com.garvevo.mobilesdk.publisher.model.PlacementType;
import com.garvevo.mobilesdk.publisher.model.internal.Ad;
import com.garvevo.mobilesdk.publisher.model.internal.AdStatus;
import com.garvevo.mobilesdk.publisher.model.internal.AdType;
import com.garvevo.mobilesdk.publisher.model.internal.ExpandProperties;
import com.garvevo.mobilesdk.publisher.model.internal.ResizeProperties;
import com.garvevo.mobilesdk.publisher.persistence.PersistenceClient;
import com.garvevo.mobilesdk.publisher.view.BannerResizeBehavior;
import com.garvevo.mobilesdk.publisher.view.BannerResizeProperties;
import com.garvevo.mobilesdk.publisher.view.BaseGarvevoContainer;
import com.garvevo.mobilesdk.publisher.view.OpenLandingPageListener;
import com.garvevo.mobilesdk.publisher.view.video.MRAIDVideoPlayer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.Timer;
import java.util.TimerTask;

/**
 * <b>Internal interface.</b>
 * 
 * GarvevoView used to display local MRAID ads.
 * 
 */
public class RichMediaView extends SimpleAdView implements AdView {

    private static final SDKLogger LOGGER = SDKLogger.getInstance(RichMediaView.class);

    /**
     * Host-side receiver of load, failure, resize, close and video events. Many paths check it for
     * null, but notifyWillResize, notifyDidResize, launchBrowser, the load timeout task, the video
     * callbacks and dismiss call it directly, so it must be set before any of those can run.
     */
    protected AdViewCallback adViewCallback;

    /**
     * Maximum time allowed to load the ad
     */
    private static final int LOAD_AD_TIMEOUT = 60000;

    /**
     * When false, the touch listener consumes every touch event, so the WebView and the ad never
     * see taps.
     */
    private boolean clickEnabled = true;

    /**
     * View id that resetContents looks up to find the placeholder left in the original parent
     * while the ad is shown elsewhere; the code that creates the placeholder must use the same id.
     */
    protected static final int PLACEHOLDER_ID = 100;

    /**
     * View id of the background group that holds this view while it is shown on top of the content
     * view; resetContents removes it again.
     */
    protected static final int BACKGROUND_ID = 101;
    /**
     * Child index at which resetContents re-inserts this view into the placeholder's parent.
     */
    private int indexOfView;

    /**
     * Display density from initialize, used to turn image sizes into pixels; at density 2.0 a 320
     * by 50 image becomes 640 by 100 pixels in onAddedToParent.
     */
    private float density;

    private BaseAdConfiguration adConfiguration;

    /**
     * Size passed to the constructor. updateSizes overwrites only x and y with the parent's left
     * and top; width and height stay as given and are what the ad is told in the DEFAULT state.
     */
    private Controller.Dimensions containerDimensions;

    /**
     * Filled by setExpandedDimensions; getAdSize returns it only while viewState is EXPANDED.
     */
    private Controller.Dimensions expandedDimensions;

    /**
     * Filled by setAfterResizeParams; getAdSize returns it only while viewState is RESIZED.
     */
    private Controller.Dimensions afterResizingParams;

    /**
     * Cached maximum size. When maxSizeSet is false, getMaxSize recomputes it from the content
     * view on every call, so a stale value is never returned.
     */
    private Controller.Dimensions maxSize;

    /**
     * True only after setMaxSize; the orientation listener clears it so a size fixed for one
     * orientation is not reused for the other.
     */
    private boolean maxSizeSet = false;
    /**
     * Last value sent by setViewable, which setVisibility drives.
     */
    private boolean viewable = true;
    /**
     * Parent captured by updateSizes in onAddedToParent; the orientation listener reuses it to
     * recompute positions, so it is expected to be set before an orientation change arrives.
     */
    private BaseGarvevoContainer container;

    /**
     * The order matters: ad must be assigned before initialize, because setUpMRAIDBridge reads
     * ad.getAdType(). The orientation listener registered here is removed again in destroy.
     */
    public RichMediaView(Context context, Controller.Dimensions dimensions, BaseAdConfiguration adConfiguration, DeviceMonitors deviceMonitors, Ad ad) {
        super(context, deviceMonitors);
        this.ad = ad;
        initTouchListener();
        this.containerDimensions = dimensions;
        this.adConfiguration = adConfiguration;
        deviceMonitors.getOrientationChangeMonitor().registerListener(orientationChangedListener);
        initialize();
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * On each touch with clicks enabled, the view requests focus so the page can take keyboard
     * input; a failure to gain focus is only logged.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void initTouchListener() {
        this.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if (!clickEnabled) {
                    LOGGER.w("Click disabled on this view. Ignoring.");
                } else {
                    try {
                        requestFocus();
                    } catch (Exception e) {
                        LOGGER.w("Could not gain webview focus.");
                    }
                }
                // Returning true consumes the event. With clicks disabled this yields true and the
                // WebView gets nothing; with clicks enabled it yields false and the WebView
                // handles the touch as usual.
                return !clickEnabled;

            }
        });
    }

    /**
     * Enable or disable the handling of click events.
     * 
     * @param enabled
     */
    public void setClickingEnabled(boolean enabled) {
        this.clickEnabled = enabled;
    }

    /**
     * Set the callback handler for this view.
     * 
     * @param adViewCallback
     */
    public final void setAdViewCallback(AdViewCallback adViewCallback) {
        this.adViewCallback = adViewCallback;
    }

    /**
     * Used internally to force reading the last set AdviewCallback.
     * 
     * @return AdviewCallback
     */
    public AdViewCallback getAdViewCallback() {
        return adViewCallback;
    }

    /**
     * Gets the container dimensions of the view
     * @return dimensions as  {code Dimensions} instance.
     */
    public Controller.Dimensions getContainerDimensions() {
        return containerDimensions;
    }

    /**
     * Stores the flag and tells the ad at once through an injected viewable update, so the ad's
     * view of its visibility follows the Android view.
     */
    public void setViewable(boolean viewable) {
        this.viewable = viewable;
        JSBridgeInjectionBuilder injectionBuilder = this.utilityController.getJsBridgeInjectionBuilderFactory().createJsBridgeInjectionBuilder();
        String injectionString = injectionBuilder.appendViewable(viewable).buildInjectionString();
        injectJavaScriptIntoWebView(injectionString);
    }
    

    /**
     * Any value other than VISIBLE, that is INVISIBLE or GONE, reports the ad as not viewable. For
     * example hide posts setVisibility(INVISIBLE), which injects viewable=false.
     */
    @Override
	public void setVisibility(int visibility) {
    	super.setVisibility(visibility);
    	  setViewable((android.view.View.VISIBLE == visibility)?true:false);
	}

	public BaseAdConfiguration getAdConfiguration() {
        return this.adConfiguration;
    }

    public boolean isViewable() {
        return viewable;
    }

    public Ad getAd() {
        return ad;
    }

    public void setAd(Ad ad) {
        this.ad = ad;
    }
    

    /**
     * Sets up rendering, density and the bridge, then installs both clients. setUpMRAIDBridge runs
     * before the clients are set, so utilityController already exists when any page callback
     * arrives.
     */
    @Override
    @SuppressLint("InlinedApi")
    protected void initialize() {
        super.initialize();
        
        // Software rendering is the default from Honeycomb on; the check below may replace it,
        // because the later setLayerType call wins.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            this.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        // Where inline video playback in WebViews is supported, hardware layers are chosen
        // instead, overriding the software layer set just above.
        if(DeviceCompatibilities.isInlineVideoPlaybackEnabledInWebViews()){
            this.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        }
        
        // Kept so injectJavaScriptIntoWebView can show the soft keyboard again after injecting
        // script.
        this.inputMethodManager = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        
        // get density from display metrics and save it for all height/width calculations
        DisplayMetrics displayMetrics = new DisplayMetrics();
        WindowManager windowManager = (WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getMetrics(displayMetrics);
        this.density = displayMetrics.density;
        
        // disable the app cache on older platforms
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            // A maximum of 0 keeps the WebView application cache from storing anything on
            // platforms older than JELLY_BEAN_MR2.
            this.getSettings().setAppCacheMaxSize(0);
        }
        
        setUpMRAIDBridge();
        this.setWebChromeClient(this.mWebChromeClient);
        this.setWebViewClient(this.mWebViewClient);
        
        
    }
    

    /**
     * One flag drives both scrollbars and whether the view acts as a scroll container.
     */
    void setScrollbarsEnabled(boolean enabled) {
        this.setHorizontalScrollBarEnabled(enabled);
        this.setVerticalScrollBarEnabled(enabled);
        this.setScrollContainer(enabled);
    }

    /**
     * Cached from utilityController in setUpMRAIDBridge; the methods of this class reach the same
     * factory through utilityController.getJsBridgeInjectionBuilderFactory() instead.
     */
    private JSBridgeInjectionBuilderFactory jsBridgeInjectionBuilderFactory;

    /**
     * @return returns instance of {code JSBridgeInjectionBuilderFactory} instance.
     */
    public JSBridgeInjectionBuilderFactory getJsBridgeInjectionBuilderFactory() {
        return jsBridgeInjectionBuilderFactory;
    }

    /**
     * The UtilityController receives richMediaViewCallback as its way back into this view; all ad
     * requests such as expand, resize and close come in through that object.
     */
    private void setUpMRAIDBridge() {
        this.utilityController = new UtilityController(this.ad.getAdType(), this.richMediaViewCallback, getContext(), this.monitors);
        this.jsBridgeInjectionBuilderFactory = this.utilityController.getJsBridgeInjectionBuilderFactory();
    }

    /**
     * Listeners are stopped before the WebView is torn down, so no monitor calls back into a
     * destroyed view.
     */
    @Override
    public void destroy() {
        destroyServicesAndListeners();
        super.destroy();
    }

    /**
     * Any exception is swallowed so destroy still reaches super.destroy(). The orientation
     * listener is removed only when monitors is non-null.
     */
    private void destroyServicesAndListeners() {
        try {
            this.utilityController.stopAllListeners();
            if (this.monitors != null) {
                this.monitors.getOrientationChangeMonitor().removeListener(this.orientationChangedListener);
            }
        } catch (Exception e) {
            // nothing to do
        }
    }

    /**
     * The view's tag, when present, must be an Integer; it identifies the HTML files generated for
     * this view, and they are deleted once the page has finished loading. With no tag nothing is
     * deleted.
     */
    private void cleanHtmlRepository() {
        HtmlFileRepository htmlFileRepository = new HtmlFileRepository(getContext());
        Object tag = getTag();
        if (tag != null) {
            htmlFileRepository.deleteFilesForAdView((Integer)tag, null);
        }
    }

    /**
     * Resets failedToLoad so the WebViewClient reports errors of this new load, configures the
     * cache server proxy, then loads either the ad's own HTML URI or generated MRAID HTML.
     */
    public void loadContent(int containerHashcode) {
    	this.failedToLoad = false;
    	
    	// The proxy is registered only when the ad is both cacheable and allowed offline; every
    	// other ad deregisters it, so a proxy left by an earlier ad does not stay active.
    	if (ad.isCacheable() && ad.isAllowOfflineDisplay()) {
            CacheServer.getInstance().registerProxy();
        } else {
            CacheServer.getInstance().deregisterProxy();
        }
    	
        // The cache server is pointed at this ad only when it has a resource path to serve from.
        if (ad.isCacheable() && ad.getResourcesPath() != null) {
            CacheServer.getInstance().setCurrentAd(ad);
            LOGGER.d(MessageFormat.format("Loading cached ad from resource path: {0}", ad.getResourcesPath()));
        }

        GarvevoHtmlBuilder garvevoHtmlBuilder = new GarvevoHtmlBuilder(adConfiguration, utilityController);
        try {
            // Cacheable ads load their own HTML URI. All other ads load MRAID HTML generated for
            // containerHashcode. Failures here are logged and reported to the callback.
            String htmlURI = ad.isCacheable() ? ad.getHtmlURI() : garvevoHtmlBuilder.buildMraidHtml(getContext(), this.ad, containerHashcode);
            LOGGER.d("Load ad from: " + htmlURI);
            LOGGER.d("Cache Server isRunning:" + CacheServer.getInstance().isServerRunning());
            // A load started here is watched by the WebViewClient: onPageStarted arms the
            // 60-second timeout and onPageFinished or onReceivedError ends it.
            this.threadSafeLoadUrl(htmlURI);
        } catch (IOException e) {
            LOGGER.e("Failed to load ad.", e);
            if (adViewCallback != null) {
                adViewCallback.adViewDidFailLoading(this, e);
            }
        } catch (AssetControllerException e) {
            LOGGER.e("Failed to load ad.",e);
            if (adViewCallback != null) {
                adViewCallback.adViewDidFailLoading(this, e);
            }
        }
    }

    /**
     * Starts as LOADING and becomes DEFAULT in onPageFinished. show and hide switch between
     * DEFAULT and HIDDEN, while EXPANDED and RESIZED are set through setViewState. Most ad
     * requests check this field first.
     */
    private ViewState viewState= ViewState.LOADING;

    /**
     * Used internally. Gets the view state of RichMediaView
     * @return {code ViewState} instance
     * @see ViewState
     */
    public ViewState getViewState() {
        return viewState;
    }

    private InputMethodManager inputMethodManager;

    /**
     * At most one close area is kept; buildDefaultCloseButton removes the previous one before
     * adding a new one.
     */
    private DefaultCloseArea closeArea;

    private UtilityController utilityController;

    private Ad ad;

    /**
     * Set by the first onReceivedError of a load. While true, later errors and onPageFinished are
     * ignored, so the host hears of at most one failure and never of a load after a failure.
     * loadContent clears it.
     */
    private boolean failedToLoad = false;

    /**
     * Makes the image-size resize in onAddedToParent happen once per view, even if the view is
     * added to a parent again.
     */
    private boolean alreadyResizedContainer = false;

    /**
     * Used internally. Used for injecting RichMedia call back
     * @param str JavaScript to inject
     */
    public void injectJavaScriptIntoWebView(final String str) {
        if (str != null) {
            final boolean isKeyboardShowing = this.utilityController.getMraidKeyboardController().isKeyboardVisible();

            LOGGER.d("Injecting javascript: " + str);
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                Handler handler = new Handler(getContext().getMainLooper());
                handler.post(new SafeRunnable() {
                    @Override
                    public void safeRun() {
                        RichMediaView.this.evaluateJavascript("javascript: " + str, new ValueCallback<String>() {

                            @Override
                            public void onReceiveValue(String value) {
                                LOGGER.d("Javascript returned: " + value);
                            }
                        });
                    }
                });
            } else {
                threadSafeLoadUrl("javascript: " + str);
            }
            // On KitKat and later this request runs before the posted script, since the script
            // only runs when the main looper reaches it.
            if (isKeyboardShowing) {
                this.inputMethodManager.showSoftInput(this, InputMethodManager.SHOW_IMPLICIT);
            }
        }
    }

    /**
     * Fixes the maximum size reported to the ad until the next orientation change clears
     * maxSizeSet.
     */
    public void setMaxSize(Controller.Dimensions maxSize) {
        this.maxSize = maxSize;
        this.maxSizeSet = true;
    }

    /**
     * Returns the default display's size in pixels, for example 1080 by 1920 on a portrait full-HD
     * screen; x and y are left at their defaults.
     */
    public Controller.Dimensions getScreenSize() {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        WindowManager windowManager = (WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getMetrics(displayMetrics);

        Controller.Dimensions dimensions = new Controller.Dimensions();
        dimensions.width = displayMetrics.widthPixels;
        dimensions.height = displayMetrics.heightPixels;
        return dimensions;
    }

    /**
     * Order of sources: the size set through setMaxSize, then the size of the activity's content
     * view, then the screen size. The content view result is stored in maxSize but maxSizeSet
     * stays false, so it is measured again on the next call; before layout its width and height
     * can be 0.
     */
    public Controller.Dimensions getMaxSize() {
        if (maxSizeSet) {
            return maxSize;
        }

        // getView() returns this view, so this searches the root of this view's own window for
        // android.R.id.content.
        FrameLayout contentView = (FrameLayout)this.richMediaViewCallback.getView().getRootView().findViewById(android.R.id.content);
        if (contentView != null) {
            Controller.Dimensions dimensions = new Controller.Dimensions();
            dimensions.width = contentView.getWidth();
            dimensions.height = contentView.getHeight();
            maxSize = dimensions;
            return maxSize;
        }

        // fallback to the screen size when there is no content view
        return getScreenSize();
    }

    /**
     * Reports the size matching the current state: expanded size, size after resize, or the
     * construction-time container size for every other state.
     */
    public Controller.Dimensions getAdSize() {
        if (this.viewState == ViewState.EXPANDED) {
            return expandedDimensions;
        }
        if (this.viewState == ViewState.RESIZED) {
            return afterResizingParams;
        }
        return this.containerDimensions;
    }

    /**
     * orientation changed listener
     */
    private OrientationChangeMonitor.OrientationChangedListener orientationChangedListener = new OrientationChangeMonitor.OrientationChangedListener() {

        @Override
        public void onOrientationChanged(final int orientation) {
            LOGGER.d("ORIENTATION CHANGED: " + orientation);
            maxSizeSet = false;
            Handler handler = new Handler(getContext().getMainLooper());
            handler.post(new SafeRunnable() {
                @Override
                public void safeRun() {

                    // update the current position & screenSize properties
                    RichMediaView.this.updateSizes(container, false, true, false, true);

                    if (viewState.equals(ViewState.EXPANDED) && expandedView != null) {

                        try {
                            expandedView.onOrientationChanged(orientation);
                        } catch (ResizeException e) {
                            // When the expanded view cannot fit the new orientation it is closed
                            // and the ad receives an error event named expand.
                            expandedView.closeExpand();
                            LOGGER.w("Failed to resize due to incorrect resizeParams.", e);
                            injectJavaScriptIntoWebView(JavaScriptLibrary.getFireErrorEventJS(e.getMessage(), "expand"));
                        }
                    } else if (viewState.equals(ViewState.RESIZED) && resizedView != null) {
                        try {
                            resizedView.onOrientationChanged(orientation);
                        } catch (ResizeException e) {
                            // Same recovery for the resized state: the resize is closed and the ad
                            // receives an error event named resize.
                            resizedView.closeResize();
                            LOGGER.w("Failed to resize due to incorrect resizeParams.", e);
                            injectJavaScriptIntoWebView(JavaScriptLibrary.getFireErrorEventJS(e.getMessage(), "resize"));
                        }
                    }
                }
            });
        }

    };


    

    void setAfterResizeParams(Controller.Dimensions dimensions) {
        afterResizingParams = dimensions;
    }

    /**
     * Changing the state here changes how show, hide, close, expand, resize, getAdSize and
     * onSizeChanged behave afterwards.
     */
    void setViewState(ViewState newState) {
        viewState = newState;

    }

    /**
     * Resize the web view. Handles mraid2
     * 
     * @param resizeProperties
     */
    private void resizeWebView(ResizeProperties resizeProperties) {
        resizeWithResizeStrategy(AdType.MRAID, resizeProperties);
    }

    /**
     * expand the web view
     * 
     * @param dimensions
     * @param resizeProperties
     * @param adtype
     */
    private void expandWebView(Controller.Dimensions dimensions, ExpandProperties resizeProperties, AdType adtype, ViewGroup.LayoutParams layoutParams) {
        try {
            switch (adtype) {
            case MRAID:
                if(layoutParams!=null){
                    expandedView = ExpandedMRAID2View.expand(this, resizeProperties, layoutParams);
                    break;
                }

                expandedView = ExpandedMRAID2View.expand(this, resizeProperties);
                break;
            case ORMMA:
                expandedView = ExpandedORMMAView.expand(this, resizeProperties);
                break;
            default:
                break;
            }

        } catch (ResizeException e) {
            LOGGER.w("Failed to expand due to incorrect resizeParams.", e);
            injectJavaScriptIntoWebView(JavaScriptLibrary.getFireErrorEventJS(e.getMessage(), "expand"));
        }
    }

    /**
     * store the expanded dimensions
     * 
     * @param x
     * @param y
     * @param width
     * @param height
     */
    void setExpandedDimensions(int x, int y, int width, int height) {
        expandedDimensions = new Controller.Dimensions();
        expandedDimensions.x = x;
        expandedDimensions.y = y;
        expandedDimensions.width = width;
        expandedDimensions.height = height;
    }

    /**
     * Gets the density of the view
     * @return density
     */
    float getDensity() {
        return this.density;
    }

    /**
     * Gets the x offset of the initial view
     * @return x offset
     */
    int getInitialContainerOffsetX() {
        return containerDimensions.x;
    }

    /**
     * Gets the y offset of the initial view
     * @return y offset
     */
    int getInitialContainerOffsetY() {
        return containerDimensions.y;
    }

    /**
     * Gets the width of the initial view
     * @return width
     */
    int getInitialContainerWidth() {
        return containerDimensions.width;
    }

    /**
     * Gets the height of the initial view
     * @return height
     */
    int getInitialContainerHeight() {
        return containerDimensions.height;
    }

    /**
     * build default close button
     * @param parent  {code ViewGroup} close button parent.
     * @param showCloseIndicator flag to check if the close indicator is shown
     * @param onClickListener {code View.OnClickListener} listener to add.
     */
    private void buildDefaultCloseButton(ViewGroup parent,boolean showCloseIndicator, final View.OnClickListener onClickListener) {
        if (closeArea != null) {
            try {
                parent.removeView(closeArea);
            } catch (Exception e) {
            }
        }
        closeArea = new DefaultCloseArea(getContext(), adConfiguration,showCloseIndicator);
        closeArea.setOnClickListener(onClickListener);

        parent.addView(closeArea);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    /**
     * reset the layout to original dimensions.
     * 
     * @param layoutWidth
     * @param layoutHeight
     */
    void resetLayout(int layoutWidth, int layoutHeight) {
        // Reset layout
        RelativeLayout.LayoutParams layout = new RelativeLayout.LayoutParams(layoutWidth, layoutHeight);
        layout.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
        setLayoutParams(layout);
        setVisibility(View.VISIBLE);
        requestLayout();
    }

    /**
     * reset the contents.
     * 
     * @param layoutWidth
     * @param layoutHeight
     */
    public void resetContents( int layoutWidth, int layoutHeight) {
        // Swap views
        FrameLayout contentView = (FrameLayout)getRootView().findViewById(android.R.id.content);
        FrameLayout placeHolder = (FrameLayout)getRootView().findViewById(PLACEHOLDER_ID);
        ViewGroup background = (ViewGroup)getRootView().findViewById(BACKGROUND_ID);

        ViewGroup parent = (ViewGroup)placeHolder.getParent();
        background.removeView(RichMediaView.this);
        contentView.removeView(background);
        resetLayout(layoutWidth, layoutHeight);
        parent.addView(RichMediaView.this, indexOfView);
        parent.removeView(placeHolder);
        parent.invalidate();

    }

    /**
     * Current expanded view, set by expand; the orientation listener and closeExpanded act on it.
     */
    private Expandable expandedView;

    /**
     * Current resized view; closeResized and the orientation listener use it only when it is
     * non-null.
     */
    private Resizable resizedView;

    /**
     * close expanded view
     */
    public void closeExpanded() {
        expandedView.closeExpand();
    }

    /**
     * close resize
     */
    public void closeResized() {
        closeResizeStrategy();
        if (resizedView != null) {
            resizedView.closeResize();
        }
    }

    /**
     * The host chooses how the banner resize is handled; adViewCallback must be set, as there is
     * no null check.
     */
    BannerResizeBehavior notifyWillResize(BannerResizeProperties bannerResizeProperties) {
        return this.adViewCallback.adViewWillResize(bannerResizeProperties);
    }

    void notifyDidResize(BannerResizeProperties bannerResizeProperties) {
        this.adViewCallback.adViewDidResize(bannerResizeProperties);
    }

    /**
     * Sends the given rectangle to the ad as its current position, all values in pixels.
     */
    public void onContainerPositionChanged(int left, int top, int width, int height) {
        JSBridgeInjectionBuilder jsBridgeInjectionBuilder = this.utilityController.getJsBridgeInjectionBuilderFactory().createJsBridgeInjectionBuilder();
        SizeUnitFactory sizeUnitFactory = SizeUnitFactory.getInstance();
        jsBridgeInjectionBuilder
                        .appendCurrentPosition(sizeUnitFactory.getNewSizeUnit(left, SizeUnitType.PIXEL), sizeUnitFactory.getNewSizeUnit(top, SizeUnitType.PIXEL),
                                               sizeUnitFactory.getNewSizeUnit(width, SizeUnitType.PIXEL), sizeUnitFactory.getNewSizeUnit(height, SizeUnitType.PIXEL));
        injectJavaScriptIntoWebView(jsBridgeInjectionBuilder.buildInjectionString());
    }

    /**
     * Notify the callback that the ad did close.
     */
    void adViewDidClose() {
        if (adViewCallback != null) {
            adViewCallback.adViewDidClose(this);
        }
    }

    /**
     * Notify the callback that the ad did expand.
     */
    void adViewDidExpand() {
        if (adViewCallback != null) {
            adViewCallback.adViewDidExpand(this);
        }
    }

    /**
     * 
     * @return true if an expanded view is already shown in the content view.
     */
    private boolean isThereOtherExpandedView() {
        FrameLayout contentView = (FrameLayout)getRootView().findViewById(android.R.id.content);
        int numberOfChildViews = contentView.getChildCount();
        for (int i = 0; i < numberOfChildViews; i++) {
            View currentView = contentView.getChildAt(i);
            if (currentView instanceof ExpandedFrameLayout) { 
                return true;
            }
        }
        return false;
    }

    /**
     * The channel through which UtilityController forwards the ad's JavaScript requests. Requests
     * that touch views are posted to the main looper, and invalid requests are answered with error
     * events instead of exceptions.
     */
    private RichMediaViewCallback richMediaViewCallback = new RichMediaViewCallback() {

        @Override
        public void onError(String err) {
            LOGGER.e(err);
        }

        @Override
        public void addJavascriptInterface(Object object, String key) {
            LOGGER.d("addJavascriptInterface called with interfaceName: " + key);
            RichMediaView.this.addJavascriptInterface(object, key);
        }

        @Override
        public void injectJavaScript(String js) {
            LOGGER.d("injectJavaScript called; js: " + js);
            RichMediaView.this.injectJavaScriptIntoWebView(js);
        }

        // Returns the enum name in lower case, for example EXPANDED becomes "expanded", the form
        // the ad's JavaScript expects.
        @Override
        public String getViewState() {
            LOGGER.d("getViewState called");
            return RichMediaView.this.getViewState().toString().toLowerCase();
        }

        @Override
        public boolean isRichMediaViewVisible() {
            LOGGER.d("isMRAIDViewVisible called");
            return getVisibility() == VISIBLE;
        }

        @Override
        public View getView() {
            return RichMediaView.this;
        }

        // Interstitials ignore resize. In EXPANDED the ad gets an error event, in LOADING the call
        // is dropped, and in DEFAULT or RESIZED the resize runs on the main looper; if it throws,
        // any partial resize is closed again.
        @Override
        public void resizeMRAID2(final ResizeProperties resizeProperties) {
            if (adConfiguration.getPlacementType().equals(PlacementType.INTERSTITIAL)) {
                return;
            }
            LOGGER.d("resize [mraid]: " + resizeProperties.toString());

            switch (RichMediaView.this.viewState) {
            case EXPANDED:
                // Not allowed to call resize while in Expanded state
                injectJavaScriptIntoWebView(JavaScriptLibrary.getFireErrorEventJS("Resize is not allowed while expanded.", "resize"));
                break;
            case LOADING:
                break;
            case DEFAULT:
            case RESIZED:
                Handler handler = new Handler(getContext().getMainLooper());
                handler.post(new SafeRunnable() {

                    @Override
                    public void safeRun() {
                        resizeWebView(resizeProperties);
                    }

                    @Override
                    public void onException(Exception e) {
                        LOGGER.e("Failed to resize.", e);
                        closeResized();
                    }
                });
                break;
            default:
                break;
            }

        }

        // Interstitials ignore it. EXPANDED falls through to the DEFAULT case, so both resize;
        // RESIZED, HIDDEN and LOADING are ignored without an error event. Width and height go into
        // ResizeProperties with no close position, so resize(300, 250) from DEFAULT asks the
        // strategy for 300 by 250.
        @Override
        public void resizeORMMA(final int width, final int height) {
            if (adConfiguration.getPlacementType().equals(PlacementType.INTERSTITIAL)) {
                return;
            }
            LOGGER.d("resize [ormmma] called; w: " + width + ", h: " + height);

            switch (RichMediaView.this.viewState) {
            case EXPANDED:
                //resize is allowed while expanded
            case DEFAULT:
                Handler handler = new Handler(getContext().getMainLooper());
                handler.post(new SafeRunnable() {
                    @Override
                    public void safeRun() {
                        ResizeProperties resizeProperties = new ResizeProperties();
                        resizeProperties.setCustomClosePosition(ResizeProperties.ClosePosition.NONE);
                        resizeProperties.setWidth(width);
                        resizeProperties.setHeight(height);
                        // viewState is checked again inside the posted task, because it may have
                        // changed since the request arrived; in EXPANDED the expanded view is
                        // closed before the resize.
                        if(viewState.equals(ViewState.EXPANDED) && expandedView != null){
                            expandedView.closeExpand();
                            resizeWithResizeStrategy(AdType.ORMMA, resizeProperties);
                        }else {
                            resizeWithResizeStrategy(AdType.ORMMA, resizeProperties);
                        }
                    }

                    @Override
                    public void onException(Exception e) {
                        LOGGER.e("Failed to resize.", e);
                        closeResized();
                    }
                });
                break;
            default:
               
                break;
            }

        }

        // Only HIDDEN can be shown. The state flips to DEFAULT right away, so a second call before
        // the posted task runs gets an error event; the visible change, the state injection and
        // the host notification follow on the main looper.
        @Override
        public void show() {
            LOGGER.d("show called");
            // if hidden -> default
            if (viewState.equals(ViewState.HIDDEN)) {
                viewState = ViewState.DEFAULT;
                Handler handler = new Handler(getContext().getMainLooper());
                handler.post(new SafeRunnable() {
                    @Override
                    public void safeRun() {
                        setVisibility(View.VISIBLE);

                        JSBridgeInjectionBuilder jsBridgeInjectionBuilder = utilityController.getJsBridgeInjectionBuilderFactory().createJsBridgeInjectionBuilder();
                        String str = jsBridgeInjectionBuilder.appendState(ViewState.DEFAULT).buildInjectionString();
                        injectJavaScript(str);

                        if (adViewCallback != null) {
                            adViewCallback.adViewDidShow(RichMediaView.this);
                        }
                    }
                });
            } else {
                injectJavaScriptIntoWebView(JavaScriptLibrary.getFireErrorEventJS("Can't call show from " + viewState.name() + " state.", "show"));
            }

        }

        // Guard order: interstitials ignore expand, calls after setExpandingEnabled(false) are
        // dropped, and only DEFAULT or RESIZED may expand. A second expand while EXPANDED is only
        // logged; any other state answers with an error event.
        @Override
        public void expand(final Controller.Dimensions dimensions, final String URL, final ExpandProperties resizeProperties, final AdType adType) {
            if (adConfiguration.getPlacementType().equals(PlacementType.INTERSTITIAL)) {
                return;
            }
            if (!expandingEnabled) {
                LOGGER.d("Expand called too late. Ignoring.");
                return;
            }
            LOGGER.d("expand called; dim: " + resizeProperties.toString() + ", url: " + URL);
            if (!(ViewState.DEFAULT.equals(viewState) || ViewState.RESIZED.equals(viewState))) {

                if (ViewState.EXPANDED.equals(viewState)) {
                    LOGGER.w("Warning: the ORMMA and MRAID expand() method can not be called while the ad-container is in the EXPANDED state! This is incorrect behavior from the part of the Ad.");
                    return;
                } else {
                    injectJavaScriptIntoWebView(JavaScriptLibrary.getFireErrorEventJS("Can't call expand from " + viewState.name() + " state.", "expand"));
                    return;
                }
            }


            Handler h = new Handler(getContext().getMainLooper());
            h.post(new SafeRunnable() {

                @Override
                public void safeRun() {

                    // Checked on the main looper, just before expanding, because another ad may
                    // have expanded since the request was made.
                    if (isThereOtherExpandedView()) {
                        injectJavaScriptIntoWebView(JavaScriptLibrary.getFireErrorEventJS("Can't execute expand since other ad is expanded", "expand"));
                        LOGGER.w("Expand operation was not executed since other ad is already in expanded state on the screen.");
                        return;
                    }

                    ViewGroup.LayoutParams layoutParams = null;

                    // A resized ad is returned to its normal size first, so the expanded view
                    // starts from the original layout.
                    if (ViewState.RESIZED.equals(viewState)) {
                        // close the resized state before expanding
                        closeResized();
                    }

                    if (URLUtil.isValidUrl(URL)) {
                        expandedView = ExpandedWebView.expand(URL, RichMediaView.this);
                    } else {
                        expandWebView(dimensions, resizeProperties, adType, layoutParams);
                    }

                }
            });

        }

        // The URL is tracked even when the no-network dialog then stops the browser from opening.
        @Override
        public void open(final String url) {
            LOGGER.d("open called; url: " + url);
            offlineTrackingService.trackURL(url);
            if (showNoNetworkDialog()) {
                return;
            }
            launchBrowser(url);
        }

        // Maps close to the current state: DEFAULT hides, RESIZED ends the resize, EXPANDED ends
        // the expansion, and HIDDEN and LOADING do nothing.
        @Override
        public void close() {
            LOGGER.d("close called");
            Handler handler = new Handler(getContext().getMainLooper());
            handler.post(new SafeRunnable() {

                @Override
                public void safeRun() {
                    switch (viewState) {
                    case HIDDEN:
                        break;
                    case DEFAULT:
                        hide();
                        break;
                    case RESIZED:
                        closeResized();
                        break;
                    case EXPANDED:
                        closeExpanded();
                        break;
                    case LOADING:
                        break;
                    }
                }
            });
        }


        // Only DEFAULT can hide. The state changes at once and the view change, state injection
        // and host notification run later on the main looper; any other state gets an error event.
        @Override
        public void hide() {
            LOGGER.d("hide called");
            if (viewState.equals(ViewState.DEFAULT)) {
                viewState = ViewState.HIDDEN;

                Handler handler = new Handler(getContext().getMainLooper());
                handler.post(new SafeRunnable() {
                    @Override
                    public void safeRun() {
                        setVisibility(View.INVISIBLE);
                        JSBridgeInjectionBuilder jsBridgeInjectionBuilder = utilityController.getJsBridgeInjectionBuilderFactory().createJsBridgeInjectionBuilder();
                        String injection = jsBridgeInjectionBuilder.appendState(ViewState.HIDDEN).buildInjectionString();
                        injectJavaScriptIntoWebView(injection);
                        if (adViewCallback != null) {
                            adViewCallback.adViewDidHide(RichMediaView.this);
                        }
                    }

                });

            } else {
                injectJavaScriptIntoWebView(JavaScriptLibrary.getFireErrorEventJS("Can't call hide from " + viewState.name() + " state.", "hide"));
            }
        }

        // The player attaches to this view's parent. No WebView custom view is involved, so the
        // banner callback gets null and only notifies the host.
        @Override
        public void playVideo(final String url, final MRAIDVideoPlayer.VideoPlaybackProperties videoPlaybackProperties) {
            Handler handler = new Handler(getContext().getMainLooper());
            handler.post(new SafeRunnable() {

                @Override
                public void safeRun() {
                    MRAIDVideoPlayer videoPlayer = new MRAIDVideoPlayer((ViewGroup)getParent(), url, utilityController, adConfiguration);
                    videoPlayer.setVideoPlaybackProperties(videoPlaybackProperties);
                    videoPlayer.startVideo(new BannerVideoPlayerCallback(null));
                }

            });

        }

        // useCustomClose true means the ad draws its own close control, so the close area is
        // rebuilt without an indicator; false rebuilds it with the indicator.
        @Override
        public void onUseCustomCloseFired(final boolean useCustomClose) {
            LOGGER.d("onUseCustomCloseFired: " + useCustomClose);
            Handler handler = new Handler(getContext().getMainLooper());
            handler.post(new SafeRunnable() {

                @Override
                public void safeRun() {
                    buildInterstitialCloseArea(!useCustomClose);     
                }

            });
        }

    };
    /**
     * build Interstitial close area.
     * @param showCloseIndicator flag to check if the close indicator is shown
     */
    private void buildInterstitialCloseArea(boolean showCloseIndicator){
    	buildDefaultCloseButton((ViewGroup)getParent(),showCloseIndicator,new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    ViewGroup parent = (ViewGroup)getParent();
                    parent.removeView(v);
                    richMediaViewCallback.hide();
                    adViewCallback.onInterstitialDismiss(RichMediaView.this);
                } catch (Exception e) {
                    LOGGER.e("Failed to remove close button.", e);
                }
            }
        });
    }

    /**
     * Watches each page load with a timeout, reports success or failure, serves cached resources
     * to cacheable ads and routes every link through landing-page detection.
     */
    WebViewClient mWebViewClient = new WebViewClient() {
    	
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            if(failedToLoad){
                return;
            }
            LOGGER.d("Loading error: " + description + " for url: " + failingUrl);
            failedToLoad =true;
            super.onReceivedError(view, errorCode, description, failingUrl);
            timer.cancel();
            if (adViewCallback != null) {
                adViewCallback.adViewDidFailLoading(view, new Exception(description+ " ErrorCode:"+errorCode));
            }
        }

        // Timer for the load timeout; onPageStarted replaces it with a new one.
        private Timer timer = new Timer("WebViewTomeout-Timer");

        // Runs on the timer's own thread, not the main thread, and reports a failed load for the
        // page's URL once LOAD_AD_TIMEOUT (60000 ms) has passed.
        class  WebViewTimeoutTask extends TimerTask{
            private WebView webView;
            private String url;

            private WebViewTimeoutTask(WebView webView,String url) {
                this.webView = webView;
                this.url=url;
            }

            @Override
            public void run() {
                LOGGER.d("timer - timeout - notifying controller.");
                adViewCallback.adViewDidFailLoading(webView,new Exception("Failed to load ad with url: "+this.url));
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            LOGGER.d("timer started");
            timer.cancel();
            timer = new Timer("WebViewTimeout-Timer");
            timer.schedule(new WebViewTimeoutTask(view,url), LOAD_AD_TIMEOUT);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            if (failedToLoad){
                return;
            }
            LOGGER.d("onPageFinished");
            timer.cancel();
            cleanHtmlRepository();
            RichMediaView.this.viewState = ViewState.DEFAULT;
            utilityController.init(density, containerDimensions, RichMediaView.this);
            RichMediaView.this.injectJavaScriptIntoWebView("mraid.setPlacementType('" + adConfiguration.getPlacementType().getJsValue() + "')");

            reportAdCount();

            if (adViewCallback != null) {
                adViewCallback.adViewDidLoad(RichMediaView.this);
            }

        }

        // Tracks the ad's view event URL, if any, through the offline tracking service.
        private void reportAdCount() {
            String viewEvent = ad.getViewEvent();
            if (viewEvent != null) {
                offlineTrackingService.trackOrReportURL(getContext(), viewEvent);
            }
        }

        @SuppressLint("NewApi")
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            try {
                if (!ad.isCacheable()) {
                    return null;
                }
                LOGGER.d("shouldInterceptRequest: " + url);

                URLResolver resolver = null;

                if (ad == null || !ad.isCacheable()) {
                    resolver = new ChainedResolver(URLResolver.LOCALHOST_RESOLVER);
                } else {
                    resolver = new ChainedResolver(URLResolver.LOCALHOST_RESOLVER, new CachedResourceResolver(ad));
                }

                String path = resolver.resolveURL(url);
                if (path == null) {
                    return null;
                } else {
                    File f = new File(path);

                    LOGGER.d("resolved url to " + path + ", file exists: " + f.exists());
                    try {
                        // The WebView reads the response from this stream; the MIME type is
                        // derived from the file path and the encoding is given as UTF-8.
                        FileInputStream fis = new FileInputStream(f);
                        String mimeType = MimeTypeResolver.resolveMimeType(path);

                        WebResourceResponse webResourceResponse = new WebResourceResponse(mimeType, "UTF-8", fis);
                        return webResourceResponse;
                    } catch (FileNotFoundException e) {
                        LOGGER.e("could not resolve url: " + url, e);
                        return null;
                    }

                }
            } catch (Exception e) {
                LOGGER.e("Failed to load cached resource.", e);
            }
            return null;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, final String url) {
            boolean openLandingPageThroughBrowserAllowed = adConfiguration.openLandingPagesThroughBrowserAllowed();
            boolean enabledFromAd = ad.isOpenLandingPageThroughBrowserEnabled();
            LandingPageDetective landingPageDetective = new LandingPageDetective(openLandingPageThroughBrowserAllowed, enabledFromAd, offlineTrackingService);
            landingPageDetective.detectLandingPageAsync(url, new LandingPageDetective.LandingPageDetectiveCallback() {

                @Override
                public void onLandingPage(final String lp) {
                    offlineTrackingService.trackURL(lp);
                    Handler handler = new Handler(getContext().getMainLooper());
                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                            try {
                                // tel and callto links open the dialer and mailto links the mail
                                // screen; both tell the host the user is leaving. Any other
                                // landing page goes to the browser unless the no-network dialog is
                                // shown.
                                if (lp.startsWith(SpecialLinkType.TEL.getPrefix()) || lp.startsWith(SpecialLinkType.CALLTO.getPrefix())) {
                                    openTelScreen(lp);
                                    adViewCallback.onLeave();
                                } else if (lp.startsWith(SpecialLinkType.MAILTO.getPrefix())) {
                                    openMailScreen(lp);
                                    adViewCallback.onLeave();
                                } else {
                                    if (showNoNetworkDialog()) {
                                        return;
                                    }
                                    launchBrowser(lp);

                                }
                            } catch (Exception e) {

                                // If handling the detected landing page throws, the original URL
                                // is opened in the browser instead.
                                if (showNoNetworkDialog()) {
                                    return;
                                }
                                launchBrowser(url);
                            }

                        }
                    });
                }

                @Override
                public void onError(final String lp) {
                    Handler handler = new Handler(getContext().getMainLooper());
                    handler.post(new Runnable() {

                        @Override
                        public void run() {

                            offlineTrackingService.trackURL(lp);
                            if (showNoNetworkDialog()) {
                                return;
                            }
                            launchBrowser(url);

                        }
                    });
                }

            });

            return true;
        }

        @Override
        public void onLoadResource(WebView view, String url) {
            LOGGER.d("load resource:" + url + "   Cache Server isRunning:" + CacheServer.getInstance().isServerRunning());

            offlineTrackingService.trackURL(url);
        }

    };

    /**
     * The host may take over opening the page; only when it declines does the default browser open
     * and the host hear that the user is leaving. While a non-modal landing page is open the host
     * is asked to pause the ad, and to resume it once the page closes. Failures are logged only.
     */
    private void launchBrowser(final String url) {
        try {
            OpenLandingPageListener.NonModalLandingPageHandlerCallback nonModalLandingPageHandlerCallback = new OpenLandingPageListener.NonModalLandingPageHandlerCallback() {
                @Override
                public void onLandingPageClosed() {
                    adViewCallback.adViewShouldResume(RichMediaView.this);
                }

                @Override
                public void onLandingPageOpened() {
                    adViewCallback.adViewShouldPause(RichMediaView.this);
                }
            };

            if (!adViewCallback.shouldInterceptLandingPageOpening(url, nonModalLandingPageHandlerCallback)) {
                startDefaultBrowser(url);
                adViewCallback.onLeave();
            }
        } catch (Exception e) {
            LOGGER.w("Failed to handle url: " + url, e);
        }
    }

    /**
     * Routes page console output to the logger, moves full-screen custom views into the video
     * player, asks the user about geolocation, and answers JavaScript dialogs without showing
     * them.
     */
    WebChromeClient mWebChromeClient = new WebChromeClient() {

        private AlertDialog geolocationPermissionPromt;

        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            String message = "js_console: " + consoleMessage.message() + ", line: " + consoleMessage.lineNumber() + ", source: " + consoleMessage.sourceId();
            if (ConsoleMessage.MessageLevel.ERROR.equals(consoleMessage.messageLevel())) {
                LOGGER.e(message);
            } else if (ConsoleMessage.MessageLevel.WARNING.equals(consoleMessage.messageLevel())) {
                LOGGER.w(message);
            } else {
                LOGGER.d(message);
            }
            return true;

        }

        @Override
        public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
            super.onShowCustomView(view, callback);
            if (view instanceof FrameLayout) {
                FrameLayout frame = (FrameLayout)view;
                if (frame.getFocusedChild() instanceof VideoView) {
                    VideoView video = (VideoView)frame.getFocusedChild();
                    frame.removeView(video);
                    MRAIDVideoPlayer player = new MRAIDVideoPlayer((ViewGroup)getParent(), video, utilityController, adConfiguration);

                    player.startVideo(ViewState.EXPANDED != viewState ? new BannerVideoPlayerCallback(callback) : new ExpandedVideoPlayerCallback(callback));

                } else {
                    View child = frame.getFocusedChild();
                    frame.removeView(child);
                    MRAIDVideoPlayer player = new MRAIDVideoPlayer((ViewGroup)getParent(), child, utilityController, adConfiguration);

                    player.startVideo(ViewState.EXPANDED != viewState ? new BannerVideoPlayerCallback(callback) : new ExpandedVideoPlayerCallback(callback));
                }
            }

        }

        @Override
        public void onGeolocationPermissionsHidePrompt() {
            if (geolocationPermissionPromt != null) {
                geolocationPermissionPromt.dismiss();
            }
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {

            AlertDialog.Builder geolocationPermissionPromtBuilder = new AlertDialog.Builder(getContext());

            geolocationPermissionPromtBuilder.setMessage(localizedTextsProvider.getText(getContext(), LocalizedTextsProvider.TextResources.TXT_LOCATION_PERMISSION_PROMPT))
                            .setPositiveButton(localizedTextsProvider.getText(getContext(), LocalizedTextsProvider.TextResources.TXT_CONFIRM), new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                    callback.invoke(origin, true, false);
                                }
                            }).setNegativeButton(localizedTextsProvider.getText(getContext(), LocalizedTextsProvider.TextResources.TXT_DONT_ALLOW), new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    callback.invoke(origin, false, false);
                                }
                            });
            geolocationPermissionPromt = geolocationPermissionPromtBuilder.create();
            geolocationPermissionPromt.show();
        }

        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            LOGGER.d("JSAlert: " + message);
            result.confirm();
            return super.onJsAlert(view, url, message, result);
        }

        @Override
        public boolean onJsBeforeUnload(WebView view, String url, String message, JsResult result) {
            LOGGER.d("JsBeforeUnload: " + message);
            result.confirm();
            return true;
        }

        @Override
        public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
            LOGGER.d("JsPrompt: " + message);
            result.cancel();
            return true;
        }

        @Override
        public void onConsoleMessage(String message, int lineNumber, String sourceID) {
            LOGGER.d("js_console: " + message + ", line: " + lineNumber + ", source: " + sourceID);
        }

        @Override
        public boolean onJsTimeout() {
            LOGGER.d("onJsTimeout ");
            return super.onJsTimeout();
        }
        
        @Override
        public View getVideoLoadingProgressView() {
        	return super.getVideoLoadingProgressView();
        }

    };

    /**
     * Used when a custom view starts playing while the ad is EXPANDED; closing or failing only
     * hides the WebView custom view and does not notify the host. The callback must be non-null,
     * which holds for its only use in onShowCustomView.
     */
    private class ExpandedVideoPlayerCallback implements MRAIDVideoPlayer.MRAIDVideoPlayerCallback {

        private WebChromeClient.CustomViewCallback callback;

        public ExpandedVideoPlayerCallback(WebChromeClient.CustomViewCallback callback) {
            this.callback = callback;
        }

        @Override
        public void onClose() {
            callback.onCustomViewHidden();
        }

        @Override
        public void onError() {
            callback.onCustomViewHidden();

        }

        @Override
        public void onStart() {

        }

    }

    /**
     * Used for banner-state video. The WebView callback may be null when playback starts from
     * playVideo; start and finish are reported to the host, and adViewCallback must be set.
     */
    private class BannerVideoPlayerCallback implements MRAIDVideoPlayer.MRAIDVideoPlayerCallback {

        private WebChromeClient.CustomViewCallback callback;

        public BannerVideoPlayerCallback(WebChromeClient.CustomViewCallback callback) {
            this.callback = callback;
        }

        @Override
        public void onClose() {
            LOGGER.d("video finished");
            if (callback != null) {
                callback.onCustomViewHidden();
            }
            adViewCallback.adViewFinishedVideoPlayback(RichMediaView.this);

        }

        @Override
        public void onError() {
            LOGGER.e("failed to play video");
            if (callback != null) {
                callback.onCustomViewHidden();
            }
            adViewCallback.adViewFinishedVideoPlayback(RichMediaView.this);

        }

        @Override
        public void onStart() {
            LOGGER.d("video playing");
            adViewCallback.adViewStartedVideoPlayback(RichMediaView.this);
        }

    }

    /**
     * Returns null when no ad is set.
     */
    @Override
    public AdAnimation getAdAnimation() {
        if (this.getAd() != null) {
            return this.getAd().getAnimation();
        }
        return null;
    }

    /**
     * 
     * @return - refresh interval, null if not set
     */
    @Override
    public Integer getRefreshInterval() {
        if (this.getAd() != null) {
            return this.getAd().getRefreshInterval();
        }
        return null;
    }

    @Override
    public AdStatus getAdStatus() {
        if (this.getAd() != null) {
            return this.getAd().getAdStatus();
        }
        return null;
    }

    /**
     * Only in DEFAULT is the construction-time container rectangle, with its latest x and y, sent
     * as the current position; other states are reported from onSizeChanged.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        JSBridgeInjectionBuilder jsBridgeInjectionBuilder = this.utilityController.getJsBridgeInjectionBuilderFactory().createJsBridgeInjectionBuilder();
        SizeUnitFactory sizeUnitFactory = SizeUnitFactory.getInstance();

        if (this.viewState == ViewState.DEFAULT) {
            jsBridgeInjectionBuilder
                            .appendCurrentPosition(sizeUnitFactory.getNewSizeUnit(containerDimensions.x, SizeUnitType.PIXEL),
                                                   sizeUnitFactory.getNewSizeUnit(containerDimensions.y, SizeUnitType.PIXEL),
                                                   sizeUnitFactory.getNewSizeUnit(containerDimensions.width, SizeUnitType.PIXEL),
                                                   sizeUnitFactory.getNewSizeUnit(containerDimensions.height, SizeUnitType.PIXEL));

            this.injectJavaScriptIntoWebView(jsBridgeInjectionBuilder.buildInjectionString());
        }

    }

    @Override
    protected void onSizeChanged(int w, int h, int oldW, int oldH) {
        super.onSizeChanged(w, h, oldW, oldH);

        JSBridgeInjectionBuilder jsBridgeInjectionBuilder = this.utilityController.getJsBridgeInjectionBuilderFactory().createJsBridgeInjectionBuilder();
        SizeUnitFactory sizeUnitFactory = SizeUnitFactory.getInstance();

        if (viewState == ViewState.EXPANDED || viewState == ViewState.RESIZED) {
            jsBridgeInjectionBuilder.appendCurrentPosition(sizeUnitFactory.getNewSizeUnit(getLeft(), SizeUnitType.PIXEL),
                                                           sizeUnitFactory.getNewSizeUnit(getTop(), SizeUnitType.PIXEL),
                                                           sizeUnitFactory.getNewSizeUnit(getLayoutParams().width, SizeUnitType.PIXEL),
                                                           sizeUnitFactory.getNewSizeUnit(getLayoutParams().height, SizeUnitType.PIXEL));
            this.injectJavaScriptIntoWebView(jsBridgeInjectionBuilder.buildInjectionString());
        }

        if (this.viewState == ViewState.DEFAULT) {
            jsBridgeInjectionBuilder
                            .appendCurrentPosition(sizeUnitFactory.getNewSizeUnit(containerDimensions.x, SizeUnitType.PIXEL),
                                                   sizeUnitFactory.getNewSizeUnit(containerDimensions.y, SizeUnitType.PIXEL),
                                                   sizeUnitFactory.getNewSizeUnit(containerDimensions.width, SizeUnitType.PIXEL),
                                                   sizeUnitFactory.getNewSizeUnit(containerDimensions.height, SizeUnitType.PIXEL));

            this.injectJavaScriptIntoWebView(jsBridgeInjectionBuilder.buildInjectionString());
        }
    }

    /**
     * Makes the default position reach the ad at most once per view, even across several
     * updateSizes calls asking for it.
     */
    private boolean defaultPositionInjected = false;

    /**
     * Takes care on update MRAID parameters in regard of the ad container parent. Parent internal x,y,width,height is
     * set and updated.
     * 
     * @param parent
     * @param injectDefaultPosition
     * @param injectCurrentPosition
     * @param injectMaxSize
     * @param injectScreenSize
     */
    private void updateSizes(ViewGroup parent, boolean injectDefaultPosition, boolean injectCurrentPosition, boolean injectMaxSize, boolean injectScreenSize) {
    	// parent must be a BaseGarvevoContainer, or the cast throws. Only x and y are taken from
    	// the parent; width and height keep the values given at construction.
    	this.container = (BaseGarvevoContainer)parent;
        containerDimensions.x = parent.getLeft();
        containerDimensions.y = parent.getTop();

        JSBridgeInjectionBuilder jsBridgeInjectionBuilder = this.utilityController.getJsBridgeInjectionBuilderFactory().createJsBridgeInjectionBuilder();
        SizeUnitFactory sizeUnitFactory = SizeUnitFactory.getInstance();

        // onAddedToParent asks for every part; the orientation listener asks only for current
        // position and screen size. All selected parts go into a single injected string.
        if (injectDefaultPosition && !defaultPositionInjected) {
            defaultPositionInjected = true;
            jsBridgeInjectionBuilder.appendDefaultPosition(sizeUnitFactory.getNewSizeUnit(containerDimensions.x, SizeUnitType.PIXEL),
                                                           sizeUnitFactory.getNewSizeUnit(containerDimensions.y, SizeUnitType.PIXEL),
                                                           sizeUnitFactory.getNewSizeUnit(containerDimensions.width, SizeUnitType.PIXEL),
                                                           sizeUnitFactory.getNewSizeUnit(containerDimensions.height, SizeUnitType.PIXEL));
        }
        if (injectCurrentPosition) {
            jsBridgeInjectionBuilder.appendCurrentPosition(sizeUnitFactory.getNewSizeUnit(containerDimensions.x, SizeUnitType.PIXEL),
                                                           sizeUnitFactory.getNewSizeUnit(containerDimensions.y, SizeUnitType.PIXEL),
                                                           sizeUnitFactory.getNewSizeUnit(containerDimensions.width, SizeUnitType.PIXEL),
                                                           sizeUnitFactory.getNewSizeUnit(containerDimensions.height, SizeUnitType.PIXEL));
        }
        if (injectMaxSize) {
            // getMaxSize supplies the size set explicitly, the content view size, or the screen
            // size, in that order.
            Controller.Dimensions maxSize = getMaxSize();
            jsBridgeInjectionBuilder.appendMaxSize(sizeUnitFactory.getNewSizeUnit(maxSize.width, SizeUnitType.PIXEL),
                                                   sizeUnitFactory.getNewSizeUnit(maxSize.height, SizeUnitType.PIXEL));
        }
        if (injectScreenSize) {
            Controller.Dimensions screenSize = getScreenSize();
            jsBridgeInjectionBuilder.appendScreenSize(sizeUnitFactory.getNewSizeUnit(screenSize.width, SizeUnitType.PIXEL),
                                                      sizeUnitFactory.getNewSizeUnit(screenSize.height, SizeUnitType.PIXEL));
        }
        

        this.injectJavaScriptIntoWebView(jsBridgeInjectionBuilder.buildInjectionString());

    }

    /**
     * Created on the first resize and then shared by MRAID, ORMMA and image-size resizes, so
     * closeResizeStrategy can undo whichever one ran.
     */
    private ResizeStrategy resizeStrategy;

    /**
     * Executes resize according to the given ad type using resize strategy
     * 
     * @param adType
     * @param resizeProperties
     */
    private void resizeWithResizeStrategy(AdType adType, ResizeProperties resizeProperties) {
        if (resizeStrategy == null) {
            resizeStrategy = new ResizeStrategy(this);
        }
        resizeStrategy.resize(adType, resizeProperties);
    }

    /**
     * Closes the current resize strategy if resized.
     * 
     * @return true if the resize was closed
     */
    private boolean closeResizeStrategy() {
        if (resizeStrategy != null && resizeStrategy.isBannerResized()) {
            resizeStrategy.closeResize();
            return true;
        }
        return false;
    }

    @Override
    public void onAddedToParent(final ViewGroup parent) {
        // set view size (given by the container)
        updateSizes(parent, true, true, true, true);

        // getAd() must be non-null here, as it is dereferenced when the debug flag is set.
        if (PersistenceClient.getFlagRepository().getDebugModeFlag() && this.getAd().getAppDebugValue() != null) {
            addView(new AdDebugOverlayView(getContext(), this.getAd()));
        }

        // API level 9 is GINGERBREAD, where setOverScrollMode first exists.
        if (Build.VERSION.SDK_INT >= 9) {
            this.setOverScrollMode(View.OVER_SCROLL_ALWAYS);
        }
        
        if (adConfiguration.getPlacementType().equals(PlacementType.INTERSTITIAL)) {
            // Builds an interstitial close area without an indicator first. For GARVEVO_SIMPLE ads,
            // buildDefaultCloseButton below removes it and adds one with an indicator. Other ad
            // types can replace it through onUseCustomCloseFired.
            buildInterstitialCloseArea(false);   
        }
        
        LOGGER.d("Ad type: " + this.ad.getAdType());
        // Runs only when image banner resizing is enabled for the configuration, the ad is of type
        // GARVEVO_SIMPLE, and this view has not resized yet.
        if (adConfiguration.isImageBannerResizeEnabled() && ad.getAdType() == AdType.GARVEVO_SIMPLE && !alreadyResizedContainer) {
            this.utilityController.getImageSize(new OnImageSizeCallback() {

                @Override
                public void onImageSize(final int width, final int height) {
                    // The cast truncates: at density 1.5 a 320 by 50 image gives 480 by 75, while
                    // at density 1.33 a 320 width gives 425.6, which becomes 425.
                    final int imageWidthOnDevice = (int)(width * density);
                    final int imageHeightOnDevice = (int)(height * density);
                    LOGGER.d("onImageSize: " + width + "x" + height + "; image size on device:" + imageWidthOnDevice + "x" + imageHeightOnDevice + "; container: " + containerDimensions.width + "x" + containerDimensions.height);

                    Handler handler = new Handler(getContext().getMainLooper());
                    handler.post(new SafeRunnable() {

                        @Override
                        public void safeRun() {
                            // Without a host callback the resize is skipped and
                            // alreadyResizedContainer stays false, so a later add can try again.
                            if (RichMediaView.this.adViewCallback != null) {
                                ResizeProperties resizeProperties = new ResizeProperties();
                                resizeProperties.setWidth(imageWidthOnDevice);
                                resizeProperties.setHeight(imageHeightOnDevice);
                                resizeProperties.setCustomClosePosition(ResizeProperties.ClosePosition.NONE);

                                resizeWithResizeStrategy(AdType.GARVEVO_SIMPLE, resizeProperties);
                                alreadyResizedContainer = true;
                            }
                        }

                    });
                }

            });
        }

        if (adConfiguration.getPlacementType().equals(PlacementType.INTERSTITIAL)) {
            if (this.ad.getAdType().equals(AdType.GARVEVO_SIMPLE)) {
                // Replaces the close area built earlier in this method with one that shows the
                // indicator; a click removes it, hides the ad and reports the dismissal.
                this.buildDefaultCloseButton((ViewGroup)getParent(),true,new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        try {
                            ViewGroup parent = (ViewGroup)getParent();
                            parent.removeView(v);
                            richMediaViewCallback.hide();
                            adViewCallback.onInterstitialDismiss(RichMediaView.this);

                        } catch (Exception e) {
                            LOGGER.e("Failed to remove close button.", e);
                        }
                    }
                });
            } else {
                // let the ORMMA ad fire its custom close event
                this.injectJavaScriptIntoWebView("ormmaview.fireUseCustomClose()");
            }
        }

    }

    /**
     * Cleared through setExpandingEnabled to make expand requests that arrive later be ignored.
     */
    private boolean expandingEnabled = true;

    /**
     * Sets the behavior for the RichMedia Ad and allowing the Expand Event to be called.
     * 
     * @param enabled
     */
    public void setExpandingEnabled(boolean enabled) {
        this.expandingEnabled = enabled;
    }

    @Override
    public void refresh(final Ad mediationConfig) {

    }

    @Override
    public void onRemovedFromAdContainer() {

    }

    /**
     * Always true, whatever the ad or view state.
     */
    @Override
    public boolean canStop() {
        return true;
    }

    @Override
    public AdType getAdType() {
        return ad == null ? null : ad.getAdType();
    }

    /**
     * The host hears of the interstitial dismissal before the close; adViewCallback must be set.
     */
    @Override
    public void dismiss() {
        this.adViewCallback.onInterstitialDismiss(this);
        this.adViewCallback.adViewDidClose(this);

    }

    /**
     * Size to apply once the current animation ends; null means onAnimationEnd leaves the layout
     * as it is.
     */
    private ViewGroup.LayoutParams afterAnimationParams;

    @Override
    protected void onAnimationEnd() {
        super.onAnimationEnd();
        if(this.afterAnimationParams != null){
            this.getLayoutParams().height = this.afterAnimationParams.height;
            this.getLayoutParams().width = this.afterAnimationParams.width;
            this.requestLayout();
        }
    }

    public void setAfterAnimationParams(ViewGroup.LayoutParams afterAnimationParams) {
        this.afterAnimationParams = afterAnimationParams;
    }
}
