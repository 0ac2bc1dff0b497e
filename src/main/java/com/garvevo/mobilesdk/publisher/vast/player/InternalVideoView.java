/*
 * VideoView whose public pause, start and stopPlayback only pass the request to the
 * MediaControllerListener, so media controller buttons go through that listener. The exec methods
 * then do the real playback work. Without a listener, those public calls do nothing.
 */
package com.garvevo.mobilesdk.publisher.vast.player;

import android.content.Context;
import android.widget.MediaController;
import android.widget.VideoView;

import com.garvevo.mobilesdk.publisher.vast.controller.MediaControllerListener;

public class InternalVideoView extends VideoView {

    private MediaControllerListener listener;
    private boolean wasStarted = false;

    public InternalVideoView(Context context) {
        super(context);
    }

    public void setMediaController(MediaController mediaController, MediaControllerListener listener) {
        super.setMediaController(mediaController);
        this.listener = listener;
    }

    @Override
    public void pause() {
        if(listener != null)
            listener.pause();
    }

    @Override
    public void start() {
        if(listener != null)
            listener.play();
    }

    @Override
    public void stopPlayback() {
        if(listener != null){
            listener.stop();
        }
    }

    public void execPause() {
        super.pause();
    }

    public void execStart() {
        wasStarted = true;
        super.start();
    }

    @Override
    public void seekTo(int msec) {
        // Seeks only when the video allows seeking in both directions.
        if (canSeekBackward() && canSeekForward()){
            super.seekTo(msec);
        }
    }

    public void execStop() {
        super.stopPlayback();
    }

    public boolean wasDestroyed() {
        // True after a start once buffering and position have both fallen back to 0.
        return wasStarted && getBufferPercentage() == 0 && getCurrentPosition() == 0;
    }

    public boolean isPrepared() {
        // True before any start once some buffering has happened at position 0.
        return !wasStarted && getBufferPercentage() > 0 && getCurrentPosition() == 0;
    }

    public boolean wasStarted() {
        return wasStarted;
    }
}
