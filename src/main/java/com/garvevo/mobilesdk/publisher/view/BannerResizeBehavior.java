package com.garvevo.mobilesdk.publisher.view;

/**
 * Describes how a Banner re-sizes: the type of the resize and the duration
 * of its animation.
 */
public class BannerResizeBehavior {

	/**
	 * What type of resizing the Banner function announces.
	 */
	private BannerResizeType  	resizeType;
	/**
	 * The amount of time that the re-sizing operation takes. Any
	 * animation done should take no more than this value's time.
	 */
	private long 				animationDuration;

	/**
	 * Both values are stored as given. resizeType may be null and the duration is not
	 * range-checked.
	 */
	public BannerResizeBehavior(BannerResizeType resizeType, long animationDuration) {
		this.resizeType = resizeType;
		this.animationDuration = animationDuration;
	}


	/**
	 * The animation duration defaults to 0.
	 */
	public BannerResizeBehavior(BannerResizeType resizeType) {
		this(resizeType, 0);
	}
	/**
	 * The resize type is left null.
	 */
	public BannerResizeBehavior(long animationDuration) {
		this(null, animationDuration);
	}
	/**
	 * Copies the field values. A null source gives a null type and a duration of 0, the same as
	 * the one-argument defaults.
	 */
	public BannerResizeBehavior(BannerResizeBehavior bannerResizeBehaviour) {
		if (bannerResizeBehaviour != null) {
			this.resizeType = bannerResizeBehaviour.getResizeType();
			this.animationDuration = bannerResizeBehaviour.getAnimationDuration();
		}
		else {
			this.resizeType = null;
			this.animationDuration = 0;
		}
	}

	@Override
	public String toString() {
		return "BannerResizeBehaviour [resizeType=" + resizeType
				+ ", animationDuration=" + animationDuration + "]";
	}

	public BannerResizeType getResizeType() {
		return resizeType;
	}

	public void setResizeType(BannerResizeType resizeType) {
		this.resizeType = resizeType;
	}

	public long getAnimationDuration() {
		return animationDuration;
	}

	public void setAnimationDuration(long animationDuration) {
		this.animationDuration = animationDuration;
	}
}
