package com.garvevo.mobilesdk.publisher.view;

/**
 * The type of a Banner re-size: inline or as an overlay.
 */
public enum BannerResizeType {
	/**
	 * Used by both BannerResizeBehavior and BannerResizeProperties.
	 */
	INLINE, OVERLAY
}
