package com.garvevo.mobilesdk.publisher.model;

/**
 * Special animation applied to the ad when it is displayed.
 */
public enum AdAnimation {

	/**
	 * ANIMATION_NONE means the ad is shown with no special animation.
	 */
	ANIMATION_NONE,
	TOP_TO_BOTTOM,
	LEFT_TO_RIGHT,
	RIGHT_TO_LEFT,
	FLIP_FROM_RIGHT,
	FLIP_FROM_LEFT

}
