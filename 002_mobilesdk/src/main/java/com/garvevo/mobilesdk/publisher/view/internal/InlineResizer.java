/*
 * Resizes a rich media view in place inside its current parent and later restores it. Callers set
 * resize properties first, may check them with validateResize, then call resize, while closeResize
 * returns the view to the size captured at construction. Each transition updates the layout params
 * and sends the new state and pixel size to the web view through a JS bridge injection. It then
 * requests layout and notifies listeners.
 */
package com.garvevo.mobilesdk.publisher.view.internal;

import android.view.View;
import android.view.ViewGroup;

import com.garvevo.mobilesdk.publisher.bridge.JSBridgeInjectionBuilder;
import com.garvevo.mobilesdk.publisher.bridge.controllers.Controller;
import com.garvevo.mobilesdk.publisher.bridge.sizeunit.SizeUnitFactory;
import com.garvevo.mobilesdk.publisher.bridge.sizeunit.SizeUnitType;
import com.garvevo.mobilesdk.publisher.model.internal.ResizeProperties;
import com.garvevo.mobilesdk.publisher.view.BannerResizeProperties;
import com.garvevo.mobilesdk.publisher.view.BannerResizeType;

public class InlineResizer implements Resizable {

    /**
    * The instance of rich media view.
    */
    private RichMediaView richMediaView;

    /**
    * The WPL resize properties.
    */
    private ResizeProperties resizeProperties;

    /**
    * The original layout dimensions of the view.
    */
    private ViewGroup.LayoutParams originalSize;

    /**
    * The constructor of class, to set properties.
    * 
    * @param richMediaView
    *            The RichMediaView instance.
    */
    public InlineResizer(RichMediaView richMediaView) {
        this.richMediaView = richMediaView;
        // Captured once from the initial container size, so closeResize restores this size no
        // matter how many resizes happened in between.
        this.originalSize = new ViewGroup.LayoutParams(richMediaView.getInitialContainerWidth(), richMediaView
            .getInitialContainerHeight());
    }

    @Override
    public void setResizeProperties(ResizeProperties resizeProperties) {
        this.resizeProperties = resizeProperties;
    }

    @Override
    public void resize() {
        // Scrollbars stay on while resized; closeResize turns them off again.
        richMediaView.setScrollbarsEnabled(true);
        // The view's existing params object is edited and reassigned, so the view must already
        // have layout params.
        ViewGroup.LayoutParams newSizeLayoutParams = richMediaView.getLayoutParams();
        // setResizeProperties must have been called first; width and height are used as given,
        // with no density scaling.
        newSizeLayoutParams.height = resizeProperties.getHeight();
        newSizeLayoutParams.width = resizeProperties.getWidth();
        richMediaView.setLayoutParams(newSizeLayoutParams);
        Controller.Dimensions dimensions = new Controller.Dimensions();
        dimensions.width = newSizeLayoutParams.width;
        dimensions.height = newSizeLayoutParams.height;
        richMediaView.setAfterResizeParams(dimensions);
        JSBridgeInjectionBuilder builder = richMediaView.getJsBridgeInjectionBuilderFactory().createJsBridgeInjectionBuilder();
        SizeUnitFactory factory = SizeUnitFactory.getInstance();
        // Reports RESIZED and the new size in pixels, so the creative's script sees the same
        // dimensions as the layout.
        String injection = builder.appendState(ViewState.RESIZED)                                  
            .appendSize(factory.getNewSizeUnit(newSizeLayoutParams.width, SizeUnitType.PIXEL), factory.getNewSizeUnit(newSizeLayoutParams.height, SizeUnitType.PIXEL))
            .buildInjectionString();
        richMediaView.injectJavaScriptIntoWebView(injection);
        richMediaView.requestLayout();
        // Offsets are zero because an inline resize keeps the view at its place in the parent.
        BannerResizeProperties bannerResizeProperties = new BannerResizeProperties(BannerResizeType.INLINE, newSizeLayoutParams.width, newSizeLayoutParams.height, 0, 0);                
        // State is set before the did-resize callback, so a listener that reads the view state
        // sees RESIZED.
        richMediaView.setViewState(ViewState.RESIZED);
        richMediaView.notifyDidResize(bannerResizeProperties);
    }

    @Override
    public ViewGroup.LayoutParams closeResize() {
        BannerResizeProperties bannerResizeProperties = new BannerResizeProperties(BannerResizeType.INLINE, originalSize.width, originalSize.height, 0, 0);
        // Unlike resize, listeners hear of the coming change before any layout is touched.
        richMediaView.notifyWillResize(bannerResizeProperties);
        richMediaView.setScrollbarsEnabled(false);
        richMediaView.resetLayout(originalSize.width, originalSize.height);
        JSBridgeInjectionBuilder builder = richMediaView.getJsBridgeInjectionBuilderFactory().createJsBridgeInjectionBuilder();
        SizeUnitFactory factory = SizeUnitFactory.getInstance();
        String injection = builder.appendState(ViewState.DEFAULT)
            .appendSize(factory.getNewSizeUnit(originalSize.width, SizeUnitType.PIXEL), factory.getNewSizeUnit(originalSize.height, SizeUnitType.PIXEL))
            .buildInjectionString();
        richMediaView.injectJavaScriptIntoWebView(injection);
        richMediaView.setVisibility(View.VISIBLE);
        // The original size is written into the current params as well before the layout request.
        richMediaView.getLayoutParams().height = originalSize.height;
        richMediaView.getLayoutParams().width = originalSize.width;
        richMediaView.requestLayout();
        richMediaView.notifyDidResize(bannerResizeProperties);
        richMediaView.setViewState(ViewState.DEFAULT);
        // Returns the stored object itself, so changes made by the caller affect later restores.
        return originalSize;
    }

    @Override
    public View getRichMediaView() {
        return richMediaView;
    }

    /**
     * Inline resizing takes no action on orientation change.
     */
    @Override
    public void onOrientationChanged(int orientation) throws ResizeException {

    }

    @Override
    public BannerResizeProperties validateResize() throws ResizeException {
        // Built before the bounds check but only returned when the request fits.
        BannerResizeProperties bannerResizeProperties = new BannerResizeProperties(BannerResizeType.INLINE, resizeProperties.getWidth(), resizeProperties.getHeight(), 0, 0);
        Controller.Dimensions maxSize = richMediaView.getMaxSize();
        // Strict comparison: with a max size of 320x480, a request of 320x480 passes, while
        // 320x500 throws because the height exceeds it.
        if (resizeProperties.getWidth() > maxSize.width || resizeProperties.getHeight() > maxSize.height) {
            throw new ResizeException("Resize params exceed maxSize bounds.");
        }
        return bannerResizeProperties;
    }

}
