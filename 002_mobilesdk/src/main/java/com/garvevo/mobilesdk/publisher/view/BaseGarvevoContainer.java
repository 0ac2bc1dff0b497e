package com.garvevo.mobilesdk.publisher.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.garvevo.mobilesdk.commons.log.SDKLogger;
import com.garvevo.mobilesdk.commons.monitors.DeviceMonitors;
import com.garvevo.mobilesdk.commons.utils.ContentViewProvider;
import com.garvevo.mobilesdk.commons.utils.UserAgentProvider;
import com.garvevo.mobilesdk.publisher.bridge.sizeunit.SizeUnitFactory;
import com.garvevo.mobilesdk.publisher.cache.CacheCleaner;
import com.garvevo.mobilesdk.publisher.cache.CacheServer;
import com.garvevo.mobilesdk.publisher.configuration.BaseAdConfiguration;
import com.garvevo.mobilesdk.publisher.controller.AdController;
import com.garvevo.mobilesdk.publisher.mediation.vdopia.internal.VdopiaKernel;
import com.garvevo.mobilesdk.publisher.model.PlacementType;
import com.garvevo.mobilesdk.publisher.offlinetracking.OfflineEventsReporter;
import com.garvevo.mobilesdk.publisher.persistence.PersistenceClient;
import com.garvevo.mobilesdk.publisher.view.internal.AdView;
import com.garvevo.mobilesdk.publisher.view.internal.RichMediaView;
import com.garvevo.mobilesdk.publisher.view.internal.ViewState;

/**
 * The BaseGarvevoContainer is an android {@link RelativeLayout}. This class is
 * abstract, and specialized methods belong in {@link GarvevoBannerView} and
 * {@link GarvevoInterstitialView}.
 */
public abstract class BaseGarvevoContainer extends RelativeLayout {
    //--Constants--------------------------------------------------
    private static final String NO_CONFIG_MESSAGE = "The view has to be provided with a configuration object via setAdConfiguration(BaseAdConfiguration)!";
    /**
     * getChild() skips any child with this id, so a view given this id is never returned as the
     * ad.
     */
    public static final int DUMMY_LAYOUT_ID = 99887766;
    private static final SDKLogger LOGGER = SDKLogger.getInstance(BaseGarvevoContainer.class);
    //--States-----------------------------------------------------
    /**
     * Device monitors to notify the server-side ads with.
     */
    protected DeviceMonitors monitors;
    /**
     * Keeps track if this container is stopped or not.
     */
    protected boolean isStopped = false;
    /**
     * The thread started by the last stop() to stop the cache server.
     */
    private Thread cacheServerStopThread;

    //--Apps' configurations---------------------------------------
    /**
     * Parameters placed by the publisher to load ads with. Concrete parameters
     * are handled in the subclasses.
     */
    protected BaseAdConfiguration adConfiguration;
    /**
     * Read once per construction from the default display and passed to SizeUnitFactory.init().
     */
    private float density;

    //--SDK States-------------------------------------------------
    /**
     * Keeps track if the publisher has marked this container as viewable.
     * While it is false, load() fails.
     */
    protected boolean viewable = true;

    /**
     * Null until the first load() calls setSize(). It holds pixel sizes, with MATCH_PARENT already
     * resolved to the display size.
     */
    private ViewGroup.LayoutParams defaultSize;
    /**
     * Seeded from defaultSize only while null. After that it is changed only through
     * setCurrentLayoutParams().
     */
    private ViewGroup.LayoutParams currentSize;
    //--Initializer class---------------------------------------
    static {
        // Runs once when the class is loaded, before any container is constructed.
        CacheCleaner.initCleaner();
    }
    /**
     * Fixed by the subclass constructor and copied into every configuration passed to
     * setAdConfiguration().
     */
    private PlacementType placementType;

    /**
     * Constructor that is called when inflating a view from XML. This is called
     * when a view is being constructed from an XML file, supplying attributes
     * that were specified in the XML file. This version uses a default style of
     * 0, so the only attribute values applied are those in the Context's Theme
     * and the given AttributeSet.
     *
     * @param context The context.
     * @param attrs   XML attributes
     */
    public BaseGarvevoContainer(final Context context, final AttributeSet attrs, final PlacementType placementType) {
        super(context, attrs);
        initContainer(context, placementType);
    }

    /**
     * @param context The context.
     */
    public BaseGarvevoContainer(final Context context, final PlacementType placementType) {
        super(context);
        initContainer(context, placementType);
    }

    /**
     * Perform inflation from XML and apply a class-specific base style. This
     * constructor of View allows subclasses to use their own base style when
     * they are inflating.
     *
     * @param context  The context.
     * @param attrs    XML attributes
     * @param defStyle Base Style.
     */
    public BaseGarvevoContainer(final Context context, final AttributeSet attrs, final int defStyle, final PlacementType placementType) {
        super(context, attrs, defStyle);
        initContainer(context, placementType);
    }

    /**
     * Every construction re-initializes shared helpers: the size unit factory, persistence, the
     * cache cleaner, the user agent, offline reporting and the cache server. density must be read
     * before SizeUnitFactory.init() uses it.
     */
    private void initContainer(Context context, PlacementType placementType) {
        this.placementType = placementType;
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        mWindowManager.getDefaultDisplay().getMetrics(metrics);
        density = metrics.density;
        SizeUnitFactory.init(density);
        // These receive the application context rather than the view's context.
        PersistenceClient.connect(context.getApplicationContext());
        CacheCleaner.clean(context.getApplicationContext());

        setBackgroundColor(getResources().getColor(android.R.color.transparent));
        UserAgentProvider.init(context);

        // Created here so it exists before OfflineEventsReporter.init() and before any
        // initController() call, which passes it to the controller.
        monitors = new DeviceMonitors(context);

        monitors.reload(getContext());
        OfflineEventsReporter.init(getContext(), monitors);

        CacheServer.init(getContext());
        // The cache server is started on every construction. stop() stops it, and load() starts it
        // again after a stop.
        CacheServer.getInstance().start();
    }

    protected abstract void initController(Context context, BaseAdConfiguration adConfiguration);

    protected abstract AdController getAdController();

    /**
     * Throws an {@link IllegalStateException} if no configuration has been set.
     */
    protected void validateConfiguration() {
        // Guards load(), setViewable() and the subclasses' setViewCallback(), which all need the
        // controller that a configuration creates.
        if (adConfiguration == null) {
            throw new IllegalStateException(NO_CONFIG_MESSAGE);
        }
    }

    /**
     * Set an adConfiguration object that contains parameters to be used by
     * caPI.
     *
     * @param adConfiguration The configuration of the {@link BaseGarvevoContainer}, containing e.g.
     *                        media size, account id and other information.
     */
    public void setAdConfiguration(BaseAdConfiguration adConfiguration) {
        // Must not be null. The placement type is written into the configuration before
        // initController() so the new controller sees it. Each call builds a new controller.
        this.adConfiguration = adConfiguration;
        adConfiguration.setPlacementType(placementType);
        initController(getContext(), adConfiguration);
    }

    /**
     * Start downloading ad content for showing.
     * <p>
     * In case this method is called with invalid account parameters, ad content cannot be loaded.
     */
    public void load() {
        // Runs before the configuration check, so it happens even when load() then throws.
        ContentViewProvider.getInstance().init(getContext(), this);
        validateConfiguration();

        monitors.reload(getContext());

        AdView view = getAdController().getCurrentAd();
        // An ad that cannot stop, such as an expanded ad in focus, blocks the load silently, and
        // no callback fires.
        if (view != null && !view.canStop()) {
            LOGGER.d("Did not load container because an expanded ad is in focus.");
            return;
        }
        // While not viewable, load() reports onAdFailure() and returns before any restart or
        // request.
        if (!viewable) {
            GarvevoViewCallback callback = getCallback();
            LOGGER.e("Can't call load() while viewable has been set to false. Please call setViewable(true) first!");
            callback.onAdFailure();
            return;
        }
        try {
            // Set only by a stop() that got past the canStop() check. The controller is rebuilt
            // only if it was destroyed, because a configuration set after stop() already made a
            // fresh one.
            if (isStopped) {
                isStopped = false;
                if (cacheServerStopThread != null) {
                    cacheServerStopThread.join();
                }
                OfflineEventsReporter.init(getContext(), monitors);
                CacheServer.init(getContext());
                CacheServer.getInstance().start();
                if (getAdController().isDestroyed()) {
                    initController(getContext(), adConfiguration);
                }
            }
            // The size is evaluated only on the first load. If the view has no layout params yet,
            // this throws and the catch below logs it, so no ad is requested.
            setSize(false);
            // The controller must know its container before loadAds() runs.
            getAdController().setManagedView(this);
            getAdController().loadAds();
        } catch (Exception e) {
            // Failures are only logged, and no failure callback fires.
            LOGGER.e("Failed to load container.", e);
        }
    }

    protected abstract GarvevoViewCallback getCallback();

    /**
     * Evaluates the container size for re-sizing and opening an ad. It is
     * invoked from {@link #load()}.
     * <p>
     * This method's logic is the following:
     * <br> - if the container has explicitly set width/height we use it
     * <br> - if not we use the device screen size
     *
     * @param force <ul>
     *              <li> true: Forces the size to be evaluated in every call.
     *              <li>false: Evaluates the size only once during the
     *              container's existence.
     *              </ul>
     */
    private void setSize(boolean force) {
        // With force false, the size is computed once for the container's lifetime.
        if (force || defaultSize == null) {
            ViewGroup.LayoutParams lp = getLayoutParams();
            int width = getLayoutParams().width;
            int height = getLayoutParams().height;

            // WRAP_CONTENT width is replaced by MATCH_PARENT.
            if (LayoutParams.WRAP_CONTENT == width) {
                LOGGER.w("You must set a fix size or FILL_PARRENT for the " + getClass().getSimpleName()
                        + " width attribute.");
                lp.width = LayoutParams.MATCH_PARENT;
                setLayoutParams(lp);
            }
            if (LayoutParams.WRAP_CONTENT == height) {
                LOGGER.w("You must set a fix size or FILL_PARRENT for the " + getClass().getSimpleName()
                        + " height attribute.");
                float density = getResources().getDisplayMetrics().density;
                // 50 dp converted to pixels and rounded. For example, density 2.0 gives 100 and
                // density 1.5 gives 75.5, truncated to 75.
                lp.height = (int) (50 * density + 0.5f);
                setLayoutParams(lp);


            }
            WindowManager windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
            Display display = windowManager.getDefaultDisplay();
            // MATCH_PARENT resolves to the full display size, not the parent's size. For example,
            // on a 1080x1920 display a MATCH_PARENT x 150 view gives 1080x150. Explicit pixel
            // values are kept.
            int height2 = (lp.height == LayoutParams.MATCH_PARENT) ? display.getHeight() : lp.height;
            int width2 = (lp.width == LayoutParams.MATCH_PARENT) ? display.getWidth() : lp.width;
            defaultSize = new RelativeLayout.LayoutParams(width2, height2);
            // A forced re-evaluation updates defaultSize but leaves an existing currentSize
            // untouched.
            if (currentSize == null) {
                currentSize = new ViewGroup.LayoutParams(defaultSize.width, defaultSize.height);
            }
        }
    }

    /**
     * Returns null until the first load().
     */
    public ViewGroup.LayoutParams getDefaultLayoutParams() {
        return defaultSize;
    }

    public ViewGroup.LayoutParams getCurrentLayoutParams() {
        return currentSize;
    }

    /**
     * Stores the given object itself, and may set it to null.
     */
    public void setCurrentLayoutParams(ViewGroup.LayoutParams lp) {
        this.currentSize = lp;
    }


    /**
     * called when the container changes size
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // refresh the ad container's x,y position
        int x = getLeft();
        // getLeft() and getTop() are relative to the parent view, not the screen.
        int y = getTop();

        LOGGER.d("onSizeChanged: location " + x + ", " + y);

        AdController controller = getAdController();
        // This can run before any configuration is set, when there is no controller yet.
        if (controller != null) {
            AdView view = controller.getCurrentAd();
            if (view != null) {
                view.onContainerPositionChanged(x, y, w, h);
            }
        }
    }

    /**
     * Stops the container and destroys it. After that, a next call to
     * {@link #load()} must restart it.
     */
    public void stop() {
        try {
            // Runs first, even when stop() later returns early for an ad that cannot stop. load()
            // calls monitors.reload() again.
            monitors.destroy();
            if (getAdController() != null) {

                AdView view = getAdController().getCurrentAd();
                if (view != null) {

                    if (view instanceof RichMediaView) {
                        // A resized or expanded rich media ad is closed before the canStop()
                        // check, so that check sees the state after closing.
                        if (((RichMediaView) view).getViewState().equals(ViewState.RESIZED)) {
                            ((RichMediaView) view).closeResized();
                        } else if (((RichMediaView) view).getViewState().equals(ViewState.EXPANDED)) {
                            ((RichMediaView) view).closeExpanded();
                        }
                    }
                    // Returning here leaves isStopped false, the controller alive and the cache
                    // server running.
                    if (!view.canStop()) {
                        LOGGER.d("Did not stop container because an expanded ad is in focus.");
                        return;
                    }

                }
                getAdController().destroy();
            }
            // load() uses this flag to restart reporting, the cache server and a destroyed
            // controller.
            isStopped = true;
            // Stops the cache server on a separate thread
            Thread t = new Thread() {
                @Override
                public void run() {
                    CacheServer.getInstance().stop();
                }
            };
            t.start();
            cacheServerStopThread = t;

            try {
                // Any exception from this call is discarded without logging.
                VdopiaKernel.destroy();
            } catch (Exception e) {
            }
        } catch (Exception e) {
            // If an exception occurs before the flag is set, isStopped stays false.
            LOGGER.e("Failed to stop container.", e);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public BaseAdConfiguration getAdConfiguration() {
        return adConfiguration;
    }

    public void setViewable(boolean viewable) {
        validateConfiguration();
        // Throws IllegalStateException if no configuration is set. A repeated value does not reach
        // the controller.
        if (viewable != this.viewable) {
            this.viewable = viewable;
            getAdController().setViewable(viewable);
        }
    }

    public void addAdView(AdView child) {
        // This is the only add method not marked @Deprecated, and it takes the ad view type.
        super.addView((View) child);
    }

    // Returns the first child that is not the dummy layout
    public View getChild() {
        // Returns the first non-dummy child in index order, or null if there are no children or
        // all of them carry DUMMY_LAYOUT_ID.
        View adView = null;
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i).getId() != DUMMY_LAYOUT_ID) {
                adView = getChildAt(i);
                break;
            }
        }
        return adView;
    }

    @Deprecated
    @Override
    public void addView(View child, int width, int height) {
        super.addView(child, width, height);
    }

    @Deprecated
    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        super.addView(child, index, params);
    }

    @Deprecated
    @Override
    public void addView(View child, int index) {
        super.addView(child, index);
    }

    @Deprecated
    @Override
    public void addView(View child, ViewGroup.LayoutParams params) {
        super.addView(child, params);
    }

    @Deprecated
    @Override
    public void addView(View child) {
        super.addView(child);
    }

    @Deprecated
    @Override
    protected boolean addViewInLayout(View child, int index, ViewGroup.LayoutParams params, boolean preventRequestLayout) {
        return super.addViewInLayout(child, index, params, preventRequestLayout);
    }

    @Deprecated
    @Override
    protected boolean addViewInLayout(View child, int index, ViewGroup.LayoutParams params) {
        return super.addViewInLayout(child, index, params);
    }

}
