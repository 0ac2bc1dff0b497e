/*
 * Lifts an MRAID ad out of its place in the layout into a full-screen RelativeLayout over the
 * activity's content view, sized and placed from ResizeProperties, and puts it back on close.
 * createResizedView computes the bounds, swaps the ad for this placeholder at the same child
 * index, wraps the ad with a close area in the overlay, and tells the page it is RESIZED. resize
 * and onOrientationChanged recompute the bounds on the existing overlay. closeResize finds the
 * placeholder and overlay by their fixed ids, restores the ad at its old index and size, and
 * reports DEFAULT. computeBounds writes the size and offset fields that the bounds check, the
 * close area and notifyResize then read, so it must run first.
 */
package com.garvevo.mobilesdk.publisher.view.internal;

import android.content.res.Configuration;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.garvevo.mobilesdk.commons.log.SDKLogger;
import com.garvevo.mobilesdk.publisher.bridge.JSBridgeInjectionBuilder;
import com.garvevo.mobilesdk.publisher.bridge.controllers.Controller;
import com.garvevo.mobilesdk.publisher.bridge.sizeunit.SizeUnit;
import com.garvevo.mobilesdk.publisher.bridge.sizeunit.SizeUnitFactory;
import com.garvevo.mobilesdk.publisher.bridge.sizeunit.SizeUnitType;
import com.garvevo.mobilesdk.publisher.model.internal.ResizeProperties;

public class ResizedMRAID2View extends FrameLayout implements Resizable {

    private static final SDKLogger LOGGER = SDKLogger.getInstance(ResizedMRAID2View.class);

    /**
     * closeResize looks up the placeholder and overlay through the root view by these ids, so no
     * other view in the window may use them.
     */
    protected static final int PLACEHOLDER_ID = 100;
    protected static final int BACKGROUND_ID = 101;

    private MRAIDView mraidView;
    /**
     * The ad's size before the first resize; closeResize restores and reports it.
     */
    private ViewGroup.LayoutParams beforeResizeParams;
    /**
     * The ad's child index in its original parent, so it goes back into the same slot.
     */
    private int indexOfMraidView;


    /**
     * The resized size in pixels, written by computeBounds.
     */
    private int resizedWidth;
    private int resizedHeight;

    /**
     * Final margins in pixels after clamping; the initial offsets are the container position that
     * requested offsets are added to.
     */
    private int offsetX;
    private int offsetY;
    private int initialOffsetX;
    private int initialOffsetY;

    private ResizeProperties resizeProperties;

    private View defaultCloseArea;
    private RelativeLayout resizedAdContainer;

    /**
     * Private: instances come only from createResizedView, which fills every field the other
     * methods depend on.
     */
    private ResizedMRAID2View(final MRAIDView mraidView) {
        super(mraidView.getContext());
        this.mraidView = mraidView;
    }

    public View getMraidView() {
        return mraidView;
    }

    public ViewGroup.LayoutParams getBeforeResizeParams() {
        return beforeResizeParams;
    }

    public int getIndexOfMraidView() {
        return indexOfMraidView;
    }

    @Override
    public ViewGroup.LayoutParams closeResize() {
        // Lookups go through the root view because the ad now sits in the overlay, not in its
        // original parent.
        FrameLayout contentView = mraidView.getRootView().findViewById(android.R.id.content);
        FrameLayout placeHolder = mraidView.getRootView().findViewById(PLACEHOLDER_ID);
        ViewGroup background = mraidView.getRootView().findViewById(BACKGROUND_ID);
        defaultCloseArea.setVisibility(View.GONE);

        // If no placeholder is found, the layout is left untouched, but the ad is still notified
        // of the pre-resize size.
        if (placeHolder != null) {
            // The placeholder's parent is the ad's original container.
            ViewGroup parent = (ViewGroup) placeHolder.getParent();
            background.removeView(mraidView);
            contentView.removeView(background);
            // Reset to the saved size before re-adding, so the ad does not keep the overlay's
            // RelativeLayout params.
            mraidView.resetLayout(beforeResizeParams.width, beforeResizeParams.height);
            // Inserting at the saved index pushes the placeholder one slot right, so removing it
            // next leaves the siblings in their original order.
            parent.addView(mraidView, indexOfMraidView);
            parent.removeView(placeHolder);
            mraidView.setVisibility(VISIBLE);
            mraidView.setViewState(ViewState.DEFAULT);
            parent.invalidate();
            mraidView.requestLayout();
            parent.requestLayout();
            mraidView.invalidate();
            // Tells the page the state is DEFAULT, with the restored size given in pixels.
            JSBridgeInjectionBuilder builder = mraidView.getJsBridgeInjectionBuilderFactory().createJsBridgeInjectionBuilder();
            SizeUnitFactory factory = SizeUnitFactory.getInstance();
            final String injection = builder
                    .appendState(ViewState.DEFAULT)
                    .appendSize(
                            factory.getNewSizeUnit(beforeResizeParams.width, SizeUnitType.PIXEL),
                            factory.getNewSizeUnit(beforeResizeParams.height, SizeUnitType.PIXEL))
                    .buildInjectionString();
            mraidView.injectJavaScriptIntoWebView(injection);
        }
        mraidView.notifyResize(beforeResizeParams.width, beforeResizeParams.height, false);
        return beforeResizeParams;
    }

    @Override
    public void resize(final ResizeProperties resizeProperties) throws ResizeException {
        // Offsets are relative to the ad's container, so repeating a resize puts the ad in the same
        // place. Example: a container at 50 px and a request of 20 dp at density 2 give 50 + 40 = 90 px.
        this.resizeProperties = resizeProperties;
        FrameLayout contentView = mraidView.getRootView().findViewById(android.R.id.content);
        initialOffsetX = mraidView.getInitialContainerOffsetX();
        initialOffsetY = mraidView.getInitialContainerOffsetY();
        // computeBounds updates the size and offset fields in place, and the returned params
        // already hold the clamped margins.
        RelativeLayout.LayoutParams fl = computeBounds(resizeProperties, this, mraidView.getDensity(), contentView);

        // Unless offscreen is allowed, a size larger than the content view is refused. On this
        // throw the fields already hold the rejected values, while the layout still shows the old
        // bounds.
        if (!resizeProperties.isAllowOffscrean() && (resizedWidth > contentView.getWidth() || resizedHeight > contentView.getHeight())) {
            throw new ResizeException("Resize params exceed maxSize bounds.");
        }

        mraidView.setLayoutParams(fl);
        // The close area is rebuilt rather than moved, because its size and margins are fixed from
        // the current fields when it is created.
        resizedAdContainer.removeView(defaultCloseArea);
        defaultCloseArea = createCloseRegion(resizeProperties);
        resizedAdContainer.addView(defaultCloseArea);
        mraidView.requestLayout();
        notifyResize(this);
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        LOGGER.d("resize: onConfigurationChanged " + mraidView.getInitialContainerOffsetY());
    }

    /**
     * Reports the size to the page in dp. A requested size is passed through, while -1 (fill) is
     * converted back from pixels with truncation. Example: a 1080 px fill at density 3 gives 360
     * dp.
     */
    private static void notifyResize(final ResizedMRAID2View resizedView) {
        Controller.Dimensions dimensions = new Controller.Dimensions();
        int widthDip = resizedView.resizeProperties.getWidth() == -1
                ? (int) (resizedView.resizedWidth / resizedView.mraidView.getDensity()) : (int) resizedView.resizeProperties.getWidth();
        int heightDip = resizedView.resizeProperties.getHeight() == -1
                ? (int) (resizedView.resizedHeight / resizedView.mraidView.getDensity()) : (int) resizedView.resizeProperties.getHeight();
        dimensions.width = widthDip;
        dimensions.height = heightDip;
        resizedView.mraidView.setAfterResizeParams(dimensions);

        JSBridgeInjectionBuilder builder = resizedView.mraidView.getJsBridgeInjectionBuilderFactory().createJsBridgeInjectionBuilder();
        SizeUnitFactory factory = SizeUnitFactory.getInstance();
        SizeUnit width = factory.getNewSizeUnit(widthDip, SizeUnitType.DIP);
        SizeUnit height = factory.getNewSizeUnit(heightDip, SizeUnitType.DIP);
        final String injection = builder
                .appendState(ViewState.RESIZED)
                .appendSize(width, height)
                .buildInjectionString();

        resizedView.mraidView.injectJavaScriptIntoWebView(injection);
        // The state becomes RESIZED only after the new size has been injected into the page.
        resizedView.mraidView.setViewState(ViewState.RESIZED);
        resizedView.mraidView.notifyResize(width.getValue(SizeUnitType.PIXEL), height.getValue(SizeUnitType.PIXEL), false);
    }

    /**
     * Static, but it writes into the given view's fields. initialOffsetX and initialOffsetY must
     * already be set, because offsets are added to them. Example: 300 dp at density 2 gives 600
     * px.
     */
    private static RelativeLayout.LayoutParams computeBounds(final ResizeProperties resizeProperties, final ResizedMRAID2View resizedMRAID2View, final float density, final View contentView) {
        // A size of -1 fills the content view; an offset of -99999 keeps the initial offset.
        resizedMRAID2View.resizedWidth = resizeProperties.getWidth() == -1 ? contentView.getWidth() : (int) (resizeProperties.getWidth() * density);
        resizedMRAID2View.resizedHeight = resizeProperties.getHeight() == -1 ? contentView.getHeight() : (int) (resizeProperties.getHeight() * density);
        resizedMRAID2View.offsetX = resizeProperties.getOffsetX() == -99999 ? resizedMRAID2View.initialOffsetX
                : resizedMRAID2View.initialOffsetX + (int) (resizeProperties.getOffsetX() * density);
        resizedMRAID2View.offsetY = resizeProperties.getOffsetY() == -99999 ? resizedMRAID2View.initialOffsetY
                : resizedMRAID2View.initialOffsetY + (int) (resizeProperties.getOffsetY() * density);

        return resizedMRAID2View.getViewsLayoutPosition(resizeProperties, contentView.getWidth(), contentView.getHeight());
    }

    /**
     * The bounds check runs before any view is moved, so a rejected resize leaves the layout
     * untouched.
     */
    public static ResizedMRAID2View createResizedView(final ResizeProperties resizeProperties, final MRAIDView mraidView) throws ResizeException {

        ResizedMRAID2View resizedView = new ResizedMRAID2View(mraidView);
        resizedView.resizeProperties = resizeProperties;


        resizedView.initialOffsetX = mraidView.getInitialContainerOffsetX();
        resizedView.initialOffsetY = mraidView.getInitialContainerOffsetY();

        FrameLayout contentView = mraidView.getRootView().findViewById(android.R.id.content);

        RelativeLayout.LayoutParams fl = computeBounds(resizeProperties, resizedView, mraidView.getDensity(), contentView);

        if (!resizeProperties.isAllowOffscrean() && (resizedView.resizedWidth > contentView.getWidth() || resizedView.resizedHeight > contentView.getHeight())) {
            throw new ResizeException("Resize params exceed maxSize bounds.");
        }

        // Captured from the ad's current laid-out width and height, before it is reparented.
        resizedView.beforeResizeParams = new ViewGroup.LayoutParams(mraidView.getWidth(), mraidView.getHeight());

        ViewGroup adContainer = (ViewGroup) mraidView.getParent();
        int index = 0;
        int count = adContainer.getChildCount();
        // A linear search for the ad among its siblings, to keep its slot.
        while (index < count && adContainer.getChildAt(index) != mraidView) {
            index++;
        }
        resizedView.indexOfMraidView = index;
        resizedView.setId(PLACEHOLDER_ID);
        // The placeholder takes the ad's old size, so the surrounding layout does not shift.
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(mraidView.getWidth(), mraidView.getHeight());
        // Adding the placeholder at the ad's index before removing the ad keeps the sibling order
        // intact.
        adContainer.addView(resizedView, index, lp);
        adContainer.removeView(mraidView);

        resizedView.resizedAdContainer = new RelativeLayout(mraidView.getContext());
        FrameLayout.LayoutParams bgfl = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

        resizedView.resizedAdContainer.setId(BACKGROUND_ID);
        resizedView.resizedAdContainer.setPadding(0, 0, 0, 0);
        // The ad was detached from its old parent above, which is required before it can be added
        // here because a view has only one parent.
        mraidView.setLayoutParams(fl);
        resizedView.resizedAdContainer.addView(mraidView);


        // Added after the ad, so the close area draws on top of it.
        resizedView.defaultCloseArea = resizedView.createCloseRegion(resizeProperties);
        resizedView.resizedAdContainer.addView(resizedView.defaultCloseArea);

        // The overlay fills the content view, so the margins place the ad relative to the
        // content's top-left corner.
        contentView.addView(resizedView.resizedAdContainer, bgfl);
        mraidView.requestLayout();
        notifyResize(resizedView);
        return resizedView;
    }

    /**
     * With offscreen allowed, the margins are used as computed. Otherwise the ad is shifted left
     * or up until its far edge fits, then clamped at 0. Example: screen 1080, offsetX 900 and
     * width 300 give diff -120 and offsetX 780. The clamped offsets are stored back into the
     * fields that createCloseRegion reads.
     */
    private RelativeLayout.LayoutParams getViewsLayoutPosition(final ResizeProperties resizeProperties, int screenWidth, int screenHeight) {
        final RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                resizedWidth, resizedHeight);
        if (resizeProperties.isAllowOffscrean()) {
            layoutParams.topMargin = offsetY;
            layoutParams.leftMargin = offsetX;
        } else {
            int diff = 0;
            if ((diff = screenWidth - (offsetX + resizedWidth)) < 0) {
                offsetX += diff;
            }
            if (offsetX < 0) {
                offsetX = 0;
            }
            diff = 0;

            if ((diff = screenHeight - (offsetY + resizedHeight)) < 0) {
                offsetY += diff;
            }
            if (offsetY < 0) {
                offsetY = 0;
            }


            layoutParams.topMargin = offsetY;
            layoutParams.leftMargin = offsetX;
        }
        return layoutParams;
    }

    /**
     * The close region covers exactly the ad's bounds, using the clamped size and offset fields.
     * The button is placed inside it at the requested position; any other value leaves it at the
     * top-left, RelativeLayout's default.
     */
    private View createCloseRegion(final ResizeProperties resizeProperties) {
        final RelativeLayout closeBtnLayout = new RelativeLayout(getContext());
        RelativeLayout.LayoutParams closeBtnLayoutParams = new RelativeLayout.LayoutParams(resizedWidth, resizedHeight);
        closeBtnLayoutParams.topMargin = offsetY;
        closeBtnLayoutParams.leftMargin = offsetX;
        closeBtnLayout.setLayoutParams(closeBtnLayoutParams);


        final DefaultCloseArea closeBtn = new DefaultCloseArea(getContext(), false);
        // Relies on DefaultCloseArea having set its own LayoutParams in its constructor; otherwise
        // getLayoutParams returns null here.
        final RelativeLayout.LayoutParams closeParams = new RelativeLayout.LayoutParams(
                closeBtn.getLayoutParams().width, closeBtn.getLayoutParams().height);

        closeBtn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Tapping restores the ad to its original place through closeResize.
                closeResize();
            }
        });

        switch (resizeProperties.getCustomClosePosition()) {
            case BOTTOM_CENTER:
                closeParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
                closeParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
                break;
            case BOTTOM_LEFT:
                closeParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
                closeParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
                break;
            case BOTTOM_RIGHT:
                closeParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
                closeParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
                break;
            case CENTER:
                closeParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
                break;
            case TOP_CENTER:
                closeParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
                closeParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
                break;
            case TOP_LEFT:
                closeParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
                closeParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
                break;
            case TOP_RIGHT:
                closeParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
                closeParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
                break;
            default:
                break;
        }
        closeBtnLayout.addView(closeBtn, closeParams);
        return closeBtnLayout;
    }

    @Override
    public void onOrientationChanged(int orientation) throws ResizeException {
        // Recomputes the bounds against the content view's new size; a ResizeException propagates
        // to the caller.
        ResizedMRAID2View.this.resize(resizeProperties);
        LOGGER.d("resize: onOrientationChanged " + mraidView.getInitialContainerOffsetY());
    }
}
