package com.garvevo.mobilesdk.publisher.view.internal;

import android.view.View;
import android.view.ViewGroup;

import com.garvevo.mobilesdk.publisher.model.internal.ResizeProperties;
import com.garvevo.mobilesdk.publisher.view.BannerResizeProperties;

/**
 * This interface wraps different resize strategies.
 */
public interface Resizable {

    /**
     * Sets resize properties.
     * 
     * @param resizeProperties
     *            The instance of resize properties to be set.
     */
    void setResizeProperties(ResizeProperties resizeProperties);

    /**
     * Resizes richMediaView.
     */
    void resize();

    /**
     * Performs closing resize and returns original size.
     * @return The original size.
     */
    ViewGroup.LayoutParams closeResize();

    /**
     * @return the instance of RichMediaView.
     */
    View getRichMediaView();

    /**
     * Handles orientation change of Activity.
     * 
     * @param orientation
     *            The orientation index.
     * @throws ResizeException
     *             The {@link ResizeException}.
     */
    void onOrientationChanged(int orientation) throws ResizeException;

    /**
     * Validates WPL properties.
     * 
     * @throws ResizeException
     *             The {@link ResizeException}.
     * @return updated resize properties.
     */
    BannerResizeProperties validateResize() throws ResizeException;

}
