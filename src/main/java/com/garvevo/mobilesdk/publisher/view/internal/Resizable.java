package com.garvevo.mobilesdk.publisher.view.internal;

import android.view.View;
import android.view.ViewGroup;

import com.garvevo.mobilesdk.publisher.model.internal.ResizeProperties;
import com.garvevo.mobilesdk.publisher.view.BannerResizeProperties;

/**
 * Classes implementing this interface are aware of the general
 * contract of a resizer, namely the fact that they keep a reference
 * to a RichMedia object which is resized.
 * <p>
 * Based on the resize mode, there might be a different
 * layout modification solution (for example, an overlay might need a background)
 * <p>
 * The implementations are also responsible to notify the RichMediaView
 * about the resize events
 */
public interface Resizable {

    /**
     * Performs the actual layout resize
     *
     * @throws ResizeException
     */
    void resize() throws ResizeException;

    /**
     * Re-displays the ad with the original
     * size
     *
     * @return the original LayoutParams
     */
    ViewGroup.LayoutParams closeResize();

    /**
     * @return the actual RichMediaView
     */
    View getRichMediaView();

    /**
     * Handles the orientation change - check if the close button is still inside the screen,
     * if not throw an exception, otherwise resize again
     *
     * @param mOrientationDegrees - the actual orientation
     * @throws ResizeException
     */
    void onOrientationChanged(int mOrientationDegrees) throws ResizeException;

    /**
     * Gets the actual resize position and checks its params against the max
     * screen size
     *
     * @param throwExceptionIfInvalid - whether an exception should be thrown in case of invalid data
     * @return the actual resize params
     * @throws ResizeException
     */
    BannerResizeProperties getResizePosition(boolean throwExceptionIfInvalid) throws ResizeException;

    /**
     * Sets the resize parameters
     *
     * @param resizeProperties - the resize params
     */
    void setResizeProperties(ResizeProperties resizeProperties);

}
