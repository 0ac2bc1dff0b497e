/*
 * Hosts an ad creative in a WebView and runs its state machine (LOADING, DEFAULT, HIDDEN, RESIZED,
 * EXPANDED) in response to script calls from the page. loadContent picks a URL, which is either
 * the ad's cached HTML or HTML built for it, and hands it to threadSafeLoadUrl. The WebViewClient
 * starts a 60-second timeout when the page starts loading. When the page finishes, it moves the
 * state to DEFAULT, initializes the utility controller and reports the view event. Page scripts
 * reach the view through mraidViewCallback, which setUpMRAIDBridge gives to
 * MRAIDUtilityController. Each state change is echoed to the page as an injected fireChangeEvent
 * call and reported to adViewCallback. Expanding moves the view into the activity's content frame
 * and leaves a placeholder behind; resetContents undoes this. setAd must be called before
 * loadContent or attaching, because those paths read ad without checking it.
 */
package com.garvevo.mobilesdk.view.internal;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.view.Gravity;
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
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.garvevo.mobilesdk.cache.CacheServer;
import com.garvevo.mobilesdk.cache.CachedResourceResolver;
import com.garvevo.mobilesdk.cache.ChainedResolver;
import com.garvevo.mobilesdk.cache.MimeTypeResolver;
import com.garvevo.mobilesdk.cache.URLResolver;
import com.garvevo.mobilesdk.configuration.AdConfiguration;
import com.garvevo.mobilesdk.locale.LocalizedTextsProvider;
import com.garvevo.mobilesdk.log.LogUtil;
import com.garvevo.mobilesdk.model.AdAnimation;
import com.garvevo.mobilesdk.model.PlacementType;
import com.garvevo.mobilesdk.model.internal.Ad;
import com.garvevo.mobilesdk.model.internal.AdStatus;
import com.garvevo.mobilesdk.model.internal.AdType;
import com.garvevo.mobilesdk.model.internal.ExpandProperties;
import com.garvevo.mobilesdk.monitor.Monitors;
import com.garvevo.mobilesdk.monitor.OrientationChangeMonitor;
import com.garvevo.mobilesdk.mraid.GarvevoHtmlBuilder;
import com.garvevo.mobilesdk.mraid.HtmlFileRepository;
import com.garvevo.mobilesdk.mraid.MRAIDAssetControllerException;
import com.garvevo.mobilesdk.mraid.MRAIDController;
import com.garvevo.mobilesdk.mraid.MRAIDUtilityController;
import com.garvevo.mobilesdk.mraid.OnImageSizeCallback;
import com.garvevo.mobilesdk.mraid.js.MRAIDJavaScriptLibrary;
import com.garvevo.mobilesdk.offlinetracking.OfflineTrackingService;
import com.garvevo.mobilesdk.view.video.MRAIDVideoPlayer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.Timer;
import java.util.TimerTask;

public class MRAIDView extends WebView implements AdView {

    /**
     * Colour of the expanded backdrop when the page sets no colour; expandWebView ORs in an alpha
     * byte, so 0xf0000000 | 0x00ffffff gives 0xf0ffffff.
     */
    private static final int DEFAULT_EXPANDED_BG_COLOR = 0x00ffffff;

    private static final double DEFAULT_EXPANDED_BG_OPACITY = 1.0;

    /**
     * Milliseconds a page load may take before the timeout task reports failure: 60 * 1000 =
     * 60000, that is 60 seconds.
     */
    private static final int LOAD_AD_TIMEOUT = 60 * 1000;

    static final LogUtil LOGGER = LogUtil.getInstance(MRAIDView.class);

    /**
     * Id given to the frame that takes this view's place in its original parent while expanded, so
     * resetContents can find it with findViewById on the root view.
     */
    protected static final int PLACEHOLDER_ID = 100;

    /**
     * Id given to the full-screen backdrop that holds this view while expanded; resetContents
     * looks it up by this id to take it down.
     */
    protected static final int BACKGROUND_ID = 101;

    private Context context;

    /**
     * When false, expand requests from the page are only logged and dropped, with no error event
     * sent back; changed through setExpandingEnabled.
     */
    boolean expandingEnabled = true;

    /**
     * Measured size just before expanding; closeExpanded reports it to the page as the size after
     * returning to DEFAULT.
     */
    private ViewGroup.LayoutParams beforeExpandingParams;

    /**
     * Measured size just before a resize; closeResized writes it back into the layout params and
     * reports it.
     */
    ViewGroup.LayoutParams beforeResizingParams;

    /**
     * Size after a resize. getSize reports it while RESIZED, and closeExpandedResized restores it
     * when an expansion that began in RESIZED is closed.
     */
    ViewGroup.LayoutParams afterResizingParams;

    /**
     * When false, the touch listener consumes every touch, so the page receives none.
     */
    private boolean clickEnabled = true;

    /**
     * Starts as LOADING and becomes DEFAULT only in onPageFinished. Until then, expand, resize and
     * hide answer the page with an error event, and close does nothing.
     */
    ViewState viewState = ViewState.LOADING;

    /**
     * Last value passed to setViewable; the setVisibility override keeps it in step with the
     * view's visibility.
     */
    private boolean viewable = true;

    /**
     * Container size given at construction. It is passed to the utility controller once the page
     * finishes, and getSize reports it in any state other than EXPANDED or RESIZED.
     */
    MRAIDController.Dimensions containerDimensions;

    /**
     * Assigned as the last step of expandWebView. getSize reads it while EXPANDED, and the
     * orientation listener uses it to lay the ad out again.
     */
    MRAIDController.Dimensions expandedDimensions;

    /**
     * True when the current expansion began in RESIZED, so close returns to RESIZED at the resized
     * size instead of to DEFAULT.
     */
    boolean wasResized = false;

    /**
     * Object exposed to page scripts, created in setUpMRAIDBridge during construction.
     * injectJavaScriptIntoWebView queries its keyboard controller, so it must exist before any
     * injection.
     */
    MRAIDUtilityController utilityController;

    private Monitors monitors;

    /**
     * Position of this view among its original parent's children, saved by expandWebView so
     * resetContents can put it back at the same index.
     */
    private int indexOfView;

    private Ad ad;

    /**
     * Height read in onAttachedToWindow; resetLayout restores it together with the width below.
     */
    private int initialWebViewHeight;

    private int initialWebViewWidth;

    /**
     * Created in initialize from the network monitor. It records page resources, opened links and
     * navigations, and reports the view event and URLs that the cache cannot resolve.
     */
    OfflineTrackingService offlineTrackingService;

    /**
     * Set by the first onReceivedError and cleared by loadContent. While it is true,
     * onPageFinished does nothing, so a failed load never reaches DEFAULT or reports a load.
     */
    private boolean failedToLoad = false;

    protected AdViewCallback adViewCallback;

    /**
     * Built from the display density in initialize; converts the view's pixel sizes into the
     * values reported to page scripts.
     */
    SizeFormatter sizeFormatter;

    private InputMethodManager inputMethodManager;

    /**
     * Display density read in initialize; the image-size callback in onAttachedToWindow multiplies
     * by it to get device pixels.
     */
    private float density;

    private AdConfiguration adConfiguration;

    /**
     * Set once the image-size path has asked the container to resize, so a later attach skips that
     * path and reports 0x0 instead.
     */
    private boolean alreadyResizedContainer = false;

    /**
     * Lays the ad out again after rotation. It acts only while EXPANDED and after expandWebView
     * has set expandedDimensions.
     */
    private OrientationChangeMonitor.OrientationChangedListener orientationChangedListener = new OrientationChangeMonitor.OrientationChangedListener() {

        @Override
        public void onOrientationChanged(int orientation) {
            LOGGER.d("ORIENTATION CHANGED: " + orientation);
            if (viewState.equals(ViewState.EXPANDED) && expandedDimensions != null) {
                // The layout work is posted to this view's message queue so that it runs on the UI
                // thread.
                post(new SafeRunnable() {

                    @Override
                    public void safeRun() {
                        FrameLayout contentView = (FrameLayout) getRootView().findViewById(android.R.id.content);
                        LOGGER.d("contentView: " + contentView.getWidth() + "x" + contentView.getHeight() + ", ad dim: " + expandedDimensions.width + "x"
                                + expandedDimensions.height);
                        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
                        DisplayMetrics metrics = new DisplayMetrics();
                        wm.getDefaultDisplay().getMetrics(metrics);
                        int deviceWidth = metrics.widthPixels;
                        int deviceHeight = metrics.heightPixels;

                        // Unlike expandWebView, the single-axis checks here compare against the
                        // full display size rather than the content view. A 300x250 ad in a
                        // 1080x1920 content view gets CENTER. Only an ad at least as large as the
                        // display in both directions is placed at its own x/y margins.
                        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(expandedDimensions.width, expandedDimensions.height);
                        if (expandedDimensions.width < contentView.getWidth() && expandedDimensions.height < contentView.getHeight()) {
                            lp.gravity = Gravity.CENTER;
                        } else if (expandedDimensions.width < deviceWidth) {
                            lp.gravity = Gravity.CENTER_HORIZONTAL;
                        } else if (expandedDimensions.height < deviceHeight) {
                            lp.gravity = Gravity.CENTER_VERTICAL;
                        } else {
                            lp.topMargin = expandedDimensions.y;
                            lp.leftMargin = expandedDimensions.x;
                        }
                        setLayoutParams(lp);
                        LOGGER.d("ad pos: gravity=" + lp.gravity + ", left:" + lp.leftMargin + ", right:" + lp.rightMargin);
                        // Scrollbars stay on while expanded so that content larger than the screen
                        // can be scrolled.
                        setScrollbarsEnabled(true);
                    }
                });
            }
        }

    };

    /**
     * Receiver of page script requests, passed to MRAIDUtilityController. Each state-changing
     * method checks viewState first and answers an illegal state with an error event or by
     * ignoring the request.
     */
    private MRAIDViewCallback mraidViewCallback = new MRAIDViewCallback() {

        @Override
        public void addJavascriptInterface(Object object, String name) {
            LOGGER.d("addJavascriptInterface called with interfaceName: " + name);
            MRAIDView.this.addJavascriptInterface(object, name);
        }

        @Override
        public void close() {
            LOGGER.d("close called");
            post(new SafeRunnable() {

                @Override
                public void safeRun() {
                    // The state is read when the posted task runs. From LOADING or HIDDEN it
                    // returns before adViewDidClose is called. DEFAULT delegates to hide, and
                    // EXPANDED returns to RESIZED or DEFAULT depending on wasResized.
                    switch (viewState) {
                    case LOADING:
                        return;
                    case DEFAULT:
                        hide();
                        return;
                    case HIDDEN:
                        return;
                    case EXPANDED:
                        if (wasResized) {
                            closeExpandedResized();
                        } else {
                            closeExpanded();
                        }
                        break;
                    case RESIZED:
                        closeResized();
                        break;
                    default:
                        break;
                    }
                    if (adViewCallback != null) {
                        adViewCallback.adViewDidClose(MRAIDView.this);
                    }
                }
            });
        }

        @Override
        public void expand(final MRAIDController.Dimensions dimensions, final String url, final ExpandProperties exProperties) {
            // With expanding disabled, the request is ignored silently and the page gets no error
            // event.
            if (expandingEnabled) {
                LOGGER.d("expand called; dim: " + dimensions.toString() + ", url: " + url);
                // The state becomes EXPANDED synchronously, before the layout work is posted, so a
                // second expand that arrives in between gets the error event instead of expanding
                // twice.
                if (ViewState.DEFAULT.equals(viewState) || ViewState.RESIZED.equals(viewState)) {
                    if (ViewState.RESIZED.equals(viewState)) {
                        wasResized = true;
                    } else {
                        wasResized = false;
                    }
                    viewState = ViewState.EXPANDED;
                    post(new SafeRunnable() {

                        @Override
                        public void safeRun() {
                            if (adViewCallback != null) {
                                adViewCallback.adViewDidExpand(MRAIDView.this);
                            }
                            // A URL that URLUtil accepts is loaded into this same view before it
                            // is enlarged; any other URL, such as an empty one, leaves the current
                            // content to be expanded.
                            if (URLUtil.isValidUrl(url)) {
                                threadSafeLoadUrl(url);
                            }

                            expandWebView(dimensions, exProperties);

                            String js = "window.ormmaview.fireChangeEvent({ state: 'expanded', size: { width: "
                                    + sizeFormatter.getOriginalSize(dimensions.width) + ", " //$NON-NLS-1$
                                    + "height: " + sizeFormatter.getOriginalSize(dimensions.height) + "}" //$NON-NLS-1$ //$NON-NLS-2$
                                    + " });"; //$NON-NLS-1$
                            LOGGER.d("expanding: injection: " + js);
                            injectJavaScript(js);
                        }

                    });
                } else {
                    // Any other state gets an error event that names it, for example "Can't call
                    // expand from LOADING state.".
                    injectJavaScriptIntoWebView(MRAIDJavaScriptLibrary.getFireErrorEventJS(
                            "Can't call expand from " + viewState.name() + " state.", "expand")); //$NON-NLS-1$ //$NON-NLS-2$
                }
            } else {
                LOGGER.d("Expand called too late. Ignoring.");
            }
        }

        @Override
        public String getSize() {
            // The reported size depends on the state: expandedDimensions while EXPANDED, the
            // post-resize params while RESIZED, and otherwise the container size given at
            // construction.
            if (viewState == ViewState.EXPANDED) {
                return "{ width: " + sizeFormatter.getOriginalSize(expandedDimensions.width) + ", " + "height: " + sizeFormatter.getOriginalSize(expandedDimensions.height)
                        + "}";
            } else {
                if (viewState == ViewState.RESIZED) {
                    return "{ width: " + sizeFormatter.getOriginalSize(afterResizingParams.width) + ", " + "height: " + sizeFormatter.getOriginalSize(afterResizingParams.height)
                            + "}";
                } else {
                    return "{ width: " + sizeFormatter.getOriginalSize(containerDimensions.width) + ", " + "height: " + sizeFormatter.getOriginalSize(containerDimensions.height)
                            + "}";
                }
            }
        }

        @Override
        public View getView() {
            return MRAIDView.this;
        }

        @Override
        public String getViewState() {
            LOGGER.d("getViewState called");
            // The enum name in lower case, for example "expanded".
            return MRAIDView.this.getViewState().toString().toLowerCase();
        }

        @Override
        public void hide() {
            LOGGER.d("hide called");
            // Only DEFAULT can be hidden. The state switches before the posted work runs, so a
            // repeated hide gets the error event.
            if (viewState.equals(ViewState.DEFAULT)) {
                viewState = ViewState.HIDDEN;
                post(new SafeRunnable() {

                    @Override
                    public void safeRun() {
                        // The setVisibility override also sends the page a viewable: false change
                        // before the hidden event.
                        MRAIDView.this.setVisibility(View.INVISIBLE);
                        injectJavaScriptIntoWebView("window.ormmaview.fireChangeEvent({ state: 'hidden' });");
                        if (adViewCallback != null) {
                            adViewCallback.adViewDidHide(MRAIDView.this);
                        }
                    }

                });
            } else {
                injectJavaScriptIntoWebView(MRAIDJavaScriptLibrary.getFireErrorEventJS(
                        "Can't call hide from " + viewState.name() + " state.", "hide")); //$NON-NLS-1$ //$NON-NLS-2$
            }

        }

        @Override
        public void injectJavaScript(final String js) {
            LOGGER.d("injectJavaScript called; js: " + js);
            injectJavaScriptIntoWebView(js);
        }

        @Override
        public boolean isMRAIDViewVisible() {
            LOGGER.d("isMRAIDViewVisible called"); //$NON-NLS-1$
            if (MRAIDView.this.getVisibility() == View.VISIBLE) {
                return true;
            } else {
                return false;
            }
        }

        @Override
        public void onError(final String msg) {
            LOGGER.e(msg);
        }

        @Override
        public void onUseCustomCloseFired(boolean useCustomClose) {
            LOGGER.d("onUseCustomCloseFired: " + useCustomClose);
            // When the page gives up its custom close, a default close button is added to the
            // current parent. Clicking it removes the button, hides the ad and reports an
            // interstitial dismissal.
            if (!useCustomClose) {
                post(new SafeRunnable() {

                    @Override
                    public void safeRun() {
                        buildDefaultCloseButton((ViewGroup) MRAIDView.this.getParent(), new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                try {
                                    ((ViewGroup) MRAIDView.this.getParent()).removeView(v);
                                    hide();
                                    adViewCallback.onInterstitialDismiss(MRAIDView.this);
                                } catch (Exception e) {
                                    LOGGER.e("Failed to remove close button.", e);
                                }
                            }
                        });
                    }
                });
            }
        }

        @Override
        public void open(final String url) {
            LOGGER.d("open called; url: " + url);
            // The URL is tracked before the connectivity check, so it is recorded even when
            // offline and the browser never opens.
            offlineTrackingService.trackURL(url);
            if (showNoNetworkDialog()) {
                return;
            }
            Intent i = new Intent();
            i.setAction(Intent.ACTION_VIEW);
            i.setData(Uri.parse(url));
            // FLAG_ACTIVITY_NEW_TASK lets startActivity work from a context that is not an
            // Activity.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(i);
            adViewCallback.onLeave();
        }

        @Override
        public void playVideo(final String url, final MRAIDVideoPlayer.VideoPlaybackProperties properties) {
            post(new SafeRunnable() {

                @Override
                public void safeRun() {
                    // The player is attached to this view's parent. It gets a banner callback with
                    // no custom-view callback, so only start and finish are reported.
                    MRAIDVideoPlayer videoPlayer = new MRAIDVideoPlayer((ViewGroup) MRAIDView.this.getParent(), url, utilityController);
                    videoPlayer.setVideoPlaybackProperties(properties);
                    videoPlayer.startVideo(new BannerVideoPlayerCallback(null));
                }
            });
        }

        @Override
        public void resize(final int width, final int height) {
            LOGGER.d("resize called; w: " + width + ", h: " + height);
            // Only DEFAULT can be resized; RESIZED, EXPANDED and the other states get the error
            // event.
            if (viewState == ViewState.DEFAULT) {
                post(new SafeRunnable() {

                    @Override
                    public void safeRun() {
                        MRAIDView.this.setScrollbarsEnabled(true);
                        viewState = ViewState.RESIZED;
                        // The measured pixel size is saved, not the current layout params, because
                        // those may hold MATCH_PARENT or WRAP_CONTENT rather than a size
                        // closeResized can restore.
                        beforeResizingParams = new ViewGroup.LayoutParams(MRAIDView.this.getWidth(), MRAIDView.this.getHeight());
                        ViewGroup.LayoutParams params = MRAIDView.this.getLayoutParams();
                        // width and height go into the layout params unchanged as pixels;
                        // sizeFormatter converts them back for the event sent to the page.
                        params.height = height;
                        params.width = width;
                        MRAIDView.this.setLayoutParams(params);

                        // A copy is kept because params is the live object that later layout
                        // changes may modify.
                        afterResizingParams = new ViewGroup.LayoutParams(params);
                        String js = "window.ormmaview.fireChangeEvent({ state: 'resized', size: { width: "
                                + sizeFormatter.getOriginalSize(params.width) + ", " //$NON-NLS-1$
                                + "height: " + sizeFormatter.getOriginalSize(params.height) + "}" //$NON-NLS-1$ //$NON-NLS-2$
                                + "});"; //$NON-NLS-1$
                        MRAIDView.this.injectJavaScriptIntoWebView(js);
                        MRAIDView.this.requestLayout();

                        if (adViewCallback != null) {
                            adViewCallback.adViewDidResize(MRAIDView.this, width, height);
                        }
                    }

                    @Override
                    public void onException(Exception e) {
                        LOGGER.e("Failed to resize.", e);
                        closeResized();
                    }

                });
            } else {
                injectJavaScriptIntoWebView(MRAIDJavaScriptLibrary.getFireErrorEventJS(
                        "Can't call resize from " + viewState.name() + " state.", "resize")); //$NON-NLS-1$ //$NON-NLS-2$
            }

        }

        @Override
        public void show() {
            LOGGER.d("show called");
            // Only HIDDEN can be shown; the state returns to DEFAULT before the posted work makes
            // the view visible again.
            if (viewState.equals(ViewState.HIDDEN)) {
                viewState = ViewState.DEFAULT;
                post(new SafeRunnable() {
                    @Override
                    public void safeRun() {
                        MRAIDView.this.setVisibility(View.VISIBLE);
                        injectJavaScript("window.ormmaview.fireChangeEvent({ state: 'default' });");
                        if (adViewCallback != null) {
                            adViewCallback.adViewDidShow(MRAIDView.this);
                        }
                    }

                });

            } else {
                injectJavaScriptIntoWebView(MRAIDJavaScriptLibrary.getFireErrorEventJS(
                        "Can't call show from " + viewState.name() + " state.", "show")); //$NON-NLS-1$ //$NON-NLS-2$
            }
        }

    };

    /**
     * Watches the page load: runs the load timeout, serves cached resources, and sends every
     * navigation out of this view to system intents.
     */
    WebViewClient mWebViewClient = new WebViewClient() {

        // A java.util.Timer cannot schedule tasks after it is cancelled, so onPageStarted replaces
        // it with a new Timer for each load.
        private Timer timer = new Timer("WebViewTomeout-Timer");

        private void reportAdCount() {
            // The ad's view-event URL, if it has one, is tracked or reported once the page has
            // finished loading.
            String url = ad.getViewEvent();

            if (url != null) {
                offlineTrackingService.trackOrReportURL(getContext(), url);
            }

        }

        @Override
        public void onLoadResource(WebView view, String url) {
            LOGGER.d("load resource:" + url + "   Cache Server isRunning:" + CacheServer.getInstance().isServerRunning());
            offlineTrackingService.trackURL(url);

        }

        @Override
        public void onPageFinished(WebView view, String url) {
            if (!failedToLoad) {
                LOGGER.d("onPageFinished");
                // Cancelling here stops the pending timeout task for this load from reporting a
                // failure.
                timer.cancel();
                // Removes the HTML files written for this view, found by its tag, once the page no
                // longer needs them.
                cleanHtmlRepository();
                viewState = ViewState.DEFAULT;
                utilityController.init(density, containerDimensions);
                // Tells the page its placement. For example, a placement whose JS value is
                // interstitial produces mraid.setPlacementType('interstitial').
                injectJavaScriptIntoWebView("mraid.setPlacementType('" + adConfiguration.getPlacementType().getJsValue() + "')");
                reportAdCount();
                if (adViewCallback != null) {
                    adViewCallback.adViewDidLoad(MRAIDView.this);
                }

            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            LOGGER.d("timer started");
            // Every page start, including one caused by an expand URL, cancels the previous
            // timeout and starts a new 60-second one. The task runs on the Timer's own thread.
            timer.cancel();
            timer = new Timer("WebViewTomeout-Timer");
            timer.schedule(new WebViewTimeoutTask(view, url), LOAD_AD_TIMEOUT);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Only the first error of a load is reported; later errors are ignored until
            // loadContent clears the flag.
            if (!failedToLoad) {

                LOGGER.d("Loading error: " + description + " for url: " + failingUrl);

                failedToLoad = true;
                super.onReceivedError(view, errorCode, description, failingUrl);
                timer.cancel();
                if (adViewCallback != null) {
                    adViewCallback.adViewDidFailLoading(view, new Exception(description + " ErrorCode:" + errorCode));
                }
            }
        }

        // For cacheable ads, each request is resolved first by the localhost resolver and then
        // from the ad's cache. Unresolved URLs are tracked or reported and left to the network by
        // returning null. Resolved ones are served from the file with a MIME type derived from the
        // path. Any exception also yields null, so the WebView fetches the resource normally.
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            try {
                // Non-cacheable ads never reach the resolvers; every request goes to the network.
                if (!ad.isCacheable()) {
                    return null;
                }
                LOGGER.d("shouldInterceptRequest: " + url);

                URLResolver resolver;
                if ((ad != null && ad.isCacheable())) {
                    resolver = new ChainedResolver(URLResolver.LOCALHOST_RESOLVER, new CachedResourceResolver(ad));
                } else {
                    resolver = new ChainedResolver(URLResolver.LOCALHOST_RESOLVER);
                }
                String requestedFileURI = resolver.resolveURL(url);
                if (requestedFileURI == null) {
                    offlineTrackingService.trackOrReportURL(context, url);
                    return null;
                }
                File requestedFile = new File(requestedFileURI);
                LOGGER.d("resolved url to " + requestedFileURI + ", file exists: " + requestedFile.exists());
                try {
                    String encoding = "UTF-8"; //$NON-NLS-1$
                    return new WebResourceResponse(MimeTypeResolver.resolveMimeType(requestedFileURI), encoding, new FileInputStream(requestedFile));

                } catch (FileNotFoundException e) {
                    LOGGER.e("could not resolve url: " + url, e);
                    return null;
                }

            } catch (Exception e) {
                LOGGER.e("Failed to load cached resource.", e);
                return null;
            }
        }

        // Every navigation is kept out of this view by returning true. tel: opens the dialer,
        // mailto: goes to ACTION_VIEW, webcal: is dropped, and other URLs open externally when
        // online, with the dialog shown instead when offline. If starting an activity throws, a
        // plain ACTION_VIEW is tried. false is returned only when that fails too, letting the
        // WebView load the URL itself.
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Uri uri = Uri.parse(url);
            offlineTrackingService.trackURL(url);
            try {
                if (url.startsWith("tel:")) {
                    Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    getContext().startActivity(intent);
                    return true;
                } else if (url.startsWith("mailto:")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    getContext().startActivity(intent);
                    return true;
                } else if (url.startsWith("webcal:")) {
                    return true;
                } else if (!showNoNetworkDialog()) {
                    Intent i = new Intent();
                    i.setAction(Intent.ACTION_VIEW);
                    i.setData(uri);
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    getContext().startActivity(i);
                    return true;
                }
                return true;
            } catch (Exception e) {
                try {
                    Intent i = new Intent();
                    i.setAction(Intent.ACTION_VIEW);
                    i.setData(uri);
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    getContext().startActivity(i);
                    return true;

                } catch (Exception f) {
                    LOGGER.w("Failed to handle url: " + url, f);
                }
                return false;
            }
        }

        // Scheduled by onPageStarted and reports failure for its URL unless cancelled first. It
        // neither sets failedToLoad nor changes viewState.
        class WebViewTimeoutTask extends TimerTask {

            private String url;

            private WebView webView;

            private WebViewTimeoutTask(WebView webView, String url) {
                super();
                this.webView = webView;
                this.url = url;
            }

            @Override
            public void run() {
                LOGGER.d("timer - timeout - notifying controller.");
                // Runs on the Timer thread, not the UI thread.
                MRAIDView.this.adViewCallback.adViewDidFailLoading(webView, new Exception("Failed to load ad with url: " + url));

            }

        }

    };

    /**
     * Logs console output, asks the user about geolocation, answers script dialogs without UI, and
     * moves full-screen video into MRAIDVideoPlayer.
     */
    WebChromeClient mWebChromeClient = new WebChromeClient() {

        // Last geolocation dialog shown, kept so onGeolocationPermissionsHidePrompt can dismiss
        // it.
        private AlertDialog geolocationPermissionPromt;

        @Override
        public View getVideoLoadingProgressView() {
            return super.getVideoLoadingProgressView();
        }

        @Override
        public void onConsoleMessage(String message, int lineNumber, String sourceID) {
            LOGGER.d("js_console: " + message + ", line: " + lineNumber + ", source: " + sourceID);
        }

        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            final String str = "js_console: " + consoleMessage.message() + ", line: " + consoleMessage.lineNumber() + ", source: " + consoleMessage.sourceId();
            // Error-level messages are logged as errors and all others as debug; returning true
            // marks the message as handled.
            if (ConsoleMessage.MessageLevel.ERROR.equals(consoleMessage.messageLevel())) {
                LOGGER.e(str);
            } else {
                LOGGER.d(str);
            }
            return true;
        }

        @Override
        public void onGeolocationPermissionsHidePrompt() {
            if (geolocationPermissionPromt != null) {
                geolocationPermissionPromt.dismiss();
            }
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {

            AlertDialog.Builder builder = new AlertDialog.Builder(context);

            LocalizedTextsProvider textsProvider = LocalizedTextsProvider.getInstance();
            builder.setMessage(textsProvider.getText(LocalizedTextsProvider.TextResources.TXT_LOCATION_PERMISSION_PROMPT))
                    .setPositiveButton(textsProvider.getText(LocalizedTextsProvider.TextResources.TXT_CONFIRM), new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The third argument, retain, is false, so the user's answer holds
                            // only for this request and is not remembered.
                            callback.invoke(origin, true, false);
                        }
                    }).setNegativeButton(textsProvider.getText(LocalizedTextsProvider.TextResources.TXT_DONT_ALLOW), new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            callback.invoke(origin, false, false);
                        }
                    });
            geolocationPermissionPromt = builder.create();
            geolocationPermissionPromt.show();
        }

        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            LOGGER.d("JSAlert: " + message);
            // Returning false leaves the alert to the WebView's default handling after logging it.
            return false;
        }

        @Override
        public boolean onJsBeforeUnload(WebView view, String url, String message, JsResult result) {
            LOGGER.d("JsBeforeUnload: " + message);
            // beforeunload is confirmed automatically, so leaving the page is never held up.
            result.confirm();
            return true;
        }

        @Override
        public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
            LOGGER.d("JsPrompt: " + message);
            // Prompts are cancelled at once without showing anything to the user.
            result.cancel();
            return true;
        }

        @Override
        public boolean onJsTimeout() {

            LOGGER.d("onJsTimeout ");
            return super.onJsTimeout();
        }

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            super.onShowCustomView(view, callback);
            // Only a FrameLayout is handled: its focused child is detached and replayed by an
            // MRAIDVideoPlayer on this view's parent. The two branches differ only in which player
            // constructor, VideoView or View, is used.
            if (view instanceof FrameLayout) {
                FrameLayout frameLayout = (FrameLayout) view;
                if (frameLayout.getFocusedChild() instanceof VideoView) {
                    VideoView videoView = (VideoView) frameLayout.getFocusedChild();
                    frameLayout.removeView(videoView);
                    MRAIDVideoPlayer videoPlayer = new MRAIDVideoPlayer((ViewGroup) MRAIDView.this.getParent(), videoView, utilityController);
                    MRAIDVideoPlayer.MRAIDVideoPlayerCallback playerCallback;
                    // Outside EXPANDED, start and finish are reported to adViewCallback; while
                    // expanded, the callback only releases the custom view.
                    if (ViewState.EXPANDED != viewState) {
                        playerCallback = new BannerVideoPlayerCallback(callback);
                    } else {
                        playerCallback = new ExpandedVideoPlayerCallback(callback);
                    }
                    videoPlayer.startVideo(playerCallback);
                } else {
                    View childView = frameLayout.getFocusedChild();
                    frameLayout.removeView(childView);
                    MRAIDVideoPlayer videoPlayer = new MRAIDVideoPlayer((ViewGroup) MRAIDView.this.getParent(), childView, utilityController);
                    MRAIDVideoPlayer.MRAIDVideoPlayerCallback playerCallback;
                    if (ViewState.EXPANDED != viewState) {
                        playerCallback = new BannerVideoPlayerCallback(callback);
                    } else {
                        playerCallback = new ExpandedVideoPlayerCallback(callback);
                    }
                    videoPlayer.startVideo(playerCallback);
                }
            }
        }

    };

    /**
     * The fields are assigned before initialize, because initialize reads monitors for the
     * tracking service and adConfiguration for the bridge's maximum size.
     */
    public MRAIDView(Context context, MRAIDController.Dimensions containerDimensions, AdConfiguration adConfiguration, Monitors monitors) {
        super(context);
        this.context = context;
        initTouchListener();
        this.containerDimensions = containerDimensions;
        this.adConfiguration = adConfiguration;
        this.monitors = monitors;
        monitors.getOrientationChangeMonitor().registerListener(orientationChangedListener);
        initialize();
    }

    /**
     * The button is added as the last child of viewGroup, so it draws above the children added
     * before it.
     */
    final void buildDefaultCloseButton(ViewGroup viewGroup, OnClickListener listener) {
        DefaultCloseButton closeButton = new DefaultCloseButton(getContext());
        closeButton.setOnClickListener(listener);
        viewGroup.addView(closeButton);
    }

    /**
     * Files are looked up by this view's tag, which must be an Integer when set; with no tag,
     * nothing is deleted.
     */
    private void cleanHtmlRepository() {
        HtmlFileRepository repository = new HtmlFileRepository(getContext());
        Object tag = this.getTag();
        if (tag != null) {
            repository.deleteFilesForAdView((Integer) tag, null);
        }
    }

    /**
     * Moves the view back into its original parent, reports the pre-expansion size and returns to
     * DEFAULT. adViewDidClose is left to the close handler that calls this.
     */
    final void closeExpanded() {
        setScrollbarsEnabled(false);
        resetContents();
        String js = "window.ormmaview.fireChangeEvent({ state: 'default', size: { width: " +
                sizeFormatter.getOriginalSize(beforeExpandingParams.width) + ", " + //$NON-NLS-1$
                "height: " + sizeFormatter.getOriginalSize(beforeExpandingParams.height) + "}" + //$NON-NLS-1$ //$NON-NLS-2$
                "});"; //$NON-NLS-1$
        LOGGER.d("closeExpanded: injection: " + js);
        injectJavaScriptIntoWebView(js);
        viewState = ViewState.DEFAULT;
        setVisibility(View.VISIBLE);
    }

    /**
     * Used when an expansion began in RESIZED. resetContents first sets the attach-time size, then
     * the resized size is written over it, so the view comes back at the resized size.
     */
    final void closeExpandedResized() {
        setScrollbarsEnabled(false);
        resetContents();
        String js = "window.ormmaview.fireChangeEvent({ state: 'resized', size: { width: " + sizeFormatter.getOriginalSize(afterResizingParams.width) //$NON-NLS-1$ //$NON-NLS-2$
                + ", height: " + sizeFormatter.getOriginalSize(afterResizingParams.height) + "}" + "});"; //$NON-NLS-1$ //$NON-NLS-2$
        LOGGER.d("closeExpandedResized: injection: " + js);
        injectJavaScriptIntoWebView(js);
        viewState = ViewState.RESIZED;
        setVisibility(View.VISIBLE);
        getLayoutParams().height = afterResizingParams.height;
        getLayoutParams().width = afterResizingParams.width;
    }

    /**
     * resetLayout applies the attach-time size. The pre-resize size is then written over it and
     * reported both to the page and to adViewDidResize.
     */
    final void closeResized() {
        setScrollbarsEnabled(false);
        resetLayout();
        String js = "window.ormmaview.fireChangeEvent({ state: 'default', size: { width: " +
                sizeFormatter.getOriginalSize(beforeResizingParams.width) + ", " + //$NON-NLS-1$
                "height: " + sizeFormatter.getOriginalSize(beforeResizingParams.height) + "}"
                + "});"; //$NON-NLS-1$ //$NON-NLS-2$
        LOGGER.d("closeResized: injection: " + js);
        injectJavaScriptIntoWebView(js);
        viewState = ViewState.DEFAULT;
        setVisibility(View.VISIBLE);
        getLayoutParams().height = beforeResizingParams.height;
        getLayoutParams().width = beforeResizingParams.width;
        if (adViewCallback != null) {
            adViewCallback.adViewDidResize(MRAIDView.this, beforeResizingParams.width, beforeResizingParams.height);
        }
    }

    /**
     * Exceptions are swallowed so that destroy always reaches WebView.destroy.
     */
    private void destroyServicesAndListeners() {
        try {
            offlineTrackingService.destroy();
            utilityController.stopAllListeners();
            if (monitors != null) {
                monitors.getOrientationChangeMonitor().removeListener(orientationChangedListener);
            }
        } catch (Exception e) {

        }

    }

    /**
     * Saves the current size and picks a placement for the ad: centred, centred on one axis, or
     * offset by x/y when it fills the content view. A same-sized placeholder takes this view's
     * place in its parent. The view is then moved into a full-screen backdrop in the content view,
     * a close button is added if the page did not ask for a custom one, and the backdrop is
     * coloured.
     */
    final void expandWebView(final MRAIDController.Dimensions dimensions, final ExpandProperties exProperties) {
        // set expanding props in webview
        beforeExpandingParams = new ViewGroup.LayoutParams(this.getWidth(), this.getHeight());
        setScrollbarsEnabled(true);
        FrameLayout contentView = (FrameLayout) getRootView().findViewById(android.R.id.content);
        LOGGER.d("contentView: " + contentView.getWidth() + "x" + contentView.getHeight() + ", ad dim: "
                + dimensions.width + "x" + dimensions.height);

        ViewGroup viewGroup = (ViewGroup) this.getParent();
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(dimensions.width, dimensions.height);
        if (dimensions.width < contentView.getWidth() && dimensions.height < contentView.getHeight()) {
            lp.gravity = Gravity.CENTER;
        } else if (dimensions.width < contentView.getWidth()) {
            lp.gravity = Gravity.CENTER_HORIZONTAL;
        } else if (dimensions.height < contentView.getHeight()) {
            lp.gravity = Gravity.CENTER_VERTICAL;
        } else {
            lp.topMargin = dimensions.y;
            lp.leftMargin = dimensions.x;
        }
        int count = viewGroup.getChildCount();
        int indexOfView = 0;
        // Linear search for this view. If it is not found, the index ends equal to count and the
        // placeholder is appended at the end.
        while (indexOfView < count && viewGroup.getChildAt(indexOfView) != (View) this) {
            indexOfView++;
        }
        this.indexOfView = indexOfView;
        FrameLayout placeholder = new FrameLayout(getContext());
        placeholder.setId(PLACEHOLDER_ID);
        // The placeholder keeps the ad's old size, so the surrounding layout does not shift while
        // the ad is away.
        viewGroup.addView(placeholder, indexOfView, new ViewGroup.LayoutParams(this.getWidth(), this.getHeight()));
        viewGroup.removeView(this);

        FrameLayout background = new FrameLayout(getContext());
        background.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                LOGGER.d("background touch called");
                // Consuming every touch stops taps from reaching the views under the expanded ad.
                return true;
            }
        });
        FrameLayout.LayoutParams backgroundLayoutParams = new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
        background.setId(BACKGROUND_ID);
        // The padding offsets the ad inside the backdrop by the expand x and y.
        background.setPadding(dimensions.x, dimensions.y, 0, 0);
        background.addView(MRAIDView.this, lp);
        contentView.addView(background, backgroundLayoutParams);

        // After addView, getParent() is the backdrop, so the full-size close button container sits
        // over the expanded ad.
        if (!exProperties.useCustomClose()) {
            RelativeLayout defaultCloseButtonContainer = new RelativeLayout(getContext());
            buildDefaultCloseButton(defaultCloseButtonContainer, new OnClickListener() {

                @Override
                public void onClick(View v) {
                    mraidViewCallback.close();
                }
            });
            ViewGroup.LayoutParams defaultCloseButtonContainerLayoutParams = new ViewGroup.LayoutParams(
                    LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
            ((ViewGroup) getParent()).addView(defaultCloseButtonContainer, defaultCloseButtonContainerLayoutParams);
        }

        if (exProperties.useBackground() && exProperties.isBackgorundColorSet() && exProperties.isBackgroundOpacitySet()) {
            // Opacity is scaled to the alpha byte. For example, 0.5 gives (int)127.5 = 127 = 0x7f,
            // so colour 0x000000 becomes 0x7f000000. The colour's own top byte is ORed with this
            // value.
            background.setBackgroundColor(exProperties.getBackgroundColor() | (((int) (255 * exProperties.getBackgroundOpacity())) << 24));
        } else {
            background.setBackgroundColor(0xf0000000 | DEFAULT_EXPANDED_BG_COLOR);
        }

        // Assigned last; until then the orientation listener does nothing, because it requires
        // expandedDimensions to be non-null.
        expandedDimensions = dimensions;
    }

    /**
     * With clicks enabled, a touch requests focus so keyboard input reaches the page, and false
     * lets the WebView handle the touch. With clicks disabled, the touch is consumed.
     */
    private void initTouchListener() {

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
                if (!clickEnabled) {
                    return true;
                }
                return false;
            }
        });
    }

    private void initialize() {
        // HONEYCOMB is API 11, where setLayerType first exists; the view is then drawn with a
        // software layer.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        // Transparent, so the container shows through any area the creative does not paint.
        setBackgroundColor(Color.TRANSPARENT);
        inputMethodManager = (InputMethodManager) (getContext().getSystemService(Context.INPUT_METHOD_SERVICE));
        this.offlineTrackingService = new OfflineTrackingService(monitors.getNetworkMonitor());
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) (getContext().getSystemService(Context.WINDOW_SERVICE));
        wm.getDefaultDisplay().getMetrics(metrics);
        density = metrics.density;
        sizeFormatter = new SizeFormatter(density);
        this.getSettings().setJavaScriptEnabled(true);
        this.getSettings().setPluginsEnabled(true);
        this.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        // The WebView's HTTP cache and app cache are off; cached ad resources arrive only through
        // shouldInterceptRequest.
        this.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        this.getSettings().setAppCacheEnabled(false);
        this.getSettings().setAppCacheMaxSize(0);
        setScrollContainer(true);
        // The bridge is set up before the clients are installed and before anything is loaded, so
        // scripts can reach the controller from the first page.
        setUpMRAIDBridge();
        this.setWebChromeClient(mWebChromeClient);
        this.setWebViewClient(mWebViewClient);
    }

    /**
     * Restores the size recorded in onAttachedToWindow and makes the view visible; the closing
     * paths call it before they apply their own sizes.
     */
    private void resetLayout() {
        ViewGroup.LayoutParams params = getLayoutParams();
        params.height = initialWebViewHeight;
        params.width = initialWebViewWidth;
        this.setLayoutParams(params);
        this.setVisibility(VISIBLE);
        this.requestLayout();
    }

    final void setScrollbarsEnabled(boolean enabled) {
        this.setHorizontalScrollBarEnabled(enabled);
        this.setVerticalScrollBarEnabled(enabled);
        this.setScrollContainer(enabled);
    }

    /**
     * Exposes the controller to scripts under the name ORMMAUtilityControllerBridge. The
     * configured maximum size is forwarded only when both the configuration and its maximum size
     * are present.
     */
    private void setUpMRAIDBridge() {
        utilityController = new MRAIDUtilityController(mraidViewCallback, getContext(), monitors);
        addJavascriptInterface(utilityController, "ORMMAUtilityControllerBridge");
        if (this.adConfiguration != null && this.adConfiguration.getMaxSize() != null) {
            utilityController.setMaxSize(this.adConfiguration.getMaxSize().width, this.adConfiguration.getMaxSize().height);
        }
    }

    /**
     * Returns true only when the device is offline and the dialog was shown. It returns false when
     * the device is online or building the dialog throws, so callers then go on to open the URL.
     */
    final boolean showNoNetworkDialog() {
        try {
            if (monitors.getNetworkMonitor().isDeviceConnected()) {
                return false;
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setMessage(LocalizedTextsProvider.getInstance().getText(LocalizedTextsProvider.TextResources.TXT_NO_NETWORK))
                    .setPositiveButton(LocalizedTextsProvider.getInstance().getText(LocalizedTextsProvider.TextResources.TXT_CONFIRM), new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            AlertDialog networkNotificationAlert = builder.create();
            networkNotificationAlert.show();
            return true;
        } catch (Exception e) {
            LOGGER.e("Failed to launch network notification alert.", e);
            return false;
        }
    }

    @Override
    public boolean canStop() {
        // false only while EXPANDED.
        if (viewState != ViewState.EXPANDED) {
            return true;
        }
        return false;
    }

    @Override
    public void destroy() {
        // Services and listeners are released before WebView.destroy.
        destroyServicesAndListeners();
        super.destroy();
    }

    public Ad getAd() {
        return ad;
    }

    @Override
    public AdAnimation getAdAnimation() {
        if (getAd() != null) {
            return getAd().getAnimation();
        } else {
            return null;
        }

    }

    public AdConfiguration getAdConfiguration() {
        return adConfiguration;
    }

    @Override
    public AdStatus getAdStatus() {
        if (getAd() != null) {
            return getAd().getAdStatus();
        }
        return null;
    }

    @Override
    public AdViewCallback getAdViewCallback() {
        return adViewCallback;
    }

    @Override
    public Ad getMediationConfig() {

        // The ad itself is returned as the mediation configuration.
        return this.getAd();
    }

    @Override
    public Integer getRefreshInterval() {
        if (getAd() != null) {
            return getAd().getRefreshInterval();
        }
        return null;
    }

    public String getSize() {
        // The current measured size converted by sizeFormatter. The bridge callback's getSize
        // instead chooses its source by state.
        return "{ width: " + (sizeFormatter.getOriginalSize(getWidth())) + ", " + "height: " //$NON-NLS-1$ //$NON-NLS-2$
                + (sizeFormatter.getOriginalSize(getHeight())) + "}";
    }

    public ViewState getViewState() {
        return viewState;
    }

    /**
     * A null script is ignored. Scripts run by loading a javascript: URL through
     * threadSafeLoadUrl. The keyboard state is read before the load, and the soft keyboard is
     * requested again if it was visible then.
     */
    public void injectJavaScriptIntoWebView(String script) {
        if (script != null) {
            boolean isKeyboardVisible = utilityController.getMraidKeyboardController().isKeyboardVisible();
            LOGGER.d("Injecting javascript: " + script);
            threadSafeLoadUrl("javascript: " + script);

            if (isKeyboardVisible) {
                inputMethodManager.showSoftInput(this, InputMethodManager.SHOW_IMPLICIT);
            }
        }
    }

    @Override
    public boolean isViewable() {
        return viewable;
    }

    /**
     * Clears the previous failure. The cache proxy is registered only for cacheable ads allowed to
     * display offline, and is otherwise deregistered. A cacheable ad loads its own HTML URI; any
     * other ad gets HTML built with bidOffset. Build failures go to adViewDidFailLoading; no
     * timeout applies to them, since no page started.
     */
    @Override
    public void loadContent(int bidOffset) {
        failedToLoad = false;
        if (ad.isCacheable() && ad.isAllowOfflineDisplay()) {
            CacheServer.getInstance().registerProxy();
        } else {
            CacheServer.getInstance().deregisterProxy();
        }
        if (ad.isCacheable() && ad.getResourcesPath() != null) {
            CacheServer.getInstance().setCurrentAd(ad);
            LOGGER.d(MessageFormat.format("Loading cached ad from resource path: {0}", ad.getResourcesPath()));
        }
        GarvevoHtmlBuilder garvevoHtmlBuilder = new GarvevoHtmlBuilder(utilityController);
        try {
            String url;
            if (ad.isCacheable()) {
                url = ad.getHtmlURI();
            } else {
                url = garvevoHtmlBuilder.buildMraidHtml(getContext(), ad, bidOffset);
            }
            LOGGER.d("Load ad from: " + url);
            LOGGER.d("Cache Server isRunning:" + CacheServer.getInstance().isServerRunning());
            threadSafeLoadUrl(url);

        } catch (IOException e) {
            LOGGER.e("Failed to load ad.", e);
            if (adViewCallback != null) {
                adViewCallback.adViewDidFailLoading(MRAIDView.this, e);
            }
        } catch (MRAIDAssetControllerException e) {
            LOGGER.e("Failed to load ad.", e);
            if (adViewCallback != null) {
                adViewCallback.adViewDidFailLoading(MRAIDView.this, e);
            }
        }
    }

    @Override
    public void onAddedToParent(ViewGroup parent) {
        // Only interstitial placements get close handling. Simple ads get a native close button;
        // other ads are asked through fireUseCustomClose, which may lead the page to call
        // onUseCustomCloseFired.
        if (adConfiguration.getPlacementType().equals(PlacementType.INTERSTITIAL)) {
            if (ad.getAdType().equals(AdType.GARVEVO_SIMPLE)) {
                buildDefaultCloseButton((ViewGroup) getParent(), new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        try {
                            ((ViewGroup) MRAIDView.this.getParent()).removeView(v);
                            mraidViewCallback.hide();
                            adViewCallback.onInterstitialDismiss(MRAIDView.this);
                        } catch (Exception e) {
                            LOGGER.e("Failed to remove close button.", e);
                        }

                    }
                });
            } else {
                injectJavaScriptIntoWebView("ormmaview.fireUseCustomClose()");
            }
        }

    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The size at attach time becomes the size that resetLayout restores later.
        initialWebViewHeight = getHeight();
        initialWebViewWidth = getWidth();
        if (android.os.Build.VERSION.SDK_INT >= 9) {
            this.setOverScrollMode(View.OVER_SCROLL_ALWAYS);
        }
        LOGGER.d("Ad type: " + ad.getAdType());
        // ad controlled resize
        if (adConfiguration.isImageBannerResizeEnabled() && ad.getAdType() == AdType.GARVEVO_SIMPLE && !alreadyResizedContainer) {
            utilityController.getImageSize(new OnImageSizeCallback() {

                @Override
                public void onImageSize(int iWidth, int iHeight) {
                    // The image size is scaled to device pixels; for example, 320x50 at density
                    // 2.0 gives 640x100.
                    final int imageWidth = (int) (iWidth * density);
                    final int imageHeight = (int) (iHeight * density);
                    LOGGER.d("Container: " + MRAIDView.this.hashCode());
                    LOGGER.d("onImageSize: " + iWidth + "x" + iHeight + "; image size on device:" + imageWidth + "x" + imageHeight + "; container: "
                            + containerDimensions.width + "x" + containerDimensions.height);
                    post(new SafeRunnable() {

                        @Override
                        public void safeRun() {
                            if (adViewCallback != null) {
                                adViewCallback.adViewDidResize(MRAIDView.this, imageWidth, imageHeight);
                                // The flag is set only when a callback was there to receive the
                                // resize, so without one a later attach asks for the image size
                                // again.
                                alreadyResizedContainer = true;
                            }
                        }
                    });
                }
            });
        } else {
            post(new SafeRunnable() {

                @Override
                public void safeRun() {
                    if (adViewCallback != null) {
                        adViewCallback.adViewDidResize(MRAIDView.this, 0, 0);
                    }
                }
            });
        }
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    @Override
    public void onRemovedFromAdContainer() {
    }

    @Override
    public void refresh(final Ad ad) {

    }

    /**
     * Reverses expandWebView. The content view, placeholder and backdrop are found by id from the
     * root view, and the placeholder's parent is the original parent. The view leaves the
     * backdrop, the backdrop leaves the content view, and the view returns at its saved index. It
     * must follow an expandWebView; otherwise the placeholder lookup finds nothing.
     */
    public void resetContents() {
        FrameLayout contentView = (FrameLayout) getRootView().findViewById(android.R.id.content);
        FrameLayout placeholder = (FrameLayout) getRootView().findViewById(PLACEHOLDER_ID);
        FrameLayout background = (FrameLayout) getRootView().findViewById(BACKGROUND_ID);

        ViewGroup viewGroup = (ViewGroup) placeholder.getParent();

        background.removeView(this);
        contentView.removeView(background);

        resetLayout();

        // Inserting at indexOfView puts this view just before the placeholder. Removing the
        // placeholder afterwards restores the sibling order from before the expansion.
        viewGroup.addView(this, indexOfView);
        viewGroup.removeView(placeholder);
        viewGroup.invalidate();
    }

    public void setAd(Ad newAd) {
        this.ad = newAd;
    }

    @Override
    public final void setAdViewCallback(AdViewCallback adViewCallback) {
        this.adViewCallback = adViewCallback;

    }

    @Override
    public void setClickingEnabled(boolean clickingEnabled) {
        this.clickEnabled = clickingEnabled;
    }

    @Override
    public void setExpandingEnabled(boolean expandingEnabled) {
        this.expandingEnabled = expandingEnabled;
    }

    @Override
    public void setViewable(boolean viewable) {
        this.viewable = viewable;
        // Every call sends the page a viewable change event, even when the value has not changed.
        injectJavaScriptIntoWebView(MRAIDJavaScriptLibrary.getFireChangeEventJS("{ viewable: " + viewable + "}"));

    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        boolean isViewable = false;
        if (visibility == View.VISIBLE) {
            isViewable = true;
        }
        setViewable(isViewable);
    }

    /**
     * On API 11 and above, loadUrl is posted to the UI thread of the activity, which requires the
     * constructor context to be an Activity. Below that, the load runs at once on the calling
     * thread.
     */
    public void threadSafeLoadUrl(final String url) {
        if (android.os.Build.VERSION.SDK_INT >= 11) {
            ((Activity) context).runOnUiThread(new SafeRunnable() {

                @Override
                public void safeRun() {
                    loadUrl(url);
                }

            });
        } else {
            super.loadUrl(url);
        }

    }

    /**
     * Releases the custom view when there is one and reports playback start and finish to
     * adViewCallback. An error is reported as a finished playback.
     */
    class BannerVideoPlayerCallback implements MRAIDVideoPlayer.MRAIDVideoPlayerCallback {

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
            adViewCallback.adViewFinishedVideoPlayback(MRAIDView.this);
        }

        @Override
        public void onError() {
            LOGGER.e("failed to play video");
            if (callback != null) {
                callback.onCustomViewHidden();
            }
            adViewCallback.adViewFinishedVideoPlayback(MRAIDView.this);
        }

        @Override
        public void onStart() {
            LOGGER.d("video playing");
            adViewCallback.adViewStartedVideoPlayback(MRAIDView.this);
        }
    }

    /**
     * Used only while expanded. It releases the custom view on close or error and reports nothing
     * to adViewCallback. It needs a non-null callback, which onShowCustomView always supplies.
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
}
