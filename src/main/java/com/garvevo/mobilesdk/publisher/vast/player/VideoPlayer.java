/*
 * Wraps an internal video view and an overlay layer in a RelativeLayout and drives playback
 * through a finite state machine whose states are INIT, PLAYING, PAUSED and PROCESSING. The public
 * calls play, pause, stop and resetPlayer forward events to the machine, and the rules added in
 * initStateMachine choose the actions to run. Preparation runs on the main thread and reports back
 * to the machine from the prepared callback. MediaPlayer callbacks feed in as well: onCompletion
 * sends FINISH and onError sends ERROR. A Ticker started on play calls tick, which hides the
 * loading view and records the position that a later resume seeks to; subclasses supply a log tag
 * and may hook onPause and onResume.
 */
package com.garvevo.mobilesdk.publisher.vast.player;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.MediaController;
import android.widget.RelativeLayout;

import com.garvevo.mobilesdk.publisher.log.SDKLogger;
import com.garvevo.mobilesdk.publisher.statemachine.FiniteStateMachine;
import com.garvevo.mobilesdk.publisher.statemachine.FiniteStateMachineAction;
import com.garvevo.mobilesdk.publisher.statemachine.FiniteStateMachineListener;
import com.garvevo.mobilesdk.publisher.threading.RunOnMainThreadHandler;
import com.garvevo.mobilesdk.publisher.threading.SafeRunnable;
import com.garvevo.mobilesdk.publisher.vast.BaseVideoConfiguration;
import com.garvevo.mobilesdk.publisher.vast.controller.MediaControllerListener;

public abstract class VideoPlayer extends RelativeLayout implements IMediaPlayer, Ticker.TickerListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener,
        MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnSeekCompleteListener,
        MediaPlayer.OnInfoListener, MediaPlayer.OnVideoSizeChangedListener {

    private static final SDKLogger LOGGER = SDKLogger.getInstance(VideoPlayer.class);

    /**
     * Fixed id given to each video view that initVideoView builds.
     */
    private static final int INTERNAL_VIDEO_VIEW_ID = 230018890;

    /**
     * Replaced by a new instance whenever initVideoView runs again, which happens during prepare
     * if the view has been detached.
     */
    protected InternalVideoView videoView;

    private String videoUri;

    /**
     * Written by tick and actionPause, read by actionResume as the seek target, and set back to 0
     * by destroy and onCompletion.
     */
    private int currentVideoPosition = 0;

    /**
     * Set from the MediaPlayer in onPrepared and zeroed by setVideoURI; while it is 0,
     * getVideoType reports STREAMING and tick saves no position.
     */
    private int duration = 0;

    private Ticker ticker;

    private VideoPlayerListener videoPlayerListener;

    protected BaseVideoConfiguration videoConfiguration;

    protected abstract String getLogTag();

    private MediaController mediaController;

    private RelativeLayout overlayLayout;

    protected RelativeLayout getOverlayLayout() {
        return overlayLayout;
    }

    private View loadingView;

    /**
     * True from the start of the async prepare until its one-shot prepared listener fires;
     * resetPlayer ignores RESET during that window.
     */
    private boolean isPreparing = false;

    private enum VideoState
    {
        INIT, PLAYING, PAUSED, PROCESSING
    }

    private enum VideoEvent
    {
        PLAY,
        PAUSE,
        STOP,
        FINISH,
        ERROR, RESET
    }

    private FiniteStateMachine<VideoState, VideoEvent> stateMachine;

    public VideoPlayer(Context context, BaseVideoConfiguration videoConfiguration)
    {
        super(context);

        this.videoConfiguration = videoConfiguration;

        initVideoView(context);

        initStateMachine();
    }

    private void initVideoView(Context context) {
        // Clears every child, including any loading view from setLoadingView and the old overlay,
        // so afterwards the player holds only the new video view with a new overlay above it.
        this.removeAllViews();

        videoView = new InternalVideoView(context);
        videoView.setId(INTERNAL_VIDEO_VIEW_ID);
        videoView.setKeepScreenOn(true);
        // The video view fills the player and is centred in it.
        final LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        lp.addRule(RelativeLayout.CENTER_IN_PARENT);
        this.addView(videoView, lp);

        overlayLayout = new RelativeLayout(context);
        this.addView(overlayLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        // Only VISIBLE shows the inner video view; INVISIBLE and GONE both leave it INVISIBLE, so
        // it keeps its layout while hidden.
        if (visibility == View.VISIBLE) {
            videoView.setVisibility(View.VISIBLE);
            videoView.invalidate();
        } else {
            videoView.setVisibility(View.INVISIBLE);
            videoView.invalidate();
        }
    }

    private void initStateMachine() {
        // The machine starts in INIT; PROCESSING is the second state it is given, and onError
        // checks for it.
        this.stateMachine = new FiniteStateMachine<>(VideoState.INIT, VideoState.PROCESSING, getFSMName());
        this.stateMachine.setCallback(new FiniteStateMachineListener<VideoState, VideoEvent>() {

            @Override
            public void onStateChanged(VideoState oldState, VideoState newState, VideoEvent triggerEvent)
            {
                LOGGER.d("stateMachine.onStateChanged - from: " + oldState + " to: " + newState + " via: " + triggerEvent);

                // Only PLAYING and PAUSED are reported, and INIT is not; a listener must be set
                // through setVideoPlayerListener before any transition into these states.
                if (newState == VideoState.PLAYING)
                    videoPlayerListener.onPlaybackChanged(true);
                else if (newState == VideoState.PAUSED)
                    videoPlayerListener.onPlaybackChanged(false);
            }

            @Override
            public void onNoRuleForEvent(VideoState currentState, VideoEvent triggerEvent, String message)
            {
                // Events without a matching rule, such as PAUSE in INIT or FINISH while PAUSED,
                // are only logged here.
                LOGGER.d("stateMachine.onNoRuleForEvent - for: " + currentState + " when: " + triggerEvent);
            }

            @Override
            public void onActionFailed(VideoState oldState, VideoState targetState, VideoEvent triggerEvent, Throwable throwable)
            {
                LOGGER.d("stateMachine.onActionFailed - from: " + oldState + " to: " + targetState + " via: " + triggerEvent);
            }
        });

        // each video starts here
        this.stateMachine.addRule(VideoState.INIT, VideoEvent.PLAY, VideoState.PLAYING, actionPrepare, actionPlay);

        // PLAYING accepts PAUSE, RESET, FINISH, STOP and ERROR; FINISH, STOP and ERROR all lead
        // back to INIT through actionFinish.
        this.stateMachine.addRule(VideoState.PLAYING, VideoEvent.PAUSE, VideoState.PAUSED, actionPause);
        // reset while playing - the player is paused, prepared again and resumed
        this.stateMachine.addRule(VideoState.PLAYING, VideoEvent.RESET, VideoState.PLAYING, actionPause, actionPrepare, actionResume);
        // from playing to initial - to cleanup
        this.stateMachine.addRule(VideoState.PLAYING, VideoEvent.FINISH, VideoState.INIT, actionFinish);
        this.stateMachine.addRule(VideoState.PLAYING, VideoEvent.STOP, VideoState.INIT, actionFinish);
        this.stateMachine.addRule(VideoState.PLAYING, VideoEvent.ERROR, VideoState.INIT, actionFinish);

        // from pause to play
        this.stateMachine.addRule(VideoState.PAUSED, VideoEvent.PLAY, VideoState.PLAYING, actionPrepare, actionResume);
        // PAUSED accepts only PLAY, STOP and RESET; RESET prepares again if needed but stays
        // paused, and playback resumes on the next PLAY.
        this.stateMachine.addRule(VideoState.PAUSED, VideoEvent.STOP, VideoState.INIT, actionFinish);
        this.stateMachine.addRule(VideoState.PAUSED, VideoEvent.RESET, VideoState.PAUSED, actionPrepare);
    }

    /**
     * Passed to the state machine and used as a log prefix; subclasses may override it.
     */
    protected String getFSMName()
    {
        return "[vpl]";
    }

    private FiniteStateMachineAction<VideoState, VideoEvent> actionFinish = new FiniteStateMachineAction<VideoState, VideoEvent>() {

        @Override
        public ActionType doAction(ActionCallback<VideoState, VideoEvent> callback)
        {
            // Stops the ticker and zeroes the saved position, so the next play from INIT starts
            // from scratch.
            destroy();

            if (reclaimVideoViewOnStop()) {
                videoView.execStop();
            }

            return ActionType.SYNC;
        }
    };

    /**
     * Preparation is needed when there is no view, when the view has not finished preparing, or
     * when it reports that it was destroyed; otherwise the loaded media is reused.
     */
    private boolean preparationIsRequired() {// TODO: is there any better way?
        return  (videoView == null) ||
                 !videoView.isPrepared() ||
                 videoView.wasDestroyed();
    }

    private FiniteStateMachineAction<VideoState, VideoEvent> actionPrepare = new FiniteStateMachineAction<VideoState, VideoEvent>() {

        @Override
        protected ActionType doAction(final ActionCallback<VideoState, VideoEvent> callback)
        {
            // After starting preparation the action returns ASYNC, and it completes later when the
            // prepared listener calls notifyActionFinished; the no-prepare path returns SYNC at
            // once.
            if (preparationIsRequired()) {
                LOGGER.d(getFSMName() + "stateM should prepare async");
                actionPrepareAsync(callback);
                return ActionType.ASYNC;
            }else{
                LOGGER.d(getFSMName() + "stateM no prepare needed");
                return ActionType.SYNC;
            }
        }
    };

    private void actionPrepareAsync(final FiniteStateMachineAction.ActionCallback<VideoState, VideoEvent> callback)
    {

        RunOnMainThreadHandler motHandler = new RunOnMainThreadHandler(Looper.getMainLooper());
        motHandler.runOnMainThread(new Runnable()
        {
            @Override
            public void run() {
                VideoPlayer.this.setVisibility(View.VISIBLE);

                isPreparing = true;

                // setVideoURI must be called before play or reset, otherwise this throws instead
                // of loading.
                if (videoUri == null) {
                    throw new IllegalStateException("No Video URI was provided for the player.");
                }

                // A detached video view is replaced by a new one through initVideoView, which also
                // rebuilds the overlay.
                if (videoView.getParent() == null) {
                    initVideoView(getContext());
                }

                videoView.setOnCompletionListener(VideoPlayer.this);
                // One-shot listener: it forwards to onPrepared so that the duration and the
                // remaining MediaPlayer listeners are set, tells the state machine the action is
                // finished, then removes itself and clears isPreparing.
                videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mediaPlayer) {
                        VideoPlayer.this.onPrepared(mediaPlayer);
                        callback.notifyActionFinished();

                        videoView.setOnPreparedListener(null);

                        isPreparing = false;
                    }
                });
                videoView.setOnErrorListener(VideoPlayer.this);
                // Setting the URI starts loading, which is why the listeners above are registered
                // first.
                videoView.setVideoURI(Uri.parse(videoUri));
            }
        });
    }

    private FiniteStateMachineAction<VideoState, VideoEvent> actionPlay = new FiniteStateMachineAction<VideoState, VideoEvent>() {

        @Override
        public ActionType doAction(ActionCallback<VideoState, VideoEvent> callback)
        {
            // Each PLAY from INIT builds a new Ticker with 500 and starts it with this player as
            // its listener, so tick runs during playback.
            ticker = new Ticker(500);
            ticker.start(VideoPlayer.this);

            // Playback from INIT always starts at 0, whatever currentVideoPosition holds.
            videoView.seekTo(0);

            videoView.execStart();

            LOGGER.d(getFSMName() + " playing to:" +videoView.getCurrentPosition() + ", buffer: " + videoView.getBufferPercentage());

            return ActionType.SYNC;
        }
    };

    private FiniteStateMachineAction<VideoState, VideoEvent> actionResume = new FiniteStateMachineAction<VideoState, VideoEvent>() {

        @Override
        public ActionType doAction(ActionCallback<VideoState, VideoEvent> callback)
        {
            // The resume work is posted to the main looper, so this action returns SYNC before
            // playback has actually restarted.
            Handler motHandler = new Handler(videoView.getContext().getMainLooper());
            motHandler.post(new SafeRunnable() {
                @Override
                public void safeRun()
                {
                    // Reuses the ticker that actionPlay created; both rules that resume are
                    // reachable only after the INIT to PLAYING rule has run.
                    ticker.start(VideoPlayer.this);

                    // If the view is already playing, its position is left alone; otherwise it
                    // seeks to the saved position, so a pause at 12000 resumes at 12000.
                    if(!videoView.isPlaying())
                    {
                        videoView.seekTo(currentVideoPosition);
                        videoView.execStart();
                    }

                    LOGGER.d(getFSMName() + " resuming to:" +videoView.getCurrentPosition() + ", buffer: " + videoView.getBufferPercentage());
                    onResume();
                }
            });

            return ActionType.SYNC;
        }
    };

    private FiniteStateMachineAction<VideoState, VideoEvent> actionPause = new FiniteStateMachineAction<VideoState, VideoEvent>() {

        @Override
        public ActionType doAction(ActionCallback<VideoState, VideoEvent> callback)
        {
            // The view is paused before the position is read, so the saved value is where playback
            // stopped; a throwing view yields 0 here.
            videoView.execPause();
            currentVideoPosition = getCurrentPosition(); // TODO: check unexpected behaviour after error

            LOGGER.d(getFSMName() + " paused, pos: " + videoView.getCurrentPosition() + " buffer: " + videoView.getBufferPercentage());

            ticker.stop();

            onPause();
            return ActionType.SYNC;
        }
    };

    /**
     * Called only by actionFinish.
     */
    private void destroy()
    {
        if (ticker != null)
        {
            ticker.stop();
        }
        currentVideoPosition = 0; // TODO: wozu dieses 0?
    }

    public void setVideoPlayerListener(VideoPlayerListener l)
    {
        this.videoPlayerListener = l;
    }

    @Override
    public void pause()
    {
        LOGGER.d(getLogTag() + " pause");

        // Only the PLAYING state has a PAUSE rule.
        stateMachine.processEvent(VideoEvent.PAUSE);
    }

    @Override
    public void play()
    {
        LOGGER.d(getLogTag() + " play");

        // From INIT this prepares the media and starts at 0; from PAUSED it prepares if needed and
        // resumes at the saved position.
        stateMachine.processEvent(VideoEvent.PLAY);

        // The next tick hides this again.
        showLoadingView();
    }

    @Override
    public void stop()
    {
        LOGGER.d(getLogTag() + " stop");

        stateMachine.processEvent(VideoEvent.STOP);
    }

    public void hide()
    {
        // Hides the player by shrinking it to 0 by 0 instead of changing its visibility, which
        // leaves the playback state untouched.
        LayoutParams playerLayoutParams =
                new LayoutParams(0, 0);
        playerLayoutParams.addRule(RelativeLayout.ALIGN_LEFT);
        setLayoutParams(playerLayoutParams);
        invalidate();

        if(mediaController != null && mediaController.isShowing())
        {
            mediaController.hide();
        }
    }

    public void show()
    {
        // Restores the full-size centred layout that hide replaced.
        LayoutParams playerLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        playerLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        setLayoutParams(playerLayoutParams);
        setVisibility(View.VISIBLE);
        invalidate();
    }

    public void setVideoURI(String uri)
    {
        this.videoUri = uri;
        // getVideoType reports STREAMING until onPrepared reads the new duration.
        this.duration = 0;

        LOGGER.d(getLogTag() + " video uri set to: " + uri);
    }

    @Override
    public boolean isPlaying()
    {
        return this.videoView.isPlaying();
    }

    @Override
    public boolean canPause()
    {
        return this.videoView.canPause();
    }

    public VideoType getVideoType()
    {
        // For example, a duration of 0 gives STREAMING, and 30000 after prepare gives PROGRESSIVE.
        return (duration == 0) ? VideoType.STREAMING : VideoType.PROGRESSIVE;
    }

    public BaseVideoConfiguration getVideoConfiguration()
    {
        return videoConfiguration;
    }

    public void setVideoConfiguration(BaseVideoConfiguration videoConfiguration) {
        this.videoConfiguration = videoConfiguration;
    }

    public void setLoadingView(View loadingView) {
        // A null argument is ignored and the current loading view stays.
        if (loadingView != null) {
            // The new view is detached from its parent and the old one is removed, so this player
            // holds at most one loading view.
            removeViewFromParent(loadingView);

            if (this.loadingView != null) {
                removeViewFromParent(this.loadingView);
            }

            // The view is added only if it is now parentless; one whose parent is not a ViewGroup
            // stays out, even though the old view has already been removed.
            if (loadingView.getParent() == null) {
                this.addView(loadingView);
                this.loadingView = loadingView;
                // Starts invisible, and play shows it.
                this.loadingView.setVisibility(View.INVISIBLE);
            }
        }
    }

    public int getBufferPercentage() {
        return videoView.getBufferPercentage();
    }

    /**
     * Any exception from the view becomes 0, which actionPause would then save as the resume
     * position.
     */
    public int getCurrentPosition() {
        try {
            return videoView.getCurrentPosition();
        } catch (Exception ex) {
            LOGGER.i("Error while trying to fetch current video position. Will return 0.");
            return 0;
        }
    }

    public int getProgressAsPercentage() {
        int currentPosition = getCurrentPosition();
        int videoDuration = getDuration();
        // A duration of zero or less gives 0 and avoids the division.
        if (videoDuration > 0) {
            // Float arithmetic keeps the fraction until scaling: 15000 of 60000 gives 25, and
            // 59999 of 60000 gives 99 after the cast truncates.
            return (int) (100f * currentPosition / videoDuration);
        }
        return 0;
    }

    public int getDuration() {
        try {
            // Any exception becomes 0, which getProgressAsPercentage treats as an unknown
            // duration.
            return videoView.getDuration();
        } catch (Exception ex) {
            LOGGER.i("Error while trying to fetch current video duration. Will return 0.");
            return 0;
        }
    }

    public boolean canSeekForward() {
        return videoView.canSeekForward();
    }

    public boolean canSeekBackward() {
        return videoView.canSeekBackward();
    }

    public void seekTo(int msec) {
        videoView.seekTo(msec);
    }

    public void setMediaController(MediaController controller, MediaControllerListener mPlayerListener)
    {
        LOGGER.d("setMediaController() called");
        // Keeping the controller reference makes actionFinish skip stopping the view and lets hide
        // close the controller.
        videoView.setMediaController(controller, mPlayerListener);
        mediaController = controller;
    }

    /**
     * Runs at the end of actionPause.
     */
    protected void onPause() {
        LOGGER.v("Video player was paused.");
    }

    /**
     * Runs at the end of the posted resume work on the main thread.
     */
    protected void onResume() {
        LOGGER.v("Video player was resumed.");
    }

    private boolean reclaimVideoViewOnStop() {
        // the video view is stopped on finish only when no media controller is attached
        return mediaController == null;
    }

    private void hideLoadingView() {
        setLoadingViewVisibilitySafely(View.GONE);
    }

    private void showLoadingView() {
        setLoadingViewVisibilitySafely(View.VISIBLE);
    }

    /**
     * Posts to the main looper so that callers such as tick need not be on it; nothing is posted
     * when no loading view is set.
     */
    private void setLoadingViewVisibilitySafely(final int visibleState) {
        if (this.loadingView != null) {
            Handler mainThreadHandler = new Handler(getContext().getMainLooper());
            mainThreadHandler.post(new SafeRunnable() {
                @Override
                public void safeRun()
                {
                VideoPlayer.this.loadingView.setVisibility(visibleState);
                }
            });
        }
    }

    /**
     * Removes the view only when its parent is a ViewGroup, and returns whether it did.
     */
    private boolean removeViewFromParent(View loadingView) {
        Object loadingViewParent = loadingView.getParent();
        if (loadingViewParent != null && loadingViewParent instanceof ViewGroup) {
            ((ViewGroup)loadingViewParent).removeView(loadingView);

            return true;
        }

        return false;
    }

    @Override
    public void tick()
    {
        // The first tick after play hides the loading view that play showed.
        hideLoadingView();

        LOGGER.d("tick - duration: " + getDuration() + " elapsedTime: " + getCurrentPosition() + " progress: " + getProgressAsPercentage() + "%");

        int elapsedTime = getCurrentPosition();

        // A position is saved only when the duration is known and the elapsed time is non-zero, so
        // a 0 reading does not overwrite it; for example, duration 60000 with elapsed 12000 saves
        // 12000.
        if (duration != 0 && elapsedTime != 0)
        {
            currentVideoPosition = elapsedTime;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        LOGGER.d(getLogTag() + " player prepared; duration:" + (mp.getDuration() / 1000) + "seconds; canSeekForward: " + videoView.canSeekForward());
        // The duration drives getVideoType and gates position saving in tick.
        duration = mp.getDuration();

        // These listeners are registered on the MediaPlayer itself, once it has been prepared.
        mp.setOnBufferingUpdateListener(this);
        mp.setOnSeekCompleteListener(this);
        mp.setOnInfoListener(this);
        mp.setOnVideoSizeChangedListener(this);


            LOGGER.d(getLogTag() + " VIDEO SIZE : " + mp.getVideoWidth() + "x" + mp.getVideoHeight());
        }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        LOGGER.e("fsm[aPly] - onError called");
        hideLoadingView();

        // If the error arrives while the machine is in PROCESSING, the state is set to PLAYING so
        // that the PLAYING ERROR rule applies and actionFinish returns the machine to INIT.
        if (stateMachine.getCurrentState() == VideoState.PROCESSING)
        {
            stateMachine.setState(VideoState.PLAYING); // TODO [queue]: is there any better way to know from what state we got here - maybe we need a queue?
        }
        stateMachine.processEvent(VideoEvent.ERROR);

        if ( videoPlayerListener != null ) {
            // Codes 1, 100 and 200 are reported by the names in their messages, and any other code
            // is reported by number together with extra.
            switch (what) {
                case 1:
                    videoPlayerListener.onError(new Exception("Error in media player: MEDIA_ERROR_UNKNOWN, " + extra));
                    break;
                case 100:
                    videoPlayerListener.onError(new Exception("Error in media player: MEDIA_ERROR_SERVER_DIED, " + extra));
                    break;
                case 200:
                    videoPlayerListener.onError(new Exception("Error in media player: MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK, " + extra));
                    break;
                default:
                    videoPlayerListener.onError(new Exception("Error in media player: " + what + ", " + extra));
            }
        } else {
            LOGGER.d(getLogTag() + " error: " + what + "," + extra);
        }

        // Returning true tells the Android MediaPlayer the error was handled, so it does not go on
        // to call onCompletion.
        return true;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        LOGGER.d(getLogTag() + " playback complete");

        // The listener is told first, then the position is reset and FINISH takes PLAYING to INIT
        // through actionFinish.
        videoPlayerListener.onVideoFinished(false);

        videoView.seekTo(-1); //complete ok?
        currentVideoPosition = 0; // TODO: wozu dieses 0?

        stateMachine.processEvent(VideoEvent.FINISH);
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        LOGGER.d(getLogTag() + " buffering: " + percent);
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        int position = mp.getCurrentPosition();
        LOGGER.d(getLogTag() + " seek complete: " + position);
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        LOGGER.d(getLogTag() + " info: " + what + "," + extra);

        // Returning true marks the info event as handled.
        return true;
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height ) {
        LOGGER.d(getLogTag() + " VIDEO SIZE CHANGED: " + width + "x" + height );

    }

    public void resetPlayer()
    {
        // Ignored while an async prepare is running; otherwise RESET from PLAYING pauses, prepares
        // if needed and resumes at the saved position, and from PAUSED it only prepares.
        if (!isPreparing) {
            stateMachine.processEvent(VideoEvent.RESET);
        }
    }

    /**
     * Chosen by getVideoType from whether a duration is known.
     */
    public enum VideoType {
        STREAMING,
        PROGRESSIVE
    }

    interface MediaFileCheckListener {
        void onChecked(boolean isChecked);
    }
}
