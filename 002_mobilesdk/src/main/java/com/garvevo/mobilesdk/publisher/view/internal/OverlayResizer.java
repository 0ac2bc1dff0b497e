package com.garvevo.mobilesdk.publisher.view.internal;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.garvevo.mobilesdk.commons.log.SDKLogger;
import com.garvevo.mobilesdk.commons.utils.ContentViewProvider;
import com.garvevo.mobilesdk.publisher.bridge.JSBridgeInjectionBuilder;
import com.garvevo.mobilesdk.publisher.bridge.controllers.Controller;
import com.garvevo.mobilesdk.publisher.bridge.sizeunit.SizeUnit;
import com.garvevo.mobilesdk.publisher.bridge.sizeunit.SizeUnitFactory;
import com.garvevo.mobilesdk.publisher.bridge.sizeunit.SizeUnitType;
import com.garvevo.mobilesdk.publisher.model.DefaultResizeAnimation;
import com.garvevo.mobilesdk.publisher.model.internal.AdType;
import com.garvevo.mobilesdk.publisher.model.internal.ResizeProperties;
import com.garvevo.mobilesdk.publisher.view.BannerResizeProperties;
import com.garvevo.mobilesdk.publisher.view.BannerResizeType;

/**
 * The OverlayResizer class is responsible for specific functionality of resize.
 */
public class OverlayResizer extends FrameLayout implements Resizable {

    /** SDKLogger instance. */
    private static final SDKLogger LOGGER = SDKLogger.getInstance(OverlayResizer.class);

    /** Fixed constant. Identifier for the background RelativeLayout. */
    private static final int BACKGROUND_ID = 101;

    /** Fixed constant. Identifier for the placeholder FrameLayout layout. */
    private static final int PLACEHOLDER_ID = 100;

    /** Fixed constant. Minimum value for resize for width and height. */
    private static final int MINIMUM_SIZE = 50;

    /**
     * Index of the RichMediaView instance inside the
     * ViewGroup(parent).
     */
    private int indexOfRichMediaView;

    /** The resized width in pixels. */
    private int resizedWidth;

    /** The resized height in pixels. */
    private int resizedHeight;

    /** The resized X offset in pixels. */
    private int offsetX;

    /** The resized Y offset in pixels. */
    private int offsetY;

    /** The initial X offset of the RichMediaView to the top left corner of the application window. */
    private int initialOffsetX;

    /** The initial Y offset of the RichMediaView to the top left corner of the application window. */
    private int initialOffsetY;

    /** The original view's layout params dimensions. */
    private ViewGroup.LayoutParams originalLayoutParams;

    /** The RichMediaView WPL resize properties. */
    private ResizeProperties resizeProperties;

    /** The RichMediaView instance. */
    private RichMediaView richMediaView;

    /** The default close area. */
    private View defaultCloseArea;

    /** The resized ad containing layout. */
    private RelativeLayout resizedAdContainer;

    /** The frame layout in which RichMediaView is placed. */
    private FrameLayout contentView = ContentViewProvider.getInstance().getContentView();
    
    /** The layout params for the ad. */
    private RelativeLayout.LayoutParams layoutBounds;
    
    /** Resize properties which are provided to publisher */
    private BannerResizeProperties bannerResizeProperties;

    /**
     * The constructor which sets the RichMediaView instance.
     * 
     * @param richMediaView
     *            The RichMediaView instance.
     */
    public OverlayResizer(RichMediaView richMediaView) {
        // Lifts the view out of its container into a full-screen RelativeLayout on the content
        // view. This instance stays in the old slot as a placeholder of the old size, and
        // closeResize moves the view back.
        super(richMediaView.getContext());
        this.richMediaView = richMediaView;
        // additionalResize overwrites these with the last offsets, so each further resize is
        // relative to the current position.
        this.initialOffsetX = richMediaView.getInitialContainerOffsetX();
        this.initialOffsetY = richMediaView.getInitialContainerOffsetY();
    }

    @Override
    public ViewGroup.LayoutParams closeResize() {
        BannerResizeProperties initialProps = new BannerResizeProperties(BannerResizeType.OVERLAY, originalLayoutParams.width, originalLayoutParams.height, initialOffsetY, initialOffsetX);
        richMediaView.notifyWillResize(initialProps);
        FrameLayout contentView = (FrameLayout) richMediaView.getRootView().findViewById(android.R.id.content);
        // Found by the fixed IDs assigned in firstResize. Without a placeholder the view is not
        // moved back, but listeners are still notified.
        FrameLayout placeHolder = (FrameLayout) richMediaView.getRootView().findViewById(PLACEHOLDER_ID);
        ViewGroup background = (ViewGroup) richMediaView.getRootView().findViewById(BACKGROUND_ID);
        defaultCloseArea.setVisibility(View.GONE);
        
        
        if (placeHolder != null) {
            ViewGroup parent = (ViewGroup) placeHolder.getParent();
            // The view must leave the background container before it is re-added, since a view can
            // have only one parent.
            background.removeView(richMediaView);
            contentView.removeView(background);
            richMediaView.resetLayout(originalLayoutParams.width, originalLayoutParams.height);
            // Inserting at the stored index pushes the placeholder to index + 1, and it is then
            // removed, so the view regains its old slot.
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
            String injection = builder.appendState(ViewState.DEFAULT)
                .appendSize(factory.getNewSizeUnit(originalLayoutParams.width, SizeUnitType.PIXEL), factory.getNewSizeUnit(originalLayoutParams.height, SizeUnitType.PIXEL))
                .buildInjectionString();
            richMediaView.injectJavaScriptIntoWebView(injection);
        }
        richMediaView.notifyDidResize(initialProps);
        return originalLayoutParams;
    }

    @Override
    public View getRichMediaView() {
        return this.richMediaView;
    }

    @Override
    public void onOrientationChanged(int orientation) throws ResizeException {
        // Reuses the properties and layoutBounds from the last validateResize; nothing is
        // recomputed for the new orientation.
        resize();
    }

    @Override
    public BannerResizeProperties validateResize() throws ResizeException {
        // Checked against the requested values before density scaling.
        if((resizeProperties.getWidth() != ResizeProperties.FULL_SCREEN_SIZE && resizeProperties.getWidth() < MINIMUM_SIZE)
                || (resizeProperties.getHeight() != ResizeProperties.FULL_SCREEN_SIZE && resizeProperties.getHeight() < MINIMUM_SIZE)){
            throw new ResizeException("Creative can't have an area smaller than " + MINIMUM_SIZE + "x" + MINIMUM_SIZE + " pixels!");
        }
        // computeBounds also sets resizedWidth, resizedHeight, offsetX and offsetY.
        // createCloseRegion and the bounds check below read them, so this must run first.
        layoutBounds = computeBounds(resizeProperties, richMediaView.getDensity(), contentView);
        View closeArea = createCloseRegion(resizeProperties);
        // Compared in pixels with the content view size. With allowOffscreen set, the ad may be
        // larger than the screen.
        if (!resizeProperties.isAllowOffscrean() && (resizedWidth > contentView.getWidth()
            || resizedHeight > contentView.getHeight())) {
            throw new ResizeException("Resize params exceed maxSize bounds.");
        }
        if(defaultCloseArea != null && defaultCloseArea.getParent() instanceof ViewGroup){
            ((ViewGroup) defaultCloseArea.getParent()).removeView(defaultCloseArea);
        }
        defaultCloseArea = closeArea;
        
        bannerResizeProperties = new BannerResizeProperties(BannerResizeType.OVERLAY, resizedWidth, resizedHeight, offsetY, offsetX);
        return bannerResizeProperties;
    }

    @Override
    public void setResizeProperties(ResizeProperties resizeProperties) {
        this.resizeProperties = resizeProperties;
    }

    /**
     * Performs first resize to a state that is not default.
     */
    private void firstResize() {
        this.originalLayoutParams = new ViewGroup.LayoutParams(this.richMediaView.getInitialContainerWidth(), this.richMediaView.getInitialContainerHeight());
        ViewGroup adContainer = (ViewGroup) this.richMediaView.getParent();
        int index;
        int count = adContainer.getChildCount();

        // If the view is not found, index ends equal to count, and the placeholder is appended at
        // the end.
        for (index = 0; index < count; index++) {
            if (adContainer.getChildAt(index) == richMediaView) {
                break;
            }
        }
        indexOfRichMediaView = index;
        setId(PLACEHOLDER_ID);
        // The placeholder takes the view's current size so the surrounding layout does not shift.
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(richMediaView.getWidth(), richMediaView.getHeight());
        adContainer.addView(this, index, lp);
        adContainer.removeView(richMediaView);       


        resizedAdContainer = new RelativeLayout(richMediaView.getContext());

        // The background fills the content view; the ad is positioned inside it only through the
        // margins in layoutBounds.
        FrameLayout.LayoutParams bgfl = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        resizedAdContainer.setId(BACKGROUND_ID);
        resizedAdContainer.setPadding(0, 0, 0, 0);
        this.richMediaView.setLayoutParams(this.layoutBounds);
        resizedAdContainer.addView(this.richMediaView);
        resizedAdContainer.addView(defaultCloseArea);

        contentView.addView(resizedAdContainer, bgfl);
        this.richMediaView.requestLayout();
        notifyResize();
    }
    
    /**
     * Performs resize to additional state of overlay resize.
     */
    private void additionalResize() {
    	// The current offsets become the base for the next computeBounds.
    	initialOffsetX = offsetX;
    	initialOffsetY = offsetY;
    	RelativeLayout.LayoutParams richMediaViewLayout = (RelativeLayout.LayoutParams) richMediaView.getLayoutParams();
    	// The margins take the validated, scaled and clamped offsets from computeBounds.
    	layoutBounds.leftMargin = offsetX;
    	layoutBounds.topMargin = offsetY;
    	richMediaView.setLayoutParams(layoutBounds);
    	// The previous close area was removed in validateResize; an orientation change keeps the current one attached.
    	if (defaultCloseArea.getParent() == null) {
    	    resizedAdContainer.addView(defaultCloseArea);
    	}
    	richMediaView.requestLayout();
    	notifyResize();
    	
    }

    /**
     * Perform the actual resize, depending on the current view state of the
     * RichMediaView.
     */
    public void resize() {
        // DEFAULT means the view still sits in its original container and must be moved first.
        if(this.richMediaView.getViewState().equals(ViewState.DEFAULT)){
            firstResize();
        } else {
        	additionalResize();
        }
    }

    /**
     * The method computes the resize bounds, regarding the offset, the position
     * and the density of the screen, and population the resize properties
     * instance.
     * 
     * @param resizeProperties
     *            The resize properties for the current resize.
     * @param density
     *            The density of the screen.
     * @param contentView
     *            The frame layout which encapsulates current view.
     * @return The new layout bounds.
     */
    private RelativeLayout.LayoutParams computeBounds(ResizeProperties resizeProperties, float density,
                View contentView) {
        // -1 fills the content view; otherwise the value is scaled by density and truncated, e.g.
        // 320 at density 1.5 gives 480 px.
        resizedWidth =
            (resizeProperties.getWidth() == -1) ? contentView.getWidth() : (int) (resizeProperties.getWidth() * density);
        resizedHeight =
            (resizeProperties.getHeight() == -1) ? contentView.getHeight() : (int) (resizeProperties.getHeight()
                        * density);
        // -99999 keeps the base offset; otherwise the scaled offset is added to it, e.g. base 10
        // with offset 20 at density 2 gives 50.
        offsetX =
            (resizeProperties.getOffsetX() == -99999) ? initialOffsetX : initialOffsetX
                        + (int) (resizeProperties.getOffsetX() * density);
        offsetY =
            (resizeProperties.getOffsetY() == -99999) ? initialOffsetY : initialOffsetY
                        + (int) (resizeProperties.getOffsetY() * density);
        return getViewsLayoutPosition(resizeProperties, contentView.getWidth(), contentView.getHeight());
    }

    /**
     * The method computes the views layout params, considering offscreen, the
     * position and the size.
     * 
     * @param resizeProperties
     *            The resize properties instance.
     * @param screenWidth
     *            The screen width.
     * @param screenHeight
     *            The screen height.
     * @return The views layout params instance.
     */
    private RelativeLayout.LayoutParams getViewsLayoutPosition(ResizeProperties resizeProperties, int screenWidth,
                int screenHeight) {
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(resizedWidth, resizedHeight);

        if (resizeProperties.isAllowOffscrean()) {
            layoutParams.topMargin = offsetY;
            layoutParams.leftMargin = offsetX;
        } else {
            int diff = 0;
            // Without offscreen, the ad is shifted back by the overflow and then clamped at 0,
            // e.g. screen 720, offsetX 600 and width 200 give 520.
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
     * The method is responsible for the creation of the close region view and
     * its properties.
     * 
     * @param resizeProperties
     *            The resize properties instance.
     * @return The close region view.
     * @throws ResizeException
     *             Close button is outside of the screen.
     */
    private View createCloseRegion(ResizeProperties resizeProperties) throws ResizeException {
        int x = 0;
        int y = 0;

        // Non-MRAID ads get an empty plain view as the close area, with no button.
        if (!AdType.MRAID.equals(richMediaView.getAdType())) {
            return new View(getContext());
        }

        RelativeLayout closeBtnLayout = new RelativeLayout(getContext());       
        // The close layout shares layoutBounds, so it covers the ad exactly. The rules place the
        // button inside it, and x and y are used only for the screen check.
        closeBtnLayout.setLayoutParams(layoutBounds);
        DefaultCloseArea closeBtn = new DefaultCloseArea(getContext(), richMediaView.getAdConfiguration(), false);
        RelativeLayout.LayoutParams closeParams =
            new RelativeLayout.LayoutParams(closeBtn.getLayoutParams().width, closeBtn.getLayoutParams().height);

        closeBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                closeResize();
            }
        });

        int w = closeBtn.getLayoutParams().width;
        int h = closeBtn.getLayoutParams().height;
        
        // For a position matched by no case, x and y stay 0 and no rule is added.
        switch (resizeProperties.getCustomClosePosition()) {
            case CENTER:
                x = (offsetX + resizedWidth / 2) - w / 2;
                y = (offsetY + resizedHeight / 2) - h / 2;
                closeParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
                break;
            case TOP_LEFT:
                x = offsetX;
                y = offsetY;
                closeParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
                closeParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
                break;
            case TOP_RIGHT:
                x = (offsetX + resizedWidth) - w;
                y = offsetY;
                closeParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
                closeParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
                break;
            case BOTTOM_LEFT:
                x = offsetX;
                y = (offsetY + resizedHeight) - h;
                closeParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
                closeParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
                break;
            case BOTTOM_RIGHT:
                x = (offsetX + resizedWidth) - w;
                y = (offsetY + resizedHeight) - h;
                closeParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
                closeParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
                break;
            case TOP_CENTER:
                x = (offsetX + resizedWidth / 2) - w / 2;
                y = offsetY;
                closeParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
                closeParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
                break;
            case BOTTOM_CENTER:
                x = (offsetX + resizedWidth / 2) - w / 2;
                y = (offsetY + resizedHeight) - h;
                closeParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
                closeParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
                break;
        }

        Rectangle screen = new Rectangle(0, 0, contentView.getWidth(), contentView.getHeight());

        // The button's computed rectangle is checked against the content view bounds; otherwise
        // the whole resize is rejected.
        if (screen.contains(x, y, w, h)) {
            closeBtnLayout.addView(closeBtn, closeParams);
        } else {
            throw new ResizeException("The close button can't be outside of the screen!");
        }

        return closeBtnLayout;
    }

    /**
     * The method is responsible for notifying WPL API for the successful
     * resize.
     */
    private void notifyResize() {
        if(resizeProperties.getAnimationDuration() > 0){
            LOGGER.i("Overlay animation started with duration: " + resizeProperties.getAnimationDuration());
            // The animation gets a copy, so later changes to layoutBounds in additionalResize do
            // not alter the params it targets.
            RelativeLayout.LayoutParams layoutBoundsCopy = new RelativeLayout.LayoutParams(this.layoutBounds);
            richMediaView.setAfterAnimationParams(layoutBoundsCopy);
            Animation animation = new DefaultResizeAnimation(richMediaView, layoutBoundsCopy);
            animation.setDuration(resizeProperties.getAnimationDuration());
            richMediaView.startAnimation(animation);
        }
        Controller.Dimensions dimensions = new Controller.Dimensions();
        dimensions.width = resizeProperties.getWidth();
        dimensions.height = resizeProperties.getHeight();        
        this.richMediaView.setAfterResizeParams(dimensions);
                

        JSBridgeInjectionBuilder builder = richMediaView.getJsBridgeInjectionBuilderFactory().createJsBridgeInjectionBuilder();
        SizeUnitFactory factory = SizeUnitFactory.getInstance();
        // The creative receives the requested size in dip units but the position in pixels.
        SizeUnit width = factory.getNewSizeUnit(resizeProperties.getWidth(), SizeUnitType.DIP);
        SizeUnit height = factory.getNewSizeUnit(resizeProperties.getHeight(), SizeUnitType.DIP);
        SizeUnit x = factory.getNewSizeUnit(offsetX, SizeUnitType.PIXEL);
        SizeUnit y = factory.getNewSizeUnit(offsetY, SizeUnitType.PIXEL);
        String injection = builder.appendState(ViewState.RESIZED)
            .appendSize(width, height)
            .appendCurrentPosition(x, y, width, height)
            .buildInjectionString();
        richMediaView.injectJavaScriptIntoWebView(injection);

        richMediaView.setViewState(ViewState.RESIZED);
        
        // Reports the properties built by the last validateResize.
        this.richMediaView.notifyDidResize(bannerResizeProperties);
    }
}
