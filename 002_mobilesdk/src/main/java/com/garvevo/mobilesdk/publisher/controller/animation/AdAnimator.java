/*
 * Swaps two ad views with a paired transition chosen from the AdAnimation value, then calls
 * AnimationEndedCallback once. Slides start both views together for 700 ms from reusable
 * TranslateAnimation fields, and a listener on the outgoing animation hides viewOut and notifies.
 * Flips chain two 350 ms Rotate3dAnimation halves, with the second started from the first one's
 * end. All visibility changes happen inside the animation listeners.
 */
package com.garvevo.mobilesdk.publisher.controller.animation;

import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;

import com.garvevo.mobilesdk.publisher.model.AdAnimation;
import com.garvevo.mobilesdk.publisher.view.BaseGarvevoContainer;

public class AdAnimator {

    /**
     * Length in milliseconds of each slide; the two 350 ms flip halves add up to the same 700 ms.
     */
    private static final int ANIMATION_DURATION = 700;

    /**
     * RELATIVE_TO_SELF makes -1f and 1f one full width or height of the animated view, so a 320 px
     * viewIn moves from x -320 to 0. These objects belong to the instance and are reused on every
     * call, with duration and listener set again each time.
     */
    private Animation TRANSLATE_LEFT_TO_RIGHT_VIEW_IN = new TranslateAnimation(
            TranslateAnimation.RELATIVE_TO_SELF, -1f, TranslateAnimation.RELATIVE_TO_SELF, 0f,
            TranslateAnimation.RELATIVE_TO_SELF, 0f, TranslateAnimation.RELATIVE_TO_SELF, 0f);

    /**
     * viewOut moves from 0 to one width right, so both views travel rightward together.
     */
    private Animation TRANSLATE_LEFT_TO_RIGHT_VIEW_OUT = new TranslateAnimation(
            TranslateAnimation.RELATIVE_TO_SELF, 0f, TranslateAnimation.RELATIVE_TO_SELF, 1f,
            TranslateAnimation.RELATIVE_TO_SELF, 0f, TranslateAnimation.RELATIVE_TO_SELF, 0f);

    /**
     * Mirror of the left-to-right pair: viewIn enters from one width to the right and viewOut
     * leaves to the left.
     */
    private Animation TRANSLATE_RIGHT_TO_LEFT_VIEW_IN = new TranslateAnimation(
            TranslateAnimation.RELATIVE_TO_SELF, 1f, TranslateAnimation.RELATIVE_TO_SELF, 0,
            TranslateAnimation.RELATIVE_TO_SELF, 0f, TranslateAnimation.RELATIVE_TO_SELF, 0f);

    private Animation TRANSLATE_RIGHT_TO_LEFT_VIEW_OUT = new TranslateAnimation(
            TranslateAnimation.RELATIVE_TO_SELF, 0f, TranslateAnimation.RELATIVE_TO_SELF, -1f,
            TranslateAnimation.RELATIVE_TO_SELF, 0f, TranslateAnimation.RELATIVE_TO_SELF, 0f);

    /**
     * Vertical pair: the Y deltas move viewIn down from one height above, and viewOut down by one
     * height.
     */
    private Animation TRANSLATE_TOP_TO_BOTTOM_VIEW_IN = new TranslateAnimation(
            TranslateAnimation.RELATIVE_TO_SELF, 0f, TranslateAnimation.RELATIVE_TO_SELF, 0f,
            TranslateAnimation.RELATIVE_TO_SELF, -1f, TranslateAnimation.RELATIVE_TO_SELF, 0f);

    private Animation TRANSLATE_TOP_TO_BOTTOM_VIEW_OUT = new TranslateAnimation(
            TranslateAnimation.RELATIVE_TO_SELF, 0f, TranslateAnimation.RELATIVE_TO_SELF, 0f,
            TranslateAnimation.RELATIVE_TO_SELF, 0f, TranslateAnimation.RELATIVE_TO_SELF, 1f);

    /**
     * Interface definition for callback to be invoked when an animation has ended.
     *
     */
    public interface AnimationEndedCallback {

        /**
         * Called when the animation has ended.
         */
        void onAnimationEnded();
    }

    /**
     * Animate the two views.
     *
     * @param viewIn
     *            the view that animates into the visible area
     * @param viewOut
     *            the view that animates out of the visible area
     * @param animationType
     *            the animation type to start
     * @param callback
     *            the callback for when the animation has completed
     */
    public void animate(final View viewIn, final View viewOut, final AdAnimation animationType,
                        final AnimationEndedCallback callback) {

        Animation viewInAnimation = null;
        Animation viewOutAnimation = null;

        // Each slide case only chooses its field pair and defers to startTranslation. A value with
        // no case falls to default, where nothing animates, no visibility changes and the callback
        // is never invoked.
        switch (animationType) {
            case LEFT_TO_RIGHT:
                viewInAnimation = TRANSLATE_LEFT_TO_RIGHT_VIEW_IN;
                viewOutAnimation = TRANSLATE_LEFT_TO_RIGHT_VIEW_OUT;
                startTranslation(viewIn, viewOut, callback, viewInAnimation, viewOutAnimation);
                break;
            case RIGHT_TO_LEFT:
                viewInAnimation = TRANSLATE_RIGHT_TO_LEFT_VIEW_IN;
                viewOutAnimation = TRANSLATE_RIGHT_TO_LEFT_VIEW_OUT;
                startTranslation(viewIn, viewOut, callback, viewInAnimation, viewOutAnimation);
                break;
            case TOP_TO_BOTTOM:
                viewInAnimation = TRANSLATE_TOP_TO_BOTTOM_VIEW_IN;
                viewOutAnimation = TRANSLATE_TOP_TO_BOTTOM_VIEW_OUT;
                startTranslation(viewIn, viewOut, callback, viewInAnimation, viewOutAnimation);
                break;
            case FLIP_FROM_RIGHT:
                // FLIP_FROM_RIGHT turns viewOut from 0 to -90 degrees; FLIP_FROM_LEFT passes 90
                // instead, turning the other way.
                startFlip(viewIn, viewOut, 0, -90, callback);
                break;
            case FLIP_FROM_LEFT:
                startFlip(viewIn, viewOut, 0, 90, callback);
                break;
            default:
                break;
        }
    }

    private void startFlip(final View viewIn, final View viewOut, final int startAngle, final int stopAngle,
                           final AnimationEndedCallback animationEndedCallback) {

        // The pivot is viewOut's centre, read once and reused for viewIn's half; a 320 by 50 view
        // gives (160, 25), and a view not yet laid out gives (0, 0).
        final float centerX = viewOut.getWidth() / 2.0f;
        final float centerY = viewOut.getHeight() / 2.0f;
        Rotate3dAnimation rotation = new Rotate3dAnimation(startAngle, stopAngle, centerX, centerY, 310.0f, true);
        rotation.setDuration(350);
        rotation.setInterpolator(new AccelerateInterpolator());
        rotation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
                // viewIn stays hidden while viewOut turns edge-on, so only one face shows at a
                // time.
                viewIn.setVisibility(View.INVISIBLE);
                viewOut.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                viewOut.setVisibility(View.INVISIBLE);
                // The second half negates and swaps the angles: for FLIP_FROM_RIGHT the first half
                // ran 0 to -90 and this runs 90 to 0, so viewIn appears to continue the same turn
                // from edge-on back to flat.
                Rotate3dAnimation rotation = new Rotate3dAnimation(-1 * stopAngle, -1 * startAngle, centerX, centerY,
                        310.0f, false);
                rotation.setDuration(350);
                rotation.setInterpolator(new DecelerateInterpolator());
                rotation.setAnimationListener(new Animation.AnimationListener() {

                    @Override
                    public void onAnimationStart(Animation animation) {
                        viewIn.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // The callback fires only after this second half ends, roughly 700 ms
                        // after the flip began.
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
        viewInAnimation.setDuration(ANIMATION_DURATION);
        viewOutAnimation.setDuration(ANIMATION_DURATION);

        // One listener is attached only to viewOutAnimation; because both animations share the
        // same duration and start together, its end stands for the whole swap.
        Animation.AnimationListener animationListener = new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
                viewIn.setVisibility(View.VISIBLE);
                viewOut.setVisibility(View.VISIBLE);

            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Hiding viewOut once it has slid fully off leaves viewIn as the only visible
                // view.
                viewOut.setVisibility(View.INVISIBLE);
                notifyAnimationEnd(animationEndedCallback);
            }
        };

        viewOutAnimation.setAnimationListener(animationListener);

        // viewOut's parent must be a BaseGarvevoContainer, or this cast throws ClassCastException.
        // A null parent throws NullPointerException on the next line.
        BaseGarvevoContainer container = (BaseGarvevoContainer) viewOut.getParent();
        // When the container is not VISIBLE, no animation runs: the listener's end is called
        // directly, so viewOut is hidden and the callback fires synchronously, and only afterwards
        // is viewIn made visible.
        if (container.getVisibility() == View.VISIBLE) {
            viewIn.startAnimation(viewInAnimation);
            viewOut.startAnimation(viewOutAnimation);
        } else {
            animationListener.onAnimationEnd(null);
            viewIn.setVisibility(View.VISIBLE);
        }
    }

    private void notifyAnimationEnd(AnimationEndedCallback animationEndedCallback) {
        if (animationEndedCallback != null) {
            animationEndedCallback.onAnimationEnded();
        }
    }
}
