package com.garvevo.mobilesdk.controller;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.garvevo.mobilesdk.cache.CacheCleaner;
import com.garvevo.mobilesdk.configuration.AdConfiguration;
import com.garvevo.mobilesdk.configuration.internal.AdConfigurationFactory;
import com.garvevo.mobilesdk.controller.animation.AdAnimator;
import com.garvevo.mobilesdk.log.LogUtil;
import com.garvevo.mobilesdk.model.AdAnimation;
import com.garvevo.mobilesdk.model.internal.Ad;
import com.garvevo.mobilesdk.persistence.DAOException;
import com.garvevo.mobilesdk.persistence.PersistenceClient;
import com.garvevo.mobilesdk.view.BaseGarvevoContainer;
import com.garvevo.mobilesdk.view.internal.AdView;
import com.garvevo.mobilesdk.view.internal.MRAIDView;
import com.garvevo.mobilesdk.view.internal.SafeAsyncTask;
import com.garvevo.mobilesdk.view.internal.SafeRunnable;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Helper class used to perform switching between ads.
 */
public class AdSwitcher {
    // Logger
    private static LogUtil LOGGER = LogUtil.getInstance(AdSwitcher.class);

    private AdAnimator viewAnimator = new AdAnimator();

    /**
     * True from the moment a background task claims the switch until the wrapped end or error
     * runnable runs. This serialises concurrent showNextAd calls.
     */
    private AtomicBoolean otherAnimationRunning = new AtomicBoolean(false);
    private AdConfiguration adConfiguration;
    /**
     * Guards the claim on otherAnimationRunning and the wait/notify between switches.
     */
    private Object mutex = new Object();

    public AdSwitcher(AdConfiguration adConfiguration) {
        this.adConfiguration = adConfiguration;
    }

    /**
     * Obtains the ad animation needed for a new ad .
     * The order in which we set the animation is:
     * <p/>
     * 1. Ad's animation;
     * 2. User configured animation;
     * 3. The default animation
     *
     * @param newAd The Ad for which we want to get the animation.
     */
    private AdAnimation getAdAnimation(AdView newAd) {
        // Precedence is the ad's own animation, then the configured one, then DEFAULT_ANIMATION. A
        // null configuration skips the second step.
        AdAnimation animation = null;

        if (newAd.getAdAnimation() != null) {
            animation = newAd.getAdAnimation();
        } else if (adConfiguration != null) {
            animation = adConfiguration.getAdAnimation();
        }

        if (animation == null) {
            animation = AdConfigurationFactory.DEFAULT_ANIMATION;
            LOGGER.d("Using the default animation. User value was null.");
        }

        return animation;
    }

    /**
     * Releases the switch and wakes waiting tasks before running the caller's action. Every path
     * through showAd must end in exactly one of these wrapped runnables, or later switches wait
     * forever.
     */
    private SafeRunnable getAdSwitcherSafeRunnable(final Runnable originalRunnable) {
        return new SafeRunnable() {
            @Override
            public void safeRun() {
                // The original runnable runs while the mutex is held, so woken waiters cannot
                // claim the next switch until it returns.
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

    private ViewGroup.LayoutParams getLayoutParams() {
        // The ad fills the container and is centred in it.
        RelativeLayout.LayoutParams layoutParams =
                new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.MATCH_PARENT);

        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);

        return layoutParams;
    }

    /**
     * Cleans up all the resources associated with the ad.
     *
     * @param view The Ad to be recycled.
     */
    private void recycleAd(final View view) {
        // Everything is caught so a recycling failure never stops the switch from completing.
        try {
            // Notify the ad that it is removed from the container
            if (view != null) {
                ((AdView) view).onRemovedFromAdContainer();
            }

            // Remove the view from its parent
            if (view != null && view.getParent() != null) {
                ((ViewGroup) view.getParent()).removeView(view);
            } else {
                // A view without a parent skips cache deletion and WebView destruction, although
                // onRemovedFromAdContainer has already been called.
                LOGGER.d("Skipping ad recycling.");
                return;
            }

            Ad ad = null;

            // If the ad is an MRAID ad we need to delete all the cached resources
            // for this ad.
            if (view instanceof MRAIDView && (ad = ((MRAIDView) view).getAd()) != null
                    && ad.getResourcesPath() != null) {
                // A DAO failure is only logged, and the cache is still cleaned afterwards.
                try {
                    PersistenceClient.getResourceDAO().deleteResourcesForAd(ad);
                } catch (DAOException e) {
                    LOGGER.d("Failed to delete resources.", e);
                }

                CacheCleaner.deleteAdCache(ad);
            }

            // Kill the webView
            if (view instanceof WebView) {
                ((WebView) view).destroy();
            }

            LOGGER.d("Last ad recycled.");
        } catch (Exception e) {
            // Do not fail here
            LOGGER.e("Last ad recycling encountered an exception. ", e);
        }
    }

    private void showAd(final AdView newAd, final BaseGarvevoContainer container,
                        AdConfiguration adConfiguration, final Runnable onEndRunnable, final Runnable onErrorRunnable) {
        // Non-View ads add nothing and keep the old view, and the switch still completes.
        if (!(newAd instanceof View)) {
            // We simply return right now
            onEndRunnable.run();
            return;
        }

        final View nextView = (View) newAd;

        LOGGER.d("Showing next ad. Children in container before new ad: " + container.getChildCount());

        nextView.setLayoutParams(getLayoutParams());

        // Run the error action if the view associated to the container is not an AdView.
        final View lastView = container.getChild();

        // A non-AdView first child is treated as the container not being ready yet, and the switch
        // ends through the error runnable.
        if (lastView != null && !(lastView instanceof AdView)) {
            LOGGER.d("Show ad called too soon! First child is of type: " + lastView.getClass().getSimpleName());
            onErrorRunnable.run();
            return;
        }
        final AdView lastAd = (AdView) lastView;

        // Make sure the nextView is not visible
        nextView.setVisibility(View.INVISIBLE);

        LOGGER.d("adding " + newAd.getClass().getSimpleName() + ", hash: " + newAd.hashCode() +
                ", has parent: " + (nextView.getParent() != null));
        // A view can have only one parent. Adding it while it is still attached elsewhere would
        // make addView throw IllegalStateException.
        if (nextView.getParent() != null) {
            ((ViewGroup) nextView.getParent()).removeView(nextView);
            LOGGER.d("Removed " + newAd.getClass().getSimpleName() + " view from parent.");
        }

        // Add the new view to the container hierarchy and inform it about the parent.
        container.addAdView(newAd);
        newAd.onAddedToParent(container);

        final AdAnimation animation = getAdAnimation(newAd);

        // Animation happens only when there is an old ad to replace. The first ad is shown
        // directly.
        if (!animation.equals(AdAnimation.NONE) && lastAd != null) {
            // Clicks are disabled on both ads for the length of the transition.
            newAd.setClickingEnabled(false);
            lastAd.setClickingEnabled(false);

            viewAnimator.animate(nextView, lastView, animation,
                    new AdAnimator.AnimationEndedCallback() {
                        @Override
                        public void onAnimationEnded() {
                            newAd.setClickingEnabled(true);
                            lastAd.setClickingEnabled(true);

                            // The old view is recycled 100 ms after the animation ends. The switch
                            // stays claimed until this runnable calls onEndRunnable.
                            boolean scheduled = container.postDelayed(new SafeRunnable() {
                                @Override
                                public void safeRun() {
                                    recycleAd(lastView);
                                    onEndRunnable.run();
                                }
                            }, 100);

                            LOGGER.d("Recycling scheduled successfully: " + scheduled);
                        }
                    });
        } else {
            // Without animation, the old view is recycled before the new one becomes visible.
            recycleAd(lastView);
            nextView.setVisibility(View.VISIBLE);
            container.invalidate();

            onEndRunnable.run();
        }
    }

    /**
     * Show a new ad on a container.
     *
     * @param newAd             New ad.
     * @param container         The container which will show the ad.
     * @param adConfiguration   The ad configuration.
     * @param onEndRunnable     The action to run after the new ad has been displayed.
     * @param onErrorRunnable   The action to run if something goes wrong.
     */
    public void showNextAd(final AdView newAd, final BaseGarvevoContainer container,
                           final AdConfiguration adConfiguration, final Runnable onEndRunnable, final Runnable onErrorRunnable) {
        // Waiting for the previous switch blocks, so it is done off the UI thread. The view work
        // is then posted to the container.
        new SafeAsyncTask<Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                synchronized (mutex) {
                    // The flag is rechecked after every wake-up. An interrupt is logged and
                    // waiting continues.
                    while (otherAnimationRunning.get()) {
                        try {
                            mutex.wait();
                        } catch (InterruptedException e) {
                            LOGGER.e("Wait interrupted.");
                        }
                    }

                    // The flag is claimed inside the mutex, so only one waiting task proceeds per
                    // release.
                    otherAnimationRunning.set(true);
                }

                container.post(new SafeRunnable() {
                    @Override
                    public void safeRun() {
                        showAd(newAd, container, adConfiguration,
                                getAdSwitcherSafeRunnable(onEndRunnable), getAdSwitcherSafeRunnable(onErrorRunnable));
                    }
                });

                return null;
            }
        }.execute();
    }
}
