/*
 * Shows a full-screen video over the activity's content frame and reports the outcome through a
 * callback. Each constructor builds a black RelativeLayout that swallows touches, puts the player
 * and a configured close button in it and adds it to the content frame; the VideoView constructors
 * also wire completion, error and prepared listeners. Playback properties belong before
 * startVideo, which stores the callback and starts playback; null properties mean autoplay,
 * visible controls and closing at the end.
 */
package com.garvevo.mobilesdk.publisher.view.video;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.garvevo.mobilesdk.publisher.BaseConfiguration;
import com.garvevo.mobilesdk.publisher.view.closebutton.CloseButtonFactory;

/**
 * Simple MRAID Video player.
 * 
 */
public class MRAIDVideoPlayer {

    /**
     * onStart fires when the video is prepared, onClose when the overlay is closed by the button
     * or at completion, onError after a playback error.
     */
    public interface MRAIDVideoPlayerCallback {

        void onClose();

        void onError();

        void onStart();

    }

    /**
     * The no-argument constructor leaves every flag false, which, unlike null properties, disables
     * autoplay, controls and exit on finish.
     */
    public static class VideoPlaybackProperties {
        private boolean audioMuted, autoPlay, loop, exitOnFinish, controlsVisible;

        public boolean isAudioMuted() {
            return audioMuted;
        }

        /**
         * Reads controlsVisible; the setter and constructor argument are named controls.
         */
        public boolean isControls() {
            return controlsVisible;
        }

        public void setControls(boolean controls) {
            this.controlsVisible = controls;
        }

        public void setAudioMuted(boolean audioMuted) {
            this.audioMuted = audioMuted;
        }

        public boolean isAutoPlay() {
            return autoPlay;
        }

        public void setAutoPlay(boolean autoPlay) {
            this.autoPlay = autoPlay;
        }

        public boolean isLoop() {
            return loop;
        }

        public void setLoop(boolean loop) {
            this.loop = loop;
        }

        public boolean isExitOnFinish() {
            return exitOnFinish;
        }

        public void setExitOnFinish(boolean exitOnFinish) {
            this.exitOnFinish = exitOnFinish;
        }

        /**
         * Arguments follow the field order: muted, autoplay, loop, exit on finish, controls.
         */
        public VideoPlaybackProperties(boolean audioMuted, boolean autoPlay, boolean loop, boolean exitOnFinish,
                boolean controls) {
            super();
            this.audioMuted = audioMuted;
            this.autoPlay = autoPlay;
            this.loop = loop;
            this.exitOnFinish = exitOnFinish;
            this.controlsVisible = controls;
        }

        public VideoPlaybackProperties() {
        }
    }

    private MRAIDVideoPlayerCallback videoPlayerCallback;
    private VideoView videoView;
    /**
     * Created only by the URL constructor; null in the others, so startVideo shows no controls
     * there.
     */
    private MediaController mediaController;
    private FrameLayout contentView;
    /**
     * The full-screen overlay added to contentView and removed again on close or error.
     */
    private RelativeLayout videoLayout;
    /**
     * Null until setVideoPlaybackProperties is called; every check treats null as the default
     * behaviour.
     */
    private VideoPlaybackProperties videoPlaybackProperties;
    private BaseConfiguration configuration;

    /**
     * Video player.
     * 
     * @param source
     *            source container of the player
     * @param player
     *            the video view to be played
     * @param configuration
     *            the configuration
     */
    public MRAIDVideoPlayer(ViewGroup source, VideoView player, BaseConfiguration configuration) {

        // Must be assigned before setCloseBtn, which reads the close button configuration from it.
        this.configuration = configuration;
        ColorDrawable blackDrawable = new ColorDrawable(source.getContext().getResources()
                .getColor(android.R.color.black));

        videoView = player;

        // The overlay goes into the content frame found from the source's root view, not into
        // source itself.
        contentView = (FrameLayout) source.getRootView().findViewById(android.R.id.content);
        videoLayout = new RelativeLayout(source.getContext());
        videoLayout.setBackgroundDrawable(blackDrawable);
        // Consuming every touch keeps taps from reaching the views under the overlay.
        videoLayout.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        RelativeLayout.LayoutParams relLP = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,
                RelativeLayout.LayoutParams.FILL_PARENT);
        relLP.addRule(RelativeLayout.CENTER_IN_PARENT);
        // The video is added before the close button, so the button is drawn on top of it.
        videoLayout.addView(videoView, relLP);
        setCloseBtn(source.getContext());

        FrameLayout.LayoutParams fl = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT,
                FrameLayout.LayoutParams.FILL_PARENT);
        fl.topMargin = 0;
        fl.leftMargin = 0;
        contentView.addView(videoLayout, fl);
        // The caller's VideoView is used as is: no URI or media controller is set here.
        videoView.setOnCompletionListener(onCompletionListener);
        videoView.setOnErrorListener(onErrorListener);
        videoView.setOnPreparedListener(onPreparedListener);

        videoLayout.requestFocus();
    }

    /**
     * Video player.
     * 
     * @param source
     *            source container of the player
     * @param videoURL
     *            corresponding url
     * @param configuration
     *            the configuration
     * 
     */
    public MRAIDVideoPlayer(ViewGroup source, String videoURL, BaseConfiguration configuration) {

        this.configuration = configuration;
        ColorDrawable blackDrawable = new ColorDrawable(source.getContext().getResources()
                .getColor(android.R.color.black));

        // This constructor owns its VideoView and the media controller created below.
        videoView = new VideoView(source.getContext());

        contentView = (FrameLayout) source.getRootView().findViewById(android.R.id.content);
        videoLayout = new RelativeLayout(source.getContext());
        videoLayout.setBackgroundDrawable(blackDrawable);
        videoLayout.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        RelativeLayout.LayoutParams relLP = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,
                RelativeLayout.LayoutParams.FILL_PARENT);
        relLP.addRule(RelativeLayout.CENTER_IN_PARENT);
        videoLayout.addView(videoView, relLP);
        setCloseBtn(source.getContext());

        FrameLayout.LayoutParams fl = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT,
                FrameLayout.LayoutParams.FILL_PARENT);
        fl.topMargin = 0;
        fl.leftMargin = 0;
        contentView.addView(videoLayout, fl);
        // Playback of this URI starts only in startVideo, and only when autoplay applies.
        videoView.setVideoURI(Uri.parse(videoURL));
        mediaController = new MediaController(source.getContext());
        videoView.setMediaController(mediaController);
        videoView.setOnCompletionListener(onCompletionListener);
        videoView.setOnErrorListener(onErrorListener);
        videoView.setOnPreparedListener(onPreparedListener);

        videoLayout.requestFocus();
    }

    /**
     * Video player constructor.
     * 
     * @param source
     *            video source item
     * @param player
     *            the player
     * @param configuration
     *            the SDK configuration
     */
    public MRAIDVideoPlayer(ViewGroup source, View player, BaseConfiguration configuration) {

        this.configuration = configuration;
        ColorDrawable blackDrawable = new ColorDrawable(source.getContext().getResources()
                .getColor(android.R.color.black));

        // videoView stays null here, so no listeners are attached, startVideo starts nothing and
        // the close button only removes the overlay.
        contentView = (FrameLayout) source.getRootView().findViewById(android.R.id.content);
        videoLayout = new RelativeLayout(source.getContext());
        videoLayout.setBackgroundDrawable(blackDrawable);
        RelativeLayout.LayoutParams relLP = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,
                RelativeLayout.LayoutParams.FILL_PARENT);
        videoLayout.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        relLP.addRule(RelativeLayout.CENTER_IN_PARENT);
        videoLayout.addView(player, relLP);
        setCloseBtn(source.getContext());

        FrameLayout.LayoutParams fl = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT,
                FrameLayout.LayoutParams.FILL_PARENT);
        fl.topMargin = 0;
        fl.leftMargin = 0;
        contentView.addView(videoLayout, fl);
        videoLayout.requestFocus();
    }

    /**
     * Field initializers run before any constructor body, so these listeners are already set when
     * the constructors attach them.
     */
    private MediaPlayer.OnCompletionListener onCompletionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mediaPlayer) {
            // Without properties the player closes when the video ends; with exitOnFinish false
            // the overlay stays until the close button is used.
            if (videoPlaybackProperties == null || videoPlaybackProperties.exitOnFinish) {
                close();
            }

        }

    };

    private void close() {
        // Shared by the close button and completion; the callback is told only after the overlay
        // is gone.
        contentView.removeView(videoLayout);

        if (videoPlayerCallback != null) {
            videoPlayerCallback.onClose();
        }
    }

    private MediaPlayer.OnErrorListener onErrorListener = new MediaPlayer.OnErrorListener() {

        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {

            // The overlay is removed without calling onClose; only onError is reported.
            contentView.removeView(videoLayout);
            if (videoPlayerCallback != null) {
                videoPlayerCallback.onError();
            }

            // Returning true marks the error as handled, so the media framework does not go on to
            // call the completion listener.
            return true;

        }
    };

    private MediaPlayer.OnPreparedListener onPreparedListener = new MediaPlayer.OnPreparedListener() {

        @Override
        public void onPrepared(MediaPlayer mp) {

            // Loop and mute are read when the video becomes prepared, so properties set after that
            // do not affect them.
            if (videoPlaybackProperties != null && videoPlaybackProperties.loop)
                mp.setLooping(true);

            if (videoPlaybackProperties != null && videoPlaybackProperties.audioMuted)
                mp.setVolume(0, 0);

            if (videoPlayerCallback != null)
                videoPlayerCallback.onStart();

        }
    };

    /**
     * @param context
     *            the context used to create the close button
     */
    private void setCloseBtn(Context context) {
        // Relies on configuration and videoLayout being set, which is why each constructor assigns
        // both before calling this.
        CloseButtonFactory closeButtonFactory = new CloseButtonFactory(configuration.getCloseButtonConfiguration());
        Button closeBtn = closeButtonFactory.getTopRightCloseButtonWithMargins(context);
        videoLayout.addView(closeBtn);
        closeBtn.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // videoView is null for the View constructor, so there is nothing to stop.
                if (videoView != null) {
                    videoView.stopPlayback();
                }
                close();
            }
        });

    }

    /**
     * Starts video playback.
     * 
     * @param videoPlayerCallback
     *            the video player callback
     */
    public void startVideo(MRAIDVideoPlayerCallback videoPlayerCallback) {

        // Stored before starting so the prepared listener can report onStart to this callback.
        this.videoPlayerCallback = videoPlayerCallback;
        if (this.videoView != null && (videoPlaybackProperties == null || videoPlaybackProperties.autoPlay)) {
            videoView.start();
        }

        // Only the URL constructor creates a controller, so the other paths skip this.
        if (this.mediaController != null && (videoPlaybackProperties == null || videoPlaybackProperties.controlsVisible)) {
            mediaController.show();
        }
    }

    /**
     * Sets video playback properties.
     * 
     * @param videoPlaybackProperties
     *            the playback properties
     */
    public void setVideoPlaybackProperties(VideoPlaybackProperties videoPlaybackProperties) {
        // Autoplay and controls are read in startVideo and loop and mute at preparation, so this
        // belongs before startVideo.
        this.videoPlaybackProperties = videoPlaybackProperties;
    }
}
