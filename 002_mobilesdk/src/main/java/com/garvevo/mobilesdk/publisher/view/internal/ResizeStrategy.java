/*
 * Chooses and drives the resizer for a rich media view's resize requests. resize picks an
 * OverlayResizer for MRAID ads or an InlineResizer for ORMMA and GARVEVO_SIMPLE ads and validates
 * the request. It then asks the view through notifyWillResize which behavior to use, converts the
 * properties if the chosen type differs, and runs that resizer while dropping the other. isResized
 * and the two resizer fields are shared state; closeResize undoes whichever resizer is active.
 * Failures are logged and sent back to the ad's JavaScript as an error event for the resize
 * action.
 */
package com.garvevo.mobilesdk.publisher.view.internal;

import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.garvevo.mobilesdk.commons.log.SDKLogger;
import com.garvevo.mobilesdk.publisher.bridge.js.JavaScriptLibrary;
import com.garvevo.mobilesdk.publisher.model.internal.AdType;
import com.garvevo.mobilesdk.publisher.model.internal.ResizeProperties;
import com.garvevo.mobilesdk.publisher.view.BannerResizeBehavior;
import com.garvevo.mobilesdk.publisher.view.BannerResizeProperties;
import com.garvevo.mobilesdk.publisher.view.BannerResizeType;

public class ResizeStrategy {

	private static final SDKLogger LOGGER = SDKLogger.getInstance(ResizeStrategy.class);
	
	private RichMediaView richMediaView;
	/**
	 * Set only after a resize completes; cleared by closeResize, which a failing resize also calls
	 * when an earlier resize is still active.
	 */
	private boolean isResized = false;
	private InlineResizer inlineResizer;
	private OverlayResizer overlayResizer;
	
	public ResizeStrategy(RichMediaView richMediaView) {
		this.richMediaView = richMediaView;
	}

	/**
	 * Restores the view through the active resizer, preferring the overlay one when both are set,
	 * and returns its layout params; returns null when no resizer exists. The flag is cleared
	 * either way.
	 */
	public ViewGroup.LayoutParams closeResize() {
		ViewGroup.LayoutParams layoutParams = null;
		if(overlayResizer != null) {
			layoutParams = overlayResizer.closeResize();
		} else if(inlineResizer != null) {
			layoutParams = inlineResizer.closeResize();
		}
		isResized = false;
		return layoutParams;
	}

	public void resize(AdType adType, ResizeProperties resizeProperties) {
		try {
			BannerResizeProperties bannerResizeProperties = null;
	        switch(adType) {
		        case MRAID:
		        	// An existing overlay resizer is reused only while the banner is already
		        	// resized, so a follow-up resize acts on the same overlay; otherwise a fresh
		        	// one is made.
		        	if(overlayResizer == null || (overlayResizer != null && !isResized)) {
		        		overlayResizer = new OverlayResizer(richMediaView);	
		        	}
		        	
		        	overlayResizer.setResizeProperties(resizeProperties);
		        	bannerResizeProperties = overlayResizer.validateResize();
		    		break;
		        case ORMMA:
		        case GARVEVO_SIMPLE:
		        	if(inlineResizer == null) {
		        		inlineResizer = new InlineResizer(richMediaView);	
		        	}
		        	
		        	inlineResizer.setResizeProperties(resizeProperties);
		        	bannerResizeProperties = inlineResizer.validateResize();
		    		break;
		    	default:
		    		throw new ResizeException("Resize is not supported for " + adType.name() + " types.");
	        }
			
			// The view is told the validated properties before anything moves; when its answer
			// names no resize type, the type that validation reported is kept.
			BannerResizeBehavior bannerResizeBehaviour = new BannerResizeBehavior(richMediaView.notifyWillResize(bannerResizeProperties));
			if(bannerResizeBehaviour.getResizeType() == null) {
				bannerResizeBehaviour.setResizeType(bannerResizeProperties.getResizeType());
			}
			
			// Only the resizer for the chosen type survives; nulling the other keeps closeResize,
			// which prefers the overlay, from undoing the wrong one.
			if(bannerResizeBehaviour.getResizeType().equals(BannerResizeType.INLINE)) {
				if(inlineResizer == null) {
					inlineResizer = new InlineResizer(richMediaView);
				}
				inlineResizer.setResizeProperties(convertResizeProperties(bannerResizeProperties.getResizeType(), bannerResizeBehaviour, resizeProperties));
				overlayResizer = null;
				inlineResizer.resize();
			} else {
				if(overlayResizer == null) {
					overlayResizer = new OverlayResizer(richMediaView);
				}
				overlayResizer.setResizeProperties(convertResizeProperties(bannerResizeProperties.getResizeType(), bannerResizeBehaviour, resizeProperties));
				overlayResizer.validateResize();
				inlineResizer = null;
				overlayResizer.resize();
			}
			
			isResized = true;
        } catch(Exception e) {
            // isResized here still reflects an earlier successful resize, since it is set only
            // after the new one finishes, so that state is undone before reporting.
            if(isResized) {
                closeResize();
            }
        	LOGGER.w("Failed to resize.", e);
			richMediaView.injectJavaScriptIntoWebView(JavaScriptLibrary.getFireErrorEventJS(e.getMessage(), "resize"));
        }
	}
	
	public boolean isBannerResized() {
		return isResized;
	}
	
	/**
	 * Adapts properties when the chosen type differs from the validated one. Inline to overlay
	 * divides width and height by display density, e.g. 640x100 at density 2.0 becomes 320x50,
	 * with a top-right close position. Overlay to inline multiplies, e.g. 320x50 at 1.5 becomes
	 * 480x75, keeping the close position. The publisher's animation duration is always applied;
	 * when the types match, the given object is changed in place and returned.
	 */
	private ResizeProperties convertResizeProperties(BannerResizeType currentResizeType, 
			BannerResizeBehavior preferredBannerProperties, ResizeProperties resizeProperties) {
		BannerResizeType preferredResizeType = preferredBannerProperties.getResizeType();
		long animationDuration = preferredBannerProperties.getAnimationDuration();
		
		final WindowManager wm = (WindowManager) this.richMediaView.getContext().getSystemService("window");
		final DisplayMetrics displayMetrics = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(displayMetrics);
		float density = displayMetrics.density;
		
		if((currentResizeType.equals(BannerResizeType.INLINE)) &&
				(preferredResizeType.equals(BannerResizeType.OVERLAY))) {
			//when convert from INLINE to OVERLAY
			ResizeProperties resizePropertiesForOverlay = new ResizeProperties();
			//set these by default
			resizePropertiesForOverlay.setOffsetX(-99999);
			resizePropertiesForOverlay.setOffsetY(-99999);
			
			resizePropertiesForOverlay.setWidth((int) ((float) resizeProperties.getWidth() / density));
			resizePropertiesForOverlay.setHeight((int) ((float) resizeProperties.getHeight() / density));
			resizePropertiesForOverlay.setCustomClosePosition(ResizeProperties.ClosePosition.TOP_RIGHT);
			resizePropertiesForOverlay.setAllowOffscrean(false);
			resizePropertiesForOverlay.setAnimationDuration(animationDuration);
			return resizePropertiesForOverlay;
		} else if((currentResizeType.equals(BannerResizeType.OVERLAY)) &&
				(preferredResizeType.equals(BannerResizeType.INLINE))) {
			//when convert from OVERLAY to INLINE
			ResizeProperties resizePropertiesForInline = new ResizeProperties();
			resizePropertiesForInline.setWidth((int) ((float) resizeProperties.getWidth() * density));
			resizePropertiesForInline.setHeight((int) ((float) resizeProperties.getHeight() * density));
			resizePropertiesForInline.setCustomClosePosition(resizeProperties.getCustomClosePosition());
			resizePropertiesForInline.setAnimationDuration(animationDuration);
			return resizePropertiesForInline;
		}
		resizeProperties.setAnimationDuration(animationDuration);
		return resizeProperties;
	}
}
