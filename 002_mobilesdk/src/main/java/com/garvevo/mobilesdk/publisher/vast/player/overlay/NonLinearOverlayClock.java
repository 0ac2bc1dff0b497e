package com.garvevo.mobilesdk.publisher.vast.player.overlay;

import android.os.CountDownTimer;

import com.garvevo.mobilesdk.commons.log.SDKLogger;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 
 * Count down timer used to render the NonLinearOverlay and then dismiss them -
 * sends out tracking events
 * 
 */
public abstract class NonLinearOverlayClock {

	private static final SDKLogger LOGGER = SDKLogger.getInstance(NonLinearOverlayClock.class);

	// Update interval in ms for the count down events
	private static final long COUNT_DOWN_INTERVAL = 1000;
	// Duration for the time in millis
	private long duration;
	// Time left until finishing the timer
	private long millisUntilFinished;
	// count down timer object - see android CountDownTimer
	private CountDownTimer countDownTimer;

	// marks if the count was paused
	private AtomicBoolean isPaused = new AtomicBoolean(false);

	public NonLinearOverlayClock(long duration) {
		super();
		this.duration = duration;
	}

	/**
	 * Starts. If this is a resume from a pause, it starts from where it left off.
	 */
	public void start() {
	
		// A resume restarts from the remaining time recorded at the last tick, so up to one
		// interval may be counted again.
		long millisInFuture = isPaused.get()?millisUntilFinished:duration;

		LOGGER.d(isPaused.get() ? ("Resuming clock: " + millisInFuture + "ms remaining.") : ("Starting clock: " + millisInFuture + "ms duration."));
		isPaused.set(false);
		// CountDownTimer posts its callbacks through a Handler, so start() must run on a thread
		// with a Looper.
		countDownTimer = new CountDownTimer(millisInFuture, COUNT_DOWN_INTERVAL) {
			@Override
			public void onTick(long millisUntilFinished) {
				// notify our parent of the onTick event();
				NonLinearOverlayClock.this.millisUntilFinished=millisUntilFinished;
				NonLinearOverlayClock.this.onTick(millisUntilFinished);
			}

			@Override
			public void onFinish() {
				// notify our parent of the onFinish event.
				NonLinearOverlayClock.this.onFinish();
			}
		};
		millisUntilFinished=millisInFuture;
		countDownTimer.start();
	}

	/**
	 * Stops the underlying CountDownTimer - cannot be resumed
	 */
	public void stop() {
		// start() must have been called first, otherwise countDownTimer is null.
		countDownTimer.cancel();
		isPaused.set(false);
		millisUntilFinished=0;
	}
	
	/**
	 * Pauses the clock
	 */
	public void pause() {
		// Keeps millisUntilFinished so that the next start() resumes from it.
		countDownTimer.cancel();
		isPaused.set(true);
	}
	
	/**
	 * Method from CountDownTimer
	 * 
	 * To be implemented by concrete subclasses
	 * 
	 * @param millisUntilFinished
	 */
	public abstract void onTick(long millisUntilFinished);

	/**
	 * Method from CountDownTimer
	 * 
	 * To be implemented by concrete subclasses
	 * 
	 */
	public abstract void onFinish();
}
