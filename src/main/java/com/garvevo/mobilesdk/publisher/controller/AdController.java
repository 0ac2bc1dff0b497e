/*
 * Drives one ad slot through a state machine: network, screen, ad-view and provider callbacks all
 * become AdFSM events, and the rules built in initFSM decide the next state and the action to run.
 * A LOAD fetches the next ad from a QueuedGarvevoProvider, loads that AdView's content, queues the
 * view once it reports loaded, and then the display action swaps it into the container through
 * AdSwitcher. Failures go to an ERROR state that arms a retry timer, and the timer sends LOAD
 * again. While the ad is expanded or playing video, a newly loaded ad waits until CLOSE or
 * VIDEO_END. The controller also resizes the container, with optional animation, and keeps a
 * hidden layout for views that must be attached but not shown, leaving application notifications
 * and pause, resume and keep behaviour to subclasses.
 */
package com.garvevo.mobilesdk.publisher.controller;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.RelativeLayout;

import com.garvevo.mobilesdk.publisher.ErrorCause;
import com.garvevo.mobilesdk.publisher.adprovider.AdProvider;
import com.garvevo.mobilesdk.publisher.adprovider.AdProviderException;
import com.garvevo.mobilesdk.publisher.adprovider.QueuedGarvevoProvider;
import com.garvevo.mobilesdk.publisher.bridge.controllers.Controller;
import com.garvevo.mobilesdk.publisher.configuration.BaseAdConfiguration;
import com.garvevo.mobilesdk.publisher.log.SDKLogger;
import com.garvevo.mobilesdk.publisher.model.DefaultResizeAnimation;
import com.garvevo.mobilesdk.publisher.model.internal.Ad;
import com.garvevo.mobilesdk.publisher.model.internal.AdStatus;
import com.garvevo.mobilesdk.publisher.model.internal.PreviousAdDisplayStatus;
import com.garvevo.mobilesdk.publisher.monitors.DeviceMonitors;
import com.garvevo.mobilesdk.publisher.monitors.NetworkMonitor;
import com.garvevo.mobilesdk.publisher.monitors.ScreenEventsMonitor;
import com.garvevo.mobilesdk.publisher.threading.SafeAsyncTask;
import com.garvevo.mobilesdk.publisher.threading.SafeRunnable;
import com.garvevo.mobilesdk.publisher.view.GarvevoInterstitialView;
import com.garvevo.mobilesdk.publisher.view.GarvevoViewCallback;
import com.garvevo.mobilesdk.publisher.view.BannerResizeBehavior;
import com.garvevo.mobilesdk.publisher.view.BannerResizeProperties;
import com.garvevo.mobilesdk.publisher.view.BannerResizeType;
import com.garvevo.mobilesdk.publisher.view.BaseGarvevoContainer;
import com.garvevo.mobilesdk.publisher.view.internal.AdView;
import com.garvevo.mobilesdk.publisher.view.internal.AdViewCallback;

import java.lang.ref.WeakReference;
import java.util.LinkedList;
import java.util.Queue;

/**
 * Each fetched AdView gets this controller as its AdViewCallback, so view events come back into
 * the adView* methods below and are turned into FSM events.
 */
public abstract class AdController extends AdViewCallback {

    private static final SDKLogger LOGGER = SDKLogger.getInstance(AdController.class);

    /**
     * This instance is replaced by initFSM during construction, so every rule is registered on the
     * replacement, never on this one.
     */
    protected AdFSM adFSM = new AdFSM();
    private Context context;
    /**
     * Holds views whose content has finished loading; adViewDidLoad adds them on the main looper.
     * The display action only peeks, and a normal ad is removed when the switch succeeds, while a
     * default-status ad is polled and discarded at once.
     */
    private Queue<AdView> adsQueue = new LinkedList<AdView>();

    protected BaseAdConfiguration adConfiguration;
    private AdProvider adProvider;

    protected AdView currentAd;
    protected BaseGarvevoContainer container;
    private AdSwitcher adSwitcher = null;
    private DeviceMonitors monitors;
    /**
     * Sent with every provider request to report how the previous attempt ended; it starts at
     * DISPLAY_FIRST_AD and is overwritten by the error action, load failure, load success, keep
     * and custom events.
     */
    private PreviousAdDisplayStatus previousAdStatus = PreviousAdDisplayStatus.DISPLAY_FIRST_AD;

    /**
     * At most one retry timer is pending, because the error action cancels the old one before
     * making a new one, and destroy cancels it.
     */
    private AdTimer retryTimer;

    private boolean isDestroyed = false;
    /**
     * Milliseconds taken from the last default-status ad, used once as the next retry delay and
     * then cleared; a refresh interval of 45 gives 45000.
     */
    private Long lastDefaultAdRefreshInterval;
    private int consecutiveDefaultAds = 0;
    /**
     * Duration returned by the application in adViewWillResize; resizeContainer animates only when
     * it is above zero.
     */
    private long animationDuration = 0;

    /**
     * Last size applied by resizeContainer; adViewDidResize compares requests against it before
     * falling back to the container's current layout params.
     */
    private Controller.Dimensions currentSize;

    /**
     * setManagedView must be called before any ad is displayed, loaded or resized, because those
     * paths dereference container.
     */
    public AdController(Context context, BaseAdConfiguration adConfiguration, DeviceMonitors monitors) {
        this.context = context;
        this.adConfiguration = adConfiguration;
        this.monitors = monitors;
        adSwitcher = new AdSwitcher();
        adProvider = new QueuedGarvevoProvider(monitors);
        initFSM();
        initNetworkMonitor();
        viewable = true;
    }

    public AdView getCurrentAd() {
        return currentAd;
    }

    public boolean isDestroyed() {
        return isDestroyed;
    }

    /**
     * Only connect events are forwarded, and only the ERROR state has a NETWORK_CONNECTED rule, so
     * a reconnect restarts fetching only after a failure.
     */
    private void initNetworkMonitor() {
        monitors.getNetworkMonitor().registerNetworkMonitorListener(new NetworkMonitor.NetworkMonitorListener() {
            @Override
            public void onNetworkStateChanged(boolean deviceConnected) {
                if (deviceConnected) {
                    adFSM.processEvent(AdFSM.AdEvent.NETWORK_CONNECTED);
                }
            }
        });
    }

    /**
     * On the normal path, INIT or NORMAL moves on LOAD to LOADING and fetches, then
     * NEW_AD_DOWNLOAD_OK leads to DOWNLOADED, NEW_AD_LOADED_OK to LOADED, where the display action
     * runs, and NEW_AD_DISPLAY_OK to NORMAL, where onAdSuccessfullyDisplayed runs.
     */
    private void initFSM() {
        adFSM = new AdFSM();

        // Bound to LOAD from INIT, NORMAL, ERROR and EXPANDED_VIDEO, and to NETWORK_CONNECTED from
        // ERROR.
        Runnable fetchAdRunnable = new SafeRunnable() {

            @Override
            public void safeRun() {
                fetchAd();
            }
        };

        // Runs whenever LOADED is entered. If the slot is not viewable, it sends VIEWABLE_OFF to
        // park in NOT_VIEWABLE_DOWNLOADED, and the queued ad stays until VIEWABLE_ON brings LOADED
        // back and this runs again.
        Runnable displayNextRunnable = new SafeRunnable() {

            @Override
            public void safeRun() {
                if(!viewable){
                    adFSM.processEvent(AdFSM.AdEvent.VIEWABLE_OFF);
                    return;
                }

                // Clicks on the outgoing ad stay off during the swap; both switcher callbacks turn
                // clicking back on for currentAd.
                if(currentAd != null) {
                    currentAd.setClickingEnabled(false);
                }

                // The queue is peeked, not polled, so a normal ad stays queued if the switch has
                // to wait and can be shown later when CLOSE re-enters LOADED.
                final AdView nextAd = adsQueue.peek();

                // A default-status ad is dropped and never shown. Its refresh interval is kept in
                // milliseconds, and NEW_AD_TYPE_ERROR moves LOADED to ERROR, whose action uses
                // that interval as the retry delay.
                if (nextAd != null && AdStatus.DEFAULT.equals(nextAd.getAdStatus())) {
                    adsQueue.poll();

                    lastDefaultAdRefreshInterval = (nextAd.getRefreshInterval() * 1000l);

                    adFSM.processEvent(AdFSM.AdEvent.NEW_AD_TYPE_ERROR);
                    notifyFailure(ErrorCause.DEFAULT_AD_RECEIVED, (nextAd == null ? null : nextAd.getAd()));
                } else if (nextAd != null) {
                    currentAd = nextAd;

                    // The ad already in the container also loses clicking and expanding, so it
                    // cannot start an expansion while being replaced.
                    if(container.getChild() instanceof AdView) {
                        AdView adView = (AdView) container.getChild();
                        if(adView != null) {
                            adView.setClickingEnabled(false);
                            adView.setExpandingEnabled(false);
                        }
                    }

                    // If an earlier resize left the container at a non-default size, it is
                    // restored before the new ad is switched in.
                    if (containerNeedsResize())
                        resizeContainer(container.getDefaultLayoutParams(), null);
                    // The first callback handles success: it removes the ad from the queue, moves
                    // to NORMAL and notifies. The second means the switch must wait: LOADED
                    // becomes EXPANDED_TIMED_OUT, and the ad stays queued for the next CLOSE.
                    adSwitcher.showNextAd(nextAd, container, adConfiguration, new SafeRunnable() {

                        @Override
                        public void safeRun() {
                            adsQueue.remove(nextAd);
                            adFSM.processEvent(AdFSM.AdEvent.NEW_AD_DISPLAY_OK);
                            notifySuccess(nextAd.getAd());
                            currentAd.setClickingEnabled(true);
                        }
                    }, new SafeRunnable() {

                        @Override
                        public void safeRun() {
                            adFSM.processEvent(AdFSM.AdEvent.NEW_AD_DISPLAY_NEEDS_TO_WAIT);
                            currentAd.setClickingEnabled(true);
                        }
                    });
                } else {
                    // NEW_AD_DISPLAY_ERROR moves LOADED back to LOADING, which fetches a
                    // replacement at once.
                    LOGGER.w("Could not display a new ad since the ad queue was empty.");
                    adFSM.processEvent(AdFSM.AdEvent.NEW_AD_DISPLAY_ERROR);
                }
            }
        };

        Runnable onAdDisplayedRunnable = new SafeRunnable() {

            @Override
            public void safeRun() {
                onAdSuccessfullyDisplayed();
            }
        };

        // Handles content-load failure, display failure and download errors while expanded by
        // fetching again immediately, with no retry delay.
        Runnable onAdCouldNotBeDisplayedRunnable = new SafeRunnable() {

            @Override
            public void safeRun() {
                fetchAd();
            }
        };

        // Only NORMAL has a VIEWABLE_OFF rule that leads here; it pauses both the provider and the
        // controller until VIEWABLE_ON from NOT_VIEWABLE resumes them.
        Runnable viewableOffRunnable = new SafeRunnable() {

            @Override
            public void safeRun() {
                adProvider.pause();
                AdController.this.pause();
            }
        };

        Runnable viewableOnRunnable = new SafeRunnable() {

            @Override
            public void safeRun() {
                adProvider.resume();
                AdController.this.resume();
            }
        };

        // Hiding is posted to the main looper because Android views must be changed on that
        // thread. pause() runs right away on the calling thread, so it may happen before the hide.
        Runnable autoHideRunnable = new SafeRunnable() {

            @Override
            public void safeRun() {
                Handler handler = new Handler(container.getContext().getMainLooper());
                handler.post(new SafeRunnable() {

                    @Override
                    public void safeRun() {
                        container.setVisibility(View.INVISIBLE);
                    }
                });
                pause();
            }
        };

        Runnable customEventRunnable = new SafeRunnable() {

            @Override
            public void safeRun() {
                pause();
            }
        };

        Runnable pauseRunnable = new SafeRunnable() {

            @Override
            public void safeRun() {
                pause();
            }
        };

        Runnable resumeRunnable = new SafeRunnable() {

            @Override
            public void safeRun() {
                AdController.this.resume();
            }
        };

        Runnable keepRunnable = new SafeRunnable() {

            @Override
            public void safeRun() {
                keep();
            }
        };

        // Chooses the retry delay. Interstitials get no timer, and the FSM is forced back to INIT
        // so the next loadAds starts fresh. Otherwise a saved default-ad interval is used once, or
        // else 30000 ms; a default ad with interval 20 gives 20000, and the next plain error gives
        // 30000.
        Runnable onErrorRunnable = new SafeRunnable() {

            @Override
            public void safeRun() {
                LOGGER.d("TST - onErrorRunnable");

                previousAdStatus = PreviousAdDisplayStatus.DOWNLOAD_ERROR;
                long refreshInterval;
                // If interstitial no retry timer
                if (container instanceof GarvevoInterstitialView) {
                    refreshInterval = 0l;
                    adFSM.setCurrentState(AdFSM.AdState.INIT);
                } else if (lastDefaultAdRefreshInterval != null) {
                    refreshInterval = lastDefaultAdRefreshInterval;
                    lastDefaultAdRefreshInterval = null;
                } else {
                    refreshInterval = 30000L;
                }


                if (retryTimer != null)
                    retryTimer.cancel();

                if (refreshInterval != 0) {
                    // The timer fires RefreshExecutor, which sends LOAD; from ERROR that means
                    // LOADING plus a new fetch.
                    retryTimer = new AdTimer(refreshInterval, new RefreshExecutor(adFSM));
                    retryTimer.run();
                }
            }
        };

        // Each rule reads as: in this state, this event moves to the target state and runs the
        // action, with null meaning a transition only.
        adFSM.addRule(AdFSM.AdState.INIT, AdFSM.AdEvent.LOAD, AdFSM.AdState.LOADING, fetchAdRunnable);

        adFSM.addRule(AdFSM.AdState.LOADING, AdFSM.AdEvent.NEW_AD_DOWNLOAD_OK, AdFSM.AdState.DOWNLOADED, null);
        adFSM.addRule(AdFSM.AdState.LOADING, AdFSM.AdEvent.NEW_AD_DOWNLOAD_ERROR, AdFSM.AdState.ERROR, onErrorRunnable);
        // KEEP from LOADING only advances to DOWNLOADED; a second KEEP from DOWNLOADED reaches
        // NORMAL and runs keep().
        adFSM.addRule(AdFSM.AdState.LOADING, AdFSM.AdEvent.KEEP, AdFSM.AdState.DOWNLOADED, null);
        adFSM.addRule(AdFSM.AdState.LOADING, AdFSM.AdEvent.EXPAND, AdFSM.AdState.EXPANDED, null);
        // A custom user event during a fetch ends the load in NORMAL, with the controller paused.
        adFSM.addRule(AdFSM.AdState.LOADING, AdFSM.AdEvent.CUSTOM_EVENT, AdFSM.AdState.NORMAL, customEventRunnable);

        adFSM.addRule(AdFSM.AdState.DOWNLOADED, AdFSM.AdEvent.NEW_AD_LOADED_OK, AdFSM.AdState.LOADED, displayNextRunnable);
        adFSM.addRule(AdFSM.AdState.DOWNLOADED, AdFSM.AdEvent.NEW_AD_LOADED_ERROR, AdFSM.AdState.LOADING, onAdCouldNotBeDisplayedRunnable);
        adFSM.addRule(AdFSM.AdState.DOWNLOADED, AdFSM.AdEvent.KEEP, AdFSM.AdState.NORMAL, keepRunnable);

        adFSM.addRule(AdFSM.AdState.LOADED, AdFSM.AdEvent.NEW_AD_DISPLAY_OK, AdFSM.AdState.NORMAL, onAdDisplayedRunnable);
        // EXPANDED_TIMED_OUT has only a CLOSE rule, which re-enters LOADED and retries the display
        // action.
        adFSM.addRule(AdFSM.AdState.LOADED, AdFSM.AdEvent.NEW_AD_DISPLAY_NEEDS_TO_WAIT, AdFSM.AdState.EXPANDED_TIMED_OUT, null);
        adFSM.addRule(AdFSM.AdState.LOADED, AdFSM.AdEvent.NEW_AD_DISPLAY_ERROR, AdFSM.AdState.LOADING, onAdCouldNotBeDisplayedRunnable);
        adFSM.addRule(AdFSM.AdState.LOADED, AdFSM.AdEvent.VIEWABLE_OFF, AdFSM.AdState.NOT_VIEWABLE_DOWNLOADED, null);
        adFSM.addRule(AdFSM.AdState.LOADED, AdFSM.AdEvent.NEW_AD_TYPE_ERROR, AdFSM.AdState.ERROR, onErrorRunnable);

        // In NORMAL the slot idles between refreshes: LOAD starts the next fetch, screen, show and
        // custom events pause or resume without leaving, and expand, video start and
        // viewability-off move to their own states.
        adFSM.addRule(AdFSM.AdState.NORMAL, AdFSM.AdEvent.LOAD, AdFSM.AdState.LOADING, fetchAdRunnable);
        adFSM.addRule(AdFSM.AdState.NORMAL, AdFSM.AdEvent.EXPAND, AdFSM.AdState.EXPANDED, pauseRunnable);
        adFSM.addRule(AdFSM.AdState.NORMAL, AdFSM.AdEvent.VIDEO_START, AdFSM.AdState.EXPANDED_VIDEO, pauseRunnable);
        adFSM.addRule(AdFSM.AdState.NORMAL, AdFSM.AdEvent.SCREEN_ON, AdFSM.AdState.NORMAL, resumeRunnable);
        adFSM.addRule(AdFSM.AdState.NORMAL, AdFSM.AdEvent.SCREEN_OFF, AdFSM.AdState.NORMAL, pauseRunnable);
        adFSM.addRule(AdFSM.AdState.NORMAL, AdFSM.AdEvent.SHOW, AdFSM.AdState.NORMAL, resumeRunnable);
        adFSM.addRule(AdFSM.AdState.NORMAL, AdFSM.AdEvent.VIEWABLE_OFF, AdFSM.AdState.NOT_VIEWABLE, viewableOffRunnable);
        adFSM.addRule(AdFSM.AdState.NORMAL, AdFSM.AdEvent.AUTO_HIDE, AdFSM.AdState.NORMAL, autoHideRunnable);
        adFSM.addRule(AdFSM.AdState.NORMAL, AdFSM.AdEvent.CUSTOM_EVENT, AdFSM.AdState.NORMAL, customEventRunnable);

        adFSM.addRule(AdFSM.AdState.NOT_VIEWABLE, AdFSM.AdEvent.VIEWABLE_ON, AdFSM.AdState.NORMAL, viewableOnRunnable);

        adFSM.addRule(AdFSM.AdState.NOT_VIEWABLE_DOWNLOADED, AdFSM.AdEvent.VIEWABLE_ON, AdFSM.AdState.LOADED, displayNextRunnable);

        // While expanded, LOAD does nothing, and an ad that finishes loading moves to
        // EXPANDED_TIMED_OUT so it is shown only after CLOSE.
        adFSM.addRule(AdFSM.AdState.EXPANDED, AdFSM.AdEvent.CLOSE, AdFSM.AdState.NORMAL, resumeRunnable);
        adFSM.addRule(AdFSM.AdState.EXPANDED, AdFSM.AdEvent.LOAD, AdFSM.AdState.EXPANDED, null);
        adFSM.addRule(AdFSM.AdState.EXPANDED, AdFSM.AdEvent.NEW_AD_DOWNLOAD_OK, AdFSM.AdState.EXPANDED, null);
        adFSM.addRule(AdFSM.AdState.EXPANDED, AdFSM.AdEvent.NEW_AD_DOWNLOAD_ERROR, AdFSM.AdState.EXPANDED, onAdCouldNotBeDisplayedRunnable);
        adFSM.addRule(AdFSM.AdState.EXPANDED, AdFSM.AdEvent.NEW_AD_LOADED_OK, AdFSM.AdState.EXPANDED_TIMED_OUT, null);
        adFSM.addRule(AdFSM.AdState.EXPANDED, AdFSM.AdEvent.NEW_AD_DOWNLOAD_ERROR, AdFSM.AdState.EXPANDED, onAdCouldNotBeDisplayedRunnable);
        adFSM.addRule(AdFSM.AdState.EXPANDED, AdFSM.AdEvent.KEEP, AdFSM.AdState.EXPANDED, keepRunnable);

        adFSM.addRule(AdFSM.AdState.EXPANDED_TIMED_OUT, AdFSM.AdEvent.CLOSE, AdFSM.AdState.LOADED, displayNextRunnable);

        // Unlike EXPANDED, LOAD still fetches during video, and a loaded ad waits in
        // EXPANDED_VIDEO_TIMED_OUT until CLOSE or VIDEO_END.
        adFSM.addRule(AdFSM.AdState.EXPANDED_VIDEO, AdFSM.AdEvent.VIDEO_END, AdFSM.AdState.NORMAL, resumeRunnable);
        adFSM.addRule(AdFSM.AdState.EXPANDED_VIDEO, AdFSM.AdEvent.CLOSE, AdFSM.AdState.NORMAL, resumeRunnable);
        adFSM.addRule(AdFSM.AdState.EXPANDED_VIDEO, AdFSM.AdEvent.LOAD, AdFSM.AdState.EXPANDED_VIDEO, fetchAdRunnable);
        adFSM.addRule(AdFSM.AdState.EXPANDED_VIDEO, AdFSM.AdEvent.NEW_AD_DOWNLOAD_OK, AdFSM.AdState.EXPANDED_VIDEO, null);
        adFSM.addRule(AdFSM.AdState.EXPANDED_VIDEO, AdFSM.AdEvent.NEW_AD_DOWNLOAD_ERROR, AdFSM.AdState.EXPANDED_VIDEO, onAdCouldNotBeDisplayedRunnable);
        adFSM.addRule(AdFSM.AdState.EXPANDED_VIDEO, AdFSM.AdEvent.NEW_AD_LOADED_OK, AdFSM.AdState.EXPANDED_VIDEO_TIMED_OUT, null);
        adFSM.addRule(AdFSM.AdState.EXPANDED_VIDEO, AdFSM.AdEvent.NEW_AD_DOWNLOAD_ERROR, AdFSM.AdState.EXPANDED_VIDEO, onAdCouldNotBeDisplayedRunnable);
        adFSM.addRule(AdFSM.AdState.EXPANDED_VIDEO, AdFSM.AdEvent.KEEP, AdFSM.AdState.EXPANDED_VIDEO, keepRunnable);

        adFSM.addRule(AdFSM.AdState.EXPANDED_VIDEO_TIMED_OUT, AdFSM.AdEvent.CLOSE, AdFSM.AdState.LOADED, displayNextRunnable);
        adFSM.addRule(AdFSM.AdState.EXPANDED_VIDEO_TIMED_OUT, AdFSM.AdEvent.VIDEO_END, AdFSM.AdState.LOADED, displayNextRunnable);

        // ERROR is left by a LOAD from the retry timer or from loadAds, or by a network reconnect.
        adFSM.addRule(AdFSM.AdState.ERROR, AdFSM.AdEvent.LOAD, AdFSM.AdState.LOADING, fetchAdRunnable);
        adFSM.addRule(AdFSM.AdState.ERROR, AdFSM.AdEvent.NETWORK_CONNECTED, AdFSM.AdState.LOADING, fetchAdRunnable);
    }

    /**
     * Read by the display action and copied to currentAd; it starts true.
     */
    private boolean viewable = true;

    /**
     * Returns early when nothing changes, so each real change fires exactly one VIEWABLE event.
     * The field is set before the event because the display action reads it.
     */
    public void setViewable(boolean viewable) {
        if(this.viewable == viewable){
            return;
        }
        if(currentAd!=null) {
            currentAd.setViewable(viewable);
        }

        this.viewable = viewable;
        if(viewable) {
            adFSM.processEvent(AdFSM.AdEvent.VIEWABLE_ON);
        } else {
            adFSM.processEvent(AdFSM.AdEvent.VIEWABLE_OFF);
        }
    }

    /**
     * The reported width and height are raw layout param values, which can be the framework's
     * MATCH_PARENT or WRAP_CONTENT constants instead of pixels. Left and top are zero if the
     * container has not been laid out yet.
     */
    public void setManagedView(BaseGarvevoContainer managedView) {
        container = managedView;

        ViewGroup.LayoutParams managedViewLP = managedView.getDefaultLayoutParams();
        Controller.Dimensions dimensions = new Controller.Dimensions();

        dimensions.width = managedViewLP.width;
        dimensions.height = managedViewLP.height;
        dimensions.x = managedView.getLeft();
        dimensions.y = managedView.getTop();

        adProvider.setAdSize(dimensions);
        monitors.getScreenEventsMonitor().registerListener(screenEventListener);
    }

    /**
     * Turns screen on and off into FSM events; only NORMAL has rules for them, resuming or pausing
     * in place.
     */
    private ScreenEventsMonitor.ScreenEventListener screenEventListener = new ScreenEventsMonitor.ScreenEventListener() {

        @Override
        public void onScreenOn() {
            adFSM.processEvent(AdFSM.AdEvent.SCREEN_ON);
        }

        @Override
        public void onScreenOff() {
            adFSM.processEvent(AdFSM.AdEvent.SCREEN_OFF);
        }
    };

    /**
     * Blocks a new load while one is in progress (LOADING, DOWNLOADED or LOADED) or after destroy;
     * every other state, including ERROR and EXPANDED, lets it through.
     */
    public boolean canLoadAds() {
        return !isDestroyed() && adFSM.getCurrentState() != AdFSM.AdState.LOADING && adFSM.getCurrentState() != AdFSM.AdState.DOWNLOADED && adFSM.getCurrentState() != AdFSM.AdState.LOADED;
    }

    /**
     * LOAD is processed inside the task's doInBackground, so the fetch action started by the rule
     * runs there instead of in the caller's frame.
     */
    public void loadAds() {
        if (canLoadAds()) {
            SafeAsyncTask<Void, Void> loadTask = new SafeAsyncTask<Void, Void>() {

                @Override
                protected Void doInBackground(Void... params) {
                    adFSM.processEvent(AdFSM.AdEvent.LOAD);
                    return null;
                }

            };
            loadTask.execute();
        }
    }

    /**
     * With a missing or invalid configuration it reports INCOMPLETE_CONFIGURATION and sends
     * NEW_AD_DOWNLOAD_ERROR without asking the provider; from LOADING that leads to ERROR and a
     * scheduled retry.
     */
    private void fetchAd() {

        if (adConfiguration == null || !adConfiguration.isValid()) {
            LOGGER.w("No valid configuration was set.");
            notifyFailure(ErrorCause.INCOMPLETE_CONFIGURATION, null);
            adFSM.processEvent(AdFSM.AdEvent.NEW_AD_DOWNLOAD_ERROR);
            return;
        }

        // The provider answers with exactly one of four outcomes: error, a new view, keep the
        // current ad, or a custom user event.
        AdProvider.OnAdCallback onAdCallback = new AdProvider.OnAdCallback() {

            @Override
            public void onError(AdProviderException exception) {
                LOGGER.w("Could not get a new ad.");
                LOGGER.w("An exception has occurred while getting the new ad.", exception);

                notifyFailure(exception.getErrorCause(), null);
                adFSM.processEvent(AdFSM.AdEvent.NEW_AD_DOWNLOAD_ERROR);
            }

            @Override
            public void onAd(AdView result) {
                LOGGER.d("Got a new ad.");

                // The event is sent before content loading starts, so the FSM is already in
                // DOWNLOADED when the view later reports load success or failure; the callback is
                // set so those reports reach this controller.
                adFSM.processEvent(AdFSM.AdEvent.NEW_AD_DOWNLOAD_OK);

                result.setAdViewCallback(AdController.this);
                loadContent(result);
            }

            // The current ad is refreshed with the new configuration instead of being replaced.
            // The first KEEP moves LOADING to DOWNLOADED and the second moves DOWNLOADED to
            // NORMAL, where keep() runs.
            @Override
            public void onKeep(Ad mediationConfig) {
                LOGGER.d("Got keep command.");

                if (AdController.this.currentAd != null)
                    currentAd.refresh(mediationConfig);

                adFSM.processEvent(AdFSM.AdEvent.KEEP);

                adFSM.processEvent(AdFSM.AdEvent.KEEP);
                previousAdStatus = PreviousAdDisplayStatus.DISPLAY_SUCCESS;

                notifySuccess(mediationConfig);
            }

            // From LOADING or NORMAL this ends in NORMAL with the controller paused; the string
            // itself only goes to the subclass.
            @Override
            public void onCustomUserEvent(String customEvent) {
                adFSM.processEvent(AdFSM.AdEvent.CUSTOM_EVENT);

                previousAdStatus = PreviousAdDisplayStatus.DISPLAY_SUCCESS;

                notifyCustomUserEvent(customEvent);
            }

        };

        adProvider.getNextAd(adConfiguration, context, onAdCallback, previousAdStatus);
    }

    /**
     * Loads the view's content keyed by the container's hash code and makes it currentAd before it
     * is displayed. Any exception goes to adViewDidFailLoading, which sends NEW_AD_LOADED_ERROR
     * and refetches from DOWNLOADED.
     */
    private void loadContent(final AdView result) {

        LOGGER.d("loadContent - on thread: " + Thread.currentThread().getName());

        SafeAsyncTask<Void, Void> loadTask = new SafeAsyncTask<Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                SafeRunnable safe = new SafeRunnable() {

                    @Override
                    public void safeRun() {
                        result.loadContent(container.hashCode());
                        currentAd = result;
                    }

                    @Override
                    public void onException(Exception e) {
                        super.onException(e);
                        LOGGER.e("Failed to load ad content in webview.", e);
                        if (result instanceof View)
                            adViewDidFailLoading((View) result, e);
                        else
                            adViewDidFailLoading(null, e);
                    }
                };

                safe.run();
                return null;
            }

        };
        loadTask.execute();
    }

    /**
     * Converts seconds to milliseconds, casting to long before multiplying so large values cannot
     * overflow int; 60 gives 60000, and a null view or interval gives 30 seconds, or 30000.
     */
    protected Long getRefreshInterval(AdView adview) {
        Integer refreshInterval;

        if (adview != null && adview.getRefreshInterval() != null) {
            refreshInterval = adview.getRefreshInterval();
        } else {
            refreshInterval = 30;
            LOGGER.d("Using the default refresh interval. User value was null.");
        }

        // Convert to ms
        return ((long) refreshInterval) * 1000;
    }

    /**
     * The view callbacks below only raise FSM events, so their effect depends on the current
     * state's rules; HIDE, for example, has no rule registered in initFSM.
     */
    @Override
    public void adViewDidClose(View adView) {

        adFSM.processEvent(AdFSM.AdEvent.CLOSE);
    }

    @Override
    public void adViewDidExpand(View adView) {

        adFSM.processEvent(AdFSM.AdEvent.EXPAND);
    }

    /**
     * Marks the attempt as DISPLAY_ERROR for the next request; from DOWNLOADED the event returns
     * to LOADING and fetches again.
     */
    @Override
    public void adViewDidFailLoading(View adView, Exception exception) {

        LOGGER.e("An error occurred while loading the webview.", exception);

        previousAdStatus = PreviousAdDisplayStatus.DISPLAY_ERROR;

        adFSM.processEvent(AdFSM.AdEvent.NEW_AD_LOADED_ERROR);

    }

    @Override
    public void adViewDidHide(View adView) {

        adFSM.processEvent(AdFSM.AdEvent.HIDE);
    }

    /**
     * Posted to the main looper, so queue additions and the LOADED_OK event happen on the same
     * thread as the display action. A null view still fires the event, and the display action then
     * finds nothing or an older entry in the queue.
     */
    @Override
    public void adViewDidLoad(final AdView adView) {

        Handler handler = new Handler(container.getContext().getMainLooper());
        handler.post(new SafeRunnable() {

            @Override
            public void safeRun() {
                previousAdStatus = PreviousAdDisplayStatus.DISPLAY_SUCCESS;
                if (adView != null) {
                    adsQueue.add(adView);
                }

                adFSM.processEvent(AdFSM.AdEvent.NEW_AD_LOADED_OK);
            }
        });
    }

    @Override
    public void adViewDidShow(View adView) {

        adFSM.processEvent(AdFSM.AdEvent.SHOW);
    }

    @Override
    public void adViewFinishedVideoPlayback(View adView) {

        adFSM.processEvent(AdFSM.AdEvent.VIDEO_END);
    }

    @Override
    public void adViewStartedVideoPlayback(View adView) {

        adFSM.processEvent(AdFSM.AdEvent.VIDEO_START);
    }

    /**
     * Returns the application's resize behaviour, or null to ignore the request, and stores its
     * animation duration for the resizeContainer call that follows. For example, with a default
     * size of 320x50, a current size of 320x250 and a 0x0 request, the application is asked about
     * 320x50.
     */
    @Override
    public BannerResizeBehavior adViewWillResize(AdView adView, BannerResizeProperties bannerResizeProperties) {
        // Ignore resize from non-current adview
        if (currentAd != adView) {
            return null;
        }

        // A zero width or height means a reset to the default size
        if (bannerResizeProperties.getWidth() == 0 || bannerResizeProperties.getHeight() == 0) {
            if (containerNeedsResize()) {

                BannerResizeProperties bannerResizeProperties2 = new BannerResizeProperties(bannerResizeProperties.getResizeType(),
                        container.getDefaultLayoutParams().width,
                        container.getDefaultLayoutParams().height,
                        bannerResizeProperties.getTopPosition(),
                        bannerResizeProperties.getLeftPosition());

                BannerResizeBehavior notifyAdWillResize = notifyAdWillResize(bannerResizeProperties2);
                this.animationDuration = notifyAdWillResize != null ? notifyAdWillResize.getAnimationDuration() : 0;

                return notifyAdWillResize;
            }

            return null;
        }

        // Call application to check and provide animation duration
        final BannerResizeBehavior notifyAdWillResize = notifyAdWillResize(bannerResizeProperties);
        this.animationDuration = notifyAdWillResize != null ? notifyAdWillResize.getAnimationDuration() : 0;
        return notifyAdWillResize;
    }

    /**
     * Resizes the container only for the current ad and only for non-overlay requests; other ads
     * and overlays just forward the notification. A request for 320x250 while at 320x50 sets the
     * new params and notifies 320x250 at position 0,0 once any animation ends.
     */
    @Override
    public void adViewDidResize(final AdView adView, final BannerResizeProperties bannerResizeProperties) {
        // Ignore resize from non-current adview
        if (currentAd != adView) {
            notifyAdDidResize(bannerResizeProperties);
            return;
        }

        // In overlay the container size is not modified
        if (bannerResizeProperties.getResizeType().equals(BannerResizeType.OVERLAY)) {
            notifyAdDidResize(bannerResizeProperties);
            return;
        }

        // Get current container size
        Controller.Dimensions containerSize;
        if (currentSize != null) {
            containerSize = currentSize;
        } else {
            containerSize = new Controller.Dimensions();
            containerSize.width = container.getCurrentLayoutParams().width;
            containerSize.height = container.getCurrentLayoutParams().height;
        }

        // Check if we need to reset to default
        if (bannerResizeProperties.getWidth() == 0 || bannerResizeProperties.getHeight() == 0) {
            if (containerNeedsResize()) {

                container.setCurrentLayoutParams(new ViewGroup.LayoutParams(container.getDefaultLayoutParams().width, container.getDefaultLayoutParams().height));

                resizeContainer(container.getDefaultLayoutParams(), new Runnable() {

                    @Override
                    public void run() {
                        BannerResizeProperties containerResizeProperties = new BannerResizeProperties(bannerResizeProperties.getResizeType(), AdController.this.container.getDefaultLayoutParams().width, AdController.this.container.getDefaultLayoutParams().height, 0, 0);

                        notifyAdDidResize(containerResizeProperties);
                    }
                });
            } else
                return;
        }
        // If we have some specified size to be changed to, do nothing if both have the same size
        else {
            // A request equal to the current size changes nothing and sends no notification.
            if (containerSize.width != bannerResizeProperties.getWidth() || containerSize.height != bannerResizeProperties.getHeight()) {

                container.setCurrentLayoutParams(new ViewGroup.LayoutParams(bannerResizeProperties.getWidth(),
                        bannerResizeProperties.getHeight()));

                resizeContainer(container.getCurrentLayoutParams(), new Runnable() {

                    @Override
                    public void run() {
                        BannerResizeProperties containerResizeProperties = new BannerResizeProperties(bannerResizeProperties.getResizeType(), AdController.this.container.getCurrentLayoutParams().width, AdController.this.container.getCurrentLayoutParams().height, 0, 0);
                        notifyAdDidResize(containerResizeProperties);
                    }
                });
            }
        }
    }

    /**
     * The view can ask the controller to pause or resume directly, bypassing the FSM and leaving
     * its state unchanged.
     */
    @Override
    public void adViewShouldPause(View adView) {
        LOGGER.d("Controller pausing.");
        pause();
    }

    @Override
    public void adViewShouldResume(View adView) {
        LOGGER.d("Controller resuming.");
        resume();
    }

    @Override
    abstract public void onInterstitialDismiss(View interstitial);

    @Override
    abstract public void onLeave();

    /**
     * The notify hooks pass outcomes to the application; notifyFailureAndCheckForSignals and
     * notifySuccessAndCheckForSignals are the helpers for delivering them to a
     * GarvevoViewCallback.
     */
    abstract protected void notifyFailure(ErrorCause cause, Ad ad);

    abstract protected void notifySuccess(Ad ad);

    abstract protected void notifyAdSuspend();

    abstract protected void notifyAdResume();

    abstract protected void notifyCustomUserEvent(String customEvent);

    /**
     * Called by the NEW_AD_DISPLAY_OK rule once the switcher has shown a new ad.
     */
    abstract protected void onAdSuccessfullyDisplayed();

    abstract protected void keep();

    /**
     * pause and resume are invoked from FSM actions (screen, expand, video, viewability,
     * auto-hide, custom events) and from view requests.
     */
    abstract protected void pause();

    abstract protected void resume();

    abstract protected void destroyController();

    /**
     * The result is returned to the view by adViewWillResize, and its animation duration drives
     * resizeContainer; null means no resize behaviour.
     */
    abstract protected BannerResizeBehavior notifyAdWillResize(BannerResizeProperties bannerResizeProperties);

    abstract protected void notifyAdDidResize(BannerResizeProperties bannerResizeProperties);

    /**
     * The flag is set first so canLoadAds refuses new loads. The screen listener, FSM, provider
     * and pending retry timer are then torn down in that order.
     */
    public void destroy() {
        LOGGER.d("destroying controller");

        isDestroyed = true;
        monitors.getScreenEventsMonitor().removeListener(screenEventListener);
        destroyController();
        adFSM.killFSM();
        adProvider.destroy();
        if (retryTimer != null)
            retryTimer.cancel();
    }

    /**
     * Returns false when either params object is null. A default of 320x50 against a current
     * 320x250 returns true.
     */
    private boolean containerNeedsResize() {
        ViewGroup.LayoutParams defaultSize = container.getDefaultLayoutParams();
        ViewGroup.LayoutParams currentSize = container.getCurrentLayoutParams();
        if (defaultSize != null && currentSize != null) {
            return defaultSize.width != currentSize.width || defaultSize.height != currentSize.height;
        } else {
            return false;
        }
    }

    /**
     * Changes the container's own layout params object in place and records the new size. The end
     * block runs after the animation ends or at once when no animation is set, and layout is
     * requested on both paths.
     */
    private void resizeContainer(ViewGroup.LayoutParams size, final Runnable endBlock) {

        ViewGroup.LayoutParams lp = container.getLayoutParams();
        lp.height = size.height;
        lp.width = size.width;

        currentSize = new Controller.Dimensions();
        currentSize.width = size.width;
        currentSize.height = size.height;

        if (this.animationDuration > 0) {
            LOGGER.i("Inline animation started with duration: " + this.animationDuration);

            // Animate size change
            Animation animation = new DefaultResizeAnimation(this.container, lp);
            animation.setDuration(this.animationDuration);
            animation.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    if (endBlock != null) {
                        endBlock.run();
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            this.container.startAnimation(animation);
        } else {
            // Just apply the size
            container.setLayoutParams(lp);
            if (endBlock != null) {
                endBlock.run();
            }
        }

        container.requestLayout();
        container.invalidate();
    }

    /**
     * Creates an invisible, parent-sized RelativeLayout on first use and finds it again later by
     * the same fixed id, so views can join the container's hierarchy without being seen.
     */
    @Override
    public void addViewToDummyLayout(View view) {
        View dummy = container.findViewById(99887766);
        RelativeLayout dummyLayout = null;

        if (dummy == null) {
            LOGGER.d("Created dummy layout.");
            dummyLayout = new RelativeLayout(container.getContext());
            dummyLayout.setVisibility(View.INVISIBLE);
            dummyLayout.setId(99887766);
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            container.addView(dummyLayout, lp);
        } else {
            dummyLayout = (RelativeLayout) dummy;
        }

        dummyLayout.addView(view);
        LOGGER.d("Added view to dummy layout.");
    }

    @Override
    public void removeViewFromDummyLayout(View view) {
        // Looks up the hidden layout by the same id used when adding; if it was never created
        // there is nothing to remove.
        View dummy = container.findViewById(99887766);
        LOGGER.d("Trying to remove view from dummy layout.");

        if (dummy != null) {
            ((RelativeLayout) dummy).removeView(view);

            LOGGER.d("Removed view from dummy layout.");
        }
    }

    /**
     * Uses the signal-aware callback only when the application overrides it. Signals come from the
     * ad's metadata and are null when the ad or its metadata is missing.
     */
    protected void notifyFailureAndCheckForSignals(ErrorCause cause, Ad ad, GarvevoViewCallback callback) {
        boolean doesCallbackExtendMethod = doesCallbackExtendMethodWithSignalSupport(callback, "onAdFailureWithSignal", ErrorCause.class, int[].class);
        LOGGER.d("onAdFailureWithSignal is extended: " + doesCallbackExtendMethod);

        if (doesCallbackExtendMethod) {
            int[] signals = null;
            if (ad != null && ad.getAdMetadata() != null) {
                signals = ad.getAdMetadata().getSignals();
            }
            callback.onAdFailureWithSignal(cause, signals);
        } else {
            callback.onAdFailure(cause);
        }
    }

    /**
     * Same choice as the failure variant, but ad is dereferenced unchecked, so callers must pass a
     * non-null ad.
     */
    protected void notifySuccessAndCheckForSignals(Ad ad, GarvevoViewCallback callback) {
        boolean doesCallbackExtendMethod = doesCallbackExtendMethodWithSignalSupport(callback, "onAdSuccessWithSignal", int[].class);
        LOGGER.d("onAdSuccessWithSignal is extended: " + doesCallbackExtendMethod);

        if (doesCallbackExtendMethod) {
            int[] signals = null;
            if (ad.getAdMetadata() != null) {
                signals = ad.getAdMetadata().getSignals();
            }
            callback.onAdSuccessWithSignal(signals);
        } else {
            callback.onAdSuccess();
        }
    }

    /**
     * getMethod finds public methods, including inherited ones. If the declaring class is still
     * GarvevoViewCallback, the method is not overridden. A lookup failure counts as not overridden.
     */
    private boolean doesCallbackExtendMethodWithSignalSupport(GarvevoViewCallback callback, String methodName, Class<?>... parameterTypes) {
        boolean callbackExtendsMethod = false;

        try {
            // An override in any class below GarvevoViewCallback counts as extended; getMethod
            // throws if the method is absent, which is caught and reported as false.
            if (!callback.getClass().getMethod(methodName, parameterTypes).getDeclaringClass().equals(GarvevoViewCallback.class)) {
                callbackExtendsMethod = true;
            }
        } catch (Exception e) {
            LOGGER.d("Failed to check for onAdSuccessWithSignal method's existence.", e);
        }

        return callbackExtendsMethod;
    }

    /**
     * Returns false when no ad is current; otherwise the ad's own result.
     */
    public boolean dispatchClick() {
        if (currentAd != null) {
            return currentAd.dispatchClick();
        }
        return false;
    }

    /**
     * Does nothing when no ad is current; ads displayed later are not affected.
     */
    public void setHardwareAccelerationEnabledForCurrentAd(boolean enabled) {
        if (currentAd != null) {
            currentAd.setHardwareAccelerationEnabled(enabled);
        }
    }

    /**
     * Holds the FSM weakly so a pending timer does not keep it reachable; if it has been
     * collected, the tick does nothing.
     */
    private static class RefreshExecutor implements AdTimer.OnTimeUpListener {

        WeakReference<AdFSM> weakAdFSM;

        public RefreshExecutor(AdFSM fsm) {
            weakAdFSM = new WeakReference<AdFSM>(fsm);
        }

        @Override
        public void onTimeUp() {
            AdFSM adFSM = weakAdFSM.get();
            if (adFSM != null) {
                adFSM.processEvent(AdFSM.AdEvent.LOAD);
            }
        }
    }
}
