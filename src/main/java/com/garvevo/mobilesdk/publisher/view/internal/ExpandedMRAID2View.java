package com.garvevo.mobilesdk.publisher.view.internal;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.garvevo.mobilesdk.publisher.bridge.JSBridgeInjectionBuilder;
import com.garvevo.mobilesdk.publisher.bridge.sizeunit.SizeUnitFactory;
import com.garvevo.mobilesdk.publisher.bridge.sizeunit.SizeUnitType;
import com.garvevo.mobilesdk.publisher.log.SDKLogger;
import com.garvevo.mobilesdk.publisher.model.internal.ExpandProperties;
import com.garvevo.mobilesdk.publisher.view.closebutton.CloseButtonFactory;

/**
 * Container for expanding ad content. When clicked on expanding the RichMediaView
 * instance it will be transferred in the expanded state container.
 * @see ExpandedMRAID2View#expand(RichMediaView richMediaView, ExpandProperties expandProperties) <br/>
 * Once the container is closed, the RichMediaView will be restored to it default state.
 * @see ExpandedMRAID2View#closeExpand()
 */
public class ExpandedMRAID2View extends FrameLayout implements Expandable {

    private static final SDKLogger LOGGER = SDKLogger.getInstance(ExpandedMRAID2View.class);
    
    /**
     * closeExpand finds the placeholder and the overlay by these ids from the root view, so no
     * other view in the window may use 100 or 101. ExpandedORMMAView uses the same values, so two
     * open expanded ads would make those lookups ambiguous.
     */
    protected static final int BACKGROUND_ID = 101;
    protected static final int PLACEHOLDER_ID = 100;
    
    /**
     * The alpha byte is zero on purpose because expand ORs in the alpha from the opacity. 255 *
     * 1.0 = 255, and times 0x1000000 that gives 0xFF000000, so the final color is opaque white
     * 0xFFFFFFFF.
     */
    private static final int DEFAULT_EXPANDED_BG_COLOR = 0x00FFFFFF;
    private static final double DEFAULT_EXPANDED_BG_OPACITY = 1.0;

    private ViewGroup.LayoutParams beforeExpandParams;
    private int indexOfRichMediaView;
    private ExpandedFrameLayout expandedAdContainer;
    private RichMediaView richMediaView;
    private View defaultCloseArea;
    
    /**
     * Instances are made only by expand. Each instance is also the placeholder left in the ad's
     * original container.
     */
    private ExpandedMRAID2View(RichMediaView richMediaView) {
        super(richMediaView.getContext());
        this.richMediaView = richMediaView;
    }

    /**
     * Resizes the ad to the content view's current size, so after an orientation change the
     * expanded ad fills the new screen area.
     */
    private void updateExpand() {
        //Find out the size of the host content layer of the expanded view
        FrameLayout contentView = (FrameLayout) richMediaView.getRootView().findViewById(
                android.R.id.content);
        //Create parameters for the rich media ad container
        FrameLayout.LayoutParams expandedLayoutParams = new FrameLayout.LayoutParams(
                contentView.getWidth(),
                contentView.getHeight());

        //Set the parameters
        richMediaView.setLayoutParams(expandedLayoutParams);
        richMediaView.requestLayout();
    }

    /**
     * Expand the given rich media view. The current size of the rich media view
     * (its layout parameters, or its measured size when those are not positive)
     * is remembered and restored when the expanded view is closed.
     */
    public static ExpandedMRAID2View expand(
            RichMediaView richMediaView, ExpandProperties expandProperties)
            throws ResizeException {
        //Get current layout parameters
        int width = richMediaView.getLayoutParams().width > 0 
                ? richMediaView.getLayoutParams().width 
                : richMediaView.getWidth();
        // A layout width or height of zero, MATCH_PARENT (-1) or WRAP_CONTENT (-2) is not a real
        // size, so the measured size is used instead. For example, MATCH_PARENT in a 480px wide
        // container gives 480.
        int height = richMediaView.getLayoutParams().height > 0 
                ? richMediaView.getLayoutParams().height
                : richMediaView.getHeight();
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(width, height);

        // These are the sizes closeExpand restores and injects as the default size.
        return expand(richMediaView, expandProperties, lp);
    }

    /**
     * Expand rich media view parameters for the given
     * rich media view. This method will create an expanded container that
     * will host the given rich media view.
     * 
     * @param richMediaView view to expand on the screen surface
     * @param expandProperties properties of the expanded view
     * @param beforeResizeParams layout parameters to be restored when the
     *            expanded view is closed.
     * @return the placeholder view which replaces the rich media view in its container
     */
    public static ExpandedMRAID2View expand(
            RichMediaView richMediaView,
            ExpandProperties expandProperties,
            ViewGroup.LayoutParams beforeResizeParams)
            throws ResizeException {
        //Set the state of the rich media view to expanded
        richMediaView.setViewState(ViewState.EXPANDED);

        //Prepare and expanded view data object
        ExpandedMRAID2View expandedView = new ExpandedMRAID2View(richMediaView);

        //Enable scroll bars
        richMediaView.setScrollbarsEnabled(true);

        //Find out the size of the host content layer of the expanded view
        FrameLayout contentView = (FrameLayout) richMediaView.getRootView().findViewById(
                android.R.id.content);

        //Create parameters for the rich media ad container
        FrameLayout.LayoutParams expandedLayoutParams = new FrameLayout.LayoutParams(
                contentView.getWidth(),
                contentView.getHeight());

        //Remember the layout parameters to restore on close
        expandedView.beforeExpandParams = new FrameLayout.LayoutParams(
                beforeResizeParams.width,
                beforeResizeParams.height);

        // Find an index of the child from ad's hierarchy
        ViewGroup adContainer = (ViewGroup) richMediaView.getParent();
        // After the loop, index is the ad's position among its siblings, or count if it is not a
        // child. The placeholder is inserted at that index before the ad is removed, which shifts
        // the ad to index + 1. Removing the ad then leaves the placeholder exactly in its slot, so
        // the host layout keeps its order and the space the ad took.
        int index = 0;
        int count = adContainer.getChildCount();
        for (index = 0; index < count; index++)
        {
            if (adContainer.getChildAt(index) == richMediaView)
            {
                break;
            }
        }

        //Remember what was the index of the rich media view inside the hierarchy
        expandedView.indexOfRichMediaView = index;

        //Assign id to the placeholder
        //This used to remove the expanded view
        expandedView.setId(PLACEHOLDER_ID);

        //Create parameters for the placeholder layout
        ViewGroup.LayoutParams placeholderLayoutParams = new ViewGroup.LayoutParams(
                beforeResizeParams.width,
                beforeResizeParams.height);

        //Add the placeholder layout to the ad container
        adContainer.addView(expandedView, index, placeholderLayoutParams);

        //Remove the rich media view from its ad container container
        adContainer.removeView(richMediaView);

        //Create new expanded view
        expandedView.expandedAdContainer = new ExpandedFrameLayout(richMediaView.getContext());

        //Params of the expanded background layout are fill parent
        FrameLayout.LayoutParams backgroundLayoutParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.FILL_PARENT,
                FrameLayout.LayoutParams.FILL_PARENT
                );

        //Assign id the expanded background view for future references
        expandedView.expandedAdContainer.setId(BACKGROUND_ID);

        // All three flags are needed; otherwise the default opaque white is used. The opacity is
        // scaled to 0..255 and moved into the alpha byte by multiplying with 0x1000000. For
        // example, opacity 0.5 gives 127, so color 0x000000 becomes 0x7F000000. This assumes the
        // color carries no alpha bits and the opacity lies in 0..1. 255 * 0x1000000 wraps into the
        // sign bit, which is still 0xFF000000.
        if(expandProperties.useBackground() 
                && expandProperties.isBackgorundColorSet() 
                && expandProperties.isBackgroundOpacitySet()) {
            
            //Compute the background color with opacity
            int backgroundColor = expandProperties.getBackgroundColor() | 
                    ((int)(255 * expandProperties.getBackgroundOpacity()) * 0x1000000);
            
            //Set the background of the expanded ad container    
            expandedView.expandedAdContainer.setBackgroundColor(backgroundColor);
        } else {
            
            //DEFAULT_EXPANDED_BG_COLOR is white
            int backgroundColor = DEFAULT_EXPANDED_BG_COLOR | 
                    ((int)(255 * DEFAULT_EXPANDED_BG_OPACITY) * 0x1000000);
            
            //Set the background of the expanded ad container
            expandedView.expandedAdContainer.setBackgroundColor(backgroundColor);
        }
        
        //Consume the touch event - it should not go to the hosting application
        expandedView.expandedAdContainer.setOnTouchListener(new View.OnTouchListener() {
            // Touches reach this listener only when no child consumed them. Returning true stops
            // taps outside the ad and the close control from reaching the host views under the
            // overlay.
            @Override
            public boolean onTouch(View arg0, MotionEvent arg1) {
                LOGGER.d("background touch called");
                //consume the touch if they want to touch outside the expanded area
                return true;
            }
            
        });
        
        //Remove the padding of the expanded ad container
        expandedView.expandedAdContainer.setPadding(0, 0, 0, 0);

        //Add expanded area with rich media ad
        expandedView.expandedAdContainer.addView(richMediaView, expandedLayoutParams);

        //Create close area click region
        expandedView.defaultCloseArea = expandedView.createCloseRegion(expandProperties);
        
        //Add close region to the expanded view
        expandedView.expandedAdContainer.addView(expandedView.defaultCloseArea);

        //Add expanded background view and the expanded rich media view to the content view
        contentView.addView(expandedView.expandedAdContainer, backgroundLayoutParams);

        //Make the request layout
        richMediaView.requestLayout();

        //Generate injection script
        JSBridgeInjectionBuilder builder = richMediaView.getJsBridgeInjectionBuilderFactory()
                .createJsBridgeInjectionBuilder();

        // Get a factory
        SizeUnitFactory factory = SizeUnitFactory.getInstance();

        // Inject information about expanded ad
        String injection = builder.appendState(ViewState.EXPANDED)
                .appendSize(factory.getNewSizeUnit(contentView.getWidth(), SizeUnitType.PIXEL),
                        factory.getNewSizeUnit(contentView.getHeight(), SizeUnitType.PIXEL))
                        .buildInjectionString();
        
        //Inject information about how the rich media object is expanded
        richMediaView.injectJavaScriptIntoWebView(injection);

        //Set the new dimensions for the browser
        richMediaView.setExpandedDimensions(0, 0,
                contentView.getWidth(), contentView.getHeight()
                );

        //Notify the listener
        richMediaView.adViewDidExpand();

        // At this point the ad is inside the overlay, the close region sits above it, and the
        // state is EXPANDED. The page has also been told the content view's size in pixels.
        return expandedView;
    }
    
    /**
     * Builds a full-size layer holding the close control. It is added after the ad, so it is drawn
     * above it. With custom close, the factory's close area is used instead of its close button.
     * Either way, a click calls closeExpand on this placeholder.
     */
    private View createCloseRegion(ExpandProperties expandProperties) {
        RelativeLayout closeBtnLayout = new RelativeLayout(getContext());
        
        RelativeLayout.LayoutParams closeBtnLayoutParams = 
                new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.FILL_PARENT, 
                        RelativeLayout.LayoutParams.FILL_PARENT);
        
        closeBtnLayout.setLayoutParams(closeBtnLayoutParams);
        
        CloseButtonFactory closeButtonFactory = new CloseButtonFactory(
                richMediaView.getAdConfiguration().getCloseButtonConfiguration());
        
        Button closeBtn = null;
        if(expandProperties.useCustomClose()) {
            closeBtn = closeButtonFactory.getTopRightCloseAreaWithMargins(getContext());
        } else {
            closeBtn = closeButtonFactory.getTopRightCloseButtonWithMargins(getContext());
        }
        
        closeBtn.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                closeExpand();
            }
            
        });
        
        closeBtnLayout.addView(closeBtn);
        
        return closeBtnLayout;

    }

    /**
     * The views are looked up by id from the root rather than through the fields. The saved
     * pre-expand layout params are returned on every path.
     */
    @Override
    public ViewGroup.LayoutParams closeExpand() {
        //Find the content view hosting the expanded layout
        FrameLayout contentView = (FrameLayout) richMediaView.getRootView().findViewById(
                android.R.id.content);

        // If any restore step throws, the catch only takes the overlay off the screen. The ad, the
        // placeholder, the view state and the page state stay as they were at that moment.
        try {
            //Find the placeholder layout which was used to replace the rich media view
            FrameLayout placeHolder = (FrameLayout) richMediaView.getRootView().findViewById(
                    PLACEHOLDER_ID);

            //Find the expanded ad container
            ViewGroup background = (ViewGroup) richMediaView.getRootView().findViewById(
                    BACKGROUND_ID);

            //Remove rich media view from the background layout
            ViewGroup parent = (ViewGroup) placeHolder.getParent();
            // The placeholder's parent is read while the placeholder is still attached. It is the
            // container the ad goes back into.
            background.removeView(richMediaView);

            //Remove the background layout from the content view layout
            contentView.removeView(background);

            //Reset the layout
            richMediaView.resetLayout(beforeExpandParams.width,
                    beforeExpandParams.height);

            //Add the rich media view to the parent layout and remove the place holder view
            parent.addView(richMediaView, indexOfRichMediaView);
            // The ad was added at its old index first, which pushed the placeholder to index + 1.
            // Removing the placeholder therefore leaves the ad exactly where it was.
            parent.removeView(placeHolder);
            richMediaView.setVisibility(View.VISIBLE);

            //Change the state of the rich media view
            richMediaView.setViewState(ViewState.DEFAULT);

            //Invalidate the layout
            parent.invalidate();

            //Request new layout
            richMediaView.requestLayout();
            parent.requestLayout();
            richMediaView.invalidate();

            //Generate injection string
            JSBridgeInjectionBuilder builder = richMediaView.getJsBridgeInjectionBuilderFactory()
                    .createJsBridgeInjectionBuilder();
            // Get a factory
            SizeUnitFactory factory = SizeUnitFactory.getInstance();

            // Inject information about the restored ad
            String injection = builder.appendState(ViewState.DEFAULT)
                    .appendSize(factory.getNewSizeUnit(beforeExpandParams.width, SizeUnitType.PIXEL),
                            factory.getNewSizeUnit(beforeExpandParams.height, SizeUnitType.PIXEL))
                            .buildInjectionString();

            //Inject environment specific values into the WebView
            richMediaView.injectJavaScriptIntoWebView(injection);

            //Notify the current expand listener about the close action
            richMediaView.adViewDidClose();

        } catch (Exception ex) {
            //Make sure if there some issue to close the window it disappear
            LOGGER.w("Error while closing expanded ad. Forcibly will remove the view from the screen.");
            // Only the first ExpandedFrameLayout is removed. Returning right after the removal
            // keeps the cached child count and indices from going stale.
            int numberOfChildViews = contentView.getChildCount();
            for(int i=0; i<numberOfChildViews; i++) {
                View currentChild = contentView.getChildAt(i);
                if(currentChild instanceof ExpandedFrameLayout) {
                    contentView.removeView(currentChild);
                    LOGGER.i("Child view " + currentChild + " removed");
                    return beforeExpandParams;
                }
            }
            LOGGER.i("No expanded view found.");
        }

        return beforeExpandParams;
    }

    /**
     * Only the expanded size is recomputed; the saved pre-expand size is unchanged.
     */
    @Override
    public void onOrientationChanged(int orientation) throws ResizeException {
        updateExpand();
    }
    
}
