/*
 * Moves a rich media view out of its parent into a full-size overlay container so it can take a
 * requested size and position, and puts it back when the resize is closed. The resizer itself
 * stays in the old slot as a same-sized placeholder. Callers set the properties first, then call
 * getResizePosition, then resize. getResizePosition checks the request, computes the pixel size,
 * offsets and layoutBounds, and builds the close region. resize then applies those shared fields:
 * the first time it reparents the view, and later it only moves it. notifyResize reports the new
 * state through the JavaScript bridge, and closeResize finds the placeholder and background by
 * their fixed IDs to undo the move.
 */
package com.garvevo.mobilesdk.publisher.view.internal;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.garvevo.mobilesdk.publisher.ErrorCause;
import com.garvevo.mobilesdk.publisher.bridge.JSBridgeInjectionBuilder;
import com.garvevo.mobilesdk.publisher.bridge.controllers.Controller;
import com.garvevo.mobilesdk.publisher.bridge.sizeunit.SizeUnit;
import com.garvevo.mobilesdk.publisher.bridge.sizeunit.SizeUnitFactory;
import com.garvevo.mobilesdk.publisher.bridge.sizeunit.SizeUnitType;
import com.garvevo.mobilesdk.publisher.deviceinfo.DeviceInformationProvider;
import com.garvevo.mobilesdk.publisher.log.SDKLogger;
import com.garvevo.mobilesdk.publisher.model.DefaultResizeAnimation;
import com.garvevo.mobilesdk.publisher.model.internal.AdType;
import com.garvevo.mobilesdk.publisher.model.internal.ResizeProperties;
import com.garvevo.mobilesdk.publisher.view.BannerResizeProperties;
import com.garvevo.mobilesdk.publisher.view.BannerResizeType;
import com.garvevo.mobilesdk.publisher.view.closebutton.CloseButtonFactory;

/**
 * This class is responsible for resizing the ad if MRAID's resize() method is called
 * and the ad's contents cannot fit in the default area
 */
public class OverlayResizer extends FrameLayout implements Resizable {

    private static final SDKLogger LOGGER = SDKLogger.getInstance(OverlayResizer.class);
    private View defaultCloseArea; // The default close region
    private FrameLayout contentView; // The root layout of the resized ad
    private RelativeLayout resizedAdContainer;
    private RichMediaView richMediaView;
    private ViewGroup.LayoutParams originalLayoutParams;
    private ResizeProperties resizeProperties;
    private BannerResizeProperties bannerResizeProperties;
    /**
     * Size and margins of the resized view inside the overlay. They also serve as the origin for
     * the close region and for the on-screen checks.
     */
    private RelativeLayout.LayoutParams layoutBounds;
    private DeviceInformationProvider deviceInformationProvider;
    /**
     * Pixel size after density scaling, or the content view's size when the request is -1.
     */
    private int resizedWidth;
    private int resizedHeight;
    /**
     * Base offsets that requested offsets are added to.
     */
    private int initialOffsetX;
    private int initialOffsetY;
    /**
     * Final pixel offsets after clamping, as reported to the creative.
     */
    private int offsetX;
    private int offsetY;
    /**
     * Slot of the view in its original parent, so closeResize can reinsert it where it was.
     */
    private int indexOfRichMediaView;

    /**
     * Fixed IDs let closeResize find the placeholder and the background through findViewById on
     * the root view.
     */
    private static final int PLACEHOLDER_ID = 100;
    private static final int BACKGROUND_ID = 101;
    /**
     * Compared against the requested values before density scaling.
     */
    private static final int MINIMUM_SIZE = 50;

    /**
     * Offsets are read here and again when the resize is closed. computeBounds adds requested
     * offsets to them until additionalResize moves this base to the latest position.
     */
    public OverlayResizer(RichMediaView richMediaViewController) throws ResizeException {
        super(richMediaViewController.getContext());
        // The width and height of this root layout act as the screen bounds, both for clamping and
        // for -1 sizes.
        contentView = richMediaViewController.getContainerRootLayout();
        deviceInformationProvider = new DeviceInformationProvider(richMediaViewController.getContext());
        this.richMediaView = richMediaViewController;
        initialOffsetX = richMediaViewController.getInitialContainerOffsetX();
        initialOffsetY = richMediaViewController.getInitialContainerOffsetY();
    }

    @Override
    public ViewGroup.LayoutParams closeResize() {
        // The base offsets are reread so that the reported properties, and any later resize, start
        // from the initial container position.
        initialOffsetX = richMediaView.getInitialContainerOffsetX();
        initialOffsetY = richMediaView.getInitialContainerOffsetY();
        BannerResizeProperties initialProps = new BannerResizeProperties(BannerResizeType.OVERLAY,
                originalLayoutParams.width, originalLayoutParams.height, initialOffsetY, initialOffsetX);
        richMediaView.notifyWillResize(initialProps);

        // This local variable shadows the field and looks up the platform content frame directly.
        FrameLayout contentView = (FrameLayout) richMediaView.getRootView().findViewById(android.R.id.content);
        FrameLayout placeHolder = (FrameLayout) richMediaView.getRootView().findViewById(PLACEHOLDER_ID);
        ViewGroup background = (ViewGroup) richMediaView.getRootView().findViewById(BACKGROUND_ID);

        // Reads defaultCloseArea and originalLayoutParams, so it expects an earlier
        // getResizePosition and firstResize.
        defaultCloseArea.setVisibility(View.GONE);

        // Without a placeholder the layout is left untouched and only the will and did
        // notifications go out.
        if (placeHolder != null) {
            ViewGroup parent = (ViewGroup) placeHolder.getParent();
            background.removeView(richMediaView);
            contentView.removeView(background);
            // Restores the pixel size recorded in firstResize before the view is reinserted.
            richMediaView.resetLayout(originalLayoutParams.width, originalLayoutParams.height);

            // A view can be added to only one parent, so any remaining parent is detached first.
            if (richMediaView.getParent() != null) {
                ((ViewGroup) richMediaView.getParent()).removeView(richMediaView);
            }

            // Inserting at the recorded index pushes the placeholder one slot later, and it is
            // removed next. For example, with the ad at 2, the placeholder moves to 3.
            parent.addView(richMediaView, indexOfRichMediaView);
            parent.removeView(placeHolder);

            richMediaView.setVisibility(View.VISIBLE);
            richMediaView.setViewState(ViewState.DEFAULT);

            parent.invalidate();
            richMediaView.requestLayout();
            parent.requestLayout();
            richMediaView.invalidate();

            JSBridgeInjectionBuilder builder = richMediaView.getJsBridgeInjectionBuilderFactory().createJsBridgeInjectionBuilder();
            SizeUnitFactory factory = SizeUnitFactory.getInstance();

            // Tells the creative it is back in the default state, at its original size given in
            // pixels.
            String injection = builder.appendState(ViewState.DEFAULT).appendSize(factory.getNewSizeUnit(originalLayoutParams.width, SizeUnitType.PIXEL), factory.getNewSizeUnit(originalLayoutParams.height, SizeUnitType.PIXEL)).buildInjectionString();
            richMediaView.injectJavaScriptIntoWebView(injection);
        }

        // Sent whether or not the layout was restored.
        richMediaView.notifyDidResize(initialProps);
        return originalLayoutParams;
    }

    @Override
    public View getRichMediaView() {
        return richMediaView;
    }

    @Override
    public void onOrientationChanged(int mOrientationDegrees) throws ResizeException {
        // Rebuilt so that getScreenRect reflects the new orientation.
        deviceInformationProvider = new DeviceInformationProvider(richMediaView.getContext());
        // For MRAID the close region is a layout that wraps the button, so its first child is
        // checked. Otherwise the bare view itself is checked.
        View closeButton = defaultCloseArea instanceof ViewGroup && ((ViewGroup) defaultCloseArea).getChildCount() > 0 ? ((ViewGroup) defaultCloseArea).getChildAt(0) : defaultCloseArea;
        // The check uses layoutBounds as they stand, before any recomputation.
        if (!isNestedViewInScreen((RelativeLayout.LayoutParams) closeButton.getLayoutParams())) {
            throw new ResizeException(ErrorCause.UNDEFINED, "The close button cannot be outside the screen!");
        }

        // Once a resize has run the state is RESIZED, so this takes the additionalResize path with
        // the current offsets.
        resize();
    }

    @Override
    public BannerResizeProperties getResizePosition(boolean throwExceptionIfInvalid) throws ResizeException {
        // Checked before density scaling.
        if (resizeProperties.getWidth() < MINIMUM_SIZE || resizeProperties.getHeight() < MINIMUM_SIZE) {
            throw new ResizeException(ErrorCause.UNDEFINED, "Creative can't have an area smaller than 50x50 pixels!");
        }

        // For example, a width of 320 at density 2 gives 640 pixels.
        layoutBounds = computeBounds(resizeProperties, richMediaView.getScreenDensity(), contentView);

        // Built before the size check. If that check throws, the new region is discarded and the
        // old one stays.
        View closeArea = createCloseRegion(resizeProperties);

        // Unless offscreen placement is allowed, the scaled size must fit inside the content view.
        if (!resizeProperties.isAllowOffscrean() && (resizedWidth > contentView.getWidth() || resizedHeight > contentView.getHeight())) {
            throw new ResizeException(ErrorCause.UNDEFINED, "Resize params exceed maxSize bounds.");
        }

        // The previous close region is removed only once the new one is accepted.
        if (defaultCloseArea != null && defaultCloseArea.getParent() instanceof ViewGroup) {
            ((ViewGroup) defaultCloseArea.getParent()).removeView(defaultCloseArea);
        }
        defaultCloseArea = closeArea;

        // notifyResize reports these, so getResizePosition must run before each resize. The
        // constructor takes the top offset before the left one.
        bannerResizeProperties = new BannerResizeProperties(BannerResizeType.OVERLAY, resizedWidth, resizedHeight, offsetY, offsetX);
        return bannerResizeProperties;
    }

    @Override
    public void setResizeProperties(ResizeProperties resizeProperties) {
        this.resizeProperties = resizeProperties;
    }

    private void firstResize() {
        // The initial container size is recorded here, and closeResize restores it.
        originalLayoutParams = new ViewGroup.LayoutParams(richMediaView.getInitialContainerWidth(), richMediaView.getInitialContainerHeight());
        ViewGroup adContainer = (ViewGroup) richMediaView.getParent();
        final int count = adContainer.getChildCount();
        int index = 0;

        // Find the position of the webview controller
        for (index = 0; index < count; index++) {
            if (adContainer.getChildAt(index) == richMediaView) {
                break;
            }
        }

        indexOfRichMediaView = index;

        // Add the placeholder to take the place of the resized webview
        setId(PLACEHOLDER_ID);
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(richMediaView.getWidth(), richMediaView.getHeight());
        // It is added before the ad is removed, so index still marks the ad's slot and the ad
        // shifts to index + 1.
        adContainer.addView(this, index, lp);
        adContainer.removeView(richMediaView);

        resizedAdContainer = new RelativeLayout(richMediaView.getContext());
        // The background fills the whole content view.
        FrameLayout.LayoutParams bgfl = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        resizedAdContainer.setId(BACKGROUND_ID);
        resizedAdContainer.setPadding(0, 0, 0, 0);

        richMediaView.setLayoutParams(layoutBounds);
        resizedAdContainer.addView(richMediaView);
        // Added after the ad so the close region draws above it.
        resizedAdContainer.addView(defaultCloseArea);

        contentView.addView(resizedAdContainer, bgfl);
        richMediaView.requestLayout();
        notifyResize();
    }

    private void additionalResize() {
        // The current position becomes the new base. For example, at density 2 a request of 100
        // from base 0 gives 200, and a later request of 50 gives 300.
        initialOffsetX = offsetX;
        initialOffsetY = offsetY;

        // The margins take the validated, scaled and clamped offsets from computeBounds.
        layoutBounds.leftMargin = offsetX;
        layoutBounds.topMargin = offsetY;

        richMediaView.setLayoutParams(layoutBounds);
        // The previous close region was removed in getResizePosition; an orientation change keeps
        // the current one attached.
        if (defaultCloseArea.getParent() == null) {
            resizedAdContainer.addView(defaultCloseArea); // default close area always on top
        }
        richMediaView.requestLayout();
        notifyResize();
    }

    @Override
    public void resize() {
        // DEFAULT means the view is still in its original parent. Any other state means it is
        // already in the overlay.
        if (richMediaView.getViewState().equals(ViewState.DEFAULT)) {
            firstResize();
        } else { // Resize() has been called before
            additionalResize();
        }
    }

    private RelativeLayout.LayoutParams computeBounds(ResizeProperties resizeProperties, float density, View contentView) {
        // -1 means the full content width or height.
        resizedWidth = resizeProperties.getWidth() == -1 ? contentView.getWidth() : (int) (resizeProperties.getWidth() * density);
        resizedHeight = resizeProperties.getHeight() == -1 ? contentView.getHeight() : (int) (resizeProperties.getHeight() * density);
        // -99999 keeps the base offset. Otherwise the scaled offset is added, so 20 at density 1.5
        // from base 10 gives 40.
        offsetX = (resizeProperties.getOffsetX() == -99999 ? initialOffsetX : initialOffsetX + (int) (resizeProperties.getOffsetX() * density));
        offsetY = resizeProperties.getOffsetY() == -99999 ? initialOffsetY : initialOffsetY + (int) (resizeProperties.getOffsetY() * density);

        return getViewsLayoutPosition(resizeProperties, contentView.getWidth(), contentView.getHeight());
    }

    /**
     * Clamping writes back into offsetX and offsetY, so notifyResize and the reported properties
     * see the clamped values.
     */
    private RelativeLayout.LayoutParams getViewsLayoutPosition(ResizeProperties resizeProperties, int screenWidth, int screenHeight) {
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(resizedWidth, resizedHeight);

        if (resizeProperties.isAllowOffscrean()) {
            layoutParams.topMargin = offsetY;
            layoutParams.leftMargin = offsetX;
        } else {
            int diff = 0;
            // An overflow on the right pulls the ad left. For example, a screen of 1080 with
            // offset 600 and width 640 gives a diff of -160, so the offset becomes 440.
            if ((diff = screenWidth - (offsetX + resizedWidth)) < 0) {
                offsetX += diff;
            }
            // If the ad is wider than the screen, the shift goes negative and is clamped to 0.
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

    private View createCloseRegion(ResizeProperties resizeProperties) throws ResizeException {

        // Other ad types get an empty view with no button.
        if (!AdType.MRAID.equals(richMediaView.getAdType())) {
            return new View(getContext());
        }

        RelativeLayout closeBtnLayout = new RelativeLayout(getContext());
        // Shares the ad's bounds, so the button margins below are measured from the ad's top-left
        // corner.
        closeBtnLayout.setLayoutParams(layoutBounds);

        CloseButtonFactory closeButtonFactory = new CloseButtonFactory(richMediaView.getAdConfiguration().getCloseButtonConfiguration());
        Button closeBtn = closeButtonFactory.getTopRightCloseAreaWithMargins(getContext());

        RelativeLayout.LayoutParams closeParams = new RelativeLayout.LayoutParams(closeBtn.getLayoutParams().width, closeBtn.getLayoutParams().height);

        // set the close button listeners
        closeBtn.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // A click undoes the resize.
                closeResize();
            }
        });

        // do some additional tests
        int w = closeBtn.getLayoutParams().width;
        int h = closeBtn.getLayoutParams().height;
        int x = 0;
        int y = 0;

        // check whether the ad has already been resized
        boolean isAlreadyResized = false;
        if (richMediaView.getViewState().equals(ViewState.RESIZED)) {
            isAlreadyResized = true;
        }

        ViewGroup parent = (ViewGroup) richMediaView.getParent();

        // get resized ad's dimensions
        final int resizedAdLeftMargin;
        if (isAlreadyResized) {
            // After a resize the ad's current left edge is the reference. Before one, the parent's
            // left edge is. Either way the requested offset is added as given.
            resizedAdLeftMargin = richMediaView.getLeft() + resizeProperties.getOffsetX();
        } else {
            resizedAdLeftMargin = parent.getLeft() + resizeProperties.getOffsetX();
        }
        // For example, 320 at density 2 is 640; with a 100-pixel button, BOTTOM_CENTER gives a
        // left margin of 270.
        final int resizedAdWidth = (int) (resizeProperties.getWidth() * richMediaView.getScreenDensity());
        final int buttonWidth = closeBtn.getLayoutParams().width;

        final int resizedAdTopMargin;
        if (isAlreadyResized) {
            resizedAdTopMargin = richMediaView.getTop() + resizeProperties.getOffsetY();
        } else {
            resizedAdTopMargin = parent.getTop() + resizeProperties.getOffsetY();
        }
        final int resizedAdHeight = (int) (resizeProperties.getHeight() * richMediaView.getScreenDensity());
        final int buttonHeight = closeBtn.getLayoutParams().height;

        // A position not listed here leaves both margins at 0, which is the ad's top-left corner.
        switch (resizeProperties.getCustomClosePosition()) {
            case BOTTOM_CENTER: {
                closeParams.leftMargin = (resizedAdWidth - buttonWidth) / 2;
                closeParams.topMargin = resizedAdHeight - buttonHeight;
                break;
            }

            case BOTTOM_LEFT: {
                closeParams.leftMargin = 0;
                closeParams.topMargin = resizedAdHeight - buttonHeight;
                break;
            }

            case BOTTOM_RIGHT: {
                closeParams.leftMargin = resizedAdWidth - buttonWidth;
                closeParams.topMargin = resizedAdHeight - buttonHeight;
                break;
            }

            case CENTER: {
                closeParams.leftMargin = (resizedAdWidth - buttonWidth) / 2;
                closeParams.topMargin = (resizedAdHeight - buttonHeight) / 2;
                break;
            }

            case TOP_CENTER: {
                closeParams.leftMargin = (resizedAdWidth - buttonWidth) / 2;
                closeParams.topMargin = 0;
                break;
            }

            case TOP_LEFT: {
                closeParams.leftMargin = 0;
                closeParams.topMargin = 0;
                break;
            }

            case TOP_RIGHT: {
                closeParams.leftMargin = resizedAdWidth - buttonWidth;
                closeParams.topMargin = 0;
                break;
            }
        }

        x = resizedAdLeftMargin + closeParams.leftMargin;
        y = resizedAdTopMargin + closeParams.topMargin;
        Rect screen = deviceInformationProvider.getScreenRect();
        // In the default state the button is checked against layoutBounds plus its margins. Once
        // resized, its absolute x and y are checked instead.
        if (richMediaView.getViewState().equals(ViewState.DEFAULT)) {
            if (!isNestedViewInScreen(closeParams)) {
                throw new ResizeException(ErrorCause.UNDEFINED, "The close button can't be outside of the screen!");
            }
        } else if (!screen.contains(x, y, (x + w), (y + h))) {
            throw new ResizeException(ErrorCause.UNDEFINED, "The close button can't be outside of the screen!");
        }

        closeBtnLayout.addView(closeBtn, closeParams);
        return closeBtnLayout;
    }

    private void notifyResize() {

        // A positive duration animates toward a copy of the bounds, so the animation does not work
        // on layoutBounds itself.
        if (resizeProperties.getAnimationDuration() > 0) {
            LOGGER.i("Overlay animation started with duration: " + resizeProperties.getAnimationDuration());
            // make a copy of the bounds for the animation
            RelativeLayout.LayoutParams layoutBoundsCopy = new RelativeLayout.LayoutParams(layoutBounds);
            richMediaView.setAfterAnimationParams(layoutBoundsCopy);
            final Animation animation = new DefaultResizeAnimation(richMediaView, layoutBoundsCopy);
            animation.setDuration(resizeProperties.getAnimationDuration());
            richMediaView.startAnimation(animation);
        }

        // send events to mraid and inform platform
        Controller.Dimensions dimensions = new Controller.Dimensions();
        // Keeps the requested units, before density scaling.
        dimensions.width = resizeProperties.getWidth();
        dimensions.height = resizeProperties.getHeight();

        richMediaView.setAfterResizeParams(dimensions);


        JSBridgeInjectionBuilder builder = richMediaView.getJsBridgeInjectionBuilderFactory().createJsBridgeInjectionBuilder();
        SizeUnitFactory factory = SizeUnitFactory.getInstance();

        // The size is sent in DIP while the position uses the clamped pixel offsets.
        SizeUnit width = factory.getNewSizeUnit(resizeProperties.getWidth(), SizeUnitType.DIP);
        SizeUnit height = factory.getNewSizeUnit(resizeProperties.getHeight(), SizeUnitType.DIP);

        SizeUnit x = factory.getNewSizeUnit(offsetX, SizeUnitType.PIXEL);
        SizeUnit y = factory.getNewSizeUnit(offsetY, SizeUnitType.PIXEL);

        String injection = builder.appendState(ViewState.RESIZED).appendSize(width, height).appendCurrentPosition(x, y, width, height).buildInjectionString();
        richMediaView.injectJavaScriptIntoWebView(injection);

        // From here on, resize takes the additionalResize path.
        richMediaView.setViewState(ViewState.RESIZED);
        // Reports the properties built by the last getResizePosition.
        richMediaView.notifyDidResize(bannerResizeProperties);
    }

    private boolean isNestedViewInScreen(RelativeLayout.LayoutParams viewLayoutParams) {
        // For example, bounds at 100,200 with a 100x100 view at margins 540,0 give the rectangle
        // 640,200 to 740,300, which must lie inside the screen.
        Rect screen = deviceInformationProvider.getScreenRect();
        int layoutLeft = layoutBounds.leftMargin;
        int layoutTop = layoutBounds.topMargin;
        int leftMarginOfViewInScreen = viewLayoutParams.leftMargin;
        int topMarginOfViewInScreen = viewLayoutParams.topMargin;
        int viewWidth = viewLayoutParams.width;
        int viewHeight = viewLayoutParams.height;

        // the nested view is positioned relative to the resized ad's bounds
        return screen.contains(layoutLeft + leftMarginOfViewInScreen, layoutTop + topMarginOfViewInScreen, (layoutLeft + leftMarginOfViewInScreen) + viewWidth, (layoutTop + topMarginOfViewInScreen) + viewHeight);
    }
}
