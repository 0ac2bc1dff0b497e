package com.garvevo.mobilesdk.publisher.model;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Grows or shrinks a view from the size it has on screen when the animation is made to the width
 * and height of the given layout params, by changing the view's own layout params frame by frame.
 * A target of MATCH_PARENT or WRAP_CONTENT has no size to step towards and is set at the end.
 */
public class DefaultResizeAnimation extends Animation {

	private final View view;

	private final int startWidth;

	private final int startHeight;

	private final int targetWidth;

	private final int targetHeight;

	public DefaultResizeAnimation(View view, ViewGroup.LayoutParams targetSize) {
		this.view = view;
		this.startWidth = view.getWidth();
		this.startHeight = view.getHeight();
		this.targetWidth = targetSize.width;
		this.targetHeight = targetSize.height;
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
		layoutParams.width = step(startWidth, targetWidth, interpolatedTime);
		layoutParams.height = step(startHeight, targetHeight, interpolatedTime);
		view.requestLayout();
	}

	private static int step(int from, int to, float interpolatedTime) {
		if (to < 0) {
			return interpolatedTime < 1.0f ? from : to;
		}
		return (int) (from + (to - from) * interpolatedTime);
	}

	@Override
	public boolean willChangeBounds() {
		return true;
	}
}
