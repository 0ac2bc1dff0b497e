/*
 * Drives one ad slot with a finite state machine. Provider results, ad view callbacks, screen,
 * network and viewability changes each become an AdFSM event, and the rules registered in initFSM
 * pick the next state and the action to run. Ads are fetched through a queued provider and loaded
 * in a background task. An ad joins a queue once its view reports a load, and an AdSwitcher then
 * shows it in the managed container. The last display outcome is sent with the next request,
 * failed downloads are retried on a timer, and setManagedView has to run before loading because
 * later steps dereference the container.
 */
package com.garvevo.mobilesdk.controller;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.garvevo.mobilesdk.adprovider.AdProvider;
import com.garvevo.mobilesdk.adprovider.AdProviderException;
import com.garvevo.mobilesdk.adprovider.QueuedGarvevoProvider;
import com.garvevo.mobilesdk.configuration.AdConfiguration;
import com.garvevo.mobilesdk.controller.AdFSM.AdEvent;
import com.garvevo.mobilesdk.controller.AdFSM.AdState;
import com.garvevo.mobilesdk.log.LogUtil;
import com.garvevo.mobilesdk.model.internal.Ad;
import com.garvevo.mobilesdk.model.internal.MediationPartnerId;
import com.garvevo.mobilesdk.model.internal.PreviousAdDisplayStatus;
import com.garvevo.mobilesdk.monitor.Monitors;
import com.garvevo.mobilesdk.monitor.NetworkMonitor;
import com.garvevo.mobilesdk.monitor.ScreenEventsMonitor;
import com.garvevo.mobilesdk.mraid.MRAIDController;
import com.garvevo.mobilesdk.view.BaseGarvevoContainer;
import com.garvevo.mobilesdk.view.internal.AdView;
import com.garvevo.mobilesdk.view.internal.AdViewCallback;
import com.garvevo.mobilesdk.view.internal.SafeAsyncTask;
import com.garvevo.mobilesdk.view.internal.SafeRunnable;

import java.util.LinkedList;
import java.util.Queue;

/**
 * Base class for a concrete ad placement: the abstract hooks below are called by state machine
 * actions and callbacks, while this class owns the request, load, display and retry cycle.
 */
public abstract class AdController implements AdViewCallback {

	/**
	 * Subclass hooks: pause, resume and keep run as state machine actions, and the notify methods
	 * report each outcome upward.
	 */
	public abstract void onLeave();
    public abstract void onInterstitialDismiss(View view);
	protected abstract void onAdSuccessfullyDisplayed();
	protected abstract void notifyDefault();
	protected abstract void notifySuccess();
	protected abstract void notifyFailure();
	protected abstract void notifyAdResize(ViewGroup.LayoutParams layoutParams);
	protected abstract void pause();
	protected abstract void resume();
	protected abstract void keep();
	protected abstract void destroyController();
	protected abstract void notifyAdSuspend();
	protected abstract void notifyAdResume();

    /**
     * Upper bound for scheduled download retries: retryAction schedules retries 1 and 2, and a
     * third consecutive failure schedules nothing.
     */
    private static final int MAX_RETRIES = 2;
    private static final LogUtil LOGGER = LogUtil.getInstance(AdController.class);

    private Monitors monitors;

    /**
     * Set to true at the end of the constructor and changed only by setViewable; displayAction
     * reads it before showing anything.
     */
    private boolean viewable;
    private AdProvider adProvider;

    private AdConfiguration adConfiguration;
    private AdSwitcher adSwitcher = null;
    private Context context;

    /**
     * Outcome of the last attempt, passed to the provider with every request; each download, load
     * or display result overwrites it.
     */
    private PreviousAdDisplayStatus previousAdStatus = PreviousAdDisplayStatus.DISPLAY_FIRST_AD;

    /**
     * Consecutive download failures since the last successful display; displayedAction sets it
     * back to zero.
     */
    private int retryCount = 0;
    /**
     * Holds the pending retry timer so that a newer retry can cancel it before scheduling its own.
     */
    private AdTimer retryTimer;
    private boolean isDestroyed = false;
    private NetworkMonitor.NetworkMonitorListener networkMonitorListener;

    protected AdFSM adFSM = new AdFSM();
    protected BaseGarvevoContainer container;
    /**
     * Set when displayAction picks the next ad, before the switch completes; onKeep refreshes this
     * ad in place.
     */
    protected AdView currentAd;

    /**
     * Ads whose views reported a successful load and are waiting to be shown; an entry is removed
     * only after the switcher reports the display done.
     */
    private Queue<AdView> adsQueue = new LinkedList<AdView>();

    public AdController(Context context, AdConfiguration adConfiguration, Monitors monitors) {
        this.context = context;
        this.adConfiguration = adConfiguration;
        this.monitors = monitors;

        adSwitcher = new AdSwitcher(adConfiguration);
        adProvider = new QueuedGarvevoProvider(monitors);

        // Rules are registered before the network listener starts sending events into the machine.
        initFSM();
        initNetworkMonitor();

        viewable = true;
    }

    /**
     * Checks whether the container needs resizing (its current dimensions differ from its default ones).
     *
     * @return true if the container's current dimensions are different than the default container's dimensions
     */
    private boolean containerNeedsResize() {

        boolean ret = false;

        // Both values come from the container, so this needs setManagedView to have run.
        ViewGroup.LayoutParams defaultParams = container.getDefaultLayoutParams();
        ViewGroup.LayoutParams currentParams = container.getCurrentLayoutParams();

        // If either size is unknown, the container is treated as not needing a resize.
        if (defaultParams != null && currentParams != null) {
            if ((defaultParams.width != currentParams.width || defaultParams.height != currentParams.height)) {
                ret = true;
            }
        }

        return ret;
    }

    /**
     * Starts one request; the provider answers through exactly one of the three callbacks, and
     * each turns the answer into state machine events.
     */
    private void fetchAd() {

        AdProvider.OnAdCallback callback = new AdProvider.OnAdCallback() {
            @Override
            public void onAd(final AdView ad) {
                LOGGER.d("Got a new ad.");
                // The event is raised before loading starts, so the machine is in DOWNLOADED (or
                // stays EXPANDED) when adViewDidLoad later raises NEW_AD_LOADED_OK.
                adFSM.processEvent(AdEvent.NEW_AD_DOWNLOAD_OK);
                ad.setAdViewCallback(AdController.this);
                // The callback is set first so the ad view can report its load result back to this
                // controller.
                loadContent(ad);
            }

            @Override
            public void onKeep(final Ad keepAd) {
                LOGGER.d("Got keep command.");

                // A keep response reuses the ad on screen, refreshing it with the new ad data
                // instead of building a new view.
                if (currentAd != null) {
                    currentAd.refresh(keepAd);
                }
                // From LOADING this first KEEP moves the machine to DOWNLOADED, which is the state
                // the two branches below expect.
                adFSM.processEvent(AdEvent.KEEP);

                // The ad counts as failed if its mediation partner is ADMOB, MILLENNIAL,
                // GREYSTRIPE or VDOPIA and that partner's configuration is flagged to fail
                // loading.
                if (currentAd != null && ((MediationPartnerId.ADMOB.equals(currentAd.getMediationConfig().getMediationPartnerId()) && adConfiguration.getAdmobConfiguration().isFailLoad())
                        || (MediationPartnerId.MILLENNIAL.equals(currentAd.getMediationConfig().getMediationPartnerId()) && adConfiguration.getMillennialConfiguration().isFailLoad())
                        || (MediationPartnerId.GREYSTRIPE.equals(currentAd.getMediationConfig().getMediationPartnerId()) && adConfiguration.getGreystripeConfiguration().isFailLoad())
                        || (MediationPartnerId.VDOPIA.equals(currentAd.getMediationConfig().getMediationPartnerId()) && adConfiguration.getVdopiaConfiguration().isFailLoad())))
                {
                    // From DOWNLOADED this event goes back to LOADING and runs refetchAction, so a
                    // new request goes out carrying DISPLAY_ERROR as its status.
                    adFSM.processEvent(AdEvent.NEW_AD_LOADED_ERROR);
                    previousAdStatus = PreviousAdDisplayStatus.DISPLAY_ERROR;

                }
                else
                {
                    // From DOWNLOADED the second KEEP moves to NORMAL and runs keepAction. Traced:
                    // LOADING, then DOWNLOADED, then NORMAL.
                    adFSM.processEvent(AdEvent.KEEP);
                    previousAdStatus = PreviousAdDisplayStatus.DISPLAY_SUCCESS;

                    notifySuccess();
                }
            }

            @Override
            public void onError(final AdProviderException e) {
                LOGGER.w("Could not get a new ad.");
                LOGGER.w("An exception has occurred while getting the new ad.", e);

                // Listeners are told about the failure before the event that may schedule a retry.
                notifyFailure();

                // From LOADING this leads to ERROR and runs retryAction; in EXPANDED or
                // EXPANDED_VIDEO it runs refetchAction and keeps the state.
                adFSM.processEvent(AdEvent.NEW_AD_DOWNLOAD_ERROR);
            }
        };

        adProvider.getNextAd(adConfiguration, context, callback, previousAdStatus);
    }

    // ---------------------- FSM related ----------------------
    private void initFSM() {
        // Replaces the machine built by the field initializer, so each rule below is added to this
        // new instance.
        adFSM = new AdFSM();

        SafeRunnable fetchAdAction = new SafeRunnable() {
            @Override
            public void safeRun() {
                fetchAd();
            }
        };

        // Shows the head of the queue. It runs whenever the machine enters LOADED: after a load,
        // when the ad becomes viewable again, or when an expanded ad closes.
        SafeRunnable displayAction = new SafeRunnable() {
            @Override
            public void safeRun() {

                // With the view hidden, VIEWABLE_OFF moves LOADED to NOT_VIEWABLE_DOWNLOADED. The
                // queued ad waits there until VIEWABLE_ON re-enters LOADED and this action runs
                // again.
                if (!viewable) {
                    adFSM.processEvent(AdEvent.VIEWABLE_OFF);
                    return;
                }

                // The ad is only peeked, so it stays queued if the switch has to wait; the success
                // callback removes it.
                final AdView nextAd = adsQueue.peek();
                if (nextAd != null) {
                    currentAd = nextAd;

                    // Disable clicking and expanding on the ad that is being replaced.
                    if (container.getChild() instanceof AdView) {
                        AdView adView = (AdView) container.getChild();
                        if (adView != null) {
                            adView.setClickingEnabled(false);
                            adView.setExpandingEnabled(false);
                        }
                    }

                    // An ad that was resized earlier leaves the container enlarged, so the default
                    // size is restored before the next ad appears.
                    if (containerNeedsResize()) {
                        resizeContainer(container.getDefaultLayoutParams());
                    }

                    // The first callback runs when the ad is on screen, and the second when the
                    // switch must wait. Waiting moves LOADED to EXPANDED_TIMED_OUT, and CLOSE
                    // later re-enters LOADED and repeats this action.
                    adSwitcher.showNextAd(nextAd, container, adConfiguration, new SafeRunnable() {
                        @Override
                        public void safeRun() {
                            adsQueue.remove(nextAd);
                            // LOADED to NORMAL, which runs displayedAction and clears the retry
                            // count.
                            adFSM.processEvent(AdEvent.NEW_AD_DISPLAY_OK);
                            // Only DEFAULT and SUCCESS statuses produce a notification here; any
                            // other status is displayed without one.
                            switch (nextAd.getAdStatus()) {
                                case DEFAULT:
                                    notifyDefault();
                                    break;
                                case SUCCESS:
                                    notifySuccess();
                                    break;
                            }

                        }
                    }, new SafeRunnable() {
                        @Override
                        public void safeRun() {
                            adFSM.processEvent(AdEvent.NEW_AD_DISPLAY_NEEDS_TO_WAIT);
                        }
                    });

                } else {
                    LOGGER.w("Could not display a new ad since the ad queue was empty.");
                    // LOADED goes back to LOADING through refetchAction, so an empty queue
                    // triggers a new request.
                    adFSM.processEvent(AdEvent.NEW_AD_DISPLAY_ERROR);
                }
            }
        };

        SafeRunnable displayedAction = new SafeRunnable() {
            @Override
            public void safeRun() {
                retryCount = 0;
                onAdSuccessfullyDisplayed();
            }
        };

        SafeRunnable refetchAction = new SafeRunnable() {
            @Override
            public void safeRun() {
                fetchAd();
            }
        };

        SafeRunnable pauseActionAll = new SafeRunnable() {
            @Override
            public void safeRun() {
                adProvider.pause();
                pause();
            }
        };

        SafeRunnable resumeActionAll = new SafeRunnable() {
            @Override
            public void safeRun() {
                adProvider.resume();
                resume();
            }
        };

        SafeRunnable pauseAction = new SafeRunnable() {
            @Override
            public void safeRun() {
                pause();
            }
        };

        SafeRunnable resumeAction = new SafeRunnable() {
            @Override
            public void safeRun() {
                resume();
            }
        };

        SafeRunnable keepAction = new SafeRunnable() {
            @Override
            public void safeRun() {
                keep();
            }
        };

        // Worked case with MAX_RETRIES 2: failures 1 and 2 each schedule a LOAD after the refresh
        // interval. Failure 3 raises the count to 3 and schedules nothing, so the machine stays in
        // ERROR until a LOAD or NETWORK_CONNECTED event.
        SafeRunnable retryAction = new SafeRunnable() {
            @Override
            public void safeRun() {
                retryCount++;
                if (retryCount <= MAX_RETRIES) {
                    previousAdStatus = PreviousAdDisplayStatus.DOWNLOAD_ERROR;
                    final View tmp = container.getChild();
                    // The 30 second default applies when the container holds no AdView, for
                    // example before the first ad is shown.
                    long refreshIntervalMs = 30 * 1000L;
                    if (tmp instanceof AdView) {
                        refreshIntervalMs = getRefreshInterval((AdView) tmp);
                    }

                    if (retryTimer != null) {
                        retryTimer.cancel();
                    }

                    // An interval of zero schedules no retry, so a slot configured with refresh 0
                    // stays in ERROR after a failed download.
                    if (refreshIntervalMs != 0) {
                        LOGGER.d("Scheduling retry: " + retryCount);
                        retryTimer = new AdTimer(refreshIntervalMs, new AdTimer.OnTimeUpListener() {

                            @Override
                            public void onTimeUp() {
                                // From ERROR this LOAD moves to LOADING and fetches again.
                                adFSM.processEvent(AdEvent.LOAD);
                            }

                        });
                        retryTimer.run();
                    }
                }
            }
        };

        // Rule table: each rule maps a current state and an event to a next state and an optional
        // action. The path for one ad is INIT, LOADING, DOWNLOADED, LOADED, NORMAL, and LOAD from
        // NORMAL starts the next cycle.
        adFSM.addRule(AdState.INIT, AdEvent.LOAD, AdState.LOADING, fetchAdAction);

        adFSM.addRule(AdState.LOADING, AdEvent.NEW_AD_DOWNLOAD_OK, AdState.DOWNLOADED, null);
        adFSM.addRule(AdState.LOADING, AdEvent.NEW_AD_DOWNLOAD_ERROR, AdState.ERROR, retryAction);
        adFSM.addRule(AdState.LOADING, AdEvent.KEEP, AdState.DOWNLOADED, null);
        adFSM.addRule(AdState.LOADING, AdEvent.EXPAND, AdState.EXPANDED, null);

        adFSM.addRule(AdState.DOWNLOADED, AdEvent.NEW_AD_LOADED_OK, AdState.LOADED, displayAction);
        adFSM.addRule(AdState.DOWNLOADED, AdEvent.NEW_AD_LOADED_ERROR, AdState.LOADING, refetchAction);
        adFSM.addRule(AdState.DOWNLOADED, AdEvent.KEEP, AdState.NORMAL, keepAction);

        adFSM.addRule(AdState.LOADED, AdEvent.NEW_AD_DISPLAY_OK, AdState.NORMAL, displayedAction);
        adFSM.addRule(AdState.LOADED, AdEvent.NEW_AD_DISPLAY_NEEDS_TO_WAIT, AdState.EXPANDED_TIMED_OUT, null);
        adFSM.addRule(AdState.LOADED, AdEvent.NEW_AD_DISPLAY_ERROR, AdState.LOADING, refetchAction);
        adFSM.addRule(AdState.LOADED, AdEvent.VIEWABLE_OFF, AdState.NOT_VIEWABLE_DOWNLOADED, null);

        // In NORMAL, screen and show/hide events pause or resume the subclass, while losing
        // viewability also pauses the provider.
        adFSM.addRule(AdState.NORMAL, AdEvent.LOAD, AdState.LOADING, fetchAdAction);
        adFSM.addRule(AdState.NORMAL, AdEvent.EXPAND, AdState.EXPANDED, pauseAction);
        adFSM.addRule(AdState.NORMAL, AdEvent.VIDEO_START, AdState.EXPANDED_VIDEO, pauseAction);
        adFSM.addRule(AdState.NORMAL, AdEvent.SCREEN_ON, AdState.NORMAL, resumeAction);
        adFSM.addRule(AdState.NORMAL, AdEvent.SCREEN_OFF, AdState.NORMAL, pauseAction);
        adFSM.addRule(AdState.NORMAL, AdEvent.SHOW, AdState.NORMAL, resumeAction);
        adFSM.addRule(AdState.NORMAL, AdEvent.HIDE, AdState.NORMAL, pauseAction);
        adFSM.addRule(AdState.NORMAL, AdEvent.VIEWABLE_OFF, AdState.NOT_VIEWABLE, pauseActionAll);

        adFSM.addRule(AdState.NOT_VIEWABLE, AdEvent.VIEWABLE_ON, AdState.NORMAL, resumeActionAll);

        adFSM.addRule(AdState.NOT_VIEWABLE_DOWNLOADED, AdEvent.VIEWABLE_ON, AdState.LOADED, displayAction);

        adFSM.addRule(AdState.EXPANDED, AdEvent.CLOSE, AdState.NORMAL, resumeAction);
        // While an ad is expanded or playing video, new ads are still fetched and loaded. A loaded
        // one moves the machine to a timed-out state, and CLOSE or VIDEO_END then displays it.
        adFSM.addRule(AdState.EXPANDED, AdEvent.LOAD, AdState.EXPANDED, fetchAdAction);
        adFSM.addRule(AdState.EXPANDED, AdEvent.NEW_AD_DOWNLOAD_OK, AdState.EXPANDED, null);
        adFSM.addRule(AdState.EXPANDED, AdEvent.NEW_AD_DOWNLOAD_ERROR, AdState.EXPANDED, refetchAction);
        adFSM.addRule(AdState.EXPANDED, AdEvent.NEW_AD_LOADED_OK, AdState.EXPANDED_TIMED_OUT, null);
        adFSM.addRule(AdState.EXPANDED, AdEvent.NEW_AD_DOWNLOAD_ERROR, AdState.EXPANDED, refetchAction);
        adFSM.addRule(AdState.EXPANDED, AdEvent.KEEP, AdState.EXPANDED, keepAction);

        adFSM.addRule(AdState.EXPANDED_TIMED_OUT, AdEvent.CLOSE, AdState.LOADED, displayAction);

        adFSM.addRule(AdState.EXPANDED_VIDEO, AdEvent.VIDEO_END, AdState.NORMAL, resumeAction);
        adFSM.addRule(AdState.EXPANDED_VIDEO, AdEvent.CLOSE, AdState.NORMAL, resumeAction);
        adFSM.addRule(AdState.EXPANDED_VIDEO, AdEvent.LOAD, AdState.EXPANDED_VIDEO, fetchAdAction);
        adFSM.addRule(AdState.EXPANDED_VIDEO, AdEvent.NEW_AD_DOWNLOAD_OK, AdState.EXPANDED_VIDEO, null);
        adFSM.addRule(AdState.EXPANDED_VIDEO, AdEvent.NEW_AD_DOWNLOAD_ERROR, AdState.EXPANDED_VIDEO, refetchAction);
        adFSM.addRule(AdState.EXPANDED_VIDEO, AdEvent.NEW_AD_LOADED_OK, AdState.EXPANDED_VIDEO_TIMED_OUT, null);
        adFSM.addRule(AdState.EXPANDED_VIDEO, AdEvent.NEW_AD_DOWNLOAD_ERROR, AdState.EXPANDED_VIDEO, refetchAction);
        adFSM.addRule(AdState.EXPANDED_VIDEO, AdEvent.KEEP, AdState.EXPANDED_VIDEO, keepAction);

        adFSM.addRule(AdState.EXPANDED_VIDEO_TIMED_OUT, AdEvent.CLOSE, AdState.LOADED, displayAction);
        adFSM.addRule(AdState.EXPANDED_VIDEO_TIMED_OUT, AdEvent.VIDEO_END, AdState.LOADED, displayAction);
        // ERROR can be left only by a LOAD, from the retry timer or loadAds, or by the network
        // coming back.
        adFSM.addRule(AdState.ERROR, AdEvent.LOAD, AdState.LOADING, fetchAdAction);
        adFSM.addRule(AdState.ERROR, AdEvent.NETWORK_CONNECTED, AdState.LOADING, fetchAdAction);

    }

    private void initNetworkMonitor() {
        networkMonitorListener = new NetworkMonitor.NetworkMonitorListener() {
            @Override
            public void onNetworkStateChanged(boolean connected) {
                // Only reconnection is forwarded; among the rules above, only ERROR handles
                // NETWORK_CONNECTED, by fetching again.
                if (connected) {
                    adFSM.processEvent(AdEvent.NETWORK_CONNECTED);
                }
            }
        };
        monitors.getNetworkMonitor().registerNetworkMonitorListener(networkMonitorListener);
    }

    /**
     * Loads the ad's content off the calling thread; a failure surfaces through
     * adViewDidFailLoading instead of propagating out of the task.
     */
    private void loadContent(final AdView result) {

        LOGGER.d("loadContent - on thread: " + Thread.currentThread().getName());
        new SafeAsyncTask<Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {

                new SafeRunnable() {
                    @Override
                    public void onException(Exception e) {
                        super.onException(e);
                        LOGGER.e("Failed to load ad content in webview.", e);

                        // The ad is passed on as a View when it is one, otherwise null;
                        // adViewDidFailLoading does not use the view argument.
                        if (result instanceof View) {
                            adViewDidFailLoading((View) result, e);
                        } else {
                            adViewDidFailLoading(null, e);
                        }
                    }
                    @Override
                    public void safeRun() {
                        // The container's hash code is passed to the ad's load call.
                        result.loadContent(container.hashCode());
                    }
                }.run();
                return null;
            }
        }.execute();
    }


    // --------------------------------------------------------- AdViewCallback methods ----------
    @Override
    public void adViewDidFailLoading(View adView, Exception e) {
        LOGGER.e("An error occurred while loading the webview.", e);
        // From DOWNLOADED this event returns to LOADING through refetchAction, and the next
        // request reports DISPLAY_ERROR.
        previousAdStatus = PreviousAdDisplayStatus.DISPLAY_ERROR;
        adFSM.processEvent(AdEvent.NEW_AD_LOADED_ERROR);
    }

    @Override
    public void adViewDidLoad(final AdView adView) {
        // When the Ad's view gets the didLoad() event, it will call this method, which indicates that this happened.
        container.post(new SafeRunnable() {
            @Override
            public void safeRun() {

                previousAdStatus = PreviousAdDisplayStatus.DISPLAY_SUCCESS;

                if (adView != null) {
                    // A null view still raises the event, and displayAction then finds an empty
                    // queue and refetches.
                    adsQueue.add(adView);
                }
                adFSM.processEvent(AdEvent.NEW_AD_LOADED_OK);
            }
        });
    }

    @Override
    public void adViewDidShow(View adView) {
        adFSM.processEvent(AdEvent.SHOW);
    }

    @Override
    public void adViewDidHide(View adView) {
        adFSM.processEvent(AdEvent.HIDE);
    }

    @Override
    public void adViewDidExpand(View adView) {
        adFSM.processEvent(AdEvent.EXPAND);
    }

    @Override
    public void adViewDidClose(View adView) {
        adFSM.processEvent(AdEvent.CLOSE);
    }

    @Override
    public void adViewStartedVideoPlayback(View adView) {
        adFSM.processEvent(AdEvent.VIDEO_START);
    }

    @Override
    public void adViewFinishedVideoPlayback(View adView) {
        adFSM.processEvent(AdEvent.VIDEO_END);
    }

    @Override
    public void adViewDidResize(View adView, int width, int height) {
        LOGGER.d("adViewDidResize() called with params: " + width + " " + height);

        // A zero width or height means the ad wants its default size back. Example: default
        // 320x50, the ad reports 320x250, and the container grows to 320x250 and notifies. A later
        // report of 0x0 restores 320x50.
        if (width != 0 && height != 0) {
            // Repeated reports of the same size change nothing and send no notification.
            if (container.getCurrentLayoutParams().width != width || container.getCurrentLayoutParams().height != height) {
                container.setCurrentLayoutParams(new ViewGroup.LayoutParams(width, height));
                resizeContainer(container.getCurrentLayoutParams());
                notifyAdResize(container.getCurrentLayoutParams());
            }
        } else {
            if (containerNeedsResize()) {
                container.setCurrentLayoutParams(new ViewGroup.LayoutParams(container.getDefaultLayoutParams().width, container.getDefaultLayoutParams().height));
                resizeContainer(container.getDefaultLayoutParams());
                notifyAdResize(container.getDefaultLayoutParams());
            }
        }
    }

    /**
     * Edits the container's own layout params in place and reapplies them; requestLayout makes the
     * new size take effect in the next layout pass.
     */
    private void resizeContainer(ViewGroup.LayoutParams params) {

        ViewGroup.LayoutParams containerParams = container.getLayoutParams();

        containerParams.height = params.height;
        containerParams.width = params.width;

        container.setLayoutParams(containerParams);
        container.requestLayout();
    }

    // ----------------------------------------------------- AdController methods ----------------------
    public void destroy() {
        LOGGER.d("destroying controller");
        // The flag is set first so isDestroyed() reports true during teardown. The screen and
        // network listeners are removed before the machine is killed.
        isDestroyed = true;

        monitors.getScreenEventsMonitor().removeListener(screenEventListener);
        monitors.getNetworkMonitor().removeNetworkMonitorListener(networkMonitorListener);

        // Subclass teardown runs while the state machine still exists; the provider is destroyed
        // last.
        destroyController();

        adFSM.killFSM();
        adProvider.destroy();
    }

    public AdView getCurrentAd() {
        return currentAd;
    }

    /**
     * @param adView container's child
     * @return refresh interval is obtained from the ad's metadata. If metadata does not contain the refresh interval, the refresh interval is obtained from the user's configuration.
     * If the user did not provide a refresh interval in his configuration, then the default refresh interval (30 seconds) is used.
     */
    protected Long getRefreshInterval(AdView adView) {
        Integer refreshIntervalSec;
        if (adView != null && adView.getRefreshInterval() != null) {
            refreshIntervalSec = adView.getRefreshInterval();
        } else {
            refreshIntervalSec = adConfiguration.getRefreshInterval();
        }
        if (refreshIntervalSec == null) {
            refreshIntervalSec = 30;
            LOGGER.d("Using the default refresh interval. User value was null.");
        }
        return refreshIntervalSec * 1000L;
    }

    /**
     * Registered in setManagedView and removed in destroy. Among the rules above, only NORMAL
     * handles screen events, pausing or resuming the subclass.
     */
    private ScreenEventsMonitor.ScreenEventListener screenEventListener = new ScreenEventsMonitor.ScreenEventListener() {
        @Override
        public void onScreenOff() {
            adFSM.processEvent(AdEvent.SCREEN_OFF);
        }

        @Override
        public void onScreenOn() {
            adFSM.processEvent(AdEvent.SCREEN_ON);
        }
    };

    public boolean isDestroyed() {
        return isDestroyed;
    }

    /**
     * Raises LOAD from a background task; from INIT this starts the first request, and from NORMAL
     * or ERROR it starts a new one.
     */
    public void loadAds() {
        new SafeAsyncTask<Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                adFSM.processEvent(AdEvent.LOAD);
                return null;
            }
        }.execute();
    }

    /**
     * Sets this AdController's managed view.
     * This will usually be called by the container view.
     *
     * @param container The current container in which the current banner will be displayed
     */
    public void setManagedView(BaseGarvevoContainer container) {
        this.container = container;
        ViewGroup.LayoutParams layoutParams = container.getDefaultLayoutParams();
        MRAIDController.Dimensions dimensions = new MRAIDController.Dimensions();
        dimensions.width = layoutParams.width;
        dimensions.height = layoutParams.height;
        dimensions.x = container.getLeft();
        dimensions.y = container.getTop();
        adProvider.setAdSize(dimensions);

        monitors.getScreenEventsMonitor().registerListener(screenEventListener);
    }

    /**
     * Sets whether the ad is viewable and notifies the state machine when this changes.
     *
     * @param isViewable true if the ad is viewable
     */
    public void setViewable(boolean isViewable) {
        // Only a real change raises an event. From NORMAL, hiding pauses both the provider and the
        // subclass, and showing resumes both.
        if (viewable == isViewable) {
            // Nothing to do here, the state is the same as requested.
            return;
        }

        this.viewable = isViewable;
        if (isViewable) {
            adFSM.processEvent(AdEvent.VIEWABLE_ON);
        } else {
            adFSM.processEvent(AdEvent.VIEWABLE_OFF);
        }
    }

    /**
     * Adds the view in the invisible dummy layout
     * that is used when bridge calls need to be made by 3rd party SDKs, but the
     * View doesn't have a parent yet.
     */
    @Override
    public void addViewToDummyLayout(View view) {

        // Search for the dummy layout
        View dummyLayout = container.findViewById(99887766);
        if (dummyLayout == null) {
            LOGGER.d("Created dummy layout.");
            // Create the dummy layout instead.
            RelativeLayout tempLayout = new RelativeLayout(container.getContext());
            // Invisible but still attached, so views added to it get a parent without showing on
            // screen.
            tempLayout.setVisibility(View.INVISIBLE);
            // Set the ID on this dummy layout, so that we can retrieve it later.
            tempLayout.setId(99887766);
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            container.addView(tempLayout, layoutParams);
            dummyLayout = tempLayout;
        }

        // Add our View to the dummy layout.
        ((RelativeLayout) dummyLayout).addView(view);
        LOGGER.d("Added view to dummy layout.");
    }

    @Override
    public void removeViewFromDummyLayout(View view) {
        // If no dummy layout was ever created, nothing is removed and the call only logs.
        View dummyLayout = container.findViewById(99887766);
        LOGGER.d("Trying to remove view from dummy layout.");
        if (dummyLayout != null) {
            ((RelativeLayout) dummyLayout).removeView(view);
            LOGGER.d("Removed view from dummy layout.");
        }
    }
}
