package com.garvevo.mobilesdk.controller.animation;

import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;

import com.garvevo.mobilesdk.model.AdAnimation;

/**
 * Performs the animations when switching between two child views.
 * 
 * 
 */
public class AdAnimator {

	public interface AnimationEndedCallback {

		void onAnimationEnded();
	}

	private static final int ANIMATION_DURATION = 700;

	/**
	 * Offsets are fractions of the animated view's own size: -1.0f starts one full width to the
	 * left and 0.0f ends in place. These instances are reused by every call on this animator.
	 */
	private Animation TRANSLATE_LEFT_TO_RIGHT_VIEW_IN = new TranslateAnimation(
			Animation.RELATIVE_TO_SELF, -1.0f, Animation.RELATIVE_TO_SELF, 0.0f,
			Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);

	private Animation TRANSLATE_LEFT_TO_RIGHT_VIEW_OUT = new TranslateAnimation(
			Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 1.0f,
			Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);

	private Animation TRANSLATE_RIGHT_TO_LEFT_VIEW_IN = new TranslateAnimation(
			Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f,
			Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);

	private Animation TRANSLATE_RIGHT_TO_LEFT_VIEW_OUT = new TranslateAnimation(
			Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, -1.0f,
			Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);

	private Animation TRANSLATE_TOP_TO_BOTTOM_VIEW_IN = new TranslateAnimation(
			Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
			Animation.RELATIVE_TO_SELF, -1.0f, Animation.RELATIVE_TO_SELF, 0.0f);

	private Animation TRANSLATE_TOP_TO_BOTTOM_VIEW_OUT = new TranslateAnimation(
			Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
			Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 1.0f);

	/**
	 * Start the animation switching between the two views.
	 * 
	 * @param viewToGo
	 *            The view that animates from its invisible point to its visible point
	 * @param viewToLeave
	 *            The view that animates from visible to invisible point
	 * @param animation
	 *            The animation type to be used
	 * @param callback
	 *            The notifying callback
	 */
	public void animate(final View viewToGo, final View viewToLeave,
			final AdAnimation animation, final AnimationEndedCallback callback) {
		// Any AdAnimation value not handled below starts no animation, and the callback is never
		// notified.
		switch (animation) {
		case FLIP_FROM_LEFT:
			// The leaving view turns from 0 to 90 degrees, then the incoming view turns from -90
			// to 0. FLIP_FROM_RIGHT mirrors this with -90 and 90.
			startFlip(viewToGo, viewToLeave, 0, 90, callback);
			break;
		case FLIP_FROM_RIGHT:
			startFlip(viewToGo, viewToLeave, 0, -90, callback);
			break;
		case LEFT_TO_RIGHT:
			startTranslation(viewToGo, viewToLeave, callback,
					TRANSLATE_LEFT_TO_RIGHT_VIEW_IN,
					TRANSLATE_LEFT_TO_RIGHT_VIEW_OUT);
			break;
		case RIGHT_TO_LEFT:
			startTranslation(viewToGo, viewToLeave, callback,
					TRANSLATE_RIGHT_TO_LEFT_VIEW_IN,
					TRANSLATE_RIGHT_TO_LEFT_VIEW_OUT);
			break;
		case TOP_TO_BOTTOM:
			startTranslation(viewToGo, viewToLeave, callback,
					TRANSLATE_TOP_TO_BOTTOM_VIEW_IN,
					TRANSLATE_TOP_TO_BOTTOM_VIEW_OUT);
			break;
		default:
			break;
		}
	}

	/**
	 * Notify the callback if not null
	 * 
	 * @param callback
	 *            The notification callback
	 */
	private void notifyAnimationEnd(AnimationEndedCallback callback) {
		if (callback != null) {
			callback.onAnimationEnded();
		}
	}

	/**
	 * Print the flip effect using two rotate animations.
	 * 
	 * @param viewBack
	 *            The view that comes visible
	 * @param viewToRemove
	 *            The view that leaves visible
	 * @param startAngle
	 *            The start angle of the Y axis
	 * @param stopAngle
	 *            The end angle of the Y axis
	 * @param animationEndedCallback
	 *            Will be notified when the whole flip animation ended
	 */
	private void startFlip(final View viewBack, final View viewToRemove,
			final int startAngle, final int stopAngle,
			final AnimationEndedCallback animationEndedCallback) {
		// Both halves pivot on the centre of the leaving view, so the incoming view is expected to
		// have the same size.
		final float centerX = viewToRemove.getWidth() / 2.0f;
		final float centerY = viewToRemove.getHeight() / 2.0f;

		Rotate3dAnimation rotation = new Rotate3dAnimation(startAngle,
				stopAngle, centerX, centerY, 310.0f, true);

		// Each half lasts 350 ms, so the whole flip takes 700 ms, the same as a translation.
		rotation.setDuration(350);
		rotation.setInterpolator(new AccelerateInterpolator());
		rotation.setAnimationListener(new AnimationListener() {

			@Override
			public void onAnimationStart(final Animation animation) {
				// The incoming view stays hidden through the first half, so only one face is seen
				// at a time.
				viewBack.setVisibility(View.INVISIBLE);
				viewToRemove.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAnimationRepeat(final Animation animation) {
				// No op.
			}

			@Override
			public void onAnimationEnd(final Animation animation) {
				// At 90 degrees the leaving view is edge-on, so hiding it here causes no visible
				// jump.
				viewToRemove.setVisibility(View.INVISIBLE);
				// Continue with rotating the next view.
				Rotate3dAnimation rotation2 = new Rotate3dAnimation(
						-1 * stopAngle, -1 * startAngle, centerX, centerY,
						310.0f, false);

				rotation2.setDuration(350);
				rotation2.setInterpolator(new DecelerateInterpolator());
				rotation2.setAnimationListener(new AnimationListener() {

					@Override
					public void onAnimationStart(Animation animation) {
						viewBack.setVisibility(View.VISIBLE);

					}

					@Override
					public void onAnimationRepeat(Animation animation) {
						// No op.
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						// Notify this view added in screen.
						notifyAnimationEnd(animationEndedCallback);
					}
				});

				viewBack.startAnimation(rotation2);
			}
		});

		viewToRemove.startAnimation(rotation);
	}

	/**
	 * Translate the view to be visible
	 * 
	 * @param viewToGo
	 *            The view that animates from its invisible point to its visible point
	 * @param viewToLeave
	 *            The view that animates from visible to invisible point
	 * @param animationEndedCallback
	 *            The callback object to be notified when the animation is done
	 * @param translationIn
	 *            The translation used for animating the in view
	 * @param translationOut
	 *            The translation used for animating the old view out of screen
	 */
	private void startTranslation(final View viewToGo, final View viewToLeave,
			final AnimationEndedCallback animationEndedCallback,
			final Animation translationIn,
			final Animation translationOut) {
		// The durations and the listener are set again on every call and replace whatever an
		// earlier call left on these shared instances.
		translationIn.setDuration(ANIMATION_DURATION);
		translationOut.setDuration(ANIMATION_DURATION);
		// Only the out animation carries a listener. Both animations run for 700 ms, so its end
		// marks the end of the switch.
		translationOut.setAnimationListener(new AnimationListener() {

			@Override
			public void onAnimationStart(final Animation animation) {
				// Both views stay visible while they slide. The leaving view is hidden only once
				// it is off screen.
				viewToGo.setVisibility(View.VISIBLE);
				viewToLeave.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAnimationRepeat(final Animation animation) {
				// No op.
			}

			@Override
			public void onAnimationEnd(final Animation animation) {
				viewToLeave.setVisibility(View.INVISIBLE);
				notifyAnimationEnd(animationEndedCallback);
			}
		});

		// Both animations start back to back so the two views move together.
		viewToGo.startAnimation(translationIn);
		viewToLeave.startAnimation(translationOut);
	}
}
