package com.garvevo.mobilesdk.publisher.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.garvevo.mobilesdk.publisher.ErrorCause;
import com.garvevo.mobilesdk.publisher.bridge.sizeunit.SizeUnitFactory;
import com.garvevo.mobilesdk.publisher.cache.CacheCleaner;
import com.garvevo.mobilesdk.publisher.configuration.BaseAdConfiguration;
import com.garvevo.mobilesdk.publisher.configuration.DeclarativeConfiguration;
import com.garvevo.mobilesdk.publisher.controller.AdController;
import com.garvevo.mobilesdk.publisher.log.SDKLogger;
import com.garvevo.mobilesdk.publisher.model.PlacementType;
import com.garvevo.mobilesdk.publisher.monitors.DeviceMonitors;
import com.garvevo.mobilesdk.publisher.offlinetracking.OfflineEventsReporter;
import com.garvevo.mobilesdk.publisher.persistence.PersistenceClient;
import com.garvevo.mobilesdk.publisher.utils.UserAgentProvider;
import com.garvevo.mobilesdk.publisher.view.internal.AdView;

/**
 * The BaseGarvevoContainer class is the superclass for the views within the SDK
 * that contain Ads (Banner, Interstitial). It contains the shared
 * functionality of these view types.
 */
public abstract class BaseGarvevoContainer extends RelativeLayout {

    private static final String NO_CONFIG_MESSAGE = "The view has to be provided with a configuration object via setAdConfiguration(BaseAdConfiguration)!";

    /**
     * getChild skips children carrying this id.
     */
    public static final int DUMMY_LAYOUT_ID = 99887766;

    private static final SDKLogger LOGGER = SDKLogger.getInstance(BaseGarvevoContainer.class);

    protected BaseAdConfiguration adConfiguration;

    protected DeviceMonitors monitors;

    /**
     * This is set by stop(). The next successful load re-initialises the offline reporter and
     * clears it.
     */
    protected boolean isStopped = false;
    /**
     * While this is false, load() reports BANNER_NOT_VISIBLE to the callback instead of loading.
     */
    protected boolean viewable = true;
    // size of this container before an ad is expanded
    private ViewGroup.LayoutParams defaultSize;
    // size of ad inside container (may be expandable or modal)
    private ViewGroup.LayoutParams currentSize;
    // density of device display
    private float density;

    static {
        // This runs once when the class is loaded, before any container constructor.
        CacheCleaner.initCleaner();
    }

    private PlacementType placementType;
    private TypedArray typedArray;

    /**
     * Every constructor ends in initContainer with the placement type fixed by the subclass.
     */
    public BaseGarvevoContainer(final Context context, final AttributeSet attrs, final int defStyle, final PlacementType placementType) {
        super(context, attrs, defStyle);
        initContainer(context, placementType);

    }

    public BaseGarvevoContainer(final Context context, final AttributeSet attrs, final PlacementType placementType) {
        super(context, attrs);
        initContainer(context, placementType);
    }

    public BaseGarvevoContainer(final Context context, final PlacementType placementType) {
        super(context);
        initContainer(context, placementType);
    }

    /**
     * A configuration is applied only when one can be built from the attributes. Otherwise
     * adConfiguration stays null and must be set in code.
     */
    protected void loadConfigsFromAttributes(final Context context, final AttributeSet attrs, final int[] attributes) {
        typedArray = context.getTheme().obtainStyledAttributes(attrs, attributes, 0, 0);
        final BaseAdConfiguration configuration = DeclarativeConfiguration.getNewBaseAdConfiguration(typedArray, getClass());
        if (configuration !=null) {
            setAdConfiguration(configuration);
        }
    }

    /**
     * Density is read first because SizeUnitFactory.init needs it. The persistence client gets the
     * application context rather than the view's context.
     */
    private void initContainer(final Context context, final PlacementType placementType) {
        this.placementType = placementType;
        final DisplayMetrics metrics = new DisplayMetrics();
        final WindowManager mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        mWindowManager.getDefaultDisplay().getMetrics(metrics);
        density = metrics.density;
        SizeUnitFactory.init(density);

        PersistenceClient.connect(context.getApplicationContext());
        // cleans the cache
        CacheCleaner.clean(context);

        setBackgroundColor(getResources().getColor(android.R.color.transparent));

        UserAgentProvider.init(context);

        monitors = new DeviceMonitors(context);
        // Load all available information
        monitors.reload(getContext());

        // initialize reporter
        OfflineEventsReporter.init(getContext());
    }

    /**
     * Called each time validateConfiguration runs, so implementations must dispose of any
     * controller they already hold.
     */
    protected abstract void initController(final Context context, final BaseAdConfiguration adConfiguration);

    protected abstract AdController getAdController();

    protected abstract GarvevoViewCallback getCallback();

    /**
     * This builds a fresh controller on every call. It throws IllegalStateException when no
     * configuration has been set.
     */
    protected void validateConfiguration() {
        if (adConfiguration != null) {
            initController(getContext(), adConfiguration);
        } else {
            throw new IllegalStateException(NO_CONFIG_MESSAGE);
        }
    }

    /**
     * A null argument throws NullPointerException. The object is modified in place, so its
     * placement type is overwritten with this container's type.
     */
    public void setAdConfiguration(final BaseAdConfiguration adConfiguration) {
        this.adConfiguration = adConfiguration;
        adConfiguration.setPlacementType(placementType);
    }

    /**
     * firstly draw the container, it will make the adController ready too and
     * then, start to load since it will take time, there will be a callback.
     * later (onAdSuccess or onAdFailure)
     */
    public void load() {
        if (viewable) {
            // Any exception, including the missing-configuration IllegalStateException, is logged
            // and swallowed, so no callback fires in that case.
            try {
                AdController controller = getAdController();
                // The controller is rebuilt only when it is absent or was destroyed, for example
                // by stop(). Otherwise repeated loads reuse it.
                if (controller == null || controller.isDestroyed()) {
                    validateConfiguration();
                }
                // false means a load is already in progress, so this call is only logged.
                final boolean canLoadAds = getAdController().canLoadAds();
                if (canLoadAds) {
                    monitors.reload(getContext());

                    // On the first load after stop(), the offline reporter is initialised again.
                    if (isStopped) {
                        isStopped = false;
                        OfflineEventsReporter.init(getContext());
                    }

                    // uses this width and height as container size.
                    setSize(false);

                    // assign container
                    getAdController().setManagedView(this);

                    // start the ad loading
                    getAdController().loadAds();

                } else {
                    LOGGER.d("Load called while the view is already loading!");
                }
            } catch (Exception e) {
                LOGGER.e("Failed to load container.", e);
            }
        } else {
            // This fires synchronously. With the default callback it has no effect.
            GarvevoViewCallback callback = getCallback();
            LOGGER.e("Can't call load() while viewable has been set to false. Please call setViewable(true) first!");
            callback.onAdFailure(ErrorCause.BANNER_NOT_VISIBLE);
        }
    }

    // size of this container. Usually provided at layout xml using android:
    // layout_width and layout_height. Values can be "wrap_content",
    // "fill_parent" and exact numbers. A "wrap_content" width is converted to
    // "fill_parent", a "wrap_content" height to 50 dp.
    private void setSize(boolean force) {

        // The size is computed once, and later calls without force keep it. getLayoutParams() is
        // null until the view has a parent, so load() must run after attachment.
        if (force || defaultSize == null) {
            final ViewGroup.LayoutParams lp = getLayoutParams();

            int width = getLayoutParams().width;
            int height = getLayoutParams().height;

            // -2 is WRAP_CONTENT and -1 is MATCH_PARENT/FILL_PARENT.
            if (-2 == width) {
                LOGGER.w("You must set a fix size or FILL_PARRENT for the " + this.getClass().getSimpleName() + " width attribute.");
                lp.width = -1;
                setLayoutParams(lp);
            }

            if (-2 == height) {
                LOGGER.w("You must set a fix size or FILL_PARRENT for the " + this.getClass().getSimpleName() + " height attribute.");
                float density = getResources().getDisplayMetrics().density;
                // 50 is density independant pixel (50 dp default height)
                lp.height = ((int) ((50 * density) + 0.5f));
                setLayoutParams(lp);
            }
            // screen size
            WindowManager windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
            Display display = windowManager.getDefaultDisplay();
            final int adContainerHeight;
            final int adContainerWidth;
            // MATCH_PARENT resolves to the full display size, not the parent's size.
            if (lp.height == -1) {
                adContainerHeight = display.getHeight();
            } else {
                adContainerHeight = lp.height;
            }
            if (lp.width == -1) {
                adContainerWidth = display.getWidth();
            } else {
                adContainerWidth = lp.width;
            }
            // defaultSize holds pixel values only, never -1 or -2.
            defaultSize = new RelativeLayout.LayoutParams(adContainerWidth, adContainerHeight);

            // currentSize is filled only once. A forced recompute refreshes defaultSize but leaves
            // currentSize as it was.
            if (currentSize == null) {
                // for now, currentSize is the same as defaultSize. We use
                // different objects, so that manipulation of one
                // does not affect the other.
                currentSize = new ViewGroup.LayoutParams(defaultSize.width, defaultSize.height);
            }
        }
    }

    public ViewGroup.LayoutParams getDefaultLayoutParams() {
        return defaultSize;
    }

    public ViewGroup.LayoutParams getCurrentLayoutParams() {
        return currentSize;
    }

    /**
     * The given object is stored as is, not copied.
     */
    public void setCurrentLayoutParams(ViewGroup.LayoutParams currentLayoutParams) {
        currentSize = currentLayoutParams;
    }

    /*
     * Called when the size of the view has changed, for instance when the view
     * has been placed and is now ready to be displayed.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // tell the current ad that the ad container has been resized
        int x = this.getLeft();
        // getLeft and getTop are relative to the parent view.
        int y = this.getTop(); // note: this is Android-view location, not app
        // screen location
        LOGGER.d("onSizeChanged: location " + x + ", " + y);
        // Before the first load there is no controller, so a resize is not forwarded.
        AdController controller = getAdController();
        if (controller != null) {
            AdView view = controller.getCurrentAd();
            if (view != null) {
                view.onContainerPositionChanged(x, y, w, h);
            }
        }

    }

    /**
     * Interrupts all possible loading processes and stops the container from
     * cycling or being recreated in background. Also dismisses the current ad
     * if there is one.
     */
    public void stop() {
        // The current ad is dismissed before its controller is destroyed. The destroyed controller
        // makes the next load() rebuild one.
        try {
            monitors.destroy();
            if (getAdController() != null) {
                AdView view = getAdController().getCurrentAd();
                if (view != null) {
                    LOGGER.d("calling dismiss() from BaseGarvevoContainer");
                    view.dismiss();
                }
                getAdController().destroy();
            }

            isStopped = true;
        } catch (Exception e) {
            LOGGER.e("Failed to stop container.", e);
        }

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * This method returns the current Ad Configuration of the container
     *
     * @return the current Ad Configuration
     */
    public BaseAdConfiguration getAdConfiguration() {
        return adConfiguration;
    }

    /**
     * This method sets the viewablility, if set to false it stop ads from being
     * loaded. In cases where the view widget is not visible.
     *
     * @param viewable if view is visible
     */
    public void setViewable(final boolean viewable) {
        // Only real changes are forwarded, and only to a controller that already exists.
        if (viewable != this.viewable) {
            this.viewable = viewable;
            if (getAdController() != null) {
                getAdController().setViewable(viewable);
            }
        }
    }

    /**
     * Ad views are added through this method. The deprecated addView overloads below only
     * delegate.
     */
    public void addAdView(AdView child) {
        super.addView((View) child);
    }

    /**
     * Returns the first child whose id is not DUMMY_LAYOUT_ID, or null if every child has that id
     * or there are none.
     */
    public View getChild() {
        View adView = null;

        for (int i = 0; i < this.getChildCount(); i++) {
            if (this.getChildAt(i).getId() != DUMMY_LAYOUT_ID) {
                adView = this.getChildAt(i);
                break;
            }
        }
        return adView;
    }

    /**
     * Marked deprecated so direct callers get a compiler warning. The behaviour is plain
     * RelativeLayout.
     */
    @Override
    @Deprecated
    public void addView(View child, int width, int height) {
        super.addView(child, width, height);
    }

    @Override
    @Deprecated
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        super.addView(child, index, params);
    }

    @Override
    @Deprecated
    public void addView(View child, int index) {
        super.addView(child, index);
    }

    @Override
    @Deprecated
    public void addView(View child, ViewGroup.LayoutParams params) {
        super.addView(child, params);
    }

    @Override
    @Deprecated
    public void addView(View child) {
        super.addView(child);
    }

    @Override
    @Deprecated
    protected boolean addViewInLayout(View child, int index, ViewGroup.LayoutParams params, boolean preventRequestLayout) {
        return super.addViewInLayout(child, index, params, preventRequestLayout);
    }

    @Override
    @Deprecated
    protected boolean addViewInLayout(View child, int index, ViewGroup.LayoutParams params) {
        return super.addViewInLayout(child, index, params);
    }

    /**
     * Invokes the on click.
     */
    public boolean dispatchClick() {
        // Returns false while no controller exists.
        if (getAdController() != null) {
            return getAdController().dispatchClick();
        }
        return false;
    }

    public void setHardwareAccelerationEnabledForCurrentAd(boolean hardwareAcceleration) {
        if (getAdController() != null) {
            getAdController().setHardwareAccelerationEnabledForCurrentAd(hardwareAcceleration);
        }
    }

}
