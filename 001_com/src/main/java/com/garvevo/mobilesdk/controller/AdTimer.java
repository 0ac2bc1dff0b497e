/*
 * Wraps a one-shot java.util.Timer so that the countdown can be paused and resumed. run starts or
 * resumes the countdown, pause stops it and keeps the time still left, and cancel ends the timer
 * for good. A cancelled java.util.Timer cannot take new tasks, so after a pause run builds a fresh
 * Timer and task. The task checks the state under the object's lock, and calls the listener
 * outside that lock, so the listener fires at most once.
 */
package com.garvevo.mobilesdk.controller;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Pausable one-shot timer that notifies a listener when the time is up.
 */
public class AdTimer {
    private Timer timer;
    private long remainingTime;
    private long resumeTime;
    private TimerTask timerTask;
    private TimerState timerState = TimerState.INITIALIZED;
    private OnTimeUpListener onTimeUpListener;

    /**
     * Creates the timer. It does not start until run is called.
     *
     * @param remainingTime     Total time set in timer.
     * @param onTimeUpListener  Listener notified when the time is up.
     */
    public AdTimer(long remainingTime, OnTimeUpListener onTimeUpListener) {
        // Timer.schedule throws on a negative delay, so any non-positive time becomes 0 and the
        // listener fires as soon as run is called.
        if (remainingTime <= 0) {
            remainingTime = 0;
        }

        this.remainingTime = remainingTime;
        this.onTimeUpListener = onTimeUpListener;

        initTimerTask();
    }

    private void cancelTask() {
        timerTask.cancel();
        timer.cancel();
    }

    private void initTimerTask() {
        timer = new Timer();

        timerTask = new TimerTask() {
            @Override
            public void run() {
                boolean fire;
                synchronized (AdTimer.this) {
                    // Only the current task may fire, and only while RUNNING, so a task that was
                    // already running when pause swapped it out stays silent.
                    fire = timerState == TimerState.RUNNING && timerTask == this;
                    if (fire) {
                        timerState = TimerState.CONSUMED;
                        timer.cancel();
                    }
                }

                if (fire) {
                    // The listener runs on the Timer's own background thread, after the state is
                    // already CONSUMED.
                    onTimeUpListener.onTimeUp();
                }
            }
        };
    }

    /**
     * Block the timer without consuming it.
     */
    public synchronized void cancel() {
        if (timerState != TimerState.CONSUMED
                && timerState != TimerState.CANCELED) {
            timerState = TimerState.CANCELED;
            cancelTask();
        }
    }

    /**
     * Suspends elapsing time.
     */
    public synchronized void pause() {
        if (timerState == TimerState.RUNNING) {
            timerState = TimerState.PAUSED;
            cancelTask();

            // Subtracts the time that ran since the last run call: with 30000 ms left, resumed at
            // t=1000 and paused at t=11000, 20000 ms remain.
            remainingTime -= (System.currentTimeMillis() - resumeTime);

            if (remainingTime < 0) {
                remainingTime = 0;
            }
        }
    }

    /**
     * Resumes elapsing time.
     */
    public synchronized void run() {
        if (timerState == TimerState.INITIALIZED
                || timerState == TimerState.PAUSED) {
            if (timerState == TimerState.PAUSED) {
                // pause cancelled the old Timer, so a new one is needed here; from INITIALIZED the
                // constructor's Timer is used.
                initTimerTask();
            }

            resumeTime = System.currentTimeMillis();

            // Calls in RUNNING, CONSUMED or CANCELED fall through the check above and do nothing.
            timer.schedule(timerTask, remainingTime);
            timerState = TimerState.RUNNING;
        }
    }

    private enum TimerState {
        INITIALIZED,
        RUNNING,
        PAUSED,
        CONSUMED,
        CANCELED
    }

    public interface OnTimeUpListener {
        public void onTimeUp();
    }
}
