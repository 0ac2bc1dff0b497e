package com.garvevo.mobilesdk.publisher.view.internal;

import android.view.Gravity;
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
 * @see ExpandedORMMAView#expand(RichMediaView richMediaView, ExpandProperties expandProperties) <br/>
 * Once the container is closed, the RichMediaView will be restored to it default state.
 * @see ExpandedORMMAView#closeExpand()
 */
public class ExpandedORMMAView extends FrameLayout implements Expandable {

    private static final SDKLogger LOGGER = SDKLogger.getInstance(ExpandedORMMAView.class);
    
    /**
     * These are the same ids as in ExpandedMRAID2View. closeExpand finds the placeholder and the
     * overlay by them from the root view, so other views in the window must not use them.
     */
    protected static final int BACKGROUND_ID = 101;
    protected static final int PLACEHOLDER_ID = 100;
    
    /**
     * The alpha byte is zero on purpose because expand ORs in 255 * 1.0 = 255 shifted to the top
     * byte. The result is opaque white 0xFFFFFFFF.
     */
    private static final int DEFAULT_EXPANDED_BG_COLOR = 0x00FFFFFF;
    private static final double DEFAULT_EXPANDED_BG_OPACITY = 1.0;

    private ViewGroup.LayoutParams beforeExpandParams;
    private int indexOfRichMediaView;
    private ExpandedFrameLayout expandedAdContainer;
    private RichMediaView richMediaView;
    private View defaultCloseArea;
    
    //Size and properties of the expanded container
    private int width;
    /**
     * Width and height are the expanded size in pixels. computeBounds sets them, and they are
     * reported through setExpandedDimensions.
     */
    private int height;
    /**
     * Kept so updateExpand can recompute the bounds after an orientation change.
     */
    private ExpandProperties expandProperties;
    
    private ExpandedORMMAView(RichMediaView richMediaView) {
        super(richMediaView.getContext());
        this.richMediaView = richMediaView;
    }

    /**
     * Resolves the requested size against the content view and stores it in expandedView.width and
     * height as a side effect. A requested width or height of -1 or 0 means the full content size.
     * Other values are used as pixels as given and are not clamped. For example, a request of 300
     * x 0 in a 480 x 800 content view gives 300 x 800, centered horizontally only.
     */
    private static LayoutParams computeBounds(
            ExpandProperties expandProperties, 
            ExpandedORMMAView expandedView, 
            float density, 
            View contentView) {
        
    	LayoutParams fl;
    	
        //Compute width and height
        expandedView.width = (expandProperties.getWidth() == -1 || expandProperties.getWidth() == 0) ? 
                contentView.getWidth() : expandProperties.getWidth();
        expandedView.height = (expandProperties.getHeight() == -1 || expandProperties.getHeight() == 0) ? 
                contentView.getHeight() : expandProperties.getHeight();
                
        //Create parameters for the rich media ad container
        fl = new LayoutParams(expandedView.width , expandedView.height);
        
        // A dimension is centered only when it is strictly smaller than the content. A size equal
        // to or larger than the content gets no gravity in that direction and stays at the top or
        // left edge.
        if (expandedView.width < contentView.getWidth() && expandedView.height < contentView.getHeight()) {
            //Center in X and Y
            fl.gravity = Gravity.CENTER;
        } else if (expandedView.width < contentView.getWidth()) {
            //Center in X only
            fl.gravity = Gravity.CENTER_HORIZONTAL;
        } else if (expandedView.height < contentView.getHeight()) {
            //Center in Y only
            fl.gravity = Gravity.CENTER_VERTICAL;
        } else {
            //Don't center
            fl.topMargin = 0;
            fl.leftMargin = 0;
        }
        
        return fl;
    }
    
    /**
     * Recomputes the bounds from the stored expand properties against the content view's current
     * size, so width and height follow the new orientation.
     */
    private void updateExpand() {
        //Find out the size of the host content layer of the expanded view
        FrameLayout contentView = (FrameLayout) richMediaView.getRootView().findViewById(
                android.R.id.content);
        
        //Create parameters for the rich media ad container
        FrameLayout.LayoutParams expandedLayoutParams = 
                computeBounds(expandProperties, this, richMediaView.getScreenDensity(), contentView);
        
        //Set the parameters
        richMediaView.setLayoutParams(expandedLayoutParams);
        richMediaView.requestLayout();
    }

    /**
     * Expand rich media view parameters for the given
     * rich media view. This method will create an expanded container that
     * will host the given rich media view.
     * 
     * @param richMediaView view to expand on the screen surface
     * @param expandProperties properties of the expanded view
     * @return the placeholder view which replaces the rich media view in its container
     */
    public static ExpandedORMMAView expand(
            RichMediaView richMediaView,
            ExpandProperties expandProperties)
            throws ResizeException {

        //Prepare and expanded view data object
        ExpandedORMMAView expandedView = new ExpandedORMMAView(richMediaView); 
        expandedView.expandProperties = expandProperties;

        //Enable scroll bars
        richMediaView.setScrollbarsEnabled(true);

        //Find out the size of the host content layer of the expanded view
        FrameLayout contentView = (FrameLayout) richMediaView.getRootView().findViewById(
                android.R.id.content);

        //Create parameters for the rich media ad container
        FrameLayout.LayoutParams expandedLayoutParams = 
                computeBounds(expandProperties, expandedView, richMediaView.getScreenDensity(), contentView);

        //Remember the layout parameters to restore on close
        expandedView.beforeExpandParams = new FrameLayout.LayoutParams(
                richMediaView.getLayoutParams().width,
                richMediaView.getLayoutParams().height);

        // Find an index of the child from ad's hierarchy
        ViewGroup adContainer = (ViewGroup) richMediaView.getParent();
        // After the loop, index is the ad's position, or count if it is not a child. The
        // placeholder goes in at that index before the ad is removed, so it ends up in the ad's
        // slot. beforeExpandParams holds the raw layout values, so MATCH_PARENT (-1) or
        // WRAP_CONTENT (-2) are restored as such. The placeholder, by contrast, takes
        // the measured size, which is injected on close.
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
                richMediaView.getWidth(),
                richMediaView.getHeight());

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

        // All three flags are needed; otherwise opaque white is used. The opacity (0..1) is scaled
        // to 0..255 and multiplied by 0x1000000 into the alpha byte; for example, 0.5 gives 127,
        // which becomes 0x7F000000. That value is ORed with the color, which must carry no alpha
        // bits.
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
            // Only touches that no child consumed reach this listener. Returning true keeps them
            // from the host views under the overlay.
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

         // Set view state to expanded
         richMediaView.setViewState(ViewState.EXPANDED);

         // Get a factory
         SizeUnitFactory factory = SizeUnitFactory.getInstance();

         // Inject information about expanded ad
         String injection = builder
                 .appendState(ViewState.EXPANDED)
                 .appendSize(
                         factory.getNewSizeUnit(expandedLayoutParams.width, SizeUnitType.PIXEL),
                         factory.getNewSizeUnit(expandedLayoutParams.height, SizeUnitType.PIXEL))
                         .buildInjectionString();
        
        //Inject information about how the rich media object is expanded
        richMediaView.injectJavaScriptIntoWebView(injection);

        //Set the new dimensions for the browser
        richMediaView.setExpandedDimensions(0, 0,
                expandedView.width, expandedView.height
                );

        //Notify the listener
        richMediaView.adViewDidExpand();

        // The state EXPANDED is set only after the ad is in the overlay. The page receives the
        // computed bounds, not the full content size.
        return expandedView;
    }
    
    /**
     * Builds a full-size layer added above the ad. Custom close swaps the factory's close button
     * for its close area, and a click calls closeExpand.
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
     * There is no fallback here. If the placeholder is missing, findViewById returns null and the
     * call throws before the overlay is removed, so it stays on screen.
     */
    @Override
    public ViewGroup.LayoutParams closeExpand() {
        //Find the content view hosting the expanded layout
        FrameLayout contentView = (FrameLayout) richMediaView.getRootView().findViewById(
                android.R.id.content);

        //Find the placeholder layout which was used to replace the rich media view
        FrameLayout placeHolder = (FrameLayout) richMediaView.getRootView().findViewById(
                PLACEHOLDER_ID);

        //Find the expanded ad container
        ViewGroup background = (ViewGroup) richMediaView.getRootView().findViewById(
                BACKGROUND_ID);

        //Remove rich media view from the background layout
        ViewGroup parent = (ViewGroup) placeHolder.getParent();
        // The placeholder's parent is read while the placeholder is still attached.
        background.removeView(richMediaView);

        //Remove the background layout from the content view layout
        contentView.removeView(background);

        //Reset the layout
        richMediaView.resetLayout(beforeExpandParams.width,
                beforeExpandParams.height);

        //Add the rich media view to the parent layout and remove the place holder view
        parent.addView(richMediaView, indexOfRichMediaView);
        // The ad was added at its old index first, pushing the placeholder to index + 1, so this
        // removal puts the ad back in its slot.
        parent.removeView(placeHolder);
        richMediaView.setVisibility(View.VISIBLE);

        // Set view state to default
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
        String injection = builder
                .appendState(ViewState.DEFAULT)
                .appendSize(factory.getNewSizeUnit(placeHolder.getWidth(), SizeUnitType.PIXEL),
                        factory.getNewSizeUnit(placeHolder.getHeight(), SizeUnitType.PIXEL))
                        .buildInjectionString();

        // Inject environment specific values into the WebView
        richMediaView.injectJavaScriptIntoWebView(injection);

        //Notify the current expand listener about the close action
        richMediaView.adViewDidClose();

        return beforeExpandParams;
    }

    /**
     * Orientation changes recompute the expanded bounds; the saved pre-expand size is unchanged.
     */
    @Override
    public void onOrientationChanged(int orientation) throws ResizeException {
        updateExpand();
    }
    
}
