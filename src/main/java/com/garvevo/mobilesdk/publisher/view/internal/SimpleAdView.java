package com.garvevo.mobilesdk.publisher.view.internal;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.garvevo.mobilesdk.publisher.locale.LocalizedTextsProvider;
import com.garvevo.mobilesdk.publisher.log.SDKLogger;
import com.garvevo.mobilesdk.publisher.monitors.DeviceMonitors;
import com.garvevo.mobilesdk.publisher.offlinetracking.OfflineTrackingService;
import com.garvevo.mobilesdk.publisher.threading.SafeRunnable;

/**
 * Base web view for ads, with thread safe loading and destroy handling.
 * 
 */
public abstract class SimpleAdView extends WebView {

    private static final SDKLogger LOGGER = SDKLogger.getInstance(SimpleAdView.class);

    /**
     * Set at the end of destroy(). Once it is true, loads and further destroy calls do nothing.
     */
    protected boolean isDestroyed = false;
    /**
     * Read once at construction, so later display changes are not picked up.
     */
    private final float screenDensity;
    private Handler handler;

    /** thread safe runnable that wraps the last posted load call */
    private SafeRunnable currentRunnable;

    protected DeviceMonitors monitors;

    protected OfflineTrackingService offlineTrackingService;

    protected LocalizedTextsProvider localizedTextsProvider;

    /**
     * Creates new {@link SimpleAdView}.
     * 
     * @param context
     *            the application context that was supplied to the super class
     * @param monitors
     *            various device monitors needed for further operation
     */
    public SimpleAdView(Context context, DeviceMonitors monitors) {
        super(context);

        this.monitors = monitors;
        this.offlineTrackingService = new OfflineTrackingService(monitors.getNetworkMonitor());
        this.localizedTextsProvider = new LocalizedTextsProvider();
        this.screenDensity = obtainScreenDensity();

        LOGGER.d("New ad view created.");
        // Bound to the main looper, so posted loads run on the UI thread whichever thread calls
        // threadSafeLoad.
        handler = new Handler(getContext().getMainLooper());
    }

    private float obtainScreenDensity() {
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(metrics);
        return metrics.density;
    }

    /**
     * Common init method.
     */
    protected void initialize() {
        this.setBackgroundColor(Color.TRANSPARENT);
        this.getSettings().setJavaScriptEnabled(true);
        this.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        this.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        this.getSettings().setAppCacheEnabled(false);

        this.setScrollContainer(true);

        // setMediaPlaybackRequiresUserGesture exists only from API 17 on. On newer versions this
        // lets ad media start without a tap.
        if (Build.VERSION.SDK_INT >= 17) {
            this.getSettings().setMediaPlaybackRequiresUserGesture(false);
        }
    }

    /**
     * This is the central point that loads the ad URL into the web view.
     *
     * @param url the URL which should be loaded into the web view
     */
    protected void threadSafeLoadUrl(final String url) {
        // Checked when posting. The overridden loadUrl checks again when the runnable runs, in
        // case destroy came in between.
        if (!isDestroyed) {
            // Only the latest runnable is kept for destroy to remove. Earlier pending loads are
            // stopped by the isDestroyed check in loadUrl instead.
            currentRunnable = new SafeRunnable() {
                @Override
                public void safeRun() {
                    loadUrl(url);
                }
            };
            handler.post(currentRunnable);
        }
    }

    /**
     * This is the central point that loads the ad HTML skin into the web view.
     *
     * @param data the HTML skin which should be loaded into the web view
     */
    protected void threadSafeLoadData(final String data) {
        if (!isDestroyed) {
            currentRunnable = new SafeRunnable() {
                @Override
                public void safeRun() {
                    loadData(data, "text/html", "UTF-8");
                }
            };
            handler.post(currentRunnable);
        }
    }

    @Override
    public void loadUrl(String url) {
        if (!isDestroyed) {
            super.loadUrl(url);
        }
    }

    @Override
    public void loadData(String data, String mimeType, String encoding) {
        if (!isDestroyed) {
            super.loadData(data, mimeType, encoding);
        }
    }

    @Override
    public void destroy() {
        if (!isDestroyed) {
            // The pending load is removed first so it cannot run during teardown.
            handler.removeCallbacks(currentRunnable, null);

            offlineTrackingService.destroy();
            // Removed from the parent before WebView.destroy(), which expects the view to be
            // detached from the view hierarchy.
            detachFromParent();

            // Subclass cleanup runs while the web view is still usable.
            onDestroying();
            super.destroy();
            // Set only after every step completes. If a step throws, the flag stays false.
            isDestroyed = true;
            LOGGER.d("was destroyed.");
        }
    }

    private void detachFromParent() {
        ViewParent parent = getParent();
        if (parent != null && parent instanceof ViewGroup) {
            ((ViewGroup) parent).removeView(this);
            LOGGER.d("was detached.");
        }
    }

    /**
     * Method for resources cleanup, called before the web view itself is destroyed.
     */
    protected abstract void onDestroying();

    /**
     * Show dialog alert specifying that the device is not connected to a network.
     * 
     * @return true when the device is not connected to a network, false otherwise
     */
    protected boolean showNoNetworkDialog() {
        // Returns false both when connected and when the dialog could not be shown, so callers
        // cannot tell a failure from being connected.
        try {
            if (monitors.getNetworkMonitor().isDeviceConnected()) {
                return false;
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setMessage(
                    localizedTextsProvider.getText(getContext(), LocalizedTextsProvider.TextResources.TXT_NO_NETWORK))
                    .setPositiveButton(
                            localizedTextsProvider.getText(getContext(), LocalizedTextsProvider.TextResources.TXT_CONFIRM),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                }
                            });
            builder.create().show();
            return true;
        } catch (Exception exception) {
            LOGGER.e("Failed to launch network notification alert.", exception);
            return false;
        }
    }

    /**
     * Returns the screen density.
     * 
     * @return screen density
     */
    public float getScreenDensity() {
        return screenDensity;
    }
}
