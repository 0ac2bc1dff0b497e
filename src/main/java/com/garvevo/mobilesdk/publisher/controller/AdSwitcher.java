/*
 * Swaps a new ad view into a container, one swap at a time. showNextAd runs a background task that
 * waits until no other swap is running, claims the busy flag, then posts showAd to the main
 * looper. The end and error callbacks are wrapped so they clear the flag and wake waiting tasks
 * before running the caller's own callback. showAd moves the view into the container, then either
 * animates from the previous ad or dismisses that ad at once. Every path through showAd has to end
 * in one of the wrapped callbacks, or later swaps wait indefinitely.
 */
package com.garvevo.mobilesdk.publisher.controller;

import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.garvevo.mobilesdk.publisher.configuration.BaseAdConfiguration;
import com.garvevo.mobilesdk.publisher.controller.animation.AdAnimator;
import com.garvevo.mobilesdk.publisher.log.SDKLogger;
import com.garvevo.mobilesdk.publisher.model.AdAnimation;
import com.garvevo.mobilesdk.publisher.threading.SafeAsyncTask;
import com.garvevo.mobilesdk.publisher.threading.SafeRunnable;
import com.garvevo.mobilesdk.publisher.view.BaseGarvevoContainer;
import com.garvevo.mobilesdk.publisher.view.internal.AdView;
import com.garvevo.mobilesdk.publisher.view.internal.Resizable;

import java.util.concurrent.atomic.AtomicBoolean;

public class AdSwitcher {

	private static SDKLogger LOGGER = SDKLogger.getInstance(AdSwitcher.class);
	private AdAnimator viewAnimator = new AdAnimator();
	/**
	 * True while a swap is in progress. It is read and set under mutex, and only the wrappers from
	 * getAdSwitcherSafeRunnable clear it.
	 */
	private AtomicBoolean otherAnimationRunning = new AtomicBoolean(false);
	private Object mutex = new Object();

	public void showNextAd(final AdView result, final BaseGarvevoContainer container, final BaseAdConfiguration adConfiguration,
			final Runnable endRunnable, final Runnable errorRunnable) {
		SafeAsyncTask<Void, Void> task = new SafeAsyncTask<Void, Void>() {
			
			@Override
			protected Void doInBackground(Void... params) {
				// notifyAll wakes every waiting task, but the first to get the lock sets the flag
				// again, so the loop sends the others back to waiting. An interrupt is only
				// logged, and the task keeps waiting.
				synchronized (mutex) {
					while (otherAnimationRunning.get()) {
						try {
							mutex.wait();
						} catch (InterruptedException e) {
							LOGGER.e("Wait interrupted.");
						}
					}
					otherAnimationRunning.set(true);
				}
				// View changes have to run on the main thread, so showAd is posted to the main
				// looper of the container's context.
				Handler handler = new Handler(container.getContext().getMainLooper());
				handler.post(new SafeRunnable() {

					@Override
					public void safeRun() {
						showAd(result, container, adConfiguration, getAdSwitcherSafeRunnable(endRunnable), getAdSwitcherSafeRunnable(errorRunnable));
					}
				});
				return null;
			}
		};
		
		task.execute();
	}

	/**
	 * Clears the busy flag and wakes all waiters before running the original callback, which is
	 * skipped when null. The original callback runs while mutex is still held.
	 */
	private SafeRunnable getAdSwitcherSafeRunnable(final Runnable originalRunnable) {
		return new SafeRunnable() {
			@Override
			public void safeRun() {
				synchronized (mutex) {
					otherAnimationRunning.set(false);
					mutex.notifyAll();
					if (originalRunnable != null) {
						originalRunnable.run();
					}
				}
			}
		};
	}
	
	private void showAd(final AdView adView, final BaseGarvevoContainer container, BaseAdConfiguration adConfiguration,
			final Runnable onEndRunnable, final Runnable errorRunnable) {

		// A non-View ad is never displayed, but the end callback still runs so the busy flag is
		// released.
		if (!(adView instanceof View)) {
			onEndRunnable.run();
			return;
		}

		final View result = (View) adView;
		LOGGER.d("Showing next ad. Children in container before new ad: " + container.getChildCount());
		result.setLayoutParams(getLayoutParams());
		View firstChild = container.getChild();
		// When the current child is a Resizable wrapper, the rich media view inside it counts as
		// the previous ad, and its resize is closed before the swap.
		if (firstChild != null && firstChild instanceof Resizable) {
			Resizable resizedView = (Resizable) firstChild;
			firstChild = resizedView.getRichMediaView();
			resizedView.closeResize();
		}
		// Any other kind of child means the previous ad is not yet in place, so the error callback
		// runs and the new ad is not added.
		if (firstChild != null && !(firstChild instanceof AdView)) {
			LOGGER.d("Show ad called too soon! First child is of type: " + firstChild.getClass().getSimpleName());
			errorRunnable.run();
			return;
		}
		final AdView lastAd = (AdView) firstChild;
		// The new view starts invisible. The no-animation branch below makes it visible directly.
		result.setVisibility(View.INVISIBLE);
		LOGGER.d("adding " + adView.getClass().getSimpleName() + ", hash: " + adView.hashCode() + ", has parent: "
				+ (result.getParent() != null));
		// An Android view can have only one parent, so it is detached from any old parent before
		// being added here.
		if (result.getParent() != null) {
			ViewGroup parent = (ViewGroup) result.getParent();
			parent.removeView(result);
			LOGGER.d("Removed " + adView.getClass().getSimpleName() + " view from parent.");
		}
		container.addAdView(adView);
		adView.onAddedToParent(container);

		AdAnimation adAnimation = getAdAnimation(adView);

		// Animation happens only when an animation is set and a previous ad exists. The first ad
		// shown, with lastAd null, always takes the immediate branch.
		if (!adAnimation.equals(AdAnimation.ANIMATION_NONE) && lastAd != null) {
			// Clicks are disabled on both ads while the transition runs and enabled again when it
			// ends.
			adView.setClickingEnabled(false);
			lastAd.setClickingEnabled(false);
			viewAnimator.animate(result, (View) lastAd, adAnimation, new AdAnimator.AnimationEndedCallback() {

				@Override
				public void onAnimationEnded() {
					adView.setClickingEnabled(true);
					lastAd.setClickingEnabled(true);

					// The previous ad is dismissed 100 ms after the animation ends, and only then
					// does the end callback release the busy flag. The result of postDelayed is
					// only logged.
					boolean recyclingSuccessfullyScheduled = container.postDelayed(new SafeRunnable() {

						@Override
						public void safeRun() {
							lastAd.dismiss();
							onEndRunnable.run();
						}
					}, 100);
					LOGGER.d("Recycling scheduled successfully: " + recyclingSuccessfullyScheduled);
				}
			});
		} else {
			if (lastAd != null) {
				lastAd.dismiss();
			}
			result.setVisibility(View.VISIBLE);
			container.invalidate();
			onEndRunnable.run();
		}
	}

	/**
	 * The ad fills the container and is centred in it.
	 */
	private ViewGroup.LayoutParams getLayoutParams() {
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);

		lp.addRule(RelativeLayout.CENTER_IN_PARENT);
		return lp;
	}

	/**
	 * A null animation on the ad falls back to LEFT_TO_RIGHT, so skipping animation needs
	 * ANIMATION_NONE to be set explicitly.
	 */
	private AdAnimation getAdAnimation(AdView adView) {
		AdAnimation adAnimation = null;
		if (adView.getAdAnimation() != null) {
			adAnimation = adView.getAdAnimation();
		} else {
			adAnimation = AdAnimation.LEFT_TO_RIGHT;
			LOGGER.d("Using the default animation. User value was null.");
		}
		return adAnimation;

	}
}
