/*
 * Shows a full-screen video overlay on top of the activity's root content frame. Each constructor
 * wraps the given video source in a black RelativeLayout that swallows all touches, adds a close
 * area, and attaches the layout to the content FrameLayout. The URL and VideoView constructors
 * also attach completion, error and prepared listeners, which read the playback properties and
 * callback only when each event fires. Playback properties should be set before startVideo, which
 * stores the callback and, unless the properties say otherwise, starts playback and shows the
 * controls. The close area, the end of playback or a playback error removes the overlay and
 * reports through the callback.
 */
package com.garvevo.mobilesdk.publisher.view.video;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.garvevo.mobilesdk.publisher.BaseConfiguration;
import com.garvevo.mobilesdk.publisher.bridge.controllers.UtilityController;
import com.garvevo.mobilesdk.publisher.view.internal.DefaultCloseArea;

public class MRAIDVideoPlayer
{
    /**
     * Found through the parent's root view as android.R.id.content; the cast throws
     * ClassCastException if that view is not a FrameLayout.
     */
    private FrameLayout contentView;
    private RelativeLayout videoLayout;
    /**
     * Only the URL constructor creates this, so it stays null otherwise and startVideo shows no
     * controls.
     */
    private MediaController mediaController;
    /**
     * Stays null in the custom-view constructor, which is why the close handler and startVideo
     * check it first.
     */
    private VideoView videoView;

    private MRAIDVideoPlayerCallback videoPlayerCallback;
    /**
     * When null, every check treats it as defaults: autoplay on, controls shown, close on finish,
     * no looping, sound on.
     */
    private VideoPlaybackProperties videoPlaybackProperties;

    private BaseConfiguration configuration;   
    
    /**
     * An instance made with the no-arg constructor has every flag false, which is not the same as
     * having no properties: the video will not autoplay, controls stay hidden and the overlay
     * stays up after the video ends.
     */
    public static class VideoPlaybackProperties
    {
        private boolean exitOnFinish;
        private boolean audioMuted;
        private boolean autoPlay;
        private boolean loop;
        private boolean controlsVisible;

        public boolean isAudioMuted()
        {
            return audioMuted;
        }

        public boolean isControls()
        {
            return controlsVisible;
        }

        public void setControls( boolean controls )
        {
            this.controlsVisible = controls;
        }

        public void setAudioMuted( boolean audioMuted )
        {
            this.audioMuted = audioMuted;
        }

        public boolean isAutoPlay()
        {
            return autoPlay;
        }

        public void setAutoPlay( boolean autoPlay )
        {
            this.autoPlay = autoPlay;
        }

        public boolean isLoop()
        {
            return loop;
        }

        public void setLoop( boolean loop )
        {
            this.loop = loop;
        }

        public boolean isExitOnFinish()
        {
            return exitOnFinish;
        }

        public void setExitOnFinish( boolean exitOnFinish )
        {
            this.exitOnFinish = exitOnFinish;
        }

        /**
         * Arguments run audioMuted, autoPlay, loop, exitOnFinish, controls, which is not the order
         * the fields are declared in.
         */
        public VideoPlaybackProperties( boolean audioMuted, boolean autoPlay, boolean loop, boolean exitOnFinish,
                boolean controls )
        {
            this.audioMuted = audioMuted;
            this.autoPlay = autoPlay;
            this.loop = loop;
            this.exitOnFinish = exitOnFinish;
            this.controlsVisible = controls;
        }

        public VideoPlaybackProperties()
        {
            super();
        }
    }

    /**
     * onStart fires once the media is prepared, onClose after the close area is tapped or the
     * video ends, and onError after a playback error, by which point the overlay has already been
     * removed.
     */
    public interface MRAIDVideoPlayerCallback
    {
        void onClose();

        void onStart();

        void onError();
    }
    
    /**
     * startVideo reads autoplay and controls when it runs, and the listeners read the other flags
     * when their events fire, so set this before calling startVideo.
     */
    public void setVideoPlaybackProperties( VideoPlaybackProperties videoPlaybackProperties )
    {
        this.videoPlaybackProperties = videoPlaybackProperties;
    }

    /**
     * Builds its own VideoView for the given URL and also attaches a MediaController.
     */
    public MRAIDVideoPlayer(ViewGroup parentView, String url, UtilityController mraidUtilityController,
        BaseConfiguration configuration)
    {
        this.configuration = configuration;
        Drawable color = new ColorDrawable( parentView.getContext().getResources().getColor(android.R.color.black) );
        videoView = new VideoView( parentView.getContext() );
        contentView = (FrameLayout) parentView.getRootView().findViewById( android.R.id.content );
        videoLayout = new RelativeLayout( parentView.getContext() );
        videoLayout.setBackgroundDrawable( color );
        // Consume all touches so they don't reach the views underneath
        videoLayout.setOnTouchListener( new View.OnTouchListener()
        {
            public boolean onTouch( View v, MotionEvent event )
            {
                return true;
            }
        } );
        RelativeLayout.LayoutParams relLP = new RelativeLayout.LayoutParams( RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        relLP.addRule( RelativeLayout.CENTER_IN_PARENT );
        videoLayout.addView( videoView, relLP );
        
        // Adding the close area after the video view means the RelativeLayout draws it on top.
        setCloseBtn(parentView.getContext(),mraidUtilityController);

        FrameLayout.LayoutParams fl = new FrameLayout.LayoutParams( FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT );
        fl.topMargin = 0;
        fl.leftMargin = 0;
        contentView.addView( videoLayout, fl);

        // The source is set here, but the listeners are attached only a few lines later, before
        // this constructor returns.
        videoView.setVideoURI( Uri.parse( url ) );
        mediaController = new MediaController( parentView.getContext() );
        videoView.setMediaController( mediaController );
        videoView.setOnCompletionListener( onCompletionListener );
        videoView.setOnErrorListener( onErrorListener );
        videoView.setOnPreparedListener( onPreparedListener );
        videoLayout.requestFocus();
    }

    /**
     * Uses the caller's VideoView as it is: no URI is set and no MediaController is attached, so
     * the caller must have given it a source already.
     */
    public MRAIDVideoPlayer(ViewGroup parentView, VideoView videoView, UtilityController mraidUtilityController,
        BaseConfiguration configuration)
    {
        this.configuration = configuration;
        Drawable color = new ColorDrawable( parentView.getContext().getResources().getColor(android.R.color.black ) );
        this.videoView = videoView;
        contentView = (FrameLayout) parentView.getRootView().findViewById( android.R.id.content );
        videoLayout = new RelativeLayout( parentView.getContext() );
        videoLayout.setBackgroundDrawable( color );
        videoLayout.setOnTouchListener( new View.OnTouchListener()
        {
            public boolean onTouch( View v, MotionEvent event )
            {
                return true;
            }
        } );
        RelativeLayout.LayoutParams relLP = new RelativeLayout.LayoutParams( RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        relLP.addRule( RelativeLayout.CENTER_IN_PARENT );
        // addView throws IllegalStateException if the passed VideoView still has a parent.
        videoLayout.addView( videoView, relLP );
        
        setCloseBtn(parentView.getContext(),mraidUtilityController);

        FrameLayout.LayoutParams fl = new FrameLayout.LayoutParams( FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT );
        fl.topMargin = 0;
        fl.leftMargin = 0;
        contentView.addView( videoLayout, fl);

        videoView.setOnCompletionListener( onCompletionListener );
        videoView.setOnErrorListener( onErrorListener );
        videoView.setOnPreparedListener( onPreparedListener );
        
        videoLayout.requestFocus();
    }

    /**
     * Hosts an arbitrary view without attaching any media listeners, so the callback can only
     * receive onClose, from the close area.
     */
    public MRAIDVideoPlayer(ViewGroup parentView, View customHtml5Video, UtilityController mraidUtilityController,
        BaseConfiguration configuration)
    {
        this.configuration = configuration;
        Drawable color = new ColorDrawable( parentView.getContext().getResources().getColor(android.R.color.black ) );
        contentView = (FrameLayout) parentView.getRootView().findViewById( android.R.id.content );
        videoLayout = new RelativeLayout( parentView.getContext() );
        videoLayout.setBackgroundDrawable( color );        
        RelativeLayout.LayoutParams relLP = new RelativeLayout.LayoutParams( RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        videoLayout.setOnTouchListener( new View.OnTouchListener()
        {
            public boolean onTouch( View v, MotionEvent event )
            {
                return true;
            }
        } );
        relLP.addRule( RelativeLayout.CENTER_IN_PARENT );
        videoLayout.addView( customHtml5Video, relLP );

        setCloseBtn(parentView.getContext(),mraidUtilityController);

        FrameLayout.LayoutParams fl = new FrameLayout.LayoutParams( FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT );
        fl.topMargin = 0;
        fl.leftMargin = 0;
        contentView.addView( videoLayout, fl);
        
        videoLayout.requestFocus();

    }

    private MediaPlayer.OnCompletionListener onCompletionListener = new MediaPlayer.OnCompletionListener()
    {
        public void onCompletion( MediaPlayer arg0 )
        {
            // With no properties set, the overlay closes as soon as playback completes; with
            // looping on, completion should not fire at all.
            if ( videoPlaybackProperties == null || videoPlaybackProperties.exitOnFinish )
                close();
        }

    };

    private void close()
    {
        // Removing the layout also removes the video and the close area, since both are its
        // children.
        contentView.removeView( videoLayout );
        if ( videoPlayerCallback != null )
            videoPlayerCallback.onClose();
    }

    private MediaPlayer.OnErrorListener onErrorListener = new MediaPlayer.OnErrorListener()
    {
        public boolean onError( MediaPlayer mp, int what, int extra )
        {
            // Removes the overlay directly instead of calling close(), so the callback gets
            // onError and not onClose.
            contentView.removeView( videoLayout );
            if ( videoPlayerCallback != null )
                videoPlayerCallback.onError();
            // Returning true marks the error as handled, so VideoView shows no error dialog of its
            // own and does not go on to call the completion listener.
            return true;
        }

    };
    private MediaPlayer.OnPreparedListener onPreparedListener = new MediaPlayer.OnPreparedListener()
    {
        public void onPrepared( MediaPlayer mp )
        {
            if ( ( videoPlaybackProperties != null ) && ( videoPlaybackProperties.loop ) )
            {
                mp.setLooping( true );
            }
            if ( ( videoPlaybackProperties != null ) && ( videoPlaybackProperties.audioMuted ) )
            {
                // A volume of 0 for both the left and right channels mutes the audio without
                // stopping playback.
                mp.setVolume( 0, 0 );            
            }
            // The callback is assigned in startVideo, so if preparation finishes before that call,
            // onStart is never delivered.
            if ( videoPlayerCallback != null )
                videoPlayerCallback.onStart();
        }

    };   
    
    private void setCloseBtn(Context context,final UtilityController mraidUtilityController)
    {
        DefaultCloseArea closeBtn = new DefaultCloseArea(context, configuration, true);      
        videoLayout.addView(closeBtn);
        closeBtn.setOnClickListener( new View.OnClickListener()
        {
           public void onClick( View v )
           {
               // In the custom-view case there is no VideoView to stop, so only the overlay is
               // removed.
               if( videoView != null )
                   videoView.stopPlayback();
              close();           
              
           }
        });
    }
   
    /**
     * Must be called after a constructor, because it works on the VideoView and MediaController
     * that the constructor set up.
     */
    public void startVideo( MRAIDVideoPlayerCallback videoPlayerCallback )
    {
        this.videoPlayerCallback = videoPlayerCallback;
        if ( videoView != null )
        {
            // If autoplay is off, nothing starts playback here; the user can start it with the
            // controls when they are shown.
            if ( ( videoPlaybackProperties == null ) || ( videoPlaybackProperties.autoPlay ) )
                videoView.start();
        }

        if ( mediaController != null )
        {
            // show() displays the controller only for its default timeout, not permanently.
            if ( ( videoPlaybackProperties == null ) || ( videoPlaybackProperties.controlsVisible ) )
                mediaController.show();
        }
    } 

}
