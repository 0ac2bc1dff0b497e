/*
 * Holds the options for an expanded ad: size, background colour and opacity, modality, orientation
 * lock, background use and custom close. Background colour and opacity each have a companion flag
 * that only their setter raises, so callers can tell an explicit value of 0 from one never set.
 * Width and height start at -1 rather than 0.
 */
package com.garvevo.mobilesdk.model.internal;

public class ExpandProperties {

	private int backgroundColor;
	/**
	 * Becomes true only inside setBackgroundColor, even when the colour passed is 0, and nothing
	 * resets it.
	 */
	private boolean backgorundColorSet = false;
	private double backgroundOpacity;
	private boolean backgroundOpacitySet = false;
	/**
	 * Stays -1 until setHeight is called; width follows the same rule.
	 */
	private int height = -1;
	private boolean isModal;
	private boolean lockOrientation;
	private boolean useBackground;
	private boolean useCustomClose = false;
	private int width = -1;

	public int getBackgroundColor() {
		return backgroundColor;
	}

	public double getBackgroundOpacity() {
		return backgroundOpacity;
	}

	public int getHeight() {
		return height;
	}

	public int getWidth() {
		return width;
	}

	public boolean isBackgorundColorSet() {
		return backgorundColorSet;
	}

	public boolean isBackgroundOpacitySet() {
		return backgroundOpacitySet;
	}

	public boolean isLockOrientation() {
		return lockOrientation;
	}

	public boolean isModal() {
		return isModal;
	}

	public void setBackgroundColor(int backgroundColor) {
		this.backgorundColorSet = true;
		this.backgroundColor = backgroundColor;
	}

	public void setBackgroundOpacity(double backgroundOpacity) {
		this.backgroundOpacitySet = true;
		this.backgroundOpacity = backgroundOpacity;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public void setLockOrientation(boolean lockOrientation) {
		this.lockOrientation = lockOrientation;
	}

	public void setModal(boolean isModal) {
		this.isModal = isModal;
	}

	public void setUseBackground(boolean useBackground) {
		this.useBackground = useBackground;
	}

	public void setUseCustomClose(boolean useCustomClose) {
		this.useCustomClose = useCustomClose;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	@Override
	public String toString() {
		// The two set flags are left out, so this output cannot tell an unset colour or opacity
		// from a real 0.
		return "ExpandProperties [backgroundColor=" + backgroundColor + ", backgroundOpacity=" + backgroundOpacity
				+ ", height=" + height + ", isModal=" + isModal + ", lockOrientation=" + lockOrientation
				+ ", useBackground=" + useBackground + ", useCustomClose=" + useCustomClose + ", width=" + width + "]";
	}

	/**
	 * The accessor has no is prefix, unlike the other boolean getters here.
	 */
	public boolean useBackground() {
		return useBackground;
	}

	public boolean useCustomClose() {
		return useCustomClose;
	}

}
