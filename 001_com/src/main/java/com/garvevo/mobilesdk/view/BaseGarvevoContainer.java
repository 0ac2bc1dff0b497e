/*
 * Hosts ad views in a RelativeLayout and starts the SDK services every container needs before a
 * subclass supplies the ad controller. Construction runs initContainer, which prepares cache,
 * locale, persistence, monitors and configuration, then starts the cache server and calls
 * initController last. load() sizes the container, gives itself to the controller and asks it to
 * load ads, restarting services and rebuilding a destroyed controller if stop() ran before. Both
 * load() and stop() do nothing while the current ad reports it cannot stop.
 */
package com.garvevo.mobilesdk.view;

import android.content.Context;
import android.os.Environment;
import android.util.AttributeSet;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.garvevo.mobilesdk.adprovider.UserAgentProvider;
import com.garvevo.mobilesdk.cache.CacheCleaner;
import com.garvevo.mobilesdk.cache.CachePathBuilder;
import com.garvevo.mobilesdk.cache.CacheServer;
import com.garvevo.mobilesdk.configuration.AdConfiguration;
import com.garvevo.mobilesdk.configuration.internal.AdConfigurationFactory;
import com.garvevo.mobilesdk.controller.AdController;
import com.garvevo.mobilesdk.locale.LocalizedTextsProvider;
import com.garvevo.mobilesdk.log.LogUtil;
import com.garvevo.mobilesdk.mediation.vdopia.internal.VdopiaKernel;
import com.garvevo.mobilesdk.model.PlacementType;
import com.garvevo.mobilesdk.monitor.Monitors;
import com.garvevo.mobilesdk.offlinetracking.OfflineEventsReporter;
import com.garvevo.mobilesdk.persistence.PersistenceClient;
import com.garvevo.mobilesdk.view.internal.AdView;

/**
 * The container of the banner and interstitial views.
 * 
 */
public abstract class BaseGarvevoContainer extends RelativeLayout {
	
	static {
		// Runs once when the class is loaded, before any container is constructed.
		CacheCleaner.initCleaner();
	}

	/**
	 * getChild skips children carrying this id.
	 */
	public static final int DUMMY_LAYOUT_ID = 99887766;

	private final static LogUtil LOGGER = LogUtil.getInstance(BaseGarvevoContainer.class);
	protected AdConfiguration adConfiguration;
	protected Monitors monitors;
	/**
	 * While false, load() does not load and reports onAdFailure to any callback instead.
	 */
	protected boolean viewable = true;
	/**
	 * Set by a successful stop(); the next load() clears it and restarts the services that stop()
	 * shut down.
	 */
	protected boolean isStopped = false;
	
	/**
	 * Seeded once from defaultSize in setSize and afterwards replaced only through
	 * setCurrentLayoutParams.
	 */
	private ViewGroup.LayoutParams currentSize;
	private ViewGroup.LayoutParams defaultSize;


	public BaseGarvevoContainer(Context context, AttributeSet attrs, int defStyle, PlacementType placementType) {
		super(context, attrs, defStyle);
		initContainer(context, placementType);
	}

	public BaseGarvevoContainer(Context context, AttributeSet attrs, PlacementType placementType) {
		super(context, attrs);
		initContainer(context, placementType);
	}

	public BaseGarvevoContainer(Context context, PlacementType placementType) {
		super(context);
		initContainer(context, placementType);
	}
	
	/**
	 * Order matters: monitors must exist before OfflineEventsReporter.init and initController, and
	 * the placement type is set on adConfiguration before the controller is created from it.
	 */
	private void initContainer(Context context, PlacementType placementType) {
		CachePathBuilder.hideFilesFromMediaScanner(Environment.getExternalStorageDirectory().getAbsolutePath(), context);
		LocalizedTextsProvider.init(context);
		PersistenceClient.connect(context);
		CacheCleaner.clean(context);
		setBackgroundColor(getResources().getColor(android.R.color.transparent));
		UserAgentProvider.init(context);
		monitors = new Monitors(context);
		adConfiguration = AdConfigurationFactory.createAdConfiguration(context);
		adConfiguration.setPlacementType(placementType);
		monitors.reload(getContext());
		OfflineEventsReporter.init(getContext(), monitors);
		CacheServer.init(getContext());
		CacheServer.getInstance().start();
		// This call happens inside the superclass constructor, before subclass field initializers
		// run, so subclass fields are still at their defaults here.
		initController(context, adConfiguration);
		
	}
	
	/**
	 * Initializes the adController.
	 * 
	 * Called from the constructor and whenever the container is loaded again after it was stopped
	 * and its controller destroyed.
	 * 
	 * @param adConfiguration
	 */
	protected abstract void initController(Context context, AdConfiguration adConfiguration);
	
	/**
	 * With force false the sizes are computed only on the first call. Layout params must already
	 * be assigned, since getLayoutParams() is read directly.
	 */
	private void setSize(boolean force) {
		if (force || defaultSize == null) {
			
			ViewGroup.LayoutParams layoutParams = getLayoutParams();
			int w = getLayoutParams().width;
			int h = getLayoutParams().height;

			if (ViewGroup.LayoutParams.WRAP_CONTENT == w) {
				LOGGER.w("You must set a fix size or FILL_PARRENT for the " + this.getClass().getSimpleName() + " width attribute.");
				layoutParams.width = ViewGroup.LayoutParams.FILL_PARENT;
				setLayoutParams(layoutParams);
			}

			if (ViewGroup.LayoutParams.WRAP_CONTENT == h) {
				LOGGER.w("You must set a fix size or FILL_PARRENT for the " + this.getClass().getSimpleName() + " height attribute.");
				// WRAP_CONTENT height becomes 50dp in pixels, rounded: at density 2.0, 50 * 2.0 +
				// 0.5 = 100.5, cast to 100.
				layoutParams.height = (int) (50 * getResources().getDisplayMetrics().density + 0.5f); /* 50dp height */
				setLayoutParams(layoutParams);
			}
			
			WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
			Display defaultDisplay = wm.getDefaultDisplay();
			
			// FILL_PARENT is replaced by the display size in pixels, so a FILL_PARENT width on a
			// 720-pixel-wide display gives a default width of 720; fixed sizes are copied as they
			// are.
			defaultSize = new RelativeLayout.LayoutParams(
				((layoutParams.width == ViewGroup.LayoutParams.FILL_PARENT) 
						? defaultDisplay.getWidth() 
						: layoutParams.width),
				((layoutParams.height == ViewGroup.LayoutParams.FILL_PARENT) 
						? defaultDisplay.getHeight() 
						: layoutParams.height)
			);

			// An existing currentSize is kept, so a forced recompute never overwrites a size set
			// through setCurrentLayoutParams.
			if (currentSize == null) {
				currentSize = new ViewGroup.LayoutParams(
						defaultSize.width, 
						defaultSize.height
				);
			}
		}
	}

	/**
	 * The AdView is cast to View, so the cast fails at runtime for an implementation that is not a
	 * View.
	 */
	public void addAdView(AdView view) {
		super.addView((View) view);
	}

	/**
	 * These overrides only delegate to RelativeLayout; addAdView is the non-deprecated way to add
	 * content.
	 */
	@Deprecated
	@Override
	public void addView(View child, int index, ViewGroup.LayoutParams params) {
		super.addView(child, index, params);
	}

	@Deprecated
	@Override
	public void addView(View child, ViewGroup.LayoutParams params) {
		super.addView(child, params);
	}

	@Deprecated
	@Override
	public void addView(View child, int width, int height) {
		super.addView(child, width, height);
	}

	@Deprecated
	@Override
	public void addView(View child, int index) {
		super.addView(child, index);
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

	/**
	 * Returns the first child view that is not the dummy layout view, or null if there is none.
	 */
	public View getChild() {
		for (int i = 0; i < getChildCount(); i++) {
			if (getChildAt(i).getId() != DUMMY_LAYOUT_ID) {
				return getChildAt(i);
			}
		}
		return null;
	}

	public AdConfiguration getAdConfiguration() {
		return adConfiguration;
	}
	
	protected abstract AdController getAdController();
	protected abstract GarvevoViewCallback getCallback();

	public ViewGroup.LayoutParams getCurrentLayoutParams() {
		return currentSize;
	}

	public ViewGroup.LayoutParams getDefaultLayoutParams() {
		return defaultSize;
	}

	public void load() {
		// The current ad's canStop() being false means an expanded ad is in focus, and loading is
		// skipped.
		if (getAdController().getCurrentAd() == null || getAdController().getCurrentAd().canStop()) {
			if (viewable) {
				try {
					// Repeats the service startup of initContainer after stop() shut it down.
					if (isStopped) {
						isStopped = false;

						monitors.reload(getContext());
						OfflineEventsReporter.init(getContext(), monitors);
						CacheServer.init(getContext());
						CacheServer.getInstance().start();

						// The controller is rebuilt only when stop() destroyed it; otherwise the
						// existing controller is reused.
						if (getAdController().isDestroyed()) {
							initController(getContext(), adConfiguration);
						}
					}
					
					setSize(false);
					getAdController().setManagedView(this);
					getAdController().loadAds();
					
				} catch (Exception e) {
					// Any exception from restart, sizing or loading is logged and not rethrown.
					LOGGER.e("Failed to load container.", e);
				}
			} else {
				// Without a callback the refused load passes silently.
				GarvevoViewCallback callback = getCallback();
				if(callback != null) {
					LOGGER.e("Can't call load() while viewable has been set to false. Please call setViewable(true) first!");
					callback.onAdFailure();
				}
			}
		} else {
			LOGGER.d("Did not load container because an expanded ad is in focus.");
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	public void setCurrentLayoutParams(ViewGroup.LayoutParams currentLayoutParams) {
		this.currentSize = currentLayoutParams;
	}

	public void setViewable(boolean viewable) {
		// The controller is told only when the flag actually changes.
		if (viewable != this.viewable) {
			this.viewable = viewable;
			getAdController().setViewable(viewable);
		}
	}

	public void stop() {
		try {
			
			// Uses the same guard as load(), so an expanded ad also blocks stopping.
			if (getAdController().getCurrentAd() == null || getAdController().getCurrentAd().canStop()) {
				isStopped = true;
				CacheServer.getInstance().stop();
				monitors.destroy();
				getAdController().destroy();
			} else {
				LOGGER.d("Did not stop container because an expanded ad is in focus.");
				return;
			}
		
		} catch (Exception e) {
			LOGGER.e("Failed to stop container.", e);
			return;
		}
		
		// Reached only after a successful stop; the early returns above skip destroying the Vdopia
		// kernel.
		try {
			VdopiaKernel.destroy();
		} catch (Exception e) {
			// failures while destroying the Vdopia kernel are ignored
		}
	}
	
}
