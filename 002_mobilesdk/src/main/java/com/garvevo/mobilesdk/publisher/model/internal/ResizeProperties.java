/*
 * Holds the size, offset, close-button position, offscreen flag and animation duration used to
 * resize an ad, with field-name constants for reading these values by key. A fresh instance means
 * full-screen size, the parent's offset, the close button at top right, offscreen allowed and no
 * animation.
 */
package com.garvevo.mobilesdk.publisher.model.internal;

import java.util.Locale;

public class ResizeProperties {

	public enum ClosePosition {
		TOP_LEFT, TOP_RIGHT, CENTER, BOTTOM_LEFT, BOTTOM_RIGHT, TOP_CENTER, BOTTOM_CENTER, NONE;

		/**
		 * Convert string to ClosePostion
		 * 
		 * @param value
		 * @return
		 */
		public static ClosePosition parseSrting(String value) {
			// Hyphens become underscores and the text is upper-cased with Locale.US so the result
			// does not depend on the device locale: "top-center" becomes TOP_CENTER. An unknown
			// name makes valueOf throw IllegalArgumentException, and a null value throws
			// NullPointerException.
			return ClosePosition.valueOf(value.replace('-', '_').toUpperCase(Locale.US));
		}

	}

	public static final String FIELD_WIDTH = "width";

	public static final String FIELD_HEIGHT = "height";

	public static final String FIELD_CUSTOM_CLOSE_POSITION = "customClosePosition";

	public static final String FIELD_OFFSET_X = "offsetX";

	public static final String FIELD_OFFSET_Y = "offsetY";

	public static final String FIELD_ALLOW_OFFSCREEN = "allowOffscreen";

	/**
	 * Instructs SDK to occupy full width and height on screen
	 */
	public static final int FULL_SCREEN_SIZE = -1;

	/**
	 * Flag to use ad's parent offset point as its x and y offset
	 */
	public static final int USE_PARENT_OFFSET = -99999;

	/**
	 * FULL_SCREEN_SIZE (-1) stands for full screen rather than a pixel size, so code must compare
	 * against the constant before using the value as a size.
	 */
	private int width = FULL_SCREEN_SIZE;

	private int height = FULL_SCREEN_SIZE;

	private ClosePosition customClosePosition = ClosePosition.TOP_RIGHT;

	/**
	 * USE_PARENT_OFFSET is a sentinel rather than a coordinate, so a real offset of -99999 cannot
	 * be told apart from it.
	 */
	private int offsetX = USE_PARENT_OFFSET;

	private int offsetY = USE_PARENT_OFFSET;

	private boolean allowOffscrean = true;

	/*Duration for ad resize animation*/
	private long animationDuration = 0;

	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public ClosePosition getCustomClosePosition() {
		return customClosePosition;
	}

	public void setCustomClosePosition(ClosePosition customClosePosition) {
		this.customClosePosition = customClosePosition;
	}

	public int getOffsetX() {
		return offsetX;
	}

	public void setOffsetX(int offsetX) {
		this.offsetX = offsetX;
	}

	public int getOffsetY() {
		return offsetY;
	}

	public void setOffsetY(int offsetY) {
		this.offsetY = offsetY;
	}

	public boolean isAllowOffscrean() {
		return allowOffscrean;
	}

	public void setAllowOffscrean(boolean allowOffscrean) {
		this.allowOffscrean = allowOffscrean;
	}

	@Override
	public String toString() {
		return "ResizeProperties [width=" + width + ", height=" + height
				+ ", customClosePosition=" + customClosePosition + ", offsetX="
				+ offsetX + ", offsetY=" + offsetY + ", allowOffscrean="
				+ allowOffscrean + "]";
	}
	
	public void setAnimationDuration(long animationDuration)
	{
		this.animationDuration = animationDuration;
	}
	
	public long getAnimationDuration()
	{
		return animationDuration;
	}

}
