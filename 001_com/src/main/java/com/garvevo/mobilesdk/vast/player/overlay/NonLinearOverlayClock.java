/*
 * A pausable countdown built on Android's CountDownTimer, ticking every second. start() runs
 * either the full duration or, after pause(), the remaining time recorded by the last tick. It
 * builds a new Counter each time because a CountDownTimer cannot be resumed. Subclasses receive
 * onTick and onFinish. pause() and stop() need start() to have run first, since the timer is null
 * until then.
 */
package com.garvevo.mobilesdk.vast.player.overlay;

import android.os.CountDownTimer;

import com.garvevo.mobilesdk.log.LogUtil;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class NonLinearOverlayClock {
    private static final LogUtil LOGGER = LogUtil.getInstance(NonLinearOverlayClock.class);
    private static final long COUNT_DOWN_INTERVAL = 1000;

    private long duration;
    /**
     * The remaining time from the last tick. start() and stop() reset it to 0; pause() keeps it.
     */
    private long millisUntilFinished;
    private Counter countDownTimer;
    private AtomicBoolean isPaused = new AtomicBoolean(false);
    
    public NonLinearOverlayClock(long duration) {
        this.duration = duration;
    }

    public abstract void onFinish();

    public abstract void onTick(long millisUntilFinished);

    public void pause() {
        countDownTimer.cancel();
        isPaused.set(true);
    }
    
    public void start() {
        // With a 10000 ms duration, paused after the tick at 6000, start() counts down 6000 ms.
        long timeToStart = isPaused.get() ? millisUntilFinished : duration;
        LOGGER.d(isPaused.get() ?
                "Resuming clock: " + timeToStart + "ms remaining." :
                "Starting clock: " + timeToStart + "ms duration.");
        isPaused.set(false);
        countDownTimer = new Counter(timeToStart, COUNT_DOWN_INTERVAL);
        millisUntilFinished = 0;
        countDownTimer.start();
    }
    
    public void stop() {
        countDownTimer.cancel();
        isPaused.set(false);
        millisUntilFinished = 0;
    }
    
    private class Counter extends CountDownTimer {

        public Counter(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            NonLinearOverlayClock.this.onFinish();
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Records the remaining time before forwarding it, so a later pause can resume from
            // here.
            NonLinearOverlayClock.this.millisUntilFinished = millisUntilFinished;
            NonLinearOverlayClock.this.onTick(millisUntilFinished);
        }
    }
}
