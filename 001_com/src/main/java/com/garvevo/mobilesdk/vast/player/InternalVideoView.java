/*
 * Adds start and pause notifications to the platform VideoView through an optional listener set
 * with setInternalVideoViewListener.
 */
package com.garvevo.mobilesdk.vast.player;

import android.content.Context;
import android.widget.VideoView;

public class InternalVideoView extends VideoView {
	private InternalVideoViewListener internalVideoViewListener;

	public InternalVideoView(Context context) {
		super(context);
	}

	@Override
	public void pause() {
		// The superclass call runs first, so the listener hears of a pause only after the view has
		// been told to pause; start follows the same order.
		super.pause();
		if (internalVideoViewListener != null) {
			internalVideoViewListener.onPause();
		}
	}

	public void setInternalVideoViewListener(
			InternalVideoViewListener internalVideoViewListener) {
		this.internalVideoViewListener = internalVideoViewListener;
	}

	@Override
	public void start() {
		super.start();
		if (internalVideoViewListener != null) {
			internalVideoViewListener.onStart();
		}
	}

	public interface InternalVideoViewListener {
		void onPause();

		void onStart();
	}
}
