/*
 * Plays a video in an abstract Android layout and routes play, pause, stop, finish, error, URI and
 * fullscreen changes through a VideoPlayerFSM whose rule table is built once in the constructor.
 * The public methods and the media and view callbacks only post events. The runnables attached to
 * each rule do the work, and some fullscreen runnables post a follow-up event to finish a two-step
 * transition. While a video with a known duration plays, a ProgressThread polls the position every
 * 250 ms and reports elapsed time and a single impression, and it fires quartile and midpoint
 * notifications from a time-ordered map. When the prepared duration is zero, a Timer fires the
 * midpoint instead, and subclasses supply the log tag, the counter label and the user listener
 * calls.
 */
package com.garvevo.mobilesdk.publisher.vast.player;

import static com.garvevo.mobilesdk.publisher.vast.player.VideoEvent.*;
import static com.garvevo.mobilesdk.publisher.vast.player.VideoProgress.*;
import static com.garvevo.mobilesdk.publisher.vast.player.VideoState.*;

import android.content.Context;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garvevo.mobilesdk.commons.threading.SafeRunnable;
import com.garvevo.mobilesdk.publisher.vast.BaseVideoConfiguration;
import com.garvevo.mobilesdk.publisher.vast.internal.FullscreenCloseButton;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A layout around a video view that handles displaying video to the user.
 */
public abstract class VideoPlayer extends RelativeLayout {

    /**
     * View ids given to the fullscreen container, its close button and the internal video view;
     * the close button's id is what the counter label's BELOW rule points at.
     */
    private static final int FULLSCREEN_ID = 11223344;
    private static final int CLOSE_FULLSCREEN_ID = 11227766;
    private static final int INTERNAL_VIDEO_VIEW_ID = 230018890;
    private InternalVideoView videoView;
    /**
     * Kept for playRunnable, which throws IllegalStateException if this is still null when a PLAY
     * rule runs.
     */
    private String videoUri;
    private boolean fullscreen = false;
    /**
     * Last known playback position in ms. pauseRunnable and the progress thread write it (the
     * thread only writes non-zero readings), the resume and fullscreen runnables seek back to it,
     * and destroy and reInitRunnable reset it to 0.
     */
    private int currentVideoPosition = 0;
    /**
     * Container built by toggleFullscreenMode and placed over the activity's content view;
     * exitFullscreenMode sets it back to null.
     */
    private RelativeLayout fullscreenView;
    /**
     * The listener used to send notifications regarding the state of the player.
     */
    private VideoPlayerListener videoPlayerListener;
    /**
     * Controller passed to setMediaController; fullscreen reuses it when present, and
     * exitFullscreenMode puts it back on the video view.
     */
    private MediaController userMediaController;
    /**
     * Protected so subclasses can reach the user's completion and error listeners from
     * notifyUserOnCompletionListener and notifyUserOnErrorListener.
     */
    protected MediaPlayer.OnCompletionListener userOnCompletionListener;
    protected MediaPlayer.OnErrorListener userOnErrorListener;
    private MediaPlayer.OnPreparedListener userOnPreparedListener;
    /**
     * Set true at the end of onPrepared's setup and false by destroy and reInitRunnable; the
     * progress thread reads positions only while it is true.
     */
    private AtomicBoolean isMediaPlayerPrepared = new AtomicBoolean(false);
    private ProgressThread progressThread;
    /**
     * One-shot guard for the impression reported by the progress thread; volatile because the
     * polling thread sets it and destroy clears it from another thread.
     */
    private volatile boolean progressChanged = false;
    /**
     * Duration in ms captured in onPrepared; a value of 0 marks the video as streaming and also
     * keeps the progress thread away from its percentage division.
     */
    private int duration;
    /**
     * Set to END by finishRunnable and cleared to null by playRunnable and setVideoURI.
     */
    private VideoProgress currentVideoProgress = VideoProgress.START;
    /**
     * Set when the prepared duration is 0; it keeps startProgressThread from creating a thread and
     * makes a running one return. setVideoURI and destroy clear it.
     */
    private volatile boolean isStreamingVideo = false;
    private VideoPlayerFSM stateMachine;
    /**
     * Read only when fullscreen opens, so a change takes effect at the next fullscreen entry.
     */
    private boolean controlsEnabled = true;
    /**
     * Wrapper holding the video view and a transparent overlay; it is the unit moved between this
     * layout and the fullscreen container.
     */
    private RelativeLayout videoLayout;
    /**
     * The tag the subclasses of VideoPlayer should use.
     *
     * @return a string which will be used as a tag for all log messages
     */
    protected abstract String getLogTag();

    /**
     * Exposes the wrapper that changes parent on fullscreen entry and exit, so views added to it
     * travel with the video.
     */
    protected RelativeLayout getVideoLayout() {
        return videoLayout;
    }

    /**
     * Field initializers, including every rule runnable, run after super and before this body, so
     * initStateMachine registers non-null runnables. The configuration is stored before the view
     * tree is built.
     */
    public VideoPlayer(Context context, BaseVideoConfiguration configuration) {
        super(context);
        this.videoConfiguration = configuration;
        initVideoView(context);
        initStateMachine();

    }

    /**
     * Builds this → videoLayout → (video view, transparent FrameLayout on top). playRunnable calls
     * it again to build a fresh tree when the video view has no parent. The view listener turns
     * the view's own start and pause into PLAY and PAUSE events, so the state machine stays in
     * step when the user works the media controller.
     */
    private void initVideoView(Context aContext) {
        videoView = new InternalVideoView(aContext);
        videoView.setId(INTERNAL_VIDEO_VIEW_ID);
        videoView.setKeepScreenOn(true);
        videoView.setInternalVideoViewListener(new InternalVideoView.InternalVideoViewListener() {
            @Override
            public void onStart() {
                stateMachine.processEvent(VideoEvent.PLAY);
            }

            @Override
            public void onPause() {
                stateMachine.processEvent(VideoEvent.PAUSE);
            }
        });
        videoLayout = new RelativeLayout(aContext);
        addView(videoLayout, new LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        LayoutParams lp = new LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        lp.addRule(CENTER_IN_PARENT);
        videoLayout.addView(videoView, lp);
        // Added after the video view with the same size, so it is drawn over the video and covers
        // it completely.
        FrameLayout frameLayout = new FrameLayout(aContext);
        frameLayout.setBackgroundColor(Color.TRANSPARENT);
        LayoutParams flp = new LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        flp.addRule(CENTER_IN_PARENT);
        videoLayout.addView(frameLayout, flp);
    }

    public void setControlsEnabled(boolean controlsEnabled) {
        this.controlsEnabled = controlsEnabled;
    }

    public VideoProgress getCurrentVideoProgress() {
        return currentVideoProgress;
    }

    /**
     * Every value other than VISIBLE, GONE included, makes the video view INVISIBLE while this
     * layout takes the requested value; invalidate asks for a redraw after the change.
     */
    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        if (visibility == View.VISIBLE) {
            videoView.setVisibility(View.VISIBLE);
            videoView.invalidate();
        } else {
            videoView.setVisibility(View.INVISIBLE);
            videoView.invalidate();
        }
    }

    /**
     * Each rule maps a (state, event) pair to a next state and a runnable. PLAY from PAUSED
     * resumes at the saved position, while PLAY from INIT or FINISHED restarts from 0. No
     * SET_VIDEO_URL rule is registered for INIT.
     */
    private void initStateMachine() {
        stateMachine = new VideoPlayerFSM();

        stateMachine.addRule(INIT, PLAY, PLAYING, playRunnable);
        stateMachine.addRule(INIT, TRIGGER_FULLSCREEN, GOING_TO_FULLSCREEN, fullscreenInitRunnable);
        stateMachine.addRule(PLAYING, PAUSE, PAUSED, pauseRunnable);
        stateMachine.addRule(PLAYING, FINISH, FINISHED, finishRunnable);
        stateMachine.addRule(PLAYING, STOP, FINISHED, stopRunnable);
        stateMachine.addRule(PLAYING, SET_VIDEO_URL, INIT, stopRunnable);
        stateMachine.addRule(PLAYING, TRIGGER_FULLSCREEN, GOING_TO_FULLSCREEN, playingFullscreenRunnable);
        stateMachine.addRule(PLAYING, ERROR, INIT, stopRunnable);

        // The two transitional states have no work of their own. The runnable that entered
        // GOING_TO_FULLSCREEN posts FULLSCREEN_OPENED or FULLSCREEN_PAUSED_OPENED to land in the
        // matching fullscreen state.
        stateMachine.addRule(GOING_TO_FULLSCREEN, FULLSCREEN_OPENED, PLAYING_FULLSCREEN, null);
        stateMachine.addRule(GOING_TO_FULLSCREEN, FULLSCREEN_PAUSED_OPENED, PAUSED_FULLSCREEN, null);


        // The closing runnables post CLOSE_FULLSCREEN or CLOSE_FULLSCREEN_PAUSED to pick PLAYING
        // or PAUSED; FINISH is the event finishFullscreenRunnable posts, and it leads to FINISHED.
        stateMachine.addRule(CLOSING_FULLSCREEN, CLOSE_FULLSCREEN, VideoState.PLAYING, null);
        stateMachine.addRule(CLOSING_FULLSCREEN, CLOSE_FULLSCREEN_PAUSED, VideoState.PAUSED, null);
        stateMachine.addRule(CLOSING_FULLSCREEN, FINISH, FINISHED, null);


        stateMachine.addRule(PAUSED, PLAY, PLAYING, resumeRunnable);
        stateMachine.addRule(PAUSED, STOP, FINISHED, stopRunnable);
        stateMachine.addRule(PAUSED, SET_VIDEO_URL, INIT, stopRunnable);
        stateMachine.addRule(PAUSED, TRIGGER_FULLSCREEN, GOING_TO_FULLSCREEN, pausedFullscreenRunnable);

        // A completion in fullscreen passes through CLOSING_FULLSCREEN: finishFullscreenRunnable
        // posts FINISH again, and the CLOSING_FULLSCREEN rule above turns that into FINISHED.
        stateMachine.addRule(PLAYING_FULLSCREEN, CLOSE_FULLSCREEN, CLOSING_FULLSCREEN, closePlayingFullscreenRunnable);
        stateMachine.addRule(PLAYING_FULLSCREEN, FINISH, CLOSING_FULLSCREEN, finishFullscreenRunnable);
        stateMachine.addRule(PLAYING_FULLSCREEN, PAUSE, PAUSED_FULLSCREEN, pauseRunnable);
        stateMachine.addRule(PLAYING_FULLSCREEN, SET_VIDEO_URL, INIT, stopFullscreenRunnable);
        stateMachine.addRule(PLAYING_FULLSCREEN, ERROR, INIT, stopFullscreenRunnable);
        stateMachine.addRule(PLAYING_FULLSCREEN, STOP, FINISHED, stopFullscreenRunnable);

        stateMachine.addRule(PAUSED_FULLSCREEN, PLAY, PLAYING_FULLSCREEN, resumeRunnable);
        stateMachine.addRule(PAUSED_FULLSCREEN, CLOSE_FULLSCREEN, CLOSING_FULLSCREEN, closePausedFullscreenRunnable);
        stateMachine.addRule(PAUSED_FULLSCREEN, SET_VIDEO_URL, INIT, stopFullscreenRunnable);
        stateMachine.addRule(PAUSED_FULLSCREEN, STOP, FINISHED, stopFullscreenRunnable);

        // From FINISHED, PLAY restarts through playRunnable's seek to 0, and a new URI only resets
        // counters through reInitRunnable, because stopRunnable has already run.
        stateMachine.addRule(FINISHED, PLAY, PLAYING, playRunnable);
        stateMachine.addRule(FINISHED, SET_VIDEO_URL, INIT, reInitRunnable);
        stateMachine.addRule(FINISHED, TRIGGER_FULLSCREEN, GOING_TO_FULLSCREEN, fullscreenInitRunnable);
    }

    /**
     * A lighter reset than destroy. It clears the prepared and buffered flags, stops the progress
     * thread and zeroes the position, but leaves the progress map, the impression guard, the
     * midpoint timer and the video view as they are.
     */
    private Runnable reInitRunnable = new SafeRunnable() {
        @Override
        public void safeRun() {
            isMediaPlayerPrepared.set(false);
            isBuffered = false;
            if (progressThread != null) {
                progressThread.destroy();
                progressThread = null;
            }
            currentVideoPosition = 0;
        }
    };
    /**
     * Used from INIT or FINISHED: it moves the layout into fullscreen, starts playback from 0,
     * then posts FULLSCREEN_OPENED to move GOING_TO_FULLSCREEN to PLAYING_FULLSCREEN.
     */
    private Runnable fullscreenInitRunnable = new SafeRunnable() {
        @Override
        public void safeRun() {
            toggleFullscreenMode();
            playRunnable.run();
            stateMachine.processEvent(FULLSCREEN_OPENED);
        }
    };

    /**
     * END is reported before the layout returns, and the trailing FINISH event moves
     * CLOSING_FULLSCREEN to FINISHED.
     */
    private Runnable finishFullscreenRunnable = new SafeRunnable() {
        @Override
        public void safeRun() {
            finishRunnable.run();
            exitFullscreenMode();
            stateMachine.processEvent(FINISH);
        }
    };
    /**
     * Enters fullscreen without starting playback; the seek to the saved position keeps the shown
     * frame where the user paused.
     */
    private Runnable pausedFullscreenRunnable = new SafeRunnable() {
        @Override
        public void safeRun() {
            toggleFullscreenMode();
            videoView.seekTo(currentVideoPosition);
            stateMachine.processEvent(FULLSCREEN_PAUSED_OPENED);
        }
    };
    /**
     * Pausing first records currentVideoPosition and stops the progress thread before the layout
     * moves. resumeRunnable only posts to the main looper, so the actual seek and start happen
     * after this runnable and its FULLSCREEN_OPENED event have been processed.
     */
    private Runnable playingFullscreenRunnable = new SafeRunnable() {
        @Override
        public void safeRun() {
            pauseRunnable.run();
            toggleFullscreenMode();
            videoView.seekTo(currentVideoPosition);
            resumeRunnable.run();
            stateMachine.processEvent(FULLSCREEN_OPENED);
        }
    };
    /**
     * Moves the layout back while still paused, then posts CLOSE_FULLSCREEN_PAUSED so
     * CLOSING_FULLSCREEN resolves to PAUSED.
     */
    private Runnable closePausedFullscreenRunnable = new SafeRunnable() {
        @Override
        public void safeRun() {
            exitFullscreenMode();
            videoView.seekTo(currentVideoPosition);
            stateMachine.processEvent(CLOSE_FULLSCREEN_PAUSED);
        }
    };
    /**
     * Posts no follow-up event because its rules already lead straight to INIT or FINISHED.
     */
    private Runnable stopFullscreenRunnable = new SafeRunnable() {
        @Override
        public void safeRun() {
            stopRunnable.run();
            exitFullscreenMode();
        }
    };
    /**
     * Mirrors playingFullscreenRunnable: it saves the position by pausing, moves the layout back,
     * seeks, queues the resume on the main looper and posts CLOSE_FULLSCREEN so CLOSING_FULLSCREEN
     * resolves to PLAYING.
     */
    private Runnable closePlayingFullscreenRunnable = new SafeRunnable() {
        @Override
        public void safeRun() {
            pauseRunnable.run();
            exitFullscreenMode();
            videoView.seekTo(currentVideoPosition);
            resumeRunnable.run();
            stateMachine.processEvent(CLOSE_FULLSCREEN);
        }
    };
    /**
     * This runnable stops the video. The video cannot be resumed by calling play again.
     */
    private Runnable stopRunnable = new SafeRunnable() {
        // Shared by the STOP, SET_VIDEO_URL and ERROR rules: destroy clears all per-playback
        // state, then the view stops playback. ERROR and SET_VIDEO_URL lead back to INIT, and STOP
        // leads to FINISHED.
        @Override
        public void safeRun() {
            destroy();
            videoView.stopPlayback();
        }
    };

    /**
     * This runnable finishes the video. The video cannot be resumed by calling play again, but
     * it can be restarted from the beginning.
     */
    private Runnable finishRunnable = new SafeRunnable() {
        // END is reported here rather than through the progress map, which never holds an END
        // entry because initVideoProgressNotifications registers only the two quartiles and the
        // midpoint.
        public void safeRun() {
            destroy();
            currentVideoProgress = END;
            if (videoPlayerListener != null) {
                videoPlayerListener.onProgressChanged(END);
            }
        }
    };

    /**
     * Full per-playback reset shared by stopRunnable and finishRunnable. The map is cleared under
     * its lock because the progress thread iterates it. Since registeredVideoProgresses is
     * consumed at prepare time, quartile and midpoint events need registerProgressNotifications
     * again before the next preparation.
     */
    private void destroy() {
        isMediaPlayerPrepared.set(false);
        isBuffered = false;
        isStreamingVideo = false;
        if (progressThread != null) {
            progressThread.destroy();
            progressThread = null;
        }
        currentVideoPosition = 0;
        progressChanged = false;
        if (midpointTriggerTimer != null) {
            midpointTriggerTimer.cancel();
            midpointTriggerTimer = null;
        }
        synchronized (progressMap) {
            progressMap.clear();
        }
        removeView(videoView);
    }

    /**
     * This runnable plays the video.
     */
    private Runnable playRunnable = new SafeRunnable() {
        // The progress thread starts before playback so polling is already running when
        // preparation completes; it reports nothing until isMediaPlayerPrepared is set. The
        // internal listeners are set on each play so a rebuilt video view gets them too, and
        // seekTo(0) makes this path always start from the beginning.
        public void safeRun() {
            if (videoUri == null) {
                throw new IllegalStateException("No Video URI was provided for the player.");
            }

            startProgressThread();
            currentVideoProgress = null;
            if (videoView.getParent() == null) {
                initVideoView(getContext());
            }
            videoView.setVideoURI(Uri.parse(videoUri));
            videoView.setOnCompletionListener(onCompletionListener);
            videoView.setOnPreparedListener(onPreparedListener);
            videoView.setOnErrorListener(onErrorListener);
            videoView.seekTo(0);
            videoView.start();
        }
    };
    /**
     * This runnable resumes the video.
     */
    private Runnable resumeRunnable = new SafeRunnable() {
        // The work is posted to the main looper, so playback restarts asynchronously after the
        // caller returns. The listener hears that playback resumed, with the current fullscreen
        // flag, before the seek to the saved position.
        public void safeRun() {
            Handler handler = new Handler(videoView.getContext().getMainLooper());
            handler.post(new SafeRunnable() {
                @Override
                public void safeRun() {

                    if (isFullscreen()) {
                        videoPlayerListener.onPlaybackChanged(true, true);
                    } else {
                        videoPlayerListener.onPlaybackChanged(true, false);
                    }
                    startProgressThread();
                    Log.d(getLogTag(), "resuming to:" + currentVideoPosition + ", buffer: " + videoView.getBufferPercentage());
                    videoView.seekTo(currentVideoPosition);
                    videoView.start();

                }
            });
        }
    };
    /**
     * This runnable pauses the video.
     */
    private Runnable pauseRunnable = new SafeRunnable() {
        // The position is read after the view pauses so a later resume lands on the same frame.
        // For example, pausing at 12340 ms stores 12340, and resumeRunnable seeks there. Stopping
        // the progress thread here keeps elapsed-time reports from arriving while paused.
        public void safeRun() {
            if (isFullscreen()) {
                videoPlayerListener.onPlaybackChanged(false, true);
            } else {
                videoPlayerListener.onPlaybackChanged(false, false);
            }

            videoView.pause();
            currentVideoPosition = videoView.getCurrentPosition();
            Log.d(getLogTag(), "paused, buffer: " + videoView.getBufferPercentage());
            if (progressThread != null) {
                progressThread.destroy();
                progressThread = null;
            }

        }
    };

    /**
     * Sets the listener that will receive notifications regarding the state of the player.
     *
     * @param videoPlayerListener The listener for notifications.
     */
    public void setVideoPlayerListener(VideoPlayerListener videoPlayerListener) {
        this.videoPlayerListener = videoPlayerListener;
    }

    public VideoPlayerListener getVideoPlayerListener() {
        return videoPlayerListener;
    }


    /**
     * Pauses the video.
     */
    public void pause() {
        // Only posts PAUSE; rules for it exist from PLAYING and PLAYING_FULLSCREEN.
        Log.d(getLogTag(), "pause");
        stateMachine.processEvent(VideoEvent.PAUSE);
    }

    /**
     * Enters fullscreen. A black container is laid over the activity's content view, videoLayout
     * is moved into it, and a top-left close button is added that posts CLOSE_FULLSCREEN. A
     * controller is attached when enabled, then the flag is set, the listener and subclass hook
     * are told, and the subclass counter label goes below the button.
     */
    private MediaController toggleFullscreenMode() {
        Log.d(getLogTag(), "toggle fullscreen mode");
        FrameLayout frameLayout = (FrameLayout) getRootView().findViewById(android.R.id.content);
        // relative layout fullscreenView contains the video layout and the close button
        fullscreenView = new RelativeLayout(getContext());
        // Setting a click listener makes the container clickable, so touches on the black area are
        // consumed instead of reaching the content underneath.
        fullscreenView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // do nothing; just avoiding the default click behavior of the player
            }
        });
        fullscreenView.setId(FULLSCREEN_ID);
        fullscreenView.setBackgroundColor(Color.BLACK);


        // add video layout of the video player to the fullscreen view
        removeView(videoLayout);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        lp.addRule(CENTER_IN_PARENT);
        // videoLayout was removed from this layout just above; adding a view that still has a
        // parent throws IllegalStateException, so that removal must come first.
        fullscreenView.addView(videoLayout, lp);

        // add fullscreen container to the root view
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        // MATCH_PARENT in the content FrameLayout, added after its existing children, makes the
        // container cover the whole content area.
        frameLayout.addView(fullscreenView, params);

        // params for the close button (top left)
        RelativeLayout.LayoutParams btnlp = new RelativeLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        btnlp.addRule(ALIGN_PARENT_TOP);
        btnlp.addRule(ALIGN_PARENT_LEFT);

        // close button margins
        btnlp.topMargin = 10;
        btnlp.rightMargin = 10;

        FullscreenCloseButton closeFullscreen = new FullscreenCloseButton(getContext(), true);
        closeFullscreen.setId(CLOSE_FULLSCREEN_ID);
        fullscreenView.addView(closeFullscreen, btnlp);

        closeFullscreen.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                stateMachine.processEvent(VideoEvent.CLOSE_FULLSCREEN);
            }
        });

        // The user's controller is preferred so its setup carries into fullscreen. When controls
        // are disabled, the view keeps whatever controller it had.
        MediaController cntrl = userMediaController != null ? userMediaController : new MediaController(getContext());
        if (controlsEnabled) {
            videoView.setMediaController(cntrl);
            try {
                cntrl.show();
            } catch (Exception ex) {
                // showing the controller may fail; ignored
            }
        }

        // Set before the listener and the hook run, so isFullscreen() already returns true inside
        // them and in later pause and resume reports.
        fullscreen = true;
        // notify the listener
        if (videoPlayerListener != null) {
            videoPlayerListener.onFullscreenStateChanged(true);
        }

        onFullscreenMode(true, fullscreenView);
        // The label must already carry RelativeLayout.LayoutParams, because they are cast and
        // given a BELOW rule before the label is added.
        TextView counterLabel = getCounterLabel();
        if (counterLabel != null) {
            ((RelativeLayout.LayoutParams) counterLabel.getLayoutParams()).addRule(BELOW, closeFullscreen.getId());
            fullscreenView.addView(counterLabel);
        }
        return cntrl;
    }

    /**
     * Subclass hook. On entry it gets the new container, and on exit it gets null because
     * exitFullscreenMode clears the field before calling it.
     */
    protected void onFullscreenMode(boolean fullscreen, RelativeLayout fullscreenView) {

    }

    /**
     * Returning null means no label is added to the fullscreen container.
     */
    protected abstract TextView getCounterLabel();

    /**
     * Undoes toggleFullscreenMode in reverse order and needs fullscreenView to be set. The user's
     * controller, or null when none was given, replaces the one set for fullscreen.
     */
    private void exitFullscreenMode() {
        Log.d(getLogTag(), "exit fullscreen mode");
        FrameLayout frameLayout = (FrameLayout) getRootView().findViewById(android.R.id.content);

        fullscreenView.removeView(videoLayout);
        frameLayout.removeView(fullscreenView);

        // add video layout back to player
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        lp.addRule(CENTER_IN_PARENT);
        addView(videoLayout, lp);

        videoView.setMediaController(userMediaController);
        fullscreenView = null;
        fullscreen = false;
        videoPlayerListener.onFullscreenStateChanged(false);

        onFullscreenMode(false, fullscreenView);
    }

    /**
     * Keeps at most one polling thread. The streaming check happens here and again inside the
     * thread's loop, since the flag is only known after preparation.
     */
    private void startProgressThread() {
        // for streaming videos the progress thread doesn't operate
        if (progressThread == null && !isStreamingVideo) {
            progressThread = new ProgressThread();
            progressThread.start();
        }
    }

    /**
     * Plays the video.
     */
    public void play() {
        // From INIT or FINISHED this plays from the start; from the paused states it resumes at
        // the saved position.
        Log.d(getLogTag(), "play");
        stateMachine.processEvent(VideoEvent.PLAY);
    }

    /**
     * Stops the video. After calling this method the video cannot be resumed from the same position by calling play.
     */
    public void stop() {
        // Rules exist from the playing and paused states, in and out of fullscreen; each leads to
        // FINISHED through stopRunnable or stopFullscreenRunnable.
        Log.d(getLogTag(), "stop");
        stateMachine.processEvent(VideoEvent.STOP);
    }

    /**
     * Sets a new URI for the video displayed in the player.
     *
     * @param uri The URI of the video.
     */
    public void setVideoURI(String uri) {
        // The view gets the new URI before the fields are reset and SET_VIDEO_URL is processed,
        // and the rule's runnable then clears the remaining state. A null uri is accepted here,
        // but a later PLAY from INIT throws in playRunnable.
        videoView.setVideoURI(uri == null ? null : Uri.parse(uri));
        videoUri = uri;
        isStreamingVideo = false;
        currentVideoProgress = null;
        duration = 0;
        Log.d(getLogTag(), "video uri set to: " + uri);
        stateMachine.processEvent(VideoEvent.SET_VIDEO_URL);
    }

    /**
     * Opens or closes the fullscreen mode.
     */
    public void setFullscreen(boolean fullscreen) {
        // CLOSE_FULLSCREEN starts closing from either fullscreen state; CLOSING_FULLSCREEN also
        // accepts it, as the completing event that the closing runnable posts.
        if (fullscreen) {
            stateMachine.processEvent(VideoEvent.TRIGGER_FULLSCREEN);
        } else {
            stateMachine.processEvent(VideoEvent.CLOSE_FULLSCREEN);
        }
    }

    /**
     * True from toggleFullscreenMode until exitFullscreenMode.
     */
    public boolean isFullscreen() {
        return fullscreen;
    }

    /**
     * Returns true if the player is currently playing.
     *
     * @return true if the player is currently playing, false otherwise
     */
    public boolean isPlaying() {
        return videoView.isPlaying();
    }

    /**
     * Returns true if the player can be paused. There may be video which cannot be paused, such as live streaming, thus this method should
     * be called before calling {@link #pause()}.
     *
     * @return true if the player can be paused, false otherwise
     */
    public boolean canPause() {
        return videoView.canPause();
    }

    /**
     * Pending registrations, read once by initVideoProgressNotifications when the player prepares,
     * then set back to null.
     */
    private VideoProgress[] registeredVideoProgresses = null;

    /**
     * Sets the {@link VideoProgress} events which need to be notified.
     */
    public void registerProgressNotifications(VideoProgress... videoProgresses) {
        // The array is kept by reference and only takes effect at the next preparation.
        registeredVideoProgresses = videoProgresses;
    }

    /**
     * Notifies the completion listener registered by the user of the VideoPlayer.
     *
     * @param mp The media player whose playback completed.
     */
    protected abstract void notifyUserOnCompletionListener(MediaPlayer mp);

    /**
     * Notifies the error listener registered by the user of the VideoPlayer.
     *
     * @param mp    The media player that reported the error.
     * @param what  The type of the error.
     * @param extra An extra code specific to the error.
     */
    protected abstract void notifyUserOnErrorListener(MediaPlayer mp, int what, int extra);

    /**
     * The user hook runs before FINISH, which leads to finishRunnable from PLAYING or
     * finishFullscreenRunnable from PLAYING_FULLSCREEN.
     */
    private MediaPlayer.OnCompletionListener onCompletionListener = new MediaPlayer.OnCompletionListener() {
        public void onCompletion(MediaPlayer mp) {
            Log.d(getLogTag(), "playback complete");
            notifyUserOnCompletionListener(mp);
            stateMachine.processEvent(VideoEvent.FINISH);
        }
    };
    private MediaPlayer.OnPreparedListener onPreparedListener = new MediaPlayer.OnPreparedListener() {

        // Captures the duration, builds the progress map, installs the remaining media listeners
        // and marks the player prepared, which lets the progress thread start reporting. For
        // streaming videos there is no progress thread, so the impression is reported here and the
        // midpoint is timed instead. The user's prepared listener runs last, after all internal
        // state is set.
        public void onPrepared(MediaPlayer mp) {
            Log.d(getLogTag(), "player prepared; duration:" + (mp.getDuration() / 1000) + "seconds; canSeekForward: " + videoView.canSeekForward());

            duration = mp.getDuration();
            // A zero duration is what marks the video as streaming; the progress thread then
            // returns and startProgressThread makes no new one.
            if (duration == 0) {
                isStreamingVideo = true;
            }
            initVideoProgressNotifications(duration);

            mp.setOnBufferingUpdateListener(onBufferingUpdateListener);
            mp.setOnSeekCompleteListener(onSeekCompleteListener);
            mp.setOnInfoListener(onInfoListener);

            Log.d(getLogTag(), "VIDEO SIZE : " + mp.getVideoWidth() + "x" + mp.getVideoHeight());
            mp.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
                @Override
                public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
                    Log.d(getLogTag(), "VIDEO SIZE CHANGED: " + width + "x" + height);
                }
            });

            isMediaPlayerPrepared.set(true);

            if (isStreamingVideo) {
                if (videoPlayerListener != null) {
                    videoPlayerListener.onImpression();
                }

                // schedule midroll trigger
                Set<Integer> keys = progressMap.keySet();
                // With a zero duration, MIDPOINT can only be in the map when setMidrollStartTime
                // gave a positive time. The default gives 50 * 0 / 100 = 0, which fails both
                // registration tests. For example, a start time of 30000 gives {30000: MIDPOINT}
                // and a timer firing after 30 s.
                for (final Integer key : keys) {
                    VideoProgress value = progressMap.get(key);
                    int trigger;
                    if ((trigger = key) > 0 && value == VideoProgress.MIDPOINT) {
                        midpointTriggerTimer = new Timer("StreamingVideoMidpointTriggerTimer");
                        TimerTask task = new TimerTask() {
                            @Override
                            public void run() {
                                if (videoPlayerListener != null) {
                                    videoPlayerListener.onProgressChanged(MIDPOINT);
                                }
                            }
                        };
                        // The delay counts from preparation, not from playback position, so
                        // pausing does not postpone it. Timer runs the task on its own thread, so
                        // the listener gets MIDPOINT off the main thread.
                        midpointTriggerTimer.schedule(task, trigger);
                        Log.d(getLogTag(), "Midpoint task scheduled for: " + trigger + "ms");
                    }
                }
            }

            if (userOnPreparedListener != null) {
                userOnPreparedListener.onPrepared(mp);
            }
        }
    };
    /**
     * Created only for streaming midpoints; destroy and onError cancel it so it cannot fire after
     * a stop, finish or failure.
     */
    private Timer midpointTriggerTimer;
    /**
     * Returning true marks every info event as handled; the only work is logging.
     */
    private MediaPlayer.OnInfoListener onInfoListener = new MediaPlayer.OnInfoListener() {
        @Override
        public boolean onInfo(MediaPlayer mp, int what, int extra) {
            Log.d(getLogTag(), "info: " + what + "," + extra);
            return true;
        }
    };

    /**
     * Initializes and registers the progress events for the video player.
     */
    private void initVideoProgressNotifications(int duration) {
        // Times are in ms and use integer arithmetic. For a duration of 120000 the marks are
        // FIRSTQUARTILE 30000, MIDPOINT 60000 and THIRDQUARTILE 90000.
        if (registeredVideoProgresses != null) {
            for (VideoProgress videoProgress : registeredVideoProgresses) {
                int time = -1;
                switch (videoProgress) {
                    case FIRSTQUARTILE:
                        time = 25 * duration / 100;
                        progressMap.put(time, FIRSTQUARTILE);
                        break;

                    case MIDPOINT:
                        // An explicit start time replaces the halfway mark. It is registered only
                        // if it comes before the end, or if it is positive for a zero-duration
                        // stream. With a duration of 120000, a start time of 200000 is dropped.
                        time = midrollStartTime == DEFAULT_MIDROLL_START_TIME ? 50 * duration / 100 : midrollStartTime;
                        if (time < duration || time > 0 && duration == 0) {  // the second condition applies for streaming videos for which the duration is unknown
                            progressMap.put(time, MIDPOINT);
                        }
                        break;

                    case THIRDQUARTILE:
                        time = 75 * duration / 100;
                        progressMap.put(time, THIRDQUARTILE);
                        break;
                }

                // time stays -1 for values the switch does not handle, such as START or END, so
                // registering those adds nothing.
                if (time >= 0) {
                    Log.d(getLogTag(), "Registered video progress notification for: " + videoProgress + ", at time: " + time + "ms.");
                }
            }
            // Cleared so registrations apply to a single preparation.
            registeredVideoProgresses = null;
        }
    }

    private boolean isBuffered = false;
    /**
     * Only logs until a 100 percent update sets isBuffered; destroy and reInitRunnable clear the
     * flag for the next video.
     */
    private MediaPlayer.OnBufferingUpdateListener onBufferingUpdateListener = new MediaPlayer.OnBufferingUpdateListener() {
        @Override
        public void onBufferingUpdate(MediaPlayer mp, int percent) {
            if (!isBuffered) {
                Log.d(getLogTag(), "buffering: " + percent);
                if (percent == 100) {
                    isBuffered = true;
                    if (videoPlayerListener != null) {
                    }
                }
            }
        }
    };
    /**
     * Drops notifications at or before the landing point so a forward seek does not fire every
     * skipped mark on later polls. For example, seeking to 70000 with marks at 30000, 60000 and
     * 90000 leaves only 90000.
     */
    private MediaPlayer.OnSeekCompleteListener onSeekCompleteListener = new MediaPlayer.OnSeekCompleteListener() {
        @Override
        public void onSeekComplete(MediaPlayer mp) {
            int currentPosition = mp.getCurrentPosition();
            Log.d(getLogTag(), "seek complete: " + currentPosition);
            removeProgressNotificationsBeforeTime(currentPosition);
        }
    };

    private void removeProgressNotificationsBeforeTime(int time) {
        Set<Integer> removableProgresses = new HashSet<Integer>();
        // Shares the progressMap lock with the progress thread and destroy, so the thread never
        // scans the map during removal.
        synchronized (progressMap) {
            for (Integer progress : progressMap.keySet()) {
                if (progress <= time) {
                    removableProgresses.add(progress);
                }
            }
            // this is in order to prevent ConcurrentModificationException on progressMap
            for (Integer progress : removableProgresses) {
                VideoProgress vp = progressMap.remove(progress);
                Log.d(getLogTag(), "Removed progress notification: " + vp + ", registered at time: " + progress);
            }
        }
    }

    /**
     * The user's listener runs first, and the midpoint timer is cancelled so it cannot fire after
     * the failure. ERROR leads to INIT through stopRunnable or stopFullscreenRunnable. The
     * listener then gets an Exception naming the known codes, or the raw numbers otherwise.
     * Returning true tells MediaPlayer the error was handled, so it does not go on to call the
     * completion listener.
     */
    private MediaPlayer.OnErrorListener onErrorListener = new MediaPlayer.OnErrorListener() {
        public boolean onError(MediaPlayer mp, int what, int extra) {
            notifyUserOnErrorListener(mp, what, extra);
            if (midpointTriggerTimer != null) {
                midpointTriggerTimer.cancel();
                midpointTriggerTimer = null;
                Log.d(getLogTag(), "Midpoint task timer stopped.");
            }
            stateMachine.processEvent(ERROR);
            if (videoPlayerListener != null) {
                switch (what) {
                    case MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK:
                        videoPlayerListener.onError(new Exception("Error in media player: MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK, " + extra));
                        break;
                    case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
                        videoPlayerListener.onError(new Exception("Error in media player: MEDIA_ERROR_SERVER_DIED, " + extra));
                        break;
                    case MediaPlayer.MEDIA_ERROR_UNKNOWN:
                        videoPlayerListener.onError(new Exception("Error in media player: MEDIA_ERROR_UNKNOWN, " + extra));
                        break;
                    default:
                        videoPlayerListener.onError(new Exception("Error in media player: " + what + ", " + extra));
                        break;
                }
            } else {
                Log.d(getLogTag(), "error: " + what + "," + extra);
            }
            return true;
        }
    };
    /**
     * The start time in milliseconds for the midroll event.
     */
    private int midrollStartTime = -1;
    /**
     * Sentinel for midrollStartTime meaning half the duration; setMidrollStartTime maps every
     * negative input to it.
     */
    private static final int DEFAULT_MIDROLL_START_TIME = -1;
    /**
     * Keyed by trigger time in ms, and a TreeMap iterates keys in ascending order, so the earliest
     * due mark is found first. Two marks at the same time keep only the later put: with a zero
     * duration both quartiles land on key 0 and THIRDQUARTILE remains.
     */
    private Map<Integer, VideoProgress> progressMap = new TreeMap<Integer, VideoProgress>();

    /**
     * Sets the start time of the midroll event. If the value is negative the middle of the video will trigger the midroll event.
     */
    public void setMidrollStartTime(int startTime) {
        // The value is in ms and is read only when the next preparation builds the progress map.
        if (startTime < 0) {
            midrollStartTime = DEFAULT_MIDROLL_START_TIME;
        } else {
            midrollStartTime = startTime;
        }
    }

    /**
     * A thread which will poll for the progress of the video being played.
     *
     */
    private class ProgressThread extends Thread {
        /**
         * Poll interval in ms; a mark fires up to one interval after playback passes it.
         */
        private static final int VIDEO_PROGRESS_POLLING_REFRESH_RATE = 250;
        /**
         * Cleared by destroy() to end the loop after the current sleep; the thread is not
         * interrupted.
         */
        private volatile AtomicBoolean canRun = new AtomicBoolean(true);
        /**
         * Last logged percentage; used only to log each change once.
         */
        private int currentPercentage = -1;

        public void destroy() {
            canRun.set(false);
            Log.d(getLogTag(), "progress thread destroyed");
        }

        @Override
        public void run() {
            try {
                Log.d(getLogTag(), "progress thread started");
                // Each pass fires and removes at most one due mark, so two marks already passed
                // are reported on successive polls 250 ms apart.
                while (canRun.get()) {
                    if (isStreamingVideo) {
                        Log.d(getLogTag(), "progress thread stopped because the video isn't progressive.");
                        return;
                    }
                    if (isMediaPlayerPrepared.get() && duration != 0) {
                        int position = videoView.getCurrentPosition();
                        // A reading of 0 is skipped so a momentary zero, such as one right after a
                        // seek, does not overwrite the saved position.
                        if (position != 0) {
                            currentVideoPosition = position;
                        }
                        // The flag lives in the player and is reset by destroy(), so a
                        // ProgressThread started on resume does not report onImpression again.
                        if (currentVideoPosition > 0 && !progressChanged) {
                            progressChanged = true;
                            if (videoPlayerListener != null) {
                                videoPlayerListener.onImpression();
                            }
                        }
                        if (videoPlayerListener != null) {
                            videoPlayerListener.onElapsedTimeChanged(currentVideoPosition, duration);
                        }
                        // duration is non-zero here, so the division is defined. For example,
                        // 45000 * 100 / 120000 = 37, and the log shows 37% once until the value
                        // changes.
                        int percentage = currentVideoPosition * 100 / duration;
                        if (percentage != currentPercentage) {
                            if (percentage < 100) {
                                Log.d(getLogTag(), "progress: " + percentage + "%" + "; currentTime: " + currentVideoPosition);
                                currentPercentage = percentage;
                            }

                        }

                        int removableProgress = -1;
                        synchronized (progressMap) {
                            // The loop breaks at the first key at or before the position, which is
                            // the smallest due key because the map is ordered.
                            for (Integer progress : progressMap.keySet()) {
                                if (progress <= currentVideoPosition) {
                                    VideoProgress videoProgress = progressMap.get(progress);
                                    removableProgress = progress;
                                    if (videoPlayerListener != null) {
                                        videoPlayerListener.onProgressChanged(videoProgress);
                                    }
                                    break;
                                }
                            }
                            if (removableProgress != -1) {
                                VideoProgress vp = progressMap.remove(removableProgress);
                                Log.d(getLogTag(), "Consumed progress notification: " + vp + ", registered at time: " + removableProgress);
                            }
                        }
                    }
                    // An interrupt is only logged; the loop keeps going until canRun is cleared.
                    try {
                        Thread.sleep(VIDEO_PROGRESS_POLLING_REFRESH_RATE);
                    } catch (InterruptedException e) {
                        Log.e(getLogTag(), "ProgressThread error.", e);
                    }
                }
            } catch (Exception e) {
                // Any other exception ends the thread. progressThread still refers to it, so
                // startProgressThread creates no new one until pause, destroy or reInitRunnable
                // clears the field.
                Log.e(getLogTag(), "ProgressThread error.", e);
            }
        }
    }


    /**
     * Assigned in the constructor before the view tree is built, and replaceable later through
     * setVideoConfiguration.
     */
    protected BaseVideoConfiguration videoConfiguration;

    public BaseVideoConfiguration getVideoConfiguration() {
        return videoConfiguration;
    }

    public void setVideoConfiguration(BaseVideoConfiguration videoConfiguration) {
        this.videoConfiguration = videoConfiguration;
    }

    //--- delegate methods ---//

    public void setOnPreparedListener(MediaPlayer.OnPreparedListener onPreparedListener) {
        // Stored and called by the internal prepared listener that playRunnable installs.
        userOnPreparedListener = onPreparedListener;
    }

    /**
     * This class never calls it directly; onCompletion passes the event to the subclass through
     * notifyUserOnCompletionListener.
     */
    public void setOnCompletionListener(MediaPlayer.OnCompletionListener onCompletionListener) {
        userOnCompletionListener = onCompletionListener;
    }

    /**
     * Likewise only stored; onError hands the error to notifyUserOnErrorListener.
     */
    public void setOnErrorListener(MediaPlayer.OnErrorListener onErrorListener) {
        userOnErrorListener = onErrorListener;
    }

    public int getBufferPercentage() {
        return videoView.getBufferPercentage();
    }

    public int getCurrentPosition() {
        return videoView.getCurrentPosition();
    }

    public int getDuration() {
        // Reads the view each time, unlike the duration field captured once at preparation.
        return videoView.getDuration();
    }

    public boolean canSeekForward() {
        return videoView.canSeekForward();
    }

    public boolean canSeekBackward() {
        return videoView.canSeekBackward();
    }

    public void seekTo(int msec) {
        // After the listeners from onPrepared are installed, the seek-complete handler discards
        // marks at or before the target.
        videoView.seekTo(msec);
    }

    public void setMediaController(MediaController controller) {
        // Also stored so fullscreen can reuse it and exitFullscreenMode can put it back.
        userMediaController = controller;
        videoView.setMediaController(controller);
    }
}
