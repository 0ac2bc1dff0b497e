/*
 * Resizes a rich media view through either an inline resizer or an overlay resizer. resize runs in
 * two passes: the resizer matching the ad type works out a position, notifyWillResize lets the
 * listener change it, and then the properties are converted if the chosen type changed and only
 * the chosen resizer is kept and resized. The isResized flag decides whether an existing overlay
 * is reused and whether a failure must revert, and closeResize returns the kept resizer's layout
 * params and clears it.
 */
package com.garvevo.mobilesdk.publisher.view.internal;

import android.view.ViewGroup;

import com.garvevo.mobilesdk.publisher.ErrorCause;
import com.garvevo.mobilesdk.publisher.bridge.js.JavaScriptLibrary;
import com.garvevo.mobilesdk.publisher.deviceinfo.DeviceInformationProvider;
import com.garvevo.mobilesdk.publisher.log.SDKLogger;
import com.garvevo.mobilesdk.publisher.model.internal.AdType;
import com.garvevo.mobilesdk.publisher.model.internal.ResizeProperties;
import com.garvevo.mobilesdk.publisher.view.BannerResizeBehavior;
import com.garvevo.mobilesdk.publisher.view.BannerResizeProperties;
import com.garvevo.mobilesdk.publisher.view.BannerResizeType;

/**
 * Resize strategy.
 */
public class ResizeStrategy {

    private static final SDKLogger LOGGER = SDKLogger.getInstance(ResizeStrategy.class);
    /**
     * After a successful resize only one of the two resizers is kept; the other is set to null.
     */
    private InlineResizer inlineResizer;
    private OverlayResizer overlayResizer;
    /**
     * True only between a resize that completed and the next closeResize.
     */
    private boolean isResized = false;

    private RichMediaView richMediaView;

    /**
     * Construtor.
     *
     * @param richMediaView instance
     */
    public ResizeStrategy(RichMediaView richMediaView) {
        this.richMediaView = richMediaView;
    }

    /**
     * Reverts the resized ad view back to the normal size.
     * @return the current layout state of the content view before resizing has been invoked
     */
    public ViewGroup.LayoutParams closeResize() {

        // Stays null when no resizer exists, for example before any resize.
        ViewGroup.LayoutParams lparams = null;

        // The overlay takes precedence when both resizers are set.
        if (overlayResizer != null) {
            lparams = overlayResizer.closeResize();
        } else if (inlineResizer != null) {
            lparams = inlineResizer.closeResize();
        }

        // Cleared even when no resizer ran, so a later MRAID resize builds a fresh overlay.
        isResized = false;
        return lparams;
    }

    /**
     * Resize strategy.
     *
     * @param adType
     *            the current ad type
     * @param properties
     *            the requested resize properties
     */
    public void resize(AdType adType, ResizeProperties properties) {
        try {
            BannerResizeProperties resizeProperties = null;

            // This first pass only works out the position, so the listener can inspect and change
            // it before any view moves. GARVEVO_SIMPLE and ORMMA differ only in the flag passed to
            // getResizePosition.
            switch (adType) {
            case GARVEVO_SIMPLE:
                if (inlineResizer == null) {
                    inlineResizer = new InlineResizer(richMediaView);
                }
                inlineResizer.setResizeProperties(properties);
                resizeProperties = inlineResizer.getResizePosition(false);
                break;

            case ORMMA:
                if (inlineResizer == null) {
                    inlineResizer = new InlineResizer(richMediaView);
                }
                inlineResizer.setResizeProperties(properties);
                resizeProperties = inlineResizer.getResizePosition(true);
                break;

            case MRAID:
                // An overlay is reused only while a resize is active, so a repeated MRAID resize
                // updates the shown overlay instead of building another.
                if (!isResized || overlayResizer == null) {
                    overlayResizer = new OverlayResizer(richMediaView);
                }
                overlayResizer.setResizeProperties(properties);
                resizeProperties = overlayResizer.getResizePosition(true);
                break;

            default:
                // Caught below, so an unsupported type ends as a logged warning and a JavaScript
                // error event rather than a thrown exception.
                throw new ResizeException(ErrorCause.UNDEFINED, "Resize is not supported for " + adType.name() + " types.");
            }

            // Give user a chance to shuffle with resize attributes
            BannerResizeBehavior preferredBannerProperties = new BannerResizeBehavior(
                    richMediaView.notifyWillResize(resizeProperties));

            // Check the desired Resize type is changed and then update the
            // properties accordingly
            if (preferredBannerProperties.getResizeType() == null) {
                // A listener that leaves the type unset keeps the type from the first pass.
                preferredBannerProperties.setResizeType(resizeProperties.getResizeType());
            }

            if (preferredBannerProperties.getResizeType().equals(BannerResizeType.INLINE)) {
                if (inlineResizer == null) {
                    inlineResizer = new InlineResizer(richMediaView);
                }
                inlineResizer.setResizeProperties(convertResizeProperties(resizeProperties.getResizeType(),
                        preferredBannerProperties, properties));
                // Closes an active overlay and drops the other resizer so that only the chosen one
                // stays.
                if (isResized && overlayResizer != null) {
                    // The overlay is closed only if a resize is active; it is dropped in either
                    // case.
                    overlayResizer.closeResize();
                }
                overlayResizer = null;
                inlineResizer.resize();
            } else {
                if (!isResized || overlayResizer == null) {
                    overlayResizer = new OverlayResizer(richMediaView);
                }
                overlayResizer.setResizeProperties(convertResizeProperties(resizeProperties.getResizeType(),
                        preferredBannerProperties, properties));
                overlayResizer.getResizePosition(true);
                // Dropping the inline resizer makes getResizedView return the overlay.
                inlineResizer = null;
                overlayResizer.resize();
            }

            // Not reached when any step above throws, so the flag keeps its previous value.
            isResized = true;

        } catch (Exception exception) {
            if (isResized) {
                // Reverts the active resize through closeResize, which also clears the flag.
                closeResize();
            }
            LOGGER.w("Failed to resize.", exception);
            // The exception message is reported to the ad's JavaScript as an error for the resize
            // action.
            richMediaView.injectJavaScriptIntoWebView(JavaScriptLibrary.getFireErrorEventJS(exception.getMessage(),
                    "resize"));
        }

    }

    /**
     * Returns if you the banner is in new size state.
     *
     * @return true, if the banner is resized
     */
    public boolean isBannerResized() {
        return isResized;
    }

    /**
     * Maps properties between the two resize types and takes the animation duration from the
     * listener's choice. INLINE to OVERLAY divides sizes by screen density and OVERLAY to INLINE
     * multiplies, with the int cast truncating: width 301 at density 2.0 gives 150, and 320 back
     * to inline gives 640. Any other pair returns the given object itself with only its duration
     * changed.
     */
    private ResizeProperties convertResizeProperties(BannerResizeType currentResizeTpe,
            BannerResizeBehavior preferredBannerProperties, ResizeProperties properties) {

        BannerResizeType preferredResizeType = preferredBannerProperties.getResizeType();
        long animationDuration = preferredBannerProperties.getAnimationDuration();
        DeviceInformationProvider deviceInfo = new DeviceInformationProvider(
                richMediaView.getContext());
        float screenDensity = deviceInfo.getScreenDensity();
        // Full conversion between OVERLAY to INLINE and vice versa

        if (currentResizeTpe.equals(BannerResizeType.INLINE) && preferredResizeType.equals(BannerResizeType.OVERLAY)) {
            ResizeProperties resizeProperties = new ResizeProperties();
            // Both offsets get the same fixed constant in the overlay case.
            resizeProperties.setOffsetX(-99999);
            resizeProperties.setOffsetY(-99999);
            resizeProperties.setWidth((int) (properties.getWidth() / screenDensity));
            resizeProperties.setHeight((int) (properties.getHeight() / screenDensity));
            // A converted overlay closes from the top right and may not extend off screen.
            resizeProperties.setCustomClosePosition(ResizeProperties.ClosePosition.TOP_RIGHT);
            resizeProperties.setAllowOffscrean(false);
            resizeProperties.setAnimationDuration(animationDuration);
            return resizeProperties;
        } else if (currentResizeTpe.equals(BannerResizeType.OVERLAY) && preferredResizeType.equals(BannerResizeType.INLINE)) {
            ResizeProperties resizeProperties = new ResizeProperties();
            resizeProperties.setWidth((int) (properties.getWidth() * screenDensity));
            resizeProperties.setHeight((int) (properties.getHeight() * screenDensity));
            // Only size, close position and duration carry over; offsets are not set.
            resizeProperties.setCustomClosePosition(properties.getCustomClosePosition());
            resizeProperties.setAnimationDuration(animationDuration);
            return resizeProperties;
        }
        // Same type on both sides: the caller's object is changed in place and returned.
        properties.setAnimationDuration(animationDuration);
        return properties;
    }

    public Resizable getResizedView() {
        // When both resizers exist the inline one is returned; null before any resizer exists.
        if (inlineResizer != null) {
            return inlineResizer;
        } else if (overlayResizer != null) {
            return overlayResizer;
        } else {
            return null;
        }
    }
}
