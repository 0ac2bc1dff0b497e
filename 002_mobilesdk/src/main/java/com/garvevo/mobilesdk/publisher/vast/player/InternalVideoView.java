package com.garvevo.mobilesdk.publisher.vast.player;

import android.content.Context;
import android.widget.VideoView;

/**
 * VideoView wrapper that allows issue callbacks on start/pause.
 *
 */
public class InternalVideoView extends VideoView {
    private InternalVideoViewListener internalVideoViewListener;

    /**
     * Instantiates a new instance of InternalVideoView.
     * @param context
     */
    public InternalVideoView(Context context) {
        super(context);
    }

    /*
     * (non-Javadoc)
     * @see android.widget.VideoView#pause()
     */
    @Override
    public void pause() {
        // The listener runs after the base pause, so it sees the paused state. With no listener
        // set, this behaves like VideoView.
        super.pause();
        if (internalVideoViewListener != null) {
            internalVideoViewListener.onPause();
        }
    }

    /*
     * (non-Javadoc)
     * @see android.widget.VideoView#start()
     */
    @Override
    public void start() {
        // The listener runs after the base start.
        super.start();
        if (internalVideoViewListener != null) {
            internalVideoViewListener.onStart();
        }
    }

    /**
     * Sets the internal video view listener.
     * @param internalVideoViewListener
     */
    public void setInternalVideoViewListener(InternalVideoViewListener internalVideoViewListener) {
        this.internalVideoViewListener = internalVideoViewListener;
    }

    /**
     * Internal video view listener with events on start and pause.
     */
    public interface InternalVideoViewListener {
        /**
         * Called when pausing.
         */
        public void onPause();

        /**
         * Called when starting.
         */
        public void onStart();
    }
}
