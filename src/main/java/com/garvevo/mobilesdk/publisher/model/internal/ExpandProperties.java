/*
 * Holds the expand settings for an ad: size, close button, modal mode, background and orientation
 * lock. Background color and opacity each have a flag that their setter turns on, so callers can
 * tell a value given on purpose from the zero default.
 */
package com.garvevo.mobilesdk.publisher.model.internal;

public class ExpandProperties {
	private int width;

	private int height;

	private boolean useCustomClose;

	private boolean isModal;

	private boolean useBackground;

	private int backgroundColor;

	/**
	 * Stays false until setBackgroundColor runs. No method clears it, so once set, the color
	 * counts as given for the life of the object.
	 */
	private boolean backgorundColorSet = false;

	private double backgroundOpacity;

	private boolean backgroundOpacitySet = false;

	private boolean lockOrientation;

	/**
	 * Both sizes default to DEFAULT_SIZE (-1), so an unset size means full screen rather than
	 * zero.
	 */
	public ExpandProperties() {
		width = ResizeProperties.DEFAULT_SIZE;
		height = ResizeProperties.DEFAULT_SIZE;
		useCustomClose = false;
		isModal = false;
	}

	public boolean isBackgorundColorSet() {
		return backgorundColorSet;
	}

	public boolean isBackgroundOpacitySet() {
		return backgroundOpacitySet;
	}

	public boolean useBackground() {
		return useBackground;
	}

	public void setUseBackground(boolean useBackground) {
		this.useBackground = useBackground;
	}

	public int getBackgroundColor() {
		return backgroundColor;
	}

	public void setBackgroundColor(int backgroundColor) {
		// Marks the color as given even when the value is 0, which the flag exists to separate
		// from the unset default.
		this.backgorundColorSet = true;
		this.backgroundColor = backgroundColor;
	}

	public double getBackgroundOpacity() {
		return backgroundOpacity;
	}

	public void setBackgroundOpacity(double backgroundOpacity) {
		// As with color, an opacity of 0.0 set here is kept apart from the unset default.
		this.backgroundOpacitySet = true;
		this.backgroundOpacity = backgroundOpacity;
	}

	public boolean isLockOrientation() {
		return lockOrientation;
	}

	public void setLockOrientation(boolean lockOrientation) {
		this.lockOrientation = lockOrientation;
	}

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

	public boolean useCustomClose() {
		return useCustomClose;
	}

	public void setUseCustomClose(boolean useCustomClose) {
		this.useCustomClose = useCustomClose;
	}

	public boolean isModal() {
		return isModal;
	}

	public void setModal(boolean isModal) {
		this.isModal = isModal;
	}

	@Override
	public String toString() {
		return "ExpandProperties [backgroundColor=" + backgroundColor
				+ ", backgroundOpacity=" + backgroundOpacity + ", height="
				+ height + ", isModal=" + isModal + ", lockOrientation="
				+ lockOrientation + ", useBackground=" + useBackground
				+ ", useCustomClose=" + useCustomClose + ", width=" + width
				+ "]";
	}

}
