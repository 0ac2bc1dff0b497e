/*
 * Calls a listener's tick at a fixed interval on its own timer thread. start builds a new Timer
 * each time, so a stopped Ticker can start again. stop clears the listener and cancels the timer.
 * The task checks both the listener and the started flag, so a run that fires after stop does
 * nothing.
 */
package com.garvevo.mobilesdk.publisher.vast.player;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Simple time ticker. Allows a simple listener to get ticks every
 * time interval.
 * 
 */
public class Ticker {
	
	public interface TickerListener {
		
		void tick();
	}
	
	private static final String TICKER_THREAD_NAME = "Ticker-Timer";
	private Timer progressTimer;
	private TickerListener listener;
	private int timeInterval;
	private AtomicBoolean isStarted;	
	
	public Ticker(int timeInterval) {
		this.isStarted = new AtomicBoolean(false);
		this.timeInterval = timeInterval;
	}
	
	public synchronized void start(TickerListener listener) {
		// A null listener, or a call while already started, is ignored. The first tick fires at
		// once because the delay is 0.
		if (listener != null && !this.isStarted.get()) {
			this.listener = listener;
			this.isStarted.set(true);
			this.progressTimer = new Timer(TICKER_THREAD_NAME);
			this.progressTimer.scheduleAtFixedRate(new HeartTask(), 0, this.timeInterval);
		}
	}
	
	public synchronized void stop() {
		// The listener is cleared even when the ticker was never started.
		this.listener = null;
		if (this.isStarted.get()) {
			this.isStarted.set(false);
			this.progressTimer.cancel();
			this.progressTimer.purge();
		}
	}
	
	private class HeartTask extends TimerTask {
		public HeartTask() {}
		
		public void run() {
			if (listener != null && isStarted.get()) {
				listener.tick();
			}
		}
	}	
}
