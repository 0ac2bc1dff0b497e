/*
 * Switches an ad container from one child view to another with a slide or a two-stage 3D flip,
 * then tells an optional callback that the switch is done. animate picks the animation pair for
 * the AdAnimation type and passes it to startTranslation or startFlip, and both paths end in
 * notifyAnimationEnd. The slide animations are instance fields reused on every call, so each call
 * sets their duration and listener again. A flip chains two 350 ms rotations: viewOut turns away,
 * and when that ends viewIn turns in.
 */
package com.garvevo.mobilesdk.publisher.controller.animation;

import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;

import com.garvevo.mobilesdk.publisher.model.AdAnimation;
import com.garvevo.mobilesdk.publisher.view.BaseGarvevoContainer;

public class AdAnimator {
	/**
	 * Slide length in milliseconds for both views; a flip instead runs two 350 ms halves, 700 ms
	 * in total.
	 */
	private static final int ANIMATION_DURATION = 700;

	/**
	 * RELATIVE_TO_SELF values are fractions of the view's own size: the incoming view starts one
	 * full width to the left (-1) and ends in place (0).
	 */
	private Animation TRANSLATE_LEFT_TO_RIGHT_VIEW_IN = new TranslateAnimation(
			Animation.RELATIVE_TO_SELF, -1, Animation.RELATIVE_TO_SELF, 0,
			Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0);
	/**
	 * Outgoing partner moves from its place to one width right, so both views travel in the same
	 * direction at the same speed.
	 */
	private Animation TRANSLATE_LEFT_TO_RIGHT_VIEW_OUT = new TranslateAnimation(
			Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 1,
			Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0);

	private Animation TRANSLATE_RIGHT_TO_LEFT_VIEW_IN = new TranslateAnimation(
			Animation.RELATIVE_TO_SELF, 1, Animation.RELATIVE_TO_SELF, 0,
			Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0);
	private Animation TRANSLATE_RIGHT_TO_LEFT_VIEW_OUT = new TranslateAnimation(
			Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, -1,
			Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0);

	/**
	 * Vertical pair: the incoming view starts one height above its place, and the outgoing view
	 * ends one height below.
	 */
	private Animation TRANSLATE_TOP_TO_BOTTOM_VIEW_IN = new TranslateAnimation(
			Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
			Animation.RELATIVE_TO_SELF, -1, Animation.RELATIVE_TO_SELF, 0);
	private Animation TRANSLATE_TOP_TO_BOTTOM_VIEW_OUT = new TranslateAnimation(
			Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
			Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 1);

	public void animate(final View viewIn, final View viewOut, AdAnimation type,
			final AnimationEndedCallback animationEndedCallback) {
		Animation viewInAnimation = null;
		Animation viewOutAnimation = null;
		// A null type throws NullPointerException here; an AdAnimation constant not matched below
		// starts nothing and never calls the callback.
		switch (type) {
			case LEFT_TO_RIGHT:
				viewInAnimation = TRANSLATE_LEFT_TO_RIGHT_VIEW_IN;
				viewOutAnimation = TRANSLATE_LEFT_TO_RIGHT_VIEW_OUT;
				startTranslation(viewIn, viewOut, animationEndedCallback, viewInAnimation, viewOutAnimation);
				break;
			case RIGHT_TO_LEFT:
				viewInAnimation = TRANSLATE_RIGHT_TO_LEFT_VIEW_IN;
				viewOutAnimation = TRANSLATE_RIGHT_TO_LEFT_VIEW_OUT;
				startTranslation(viewIn, viewOut, animationEndedCallback, viewInAnimation, viewOutAnimation);
				break;
			case TOP_TO_BOTTOM:
				viewInAnimation = TRANSLATE_TOP_TO_BOTTOM_VIEW_IN;
				viewOutAnimation = TRANSLATE_TOP_TO_BOTTOM_VIEW_OUT;
				startTranslation(viewIn, viewOut, animationEndedCallback, viewInAnimation, viewOutAnimation);
				break;
			case FLIP_FROM_RIGHT:
				// For FLIP_FROM_RIGHT, viewOut turns from 0 to -90 degrees, then viewIn turns from
				// 90 to 0, because the second half negates and swaps the bounds.
				startFlip(viewIn, viewOut, 0, -90, animationEndedCallback);
				break;
			case FLIP_FROM_LEFT:
				startFlip(viewIn, viewOut, 0, 90, animationEndedCallback);
				break;
		}
	}

	private void startFlip(final View viewIn, final View viewOut, final int fromDegree,
			final int toDegree, final AnimationEndedCallback animationEndedCallback) {
		// The pivot comes from viewOut's size and is reused for viewIn's half, so both views turn
		// around the same point.
		final float centerX = viewOut.getWidth()/2.0f;
		final float centerY = viewOut.getHeight()/2.0f;
		final float depth = 310.0f;

		Rotate3dAnimation rotation = new Rotate3dAnimation(fromDegree, toDegree, centerX, centerY, depth, true);
		rotation.setDuration(350);

		rotation.setInterpolator(new AccelerateInterpolator());
		rotation.setAnimationListener(new AnimationListener() {

			public void onAnimationStart(Animation animation) {
				// During the first half only the outgoing view is shown.
				viewIn.setVisibility(View.INVISIBLE);
				viewOut.setVisibility(View.VISIBLE);
			}

			public void onAnimationRepeat(Animation animation) {
			}

			public void onAnimationEnd(Animation animation) {
				// viewOut is edge-on at 90 degrees here, so it is hidden before viewIn starts the
				// second half.
				viewOut.setVisibility(View.INVISIBLE);
				Rotate3dAnimation rotation = new Rotate3dAnimation(-1 * toDegree, -1 * fromDegree,
						centerX, centerY, depth, false);
				rotation.setDuration(350);

				rotation.setInterpolator(new DecelerateInterpolator());
				rotation.setAnimationListener(new AnimationListener() {
					public void onAnimationStart(Animation animation) {
						viewIn.setVisibility(View.VISIBLE);
					}

					public void onAnimationRepeat(Animation animation) {
					}

					public void onAnimationEnd(Animation animation) {
						// The callback runs only after the second half, 700 ms after the flip
						// began.
						notifyAnimationEnd(animationEndedCallback);
					}
				});
				viewIn.startAnimation(rotation);
			}
		});
		viewOut.startAnimation(rotation);
	}

	private void startTranslation(final View viewIn, final View viewOut,
			final AnimationEndedCallback animationEndedCallback, Animation viewInAnimation,
						 Animation viewOutAnimation) {
		// Durations are set on every call because the animation objects are shared fields.
		viewInAnimation.setDuration(ANIMATION_DURATION);
		viewOutAnimation.setDuration(ANIMATION_DURATION);
		AnimationListener animationListener = new AnimationListener() {

			public void onAnimationStart(Animation animation) {
				viewIn.setVisibility(View.VISIBLE);
				viewOut.setVisibility(View.VISIBLE);
			}

			public void onAnimationRepeat(Animation animation) {
			}

			public void onAnimationEnd(Animation animation) {
				viewOut.setVisibility(View.INVISIBLE);
				notifyAnimationEnd(animationEndedCallback);
			}
		};
		// Only the outgoing animation gets the listener; both run 700 ms, so its end marks the end
		// of the switch and the callback fires once.
		viewOutAnimation.setAnimationListener(animationListener);
		// The parent must be a BaseGarvevoContainer, or a ClassCastException is thrown. A null
		// parent throws NullPointerException on the next line.
		BaseGarvevoContainer adViewContainer = (BaseGarvevoContainer) viewOut
				.getParent();
		if(adViewContainer.getVisibility() == View.VISIBLE) {
			viewIn.startAnimation(viewInAnimation);
			viewOut.startAnimation(viewOutAnimation);
		} else {
			// container not visible: skip the animation and switch views directly
			animationListener.onAnimationEnd(null);
			viewIn.setVisibility(View.VISIBLE);
		}
	}

	private void notifyAnimationEnd(AnimationEndedCallback animationEndedCallback) {
		// A null callback is allowed and ignored.
		if(animationEndedCallback != null) {
			animationEndedCallback.onAnimationEnded();
		}
	}

	public interface AnimationEndedCallback {
		void onAnimationEnded();
	}
}
