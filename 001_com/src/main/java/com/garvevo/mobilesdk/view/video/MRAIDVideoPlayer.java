/*
 * Shows a video or any view full screen by laying a black RelativeLayout over the activity's
 * content frame, with a DefaultCloseButton on top. Each constructor builds and attaches that
 * overlay at once. The VideoView forms also attach the shared completion, error and prepared
 * listeners, and the String form adds a MediaController. startVideo stores the callback those
 * listeners report to and starts playback. The listeners and the close button read
 * videoPlaybackProperties and videoPlayerCallback when they fire, and the overlay leaves the
 * screen through close or the error listener.
 */
package com.garvevo.mobilesdk.view.video;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.garvevo.mobilesdk.mraid.MRAIDUtilityController;
import com.garvevo.mobilesdk.view.internal.DefaultCloseButton;

/**
 * MRAIDVideoPlayer for managing the display of a Video element on the screen.
 * It can be loaded with a Video view, VideoView view or from the source 
 * (either URI or String from data). 
 *
 */
public class MRAIDVideoPlayer {

    /**
     * videoLayout if present that will cover the whole screen. 
     */
    private RelativeLayout        videoLayout;

    /**
     * videoView that plays the video, if any.
     */
    private VideoView             videoView;

    /**
     * Only the String constructor creates one; otherwise it stays null and startVideo shows no
     * controls.
     */
    private MediaController       mediaController;

    /**
     * The activity's android.R.id.content frame, found from the holder's root view; the overlay is
     * added to it and removed from it.
     */
    private FrameLayout           contentView;

    /**
     * Null until setVideoPlaybackProperties is called, and every check treats null as autoplay,
     * controls shown, exit on finish, no loop and no mute.
     */
    private VideoPlaybackProperties videoPlaybackProperties;

    /**
     * Set only by startVideo, so events that fire before that call reach no callback.
     */
    private MRAIDVideoPlayerCallback videoPlayerCallback;

    /**
     * Closes the overlay when playback ends, unless properties are set with exitOnFinish false.
     */
    private MediaPlayer.OnCompletionListener  onCompletionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mediaPlayer) {
            if (videoPlaybackProperties == null || videoPlaybackProperties.exitOnFinish) {
                close();
            }
        }
    };

    /**
     * Removes the overlay and reports onError but not onClose. Returning true marks the error as
     * handled, so VideoView shows no error dialog of its own.
     */
    private MediaPlayer.OnErrorListener       onErrorListener      = new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            contentView.removeView(videoLayout);
            if (videoPlayerCallback != null) {
                videoPlayerCallback.onError();
            }
            return true;
        }
    };

    /**
     * Loop and mute are applied here because this is where the MediaPlayer is handed over;
     * properties changed after this point no longer affect them. It then reports onStart.
     */
    private MediaPlayer.OnPreparedListener    onPreparedListener   = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mediaPlayer) {
            if (videoPlaybackProperties != null && videoPlaybackProperties.loop) {
                mediaPlayer.setLooping(true);
            }
            if (videoPlaybackProperties != null && videoPlaybackProperties.audioMuted) {
                mediaPlayer.setVolume(0, 0);
            }
            if (videoPlayerCallback != null) {
                videoPlayerCallback.onStart();
            }
        }
    };

    /**
     * Custom View as a content holder.
     * 
     * @param holder
     * @param view
     * @param utilityController
     */
    public MRAIDVideoPlayer(ViewGroup holder, View view, MRAIDUtilityController utilityController) {
        // Wraps an arbitrary view: no player listeners are attached and videoView stays null, so
        // startVideo starts nothing and the close button only removes the overlay.
        ColorDrawable blackBackground = new ColorDrawable(holder.getContext().getResources().getColor(android.R.color.black));

        // The content container is cast to FrameLayout so the overlay can be added with
        // FrameLayout parameters.
        this.contentView = (FrameLayout) holder.getRootView().findViewById(android.R.id.content);

        videoLayout = new RelativeLayout(holder.getContext());
        videoLayout.setBackgroundDrawable(blackBackground);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams (
            ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
        // Consuming every touch keeps taps on the black area from reaching the views underneath.
        videoLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        videoLayout.addView(view, layoutParams);

        // The button is added after the shown view so it is drawn above it. Because it is added
        // without parameters, it keeps the RelativeLayout parameters DefaultCloseButton gave
        // itself and sits at the top right.
        setCloseBtn(holder.getContext(), utilityController);

        FrameLayout.LayoutParams layoutParamsFrame = new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
        layoutParamsFrame.topMargin = 0;
        layoutParamsFrame.leftMargin = 0;
        contentView.addView(videoLayout, layoutParamsFrame);
        videoLayout.requestFocus();
    }

    /**
     * Video view.
     * 
     * @param holder
     * @param videoView
     * @param utilityController
     */
    public MRAIDVideoPlayer(ViewGroup holder, VideoView videoView, MRAIDUtilityController utilityController) {
        // Uses the caller's VideoView as given; no MediaController is attached, so startVideo only
        // starts playback.
        ColorDrawable blackBackground = new ColorDrawable(holder.getContext().getResources().getColor(android.R.color.black));

        this.videoView = videoView;

        this.contentView = (FrameLayout) holder.getRootView().findViewById(android.R.id.content);

        videoLayout = new RelativeLayout(holder.getContext());
        videoLayout.setBackgroundDrawable(blackBackground);
        videoLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams (
            ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        videoLayout.addView(videoView, layoutParams);

        setCloseBtn(holder.getContext(), utilityController);

        FrameLayout.LayoutParams layoutParamsFrame = new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
        layoutParamsFrame.topMargin = 0;
        layoutParamsFrame.leftMargin = 0;
        contentView.addView(videoLayout, layoutParamsFrame);

        // Setting these replaces any listeners the caller had already put on this VideoView.
        this.videoView.setOnCompletionListener(onCompletionListener);
        this.videoView.setOnErrorListener(onErrorListener);
        this.videoView.setOnPreparedListener(onPreparedListener);

        videoLayout.requestFocus();
    }

    /**
     * Video String can be a URI on different means
     * 
     * @param holder
     * @param videoData
     * @param utilityController
     */
    public MRAIDVideoPlayer (ViewGroup holder, String videoData, MRAIDUtilityController utilityController) {
        ColorDrawable blackBackground = new ColorDrawable(holder.getContext().getResources().getColor(android.R.color.black));

        // Builds its own VideoView for the data, which is parsed as a URI, plus a MediaController.
        videoView = new VideoView(holder.getContext());

        this.contentView = (FrameLayout) holder.getRootView().findViewById(android.R.id.content);

        videoLayout = new RelativeLayout(holder.getContext());
        videoLayout.setBackgroundDrawable(blackBackground);
        videoLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
            ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        videoLayout.addView(videoView, layoutParams);

        setCloseBtn(holder.getContext(), utilityController);

        FrameLayout.LayoutParams layoutParamsFrame = new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
        layoutParamsFrame.topMargin = 0;
        layoutParamsFrame.leftMargin = 0;
        contentView.addView(videoLayout, layoutParamsFrame);

        // If onPrepared fires before startVideo is called, videoPlayerCallback is still null and
        // onStart is not reported.
        videoView.setVideoURI(Uri.parse(videoData));
        mediaController = new MediaController(holder.getContext());
        videoView.setMediaController(mediaController);
        videoView.setOnCompletionListener(onCompletionListener);
        videoView.setOnErrorListener(onErrorListener);
        videoView.setOnPreparedListener(onPreparedListener);
        videoLayout.requestFocus();
    }

    /**
     * Closes the Video player by removing the content from the content view.
     */
    private void close() {
        // Only detaches the overlay and does not stop playback; the close button stops it before
        // calling this.
        contentView.removeView(videoLayout);
        if (videoPlayerCallback != null) {
            videoPlayerCallback.onClose();
        }
    }

    /**
     * Close button will have an implementation based on the device. and will be positioned at the top right. 
     *
     * @param context
     * @param utilityController
     */
    private void setCloseBtn(Context context, MRAIDUtilityController utilityController) {
        DefaultCloseButton closeBtn = new DefaultCloseButton(context);
        
        videoLayout.addView(closeBtn);
        // Stops playback before closing when a VideoView exists; the View constructor leaves it
        // null, so there the click only closes.
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (videoView != null) {
                    videoView.stopPlayback();
                }
                close();
            }
        });

    }

    /**
     * Would like to set the video playback properties if necessary.
     * @param videoPlaybackProperties
     */
    public void setVideoPlaybackProperties(VideoPlaybackProperties videoPlaybackProperties) {
        // These properties are read when the listeners and startVideo run, so they must be set
        // before startVideo for autoPlay and controls to take effect.
        this.videoPlaybackProperties = videoPlaybackProperties;
    }

    /**
     * This starts the video. 
     * @param videoPlayerCallback
     */
    public void startVideo(MRAIDVideoPlayerCallback videoPlayerCallback) {
        this.videoPlayerCallback = videoPlayerCallback;
        // Properties from the no-argument constructor have every flag false, so nothing autoplays
        // and no controls show; null properties give both.
        if (videoView != null && (videoPlaybackProperties == null || videoPlaybackProperties.autoPlay)) {
            videoView.start();
        }
        if (mediaController != null && (videoPlaybackProperties == null || videoPlaybackProperties.controlsVisible)) {
            mediaController.show();
        }
    }

    /**
     * onStart comes from the prepared listener, onClose from close and onError from the error
     * listener; onError is not followed by onClose.
     */
    public static interface MRAIDVideoPlayerCallback {
        /**
         * On Start callback.
         */
        void onStart();

        /**
         * On Close callback.
         */
        void onClose();

        /**
         * On Error callback.
         */
        void onError();
    }

    /**
     * Video properties that can be set in order to configure the behavior and the visuals of the view.
     */
    public static class VideoPlaybackProperties {
        private boolean audioMuted;
        private boolean autoPlay;
        private boolean loop;
        private boolean exitOnFinish;
        private boolean controlsVisible;

        /**
         * Leaves every flag at its default of false.
         */
        public VideoPlaybackProperties() {
            super();
        }

        /**
         * Arguments map in order to audioMuted, autoPlay, loop, exitOnFinish and controlsVisible.
         */
        public VideoPlaybackProperties(boolean audioMuted, boolean autoPlay, boolean isLoop, boolean exitOnFinish, boolean controles) {
            super();
            this.audioMuted = audioMuted;
            this.autoPlay = autoPlay;
            this.loop = isLoop;
            this.exitOnFinish = exitOnFinish;
            this.controlsVisible = controles;
        }

        public boolean isAudioMuted() {
            return audioMuted;
        }

        public boolean isAutoPlay() {
            return autoPlay;
        }

        /**
         * Reads controlsVisible, which setControls writes.
         */
        public boolean isControls() {
            return controlsVisible;
        }

        public boolean isExitOnFinish() {
            return exitOnFinish;
        }

        public boolean isLoop() {
            return loop;
        }

        public void setAudioMuted(boolean audioMuted) {
            this.audioMuted = audioMuted;
        }

        public void setAutoPlay(boolean autoPlay) {
            this.autoPlay = autoPlay;
        }

        public void setControls(boolean controls) {
            this.controlsVisible = controls;
        }

        public void setExitOnFinish(boolean exitOnFinish) {
            this.exitOnFinish = exitOnFinish;
        }

        public void setLoop(boolean isLoop) {
            this.loop = isLoop;
        }
    }

}
