/*
 * A one-shot countdown built on java.util.Timer that can be paused and resumed: run starts or
 * continues it, pause records how much time is left, and cancel or expiry end it for good. A state
 * field guarded by the object's lock decides which calls take effect, so the listener fires at
 * most once, on the Timer's background thread.
 */
package com.garvevo.mobilesdk.publisher.controller;

import java.util.Timer;
import java.util.TimerTask;

public class AdTimer {

    public interface OnTimeUpListener {
        void onTimeUp();
    }

    private enum TimerState {
        INITIALIZED,
        RUNNING,
        PAUSED,
        CONSUMED,
        CANCELED
    }

    private Timer timer;
    private TimerTask timerTask;

    private long resumeTime;
    private long remainingTime;

    private TimerState timerState;

    private OnTimeUpListener onTimeUpListener;

    public AdTimer(long timerDurationMillis, OnTimeUpListener onTimeUpListener) {
        timerState = TimerState.INITIALIZED;
        // Negative durations are clamped to zero, which makes the task fire as soon as run is
        // called.
        remainingTime = timerDurationMillis > 0 ? timerDurationMillis : 0;
        this.onTimeUpListener = onTimeUpListener;
        initTimerTask();
    }

    private void initTimerTask(){
        // A fresh Timer is created after every pause because a canceled java.util.Timer cannot
        // schedule again.
        timer = new Timer();
        timerTask = new TimerTask() {
            @Override
            public void run() {
                synchronized (AdTimer.this) {
                    // Ignores a firing after pause or cancel, and a stale task whose timer was
                    // replaced by a later resume.
                    if (timerState != TimerState.RUNNING || timerTask != this) {
                        return;
                    }
                    timerState = TimerState.CONSUMED;
                    timer.cancel();
                }
                // The listener is called outside the lock so its work cannot block pause, run or
                // cancel.
                onTimeUpListener.onTimeUp();
            }
        };
    }

    public synchronized void pause() {
        if (timerState == TimerState.RUNNING) {
            timerState = TimerState.PAUSED;
            cancelTask();
            //Calculate the remaining time.
            remainingTime -= System.currentTimeMillis() - resumeTime;
            if (remainingTime<0) {
                remainingTime= 0;
            }
        }
    }

    private void cancelTask() {
        timerTask.cancel();
        timer.cancel();
    }

    public synchronized void run() {
        if (timerState == TimerState.INITIALIZED || timerState == TimerState.PAUSED) {

            if (timerState == TimerState.PAUSED) {
                initTimerTask(); //Init a new timer and task
            }

            resumeTime = System.currentTimeMillis(); //Start measuring now.
            timer.schedule(timerTask, remainingTime);
            timerState = TimerState.RUNNING;
        }
    }

    public synchronized void cancel() {
        // CONSUMED and CANCELED are terminal: run and pause never leave them, so the timer cannot
        // restart.
        if (timerState != TimerState.CONSUMED && timerState != TimerState.CANCELED) {
            timerState = TimerState.CANCELED;
            cancelTask();
        }
    }
}
