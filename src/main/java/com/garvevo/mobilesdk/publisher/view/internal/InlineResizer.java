/*
 * Resizes the rich media view in place within its parent layout. The view is never moved, and both
 * offsets stay 0. The constructor records the initial container size. setResizeProperties() must
 * be called before resize() or getResizePosition(), since both read resizeProperties. resize()
 * writes the requested size into the view's layout params, records it, and reports the resized
 * state and pixel size to the ad's script. closeResize() restores the recorded size, reports the
 * default state and returns that size.
 */
package com.garvevo.mobilesdk.publisher.view.internal;

import android.view.View;
import android.view.ViewGroup;

import com.garvevo.mobilesdk.publisher.ErrorCause;
import com.garvevo.mobilesdk.publisher.bridge.JSBridgeInjectionBuilder;
import com.garvevo.mobilesdk.publisher.bridge.controllers.Controller;
import com.garvevo.mobilesdk.publisher.bridge.sizeunit.SizeUnitFactory;
import com.garvevo.mobilesdk.publisher.bridge.sizeunit.SizeUnitType;
import com.garvevo.mobilesdk.publisher.model.internal.ResizeProperties;
import com.garvevo.mobilesdk.publisher.view.BannerResizeProperties;
import com.garvevo.mobilesdk.publisher.view.BannerResizeType;

/**
 * Resizer used for {@code resize(..)} method in inline mode.
 */
public class InlineResizer implements Resizable {

    private RichMediaView richMediaView;

    /**
     * Taken once from the initial container size, so closeResize() restores that size, whatever
     * size the view had before resize().
     */
    private ViewGroup.LayoutParams originalSize;
    /**
     * Null until setResizeProperties() is called.
     */
    private ResizeProperties resizeProperties;

    /**
     * Constructor used in DefaultMode for resize(..) method.
     *
     * @param richMediaView The view to be resized.
     */

    public InlineResizer(RichMediaView richMediaView) {
        this.richMediaView = richMediaView;
        this.originalSize = new ViewGroup.LayoutParams(richMediaView.getInitialContainerWidth(),
                richMediaView.getInitialContainerHeight());
    }

    /**
     * @see com.garvevo.mobilesdk.publisher.view.internal.Resizable#setResizeProperties(ResizeProperties)
     */
    @Override
    public void setResizeProperties(ResizeProperties properties) {
        this.resizeProperties = properties;
    }

    /**
     * @see com.garvevo.mobilesdk.publisher.view.internal.Resizable#resize()
     */
    @Override
    public void resize() {
        // Scrollbars stay on while resized; closeResize() turns them off again.
        richMediaView.setScrollbarsEnabled(true);
        // The view's own layout params object is changed in place and then set back, which makes
        // the view lay out again.
        android.view.ViewGroup.LayoutParams newSizeLayoutParams = richMediaView.getLayoutParams();
        newSizeLayoutParams.height = resizeProperties.getHeight();
        newSizeLayoutParams.width = resizeProperties.getWidth();

        richMediaView.setLayoutParams(newSizeLayoutParams);

        // The applied size is stored on the view so later code can read the size after resizing.
        Controller.Dimensions newSize = new Controller.Dimensions();
        newSize.width = newSizeLayoutParams.width;
        newSize.height = newSizeLayoutParams.height;
        richMediaView.setAfterResizeParams(newSize);

        JSBridgeInjectionBuilder jsBridgeInjectionBuilder = richMediaView.getJsBridgeInjectionBuilderFactory()
                .createJsBridgeInjectionBuilder();
        SizeUnitFactory sizeUnitFactory = SizeUnitFactory.getInstance();
        String jsInjection = jsBridgeInjectionBuilder.appendState(ViewState.RESIZED)
                .appendSize(sizeUnitFactory.getNewSizeUnit(newSizeLayoutParams.width, SizeUnitType.PIXEL),
                        sizeUnitFactory.getNewSizeUnit(newSizeLayoutParams.height,SizeUnitType.PIXEL))
                .buildInjectionString();
        richMediaView.injectJavaScriptIntoWebView(jsInjection);

        richMediaView.requestLayout();

        // Offsets are 0, 0 because an inline resize keeps the view's position.
        BannerResizeProperties adViewResizeProperties = new BannerResizeProperties(BannerResizeType.INLINE,
                newSizeLayoutParams.width, newSizeLayoutParams.height, 0, 0);

        // The state changes to resized before listeners are told the resize is done.
        richMediaView.setViewState(ViewState.RESIZED);
        richMediaView.notifyDidResize(adViewResizeProperties);
    }

    /**
     * @see com.garvevo.mobilesdk.publisher.view.internal.Resizable#closeResize()
     */
    @Override
    public ViewGroup.LayoutParams closeResize() {
        // Listeners are first told the view will return to its original size, with offsets 0, 0.
        BannerResizeProperties adViewResizeProperties = new BannerResizeProperties(BannerResizeType.INLINE,
                originalSize.width, originalSize.height, 0, 0);
        richMediaView.notifyWillResize(adViewResizeProperties);
        richMediaView.setScrollbarsEnabled(false);
        // Setting the default view size.
        richMediaView.resetLayout(originalSize.width, originalSize.height);

        JSBridgeInjectionBuilder jsBridgeInjectionBuilder = richMediaView.getJsBridgeInjectionBuilderFactory()
                .createJsBridgeInjectionBuilder();
        SizeUnitFactory sizeUnitFactory = SizeUnitFactory.getInstance();
        String jsInjection = jsBridgeInjectionBuilder.appendState(ViewState.DEFAULT)
                .appendSize(sizeUnitFactory.getNewSizeUnit(originalSize.width, SizeUnitType.PIXEL),
                        sizeUnitFactory.getNewSizeUnit(originalSize.height,SizeUnitType.PIXEL))
                .buildInjectionString();
        richMediaView.injectJavaScriptIntoWebView(jsInjection);

        // The view is made visible and its layout params are set to the original size again after
        // resetLayout().
        richMediaView.setVisibility(View.VISIBLE);
        richMediaView.getLayoutParams().height = originalSize.height;
        richMediaView.getLayoutParams().width = originalSize.width;
        richMediaView.requestLayout();
        richMediaView.notifyDidResize(adViewResizeProperties);
        richMediaView.setViewState(ViewState.DEFAULT);
        // Returns the same object on every call: the size captured in the constructor.
        return originalSize;
    }

    /**
     * @see com.garvevo.mobilesdk.publisher.view.internal.Resizable#getRichMediaView()
     */
    @Override
    public View getRichMediaView() {
        return richMediaView;
    }

    /**
     * @see com.garvevo.mobilesdk.publisher.view.internal.Resizable#onOrientationChanged(int)
     */
    @Override
    public void onOrientationChanged(int orientation) throws ResizeException {
    }

    /**
     * Returns modified BannerResizeProperties. Inline resized view cannot be
     * moved (offset for view is always "0")
     *
     * @return Inline resize properties.
     * @throws ResizeException in case of failed resize properties validation.
     */
    @Override
    public BannerResizeProperties getResizePosition(boolean validate) throws ResizeException {

        // Width and height come straight from the stored properties, and the offsets are fixed at
        // 0.
        BannerResizeProperties result = new BannerResizeProperties(BannerResizeType.INLINE,
                resizeProperties.getWidth(), resizeProperties.getHeight(), 0, 0);

        // Without validation the requested size is returned even if it is larger than the maximum
        // size.
        if (validate) {
            Controller.Dimensions maxSize = richMediaView.getMaxSize();
            // Each side is checked on its own: with a max of 320x480, a request of 300x500 fails
            // on height, while 320x480 passes.
            if (resizeProperties.getWidth() > maxSize.width || resizeProperties.getHeight() > maxSize.height) {
                throw new ResizeException(ErrorCause.UNDEFINED, "Resize params exceed maxSize bounds.");
            }
        }

        return result;
    }

}
