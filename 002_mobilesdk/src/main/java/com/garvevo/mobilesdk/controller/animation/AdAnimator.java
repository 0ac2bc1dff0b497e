/*
 * Plays a paired transition that brings one view in while taking another out. The transition is
 * chosen by an AdAnimation value. Three kinds slide both views along one axis for 700 ms, and two
 * flip them in two 350 ms halves around the centre of the outgoing view. Slides reuse this
 * instance's Animation objects, so each call resets their duration and listener before starting
 * them. In each path that runs to its end, the outgoing view is left INVISIBLE, the incoming one
 * VISIBLE, and the optional callback is invoked through notifyAnimationEnd.
 */
package com.garvevo.mobilesdk.controller.animation;

import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;

import com.garvevo.mobilesdk.model.AdAnimation;
import com.garvevo.mobilesdk.view.GarvevoBannerView;

public class AdAnimator
{
	/**
	 * Duration of each slide in milliseconds; the two 350 ms flip halves add up to the same total.
	 */
	private static final int ANIMATION_DURATION = 700;

	/**
	 * Offsets are fractions of the view's own size: x runs from -1.0 to 0.0, so a 320 px wide view
	 * starts 320 px left of its place and slides into it.
	 */
	private Animation TRANSLATE_LEFT_TO_RIGHT_VIEW_IN = new TranslateAnimation(
			Animation.RELATIVE_TO_SELF, -1.0f, Animation.RELATIVE_TO_SELF,
			0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
			0.0f);

	private Animation TRANSLATE_LEFT_TO_RIGHT_VIEW_OUT = new TranslateAnimation(
			Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 1.0f,
			Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);

	private Animation TRANSLATE_RIGHT_TO_LEFT_VIEW_IN = new TranslateAnimation(
			Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f,
			Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);

	private Animation TRANSLATE_RIGHT_TO_LEFT_VIEW_OUT = new TranslateAnimation(
			Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, -1.0f,
			Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);

	/**
	 * Vertical pair: the incoming view drops from one own height above, and the matching out
	 * animation moves the old view one height down.
	 */
	private Animation TRANSLATE_TOP_TO_BOTTOM_VIEW_IN = new TranslateAnimation(
			Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
			Animation.RELATIVE_TO_SELF, -1.0f, Animation.RELATIVE_TO_SELF, 0.0f);

	private Animation TRANSLATE_TOP_TO_BOTTOM_VIEW_OUT = new TranslateAnimation(
			Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
			Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 1.0f);

	public interface AnimationEndedCallback
	{
		public void onAnimationEnded();
	}

	/**
	 * A null type throws from the switch, and a value matched by no case starts nothing and never
	 * calls the callback.
	 */
	public void animate(final View viewIn, final View viewOut,
			AdAnimation animationType,
			AnimationEndedCallback animationEndedCallback)
	{
		Animation viewInAnimation = null;
		Animation viewOutAnimation = null;

		switch (animationType)
		{
		case LEFT_TO_RIGHT:
			viewInAnimation = TRANSLATE_LEFT_TO_RIGHT_VIEW_IN;
			viewOutAnimation = TRANSLATE_LEFT_TO_RIGHT_VIEW_OUT;
			startTranslation(viewIn, viewOut, animationEndedCallback,
					viewInAnimation, viewOutAnimation);
			break;
		case RIGHT_TO_LEFT:
			viewInAnimation = TRANSLATE_RIGHT_TO_LEFT_VIEW_IN;
			viewOutAnimation = TRANSLATE_RIGHT_TO_LEFT_VIEW_OUT;
			startTranslation(viewIn, viewOut, animationEndedCallback,
					viewInAnimation, viewOutAnimation);
			break;
		case TOP_TO_BOTTOM:
			viewInAnimation = TRANSLATE_TOP_TO_BOTTOM_VIEW_IN;
			viewOutAnimation = TRANSLATE_TOP_TO_BOTTOM_VIEW_OUT;
			startTranslation(viewIn, viewOut, animationEndedCallback,
					viewInAnimation, viewOutAnimation);
			break;
		case FLIP_FROM_RIGHT:
			// The first half turns viewOut from 0 to -90 degrees, and the second turns viewIn from
			// 90 back to 0.
			startFlip(viewIn, viewOut, 0, -90, animationEndedCallback);
			break;
		case FLIP_FROM_LEFT:
			startFlip(viewIn, viewOut, 0, 90, animationEndedCallback);
			break;

		}

	}

	private void startFlip(final View viewIn, final View viewOut,
			final int startAngle, final int stopAngle,
			final AnimationEndedCallback animationEndedCallback)
	{

		// The pivot comes from viewOut's size and is reused for viewIn's half.
		final float centerX = viewOut.getWidth() / 2.0f;
		final float centerY = viewOut.getHeight() / 2.0f;
		Rotate3dAnimation rotation = new Rotate3dAnimation(startAngle,
				stopAngle, centerX, centerY, 310.0f, true);
		rotation.setDuration(350);
		rotation.setInterpolator(new AccelerateInterpolator());
		rotation.setAnimationListener(new AnimationListener()
		{

			public void onAnimationStart(Animation animation)
			{
				viewIn.setVisibility(View.INVISIBLE);
				viewOut.setVisibility(View.VISIBLE);
			}

			public void onAnimationRepeat(Animation animation)
			{
			}

			// Runs once the old view is edge-on: it hides that view and starts the second half on
			// viewIn with negated, swapped angles and a decelerating curve.
			public void onAnimationEnd(Animation animation)
			{
				viewOut.setVisibility(View.INVISIBLE);

				Rotate3dAnimation rotation = new Rotate3dAnimation(-1
						* stopAngle, -1 * startAngle, centerX, centerY, 310.0f,
						false);
				rotation.setDuration(350);
				rotation.setInterpolator(new DecelerateInterpolator());
				rotation.setAnimationListener(new AnimationListener()
				{

					public void onAnimationStart(Animation animation)
					{
						viewIn.setVisibility(View.VISIBLE);
					}

					public void onAnimationRepeat(Animation animation)
					{
					}

					public void onAnimationEnd(Animation animation)
					{
						// The callback fires only after both halves, not after the first.
						notifyAnimationEnd(animationEndedCallback);
					}
				});
				viewIn.startAnimation(rotation);

			}
		});

		viewOut.startAnimation(rotation);
	}

	/**
	 * Only the out animation carries the listener, so its end marks completion.
	 */
	private void startTranslation(final View viewIn, final View viewOut,
			final AnimationEndedCallback animationEndedCallback,
			Animation viewInAnimation, Animation viewOutAnimation)
	{

		viewInAnimation.setDuration(ANIMATION_DURATION);
		viewOutAnimation.setDuration(ANIMATION_DURATION);
		AnimationListener animationListener = new AnimationListener()
		{

			public void onAnimationStart(Animation animation)
			{
				viewIn.setVisibility(View.VISIBLE);
				viewOut.setVisibility(View.VISIBLE);
			}

			public void onAnimationRepeat(Animation animation)
			{
			}

			public void onAnimationEnd(Animation animation)
			{
				viewOut.setVisibility(View.INVISIBLE);
				notifyAnimationEnd(animationEndedCallback);
			}
		};
		viewOutAnimation.setAnimationListener(animationListener);

		// viewOut's parent must be an GarvevoBannerView, or this cast fails.
		GarvevoBannerView parent = (GarvevoBannerView) viewOut.getParent();
		// When the banner is hidden the slide is skipped. The listener's end step is called
		// directly with null, which hides viewOut and notifies the callback. viewIn is shown
		// afterwards, so the callback runs before viewIn is visible.
		if (parent.getVisibility() == View.VISIBLE)
		{
			viewIn.startAnimation(viewInAnimation);
			viewOut.startAnimation(viewOutAnimation);
		}
		else
		{
			animationListener.onAnimationEnd(null);
			viewIn.setVisibility(View.VISIBLE);

		}

	}

	/**
	 * Lets callers pass null when they need no end notice.
	 */
	private void notifyAnimationEnd(
			AnimationEndedCallback animationEndedCallback)
	{
		if (animationEndedCallback != null)
		{
			animationEndedCallback.onAnimationEnded();
		}
	}

}
