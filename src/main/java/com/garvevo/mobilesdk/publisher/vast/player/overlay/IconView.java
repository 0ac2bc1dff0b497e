/*
 * Shows one VAST icon as a web view over a linear video; it stays invisible until the video
 * reaches the icon's offset. Progress bundles passed to update() drive it: the first one at or
 * past the offset posts loadResource to the main thread, and a later one past offset plus duration
 * calls dismiss(). addToParent posts the sizing and placement work to the main thread, and a
 * touch-up forwards the click-through, may clear the icon and fires the click trackers. The
 * isFinished flag ends the view's life: once dismiss() has run, addToParent and dismiss do
 * nothing.
 */
package com.garvevo.mobilesdk.publisher.vast.player.overlay;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.garvevo.mobilesdk.publisher.log.SDKLogger;
import com.garvevo.mobilesdk.publisher.monitors.DeviceMonitors;
import com.garvevo.mobilesdk.publisher.offlinetracking.OfflineTrackingService;
import com.garvevo.mobilesdk.publisher.threading.SafeRunnable;
import com.garvevo.mobilesdk.publisher.vast.controller.UniqueVideoURLEventReporter;
import com.garvevo.mobilesdk.publisher.vast.internal.CompanionHtmlFactory;
import com.garvevo.mobilesdk.publisher.vast.model.creatives.Icon;
import com.garvevo.mobilesdk.publisher.vast.model.creatives.resources.HTMLResource;
import com.garvevo.mobilesdk.publisher.vast.model.creatives.resources.IFrameResource;
import com.garvevo.mobilesdk.publisher.vast.model.creatives.resources.Resource;
import com.garvevo.mobilesdk.publisher.vast.model.creatives.resources.StaticResource;
import com.garvevo.mobilesdk.publisher.vast.reporting.VastReporters;
import com.garvevo.mobilesdk.publisher.view.internal.SimpleAdView;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Class used to display an Icon described by the VAST specs. This view will be responsible for displaying a content
 * described within an icon node.
 */
public class IconView extends SimpleAdView implements LinearOverlay {

    /** Used to assign unique ids */
    private static AtomicInteger ID_PROVIDER = new AtomicInteger(0);
    private static final String REPORT_TYPE_ICON_VIEW_TRACKING = "IconViewTracking";
    private static final String REPORT_TYPE_ICON_CLICK_TRACKING = "IconClickTracking";
    private static final SDKLogger LOGGER = SDKLogger.getInstance(IconView.class);

    /**
     * Set on the UI thread once a resource has been handed to the web view; clearIfTemporary and
     * update read it to know the icon has been shown.
     */
    private AtomicBoolean resourceLoaded = new AtomicBoolean(false);
    /** Set once the load runnable has been posted, so it is posted only one time. */
    private AtomicBoolean loadRequested = new AtomicBoolean(false);
    private UniqueVideoURLEventReporter urlEventReporter;
    private Icon icon;
    /**
     * Set by the first dismiss() and never reset, so a dismissed view cannot be added to a layout
     * again.
     */
    private AtomicBoolean isFinished = new AtomicBoolean(false);
    private OnIconClickedListener onIconClickedListener;
    /**
     * Taken from the shared counter (0, 1, 2… across all instances) and used only as a prefix in
     * log messages.
     */
    private int id;

    /**
     * Used to create a new IconView instance. You need to call the {@link #dismiss()} in order to dispose of this
     * instance.
     * @param newIcon
     * @param deviceMonitors
     */
    @SuppressLint({"ClickableViewAccessibility", "InlinedApi"})
    public IconView(Context context, Icon newIcon, DeviceMonitors deviceMonitors){
        super(context, deviceMonitors);

        // Each icon builds its own event reporter over an offline tracking service on the device's
        // network monitor, and uses it for both view and click trackers.
        urlEventReporter = VastReporters.getUrlEventReporter(new OfflineTrackingService(deviceMonitors.getNetworkMonitor()));

        initialize();

        id = ID_PROVIDER.getAndIncrement();

        setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        setWebViewClient(new WebViewClient());

        setBackgroundResource(android.R.color.transparent);

        icon = newIcon;
        LOGGER.d(id + " - IconView created with icon triggered to start at: " + newIcon.getOffset());

        setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                LOGGER.d(id + " - onTouch");
                // Every event is consumed by returning true, so the view keeps getting the
                // gesture, but only ACTION_UP counts as a click; a tap therefore fires the
                // listener and trackers once, not on DOWN as well.
                if (event.getActionMasked() != MotionEvent.ACTION_UP) {
                    return true;
                }
                if(onIconClickedListener != null) {
                    onIconClickedListener.onIconClicked(icon.getIconClickThrough());
                }

                // Only a loaded icon with no end time (duration Integer.MAX_VALUE) is dismissed
                // here; timed icons stay until update() ends them.
                clearIfTemporary();

                for (String iconClickTracking: icon.getIconClickTrackings()) {
                    urlEventReporter.reportEventAsynchronously(iconClickTracking, REPORT_TYPE_ICON_CLICK_TRACKING);
                }

                return true;
            }
        });

        // Stays hidden even once added to a layout, until loadResource's runnable makes it
        // visible.
        setVisibility(View.INVISIBLE);
    }


    /**
     * Method used to load the proper resource (as described by the stored icon) on this view instance
     */
    private void loadResource(){
        // Posting to a main-looper handler keeps all view and web view changes on the UI thread,
        // whatever thread update() was called from.
        Handler uiHandler = new Handler(getContext().getMainLooper());

        uiHandler.post(new SafeRunnable() {
            @Override
            public void safeRun() {
                setVisibility(View.VISIBLE);

                Resource bestResource = null;

                // The lowest weight wins, and on a tie the earlier resource is kept: weights 3, 1,
                // 1 pick the second. With no resources, bestResource stays null and none of the
                // branches below load anything.
                for (Resource resource: icon.getResources()) {
                    if(bestResource == null){
                        bestResource = resource;
                    }else{

                        if(bestResource.getWeight() > resource.getWeight()){
                            bestResource = resource;
                        }

                    }
                }

                if (bestResource instanceof HTMLResource) {

                    String completeHtml = CompanionHtmlFactory.buildCompanionHtml(((HTMLResource) bestResource).getCdata());
                    threadSafeLoadData(completeHtml);

                    LOGGER.d(id + " - Loading HTMLResource.");
                }

                else if(bestResource instanceof StaticResource){
                    threadSafeLoadUrl(((StaticResource) bestResource).getUri());

                    LOGGER.d(id + " - Loading StaticResource.");
                }

                else if (bestResource instanceof IFrameResource){
                    threadSafeLoadUrl(((IFrameResource) bestResource).getUri());

                    LOGGER.d(id + " - Loading IFrameResource.");
                }

                // Set even when nothing matched a known resource type, so clearIfTemporary treats
                // the icon as shown and view trackers still fire.
                resourceLoaded.set(true);

                bringToFront();

                // Runs once per view, because the loadRequested guard in update() lets this
                // runnable be posted only one time.
                reportIconTrackingEvents();
            }
        });
    }

    private void reportIconTrackingEvents() {
        for (String iconViewTracking: icon.getIconViewTrackings()) {
            urlEventReporter.reportEventAsynchronously(iconViewTracking, REPORT_TYPE_ICON_VIEW_TRACKING);
        }
    }

    @Override
    protected void onDestroying() {

    }

    /**
     * Method used to detach this IconView instance from its container. Once you create a new IconView instance you need
     * to call this method to dispose of it.
     */
    @Override
    public void dismiss() {
        if(isFinished.get()){
            return;
        }

        LOGGER.d(id + " - dismiss()");

        // removeFromParent returns early once isFinished is true, so the flag must be set only
        // after this call or the view would never leave its parent.
        removeFromParent();

        isFinished.set(true);
    }

    /**
     * Method used to add the current IconView instance to the given relative layout. The
     * layout difference will be calculated taking into consideration the specified icon attributes.
     * @param relativeLayout Layout into which to add the current instance
     */
    public void addToParent(final RelativeLayout relativeLayout) {

        if(isFinished.get()){
            return;
        }

        LOGGER.d(id + " - addToRelativeLayout()");

        Handler uiHandler = new Handler(getContext().getMainLooper());

        uiHandler.post(new SafeRunnable() {
            @Override
            public void safeRun() {

                // A view that already has a parent cannot be added again, so any earlier placement
                // is removed before the new layout params are applied.
                removeFromParentOnCurrentThread();

                // Icon sizes are in density-independent units: width 50 at density 2.0 gives 100
                // px. The int cast truncates fractions.
                int viewWidth = (int)(icon.getWidth() * getScreenDensity());
                int viewHeight = (int)(icon.getHeight() * getScreenDensity());

                RelativeLayout.LayoutParams iconViewLayoutParams = new RelativeLayout.LayoutParams(viewWidth, viewHeight);

                // The x attribute string is classified as LEFT, RIGHT or a NUMBER; anything else
                // falls to the default branch.
                Icon.IconPosition iconPosition = icon.getIconPosition(icon.getxPosition());

                switch (iconPosition){
                    case LEFT:
                        iconViewLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
                        iconViewLayoutParams.leftMargin = (int)(icon.getExtraHorizontalMargin() * getScreenDensity());
                        break;

                    case RIGHT:
                        iconViewLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
                        iconViewLayoutParams.rightMargin = (int)(icon.getExtraHorizontalMargin() * getScreenDensity());
                        break;

                    case NUMBER:
                        // A numeric x is a left offset in dp: "20" at density 1.5 gives a 30 px
                        // left margin with no alignment rule.
                        iconViewLayoutParams.leftMargin = (int)(Integer.parseInt(icon.getxPosition()) * getScreenDensity());
                        break;

                    // Returning here skips addView, so the icon is never placed, although update()
                    // may still load its resource and fire view trackers.
                    default:
                        LOGGER.d(id + " - Icon's X position has invalid value: " + icon.getxPosition());
                        return;
                }


                iconPosition = icon.getIconPosition(icon.getyPosition());

                switch (iconPosition){
                    case NUMBER:
                        // A numeric y becomes a top margin in dp, scaled the same way as x.
                        iconViewLayoutParams.topMargin = (int)(Integer.parseInt(icon.getyPosition()) * getScreenDensity());
                        break;
                    case BOTTOM:
                        iconViewLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
                        break;
                    case TOP:
                        iconViewLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
                        break;
                    default:
                        LOGGER.d(id + " - Icon's Y position has invalid value: " + icon.getyPosition());
                        return;
                }

                relativeLayout.addView(IconView.this, iconViewLayoutParams);
            }
        });
    }

    /**
     * Method used to remove this instance from its container. This method will do the actual work from the UI thread.
     */
    private void removeFromParent(){
        if(isFinished.get()){
            return ;
        }

        LOGGER.d(id + " - removeFromParent()");

        Handler uiHandler = new Handler(getContext().getMainLooper());

        uiHandler.post(new SafeRunnable() {
            @Override
            public void safeRun() {
                removeFromParentOnCurrentThread();
            }
        });
    }

    /**
     * Method used to remove this instance from its parent view on this thread
     */
    private void removeFromParentOnCurrentThread(){
        // Touches the view tree directly, so callers must already be on the UI thread; both
        // callers reach it from main-looper runnables.
        ViewGroup parent = (ViewGroup) getParent();
        if(parent!=null) {
            parent.removeView(this);
        }
    }

    public void setOnIconClickedListener(OnIconClickedListener listener){
        onIconClickedListener = listener;
    }

    @Override
    public void update(Bundle updateParams) {
        // A bundle without this key yields 0, which is before any positive offset and so triggers
        // nothing.
        long currentProgress = updateParams.getLong(LINEAR_PROGRESS);

        // compareAndSet lets just one caller post the load, even if update() is called again
        // before the UI thread sets resourceLoaded. With offset 5000, progress 5000 starts
        // loading.
        if(!resourceLoaded.get() && currentProgress >= icon.getOffset() && loadRequested.compareAndSet(false, true)){
            LOGGER.d(id + " - Loading resource for Icon view at time: " + currentProgress);
            loadResource();
        }

        // A duration of Integer.MAX_VALUE marks an icon with no end time. Otherwise, with offset
        // 5000 and duration 3000, the icon is dismissed once progress reaches 8000.
        if(!isFinished.get() && icon.getDuration() != Integer.MAX_VALUE && currentProgress >= (icon.getOffset() + icon.getDuration())){
            LOGGER.d(id + " - Icon view stopping at time: " + currentProgress);
            dismiss();
        }

        if(currentProgress == 100){
            LOGGER.d(id + " - Icon view stopping at time: " + currentProgress);
            dismiss();
        }
    }

    public void clearIfTemporary() {
        // Both conditions are needed: an icon not yet loaded, or one with a set duration, is left
        // alone.
        if(resourceLoaded.get() && icon.getDuration() == Integer.MAX_VALUE) {
            dismiss();
        }
    }
}
