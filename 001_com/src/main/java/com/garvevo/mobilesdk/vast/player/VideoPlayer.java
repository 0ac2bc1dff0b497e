/*
 * Wraps an internal video view in a layout that plays one video URI, moves it into a black
 * full-screen overlay and back, and reports impressions, quartile progress, end, playback changes
 * and errors to a listener. Public calls and the video view's own pause and start callbacks become
 * events for a state machine. Its rules pair a state and an event with a target state and one of
 * the runnables below. During progressive playback a background thread polls the position every
 * 250 ms and consumes time-keyed notifications from a sorted map built when the media player is
 * prepared. Streams that report a zero duration skip that thread: they get the impression at once
 * and the midpoint from a timer.
 */
package com.garvevo.mobilesdk.vast.player;

import android.content.Context;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnBufferingUpdateListener;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnInfoListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.media.MediaPlayer.OnSeekCompleteListener;
import android.media.MediaPlayer.OnVideoSizeChangedListener;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.RelativeLayout;

import com.garvevo.mobilesdk.view.internal.DefaultCloseButton;
import com.garvevo.mobilesdk.view.internal.SafeRunnable;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Subclasses supply only the log tag. Field initialisers run before the constructor body, so the
 * runnables that the state machine rules reference already exist when those rules are built.
 */
public abstract class VideoPlayer extends RelativeLayout {
	/**
	 * Polls playback on its own thread. Play and resume start a new instance through
	 * startProgressThread when none is running. Pause, stop, finish and re-init end the current
	 * one by clearing its run flag, so it exits after at most one more polling pause.
	 */
	private class ProgressThread extends Thread {

		private static final int VIDEO_PROGRESS_POLLING_REFRESH_RATE = 250;
		private volatile AtomicBoolean canRun = new AtomicBoolean(true);
		private int currentPercentage = -1;
		/**
		 * Copied from the outer flag when the thread is built. A thread started by resume after
		 * the impression has fired never fires it again, while play clears the outer flag first
		 * and so lets its thread fire once.
		 */
		private boolean progressChanged = impressionFired;

		public void destroy() {
			canRun.set(false);
			Log.d(getLogTag(), "progress thread destroyed");
		}

		@Override
		public void run() {
			try {
				Log.d(getLogTag(), "progress thread started");
				while (canRun.get()) {
					// A video can be flagged as a stream after this thread started, when the
					// prepared callback sees a zero duration; the thread then ends on its next
					// pass.
					if (isStreamingVideo) {
						Log.d(getLogTag(), "progress thread stopped because the video isn't progressive.");
						return;
					}
					// Nothing is read until the prepared callback has stored a non-zero duration,
					// which also keeps the percentage division below from dividing by zero.
					if (isMediaPlayerPrepared.get() && duration != 0) {
						int videoPlayerCurrentVideoPosition = videoView.getCurrentPosition();
						// A zero reading leaves the last stored position in place rather than
						// resetting it.
						if (videoPlayerCurrentVideoPosition != 0) {
							currentVideoPosition = videoPlayerCurrentVideoPosition;
						}
						// The impression fires once per playback, the first time
						// the position is past 0.
						if ((currentVideoPosition > 0) && !progressChanged) {
							progressChanged = true;
							impressionFired = true;
							if (videoPlayerListener != null) {
								videoPlayerListener.onImpression();
							}
						}
						// Used only for the log: position 7500 ms of 30000 ms gives 25, and each
						// new value below 100 is logged once.
						int toBeCurrentPercentage = 100 * currentVideoPosition / duration;
						if (toBeCurrentPercentage != currentPercentage) {
							if (toBeCurrentPercentage < 100) {
								Log.d(getLogTag(), "progress: " + toBeCurrentPercentage + "%" + "; currentTime: " + currentVideoPosition);
								currentPercentage = toBeCurrentPercentage;
							}
						}
						// The map iterates keys in ascending order, so the first key at or before
						// the position is the earliest pending milestone, and only that one is
						// sent and removed per pass. With keys 10000, 20000 and 30000 and a
						// position of 31000, the three notifications go out on three passes about
						// 250 ms apart.
						int key = -1;
						synchronized (progressMap) {
							for (int videoProgressKey : progressMap.keySet()) {
								if (videoProgressKey > currentVideoPosition) {
									continue;
								}
								VideoProgress videoProgress = progressMap.get(videoProgressKey);
								key = videoProgressKey;
								if (videoPlayerListener != null) {
									videoPlayerListener.onProgressChanged(videoProgress);
								}
								break;
							}
							if (key != -1) {
								VideoProgress videoProgress = progressMap.remove(key);
								Log.d(getLogTag(), "Consumed progress notification: " + videoProgress + ", registered at time: " + key);
							}
						}
					}
					// An interrupt only cuts the current pause short; the loop keeps running until
					// destroy clears the flag.
					try {
						Thread.sleep(VIDEO_PROGRESS_POLLING_REFRESH_RATE);
					} catch (InterruptedException e) {
						Log.e(getLogTag(), "ProgressThread error.", e);
					}
				}
			} catch (Exception e) {
				Log.e(getLogTag(), "ProgressThread error.", e);
			}
		}
	}

	/**
	 * Sentinel meaning no explicit midroll time; the midpoint is then placed at half the duration.
	 */
	private static final int DEFAULT_MIDROLL_START_TIME = -1;
	
	/**
	 * Fixed view ids for the full-screen overlay and the inner video view.
	 */
	private static final int FULLSCREEN_ID = 11223344;
	private static final int INTERNAL_VIDEO_VIEW_ID = 230018890;
	private boolean fullscreen = false;
	private RelativeLayout fullscreenView;
	/**
	 * Read only when entering full screen, to decide whether a media controller is attached.
	 */
	private boolean controlsEnabled;
	private int currentVideoPosition = 0;

	private int duration;
	/**
	 * Set by the prepared callback only after the duration and notifications are in place; the
	 * progress thread waits on it before polling the player.
	 */
	private AtomicBoolean isMediaPlayerPrepared = new AtomicBoolean(false);

	/**
	 * In the shown code this holds START, null after a new URI or a play, or END after a finish.
	 */
	private VideoProgress currentVideoProgress = VideoProgress.START;
	private VideoPlayerFSM stateMachine;

	private RelativeLayout videoLayout;
	private InternalVideoView videoView;
	private VideoPlayerListener videoPlayerListener;
	private String videoUri;

	/**
	 * Set when the prepared duration is zero, and cleared by a new URI and by destroy. Volatile
	 * because the progress thread reads it.
	 */
	private volatile boolean isStreamingVideo = false;

	/**
	 * Shared with the progress thread through its constructor; see progressChanged.
	 */
	private volatile boolean impressionFired = false;

	private ProgressThread progressThread;

	public VideoPlayer(Context context) {
		super(context);
		controlsEnabled = true;
		initVideoView(context);
		initStateMachine();
	}

	/**
	 * Common teardown for stop and finish. It clears the prepared, buffered and stream flags, ends
	 * the progress thread, cancels any stream midpoint timer and zeroes the saved position, so a
	 * later play starts clean. It does not stop the media player; stopRunnable calls stopPlayback
	 * after it.
	 */
	private void destroy() {
		isMediaPlayerPrepared.set(false);
		isBuffered = false;
		isStreamingVideo = false;
		if (progressThread != null) {
			progressThread.destroy();
			progressThread = null;
		}
		if (midpointTriggerTimer != null) {
			midpointTriggerTimer.cancel();
			midpointTriggerTimer = null;
		}
		currentVideoPosition = 0;
		removeView(videoView);
	}

	/**
	 * Reverses toggleFullscreenMode: the video layout goes back into this view, centred, the
	 * overlay leaves the content frame and the media controller is dropped. The listener is called
	 * without a null check, so one must be set before full screen is used.
	 */
	private void exitFullscreenMode() {
		Log.d(getLogTag(), "exit fullscreen mode");
		FrameLayout rootContainer = (FrameLayout) getRootView().findViewById(android.R.id.content);
		fullscreenView.removeView(videoLayout);
		rootContainer.removeView(fullscreenView);
		LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		layoutParams.addRule(CENTER_IN_PARENT);
		addView(videoLayout, layoutParams);
		videoView.setMediaController(null);
		fullscreenView = null;
		fullscreen = false;
		videoPlayerListener.onFullscreenStateChanged(false);
	}

	/**
	 * Full-screen states are entered in two steps. The runnables that open or close full screen
	 * send FULLSCREEN_OPENED, FULLSCREEN_PAUSED_OPENED, CLOSE_FULLSCREEN, CLOSE_FULLSCREEN_PAUSED
	 * or FINISH themselves when done. The rules from GOING_TO_FULLSCREEN and CLOSING_FULLSCREEN
	 * take only those follow-up events and carry no runnable.
	 */
	private void initStateMachine() {
		stateMachine = new VideoPlayerFSM();

		stateMachine.addRule(VideoState.INIT, VideoEvent.PLAY, VideoState.PLAYING, playRunnable);
		stateMachine.addRule(VideoState.INIT, VideoEvent.TRIGGER_FULLSCREEN, VideoState.GOING_TO_FULLSCREEN, fullscreenInitRunnable);

		stateMachine.addRule(VideoState.PLAYING, VideoEvent.PAUSE, VideoState.PAUSED, pauseRunnable);
		stateMachine.addRule(VideoState.PLAYING, VideoEvent.FINISH, VideoState.FINISHED, finishRunnable);
		stateMachine.addRule(VideoState.PLAYING, VideoEvent.STOP, VideoState.FINISHED, stopRunnable);
		// A new URI or an error while playing stops playback and returns to INIT, ready for the
		// next PLAY.
		stateMachine.addRule(VideoState.PLAYING, VideoEvent.SET_VIDEO_URL, VideoState.INIT, stopRunnable);
		stateMachine.addRule(VideoState.PLAYING, VideoEvent.TRIGGER_FULLSCREEN, VideoState.GOING_TO_FULLSCREEN, playingFullscreenRunnable);
		stateMachine.addRule(VideoState.PLAYING, VideoEvent.ERROR, VideoState.INIT, stopRunnable);

		stateMachine.addRule(VideoState.GOING_TO_FULLSCREEN, VideoEvent.FULLSCREEN_OPENED, VideoState.PLAYING_FULLSCREEN, null);
		stateMachine.addRule(VideoState.GOING_TO_FULLSCREEN, VideoEvent.FULLSCREEN_PAUSED_OPENED, VideoState.PAUSED_FULLSCREEN, null);
		stateMachine.addRule(VideoState.CLOSING_FULLSCREEN, VideoEvent.CLOSE_FULLSCREEN, VideoState.PLAYING, null);
		stateMachine.addRule(VideoState.CLOSING_FULLSCREEN, VideoEvent.CLOSE_FULLSCREEN_PAUSED, VideoState.PAUSED, null);
		stateMachine.addRule(VideoState.CLOSING_FULLSCREEN, VideoEvent.FINISH, VideoState.FINISHED, null);

		stateMachine.addRule(VideoState.PAUSED, VideoEvent.PLAY, VideoState.PLAYING, resumeRunnable);
		stateMachine.addRule(VideoState.PAUSED, VideoEvent.STOP, VideoState.FINISHED, stopRunnable);
		stateMachine.addRule(VideoState.PAUSED, VideoEvent.SET_VIDEO_URL, VideoState.INIT, stopRunnable);
		stateMachine.addRule(VideoState.PAUSED, VideoEvent.TRIGGER_FULLSCREEN, VideoState.GOING_TO_FULLSCREEN, pausedFullscreenRunnable);

		stateMachine.addRule(VideoState.PLAYING_FULLSCREEN, VideoEvent.CLOSE_FULLSCREEN, VideoState.CLOSING_FULLSCREEN, closePlayingFullscreenRunnable);
		stateMachine.addRule(VideoState.PLAYING_FULLSCREEN, VideoEvent.FINISH, VideoState.CLOSING_FULLSCREEN, finishFullscreenRunnable);
		stateMachine.addRule(VideoState.PLAYING_FULLSCREEN, VideoEvent.PAUSE, VideoState.PAUSED_FULLSCREEN, pauseRunnable);
		stateMachine.addRule(VideoState.PLAYING_FULLSCREEN, VideoEvent.SET_VIDEO_URL, VideoState.INIT, stopFullscreenRunnable);
		stateMachine.addRule(VideoState.PLAYING_FULLSCREEN, VideoEvent.ERROR, VideoState.INIT, stopFullscreenRunnable);
		stateMachine.addRule(VideoState.PLAYING_FULLSCREEN, VideoEvent.STOP, VideoState.FINISHED, stopFullscreenRunnable);

		stateMachine.addRule(VideoState.PAUSED_FULLSCREEN, VideoEvent.PLAY, VideoState.PLAYING_FULLSCREEN, resumeRunnable);
		stateMachine.addRule(VideoState.PAUSED_FULLSCREEN, VideoEvent.CLOSE_FULLSCREEN, VideoState.CLOSING_FULLSCREEN, closePausedFullscreenRunnable);
		stateMachine.addRule(VideoState.PAUSED_FULLSCREEN, VideoEvent.SET_VIDEO_URL, VideoState.INIT, stopFullscreenRunnable);
		stateMachine.addRule(VideoState.PAUSED_FULLSCREEN, VideoEvent.STOP, VideoState.FINISHED, stopFullscreenRunnable);

		// After a finish or stop, PLAY restarts from position 0 through playRunnable rather than
		// resuming. A new URI only resets flags, since teardown already ran on the way here.
		stateMachine.addRule(VideoState.FINISHED, VideoEvent.PLAY, VideoState.PLAYING, playRunnable);
		stateMachine.addRule(VideoState.FINISHED, VideoEvent.SET_VIDEO_URL, VideoState.INIT, reInitRunnable);
		stateMachine.addRule(VideoState.FINISHED, VideoEvent.TRIGGER_FULLSCREEN, VideoState.GOING_TO_FULLSCREEN, fullscreenInitRunnable);
	}

	/**
	 * Turns the pending milestone list into millisecond keys in the progress map. A 40000 ms
	 * duration gives FIRSTQUARTILE at 10000, MIDPOINT at 20000 and THIRDQUARTILE at 30000. Keys
	 * are unique, so if an explicit midroll time equals a quartile time, whichever value comes
	 * later in the list replaces the other.
	 */
	private void initVideoProgressNotifications(int duration) {
		if (registeredVideoProgresses != null) {
			for (VideoProgress videoProgress : registeredVideoProgresses) {
				int registeredIndex = -1;
				switch (videoProgress) {
				case FIRSTQUARTILE:
					registeredIndex = duration * 25 / 100;
					synchronized (progressMap) {
						progressMap.put(registeredIndex, VideoProgress.FIRSTQUARTILE);
					}
					break;
				case MIDPOINT:
					// An explicit midroll time replaces the halfway point. It is put in the map
					// only if it falls before the end, so a midroll of 50000 ms is not stored for
					// a 40000 ms video.
					if (midrollStartTime == DEFAULT_MIDROLL_START_TIME) {
						registeredIndex = duration * 50 / 100;
					} else {
						registeredIndex = midrollStartTime;
					}
					// Streaming videos report a zero duration, so a positive midroll time is still accepted for them.
					if (registeredIndex < duration || (registeredIndex > 0 && duration == 0)) {
						synchronized (progressMap) {
							progressMap.put(registeredIndex, VideoProgress.MIDPOINT);
						}
					}
					break;
				case THIRDQUARTILE:
					registeredIndex = duration * 75 / 100;
					synchronized (progressMap) {
						progressMap.put(registeredIndex, VideoProgress.THIRDQUARTILE);
					}
					break;
				// Other values, such as START and END, get no key and leave the index at -1, which
				// also suppresses the log below.
				default:
					break;
				}
				if (registeredIndex >= 0) {
					Log.d(getLogTag(), "Registered video progress notification for: " + videoProgress + ", at time: " + registeredIndex + "ms.");
				}
			}
			// The list is consumed here, so a later prepare, such as a replay, registers nothing
			// unless registerProgressNotifications is called again.
			registeredVideoProgresses = null;
		}
	}

	/**
	 * Builds the view tree: this layout holds videoLayout, which holds the video view and a
	 * transparent frame covering it. Pause and start requests from the video view itself go
	 * through the state machine, just like the public pause and play calls.
	 */
	private void initVideoView(Context context) {
		videoView = new InternalVideoView(context);
		videoView.setId(INTERNAL_VIDEO_VIEW_ID);
		videoView.setKeepScreenOn(true);
		videoView.setInternalVideoViewListener(new InternalVideoView.InternalVideoViewListener() {

			@Override
			public void onPause() {
				stateMachine.processEvent(VideoEvent.PAUSE);
			}

			@Override
			public void onStart() {
				stateMachine.processEvent(VideoEvent.PLAY);
			}
		});
		videoLayout = new RelativeLayout(context);
		addView(videoLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		LayoutParams videoViewParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		videoViewParams.addRule(CENTER_IN_PARENT);
		videoLayout.addView(videoView, videoViewParams);
		// Added after the video view, so it is drawn on top of it.
		FrameLayout clickableFrameOverlay = new FrameLayout(context);
		clickableFrameOverlay.setBackgroundColor(Color.TRANSPARENT);
		LayoutParams clickableOverlayParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		clickableOverlayParams.addRule(CENTER_IN_PARENT);
		videoLayout.addView(clickableFrameOverlay, clickableOverlayParams);
	}

	/**
	 * Drops every milestone at or before the given time, inclusive. Keys are gathered first and
	 * removed afterwards, because removing from the map while iterating its key set would throw
	 * ConcurrentModificationException.
	 */
	private void removeProgressNotificationsBeforeTime(int time) {
		Set<Integer> progressToRemove = new HashSet<Integer>();
		synchronized (progressMap) {
			for (int videoProgressKey : progressMap.keySet()) {
				if (videoProgressKey <= time) {
					progressToRemove.add(videoProgressKey);
				}
			}
			for (int key : progressToRemove) {
				VideoProgress videoProgress = progressMap.remove(key);
				Log.d(getLogTag(), "Removed progress notification: " + videoProgress + ", registered at time: " + key);
			}
		}
	}

	protected abstract String getLogTag();

	public VideoProgress getCurrentVideoProgress() {
		return currentVideoProgress;
	}

	protected RelativeLayout getVideoLayout() {
		return videoLayout;
	}

	public VideoPlayerListener getVideoPlayerListener() {
		return videoPlayerListener;
	}

	public boolean isFullscreen() {
		return fullscreen;
	}

	public boolean isPlaying() {
		return videoView.isPlaying();
	}

	public void pause() {
		Log.d(getLogTag(), "pause");
		stateMachine.processEvent(VideoEvent.PAUSE);
	}

	public void play() {
		Log.d(getLogTag(), "play");
		stateMachine.processEvent(VideoEvent.PLAY);
	}

	/**
	 * At most one progress thread runs. None is created for a stream, which gets its notifications
	 * from the prepared callback instead.
	 */
	private void startProgressThread() {
		if (progressThread == null) {
			if (!isStreamingVideo) {
				progressThread = new ProgressThread();
				progressThread.start();
			}
		}
	}

	/**
	 * Always enters full screen. The video layout moves from this view into a new black layout
	 * added to the window's content frame, with a close button in the top-right corner 10 px from
	 * the edges. Returns the media controller, which the shown callers ignore.
	 */
	private MediaController toggleFullscreenMode() {
		Log.d(getLogTag(), "toggle fullscreen mode");
		FrameLayout rootContainer = (FrameLayout) getRootView().findViewById(android.R.id.content);

		fullscreenView = new RelativeLayout(getContext());
		// An empty click listener makes the overlay clickable, so it consumes taps and they do not
		// reach views beneath it.
		fullscreenView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
			}
		});
		fullscreenView.setId(FULLSCREEN_ID);
		fullscreenView.setBackgroundColor(Color.BLACK);
		removeView(videoLayout);
		LayoutParams videoViewParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		videoViewParams.addRule(CENTER_IN_PARENT);
		fullscreenView.addView(videoLayout, videoViewParams);
		
		FrameLayout.LayoutParams rootLayoutParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

		rootContainer.addView(fullscreenView, rootLayoutParams);

		LayoutParams closeButtonLayoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		closeButtonLayoutParams.addRule(ALIGN_PARENT_TOP, TRUE);
		closeButtonLayoutParams.addRule(ALIGN_PARENT_RIGHT, TRUE);
		closeButtonLayoutParams.topMargin = 10;
		closeButtonLayoutParams.rightMargin = 10;

		// Closing goes through the state machine, using the same rules as setFullscreen(false).
		DefaultCloseButton closeButton = new DefaultCloseButton(getContext());
		fullscreenView.addView(closeButton, closeButtonLayoutParams);
		closeButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				stateMachine.processEvent(VideoEvent.CLOSE_FULLSCREEN);
			}
		});

		// Created even when controls are disabled, but then never attached to the video view.
		final MediaController mediaController = new MediaController(getContext());
		if (controlsEnabled) {
			videoView.setMediaController(mediaController);
			mediaController.show();
		}

		fullscreen = true;
		videoPlayerListener.onFullscreenStateChanged(true);
		return mediaController;
	}

	/**
	 * Milliseconds, or the sentinel; read when the next prepare builds the progress map.
	 */
	private int midrollStartTime = DEFAULT_MIDROLL_START_TIME;

	/**
	 * Sorted by time in ms so the progress thread can take the earliest due milestone. Access is
	 * guarded by synchronizing on the map itself.
	 */
	private Map<Integer, VideoProgress> progressMap = new TreeMap<Integer, VideoProgress>();

	/**
	 * Stores the milestones to track. They become map entries only at the next prepared callback,
	 * when the duration is known.
	 */
	public void registerProgressNotifications(VideoProgress... videoProgresses) {
		registeredVideoProgresses = videoProgresses;
	}
	
	public void setControlsEnabled(boolean enabled) {
		controlsEnabled = enabled;
	}

	/**
	 * Both directions are sent as events. The table has TRIGGER_FULLSCREEN rules only from INIT,
	 * PLAYING, PAUSED and FINISHED, and CLOSE_FULLSCREEN rules only from the full-screen and
	 * closing states.
	 */
	public void setFullscreen(boolean fullscreen) {
		if (fullscreen) {
			stateMachine.processEvent(VideoEvent.TRIGGER_FULLSCREEN);
		} else {
			stateMachine.processEvent(VideoEvent.CLOSE_FULLSCREEN);
		}
	}

	/**
	 * Any negative value restores the sentinel, so -5 puts the midpoint at half the duration.
	 */
	public void setMidrollStartTime(int startTime) {
		if (startTime < 0) {
			midrollStartTime = DEFAULT_MIDROLL_START_TIME;
		} else {
			midrollStartTime = startTime;
		}
	}

	public void setVideoPlayerListener(VideoPlayerListener videoPlayerListener) {
		this.videoPlayerListener = videoPlayerListener;
	}

	/**
	 * Duration, stream flag and progress are reset before the event, so the runnable chosen for it
	 * and the next prepare start clean. The shown table has no rule for this event from INIT.
	 */
	public void setVideoURI(String videoUri) {
		this.videoUri = videoUri;
		isStreamingVideo = false;
		currentVideoProgress = null;
		duration = 0;
		Log.d(getLogTag(), "video uri set to: " + videoUri);
		stateMachine.processEvent(VideoEvent.SET_VIDEO_URL);
	}

	/**
	 * The inner video view follows this view. Only VISIBLE is passed through as is; GONE and
	 * INVISIBLE both make it INVISIBLE.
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

	public void stop() {
		Log.d(getLogTag(), "stop");
		stateMachine.processEvent(VideoEvent.STOP);
	}
	
	/**
	 * A lighter reset used when a new URI arrives after a finish. It resets the flags, the
	 * progress thread and the saved position, without touching the view tree or the timer.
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

	private Timer midpointTriggerTimer;

	/**
	 * Starts in full screen from INIT or FINISHED. The layout is moved first, then playback starts
	 * from 0, then FULLSCREEN_OPENED completes the move to PLAYING_FULLSCREEN.
	 */
	private Runnable fullscreenInitRunnable = new Runnable() {
		@Override
		public void run() {
			toggleFullscreenMode();
			playRunnable.run();
			stateMachine.processEvent(VideoEvent.FULLSCREEN_OPENED);
		}
	};

	/**
	 * The END notification and teardown come before leaving full screen. The FINISH sent at the
	 * end is the second step, from CLOSING_FULLSCREEN to FINISHED.
	 */
	private Runnable finishFullscreenRunnable = new Runnable() {
		@Override
		public void run() {
			finishRunnable.run();
			exitFullscreenMode();
			stateMachine.processEvent(VideoEvent.FINISH);
		}
	};

	/**
	 * The stored position is re-applied after the view is moved, so the paused frame matches where
	 * playback stopped.
	 */
	private Runnable pausedFullscreenRunnable = new Runnable() {
		@Override
		public void run() {
			toggleFullscreenMode();
			videoView.seekTo(currentVideoPosition);
			stateMachine.processEvent(VideoEvent.FULLSCREEN_PAUSED_OPENED);
		}
	};

	/**
	 * Pausing first stores the position and ends the progress thread; after the move, resume
	 * starts a new one. Resume posts its work, so the FULLSCREEN_OPENED event below is sent before
	 * playback actually restarts.
	 */
	private Runnable playingFullscreenRunnable = new Runnable() {

		@Override
		public void run() {
			pauseRunnable.run();
			toggleFullscreenMode();
			videoView.seekTo(currentVideoPosition);
			resumeRunnable.run();
			stateMachine.processEvent(VideoEvent.FULLSCREEN_OPENED);
		}
	};

	private Runnable closePausedFullscreenRunnable = new Runnable() {

		@Override
		public void run() {
			exitFullscreenMode();
			videoView.seekTo(currentVideoPosition);
			stateMachine.processEvent(VideoEvent.CLOSE_FULLSCREEN_PAUSED);
		}
	};

	/**
	 * Sends no follow-up event, because the rules that use it go straight to INIT or FINISHED.
	 */
	private Runnable stopFullscreenRunnable = new Runnable() {

		@Override
		public void run() {
			stopRunnable.run();
			exitFullscreenMode();
		}
	};

	private Runnable closePlayingFullscreenRunnable = new Runnable() {

		@Override
		public void run() {
			pauseRunnable.run();
			exitFullscreenMode();
			videoView.seekTo(currentVideoPosition);
			resumeRunnable.run();
			stateMachine.processEvent(VideoEvent.CLOSE_FULLSCREEN);
		}
	};

	/**
	 * destroy resets the flags, thread and timer, then stopPlayback ends playback of the current
	 * media.
	 */
	private Runnable stopRunnable = new Runnable() {

		@Override
		public void run() {
			destroy();
			videoView.stopPlayback();
		}
	};

	/**
	 * Unlike stop, this does not stop the media player. It handles natural completion and is the
	 * only code that sends END.
	 */
	private Runnable finishRunnable = new Runnable() {

		@Override
		public void run() {
			destroy();
			currentVideoProgress = VideoProgress.END;
			if (videoPlayerListener != null) {
				videoPlayerListener.onProgressChanged(VideoProgress.END);
			}
		}
	};

	/**
	 * Requires a URI, throwing IllegalStateException otherwise, and always starts from 0. The
	 * progress thread starts before the player is prepared and idles until the prepared callback
	 * sets the flag and duration. The listeners are re-attached on each play.
	 */
	private Runnable playRunnable = new Runnable() {

		@Override
		public void run() {
			if (videoUri == null) {
				throw new IllegalStateException("No Video URI was provided for the player.");
			}
			// Cleared before the thread is created, since the thread copies it into its own
			// one-shot flag.
			impressionFired = false;
			startProgressThread();
			currentVideoProgress = null;
			// Rebuilds the view tree if the video view has no parent.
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
	 * Posts its work to the video view, so the seek and start run later on the UI thread rather
	 * than inside the state machine call. The listener is notified there too and must be set.
	 */
	private Runnable resumeRunnable = new Runnable() {

		@Override
		public void run() {

			videoView.post(new Runnable() {
				@Override
				public void run() {
					if (isFullscreen()) {
						videoPlayerListener.onPlaybackChanged(true, true);
					} else {
						videoPlayerListener.onPlaybackChanged(true, false);
					}
					startProgressThread();

					Log.d(getLogTag(), "resuming to:" + currentVideoPosition + ", buffer: " + videoView.getBufferPercentage());

					// Restores the position stored by the last pause, for example 12000 ms, before
					// starting.
					videoView.seekTo(currentVideoPosition);

					videoView.start();
				}
			});
		}
	};

	/**
	 * Notifies the listener, which must be set, and pauses playback. It then stores the position
	 * for the next resume or full-screen move and ends the progress thread, so no milestones fire
	 * while paused.
	 */
	private Runnable pauseRunnable = new Runnable() {

		@Override
		public void run() {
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
	 * Milestones pending from registerProgressNotifications, cleared once they are turned into map
	 * entries.
	 */
	private VideoProgress[] registeredVideoProgresses = null;

	/**
	 * A finished video becomes a FINISH event, so the current state decides whether full screen
	 * must be closed too.
	 */
	private OnCompletionListener onCompletionListener = new OnCompletionListener() {

		public void onCompletion(MediaPlayer mediaplayer) {
			Log.d(getLogTag(), "playback complete");
			stateMachine.processEvent(VideoEvent.FINISH);
		}
	};

	/**
	 * Runs once the media player has loaded the URI. A zero duration marks the video as a stream,
	 * which ends the progress thread on its next pass. The prepared flag is set only after the map
	 * and listeners are ready, because it releases the progress thread.
	 */
	private OnPreparedListener onPreparedListener = new OnPreparedListener() {
		public void onPrepared(MediaPlayer mediaplayer) {
			Log.d(getLogTag(), "player prepared" + "; duration:" + mediaplayer.getDuration() / 1000 + "seconds" + "; canSeekForward: "
					+ videoView.canSeekForward() + "");
			duration = mediaplayer.getDuration();
			if (duration == 0) {
				isStreamingVideo = true;
			}
			initVideoProgressNotifications(duration);
			mediaplayer.setOnBufferingUpdateListener(onBufferingUpdateListener);
			mediaplayer.setOnSeekCompleteListener(onSeekCompleteListener);
			mediaplayer.setOnInfoListener(onInfoListener);
			Log.d(getLogTag(), "VIDEO SIZE : " + mediaplayer.getVideoWidth() + "x" + mediaplayer.getVideoHeight());
			mediaplayer.setOnVideoSizeChangedListener(new OnVideoSizeChangedListener() {

				@Override
				public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
					Log.d(getLogTag(), "VIDEO SIZE CHANGED: " + width + "x" + height);
				}
			});
			isMediaPlayerPrepared.set(true);
			// Streams get the impression here because the progress thread never handles them.
			if (isStreamingVideo) {
				if (videoPlayerListener != null) {
					videoPlayerListener.onImpression();
				}
				// The timer delay counts from preparation, so a midpoint at 15000 ms fires 15 s
				// later even if the video is paused in between; only destroy and the error handler
				// cancel it. The task runs on the timer's own thread, not the UI thread.
				for (final int time : progressMap.keySet()) {
					VideoProgress videoProgress = progressMap.get(time);
					if (time > 0 && videoProgress == VideoProgress.MIDPOINT) {
						midpointTriggerTimer = new Timer("StreamingVideoMidpointTriggerTimer");
						TimerTask task = new TimerTask() {

							@Override
							public void run() {
								if (videoPlayerListener != null) {
									videoPlayerListener.onProgressChanged(VideoProgress.MIDPOINT);
								}
							}
						};
						midpointTriggerTimer.schedule(task, time);
						Log.d(getLogTag(), "Midpoint task scheduled for: " + time + "ms");
					}
				}
			}
		}
	};

	/**
	 * Only logs; returning true marks the info as handled.
	 */
	private OnInfoListener onInfoListener = new OnInfoListener() {

		@Override
		public boolean onInfo(MediaPlayer mp, int what, int extra) {
			Log.d(getLogTag(), "info: " + what + "," + extra);
			return true;
		}
	};
	/**
	 * Set once buffering reports 100, so later updates are not logged. destroy and reInitRunnable
	 * clear it.
	 */
	private boolean isBuffered = false;
	private OnBufferingUpdateListener onBufferingUpdateListener = new OnBufferingUpdateListener() {

		@Override
		public void onBufferingUpdate(MediaPlayer mp, int percent) {
			if (!isBuffered) {
				Log.d(VideoPlayer.this.getLogTag(), "buffering: " + percent);
				if (percent == 100) {
					isBuffered = true;
					if (videoPlayerListener != null) {
					}
				}
			}
		}
	};

	/**
	 * After any seek, milestones at or before the landing position are dropped, so jumping ahead
	 * skips them instead of firing them in a burst. With keys 10000, 20000 and 30000, a seek to
	 * 21000 leaves only 30000.
	 */
	private OnSeekCompleteListener onSeekCompleteListener = new OnSeekCompleteListener() {

		@Override
		public void onSeekComplete(MediaPlayer mp) {
			int time = mp.getCurrentPosition();
			Log.d(getLogTag(), "seek complete: " + time);

			removeProgressNotificationsBeforeTime(time);
		}
	};
	/**
	 * The stream midpoint timer is cancelled first so it cannot fire after the failure. The ERROR
	 * event then stops playback from PLAYING or PLAYING_FULLSCREEN. Each known error code becomes
	 * an exception message for the listener, or is only logged when no listener is set.
	 */
	private OnErrorListener onErrorListener = new OnErrorListener() {

		@Override
		public boolean onError(MediaPlayer mp, int what, int extra) {
			if (midpointTriggerTimer != null) {
				midpointTriggerTimer.cancel();
				midpointTriggerTimer = null;
				Log.d(getLogTag(), "Midpoint task timer stopped.");
			}
			stateMachine.processEvent(VideoEvent.ERROR);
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
			// Returning true tells MediaPlayer the error is handled, so the completion listener is
			// not called afterwards.
			return true;
		}
	};
}
