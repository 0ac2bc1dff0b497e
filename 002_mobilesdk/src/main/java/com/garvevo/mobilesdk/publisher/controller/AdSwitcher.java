package com.garvevo.mobilesdk.publisher.controller;

import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.garvevo.mobilesdk.commons.log.SDKLogger;
import com.garvevo.mobilesdk.commons.persistence.DAOException;
import com.garvevo.mobilesdk.commons.threading.SafeAsyncTask;
import com.garvevo.mobilesdk.commons.threading.SafeRunnable;
import com.garvevo.mobilesdk.publisher.cache.CacheCleaner;
import com.garvevo.mobilesdk.publisher.configuration.BaseAdConfiguration;
import com.garvevo.mobilesdk.publisher.controller.animation.AdAnimator;
import com.garvevo.mobilesdk.publisher.model.AdAnimation;
import com.garvevo.mobilesdk.publisher.model.internal.Ad;
import com.garvevo.mobilesdk.publisher.persistence.PersistenceClient;
import com.garvevo.mobilesdk.publisher.view.BaseGarvevoContainer;
import com.garvevo.mobilesdk.publisher.view.internal.AdView;
import com.garvevo.mobilesdk.publisher.view.internal.Resizable;
import com.garvevo.mobilesdk.publisher.view.internal.RichMediaView;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Class handling the logic for displaying a new ad to the user.
 */
public class AdSwitcher {
    private static SDKLogger LOGGER = SDKLogger.getInstance(AdSwitcher.class);
    private AdAnimator viewAnimator;
    private AtomicBoolean otherAnimationRunning;
    /**
     * Guards otherAnimationRunning; waiters block on it and are released through notifyAll.
     */
    private Object mutex;

    public AdSwitcher() {
        this.viewAnimator = new AdAnimator();
        this.otherAnimationRunning = new AtomicBoolean(false);
        this.mutex = new Object();
    }

    /**
     * Display the next ad.
     *
     * @param result Ad to be displayed
     * @param onEndRunnable Runnable that needs to be run on as soon as the switch is complete
     * @param onErrorRunnable Runnable that needs to be run on error
     */
    public void showNextAd(final AdView result, final BaseGarvevoContainer container, BaseAdConfiguration adConfiguration, final Runnable onEndRunnable, final Runnable onErrorRunnable) {
        // The wait runs off the main thread. The flag is cleared by runnables that showAd invokes
        // on the main thread, so waiting there could stall that release.
        SafeAsyncTask<Void, Void> task = new SafeAsyncTask<Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                synchronized (mutex) {
                    //Ensure no other ad can be displayed until this one finishes the transition.
                    while (otherAnimationRunning.get()) {
                        try {
                            mutex.wait();
                        } catch (InterruptedException e) {
                            LOGGER.e("Wait interrupted.");
                        }
                    }
                    // The flag is set in the same synchronized block as the check, so two tasks
                    // cannot both get past the wait.
                    otherAnimationRunning.set(true);
                }
                // The ad is shown on the main thread.
                Handler handler = new Handler(container.getContext().getMainLooper());
                handler.post(new SafeRunnable() {
                    @Override
                    public void safeRun() {
                        // Both end and error paths are wrapped so either one clears the flag.
                        // Every exit of showAd must call one of them, or later switches wait
                        // forever.
                        showAd(result, container, adConfiguration,
                                getAdSwitcherSafeRunnable(onEndRunnable),
                                getAdSwitcherSafeRunnable(onErrorRunnable));
                    }
                });
                return null;
            }
        };
        task.execute();
    }

    /**
     * Returns a {@link SafeRunnable} that will try to run the {@param originalRunnable}. The returned SafeRunnable also cancels the internal mutex before
     * running the originalRunnable in order to allow other ads to be displayed.
     *
     * @param originalRunnable          Runnable that needs to be run as soon as the ad switching is finished.
     * @return  Safe runnable which wraps the originalRunnable.
     */
    private SafeRunnable getAdSwitcherSafeRunnable(final Runnable originalRunnable) {
        return new SafeRunnable() {
            @Override
            public void safeRun() {
                // The original runnable also runs under the mutex, so waiting tasks resume only
                // after it returns.
                synchronized (mutex) {
                    //When the switching is finished, cancel the mutex in order to allow other
                    //concurrent ads to transition.
                    otherAnimationRunning.set(false);
                    mutex.notifyAll();

                    if (originalRunnable != null) {
                        originalRunnable.run();
                    }
                }
            }
        };
    }

    /**
     * Display the next ad.
     *
     * @param adView ad to be displayed
     * @param onEndRunnable runnable that needs to be run as soon as the switch is complete
     * @param errorRunnable runnable that needs to be run if an error occurs.
     */
    private void showAd(final AdView adView, final BaseGarvevoContainer container, BaseAdConfiguration adConfiguration, final Runnable onEndRunnable, final Runnable errorRunnable) {

        // Even this skip path calls onEndRunnable, so the switching flag is released.
        if(!(adView instanceof View)) {
            //Shouldn't happen.
            onEndRunnable.run();
            return;
        }
        final View result = (View) adView;
        LOGGER.d("Showing next ad. Children in container before new ad: " + container.getChildCount());
        result.setLayoutParams(getLayoutParams());
        View lastChild = container.getChild();
        final AdView lastAd;
        // A resized banner is collapsed, and the rich media view it wraps is treated as the
        // previous ad.
        if (lastChild != null && lastChild instanceof Resizable) {
            Resizable resizedView = (Resizable) lastChild;
            lastChild = resizedView.getRichMediaView();
            resizedView.closeResize();
        }
        // Any other kind of child aborts the switch before the new ad is added; errorRunnable
        // still releases the flag.
        if (lastChild != null && !(lastChild instanceof AdView)) {
            LOGGER.d("Show ad called too soon! First child is of type: " + lastChild.getClass().getSimpleName());
            errorRunnable.run();
            return;
        }
        else {
              lastAd = (AdView) lastChild;
        }

        result.setVisibility(View.INVISIBLE); // Invisible, but still takes space in the layout

        LOGGER.d("adding " + adView.getClass().getSimpleName() + ", hash: " + adView.hashCode()
                + ", has parent: " + (result.getParent() != null));
        if (result.getParent() != null) {
            //The view must be detached before it can be added to the container.
            ((ViewGroup) result.getParent()).removeView(result);
            LOGGER.d("Removed " + adView.getClass().getSimpleName() + " view from parent.");
        }

        container.addAdView(adView); // Pass the new adView to the AdContainer
        adView.onAddedToParent(container);

        final AdAnimation adAnimation = getAdAnimation(adView);
        // Animation needs a previous ad to slide out. The first ad, or ANIMATION_NONE, is shown
        // immediately. getAdAnimation never returns null.
        if (!adAnimation.equals(AdAnimation.ANIMATION_NONE) && lastAd != null) {
            // Clicks stay off on both views until the animation-ended callback turns them back on.
            adView.setClickingEnabled(false); // Disable clicks while the animation runs
            lastAd.setClickingEnabled(false);
            viewAnimator.animate(result, (View) lastAd, adAnimation, new AdAnimator.AnimationEndedCallback() {
                @Override
                public void onAnimationEnded() {
                    adView.setClickingEnabled(true); // Allow clicks again
                    lastAd.setClickingEnabled(true);
                    // Recycling runs 100 ms after the animation, and onEndRunnable follows it. The
                    // next switch cannot start until the old ad is removed.
                    boolean recyclingSuccessfullyScheduled = container.postDelayed(new SafeRunnable() {
                        @Override
                        public void safeRun() {
                            recycleAd((View) lastAd); // This will remove it from the BaseContainer
                            onEndRunnable.run();
                        }
                    }, 100);
                    LOGGER.d("Recycling scheduled successfully: " + recyclingSuccessfullyScheduled);
                }
            });
        }
        else {
            // lastAd is null for the first ad; recycleAd accepts null.
            recycleAd((View) lastAd); // Remove the old lastAd from the container
            result.setVisibility(View.VISIBLE);
            container.invalidate(); // Only invalidate if you are not animating
            onEndRunnable.run();
        }
    }

    /** Clears the resources used by the last Ad.
     *
     * @param lastAd    Ad to be deleted. It can be nullable so a null check needs to be made.
     */
    private void recycleAd(View lastAd) {
        try {
            if (lastAd != null) {
                ((AdView) lastAd).onRemovedFromAdContainer();
            }
            // Only a view still attached to a parent gets its cached resources deleted and its
            // WebView destroyed.
            if (lastAd != null && lastAd.getParent() != null) {
                ViewGroup parentView = (ViewGroup) ((Object) lastAd.getParent());
                parentView.removeView(lastAd);

                if (lastAd instanceof RichMediaView) {
                    RichMediaView mraidAd = (RichMediaView)lastAd;
                    Ad cachedAd = mraidAd.getAd();
                    if (cachedAd != null && cachedAd.getResourcesPath() != null) {
                        // A DAO failure is only logged; the cache deletion below still runs.
                        try {
                            PersistenceClient.getResourceDAO().deleteResourcesForAd(cachedAd);
                        } catch (DAOException e) {
                            LOGGER.d("Failed to delete resources.", e);
                        }
                        CacheCleaner.deleteAdCache(cachedAd);
                    }
                }

                // The WebView is destroyed only after it has been removed from its parent.
                if (lastAd instanceof WebView) {
                    ((WebView)lastAd).destroy();
                }
                LOGGER.d("Last ad recycled.");
            } else {
                LOGGER.d("Skipping ad recycling.");
            }
        } catch (Exception e) {
            LOGGER.e("Last ad recycling encountered an exception. ", e);
        }
    }

    /**
     *
     * Returns the layout params needed for the next ad view.
     */
    private ViewGroup.LayoutParams getLayoutParams() {
        // FILL_PARENT in both directions and centred, so the new ad fills the container.
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
        lp.addRule(RelativeLayout.CENTER_IN_PARENT);
        return lp;
    }

    /**
     * Returns the animation set for the ad view, or the default one if none is set.
     *
     * @param adView
     * @return
     */
    private AdAnimation getAdAnimation(AdView adView) {
        // Default is LEFT_TO_RIGHT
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
