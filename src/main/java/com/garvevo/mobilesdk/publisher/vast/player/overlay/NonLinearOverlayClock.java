package com.garvevo.mobilesdk.publisher.vast.player.overlay;

import android.os.CountDownTimer;

import com.garvevo.mobilesdk.publisher.log.SDKLogger;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Wraps CountDownTimer so the countdown can pause and resume by keeping the remaining time from
 * the last tick.
 */
public abstract class NonLinearOverlayClock {

    private static final SDKLogger LOGGER = SDKLogger.getInstance(NonLinearOverlayClock.class);
    private static final long COUNT_DOWN_INTERVAL = 1000;

    private long duration;
    private CountDownTimer countDownTimer;
    private AtomicBoolean isPaused = new AtomicBoolean(false);
    private long millisUntilFinished;

    public NonLinearOverlayClock(long duration){
        this.duration = duration;
    }

    /**
     * Start the countdown.
     */
    public void start() {

        // Resume restarts from the last tick's value, so up to one interval (1000 ms) is counted
        // again. A pause before the first tick resumes with the full time.
        final long millisInFuture = (isPaused.get()?millisUntilFinished:duration);
        LOGGER.d((isPaused.get()?"Resuming clock: " + millisInFuture + "ms remaining." : "Starting clock: " + millisInFuture + "ms duration."));

        countDownTimer = new CountDownTimer(millisInFuture, COUNT_DOWN_INTERVAL) {
            @Override
            public void onTick(long millis) {
                millisUntilFinished = millis;
                NonLinearOverlayClock.this.onTick(millis);
            }

            @Override
            public void onFinish() {
                NonLinearOverlayClock.this.onFinish();
            }
        };

        // Starts from millisInFuture; later ticks refresh it.
        millisUntilFinished = millisInFuture;
        isPaused.set(false);
        countDownTimer.start();
    }

    /**
     * Stop the countdown.
     */
    public void stop() {
        // start() must be called first, or countDownTimer is null here.
        countDownTimer.cancel();
        isPaused.set(false);
        millisUntilFinished = 0;
    }

    /**
     * Pause the countdown.  You must call 'start' or 'stop' after pause to clean up properly.
     */
    public void pause(){
        countDownTimer.cancel();
        isPaused.set(true);
    }

    /**
     * Notification that a tick has occurred.
     *
     * @param millis Milliseconds remaining until the countdown finishes
     */
    public abstract void onTick(long millis);

    /**
     * Notification that the countdown has finished.
     */
    public abstract void onFinish();

}
