package com.garvevo.mobilesdk.publisher.vast.controller;

import android.content.Context;
import android.media.MediaPlayer;
import android.view.View;

import com.garvevo.mobilesdk.publisher.bridge.controllers.Controller;
import com.garvevo.mobilesdk.publisher.log.SDKLogger;
import com.garvevo.mobilesdk.publisher.monitors.DeviceMonitors;
import com.garvevo.mobilesdk.publisher.offlinetracking.OfflineEventsReporter;
import com.garvevo.mobilesdk.publisher.offlinetracking.OfflineTrackingService;
import com.garvevo.mobilesdk.publisher.persistence.PersistenceClient;
import com.garvevo.mobilesdk.publisher.statemachine.FiniteStateMachine;
import com.garvevo.mobilesdk.publisher.statemachine.FiniteStateMachineAction;
import com.garvevo.mobilesdk.publisher.statemachine.FiniteStateMachineListener;
import com.garvevo.mobilesdk.publisher.threading.RunOnMainThreadHandler;
import com.garvevo.mobilesdk.publisher.threading.SafeRunnable;
import com.garvevo.mobilesdk.publisher.utils.UserAgentProvider;
import com.garvevo.mobilesdk.publisher.vast.AdType;
import com.garvevo.mobilesdk.publisher.vast.BaseVideoConfiguration;
import com.garvevo.mobilesdk.publisher.vast.model.Ad;
import com.garvevo.mobilesdk.publisher.vast.model.AdGroup;
import com.garvevo.mobilesdk.publisher.vast.model.GarvevoExtension;
import com.garvevo.mobilesdk.publisher.vast.model.InLine;
import com.garvevo.mobilesdk.publisher.vast.model.VastResponse;
import com.garvevo.mobilesdk.publisher.vast.model.creatives.Linear;
import com.garvevo.mobilesdk.publisher.vast.model.creatives.MediaFile;
import com.garvevo.mobilesdk.publisher.vast.model.creatives.NonLinear;
import com.garvevo.mobilesdk.publisher.vast.model.creatives.NonLinearAds;
import com.garvevo.mobilesdk.publisher.vast.model.creatives.TrackingEventType;
import com.garvevo.mobilesdk.publisher.vast.player.AdPlayer;
import com.garvevo.mobilesdk.publisher.vast.player.ContentPlayer;
import com.garvevo.mobilesdk.publisher.vast.player.ContentPlayerListener;
import com.garvevo.mobilesdk.publisher.vast.player.IMediaPlayer;
import com.garvevo.mobilesdk.publisher.vast.player.VideoCacheCleaner;
import com.garvevo.mobilesdk.publisher.vast.provider.AdProvider;
import com.garvevo.mobilesdk.publisher.vast.provider.AdProviderFactory;
import com.garvevo.mobilesdk.publisher.vast.reporting.InvalidAdListener;
import com.garvevo.mobilesdk.publisher.vast.reporting.TrackingEventReporter;
import com.garvevo.mobilesdk.publisher.vast.reporting.VastErrorType;
import com.garvevo.mobilesdk.publisher.vast.reporting.VastReportingController;

import java.util.List;
import java.util.Map;

/**
 * Implements all necessary interfaces in order to control the {@link com.garvevo.mobilesdk.publisher.GarvevoVideoView} content playback and ad
 * playback.
 */
public class GarvevoVideoController implements MediaControllerListener {

    /** Logger used by this component */
    @SuppressWarnings("UnusedDeclaration")
    private static final SDKLogger LOGGER = SDKLogger.getInstance(GarvevoVideoController.class);

    /**
     * {@link android.os.Handler} implementation which can be used to execute {@link Runnable}s on the main thread.
     *
     * @see {@link com.garvevo.mobilesdk.publisher.threading.RunOnMainThreadHandler}
     */
    private RunOnMainThreadHandler uiThreadHandler;

    /** {@link com.garvevo.mobilesdk.publisher.GarvevoVideoView} delegate */
    private GarvevoVideoControllerCallback garvevoVideoViewDelegate;

    /** Implementation of the video player to be used for content video */
    private ContentPlayer contentPlayer;

    /**
     * Currently active {@link com.garvevo.mobilesdk.publisher.vast.player.IMediaPlayer}
     */
    private IMediaPlayer currentVideo;

    /** Implementation of the video player used to play ads */
    private AdPlayer adPlayer;

    /** {@link com.garvevo.mobilesdk.publisher.vast.provider.AdProvider} instance used to load and cache vast ad(s) */
    private AdProvider adProvider;

    /** URI to the content video to be played */
    private String contentVideoURI;

    /** Configuration object for the content player */
    private BaseVideoConfiguration configuration;

    /** {@link FiniteStateMachine} implementation used to control this controller */
    private FiniteStateMachine<GarvevoVideoControllerState, GarvevoVideoControllerEvent> stateMachine;

    /** Controller used for reporting ad events or errors */
    private VastReportingController reportingController;

    /** Device monitors wrapper class */
    private DeviceMonitors deviceMonitors;

    /** Simple enum used to describe the possible GarvevoVideoController states */
    private enum GarvevoVideoControllerState {
        NOT_CONFIGURED, IDLE, PLAYING_AD, PLAYING_CONTENT, PAUSED_AD, PAUSED_CONTENT, PREPARED, PRE_PLAYING, PROCESSING
    }

    /** Simple enum used to describe the possible GarvevoVideoController events */
    private enum GarvevoVideoControllerEvent {
        SET_CONFIGURATION, SET_VIDEO_URI, PLAY, PAUSE, STOP, ERROR, PLAYBACK_COMPLETE, PREPARE, PREROLL, MIDROLL, POSTROLL
    }

    /** Creates a new instance of the controller */
    public GarvevoVideoController(Context context, GarvevoVideoControllerCallback garvevoVideoViewDelegate, AdPlayer adPlayer,
                                 ContentPlayer contentPlayer) {
        this.garvevoVideoViewDelegate = garvevoVideoViewDelegate;
        this.adPlayer = adPlayer;
        this.contentPlayer = contentPlayer;

        uiThreadHandler = new RunOnMainThreadHandler(context.getMainLooper());

        UserAgentProvider.init(context);
        deviceMonitors = new DeviceMonitors(context);

        // The state machine is built before the players get their listeners, and uiThreadHandler
        // is created before either. Listeners and actions use both.
        initFSM();
        initPlayers(context);

        // persistence
        PersistenceClient.connect(context);
        OfflineEventsReporter.init(context);
        OfflineTrackingService offlineTrackingService = new OfflineTrackingService(deviceMonitors.getNetworkMonitor());

        reportingController = new VastReportingController(offlineTrackingService);
    }

    /** Creates all event listeners and configures the players */
    private void initPlayers(Context context) {
        contentPlayer.setContentPlayerListener(createContentVideoListener());
        currentVideo = contentPlayer;

        adPlayer.addAdClickListener(createAdClickListener());
        adPlayer.addVideoClickedListener(createAdVideoListener());
        adPlayer.addPodPlaybackListener(createAdPodPlaybackListener());
        adPlayer.addErrorListener(createErrorListener());
        adPlayer.addLinearAdPlaybackListener(createLinearListener());
        adPlayer.addPodPlaybackListener(new VideoCacheCleaner(context));
        adPlayer.addTrackingListener(createTrackingListener());
        adPlayer.addImpressionListener(createImpressionListener());
        // Errors found while an ad plays (media file, duration, size) go to the ad's error URLs too.
        adPlayer.addInvalidAdListener(createInvalidAdListener());
        // The ad player stays invisible until switchToAdPlayer shows it. currentVideo starts out
        // as the content player.
        adPlayer.setVisibility(View.INVISIBLE);
    }

    /** Inits the internal {@link FiniteStateMachine} state machine */
    private void initFSM() {
        // The rules are added only once. Calling this again keeps the existing machine and its
        // current state.
        if (stateMachine != null) { return; }

        // -- declare the state machine
        stateMachine = new FiniteStateMachine<GarvevoVideoControllerState, GarvevoVideoControllerEvent>(GarvevoVideoControllerState.NOT_CONFIGURED,
                GarvevoVideoControllerState.PROCESSING, "[ctr]");

        stateMachine.setCallback(new FiniteStateMachineListener<GarvevoVideoControllerState, GarvevoVideoControllerEvent>() {
            @Override
            public void onStateChanged(GarvevoVideoControllerState oldState,
                    GarvevoVideoControllerState newState, GarvevoVideoControllerEvent triggerEvent) {
                LOGGER.d("stateMachine.onStateChanged - from: " + oldState + " to: " + newState + (triggerEvent == null ? "" : " via: " + triggerEvent));
            }

            @Override
            public void onNoRuleForEvent(GarvevoVideoControllerState currentState,
                    GarvevoVideoControllerEvent triggerEvent, String reason) {
                LOGGER.d("stateMachine.onNoRuleForEvent - for: " + currentState + " when: " + triggerEvent);
            }

            @Override
            public void onActionFailed(GarvevoVideoControllerState oldState, GarvevoVideoControllerState targetState,
                    GarvevoVideoControllerEvent event, Throwable t) {
                LOGGER.d("stateMachine.onActionFailed - from: " + oldState + " to: " + targetState + " via: " + event);
            }
        });

        // -- define the rules
        stateMachine.addRule(GarvevoVideoControllerState.NOT_CONFIGURED, GarvevoVideoControllerEvent.SET_CONFIGURATION, GarvevoVideoControllerState.IDLE);
        stateMachine.addRule(GarvevoVideoControllerState.NOT_CONFIGURED, GarvevoVideoControllerEvent.SET_VIDEO_URI, GarvevoVideoControllerState.NOT_CONFIGURED,
            actionSetVideoURI);

        stateMachine.addRule(GarvevoVideoControllerState.IDLE, GarvevoVideoControllerEvent.PREPARE, GarvevoVideoControllerState.PREPARED, actionPrepare);
        // The order of the two actions matters. actionPrepare loads the ads first and reports
        // ASYNC. actionPrePlay comes after it, so its hasLinearAd(PRE_ROLL) check runs against the
        // fetched ads.
        stateMachine.addRule(GarvevoVideoControllerState.IDLE, GarvevoVideoControllerEvent.PLAY, GarvevoVideoControllerState.PRE_PLAYING, actionPrepare,
            actionPrePlay);
        stateMachine.addRule(GarvevoVideoControllerState.IDLE, GarvevoVideoControllerEvent.SET_VIDEO_URI, GarvevoVideoControllerState.IDLE, actionSetVideoURI);

        // -- PREPARED
        stateMachine.addRule(GarvevoVideoControllerState.PREPARED, GarvevoVideoControllerEvent.PLAY, GarvevoVideoControllerState.PRE_PLAYING, actionPrePlay);
        // A failed ad load in actionPrepare hands over ERROR with PREPARED. This rule sends that
        // ERROR down the same path as PLAY, so actionPrePlay still chooses between preroll and
        // content and the controller does not stay in PREPARED with no ads.
        stateMachine.addRule(GarvevoVideoControllerState.PREPARED, GarvevoVideoControllerEvent.ERROR, GarvevoVideoControllerState.PRE_PLAYING, actionPrePlay);

        // -- PRE_PLAYING rules
        stateMachine.addRule(GarvevoVideoControllerState.PRE_PLAYING, GarvevoVideoControllerEvent.PLAY, GarvevoVideoControllerState.PLAYING_CONTENT, actionPlayContent);
        stateMachine.addRule(GarvevoVideoControllerState.PRE_PLAYING, GarvevoVideoControllerEvent.PREROLL, GarvevoVideoControllerState.PLAYING_AD, actionPlayPreroll);

        // -- PLAYING_AD rules
        stateMachine.addRule(GarvevoVideoControllerState.PLAYING_AD, GarvevoVideoControllerEvent.PLAYBACK_COMPLETE, GarvevoVideoControllerState.PLAYING_CONTENT,
                actionAdFinished, actionNotifyAdConsumed);
        stateMachine.addRule(GarvevoVideoControllerState.PLAYING_AD, GarvevoVideoControllerEvent.PAUSE, GarvevoVideoControllerState.PAUSED_AD, actionPauseAd);

        // An ad error takes the same exit as a finished pod: content resumes, or after a postroll
        // the machine completes to IDLE. An ad failure therefore never ends playback of the
        // content itself.
        stateMachine.addRule(GarvevoVideoControllerState.PLAYING_AD, GarvevoVideoControllerEvent.ERROR, GarvevoVideoControllerState.PLAYING_CONTENT,
                actionAdFinished, actionNotifyAdConsumed);
        // Stopping during an ad stops both players, because content was only paused while the ad
        // ran.
        stateMachine.addRule(GarvevoVideoControllerState.PLAYING_AD, GarvevoVideoControllerEvent.STOP, GarvevoVideoControllerState.IDLE, actionStopAdPlayer,
            actionStopContentPlayer);

        // -- PLAYING_CONTENT rules
        stateMachine.addRule(GarvevoVideoControllerState.PLAYING_CONTENT, GarvevoVideoControllerEvent.PLAYBACK_COMPLETE, GarvevoVideoControllerState.IDLE);
        stateMachine.addRule(GarvevoVideoControllerState.PLAYING_CONTENT, GarvevoVideoControllerEvent.PAUSE, GarvevoVideoControllerState.PAUSED_CONTENT, actionPauseContentPlayer);
        stateMachine.addRule(GarvevoVideoControllerState.PLAYING_CONTENT, GarvevoVideoControllerEvent.STOP, GarvevoVideoControllerState.IDLE, actionStopContentPlayer);
        stateMachine.addRule(GarvevoVideoControllerState.PLAYING_CONTENT, GarvevoVideoControllerEvent.MIDROLL, GarvevoVideoControllerState.PLAYING_AD,
                actionPauseContentPlayer, actionPlayMidroll);
        stateMachine.addRule(GarvevoVideoControllerState.PLAYING_CONTENT, GarvevoVideoControllerEvent.POSTROLL, GarvevoVideoControllerState.PLAYING_AD,
                actionPauseContentPlayer, actionPlayPostroll);

        // A content error stops content playback and returns to IDLE. switchToContent(false) also
        // stops and hides the ad player without restarting content.
        stateMachine.addRule(GarvevoVideoControllerState.PLAYING_CONTENT, GarvevoVideoControllerEvent.ERROR, GarvevoVideoControllerState.IDLE, errorRunnable,
            actionStopContentPlayer);

        // -- PAUSED_CONTENT
        stateMachine.addRule(GarvevoVideoControllerState.PAUSED_CONTENT, GarvevoVideoControllerEvent.PLAY, GarvevoVideoControllerState.PLAYING_CONTENT, actionPlayContent);
        stateMachine.addRule(GarvevoVideoControllerState.PAUSED_CONTENT, GarvevoVideoControllerEvent.STOP, GarvevoVideoControllerState.IDLE, actionStopContentPlayer);

        // -- PAUSED_AD
        stateMachine.addRule(GarvevoVideoControllerState.PAUSED_AD, GarvevoVideoControllerEvent.PLAY,
                GarvevoVideoControllerState.PLAYING_AD, startAdPlayerRunnable);
        stateMachine.addRule(GarvevoVideoControllerState.PAUSED_AD, GarvevoVideoControllerEvent.STOP,
                GarvevoVideoControllerState.IDLE, actionStopAdPlayer, actionStopContentPlayer);
    }

    /**
     * Specialization of {@link com.garvevo.mobilesdk.publisher.threading.SafeRunnable} which processes the {@link
     * GarvevoVideoControllerEvent#ERROR} event.
     */
    private abstract class ErrorHandlingSafeRunnable extends SafeRunnable {

        @Override
        public void onException(Exception e) {
            LOGGER.e("Error in controller.", e);
            stateMachine.processEvent(GarvevoVideoControllerEvent.ERROR);
        }
    }

    /**
     * Finite state machine action implementation which is executed in sync when state machine transitions to the {@link
     * GarvevoVideoControllerState#IDLE} state due to an {@link GarvevoVideoControllerEvent#ERROR}
     * event.
     *
     * Fall back to content player and stop advertising.
     */
    private FiniteStateMachineAction<GarvevoVideoControllerState, GarvevoVideoControllerEvent> errorRunnable = new FiniteStateMachineAction<GarvevoVideoControllerState, GarvevoVideoControllerEvent>() {
        public ActionType doAction(ActionCallback<GarvevoVideoControllerState, GarvevoVideoControllerEvent> callback){

            switchToContent(false);

            return ActionType.SYNC;
        }
    };

    /**
     * Finite state machine action implementation which is executed in sync when state machine transitions to the {@link
     * GarvevoVideoControllerState#NOT_CONFIGURED} state due to an {@link GarvevoVideoControllerEvent#SET_VIDEO_URI}
     * event.
     */
    private FiniteStateMachineAction<GarvevoVideoControllerState, GarvevoVideoControllerEvent> actionSetVideoURI = new FiniteStateMachineAction<GarvevoVideoControllerState, GarvevoVideoControllerEvent>() {
        @Override
        public ActionType doAction(ActionCallback<GarvevoVideoControllerState, GarvevoVideoControllerEvent> callback) {
            // adProvider is null until this action has run once. PREPARE and PLAY from IDLE call
            // adProvider.loadAds, and the content listener calls hasLinearAd, so setVideoURI must
            // come before prepareAds or play. Each call replaces the provider with a fresh one and
            // registers a new invalid-ad listener on it.
            contentPlayer.setVideoURI(contentVideoURI);

            // instantiates the ad provider used for playback
            adProvider = AdProviderFactory.forPlayback(adPlayer.getContext(), deviceMonitors);
            adProvider.addInvalidAdListener(createInvalidAdListener());

            return ActionType.SYNC;
        }

    };

    private FiniteStateMachineAction<GarvevoVideoControllerState, GarvevoVideoControllerEvent> actionPrePlay = new FiniteStateMachineAction<GarvevoVideoControllerState, GarvevoVideoControllerEvent>() {
        @Override
        public ActionType doAction(ActionCallback<GarvevoVideoControllerState, GarvevoVideoControllerEvent> callback) {
            // The branch is picked by the follow-up event, not by this rule's target state. From
            // PRE_PLAYING, PREROLL leads to PLAYING_AD via actionPlayPreroll, and PLAY leads to
            // PLAYING_CONTENT via actionPlayContent. BREAK is returned because the follow-up event
            // carries the transition on.
            if (adProvider.hasLinearAd(AdType.PRE_ROLL)) {
                LOGGER.d("Has PREROLL");
                callback.notifyActionFinishedWithNewEvent(GarvevoVideoControllerEvent.PREROLL, GarvevoVideoControllerState.PRE_PLAYING);
            } else {
                LOGGER.d("No PREROLL");
                callback.notifyActionFinishedWithNewEvent(GarvevoVideoControllerEvent.PLAY, GarvevoVideoControllerState.PRE_PLAYING);
            }
            return ActionType.BREAK;
        }
    };

    /**
     * Finite state machine action implementation which is executed in async when state machine transitions to the {@link
     * GarvevoVideoControllerState#PREPARED} state due to a {@link GarvevoVideoControllerEvent#PREPARE}
     * event.
     *
     * This action is responsible for loading and caching ad(s) from the server (using the {@link AdProvider}).
     */
    private FiniteStateMachineAction<GarvevoVideoControllerState, GarvevoVideoControllerEvent> actionPrepare = new FiniteStateMachineAction<GarvevoVideoControllerState, GarvevoVideoControllerEvent>() {
        @Override
        public ActionType doAction(final ActionCallback<GarvevoVideoControllerState, GarvevoVideoControllerEvent> callback) {
            // -- inform the provider that loading / refreshing has finished when it completes its work
            adProvider.loadAds(configuration, new AdProvider.VastAdProviderCallback() {

                @Override
                public void onError(Exception e) {
                    LOGGER.e("Failed to load ads.", e);
                    // The delegate is told onPrepared even when loading fails, so the view is not
                    // left waiting for ads.
                    garvevoVideoViewDelegate.onPrepared();
                    callback.notifyActionFinishedWithNewEvent(GarvevoVideoControllerEvent.ERROR, GarvevoVideoControllerState.PREPARED);
                }

				@Override
                public void onAdsFetched() {
                    contentPlayer.setNonLinearAds(adProvider.getNonLinearAds());

                    // The midroll start time comes only from the first MID_ROLL ad's
                    // GarvevoExtension. If that ad has no extension, -1 is passed instead.
                    if (adProvider.hasLinearAd(AdType.MID_ROLL)) {
                        List<Ad> midrolls = adProvider.getAllAds(AdType.MID_ROLL);
                        InLine inLine = midrolls.get(0).getInLine();
                        GarvevoExtension extension=inLine.getGarvevoExtension();
                        contentPlayer.setMidrollStartTime(extension==null?-1:extension.getMidRollStartTime());
                    }
                    // In the success path the machine is released before the delegate hears
                    // onPrepared. In the error path the order is the other way round.
                    callback.notifyActionFinished();
                    garvevoVideoViewDelegate.onPrepared();
                }

            });

            return ActionType.ASYNC;
        }
    };

    /**
     * Finite state machine action implementation which is executed in sync when state machine transitions to the {@link
     * GarvevoVideoControllerState#PLAYING_CONTENT} state due to a {@link GarvevoVideoControllerEvent#PLAYBACK_COMPLETE}
     * event.
     */
    private FiniteStateMachineAction<GarvevoVideoControllerState, GarvevoVideoControllerEvent> actionAdFinished = new FiniteStateMachineAction<GarvevoVideoControllerState, GarvevoVideoControllerEvent>() {
        @Override
        public ActionType doAction(ActionCallback<GarvevoVideoControllerState, GarvevoVideoControllerEvent> callback) {
            // show content player only if the last ad was not POST_ROLL
            boolean wasLastAdPlayed = (AdType.POST_ROLL.equals(adPlayer.getLastRunningAdType()));

            // After a POST_ROLL pod, content is shown but not restarted. PLAYBACK_COMPLETE is then
            // handed over from PLAYING_CONTENT, which ends in IDLE. After any other ad type,
            // content is shown and resumed and the machine stays in PLAYING_CONTENT.
            if (wasLastAdPlayed) {
                switchToContent(false);
                LOGGER.v("The last ad was finished. Will not switch to content player.");
                callback.notifyActionFinishedWithNewEvent(GarvevoVideoControllerEvent.PLAYBACK_COMPLETE, GarvevoVideoControllerState.PLAYING_CONTENT);
                return ActionType.BREAK;
            } else {
                switchToContent(true);
                LOGGER.v("Ad was finished, will switch to content player.");
            }

            return ActionType.SYNC;
        }
    };

    /**
     * Finite state machine action implementation which is executed in sync when state machine transitions to the {@link
     * GarvevoVideoControllerState#PLAYING_CONTENT} state due to a {@link GarvevoVideoControllerEvent#PLAYBACK_COMPLETE}
     * event.
     */
    private FiniteStateMachineAction<GarvevoVideoControllerState, GarvevoVideoControllerEvent> actionNotifyAdConsumed = new FiniteStateMachineAction<GarvevoVideoControllerState, GarvevoVideoControllerEvent>() {
        @Override
        protected ActionType doAction(ActionCallback<GarvevoVideoControllerState, GarvevoVideoControllerEvent> callback) {

            return ActionType.SYNC;
        }
    };

    private void playAds(final AdType adsType, final AdGroup group, final List<Ad> sequenceAds, final List<Ad> buffetAds) {
        // Priority is a group first, then a non-empty sequence list with the buffet ads as a
        // second list, and otherwise the buffet ads alone. In the group case the group's buffet
        // ads are passed as the list argument, but switchToAdPlayer uses the group itself.
        if (group != null) {
            // default case where we have an group -> play the group as buffet ad
            switchToAdPlayer(adsType, group, group.getBuffetAds(), null);
        } else if (sequenceAds != null && !sequenceAds.isEmpty()) {
            // if we have sequence ads we should play them as to sequence, if they exist
            switchToAdPlayer(adsType, null, sequenceAds, buffetAds);
        } else {
            // play the buffet ads as no sequence ads were defined
            switchToAdPlayer(adsType, null, buffetAds, null);
        }
    }

    /**
     * Switches to the content player.
     *
     * @param playContent boolean specifying if the content player should be started automatically or not.
     */
    private void switchToContent(final boolean playContent) {

        // This always goes through post, even on the main thread, so it runs after the current
        // state machine step has finished. The ad player is stopped before it is hidden, and
        // currentVideo points at content before content is shown or played.
        uiThreadHandler.post(new SafeRunnable() {

            @Override
            public void safeRun() {
                adPlayer.stop();
                adPlayer.hide();
                currentVideo = contentPlayer;

                contentPlayer.show();

                if (playContent) {
                    contentPlayer.play();
                }

            }
        });
    }

    /**
     * Switches to the ad player and starts preparation of the next ads group or ad which should be played
     *
     * @param adsType the {@link AdType} of the ads which will be played
     */
    private void switchToAdPlayer(final AdType adsType, final AdGroup group, final List<Ad> sequenceAds, final List<Ad> buffetAds) {
        // Content is paused and hidden before the ads are handed over, so only one player is
        // visible at a time. A non-null group takes precedence, and sequenceAds and buffetAds are
        // ignored in that case. currentVideo switches to the ad player only after play has been
        // called.
        uiThreadHandler.post(new SafeRunnable() {

            @Override
            public void safeRun() {
                contentPlayer.pause();
                contentPlayer.hide();

                if (group != null) {
                    adPlayer.setAdGroup(adsType, group);
                } else {
                    adPlayer.setAds(adsType, sequenceAds, buffetAds);
                }

                adPlayer.show();
                adPlayer.play();

                currentVideo = adPlayer;
            }
        });
    }

    /**
     * Finite state machine action implementation which is executed in sync when state machine transitions to the {@link
     * GarvevoVideoControllerState#PLAYING_AD} state due to a {@link GarvevoVideoControllerEvent#POSTROLL}
     * event.
     */
    private FiniteStateMachineAction<GarvevoVideoControllerState, GarvevoVideoControllerEvent> actionPlayPostroll = new FiniteStateMachineAction<GarvevoVideoControllerState, GarvevoVideoControllerEvent>() {
        @Override
        public ActionType doAction(ActionCallback<GarvevoVideoControllerState, GarvevoVideoControllerEvent> callback) {
            // The getAndRemove calls take these ads out of the provider. A POST_ROLL group,
            // sequence or buffet list is handed over only once.
            playAds(AdType.POST_ROLL, adProvider.getAndRemoveAdGroupForAdType(AdType.POST_ROLL),
                adProvider.getAndRemoveSequenceAds(AdType.POST_ROLL),
                adProvider.getAndRemoveBuffetAds(AdType.POST_ROLL));
            return ActionType.SYNC;
        }
    };

    /**
     * Finite state machine action implementation which is executed in sync when state machine transitions to the {@link
     * GarvevoVideoControllerState#PLAYING_AD} state due to a {@link GarvevoVideoControllerEvent#MIDROLL}
     * event.
     */
    private FiniteStateMachineAction<GarvevoVideoControllerState, GarvevoVideoControllerEvent> actionPlayMidroll = new FiniteStateMachineAction<GarvevoVideoControllerState, GarvevoVideoControllerEvent>() {
        @Override
        public ActionType doAction(ActionCallback<GarvevoVideoControllerState, GarvevoVideoControllerEvent> callback) {
            // The getAndRemove calls take these ads out of the provider. Each MIDROLL event plays
            // whatever MID_ROLL ads are left at that moment.
            playAds(AdType.MID_ROLL, adProvider.getAndRemoveAdGroupForAdType(AdType.MID_ROLL),
                    adProvider.getAndRemoveSequenceAds(AdType.MID_ROLL),
                    adProvider.getAndRemoveBuffetAds(AdType.MID_ROLL));
            return ActionType.SYNC;
        }
    };

    /**
     * Finite state machine action implementation which is executed in sync when state machine transitions to the {@link
     * GarvevoVideoControllerState#PLAYING_AD} state due to a {@link GarvevoVideoControllerEvent#PREROLL}
     * event.
     */
    private FiniteStateMachineAction<GarvevoVideoControllerState, GarvevoVideoControllerEvent> actionPlayPreroll = new FiniteStateMachineAction<GarvevoVideoControllerState, GarvevoVideoControllerEvent>() {
        @Override
        public ActionType doAction(final ActionCallback<GarvevoVideoControllerState, GarvevoVideoControllerEvent> callback) {
            // The getAndRemove calls take these ads out of the provider. The PRE_ROLL ads are
            // consumed on this first play.
            playAds(AdType.PRE_ROLL, adProvider.getAndRemoveAdGroupForAdType(AdType.PRE_ROLL),
                adProvider.getAndRemoveSequenceAds(AdType.PRE_ROLL),
                adProvider.getAndRemoveBuffetAds(AdType.PRE_ROLL));
            return ActionType.SYNC;
        }
    };

    /**
     * Finite state machine action implementation which is executed in async when state machine transitions to the {@link
     * GarvevoVideoControllerState#PLAYING_CONTENT} state due to a {@link GarvevoVideoControllerEvent#PLAY}
     * event.
     */
    private FiniteStateMachineAction<GarvevoVideoControllerState, GarvevoVideoControllerEvent> actionPlayContent = new FiniteStateMachineAction<GarvevoVideoControllerState, GarvevoVideoControllerEvent>() {
        @Override
        public ActionType doAction(final ActionCallback<GarvevoVideoControllerState, GarvevoVideoControllerEvent> callback) {
            // If runOnMainThread reports a thread change, ASYNC is returned and the state machine
            // waits for notifyActionFinished from the posted runnable. Otherwise SYNC is returned
            // and the transition completes at once.
            boolean wasThreadChanged = uiThreadHandler.runOnMainThread(new SafeRunnable() {

                @Override
                public void safeRun() {
                    contentPlayer.play();

                    callback.notifyActionFinished();
                }
            });

            return wasThreadChanged ? ActionType.ASYNC : ActionType.SYNC;
        }
    };

    /** Creates a {@link com.garvevo.mobilesdk.publisher.threading.SafeRunnable} which starts the ad player */
    private FiniteStateMachineAction<GarvevoVideoControllerState, GarvevoVideoControllerEvent> startAdPlayerRunnable = new FiniteStateMachineAction<GarvevoVideoControllerState, GarvevoVideoControllerEvent>() {
        @Override
        public ActionType doAction(final ActionCallback<GarvevoVideoControllerState, GarvevoVideoControllerEvent> callback) {
            boolean wasThreadChanged = uiThreadHandler.runOnMainThread(new SafeRunnable() {

                @Override
                public void safeRun() {
                    adPlayer.play();
                    callback.notifyActionFinished();
                }

            });

            return wasThreadChanged ? ActionType.ASYNC : ActionType.SYNC;
        }
    };

    /**
     * Finite state machine action implementation which is executed in async when state machine transitions to the {@link
     * GarvevoVideoControllerState#PAUSED_CONTENT} state due to a {@link GarvevoVideoControllerEvent#PAUSE}
     * event.
     */
    private FiniteStateMachineAction<GarvevoVideoControllerState, GarvevoVideoControllerEvent> actionPauseContentPlayer = new FiniteStateMachineAction<GarvevoVideoControllerState, GarvevoVideoControllerEvent>() {
        @Override
        public ActionType doAction(final ActionCallback<GarvevoVideoControllerState, GarvevoVideoControllerEvent> callback) {
            boolean wasThreadChanged = uiThreadHandler.runOnMainThread(new SafeRunnable() {

                @Override
                public void safeRun() {
                    contentPlayer.pause();

                    callback.notifyActionFinished();
                }

            });

            return wasThreadChanged ? ActionType.ASYNC : ActionType.SYNC;
        }
    };

    /**
     * Finite state machine action implementation which is executed in async when state machine transitions to the {@link
     * GarvevoVideoControllerState#PAUSED_AD} state due to a {@link GarvevoVideoControllerEvent#PAUSE}
     * event.
     */
    private FiniteStateMachineAction<GarvevoVideoControllerState, GarvevoVideoControllerEvent> actionPauseAd = new FiniteStateMachineAction<GarvevoVideoControllerState, GarvevoVideoControllerEvent>() {
        @Override
        public ActionType doAction(final ActionCallback<GarvevoVideoControllerState, GarvevoVideoControllerEvent> callback) {
            boolean wasThreadChanged = uiThreadHandler.runOnMainThread(new SafeRunnable() {

                @Override
                public void safeRun() {
                    adPlayer.pause();
                    callback.notifyActionFinished();
                }
            });

            return wasThreadChanged ? ActionType.ASYNC : ActionType.SYNC;
        }
    };

    /**
     * Finite state machine action implementation which is executed in async when state machine transitions to the {@link
     * GarvevoVideoControllerState#IDLE} state due to a {@link GarvevoVideoControllerEvent#STOP}
     * event.
     */
    private FiniteStateMachineAction<GarvevoVideoControllerState, GarvevoVideoControllerEvent> actionStopAdPlayer = new FiniteStateMachineAction<GarvevoVideoControllerState, GarvevoVideoControllerEvent>() {
        @Override
        public ActionType doAction(final ActionCallback<GarvevoVideoControllerState, GarvevoVideoControllerEvent> callback) {
            // The ad player is stopped here, and switchToContent is then queued to show the
            // content player without playing it.
            boolean wasThreadChanged = uiThreadHandler.runOnMainThread(new SafeRunnable() {

                @Override
                public void safeRun() {
                    adPlayer.stop();
                    switchToContent(false);
                    callback.notifyActionFinished();
                }

            });

            return wasThreadChanged ? ActionType.ASYNC : ActionType.SYNC;
        }
    };

    /**
     * Finite state machine action implementation which is executed in async when state machine transitions to the {@link
     * GarvevoVideoControllerState#IDLE} state due to a {@link GarvevoVideoControllerEvent#STOP}
     * event.
     */
    private FiniteStateMachineAction<GarvevoVideoControllerState, GarvevoVideoControllerEvent> actionStopContentPlayer = new FiniteStateMachineAction<GarvevoVideoControllerState, GarvevoVideoControllerEvent>() {
        @Override
        public ActionType doAction(final ActionCallback<GarvevoVideoControllerState, GarvevoVideoControllerEvent> callback) {
            boolean wasThreadChanged = uiThreadHandler.runOnMainThread(new SafeRunnable() {

                @Override
                public void safeRun() {
                    contentPlayer.stop();
                    callback.notifyActionFinished();
                }

            });

            return wasThreadChanged ? ActionType.ASYNC : ActionType.SYNC;
        }
    };

    /**
     * Creates the {@link com.garvevo.mobilesdk.publisher.vast.player.AdPlayer.VideoClickedListener} instance used to listen to different video playback state
     * updates
     */
    private AdPlayer.VideoClickedListener createAdVideoListener() {
        return new AdPlayer.VideoClickedListener() {

            @Override
            public void onVideoClicked(String landingPageUrl) {
                garvevoVideoViewDelegate.launchBrowser(landingPageUrl);
            }

            @Override
            public void onLandingPage(String landingPageUrl) {
                garvevoVideoViewDelegate.launchBrowser(landingPageUrl);
            }
        };
    }

    /**
     * Creates a {@link com.garvevo.mobilesdk.publisher.vast.player.AdPlayer.AdPodPlaybackListener} which can be used to listen to different ad pod updates.
     */
    private AdPlayer.AdPodPlaybackListener createAdPodPlaybackListener() {
        return new AdPlayer.AdPodPlaybackListener() {

            @Override
            public void onAdPodStarted(AdType type, AdGroup group, int podLength) {
            	garvevoVideoViewDelegate.onAdPodStarted(type, podLength);
            }

            @Override
            public void onAdPodProgress(AdType adType, AdGroup pod, int currentAd, int podLength) {
            	garvevoVideoViewDelegate.onAdPodProgress(adType, currentAd, podLength);
            }

            @Override
            public void onAdPodStopped(AdType type, AdGroup pod) {
                LOGGER.d("PLAYBACK_COMPLETE onAdPodStopped");
                // The state machine sees PLAYBACK_COMPLETE before the delegate is told the pod
                // stopped. From PLAYING_AD this runs actionAdFinished.
                stateMachine.processEvent(GarvevoVideoControllerEvent.PLAYBACK_COMPLETE);
                garvevoVideoViewDelegate.onAdPodStopped(type);
            }
        };
    }

    /**
     * Creates an {@link com.garvevo.mobilesdk.publisher.vast.player.AdPlayer.ErrorListener} implementation which posts an {@link
     * GarvevoVideoControllerEvent#ERROR} to the {@link FiniteStateMachine} instance
     */
    private AdPlayer.ErrorListener createErrorListener() {
        return new AdPlayer.ErrorListener() {

            @Override
            public void onError(Exception e) {
                // This guard lets errors reported before initFSM has run be logged without
                // touching the machine.
                if (stateMachine != null) {
                    stateMachine.processEvent(GarvevoVideoControllerEvent.ERROR);
                }
                LOGGER.e("Ad playback encountered an error.", e);
            }
        };
    }

    /** Creates a {@link com.garvevo.mobilesdk.publisher.vast.player.AdPlayer.LinearAdPlaybackListener} instance */
    private AdPlayer.LinearAdPlaybackListener createLinearListener() {
        return new AdPlayer.LinearAdPlaybackListener() {

            @Override
            public void onLinearAdSkipped(AdType adType) {
                garvevoVideoViewDelegate.onLinearSkipped(adType);
            }

            @Override
            public void onLinearAdStarted(AdType adsType, Ad currentAd) {
                garvevoVideoViewDelegate.onAdStarted(currentAd, adsType);
            }

            @Override
            public void onLinearAdStopped(AdType adType) {
                garvevoVideoViewDelegate.onAdStopped(adType);
            }

            @Override
            public void onLinearAdError(AdType adType) {
                garvevoVideoViewDelegate.onAdError(adType);
            }

            @Override
            public void onElapsedTimeChanged(AdType type, int currentVideoPosition, int duration) {
                garvevoVideoViewDelegate.onAdProgressChanged(type, currentVideoPosition, duration);
            }
        };
    }

    /**
     * Creates a {@link ContentPlayerListener} implementation which listens to different play back state updates of the
     * content player
     */
    private ContentPlayerListener createContentVideoListener() {
        return new ContentPlayerListener() {

            @Override
            public void onError(Exception e) {
                LOGGER.e("Content player stopped with error.", e);
                if (stateMachine != null) {
                    stateMachine.processEvent(GarvevoVideoControllerEvent.ERROR);
                }
            }

            @Override
            public void onPlaybackChanged(boolean isPlaying) {
            }

            @Override
            public void onOverlayClicked(Ad ad) {
                // This expects the first creative of the ad to be a NonLinearAds with at least one
                // NonLinear. Any other shape throws here before the browser is launched.
                NonLinearAds nonLinearAds = (NonLinearAds) ad.getInLine().getCreatives().get(0);
                NonLinear nonLinear = nonLinearAds.getNonLinears().get(0);
                String clickThrough = nonLinear.getNonLinearClickThrough();
                garvevoVideoViewDelegate.launchBrowser(clickThrough);
            }

            @Override
            public void onOverlayFailed(Ad ad) {
            }

            @Override
            public void onVideoFinished(boolean stoppedByUser) {
            	// If the user stopped the video, no event is sent and stop() drives the machine
            	// instead. A natural end either starts the postroll or sends PLAYBACK_COMPLETE,
            	// which leads from PLAYING_CONTENT to IDLE.
            	if(!stoppedByUser){
	                if (adProvider.hasLinearAd(AdType.POST_ROLL)) {
	                    LOGGER.d("Has POSTROLL");
	                    stateMachine.processEvent(GarvevoVideoControllerEvent.POSTROLL);
	                } else {
	                    stateMachine.processEvent(GarvevoVideoControllerEvent.PLAYBACK_COMPLETE);
	                    LOGGER.d("No POSTROLL");
	                }
            	}
            }

            @Override
            public void onMidrollStartTimeReached() {
                // MIDROLL is only sent while the provider still reports a mid-roll linear ad.
                // Otherwise content simply keeps playing.
                if (adProvider.hasLinearAd(AdType.MID_ROLL)) {
                    LOGGER.d("Has MIDROLL");
                    stateMachine.processEvent(GarvevoVideoControllerEvent.MIDROLL);

                } else {
                    LOGGER.d("No MIDROLL");
                }
            }
        };
    }

    private AdPlayer.TrackingListener createTrackingListener() {

        return new AdPlayer.TrackingListener() {
            @Override
            public void onTrackingEvent(Ad ad, Linear linear, MediaFile mediaFile,
                    Integer currentPosition,
                    Map<TrackingEventReporter.TrackingEventParams, Object> customParams, TrackingEventType trackingEventType) {

                reportingController.reportTrackingEvent(ad, linear, mediaFile, currentPosition, customParams, trackingEventType);
            }
        };
    }

    private AdPlayer.ImpressionListener createImpressionListener() {
        return new AdPlayer.ImpressionListener() {

            @Override
            public void onImpressionEvent(Ad ad, int currentPosition, MediaFile mediaFile) {
                reportingController.reportImpression(ad, currentPosition, mediaFile);
            }
        };
    }

    private InvalidAdListener createInvalidAdListener() {
        return new InvalidAdListener() {

            @Override
            public void onInvalidAd(VastResponse vastResponse, VastErrorType errorType) {
                reportingController.reportError(vastResponse, errorType);
            }

            @Override
            public void onInvalidAd(InLine inline, VastErrorType errorType) {
                reportingController.reportError(inline, errorType);
            }

            @Override
            public void onInvalidAd(InLine inline, VastErrorType errorType, Integer currentPosition,
                    MediaFile mediaFile) {
                reportingController.reportError(inline, errorType, currentPosition, mediaFile);
            }
        };
    };

    private AdPlayer.AdClickListener createAdClickListener() {
        return new AdPlayer.AdClickListener() {

            @Override
            public void onAdClicked(Ad ad, Integer currentPosition, MediaFile mediaFile) {
                reportingController.reportClick(ad, currentPosition, mediaFile);
            }
        };
    }

    /**
     * Sets the video URI for the content player
     *
     * @param videoURI the URI string to the video which will be played
     */
    public void setVideoURI(final String videoURI) {
        // The field is stored before the event because actionSetVideoURI reads contentVideoURI.
        // SET_VIDEO_URI only has rules in NOT_CONFIGURED and IDLE. In any other state the URI is
        // stored but not passed to the content player.
        this.contentVideoURI = videoURI;
        stateMachine.processEvent(GarvevoVideoControllerEvent.SET_VIDEO_URI);
    }

    /** Triggers an {@link GarvevoVideoControllerEvent#PLAY} event on the {@link FiniteStateMachine} */
    @Override
    public void play() {
        stateMachine.processEvent(GarvevoVideoControllerEvent.PLAY);
    }

    /** Triggers an {@link GarvevoVideoControllerEvent#PAUSE} event on the {@link FiniteStateMachine} */
    @Override
    public void pause() {
        stateMachine.processEvent(GarvevoVideoControllerEvent.PAUSE);
    }

    /** Triggers an {@link GarvevoVideoControllerEvent#PREPARE} event on the {@link FiniteStateMachine} */
    public void prepareAds() {
        stateMachine.processEvent(GarvevoVideoControllerEvent.PREPARE);
    }

    /** Triggers an {@link GarvevoVideoControllerEvent#STOP} event on the {@link FiniteStateMachine} */
    @Override
    public void stop() {
        stateMachine.processEvent(GarvevoVideoControllerEvent.STOP);
    }

    /** Triggers an {@link GarvevoVideoControllerEvent#SET_CONFIGURATION} event on the {@link FiniteStateMachine} */
    public void setVideoConfiguration(final BaseVideoConfiguration videoFormat) {
        // The field is stored before the event because actionPrepare passes configuration to
        // loadAds. SET_CONFIGURATION only has a rule from NOT_CONFIGURED. A later call still
        // overwrites the field, and the next PREPARE or PLAY from IDLE uses the new value.
        configuration = videoFormat;
        stateMachine.processEvent(GarvevoVideoControllerEvent.SET_CONFIGURATION);
    }

    /**
     * Sets the {@link android.media.MediaPlayer.OnPreparedListener} for the {@link com.garvevo.mobilesdk.publisher.vast.player.ContentPlayer} instance
     *
     * @param onPreparedListener the {@link android.media.MediaPlayer.OnPreparedListener} instance which should be set
     */
    public void setOnPreparedListener(final MediaPlayer.OnPreparedListener onPreparedListener) {
        contentPlayer.setOnPreparedListener(onPreparedListener);
    }

    /**
     * Sets the {@link android.media.MediaPlayer.OnCompletionListener} for the {@link com.garvevo.mobilesdk.publisher.vast.player.ContentPlayer} instance
     *
     * @param onCompletionListener the {@link android.media.MediaPlayer.OnCompletionListener} instance which should be set
     */
    public void setOnCompletionListener(final MediaPlayer.OnCompletionListener onCompletionListener) {
        contentPlayer.setOnCompletionListener(onCompletionListener);
    }

    public void resetOverlays(Controller.Dimensions videoViewDimensions) {
        contentPlayer.resetOverlayPositions(videoViewDimensions);
    }

    public void setOnErrorListener(final MediaPlayer.OnErrorListener onErrorListener) {
        contentPlayer.setOnErrorListener(onErrorListener);
    }

    public boolean isPlaying() {
        // This is true while either player is playing, including during an ad break with content
        // paused.
        return contentPlayer.isPlaying() || adPlayer.isPlaying();
    }
}
