/*
 * Shows an MRAID or ORMMA rich media ad in a WebView and keeps the ad's JavaScript bridge in step
 * with the native view. The constructor stores the ad and the container dimensions, registers an
 * orientation listener and runs initialize, which builds the UtilityController; its injection
 * builders produce the state, position and size scripts sent through injectJavaScriptIntoWebView.
 * loadContent starts the page, and the WebViewClient arms a load timeout; onPageFinished moves
 * viewState from LOADING to DEFAULT and reports the load. Calls from the ad arrive through
 * richMediaViewCallback, which posts resize, expand, show, hide, close and video work to the main
 * thread. Clicks and navigations all pass through overrideUrlLoading, which resolves the landing
 * page asynchronously before opening a dialer, a mail screen or a browser.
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
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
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
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.garvevo.mobilesdk.publisher.ErrorCause;
import com.garvevo.mobilesdk.publisher.bridge.JSBridgeInjectionBuilder;
import com.garvevo.mobilesdk.publisher.bridge.JSBridgeInjectionBuilderFactory;
import com.garvevo.mobilesdk.publisher.bridge.controllers.GarvevoHtmlBuilder;
import com.garvevo.mobilesdk.publisher.bridge.controllers.AssetControllerException;
import com.garvevo.mobilesdk.publisher.bridge.controllers.Controller.Dimensions;
import com.garvevo.mobilesdk.publisher.bridge.controllers.HtmlFileRepository;
import com.garvevo.mobilesdk.publisher.bridge.controllers.OnImageSizeCallback;
import com.garvevo.mobilesdk.publisher.bridge.controllers.UtilityController;
import com.garvevo.mobilesdk.publisher.bridge.js.JavaScriptLibrary;
import com.garvevo.mobilesdk.publisher.bridge.sizeunit.SizeUnitFactory;
import com.garvevo.mobilesdk.publisher.bridge.sizeunit.SizeUnitType;
import com.garvevo.mobilesdk.publisher.cache.CacheCleaner;
import com.garvevo.mobilesdk.publisher.cache.CachedResourceResolver;
import com.garvevo.mobilesdk.publisher.cache.ChainedResolver;
import com.garvevo.mobilesdk.publisher.cache.MimeTypeResolver;
import com.garvevo.mobilesdk.publisher.cache.URLResolver;
import com.garvevo.mobilesdk.publisher.configuration.BaseAdConfiguration;
import com.garvevo.mobilesdk.publisher.locale.LocalizedTextsProvider;
import com.garvevo.mobilesdk.publisher.log.SDKLogger;
import com.garvevo.mobilesdk.publisher.model.AdAnimation;
import com.garvevo.mobilesdk.publisher.model.PlacementType;
import com.garvevo.mobilesdk.publisher.model.internal.Ad;
import com.garvevo.mobilesdk.publisher.model.internal.AdStatus;
import com.garvevo.mobilesdk.publisher.model.internal.AdType;
import com.garvevo.mobilesdk.publisher.model.internal.ExpandProperties;
import com.garvevo.mobilesdk.publisher.model.internal.ResizeProperties;
import com.garvevo.mobilesdk.publisher.monitors.DeviceMonitors;
import com.garvevo.mobilesdk.publisher.monitors.OrientationChangeMonitor;
import com.garvevo.mobilesdk.publisher.persistence.DAOException;
import com.garvevo.mobilesdk.publisher.persistence.PersistenceClient;
import com.garvevo.mobilesdk.publisher.threading.SafeRunnable;
import com.garvevo.mobilesdk.publisher.view.BannerResizeBehavior;
import com.garvevo.mobilesdk.publisher.view.BannerResizeProperties;
import com.garvevo.mobilesdk.publisher.view.BaseGarvevoContainer;
import com.garvevo.mobilesdk.publisher.view.OpenLandingPageListener;
import com.garvevo.mobilesdk.publisher.view.closebutton.CloseButtonFactory;
import com.garvevo.mobilesdk.publisher.view.video.MRAIDVideoPlayer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.MessageFormat;
import java.text.ParseException;

/**
 * Web view that displays rich media (MRAID / ORMMA) ads.
 */
public class RichMediaView extends SimpleAdView implements AdView {
    /**
     * Delay in milliseconds for handlerTimer.postDelayed in onPageStarted: 60 * 1000 = 60000 ms.
     * If neither onPageFinished nor onReceivedError removes the pending WebViewTimeoutRunnable
     * within that window, it reports a failed load.
     */
    private static final int LOAD_AD_TIMEOUT = 60 * 1000;  // 60 seconds
    /**
     * Checked at the very start of the callback's expand; while false, expand requests are only
     * logged and dropped, and no error event is fired to the ad. setExpandingEnabled is the only
     * writer.
     */
    private boolean expandingEnabled = true;
    /**
     * Lets updateSizes append the default position at most once for the life of this view, so
     * later calls cannot overwrite the first value the ad received.
     */
    private boolean defaultPositionInjected = false;
    /**
     * Logger for this class.
     */
    private final static SDKLogger LOGGER = SDKLogger.getInstance(RichMediaView.class);


    /**
     * Id under which resetContents looks up the background group in the root view; resetContents
     * expects a view with this id to be present.
     */
    protected final static int BACKGROUND_ID = 101;

    /**
     * Id under which resetContents looks up the placeholder; the view found is cast to FrameLayout
     * and its parent receives this view back.
     */
    protected final static int PLACEHOLDER_ID = 100;

    /**
     * Listener for interaction with ad event callbacks
     */
    protected AdViewCallback adViewCallback;

    /**
     * Flag that is set according to current ad's click policy
     */
    private boolean clickEnabled = true;

    /**
     * The current state of the Ad View
     */
    private ViewState viewState = ViewState.LOADING;

    /**
     * Last value pushed to the ad by setViewable. The setVisibility override keeps it equal to
     * VISIBLE == visibility, so INVISIBLE and GONE both count as not viewable.
     */
    private boolean viewable = true;

    /**
     * True after setMaxSize, so getMaxSize returns the stored value without measuring. The
     * orientation listener clears it, so the next lookup measures the content view again.
     */
    private boolean maxSizeSet = false;

    /**
     * Ad configuration
     */
    private BaseAdConfiguration adConfiguration;


    /**
     * Returns null while no ad is set; otherwise it returns the ad's own animation.
     */
    @Override
    public AdAnimation getAdAnimation() {
        if (null != getAd()) {
            return getAd().getAnimation();
        }
        return null;
    }

    /**
     * Returns null while no ad is set; otherwise it returns the ad's value, which as an Integer
     * can itself be null.
     */
    @Override
    public Integer getRefreshInterval() {
        if (null != getAd()) {
            return getAd().getRefreshInterval();
        }
        return null;
    }

    /**
     * Dimensions of the container for the view.
     */
    private Dimensions containerDimensions;

    /**
     * The current Ad asset
     */
    private Ad ad;

    /**
     * The utility controller for MRAID JavaScript api
     */
    private UtilityController utilityController;

    /**
     * Taken from utilityController in setUpMRAIDBridge and exposed by
     * getJsBridgeInjectionBuilderFactory; the methods in this class ask utilityController for the
     * factory each time instead of reading this field.
     */
    private JSBridgeInjectionBuilderFactory jsBridgeInjectionBuilderFactory;

    /**
     * Used by injectJavaScriptIntoWebView to request the soft keyboard again after an injection
     * when the keyboard controller reported it visible.
     */
    private InputMethodManager inputMethodManager;

    /**
     * The ad container this view was added to.
     */
    private BaseGarvevoContainer container;

    /**
     * The view used while the ad is expanded.
     */
    private Expandable expandedView;

    /**
     * An object responsible for changing the view size according to resize parameters.
     */
    private ResizeStrategy resizeStrategy;

    /**
     * Handler that runs the load timeout.
     */
    private Handler handlerTimer = new Handler(Looper.getMainLooper());

    /**
     * The state after expand and resize
     */
    private Dimensions expandedDimensions;

    /**
     * Size that getAdSize reports while the state is RESIZED; it is only written through
     * setAfterResizeParams.
     */
    private Dimensions afterResizingParams;

    /**
     * index to add view to parent root
     */
    private int indexOfView;

    /**
     * button to close big frame
     */
    private Button closeArea;

    /**
     * The view used while the ad is resized.
     */
    private Resizable resizedView;

    /**
     * Dimensions of banner view. Max size which can be used for resize and expand
     */
    private Dimensions maxSize;

    /**
     * Set by the first onReceivedError of a load, so later errors and onPageFinished for the same
     * load are ignored. loadContent clears it before each new load.
     */
    private boolean failedToLoad = false;

    /**
     * Set after the image-size resize in onAddedToParent, so that resize runs at most once even if
     * the view is added to a parent again.
     */
    private boolean alreadyResizedContainer = false;

    /**
     * Width and height applied by onAnimationEnd once an animation completes; while null, the
     * layout is left as it is.
     */
    private ViewGroup.LayoutParams afterAnimationParams;
    

    /**
     * Constructs a new MRAID banner view
     *
     * @param context             the parent activity.
     * @param div                 dimensions of the ad container.
     * @param adConfiguration     configuration for the ad.
     * @param deviceMonitors      the monitors that are supported by the device.
     */
    public RichMediaView(Context context, Dimensions div, final BaseAdConfiguration adConfiguration,
                         final DeviceMonitors deviceMonitors, Ad ad) {
        // The steps run in order: ad must be stored before initialize, because setUpMRAIDBridge
        // reads ad.getAdType(). div is kept by reference, not copied, so updateSizes changes its x
        // and y in place. The orientation listener is registered before the view has a container;
        // it returns early in that case.
        super(context, deviceMonitors);
        this.ad = ad;
        initTouchListener();
        // Make containerDimensions accessible
        this.containerDimensions = div;
        this.adConfiguration = adConfiguration;
        deviceMonitors.getOrientationChangeMonitor().registerListener(orientationChangedListener);
        initialize();
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    private void initTouchListener() {
        // Returning true consumes the touch so the WebView never sees it. With clicks disabled
        // every touch is swallowed. With clicks enabled the view first asks for focus and returns
        // false, so normal WebView handling continues; a failed focus request is only logged.
        this.setOnTouchListener(new OnTouchListener() {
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
                // Example: clickEnabled false gives true (the event is consumed); clickEnabled
                // true gives false (the event passes on).
                return !clickEnabled;
            }
        });
    }

    @Override
    public void setClickingEnabled(boolean clickingEnabled) {
        this.clickEnabled = clickingEnabled;
    }

    @Override
    public final void setAdViewCallback(AdViewCallback adViewCallback) {
        this.adViewCallback = adViewCallback;
    }

    @Override
    public AdViewCallback getAdViewCallback() {
        return adViewCallback;
    }

    /**
     * Return dimensions of the ad container.
     *
     * @return dimensions of the ad container
     */

    public Dimensions getContainerDimensions() {
        return containerDimensions;
    }


    @Override
    public void setViewable(boolean viewable) {
        // Stores the flag, then sends a viewable-change script built by a fresh bridge builder. It
        // needs utilityController, which exists only after initialize has run.
        this.viewable = viewable;
        JSBridgeInjectionBuilderFactory jsBridgeInjectionBuilderFactory = this.utilityController.
                getJsBridgeInjectionBuilderFactory();
        JSBridgeInjectionBuilder jsBridgeInjectionBuilder = jsBridgeInjectionBuilderFactory.createJsBridgeInjectionBuilder();
        String viewableJs = jsBridgeInjectionBuilder
                .appendViewable(viewable)
                .buildInjectionString();
        injectJavaScriptIntoWebView(viewableJs);
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        // Any value other than VISIBLE reports not viewable. For example, hide sets INVISIBLE, so
        // the ad receives viewable false in addition to the HIDDEN state script.
        setViewable(VISIBLE == visibility);
    }

    public BaseAdConfiguration getAdConfiguration() {
        return adConfiguration;
    }

    /* (non-Javadoc)
     * @see com.garvevo.mobilesdk.publisher.view.internal.AdView#isViewable()
     */
    @Override
    public boolean isViewable() {
        return viewable;
    }

    @Override
    public Ad getAd() {
        return ad;
    }
    
    public void setAd(Ad ad){
        this.ad = ad;
    }

    /**
     * Initializes the web view settings, the MRAID bridge and the web clients.
     */
    @Override
    @SuppressLint("InlinedApi")
    protected void initialize() {
        super.initialize();

        // Starts with a software layer; setHardwareAccelerationEnabled can switch the layer type
        // later.
        setLayerType(LAYER_TYPE_SOFTWARE, null);
        inputMethodManager = (InputMethodManager) getContext().
                getSystemService(Context.INPUT_METHOD_SERVICE);
        if (Build.VERSION.SDK_INT < 18) {
            getSettings().setAppCacheMaxSize(0);
        }
        // The bridge is built before the clients are attached, because client callbacks such as
        // onPageFinished and onAttachedToWindow use utilityController.
        setUpMRAIDBridge();
        setWebChromeClient(mWebChromeClient);
        setWebViewClient(mWebViewClient);
    }

    /**
     * Turns both scrollbars and the scroll-container behaviour on or off together.
     */
    void setScrollbarsEnabled(boolean enabled) {
        setHorizontalScrollBarEnabled(enabled);
        setVerticalScrollBarEnabled(enabled);
        setScrollContainer(enabled);
    }

    public JSBridgeInjectionBuilderFactory getJsBridgeInjectionBuilderFactory() {
        return jsBridgeInjectionBuilderFactory;
    }

    /**
     * The controller gets the ad type, the richMediaViewCallback through which calls from the ad
     * reach this view, the context and the device monitors. It needs ad to be non-null when it
     * runs.
     */
    private void setUpMRAIDBridge() {
        utilityController = new UtilityController(
                ad.getAdType(),
                richMediaViewCallback,
                getContext(),
                monitors);
        jsBridgeInjectionBuilderFactory = utilityController.getJsBridgeInjectionBuilderFactory();
    }

    /**
     * Listeners are stopped first, then the ad's cached resources are deleted.
     */
    @Override
    public void onDestroying() {
        destroyServicesAndListeners();
        removeAdFromCache();
    }

    /**
     * Does nothing unless the ad exists and has a resources path. If the database deletion fails,
     * the failure is logged and the file cache is still deleted.
     */
    private void removeAdFromCache() {
        Log.d("CacheCleaner", "removeAdFromCache() called on RichMediaView");
        final Ad currentAd = getAd();
        if (null != currentAd && null != currentAd.getResourcesPath()) {
            Log.d("CacheCleaner", "currentAd is valid and has resources path "
                    + currentAd.getResourcesPath());
            try {
                PersistenceClient.getResourceDAO().deleteResourcesForAd(currentAd);
            } catch (DAOException e) {
                Log.d("CacheCleaner", "Failed to delete ad resources.", e);
            }
            CacheCleaner.deleteAdCache(currentAd);
        }
    }

    /**
     * Any exception, including one from a null utilityController, is swallowed so destruction
     * carries on.
     */
    private void destroyServicesAndListeners() {
        try {
            utilityController.stopAllListeners();
            if (null != monitors) {
                monitors.getOrientationChangeMonitor().removeListener(orientationChangedListener);
            }
        } catch (Exception e) {
            // ignored
        }
    }

    /**
     * The tag holds the containerHashcode stored by loadContent. Once the page has finished, the
     * generated HTML files for that hash are deleted. With no tag (loadContent never ran) nothing
     * is deleted.
     */
    private void cleanHtmlRepository() {
        final HtmlFileRepository htmlFileRepository = new HtmlFileRepository(getContext());
        Integer adHashcode = (Integer) getTag();
        if (adHashcode != null) {
            htmlFileRepository.deleteFilesForAdView(adHashcode, null);
        }
    }

    /**
     * Cacheable ads load their stored HTML URI directly; any other ad gets MRAID HTML built for
     * this container. The tag is set before loading so that cleanHtmlRepository can find the hash
     * in onPageFinished. On either failure the callback, if one is set, is told, and viewState
     * stays LOADING.
     */
    @Override
    public void loadContent(int containerHashcode) {
        failedToLoad = false;
        GarvevoHtmlBuilder garvevoHtmlBuilder = new GarvevoHtmlBuilder(
                adConfiguration,
                utilityController
        );
        try {
            String data = ad.isCacheable() ? ad.getHtmlURI() :
                    garvevoHtmlBuilder.buildMraidHtml(getContext(), ad, containerHashcode);
            this.setTag(containerHashcode);
            LOGGER.d("Load ad from: " + data);
            threadSafeLoadUrl(data);
        } catch (IOException e) {
            LOGGER.e("Failed to load ad.", e);
            if (adViewCallback != null) {
                adViewCallback.adViewDidFailLoading(this, e);
            }
        } catch (AssetControllerException e) {
            LOGGER.e("Failed to load ad.", e);
            if (adViewCallback != null) {
                adViewCallback.adViewDidFailLoading(this, e);
            }
        }
    }

    public ViewState getViewState() {
        return viewState;
    }

    /**
     * Null scripts are ignored. Keyboard visibility is read before the injection, and the keyboard
     * is requested again afterwards when it was showing.
     */
    public void injectJavaScriptIntoWebView(String str) {
        if (str != null) {
           final boolean isKeyboardVisible = utilityController.getMraidKeyboardController().isKeyboardVisible();

            LOGGER.d("Injecting javascript: " + str);
            // On API 19 and later the script is posted to the main looper and run with
            // evaluateJavascript, so this method can be called from any thread; the result is only
            // logged. Because the script runs later, the keyboard request below can happen before
            // the script executes. Older devices load a javascript: URL instead.
            if (Build.VERSION.SDK_INT >= 19) {
                final String js = str;
                Handler mainHandler = new Handler(getContext().getMainLooper());
                mainHandler.post(new SafeRunnable() {
                    @Override
                    public void safeRun() {
                        evaluateJavascript("javascript: " + js, new ValueCallback<String>() {
                            @Override
                            public void onReceiveValue(String result) {
                                LOGGER.d("Javascript returned: " + result);
                            }
                        });
                    }
                });

            } else {
                threadSafeLoadUrl("javascript: " + str);
            }
            if (isKeyboardVisible) {
                inputMethodManager.showSoftInput(this, 1);
            }
        }
    }

    /**
     * Sets maximum size of related view (webview, container, parent).
     *
     * @param maxSize - maximum size for related view.
     */
    public void setMaxSize(Dimensions maxSize) {
        // The stored size stays in force until the orientation listener clears maxSizeSet.
        this.maxSize = maxSize;
        maxSizeSet = true;
    }

    /**
     * Return size of device screen.
     *
     * @return size of device screen.
     */
    public Dimensions getScreenSize() {
        // Uses the full display metrics in pixels. x and y are left at their default values.
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(dm);
        Dimensions d = new Dimensions();
        d.width = dm.widthPixels;
        d.height = dm.heightPixels;
        return d;
    }

    /**
     * Gets maximum size of related view (webview, container, parent).
     * By default returns the size of the activity content view, or the screen size if there is none.
     */
    public Dimensions getMaxSize() {
        // A measured content-frame size is cached into maxSize, but maxSizeSet stays false, so
        // each call measures again. Before layout the content frame's width and height are 0.
        // Without a content frame the screen size is used.
        if (maxSizeSet) {
            return maxSize;
        }

        // use the size of the activity content view if available
        FrameLayout garveVoContainer = (FrameLayout) this.richMediaViewCallback.getView().getRootView().findViewById(android.R.id.content);

        if (garveVoContainer != null) { // found, set size using that
            Dimensions d = new Dimensions();
            d.width = garveVoContainer.getWidth();
            d.height = garveVoContainer.getHeight();
            maxSize = d;

            return maxSize;
        }

        return getScreenSize();
    }

    /**
     * Example: in EXPANDED it returns what setExpandedDimensions stored, in RESIZED it returns the
     * value from setAfterResizeParams, and in LOADING, DEFAULT or HIDDEN it returns
     * containerDimensions.
     */
    public Dimensions getAdSize() {
        if (viewState == ViewState.EXPANDED) {
            return expandedDimensions;
        } else if (viewState == ViewState.RESIZED) {
            return afterResizingParams;
        } else {
            return containerDimensions;
        }
    }

    /**
     * maxSizeSet is cleared at once on the caller's thread; the rest is posted to the main thread.
     * Only the current position and the screen size are re-sent, not the default position or the
     * max size. The expanded or resized view is then told the new orientation. A ResizeException
     * closes that view and fires an error event named after the operation.
     */
    private OrientationChangeMonitor.OrientationChangedListener orientationChangedListener =
            new OrientationChangeMonitor.OrientationChangedListener() {
                @Override
                public void onOrientationChanged(final int orientation) {
                    maxSizeSet = false;
                    Handler mainHandler = new Handler(getContext().getMainLooper());
                    mainHandler.post(new SafeRunnable() {
                        @Override
                        public void safeRun() {
                            if (null == container) {
                                LOGGER.w("Orientation called on view before being attached.");
                                return;
                            }
                            updateSizes(container, false, true, false, true);
                            if (viewState.equals(ViewState.EXPANDED) && null != expandedView) {
                                try {
                                    expandedView.onOrientationChanged(orientation);
                                } catch (ResizeException e) {
                                    expandedView.closeExpand();
                                    LOGGER.w("Failed to resize due to incorrect resizeParams.", e);
                                    injectJavaScriptIntoWebView(JavaScriptLibrary.getFireErrorEventJS(e.getMessage(), "expand"));
                                }
                            } else if (viewState.equals(ViewState.RESIZED) && null != resizedView) {
                                try {
                                    resizedView.onOrientationChanged(orientation);
                                } catch (ResizeException e) {
                                    resizeStrategy.closeResize();
                                    LOGGER.w("Failed to resize due to incorrect resizeParams.", e);
                                    injectJavaScriptIntoWebView(JavaScriptLibrary.getFireErrorEventJS(e.getMessage(), "resize"));
                                }
                            }
                        }
                    });
                }
            };

    void setAfterResizeParams(Dimensions afterResizingParams) {
        this.afterResizingParams = afterResizingParams;
    }

    void setViewState(ViewState viewState) {
        this.viewState = viewState;
    }

    /**
     * Method execute resize by Resize params
     *
     * @param resizeProperties resize params
     */
    private void resizeWebView(ResizeProperties resizeProperties) {
        resizeWithResizeStrategy(AdType.MRAID, resizeProperties);
    }

    /**
     * MRAID ads get an ExpandedMRAID2View, using the overload that takes after-animation params
     * only when those are non-null; ORMMA ads get an ExpandedORMMAView. Any other type leaves
     * expandedView unchanged. A ResizeException becomes an "expand" error event for the ad instead
     * of propagating.
     */
    private void expandWebView(Dimensions dimensions, ExpandProperties resizeProperties, AdType type, ViewGroup.LayoutParams afterAnimationParams) {
        try {
            switch (type) {
                case MRAID:
                    if (afterAnimationParams != null) {
                        expandedView = ExpandedMRAID2View.expand(this, resizeProperties, afterAnimationParams);
                    } else {
                        expandedView = ExpandedMRAID2View.expand(this, resizeProperties);
                    }
                    break;
                case ORMMA:
                    expandedView = ExpandedORMMAView.expand(this, resizeProperties);
                    break;
                default:
                //just there is no any case to get here
            }
        } catch (ResizeException e) {
            LOGGER.w("Failed to expand due to incorrect resizeParams.", e);
            injectJavaScriptIntoWebView(JavaScriptLibrary.getFireErrorEventJS(e.getMessage(), "expand"));
        }
    }

    /**
     * A new Dimensions object is created each time, so a value returned earlier by getAdSize is
     * not changed.
     */
    void setExpandedDimensions(int x, int y, int width, int height) {
        expandedDimensions = new Dimensions();
        expandedDimensions.x = x;
        expandedDimensions.y = y;
        expandedDimensions.width = width;
        expandedDimensions.height = height;
    }

    /**
     * Reads the current containerDimensions. updateSizes overwrites x and y from the container's
     * left and top, so this returns the last recorded offset, not necessarily the constructor
     * value.
     */
    int getInitialContainerOffsetX() {
        return containerDimensions.x;
    }

    /**
     * Like the x offset, this is the container's top as last recorded by updateSizes.
     */
    int getInitialContainerOffsetY() {
        return containerDimensions.y;
    }

    /**
     * Width is never changed by updateSizes, so this keeps the value from the constructor's div.
     */
    int getInitialContainerWidth() {
        return containerDimensions.width;
    }

    int getInitialContainerHeight() {
        return containerDimensions.height;
    }

    /**
     * Any earlier close area is removed first, so the parent holds at most one from this view; a
     * failed removal is ignored. isUseCustomClose chooses between the factory's close button and
     * its close area. The new view gets the listener and is added last, so it sits above the
     * parent's existing children.
     */
    private void buildDefaultCloseButton(ViewGroup parent, boolean isUseCustomClose, OnClickListener onClickListener) {
        if (closeArea != null) {
            try {
                parent.removeView(closeArea);
            } catch (Exception e) {
            }
        }

        final CloseButtonFactory closeButtonFactory = new CloseButtonFactory(adConfiguration.getCloseButtonConfiguration());

        if (isUseCustomClose) {
            closeArea = closeButtonFactory.getTopRightCloseButtonWithMargins(getContext());
        } else {
            closeArea = closeButtonFactory.getTopRightCloseAreaWithMargins(getContext());
        }
        closeArea.setOnClickListener(onClickListener);
        parent.addView(closeArea);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    /**
     * Gives the view a RelativeLayout size of originalWidth by originalHeight, centred in its
     * parent, and makes it visible, which also sends viewable true to the ad.
     */
    void resetLayout(int originalWidth, int originalHeight) {
        final RelativeLayout.LayoutParams relativeLayoutParams = new RelativeLayout.LayoutParams(originalWidth, originalHeight);
        relativeLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
        setLayoutParams(relativeLayoutParams);
        setVisibility(VISIBLE);
        requestLayout();
    }

    /**
     * This view leaves the background before being added to the placeholder's parent, since an
     * Android view may have only one parent. It is reinserted at indexOfView, which takes the slot
     * the placeholder occupied, and the placeholder is then removed.
     */
    public void resetContents(int originalWidth, int originalHeight) {
        FrameLayout parentRootView = (FrameLayout) getRootView().findViewById(android.R.id.content);
        ViewGroup placeHolder = (FrameLayout) getRootView().findViewById(PLACEHOLDER_ID);
        ViewGroup background = (ViewGroup) getRootView().findViewById(BACKGROUND_ID);
        ViewGroup placeHolderParent = (ViewGroup) placeHolder.getParent();
        background.removeView(this);
        parentRootView.removeView(background);
        resetLayout(originalWidth, originalHeight);
        placeHolderParent.addView(this, indexOfView);
        placeHolderParent.removeView(placeHolder);
        placeHolderParent.invalidate();
    }

    /**
     * Closes the resized or expanded view according to the state; in DEFAULT, HIDDEN or LOADING it
     * only reports. adViewDidClose is always called, so adViewCallback must be set.
     */
    public void close() {
        if (viewState == ViewState.RESIZED) {
            closeResized();
        } else if (viewState == ViewState.EXPANDED) {
            closeExpanded();
        }
        LOGGER.d("was closed.");
        adViewCallback.adViewDidClose(this);
    }

    private void closeExpanded() {
        expandedView.closeExpand();
    }

    /**
     * The resize strategy closes first; closeResizeStrategy also clears resizedView.
     */
    private void closeResized() {
        closeResizeStrategy();
        if (resizedView != null) {
            resizedView.closeResize();
        }
    }

    /**
     * Listener which communicates with custom MRAID container -
     * banners, interstitials, and expanded view.
     */
    private RichMediaViewCallback richMediaViewCallback = new RichMediaViewCallback() {
        @Override
        public void onError(String error) {
            LOGGER.e(error);
        }

        @Override
        public void addJavascriptInterface(Object object, String name) {
            LOGGER.d("addJavascriptInterface called with interfaceName: " + name);
            RichMediaView.this.addJavascriptInterface(object, name);
        }

        @Override
        public void injectJavaScript(String js) {
            LOGGER.d("injectJavaScript called; js: " + js);
            injectJavaScriptIntoWebView(js);
        }

        /**
         * Returns current view state.
         * Possible values:
         * <ul>
         * <li>loading</li>
         * <li>default</li>
         * <li>resized</li>
         * <li>expanded</li>
         * <li>hidden</li>
         * </ul>
         */
        @Override
        public String getViewState() {
            LOGGER.d("getViewState called");
            return RichMediaView.this.getViewState().toString().toLowerCase();
        }

        /**
         * Returns current view visibility.
         *
         * @return true if MRAID view is visible, otherwise - false
         */
        @Override
        public boolean isRichMediaViewVisible() {
            LOGGER.d("isMRAIDViewVisible called");
            return RichMediaView.this.getVisibility() == View.VISIBLE;
        }

        @Override
        public View getView() {
            return RichMediaView.this;
        }

        /**
         * This method is used for mraid ad types.
         *
         * @param resizeProperties resize properties
         */
        @Override
        public void resizeMRAID2(final ResizeProperties resizeProperties) {
            // Interstitials ignore resize without any error event. Null or invalid properties fire
            // an error event. DEFAULT and RESIZED post the resize to the main thread, where any
            // exception is logged and the resize is closed. EXPANDED fires an error. LOADING and
            // HIDDEN fall through to default and do nothing.
            if (adConfiguration.getPlacementType().equals(PlacementType.INTERSTITIAL)) { // Resize is not allowed in Interstitials
                return;
            }

            if (resizeProperties != null && resizeProperties.isValidForResize()) {
                LOGGER.d("resize [mraid]: " + resizeProperties.toString());
                switch (viewState) {
                    case RESIZED:
                    case DEFAULT:
                        Handler mainHandler = new Handler(getContext().getMainLooper());
                        mainHandler.post(new SafeRunnable() {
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
                    case EXPANDED:
                        injectJavaScriptIntoWebView(JavaScriptLibrary.getFireErrorEventJS("Resize is not allowed while expanded.", "resize"));
                        break;
                    default:
                        //just there is no any case to get here
                }

            } else {
                injectJavaScriptIntoWebView(JavaScriptLibrary.getFireErrorEventJS("Resize properties are missing or incomplete.", "resize"));
                return;
            }

        }

        @Override
        public void resizeORMMA(final int width, final int height) {
            if (adConfiguration.getPlacementType().equals(PlacementType.INTERSTITIAL)) { // Resize is not allowed in Interstitials
                return;
            }
            LOGGER.d("resize [ormmma] called; w: " + width + ", h: " + height);
            // Only EXPANDED and DEFAULT are accepted; RESIZED, LOADING and HIDDEN are ignored
            // silently. The properties carry no close position. viewState is read again inside the
            // posted runnable, so the state at run time decides whether an expanded view is closed
            // before resizing.
            switch (viewState) {
                case EXPANDED:
                case DEFAULT:
                    Handler mainHandler = new Handler(getContext().getMainLooper());
                    mainHandler.post(new SafeRunnable() {
                        @Override
                        public void safeRun() {
                            final ResizeProperties resizeProperties = new ResizeProperties();
                            resizeProperties.setCustomClosePosition(ResizeProperties.ClosePosition.NONE);
                            resizeProperties.setWidth(width);
                            resizeProperties.setHeight(height);
                            if (viewState.equals(ViewState.EXPANDED) && null != expandedView) {
                                expandedView.closeExpand();
                                resizeWithResizeStrategy(AdType.ORMMA, resizeProperties);
                            } else {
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
                    //just there is no any case to get here
            }

        }

        /**
         * Sets current state of MRAID container view to "visible".
         */
        @Override
        public void show() {
            LOGGER.d("show called");
            // The state becomes DEFAULT synchronously, before the post, so a second show arriving
            // before the runnable runs gets the error event instead. setVisibility(VISIBLE) also
            // sends viewable true, followed by the DEFAULT state script.
            if (viewState.equals(ViewState.HIDDEN)) {
                viewState = ViewState.DEFAULT;
                Handler mainHandler = new Handler(getContext().getMainLooper());
                mainHandler.post(new SafeRunnable() {
                    @Override
                    public void safeRun() {
                        setVisibility(VISIBLE);
                        JSBridgeInjectionBuilderFactory jsBridgeInjectionBuilderFactory = utilityController.getJsBridgeInjectionBuilderFactory();
                        JSBridgeInjectionBuilder jsBridgeInjectionBuilder = jsBridgeInjectionBuilderFactory.createJsBridgeInjectionBuilder();
                        String javaScript = jsBridgeInjectionBuilder
                                .appendState(ViewState.DEFAULT)
                                .buildInjectionString();
                        injectJavaScript(javaScript);
                        if (null != adViewCallback) {
                            adViewCallback.adViewDidShow(RichMediaView.this);
                        }
                    }
                });
            } else {
                injectJavaScriptIntoWebView(JavaScriptLibrary.getFireErrorEventJS("Can't call show from " + viewState.name() + " state.", "show"));
            }
        }

        /**
         * Scales up MRAID container view.
         * Current state of MRAID container view is changed to {@link ViewState#EXPANDED}.
         *
         * @param div   dimensions of the ad
         * @param url   URL of the content to show expanded, or an invalid URL to expand the current content
         * @param props expand properties
         * @param type  ad type
         */
        @Override
        public void expand(final Dimensions div, final String url, final ExpandProperties props, final AdType type) {
            // Checks run in this order: interstitial, expanding disabled, then state. LOADING and
            // HIDDEN fire an error event. EXPANDED is only logged, with no event. props must be
            // non-null, because it is logged before these checks.
            if (adConfiguration.getPlacementType().equals(PlacementType.INTERSTITIAL)) { // Expand is not allowed in Interstitials
                return;
            }
            if (!expandingEnabled) {
                LOGGER.d("Expand called too late. " +
                        "Ignoring.");
                return;
            }
            LOGGER.d("expand called; dim: " + props.toString() + ", url: " + url);
            if (!ViewState.DEFAULT.equals(viewState) && !ViewState.RESIZED.equals(viewState) && !ViewState.EXPANDED.equals(viewState)) {
                injectJavaScriptIntoWebView(JavaScriptLibrary.getFireErrorEventJS("Can't call expand from " + viewState.name() + " state.", "expand"));
                return;
            }

            if (ViewState.EXPANDED.equals(viewState)) {
                LOGGER.w("Warning: the ORMMA and MRAID expand() method can not be called while the ad-container is in the EXPANDED state! This is incorrect behavior from the part of the Ad.");
                return;
            }

            final Handler mainHandler = new Handler(getContext().getMainLooper());

            mainHandler.post(new SafeRunnable() {
                @Override
                public void safeRun() {
                    // Evaluated on the main thread just before expanding. Any expanded frame
                    // already in the content root, from any ad, blocks this one.
                    if (isThereOtherExpandedView()) {
                        injectJavaScriptIntoWebView(JavaScriptLibrary.getFireErrorEventJS("Can't execute expand since other ad is expanded", "expand"));
                        LOGGER.w("Expand operation was not executed since other ad is already in expanded state on the screen.");
                        return;
                    }
                    ViewGroup.LayoutParams afterAnimationParams = null;
                    // A resized ad is closed first, so expand always starts from the default
                    // layout.
                    if (ViewState.RESIZED.equals(viewState)) {
                        closeResized();
                    }
                    // A valid URL opens that content in a separate expanded web view. Anything
                    // else expands this view according to the ad type, here always with null
                    // after-animation params.
                    if (URLUtil.isValidUrl(url)) {
                        expandedView = ExpandedWebView.expand(url, RichMediaView.this, props);
                    } else {
                        expandWebView(div, props, type, afterAnimationParams);
                    }
                }

            });
        }

        /**
         * Launches the device's default web browser with the given URL.
         *
         * @param url URL to be opened in external browser.
         */
        @Override
        public void open(String url) {
            // The URL is tracked before the network check, so it is tracked even when the
            // no-network dialog is shown and no browser opens.
            LOGGER.d("open called; url: " + url);
            offlineTrackingService.trackURL(url);
            if (showNoNetworkDialog()) {
                return;
            }
            launchBrowser(url);
        }

        @Override
        public void close() {
            LOGGER.d("close called");
            Handler mainHandler = new Handler(getContext().getMainLooper());
            mainHandler.post(new SafeRunnable() {
                @Override
                public void safeRun() {
                    // The state is read when the runnable runs. For DEFAULT, an interstitial is
                    // dismissed (notify, close, destroy) while a banner is only hidden. HIDDEN and
                    // LOADING do nothing.
                    switch (viewState) {
                        case RESIZED:
                            closeResized();
                            break;
                        case EXPANDED:
                            closeExpanded();
                            break;
                        case HIDDEN:
                            break;
                        case LOADING:
                            break;
                        case DEFAULT:
                            if (adConfiguration.getPlacementType().equals(PlacementType.INTERSTITIAL)) {
                                dismiss();
                            } else {
                                hide();
                            }
                            break;
                        default:
                            //just there is no any case to get here
                    }
                }

            });
        }

        /**
         * Sets current state of MRAID container view to "hidden".
         */
        @Override
        public void hide() {
            LOGGER.d("hide called");
            // Only DEFAULT can be hidden. The state changes synchronously so a repeated hide is
            // rejected. INVISIBLE also sends viewable false through setVisibility.
            if (viewState.equals(ViewState.DEFAULT)) {
                viewState = ViewState.HIDDEN;
                Handler mainHandler = new Handler(getContext().getMainLooper());
                mainHandler.post(new SafeRunnable() {
                    @Override
                    public void safeRun() {
                        setVisibility(INVISIBLE);
                        JSBridgeInjectionBuilderFactory jsBridgeInjectionBuilderFactory = utilityController.getJsBridgeInjectionBuilderFactory();
                        JSBridgeInjectionBuilder jsBridgeInjectionBuilder = jsBridgeInjectionBuilderFactory.createJsBridgeInjectionBuilder();
                        String javaScript = jsBridgeInjectionBuilder
                                .appendState(ViewState.HIDDEN)
                                .buildInjectionString();
                        injectJavaScriptIntoWebView(javaScript);
                        if (null != adViewCallback) {
                            adViewCallback.adViewDidHide(RichMediaView.this);
                        }
                    }
                });
            } else {
                injectJavaScriptIntoWebView(JavaScriptLibrary.getFireErrorEventJS("Can't call hide from " + viewState.name() + " state.", "hide"));
            }
        }

        @Override
        public void playVideo(final String url, final MRAIDVideoPlayer.VideoPlaybackProperties videoPlaybackProperties) {
            // The player is placed in this view's parent, so the view must have a ViewGroup
            // parent. No custom-view callback exists here, so BannerVideoPlayerCallback only
            // notifies adViewCallback of start and finish.
            Handler mHandler = new Handler(getContext().getMainLooper());
            mHandler.post(new SafeRunnable() {
                @Override
                public void safeRun() {
                    final MRAIDVideoPlayer videoPlayer = new MRAIDVideoPlayer((ViewGroup) getParent(), url, adConfiguration);
                    videoPlayer.setVideoPlaybackProperties(videoPlaybackProperties);
                    videoPlayer.startVideo(new BannerVideoPlayerCallback(null));
                }
            });
        }

        @Override
        public void onUseCustomCloseFired(final boolean isUseCustomClose) {
            // The flag is inverted before being passed on. Example: true leads to
            // buildInterstitialCloseArea(false), which leads to buildDefaultCloseButton(parent,
            // false, …), so the factory's close area variant is built.
            LOGGER.d("onUseCustomCloseFired: " + isUseCustomClose);
            Handler mHandler = new Handler(getContext().getMainLooper());
            mHandler.post(new SafeRunnable() {
                @Override
                public void safeRun() {
                    buildInterstitialCloseArea(!isUseCustomClose);
                }
            });
        }
    };

    /**
     * On click the clicked view is removed, then dismiss runs (on the main thread it notifies,
     * closes and destroys), then hide. Any exception along the way is logged.
     */
    private void buildInterstitialCloseArea(boolean isUseCustomClose) {
        buildDefaultCloseButton((ViewGroup) getParent(), isUseCustomClose, new OnClickListener() {

            @Override
            public void onClick(View view) {
                try {
                    ViewGroup parentView = (ViewGroup) getParent();
                    parentView.removeView(view);
                    dismiss();
                    richMediaViewCallback.hide();
                } catch (Exception e) {
                    LOGGER.e("Failed to remove close button.", e);
                }
            }
        });
    }

    /**
     * Listener for the Web View.
     */
    WebViewClient mWebViewClient = new WebViewClient() {

        // The single pending load timeout. onPageStarted replaces it, and onReceivedError and
        // onPageFinished cancel it and set it to null.
        private WebViewTimeoutRunnable webViewTimeoutRunnable;

        // Keeps the WebView and the URL that started loading, so the timeout report names the page
        // that never finished.
        class WebViewTimeoutRunnable implements Runnable {

            private WebView webView;
            private String url;

            WebViewTimeoutRunnable(WebView webView, String url) {
                this.webView = webView;
                this.url = url;
            }

            @Override
            public void run() {
                LOGGER.d("timer - timeout - notifying controller.");
                adViewCallback.adViewDidFailLoading(webView, new Exception("Failed to load ad with url: " + url));
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String
                description, String failingUrl) {

            // Only the first error of a load is reported. Cancelling the timer here stops a second
            // failure report from the timeout.
            if (failedToLoad) {
                return;
            }

            LOGGER.d("Loading error: " + description + " for url: " + failingUrl);
            failedToLoad = true;
            super.onReceivedError(view, errorCode, description, failingUrl);
            handlerTimer.removeCallbacks(webViewTimeoutRunnable);
            webViewTimeoutRunnable = null;
            if (adViewCallback != null) {
                adViewCallback.adViewDidFailLoading(view, new Exception(description + " ErrorCode:" + errorCode));
            }
        }

        @Override
        public void onPageStarted(final WebView view, final String url, Bitmap favicon) {
            LOGGER.d("timer started");
            // Every page start, including later navigations in the same view, cancels the old
            // timeout and restarts the 60-second window. failedToLoad is not reset here.
            handlerTimer.removeCallbacks(webViewTimeoutRunnable);
            webViewTimeoutRunnable = new WebViewTimeoutRunnable(view, url);
            handlerTimer.postDelayed(webViewTimeoutRunnable, LOAD_AD_TIMEOUT);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // After a reported error the rest of the load is ignored, so the state stays LOADING
            // and adViewDidLoad is never sent.
            if (failedToLoad) {
                return;
            }
            LOGGER.d("onPageFinished");
            // Steps in order: cancel the timeout, delete the generated HTML files, set DEFAULT,
            // initialise the controller with the screen density and container size, send the
            // placement type, track the view event, and finally tell the host. Setting DEFAULT
            // first means anything queried during init and the load callback sees DEFAULT.
            handlerTimer.removeCallbacks(webViewTimeoutRunnable);
            webViewTimeoutRunnable = null;
            cleanHtmlRepository();
            viewState = ViewState.DEFAULT;
            utilityController.init(getScreenDensity(), containerDimensions, RichMediaView.this);
            injectJavaScriptIntoWebView("mraid.setPlacementType('" + adConfiguration.getPlacementType().getJsValue() + "')");
            reportAdCount();
            if (adViewCallback != null) {
                adViewCallback.adViewDidLoad(RichMediaView.this);
            }

        }

        // The view event URL is passed on once for each finished page; an ad without one is
        // skipped.
        private void reportAdCount() {
            String viewEvent = ad.getViewEvent();

            if (viewEvent != null) {
                offlineTrackingService.trackOrReportURL(getContext(), viewEvent);
            }
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            try {
                // Returning null lets the WebView fetch the URL itself, so non-cacheable ads never
                // use local files.
                if (!ad.isCacheable()) {
                    return null;
                }
                LOGGER.d("shouldInterceptRequest: " + url);
                // the interception only works on ads for which the resources were downloaded.
                URLResolver resolver = ad != null && ad.isCacheable() ?
                        new ChainedResolver(URLResolver.LOCALHOST_RESOLVER, new CachedResourceResolver(ad)) :
                        new ChainedResolver(URLResolver.LOCALHOST_RESOLVER);
                // The resolvers are tried in chain order, localhost first, then the ad's cached
                // resources. A null result falls back to a normal WebView fetch.
                String resolvedURL = resolver.resolveURL(url);
                if (resolvedURL == null) {
                    return null;
                }
                File fileResource = new File(resolvedURL);
                LOGGER.d("resolved url to " + resolvedURL + ", file exists: " + fileResource.exists());
                try {
                    // The opened stream is handed to the WebView with a MIME type taken from the
                    // resolved path and UTF-8 encoding. A missing file gives null, so the WebView
                    // fetches the URL normally.
                    FileInputStream fis = new FileInputStream(fileResource);
                    String mime = MimeTypeResolver.resolveMimeType(resolvedURL);
                    WebResourceResponse webResourceResponse = new WebResourceResponse(mime, "UTF-8", fis);
                    return webResourceResponse;
                } catch (FileNotFoundException e) {
                    LOGGER.e("could not resolve url: " + url, e);
                    return null;
                }
            } catch (Exception e) {
                LOGGER.e("Failed to load cached resource.", e);
                return null;
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // overrideUrlLoading always returns true, so the WebView never navigates on its own;
            // every link goes through landing page detection.
            return overrideUrlLoading(url);
        }

        @Override
        public void onLoadResource(WebView view, String url) {
            // Each loaded resource URL is passed to the tracking service, which decides what to
            // record.
            offlineTrackingService.trackURL(url);
        }
    };

    /**
     * The host may take over through shouldInterceptLandingPageOpening. When it returns true it
     * owns the landing page and uses the callback to pause and resume the ad. Otherwise the
     * default browser opens and onLeave is reported. Any exception, for example with no
     * adViewCallback set, is logged.
     */
    private void launchBrowser(String url) {
        try {
            final OpenLandingPageListener.NonModalLandingPageHandlerCallback callback = new OpenLandingPageListener.NonModalLandingPageHandlerCallback() {
                @Override
                public void onLandingPageClosed() {
                    adViewCallback.adViewShouldResume(RichMediaView.this);
                }

                @Override
                public void onLandingPageOpened() {
                    adViewCallback.adViewShouldPause(RichMediaView.this);
                }
            };
            if (!adViewCallback.shouldInterceptLandingPageOpening(url, callback)) {
                ExternalApplications.startDefaultBrowser(getContext(), url);
                adViewCallback.onLeave();
            }
        } catch (Exception e) {
            LOGGER.w("Failed to handle url: " + url, e);
        }
    }

    /**
     * WebChromeClient listener.
     */
    WebChromeClient mWebChromeClient = new WebChromeClient() {
        // The latest prompt, kept so onGeolocationPermissionsHidePrompt can dismiss it; each new
        // prompt replaces the reference.
        private AlertDialog geolocationPermissionPromt;

        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            String cm = "js_console: " + consoleMessage.message()
                    + ", line: " + consoleMessage.lineNumber()
                    + ", source: " + consoleMessage.sourceId();

            // Console output is routed by level: ERROR to error, WARNING to warning, everything
            // else to debug. Returning true marks the message as handled.
            if (ConsoleMessage.MessageLevel.ERROR.equals(consoleMessage.messageLevel())) {
                LOGGER.e(cm);
            } else if (ConsoleMessage.MessageLevel.WARNING.equals(consoleMessage.messageLevel())) {
                LOGGER.w(cm);
            } else {
                LOGGER.d(cm);
            }
            return true;
        }


        @Override
        public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
            super.onShowCustomView(view, callback);
            // Only FrameLayout custom views are taken over. Their focused child is detached and
            // handed to an MRAIDVideoPlayer in this view's parent. Both branches differ only in
            // the player constructor used for a VideoView or for another view.
            if (view instanceof FrameLayout) {
                FrameLayout frame = (FrameLayout) view;
                if (frame.getFocusedChild() instanceof VideoView) {
                    VideoView video = (VideoView) frame.getFocusedChild();
                    frame.removeView(video);
                    MRAIDVideoPlayer videoPlayer = new MRAIDVideoPlayer((ViewGroup) RichMediaView.this.getParent(), video, adConfiguration);
                    MRAIDVideoPlayer.MRAIDVideoPlayerCallback videoPlayerCallback;
                    // A banner or resized ad gets callbacks that also notify adViewCallback; an
                    // expanded ad gets one that only hides the custom view.
                    if (ViewState.EXPANDED != viewState) {
                        videoPlayerCallback = new BannerVideoPlayerCallback(callback);
                    } else {
                        videoPlayerCallback = new ExpandedVideoPlayerCallback(callback);
                    }
                    videoPlayer.startVideo(videoPlayerCallback);
                } else {
                    View focusedView = frame.getFocusedChild();
                    frame.removeView(focusedView);
                    MRAIDVideoPlayer videoPlayer = new MRAIDVideoPlayer((ViewGroup) RichMediaView.this.getParent(), focusedView, adConfiguration);
                    MRAIDVideoPlayer.MRAIDVideoPlayerCallback videoPlayerCallback;
                    if (ViewState.EXPANDED != viewState) {
                        videoPlayerCallback = new BannerVideoPlayerCallback(callback);
                    } else {
                        videoPlayerCallback = new ExpandedVideoPlayerCallback(callback);
                    }
                    videoPlayer.startVideo(videoPlayerCallback);
                }
            }
        }

        @Override
        public void onGeolocationPermissionsHidePrompt() {
            if (geolocationPermissionPromt != null) {
                geolocationPermissionPromt.dismiss();
            }
        }

        // The answer is passed to the WebView callback with retain set to false, so the choice is
        // not remembered and the next request prompts again.
        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {

            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setMessage(localizedTextsProvider.getText(getContext(), LocalizedTextsProvider.TextResources.TXT_LOCATION_PERMISSION_PROMPT))
                    .setPositiveButton(localizedTextsProvider.getText(getContext(), LocalizedTextsProvider.TextResources.TXT_CONFIRM), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            callback.invoke(origin, true, false);
                        }
                    })
                    .setNegativeButton(localizedTextsProvider.getText(getContext(), LocalizedTextsProvider.TextResources.TXT_DONT_ALLOW), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            callback.invoke(origin, false, false);
                        }
                    });

            geolocationPermissionPromt = builder.create();
            geolocationPermissionPromt.show();
        }

        @Override
        public boolean onJsAlert(WebView view, String url, final String message, JsResult result) {
            LOGGER.d("JSAlert: " + message);
            // Alerts are confirmed at once without any UI; returning true stops the WebView from
            // showing its own dialog.
            result.confirm();
            return true;
        }

        @Override
        public boolean onJsBeforeUnload(WebView view, String url, final String message, final JsResult result) {
            LOGGER.d("JsBeforeUnload: " + message);
            // Confirming lets the page unload without asking the user.
            result.confirm();
            return true;
        }

        @Override
        public boolean onJsPrompt(WebView view, String url, final String message, String defaultValue, JsPromptResult result) {
            LOGGER.d("JsPrompt: " + message);
            // Cancelling makes the page's prompt() receive null, without any UI.
            result.cancel();
            return true;
        }

        // The older console overload logs every message at debug level.
        @Override
        public void onConsoleMessage(String message, int lineNumber, String sourceID) {
            LOGGER.d("js_console: " + message + ", line: " + lineNumber
                    + ", source: " + sourceID);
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
     * Used for video started from an expanded ad. Start is ignored; close and error both only hide
     * the WebView's custom view, so the callback must be non-null.
     */
    private class ExpandedVideoPlayerCallback implements MRAIDVideoPlayer.MRAIDVideoPlayerCallback {

        private WebChromeClient.CustomViewCallback callback;

        public ExpandedVideoPlayerCallback(WebChromeClient.CustomViewCallback callback) {
            this.callback = callback;
        }

        @Override
        public void onStart() {
        }

        @Override
        public void onClose() {
            callback.onCustomViewHidden();
        }

        @Override
        public void onError() {
            callback.onCustomViewHidden();
        }

    }

    /**
     * Used for banner video. The WebView callback may be null (playVideo passes null), so it is
     * checked. Both close and error report finished playback to adViewCallback.
     */
    private class BannerVideoPlayerCallback implements MRAIDVideoPlayer.MRAIDVideoPlayerCallback {

        private WebChromeClient.CustomViewCallback callback;

        public BannerVideoPlayerCallback(WebChromeClient.CustomViewCallback callback) {
            this.callback = callback;
        }

        @Override
        public void onStart() {
            LOGGER.d("video playing");
            adViewCallback.adViewStartedVideoPlayback(RichMediaView.this);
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

    }

    @Override
    public AdStatus getAdStatus() {
        // Returns null while no ad is set.
        return null != getAd() ? getAd().getAdStatus() : null;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        final JSBridgeInjectionBuilderFactory jsBridgeInjectionBuilderFactory = utilityController.getJsBridgeInjectionBuilderFactory();
        JSBridgeInjectionBuilder jsBridgeBuilder = jsBridgeInjectionBuilderFactory.createJsBridgeInjectionBuilder();
        SizeUnitFactory sizeUnitFactory = SizeUnitFactory.getInstance();

        // Only DEFAULT sends a position on attach, taken from containerDimensions in pixels. In
        // LOADING nothing is sent, because the page has not finished.
        if (viewState == ViewState.DEFAULT) {
            jsBridgeBuilder.appendCurrentPosition(
                    sizeUnitFactory.getNewSizeUnit(containerDimensions.x, SizeUnitType.PIXEL),
                    sizeUnitFactory.getNewSizeUnit(containerDimensions.y, SizeUnitType.PIXEL),
                    sizeUnitFactory.getNewSizeUnit(containerDimensions.width, SizeUnitType.PIXEL),
                    sizeUnitFactory.getNewSizeUnit(containerDimensions.height, SizeUnitType.PIXEL));
            injectJavaScriptIntoWebView(jsBridgeBuilder.buildInjectionString());
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int ow, int oh) {
        // The destroyed check comes first, so a destroyed view never reaches the controller.
        if (isDestroyed) {
            return;
        }
        super.onSizeChanged(w, h, ow, oh);
        final JSBridgeInjectionBuilderFactory jsBridgeInjectionBuilderFactory = utilityController.getJsBridgeInjectionBuilderFactory();
        JSBridgeInjectionBuilder jsBridgeBuilder = jsBridgeInjectionBuilderFactory.createJsBridgeInjectionBuilder();
        SizeUnitFactory sizeUnitFactory = SizeUnitFactory.getInstance();


        // EXPANDED and RESIZED report the view's left and top and its layout-params width and
        // height, not the new w and h. Example: resized to 300 by 250 at left 10, top 20, the ad
        // receives a current position of 10, 20, 300, 250 in pixels.
        if (viewState == ViewState.EXPANDED || viewState == ViewState.RESIZED) {
            jsBridgeBuilder.appendCurrentPosition(
                    sizeUnitFactory.getNewSizeUnit(getLeft(), SizeUnitType.PIXEL),
                    sizeUnitFactory.getNewSizeUnit(getTop(), SizeUnitType.PIXEL),
                    sizeUnitFactory.getNewSizeUnit(getLayoutParams().width, SizeUnitType.PIXEL),
                    sizeUnitFactory.getNewSizeUnit(getLayoutParams().height, SizeUnitType.PIXEL));
            injectJavaScriptIntoWebView(jsBridgeBuilder.buildInjectionString());
        }


        // DEFAULT reports the container's recorded dimensions whatever w and h are. LOADING and
        // HIDDEN send nothing.
        if (viewState == ViewState.DEFAULT) {
            jsBridgeBuilder.appendCurrentPosition(
                    sizeUnitFactory.getNewSizeUnit(containerDimensions.x, SizeUnitType.PIXEL),
                    sizeUnitFactory.getNewSizeUnit(containerDimensions.y, SizeUnitType.PIXEL),
                    sizeUnitFactory.getNewSizeUnit(containerDimensions.width, SizeUnitType.PIXEL),
                    sizeUnitFactory.getNewSizeUnit(containerDimensions.height, SizeUnitType.PIXEL));
            injectJavaScriptIntoWebView(jsBridgeBuilder.buildInjectionString());
        }
    }

    BannerResizeBehavior notifyWillResize(BannerResizeProperties properties) {
        // The host decides how the banner resize is handled; adViewCallback must be set.
        return adViewCallback.adViewWillResize(this, properties);
    }

    void notifyDidResize(BannerResizeProperties properties) {
        adViewCallback.adViewDidResize(this, properties);
    }

    @Override
    public void onContainerPositionChanged(int x, int y, int width, int height) {
        JSBridgeInjectionBuilder jsBridgeBuilder = utilityController.getJsBridgeInjectionBuilderFactory().createJsBridgeInjectionBuilder();
        SizeUnitFactory sizeUnitFactory = SizeUnitFactory.getInstance();
        jsBridgeBuilder.appendCurrentPosition(sizeUnitFactory.getNewSizeUnit(x, SizeUnitType.PIXEL),
                sizeUnitFactory.getNewSizeUnit(y, SizeUnitType.PIXEL),
                sizeUnitFactory.getNewSizeUnit(width, SizeUnitType.PIXEL),
                sizeUnitFactory.getNewSizeUnit(height, SizeUnitType.PIXEL));
        injectJavaScriptIntoWebView(jsBridgeBuilder.buildInjectionString());
    }

    void adViewDidClose() {
        if (null != adViewCallback) {
            adViewCallback.adViewDidClose(this);
        }
    }

    void adViewDidExpand() {
        if (null != adViewCallback) {
            adViewCallback.adViewDidExpand(this);
        }
    }

    /**
     * Only the direct children of the content frame are scanned. Any ExpandedFrameLayout found
     * counts, whichever ad it belongs to.
     */
    private boolean isThereOtherExpandedView() {
        FrameLayout parentRootView = (FrameLayout) getRootView().findViewById(android.R.id.content);
        int childrenOfFrameCount = parentRootView.getChildCount();
        for (int i = 0; i < childrenOfFrameCount; i++) {
            View currentChild = parentRootView.getChildAt(i);
            if (currentChild instanceof ExpandedFrameLayout) {
                return true;
            }
        }
        return false;

    }

    /**
     * The container passed in must be a BaseGarvevoContainer, and it becomes the one this view
     * reports against. Only x and y are refreshed from the container, while width and height keep
     * their constructor values. containerDimensions is the same object passed to the constructor,
     * so the caller sees these changes. All requested parts go into one injection.
     */
    private void updateSizes(ViewGroup container,
                             final boolean injectDefaultPosition,
                             final boolean injectCurrentPosition,
                             final boolean injectMaxSize,
                             final boolean injectScreenSize) {
        // The cast throws if the group is not a BaseGarvevoContainer; x and y are written into the
        // shared containerDimensions object.
        this.container = (BaseGarvevoContainer) container;
        this.containerDimensions.x = container.getLeft();
        this.containerDimensions.y = container.getTop();
        JSBridgeInjectionBuilder jsBridgeBuilder = utilityController.getJsBridgeInjectionBuilderFactory().createJsBridgeInjectionBuilder();
        SizeUnitFactory sizeUnitFactory = SizeUnitFactory.getInstance();


        // The default position is sent only on the first call that asks for it; onAddedToParent
        // asks and the orientation listener does not.
        if (injectDefaultPosition && !defaultPositionInjected) {
            defaultPositionInjected = true;
            jsBridgeBuilder.appendDefaultPosition(sizeUnitFactory.getNewSizeUnit(containerDimensions.x, SizeUnitType.PIXEL),
                    sizeUnitFactory.getNewSizeUnit(containerDimensions.y, SizeUnitType.PIXEL),
                    sizeUnitFactory.getNewSizeUnit(containerDimensions.width, SizeUnitType.PIXEL),
                    sizeUnitFactory.getNewSizeUnit(containerDimensions.height, SizeUnitType.PIXEL));
        }

        if (injectCurrentPosition) {
            jsBridgeBuilder.appendCurrentPosition(sizeUnitFactory.getNewSizeUnit(containerDimensions.x, SizeUnitType.PIXEL),
                    sizeUnitFactory.getNewSizeUnit(containerDimensions.y, SizeUnitType.PIXEL),
                    sizeUnitFactory.getNewSizeUnit(containerDimensions.width, SizeUnitType.PIXEL),
                    sizeUnitFactory.getNewSizeUnit(containerDimensions.height, SizeUnitType.PIXEL));
        }

        if (injectMaxSize) {
            // Uses getMaxSize, so either the size set with setMaxSize or a fresh measurement of
            // the content frame.
            Dimensions d = getMaxSize();
            jsBridgeBuilder.appendMaxSize(sizeUnitFactory.getNewSizeUnit(d.width, SizeUnitType.PIXEL),
                    sizeUnitFactory.getNewSizeUnit(d.height, SizeUnitType.PIXEL));
        }

        if (injectScreenSize) {
            Dimensions s = getScreenSize();
            jsBridgeBuilder.appendScreenSize(sizeUnitFactory.getNewSizeUnit(s.width, SizeUnitType.PIXEL),
                    sizeUnitFactory.getNewSizeUnit(s.height, SizeUnitType.PIXEL));
        }
        // All requested parts go out in one injection, even when only some flags were set.
        injectJavaScriptIntoWebView(jsBridgeBuilder.buildInjectionString());
    }

    /**
     * The strategy is created on first use and reused afterwards. resizedView is refreshed after
     * every resize, so it always reflects the latest one.
     */
    private void resizeWithResizeStrategy(AdType adType, ResizeProperties resizeProperties) {
        if (resizeStrategy == null) {
            resizeStrategy = new ResizeStrategy(this);
        }
        resizeStrategy.resize(adType, resizeProperties);
        resizedView = resizeStrategy.getResizedView();
    }

    /**
     * Returns true only when the banner was actually resized and has now been closed. resizedView
     * is cleared in both cases.
     */
    private boolean closeResizeStrategy() {
        if (resizeStrategy != null && resizeStrategy.isBannerResized()) {
            resizeStrategy.closeResize();
            resizedView = null;
            return true;
        }
        resizedView = null;
        return false;
    }


    /**
     * Sizes are pushed before anything else, including the one-time default position and the max
     * size. For interstitials the close area is built here. For GARVEVO_SIMPLE interstitials it is
     * then replaced by the close button, because buildDefaultCloseButton removes any earlier one.
     */
    @Override
    public void onAddedToParent(ViewGroup container) {
        updateSizes(container, true, true, true, true);
        // A debug overlay is added only when the debug flag is set and the ad carries an app debug
        // value.
        if (PersistenceClient.getFlagRepository().getDebugModeFlag() && getAd().getAppDebugValue() != null) {
            AdDebugOverlayView adDebugOverlayView = new AdDebugOverlayView(getContext(), getAd());
            addView(adDebugOverlayView);
        }

        setOverScrollMode(View.OVER_SCROLL_ALWAYS);

        if (adConfiguration.getPlacementType().equals(PlacementType.INTERSTITIAL)) {
            buildInterstitialCloseArea(false);
        }
        LOGGER.d("Ad type: " + ad.getAdType());
        // The image size is scaled by the screen density and the result truncated. Example: a 320
        // by 50 image at density 2.0 becomes 640 by 100 pixels; 33 at density 1.5 gives 49.5 and
        // is cut to 49. The resize runs only when adViewCallback is set, and
        // alreadyResizedContainer is set only after it runs.
        if (adConfiguration.isImageBannerResizeEnabled() && ad.getAdType() == AdType.GARVEVO_SIMPLE && !alreadyResizedContainer) {
            utilityController.getImageSize(new OnImageSizeCallback() {
                @Override
                public void onImageSize(final int width, final int height) {
                    final int imageWidthOnDevice = (int) (width * getScreenDensity());
                    final int imageHeightOnDevice = (int) (height * getScreenDensity());
                    LOGGER.d("onImageSize: " + width + "x" + height + "; image size on device:" + imageWidthOnDevice + "x" + imageHeightOnDevice + "; container: " + containerDimensions.width + "x" + containerDimensions.height);
                    Handler mainHandler = new Handler(getContext().getMainLooper());
                    mainHandler.post(new SafeRunnable() {
                        @Override
                        public void safeRun() {
                            if (adViewCallback != null) {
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
                // A click on this close button removes it, hides the ad and reports the
                // interstitial dismissal. Unlike buildInterstitialCloseArea's button, it does not
                // call dismiss, so the view is not closed or destroyed here.
                buildDefaultCloseButton((ViewGroup) getParent(), true, new OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        try {
                            ViewGroup parentView = (ViewGroup) getParent();
                            parentView.removeView(view);
                            richMediaViewCallback.hide();
                            adViewCallback.onInterstitialDismiss(RichMediaView.this);
                        } catch (Exception e) {
                            LOGGER.e("Failed to remove close button.", e);
                        }
                    }
                });
            } else {
                // Interstitials that are not GARVEVO_SIMPLE get no native button here; the ad's
                // ormmaview is asked to fire its use-custom-close event instead.
                injectJavaScriptIntoWebView("ormmaview.fireUseCustomClose()");
            }
        }
    }

    /**
     * Returns the content frame layout of the root view of the ad container.
     */
    public FrameLayout getContainerRootLayout() throws ResizeException {
        // container is set only by updateSizes, so this throws until onAddedToParent or the
        // orientation listener has run with a container.
        if (container != null) {
            FrameLayout garveVoContainer = (FrameLayout) container.getRootView().findViewById(android.R.id.content);
            return garveVoContainer;
        } else {
            throw new ResizeException(ErrorCause.UNDEFINED, "Parent root container requested before the view was attached.");
        }
    }

    @Override
    public void setExpandingEnabled(boolean expandingEnabled) {
        this.expandingEnabled = expandingEnabled;
    }

    @Override
    public void refresh(Ad mediationConfig) {
        // MRAID view does not handle refresh
    }

    @Override
    public AdType getAdType() {
        return ad == null ? null : ad.getAdType();
    }

    @Override
    public void dismiss() {
        // Does nothing once the view is destroyed. On the main thread it dismisses at once; from
        // any other thread the dismissal is posted to the main looper.
        if (isDestroyed) {
            return;
        }
        Looper mainLooper = getContext().getMainLooper();
        if (mainLooper.getThread() == Thread.currentThread()) {
            executeDismiss();
        } else {
            executeDismissWithHandler(mainLooper);
        }
    }

    private void executeDismissWithHandler(Looper mainLooper) {
        Handler mainHandler = new Handler(mainLooper);
        mainHandler.post(new SafeRunnable() {
            @Override
            public void safeRun() {
                executeDismiss();
            }
        });
    }

    /**
     * Steps in order: notify the host, close (which also sends adViewDidClose), then destroy. An
     * exception at any step is logged and the remaining steps are skipped; for example, a throwing
     * onInterstitialDismiss leaves the view undestroyed.
     */
    private void executeDismiss() {
        try {
            adViewCallback.onInterstitialDismiss(this);
            close();
            destroy();
        } catch (Exception ex) {
            LOGGER.e("exception occurred during dismiss", ex);
        }
    }

    @Override
    protected void onAnimationEnd() {
        super.onAnimationEnd();
        // Only the width and height of the stored params are copied onto the current layout
        // params; other fields stay as they are.
        if (null != afterAnimationParams) {
            getLayoutParams().height = afterAnimationParams.height;
            getLayoutParams().width = afterAnimationParams.width;
            requestLayout();
        }
    }

    public void setAfterAnimationParams(ViewGroup.LayoutParams afterAnimationParams) {
        this.afterAnimationParams = afterAnimationParams;
    }

    /**
     * Only GARVEVO_SIMPLE ads can be clicked from code. The href (argument 1 of MESSAGE_TEMPLATE)
     * goes through the same path as a WebView navigation, so the result is true whenever parsing
     * succeeds. A ParseException is logged and gives false.
     */
    @Override
    public boolean dispatchClick() {
        // The true result only means the click was dispatched; detection and opening happen
        // asynchronously. The content must contain the template's literal text between the
        // placeholders, including the backslash before each quote, or parse throws.
        if (getAd().getAdType().equals(AdType.GARVEVO_SIMPLE)) {
            MessageFormat messageFormat = new MessageFormat(MESSAGE_TEMPLATE);
            try {
                Object[] messageData = messageFormat.parse(getAd().getHtml5Content());
                final String url = (String) messageData[1];
                return overrideUrlLoading(url);
            } catch (ParseException e) {
                LOGGER.e("URL parse exception", e);
            }
        }
        return false;
    }

    /**
     * Placeholder indexes 0 to 3 match the content's parts; only index 1 is read.
     */
    private static final String MESSAGE_TEMPLATE = "{0}<a href=\\\"{1}\\\"{2}><img src={3}";


    private boolean overrideUrlLoading(final String url) {
        // The detective gets both browser permissions, the configuration's and the ad's, plus the
        // tracking service. The method returns true at once, before detection finishes.
        LandingPageDetective landingPageDetective = new LandingPageDetective(adConfiguration.openLandingPagesThroughBrowserAllowed(), ad.isOpenLandingPageThroughBrowserEnabled(), offlineTrackingService);
        landingPageDetective.detectLandingPageAsync(url, new LandingPageDetective.LandingPageDetectiveCallback() {
            @Override
            public void onLandingPage(final String shouldOverride) {
                // The resolved landing URL is tracked before any app or browser is opened.
                offlineTrackingService.trackURL(shouldOverride);
                Handler mainHandler = new Handler(getContext().getMainLooper());
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // URLs starting with the TEL or CALLTO prefix open the dialer and
                            // those with the MAILTO prefix open mail, and the host is told the
                            // user is leaving. Anything else needs the network check to pass
                            // before the browser opens with the resolved URL.
                            if (shouldOverride.startsWith(SpecialLinkType.TEL.getPrefix()) || shouldOverride.startsWith(SpecialLinkType.CALLTO.getPrefix())) {
                                ExternalApplications.openTelScreen(getContext(), shouldOverride);
                                adViewCallback.onLeave();
                            } else if (shouldOverride.startsWith(SpecialLinkType.MAILTO.getPrefix())) {
                                ExternalApplications.openMailScreen(getContext(), shouldOverride);
                                adViewCallback.onLeave();
                            } else {
                                if (showNoNetworkDialog()) {
                                    return;
                                }
                                launchBrowser(shouldOverride);
                            }
                        } catch (Exception e) {
                            // Any exception while opening falls back to the original, unresolved
                            // URL in the browser.
                            if (showNoNetworkDialog()) {
                                return;
                            }
                            launchBrowser(url);
                        }
                    }
                });
            }

            @Override
            public void onError(final String failedUrl) {
                Handler mainHandler = new Handler(getContext().getMainLooper());
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // When detection fails, the failed URL is tracked and the original click
                        // URL is opened in the browser.
                        offlineTrackingService.trackURL(failedUrl);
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
    public void setHardwareAccelerationEnabled(boolean useHardwareAcceleration) {
        // Replaces the software layer set in initialize; false keeps software rendering.
        int flag;
        if (useHardwareAcceleration) {
            flag = View.LAYER_TYPE_HARDWARE;
        } else {
            flag = View.LAYER_TYPE_SOFTWARE;
        }
        setLayerType(flag, null);
    }
}
