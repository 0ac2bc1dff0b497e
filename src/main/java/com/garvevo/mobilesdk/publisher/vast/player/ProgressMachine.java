/*
 * Reports playback progress on a timer thread. start schedules a HeartBeat task every heartBeat
 * milliseconds; each run adds heartBeat to the elapsed time, caps it at duration, and passes
 * duration, elapsed time and a percentage to the listener. pause and resume only flip a flag that
 * the task checks, so time does not build up while paused. When elapsed time reaches duration, the
 * task calls stop, which cancels the timer.
 */
package com.garvevo.mobilesdk.publisher.vast.player;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

public class ProgressMachine {
	
	public interface ProgressMachineListener {
		
		void onProgressChanged(int videoLength, int currentPosition, float percentage);
	}
	
	private Timer progressTimer;
	private ProgressMachineListener progressListener;
	private int duration;
	private int heartBeat;
	private AtomicBoolean isPaused;
	private AtomicBoolean isStarted;	
	
	public ProgressMachine(int duration, int heartBeat, ProgressMachineListener progressListener) {
		this.progressTimer = new Timer("ProgressMachine-Timer");
		this.isPaused = new AtomicBoolean(false);
		this.isStarted = new AtomicBoolean(false);
		this.duration = duration;
		this.heartBeat = heartBeat;
		this.progressListener = progressListener;
	}
	
	public synchronized void start() {
		if (!this.isStarted.get()) {
			this.isStarted.set(true);
			// The delay is 0, so the first run happens at once and already reports one heartBeat
			// as elapsed.
			this.progressTimer.scheduleAtFixedRate(new HeartBeat(), 0, heartBeat);
		}
	}
	
	public synchronized void pause() {
		if (this.isStarted.get()) {
			this.isPaused.set(true);
		}
	}
	
	public synchronized void resume() {
		if (this.isStarted.get()) {
			this.isPaused.set(false);
		}
	}
	
	public synchronized void stop() {
		if (this.isStarted.get()) {
			this.isStarted.set(false);
			this.progressTimer.cancel();
			this.progressTimer.purge();
		}
	}
	
	private class HeartBeat extends TimerTask {
		
		private int elapsedTime = 0;

		public HeartBeat() {
		}
		
		public void run() {
			// Example: with duration 1000 and heartBeat 300, runs report 300, 600 and 900, then
			// 1200 is capped to 1000, reported, and the machine stops.
			if (isStarted.get() && !isPaused.get()) {
				this.elapsedTime += heartBeat;
				
				if (this.elapsedTime > duration) {
					this.elapsedTime = duration;
				}
				if (progressListener != null) {
					float progressPercentage = new Progress(this.elapsedTime, duration).getPercentage();
					progressListener.onProgressChanged(duration, elapsedTime, progressPercentage);
					
				}
				if (this.elapsedTime == duration) {
					// This runs on the timer thread and takes the same lock as the public methods.
					stop();
				}
			}		
		}
	}	
}
