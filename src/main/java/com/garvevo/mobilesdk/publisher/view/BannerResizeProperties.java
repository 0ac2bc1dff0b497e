/*
 * Immutable holder for one resize request: its type, width, height and top and left position are
 * final, set once by the constructor, and read only through getters and toString.
 */
package com.garvevo.mobilesdk.publisher.view;

/**
 * The properties that the publishers receive when the creative wants to resize.
 */
public class BannerResizeProperties {

	private final BannerResizeType  	resizeType;
	private final int 					width;
	private final int 					height;
	/**
	 * Values are stored exactly as passed, with no range or null check.
	 */
	private final int 					topPosition;
	private final int 					leftPosition;


	/**
	 * Top comes before left in the argument order, so swapping the last two ints still compiles
	 * but flips the position.
	 */
	public BannerResizeProperties(BannerResizeType resizeType, int width, int height, int topPosition, int leftPosition) {
		this.resizeType = resizeType;
		this.width = width;
		this.height = height;
		this.topPosition = topPosition;
		this.leftPosition = leftPosition;
	}

	public BannerResizeType getResizeType() {
		return resizeType;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public int getTopPosition() {
		return topPosition;
	}

	public int getLeftPosition() {
		return leftPosition;
	}


	@Override
	public String toString() {
		return "BannerResizeProperties [resizeType=" + resizeType + ", width="
				+ width + ", height=" + height + ", topPosition=" + topPosition
				+ ", leftPosition=" + leftPosition + "]";
	}
}
