/*
 * Plays a pod of VAST linear ads one at a time through two stacked child players, one for video
 * and one for images, with only the active one visible. Public play, pause, skip and stop calls
 * and the child players' callbacks become events of a finite state machine. Its actions select a
 * sequence ad on the main thread, check its media file asynchronously and start it. They fall back
 * to buffet ads when a sequence ad is unsupported, unavailable or fails in playback. setAdGroup or
 * setAds must run before play, since selection reads the sequence list.
 */
package com.garvevo.mobilesdk.publisher.vast.player;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.RelativeLayout;

import com.garvevo.mobilesdk.publisher.log.SDKLogger;
import com.garvevo.mobilesdk.publisher.monitors.DeviceMonitors;
import com.garvevo.mobilesdk.publisher.statemachine.FiniteStateMachine;
import com.garvevo.mobilesdk.publisher.statemachine.FiniteStateMachineAction;
import com.garvevo.mobilesdk.publisher.threading.RunOnMainThreadHandler;
import com.garvevo.mobilesdk.publisher.threading.SafeRunnable;
import com.garvevo.mobilesdk.publisher.vast.AdType;
import com.garvevo.mobilesdk.publisher.vast.BaseVideoConfiguration;
import com.garvevo.mobilesdk.publisher.vast.model.Ad;
import com.garvevo.mobilesdk.publisher.vast.model.AdGroup;
import com.garvevo.mobilesdk.publisher.vast.model.creatives.Linear;
import com.garvevo.mobilesdk.publisher.vast.model.creatives.MediaFile;
import com.garvevo.mobilesdk.publisher.vast.model.creatives.TrackingEventType;
import com.garvevo.mobilesdk.publisher.vast.reporting.InvalidAdListener;
import com.garvevo.mobilesdk.publisher.vast.reporting.TrackingEventReporter;
import com.garvevo.mobilesdk.publisher.vast.reporting.VastErrorType;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The ad player contains a {@link LinearVideoAdPlayer} and a {@link LinearImageAdPlayer}, of which
 * one is shown at a time. Both are logically linear, as they act on a special media file, which was
 * found for the type of ad they want to display.<br>
 * The AdPlayer keeps track of error conditions throughout the sequence of ads and buffet ads.
 * The internal state machine is also responsible for checking each media file for availability,
 * before handing over to the {@link LinearVideoAdPlayer} or the {@link LinearImageAdPlayer}.<br>
 * The {@link MediaType} denotes what types of media files can be played back.<br>
 * If a check for a media file worked and thus the file is available, the state machine
 * switches into the respective ad type and calls the public methods provided
 * from the {@link ILinearAdPlayer} interface.<br>
 * Moreover the AdPlayer also takes care of collecting events from the linear players and can
 * then propagate these events to various listeners, which can be hooked up to it.
 */
public class AdPlayer extends RelativeLayout implements IMediaPlayer {

    public interface ErrorListener {
        void onError(Exception e);
    }

    /**
     * Receives ad clicks and landing-page URLs that the child players report through
     * internalAdPlayerListener; registered instances are called in the order they were added.
     */
    public interface VideoClickedListener {
        void onVideoClicked(String url);

        void onLandingPage(String landinPageURL);
    }

    /**
     * AdPlayer keeps no list of these: addTrackingListener hands each instance to both child
     * players, so it hears events whichever player is active.
     */
    public interface TrackingListener {
        void onTrackingEvent(Ad ad, Linear linearCreative, MediaFile mediaFile, Integer index,
                             Map<TrackingEventReporter.TrackingEventParams, Object> paramsCollection, TrackingEventType type);
    }

    /**
     * Handed to both child players by addImpressionListener, in the same way as TrackingListener.
     */
    public interface ImpressionListener {
        void onImpressionEvent(final Ad ad, final int iterationCount, final MediaFile mediaFileURI);
    }

    /**
     * Handed to both child players by addAdClickListener, in the same way as TrackingListener.
     */
    public interface AdClickListener {
        void onAdClicked(final Ad ad, final Integer iterationCount, final MediaFile mediaFileURI);
    }

    /**
     * onAdPodStarted fires at most once per setAds call, when the first ad starts; onAdPodProgress
     * follows each started ad; onAdPodStopped comes on a STOP event, whether from stop() or from
     * selection running out of ads.
     */
    public interface AdPodPlaybackListener {
        void onAdPodStarted(AdType adType, AdGroup adGroup, int numberOfSequenceAds);

        void onAdPodStopped(AdType adType, AdGroup adGroup);

        void onAdPodProgress(AdType adType, AdGroup adGroup, int elapsedAdCount,
                             int numberOfSequenceAds);
    }

    /**
     * On a playback error, a skip reported by a child player or an unsupported media type, each
     * listener gets onLinearAdError or onLinearAdSkipped and then onLinearAdStopped.
     */
    public interface LinearAdPlaybackListener {
        void onLinearAdSkipped(AdType lastRunningAdType);

        void onLinearAdStarted(AdType lastRunningAdType, Ad currentLaunchingAd);

        void onLinearAdStopped(AdType lastRunningAdType);

        void onLinearAdError(AdType lastRunningAdType);

        void onElapsedTimeChanged(AdType lastRunningAdType, int currentVideoPosition, int videoDuration);
    }

    /**
     * An ad is SELECTED once a child player was chosen for it and CHECKED while its media file is
     * checked, then PLAYING or PAUSED; INIT is both start and end. PROCESSING is passed to the
     * state machine as its second state and appears in no rule here.
     */
    private enum VideoState {
        INIT, PLAYING, PAUSED, SEQUENCE_AD_SELECTED, BUFFET_AD_SELECTED, SEQUENCE_AD_CHECKED,
        BUFFET_AD_CHECKED, PROCESSING
    }

    /**
     * play, pause, skip and stop send PLAY, PAUSE, SKIP_LINEAR and STOP; FINISH_AD and ERROR come
     * from the child players or the media file checks, and PLAY_BUFFET_AD and PLAY_SEQUENCE_AD
     * come only from the selection actions.
     */
    private enum VideoEvent {
        PLAY, PAUSE, SKIP_LINEAR, STOP, FINISH_AD, ERROR, PLAY_BUFFET_AD, PLAY_SEQUENCE_AD
    }

    private static final SDKLogger LOGGER = SDKLogger.getInstance(AdPlayer.class);

    /**
     * All listener lists are CopyOnWriteArrayLists, so a listener can be added while a
     * notification loop runs without a ConcurrentModificationException; each loop walks a
     * snapshot.
     */
    private List<AdPodPlaybackListener> podListeners;

    private List<ErrorListener> errorListeners;

    private List<LinearAdPlaybackListener> linearListeners;

    private List<VideoClickedListener> videoClickedListeners;

    private List<InvalidAdListener> invalidAdListeners;

    /**
     * Only passed on to pod listeners; calling setAds directly leaves the previous group here.
     */
    private AdGroup adGroup;

    /**
     * Must be non-null once set, as selection and notifications call size() on it; an empty list
     * makes buffet ads the whole pod.
     */
    private List<Ad> sequenceAds;

    /**
     * May be null, which every reader here treats as having no buffet ads.
     */
    private List<Ad> buffetAds;

    /**
     * Ad type of the current pod, sent with every listener call and returned by
     * getLastRunningAdType.
     */
    private AdType adsType;

    /**
     * Next sequence ad to select. It advances when the ad's media file check completes or the ad
     * proves unsupported, so while an ad plays it points one past that ad.
     */
    private int indexOfCurrentSequenceAd;

    /**
     * Next buffet ad to select, advanced by the buffet check or an unfit buffet ad; only setAds
     * resets it, so a buffet ad used once is not offered again in the same pod.
     */
    private int indexOfCurrentBuffetAd;

    /**
     * Set by the first started ad so that onAdPodStarted is sent once per pod; setAds clears it.
     */
    private boolean adPodStartedNotified;

    private LinearVideoAdPlayer linearVideoAdPlayer;

    private LinearImageAdPlayer linearImageAdPlayer;

    /**
     * The child player the actions drive; it starts as the video player and is switched by
     * setVideoAd or setImageAd.
     */
    private ILinearAdPlayer currentLinearAdPlayer;

    private FiniteStateMachine<VideoState, VideoEvent> stateMachine;

    /**
     * Builds both child players with the same configuration and monitors and routes both players'
     * callbacks into one internal listener. The action fields and internalAdPlayerListener are
     * instance initializers, which Java runs before this body, so they are set when the listeners
     * are attached and initStateMachine builds its rules.
     */
    public AdPlayer(Context context, BaseVideoConfiguration videoConfiguration, DeviceMonitors deviceMonitors) {
        super(context);
        podListeners = new CopyOnWriteArrayList<>();
        errorListeners = new CopyOnWriteArrayList<>();
        linearListeners = new CopyOnWriteArrayList<>();
        videoClickedListeners = new CopyOnWriteArrayList<>();
        invalidAdListeners = new CopyOnWriteArrayList<>();

        linearVideoAdPlayer = new LinearVideoAdPlayer(context, videoConfiguration, deviceMonitors);
        linearImageAdPlayer = new LinearImageAdPlayer(context, videoConfiguration, deviceMonitors);
        currentLinearAdPlayer = linearVideoAdPlayer;

        // Both children share one params object: full size and centred, so they overlap and
        // visibility alone decides which is seen.
        final LayoutParams adPlayerParams = new LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        adPlayerParams.addRule(CENTER_IN_PARENT);
        addView(linearVideoAdPlayer, adPlayerParams);
        addView(linearImageAdPlayer, adPlayerParams);
        linearImageAdPlayer.setVisibility(INVISIBLE);

        linearImageAdPlayer.setAdPlayerListener(internalAdPlayerListener);
        linearVideoAdPlayer.setAdPlayerListener(internalAdPlayerListener);

        initStateMachine();
    }

    /**
     * Forwards to both child players, so a later switch between video and image also uses the new
     * configuration.
     */
    public void setVideoConfiguration(BaseVideoConfiguration videoConfiguration) {
        linearVideoAdPlayer.setVideoConfiguration(videoConfiguration);
        linearImageAdPlayer.setVideoConfiguration(videoConfiguration);
    }

    public void addPodPlaybackListener(AdPodPlaybackListener adPodPlaybackListener) {
        podListeners.add(adPodPlaybackListener);
    }

    public void addErrorListener(ErrorListener errorListener) {
        errorListeners.add(errorListener);
    }

    public void addLinearAdPlaybackListener(LinearAdPlaybackListener linearAdPlaybackListener) {
        linearListeners.add(linearAdPlaybackListener);
    }

    public void addVideoClickedListener(VideoClickedListener videoClickedListener) {
        videoClickedListeners.add(videoClickedListener);
    }

    /**
     * Makes the video player current and the only visible child, then loads the ad with its
     * 1-based position: at index 0 in a pod of three sequence ads it passes 1 and 3.
     */
    private void setVideoAd(Ad ad) {
        currentLinearAdPlayer = linearVideoAdPlayer;
        linearVideoAdPlayer.setVisibility(View.VISIBLE);
        linearImageAdPlayer.setVisibility(View.INVISIBLE);
        linearVideoAdPlayer.setAd(ad, indexOfCurrentSequenceAd + 1, sequenceAds.size());
    }

    /**
     * Mirrors setVideoAd for the image player.
     */
    private void setImageAd(Ad ad) {
        currentLinearAdPlayer = linearImageAdPlayer;
        linearVideoAdPlayer.setVisibility(View.INVISIBLE);
        linearImageAdPlayer.setVisibility(View.VISIBLE);
        linearImageAdPlayer.setAd(ad, indexOfCurrentSequenceAd + 1, sequenceAds.size());
    }

    /**
     * Keeps the group for pod notifications and takes its sequence and buffet lists as the new
     * pod.
     */
    public void setAdGroup(AdType adsType, AdGroup adGroup) {
        LOGGER.d("adGroup has database id " + adGroup.getId());
        this.adGroup = adGroup;
        setAds(adsType, adGroup.getSequenceAds(), adGroup.getBuffetAds());
    }

    /**
     * Starts a new pod: both indices return to 0 and the pod-start flag is cleared, so the next
     * selection begins with the first sequence ad. The state machine's state is left unchanged,
     * and only INIT has a PLAY rule that starts selection.
     */
    public void setAds(AdType adsType, List<Ad> sequenceAds, List<Ad> buffetAds) {
        this.sequenceAds = sequenceAds;
        this.buffetAds = buffetAds;
        indexOfCurrentSequenceAd = 0;
        indexOfCurrentBuffetAd = 0;
        adPodStartedNotified = false;
        this.adsType = adsType;
        final int numberOfSequenceAds = sequenceAds.size();
        final int numberOfBuffetAds = buffetAds != null ? buffetAds.size() : 0;
        LOGGER.d(String.format("%d sequence ads and %d buffet ads of type %s are now set.",
                numberOfSequenceAds, numberOfBuffetAds, adsType));
    }

    /**
     * Only the video player receives a loading view.
     */
    public void setLoadingView(View loadingView) {
        linearVideoAdPlayer.setLoadingView(loadingView);
    }

    /**
     * Returns the type of the pod set last, which stays after that pod stops.
     */
    public AdType getLastRunningAdType() {
        return adsType;
    }

    /**
     * Main path: INIT, then SEQUENCE_AD_SELECTED, SEQUENCE_AD_CHECKED and PLAYING on successive
     * PLAY events. FINISH_AD or SKIP_LINEAR from PLAYING returns to SEQUENCE_AD_SELECTED for the
     * next ad. Events without a rule for the current state, such as PAUSE during a check, match
     * none of these rules.
     */
    private void initStateMachine() {
        stateMachine =
                new FiniteStateMachine<>(VideoState.INIT, VideoState.PROCESSING, "[ad]");

        // play() from INIT starts selection; the PLAY events that follow are sent by the actions
        // themselves.
        stateMachine.addRule(VideoState.INIT, VideoEvent.PLAY, VideoState.SEQUENCE_AD_SELECTED,
                actionSelectAd);
        stateMachine.addRule(VideoState.SEQUENCE_AD_SELECTED, VideoEvent.PLAY,
                VideoState.SEQUENCE_AD_CHECKED, actionCheck);
        // The sequence ad was unsupported or the sequence list is empty, so a buffet ad is tried.
        stateMachine.addRule(VideoState.SEQUENCE_AD_SELECTED, VideoEvent.PLAY_BUFFET_AD,
                VideoState.BUFFET_AD_SELECTED, actionSelectBuffetAd);
        // Reached when selection finds nothing left, or when stop() arrives at this point; no ad
        // is running, so actionStop only reports the pod stop.
        stateMachine.addRule(VideoState.SEQUENCE_AD_SELECTED, VideoEvent.STOP,
                VideoState.INIT, actionStop);
        stateMachine.addRule(VideoState.BUFFET_AD_SELECTED, VideoEvent.PLAY,
                VideoState.BUFFET_AD_CHECKED, actionCheckBuffetAd);
        // No buffet ad fits, so selection goes back to the next sequence ad.
        stateMachine.addRule(VideoState.BUFFET_AD_SELECTED, VideoEvent.PLAY_SEQUENCE_AD,
                VideoState.SEQUENCE_AD_SELECTED, actionSelectAd);
        stateMachine.addRule(VideoState.SEQUENCE_AD_CHECKED, VideoEvent.PLAY,
                VideoState.PLAYING, actionPlay);
        // A sequence ad whose media file is unavailable is replaced by a buffet ad if one fits.
        stateMachine.addRule(VideoState.SEQUENCE_AD_CHECKED, VideoEvent.ERROR,
                VideoState.BUFFET_AD_SELECTED, actionSelectBuffetAd);
        stateMachine.addRule(VideoState.BUFFET_AD_CHECKED, VideoEvent.PLAY,
                VideoState.PLAYING, actionPlayBuffetAd);
        // An unavailable buffet ad leads to trying the next buffet ad.
        stateMachine.addRule(VideoState.BUFFET_AD_CHECKED, VideoEvent.ERROR,
                VideoState.BUFFET_AD_SELECTED, actionSelectBuffetAd);
        stateMachine.addRule(VideoState.PLAYING, VideoEvent.PAUSE, VideoState.PAUSED, actionPause);
        // Skipping or finishing both select the next sequence ad, even when a buffet ad was
        // playing.
        stateMachine.addRule(VideoState.PLAYING, VideoEvent.SKIP_LINEAR,
                VideoState.SEQUENCE_AD_SELECTED, actionSelectAd);
        stateMachine.addRule(VideoState.PLAYING, VideoEvent.FINISH_AD,
                VideoState.SEQUENCE_AD_SELECTED, actionSelectAd);
        // Stopping a running or paused ad stops its player and reports both the ad and the pod as
        // stopped.
        stateMachine.addRule(VideoState.PLAYING, VideoEvent.STOP,
                VideoState.INIT, actionStopUnfinishedAd);
        // A playback error moves to buffet selection with the sequence index already past the
        // failed ad.
        stateMachine.addRule(VideoState.PLAYING, VideoEvent.ERROR,
                VideoState.BUFFET_AD_SELECTED, actionSelectBuffetAd);
        stateMachine.addRule(VideoState.PAUSED, VideoEvent.PLAY, VideoState.PLAYING, actionResume);
        stateMachine.addRule(VideoState.PAUSED, VideoEvent.STOP, VideoState.INIT, actionStopUnfinishedAd);
        stateMachine.addRule(VideoState.PAUSED, VideoEvent.SKIP_LINEAR,
                VideoState.SEQUENCE_AD_SELECTED, actionSelectAd);
    }

    /**
     * Selects the sequence ad at the current index, with four outcomes. A supported ad gets PLAY
     * to be checked. An unsupported one is skipped and a buffet ad tried. An empty sequence list
     * with buffet ads left also tries a buffet ad. Otherwise STOP ends the pod: after two sequence
     * ads have played, the index is 2 and STOP follows. A non-empty sequence list that runs out
     * ends the pod even if buffet ads remain.
     */
    private FiniteStateMachineAction<VideoState, VideoEvent> actionSelectAd = new FiniteStateMachineAction<VideoState, VideoEvent>() {
        @Override
        public ActionType doAction(final ActionCallback<VideoState, VideoEvent> callback) {
            // The work is posted to the main thread because choosing a player changes the
            // visibility of child views.
            final RunOnMainThreadHandler smartHandler = new RunOnMainThreadHandler(getContext().getMainLooper());
            smartHandler.runOnMainThread(new SafeRunnable() {
                @Override
                public void safeRun() {
                    // The previous ad is stopped first, whether it finished, was skipped or
                    // failed, before another is loaded.
                    currentLinearAdPlayer.stop();
                    if (indexOfCurrentSequenceAd < sequenceAds.size()) {
                        final boolean matchFound =
                                chooseLinearPlayerForAd(sequenceAds.get(indexOfCurrentSequenceAd));
                        if (matchFound) {
                            callback.notifyActionFinishedWithNewEvent(VideoEvent.PLAY,
                                    VideoState.SEQUENCE_AD_SELECTED);
                        } else {
                            // Moves past the unsupported ad, as a check does past the checked one.
                            indexOfCurrentSequenceAd++;
                            callback.notifyActionFinishedWithNewEvent(VideoEvent.PLAY_BUFFET_AD,
                                    VideoState.SEQUENCE_AD_SELECTED);
                        }
                    } else if (sequenceAds.size() == 0 && buffetAds != null
                            && indexOfCurrentBuffetAd < buffetAds.size()) {
                        callback.notifyActionFinishedWithNewEvent(VideoEvent.PLAY_BUFFET_AD,
                                VideoState.SEQUENCE_AD_SELECTED);
                    } else {
                        callback.notifyActionFinishedWithNewEvent(VideoEvent.STOP,
                                VideoState.SEQUENCE_AD_SELECTED);
                    }
                }
            });
            // The follow-up event is reported later through the callback from the posted runnable,
            // not through this return value.
            return ActionType.BREAK;
        }
    };

    /**
     * Checks the chosen sequence ad's selected media file asynchronously and continues from the
     * check's callback.
     */
    private FiniteStateMachineAction<VideoState, VideoEvent> actionCheck = new FiniteStateMachineAction<VideoState, VideoEvent>() {
        @Override
        protected ActionType doAction(final ActionCallback<VideoState, VideoEvent> callback) {
            final MediaFileChecker checker = new MediaFileChecker(currentLinearAdPlayer.getSelectedMediaFileUri(),
                    new VideoPlayer.MediaFileCheckListener() {
                        @Override
                        public void onChecked(boolean isAvailable) {
                            // Both outcomes advance the index before the next event, so actionPlay
                            // finds the ad at index - 1, and after an error the failed ad is never
                            // selected again.
                            indexOfCurrentSequenceAd++;
                            // The action is marked finished first; the PLAY or ERROR event is then
                            // fed in, running the next rule from within this callback.
                            callback.notifyActionFinished();
                            if (isAvailable) {
                                LOGGER.d("check for file '"
                                        + currentLinearAdPlayer.getSelectedMediaFileUri() + "' passed");
                                stateMachine.processEvent(VideoEvent.PLAY);
                            } else {
                                LOGGER.d("check for file '"
                                        + currentLinearAdPlayer.getSelectedMediaFileUri() + "' failed");
                                stateMachine.processEvent(VideoEvent.ERROR);
                            }
                        }
                    });
            checker.startCheck();
            // Completion arrives through notifyActionFinished in onChecked.
            return ActionType.ASYNC;
        }
    };

    /**
     * Works like actionCheck for a buffet ad, advancing the buffet index instead; on ERROR the
     * next buffet ad is tried.
     */
    private FiniteStateMachineAction<VideoState, VideoEvent> actionCheckBuffetAd = new FiniteStateMachineAction<VideoState, VideoEvent>() {
        @Override
        protected ActionType doAction(final ActionCallback<VideoState, VideoEvent> callback) {
            final MediaFileChecker checker = new MediaFileChecker(currentLinearAdPlayer.getSelectedMediaFileUri(),
                    new VideoPlayer.MediaFileCheckListener() {
                        @Override
                        public void onChecked(boolean isAvailable) {
                            indexOfCurrentBuffetAd++;
                            callback.notifyActionFinished();
                            if (isAvailable) {
                                LOGGER.d("check for file '"
                                        + currentLinearAdPlayer.getSelectedMediaFileUri() + "' passed");
                                stateMachine.processEvent(VideoEvent.PLAY);
                            } else {
                                LOGGER.d("check for file '"
                                        + currentLinearAdPlayer.getSelectedMediaFileUri() + "' failed");
                                stateMachine.processEvent(VideoEvent.ERROR);
                            }
                        }
                    });
            checker.startCheck();
            return ActionType.ASYNC;
        }
    };

    /**
     * Fallback selection, reached after an unsupported or unavailable sequence ad or a playback
     * error, when the sequence index already points past the failed ad. If a buffet ad fits, PLAY
     * leads to its availability check. An unfit buffet ad is passed over. PLAY_SEQUENCE_AD then
     * returns to SEQUENCE_AD_SELECTED to select again.
     */
    private FiniteStateMachineAction<VideoState, VideoEvent> actionSelectBuffetAd = new FiniteStateMachineAction<VideoState, VideoEvent>() {
        @Override
        public ActionType doAction(final ActionCallback<VideoState, VideoEvent> callback) {
            final RunOnMainThreadHandler smartHandler = new RunOnMainThreadHandler(getContext().getMainLooper());
            smartHandler.runOnMainThread(new SafeRunnable() {
                @Override
                public void safeRun() {
                    if (buffetAds != null && indexOfCurrentBuffetAd < buffetAds.size()) {
                        boolean succeeded = chooseLinearPlayerForAd(buffetAds.get(indexOfCurrentBuffetAd));
                        if (succeeded) {
                            callback.notifyActionFinishedWithNewEvent(VideoEvent.PLAY,
                                    VideoState.BUFFET_AD_SELECTED);
                        } else {
                            // With buffet ads A and B where A has neither a video nor an image
                            // file, the index moves to 1 here, so B is the candidate the next time
                            // buffet selection runs.
                            indexOfCurrentBuffetAd++;
                            callback.notifyActionFinishedWithNewEvent(VideoEvent.PLAY_SEQUENCE_AD,
                                    VideoState.BUFFET_AD_SELECTED);
                        }
                    } else {
                        // No buffet ad is left, so the failed sequence ad is dropped and selection
                        // continues with the next sequence ad.
                        callback.notifyActionFinishedWithNewEvent(VideoEvent.PLAY_SEQUENCE_AD,
                                VideoState.BUFFET_AD_SELECTED);
                    }

                }
            });
            return ActionType.BREAK;
        }
    };

    /**
     * Starts the checked sequence ad, then posts the pod and per-ad notifications to the main
     * thread so listeners are called there.
     */
    private FiniteStateMachineAction<VideoState, VideoEvent> actionPlay = new FiniteStateMachineAction<VideoState, VideoEvent>() {
        @Override
        public ActionType doAction(final ActionCallback<VideoState, VideoEvent> callback) {
            currentLinearAdPlayer.play();
            final RunOnMainThreadHandler handler = new RunOnMainThreadHandler(Looper.getMainLooper());
            handler.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    // The pod start is reported once, before the first progress.
                    notifyAdPodStartedOnce();
                    notifyAdPodProgress();
                    // After the check the index is one past the playing ad: for the first ad it is
                    // 1, so get(0) is reported.
                    notifyLinearAdStarted(adsType, sequenceAds.get(indexOfCurrentSequenceAd - 1));
                }
            });
            return ActionType.SYNC;
        }
    };

    /**
     * Starts a checked buffet ad; listeners get pod start, then ad start, then progress.
     */
    private FiniteStateMachineAction<VideoState, VideoEvent> actionPlayBuffetAd = new FiniteStateMachineAction<VideoState, VideoEvent>() {
        @Override
        public ActionType doAction(final ActionCallback<VideoState, VideoEvent> callback) {
            currentLinearAdPlayer.play();
            final RunOnMainThreadHandler handler = new RunOnMainThreadHandler(Looper.getMainLooper());
            handler.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    notifyAdPodStartedOnce();
                    notifyLinearAdStarted(adsType, buffetAds.get(indexOfCurrentBuffetAd - 1));
                    // Progress reports the sequence index, which already counts any sequence ad
                    // this buffet ad replaces.
                    notifyAdPodProgress();
                }
            });
            return ActionType.SYNC;
        }
    };

    /**
     * Pause applies only from PLAYING; resuming from PAUSED calls play() on the same child player.
     */
    private FiniteStateMachineAction<VideoState, VideoEvent> actionPause = new FiniteStateMachineAction<VideoState, VideoEvent>() {
        @Override
        public ActionType doAction(ActionCallback<VideoState, VideoEvent> callback) {
            currentLinearAdPlayer.pause();
            return ActionType.SYNC;
        }
    };

    private FiniteStateMachineAction<VideoState, VideoEvent> actionResume = new FiniteStateMachineAction<VideoState, VideoEvent>() {
        @Override
        public ActionType doAction(ActionCallback<VideoState, VideoEvent> callback) {
            currentLinearAdPlayer.play();
            return ActionType.SYNC;
        }
    };

    /**
     * Used when STOP arrives while an ad is PLAYING or PAUSED: the child player is stopped, then
     * the ad stop and the pod stop are reported in that order.
     */
    private FiniteStateMachineAction<VideoState, VideoEvent> actionStopUnfinishedAd = new FiniteStateMachineAction<VideoState, VideoEvent>() {
        @Override
        public ActionType doAction(ActionCallback<VideoState, VideoEvent> callback) {
            LOGGER.d("actionStopUnfinishedAd called");
            currentLinearAdPlayer.stop();
            notifyLinearAdStopped();
            notifyAdPodStopped();
            return ActionType.SYNC;
        }
    };

    /**
     * No ad plays in SEQUENCE_AD_SELECTED, so only the pod stop is reported.
     */
    private FiniteStateMachineAction<VideoState, VideoEvent> actionStop = new FiniteStateMachineAction<VideoState, VideoEvent>() {
        @Override
        public ActionType doAction(ActionCallback<VideoState, VideoEvent> callback) {
            LOGGER.d("actionStop called");
            notifyAdPodStopped();
            return ActionType.SYNC;
        }
    };

    /**
     * Single callback target for both child players, turning their reports into listener calls and
     * state machine events.
     */
    private ILinearAdPlayer.AdLinearPlayerListener internalAdPlayerListener = new ILinearAdPlayer.AdLinearPlayerListener() {
        @Override
        public void onVideoClicked(String url) {
            for (AdPlayer.VideoClickedListener adPodListener : videoClickedListeners) {
                adPodListener.onVideoClicked(url);
            }
        }

        @Override
        public void onError(Exception e) {
            // Each listener hears error and then stopped before ERROR sends the machine to buffet
            // selection.
            for (AdPlayer.LinearAdPlaybackListener adPodListener : linearListeners) {
                adPodListener.onLinearAdError(adsType);
                adPodListener.onLinearAdStopped(adsType);
            }
            stateMachine.processEvent(VideoEvent.ERROR);
        }

        @Override
        public void onAdSkipped() {
            // A skip inside a child player is reported as skipped and then stopped, after which
            // SKIP_LINEAR selects the next sequence ad.
            for (AdPlayer.LinearAdPlaybackListener adPodListener : linearListeners) {
                adPodListener.onLinearAdSkipped(adsType);
                adPodListener.onLinearAdStopped(adsType);
            }
            stateMachine.processEvent(VideoEvent.SKIP_LINEAR);
        }

        @Override
        public void onAdCompleted() {
            // The ad stop is reported before FINISH_AD moves on to the next ad.
            notifyLinearAdStopped();
            stateMachine.processEvent(VideoEvent.FINISH_AD);
        }

        @Override
        public void onLandingPage(String landinPageURL) {
            AdPlayer.this.notifyOfLandingPage(landinPageURL);
        }

        @Override
        public void onAdProgressChanged(int currentVideoPosition, int duration) {
            AdPlayer.this.notifyElapsedTimeChanged(currentVideoPosition, duration);
        }
    };

    /**
     * Picks the child player from the media files of the ad's first creative, and a playable video
     * file wins over an image file. With neither, listeners get error and stopped, the ad is
     * reported invalid with AD_TYPE_NOT_SUPPORTED_ERROR, and false tells the caller to advance
     * past it.
     */
    private boolean chooseLinearPlayerForAd(Ad ad) {
        // The ad needs an inline part whose first creative is a Linear; otherwise get(0) or the
        // cast throws.
        final Linear linear = (Linear) ad.getInLine().getCreatives().get(0);
        final List<MediaFile> mediaFiles = linear.getMediaFiles();
        final boolean hasVideoCreative = MediaType.hasVideoPlayableMediaFile(mediaFiles);
        final boolean hasImageCreative = MediaType.hasMediaFileOfTypeImage(mediaFiles);
        if (hasVideoCreative) {
            setVideoAd(ad);
            return true;
        } else if (hasImageCreative) {
            setImageAd(ad);
            return true;
        } else {
            for (LinearAdPlaybackListener listener : linearListeners) {
                listener.onLinearAdError(adsType);
                listener.onLinearAdStopped(adsType);
            }
            notifyInvalidAd(ad, VastErrorType.AD_TYPE_NOT_SUPPORTED_ERROR);
        }
        return false;
    }

    /**
     * Visible here means a non-zero layout size as set by hide and show, not the View visibility
     * flag; layout params must already be set.
     */
    public boolean isVisible() {
        return getLayoutParams().width != 0 && getLayoutParams().height != 0;
    }

    /**
     * Hides by shrinking to 0 by 0 at the parent's left edge, leaving the view attached and its
     * visibility flag unchanged.
     */
    public void hide() {
        LayoutParams playerLayoutParams = new LayoutParams(0, 0);
        playerLayoutParams.addRule(ALIGN_PARENT_LEFT);
        setLayoutParams(playerLayoutParams);
        invalidate();
    }

    /**
     * Restores the full, centred layout and also sets VISIBLE, so it undoes both hide and any
     * earlier setVisibility.
     */
    public void show() {
        LayoutParams playerLayoutParams =
                new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        playerLayoutParams.addRule(CENTER_IN_PARENT);
        setLayoutParams(playerLayoutParams);
        setVisibility(View.VISIBLE);
        invalidate();
    }

    /**
     * Only SEQUENCE_AD_SELECTED, PLAYING and PAUSED have a STOP rule.
     */
    @Override
    public void stop() {
        stateMachine.processEvent(VideoEvent.STOP);
    }

    /**
     * Only PLAYING and PAUSED have a SKIP_LINEAR rule; unlike a skip inside a child player, no
     * onLinearAdSkipped is sent, though actionSelectAd still stops the current player.
     */
    public void skip() {
        stateMachine.processEvent(VideoEvent.SKIP_LINEAR);
    }

    @Override
    public void pause() {
        stateMachine.processEvent(VideoEvent.PAUSE);
    }

    @Override
    public void play() {
        // From INIT this starts the pod; from PAUSED it resumes the current ad.
        stateMachine.processEvent(VideoEvent.PLAY);
    }

    /**
     * Delegates to whichever child player was chosen last.
     */
    @Override
    public boolean isPlaying() {
        return currentLinearAdPlayer.isPlaying();
    }

    @Override
    public boolean canPause() {
        return currentLinearAdPlayer.canPause();
    }

    /**
     * Registered on both child players because either may be active.
     */
    public void addTrackingListener(TrackingListener trackingListener) {
        linearImageAdPlayer.addTrackingListener(trackingListener);
        linearVideoAdPlayer.addTrackingListener(trackingListener);
    }

    public void addImpressionListener(ImpressionListener impressionListener) {
        linearVideoAdPlayer.addImpressionListener(impressionListener);
        linearImageAdPlayer.addImpressionListener(impressionListener);
    }

    /**
     * Also kept here for the unsupported-media reports from chooseLinearPlayerForAd, so the
     * listener hears invalid ads from both players and from selection.
     */
    public void addInvalidAdListener(InvalidAdListener invalidAdListener) {
        linearVideoAdPlayer.addInvalidAdListener(invalidAdListener);
        linearImageAdPlayer.addInvalidAdListener(invalidAdListener);
        invalidAdListeners.add(invalidAdListener);
    }

    public void addAdClickListener(AdClickListener adClickListener) {
        linearVideoAdPlayer.addAdClickListener(adClickListener);
        linearImageAdPlayer.addAdClickListener(adClickListener);
    }

    /**
     * The sequence index serves as the elapsed count: when the second of three sequence ads
     * starts, listeners get 2 and 3.
     */
    private void notifyAdPodProgress() {
        for (AdPodPlaybackListener adPodPlaybackListener : podListeners) {
            adPodPlaybackListener.onAdPodProgress(adsType, adGroup, indexOfCurrentSequenceAd,
                    sequenceAds.size());
        }
    }

    private void notifyAdPodStarted() {
        for (AdPodPlaybackListener adPodPlaybackListener : podListeners) {
            adPodPlaybackListener.onAdPodStarted(adsType, adGroup, sequenceAds.size());
        }
    }

    private void notifyAdPodStartedOnce() {
        // The flag is set before the calls, so only the first started ad of a pod triggers
        // onAdPodStarted.
        if (!adPodStartedNotified) {
            adPodStartedNotified = true;
            notifyAdPodStarted();
        }
    }

    private void notifyLinearAdStarted(AdType adsType, Ad currentAd) {
        for (AdPlayer.LinearAdPlaybackListener adPodListener : linearListeners) {
            adPodListener.onLinearAdStarted(adsType, currentAd);
        }
    }

    private void notifyLinearAdStopped() {
        for (AdPlayer.LinearAdPlaybackListener adPodListener : linearListeners) {
            adPodListener.onLinearAdStopped(adsType);
        }
    }

    private void notifyAdPodStopped() {
        for (AdPodPlaybackListener adPodPlaybackListener : podListeners) {
            adPodPlaybackListener.onAdPodStopped(adsType, adGroup);
        }
    }

    private void notifyElapsedTimeChanged(int currentVideoPosition, int duration) {
        for (AdPlayer.LinearAdPlaybackListener adPodListener : linearListeners) {
            adPodListener.onElapsedTimeChanged(adsType, currentVideoPosition, duration);
        }
    }

    private void notifyOfLandingPage(String landinPageURL) {
        for (VideoClickedListener adPodListener : videoClickedListeners) {
            adPodListener.onLandingPage(landinPageURL);
        }
    }

    /**
     * Listeners get the ad's inline part together with the error type.
     */
    private void notifyInvalidAd(Ad ad, VastErrorType errorType) {
        for (InvalidAdListener invalidAdListener : invalidAdListeners) {
            invalidAdListener.onInvalidAd(ad.getInLine(), errorType);
        }
    }
}
