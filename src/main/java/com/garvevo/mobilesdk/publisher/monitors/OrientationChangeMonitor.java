/*
 * Watches configuration-change broadcasts and tells registered listeners when the display
 * rotation, in degrees, differs from the last one seen. The constructor records the starting
 * rotation, and registerListener starts the receiver on first use. onReceive compares the rotation
 * and stores it before notifying. stopMonitor unregisters, drops all listeners and marks the
 * instance destroyed so it cannot restart.
 */
package com.garvevo.mobilesdk.publisher.monitors;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.DisplayMetrics;
import android.view.Surface;
import android.view.WindowManager;

import com.garvevo.mobilesdk.publisher.log.SDKLogger;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class OrientationChangeMonitor extends BroadcastReceiver {
	private Context context;
	/**
	 * The listener interface for receiving orientationChanged events.
	 * Implementations are added with registerListener and are notified
	 * with the new orientation in degrees when it changes.
	 */
	public interface OrientationChangedListener {
		void onOrientationChanged(int orientation);
	}

	/**
	 * Degrees from getOrientation, captured at construction and updated only when a change is
	 * reported.
	 */
	private int mLastOrientation;
	private static final SDKLogger LOGGER = SDKLogger.getInstance(OrientationChangeMonitor.class);
	private Set<OrientationChangedListener> listeners = new CopyOnWriteArraySet<OrientationChangedListener>();
	private WindowManager mWindowManager;

	private boolean isRegistered = false;
	private boolean isDestroyed = false;

	OrientationChangeMonitor(Context context) {
		this.context = context;
		DisplayMetrics displayMetrics = new DisplayMetrics();
		mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		mWindowManager.getDefaultDisplay().getMetrics(displayMetrics);
		mLastOrientation = getOrientation();
	}

	/**
	 * Starts the monitor by registering it for configuration change broadcasts.
	 */
	public synchronized void startMonitor() {
		try {
			// Registering twice, or after stopMonitor, is skipped.
			if (!isRegistered && !isDestroyed){
				context.registerReceiver(this, new IntentFilter(Intent.ACTION_CONFIGURATION_CHANGED));
				isRegistered = true;
				LOGGER.d("OrientationChangeMonitor started.");
			}
		}catch(IllegalStateException e){
			LOGGER.w("Exception in OrientationChangeMonitor.", e);
		}catch(Exception e){
			LOGGER.w("Exception in OrientationChangeMonitor.", e);
		}
	}

	/**
	 * Stops the monitor from receiving events and relinquishes it's resources.
	 */
	public synchronized void stopMonitor() {
		try {
			isDestroyed = true;
			if (isRegistered){
				isRegistered = false;
				// Listeners are cleared only if the receiver was registered.
				listeners.clear();
				context.unregisterReceiver(this);
				LOGGER.d("OrientationChangeMonitor stopped.");
			}
		}catch(IllegalStateException e){
			LOGGER.w("Exception in OrientationChangeMonitor.", e);
		}catch(Exception e){
			LOGGER.w("Exception in OrientationChangeMonitor.", e);
		}
	}


	/**
	 * Registers a listener that gets notified when the device orientation changes.
	 */
	public void registerListener(OrientationChangedListener listener){
		// Once stopped, new listeners are dropped rather than kept for a receiver that will never
		// fire.
		if(isDestroyed) {
			return;
		}
		startMonitor();
		listeners.add(listener);
	}

	public void removeListener(OrientationChangedListener listener) {
		listeners.remove(listener);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (action.equals(Intent.ACTION_CONFIGURATION_CHANGED)) {
			LOGGER.d("ADTMSDK-4218 - CONFIGURATION_CHANGED caught");
			int currentOrientation = getOrientation();
			LOGGER.d("ADTMSDK-4218 - current orientation is " + getOrientation() + ", last orientation is " + mLastOrientation);

			// Configuration changes that keep the same rotation, such as a locale change, notify
			// nobody.
			if( currentOrientation != mLastOrientation) {
				mLastOrientation = currentOrientation;
				for(OrientationChangedListener listener : listeners){
					listener.onOrientationChanged(mLastOrientation);
				}
			}
		}

	}

	private int getOrientation() {
		// Maps the rotation constant to degrees in the opposite direction: ROTATION_90 gives 270
		// and ROTATION_270 gives 90, 0 and 180 stay as they are, and any other value returns -1.
		int orientation = mWindowManager.getDefaultDisplay().getRotation();
		int ret = -1;
		switch (orientation) {
			case Surface.ROTATION_0:
				ret = 0;
				break;
			case Surface.ROTATION_90:
				ret = 270;
				break;
			case Surface.ROTATION_180:
				ret = 180;
				break;
			case Surface.ROTATION_270:
				ret = 90;
				break;
		}
		LOGGER.d("getOrientation: " + ret);
		return ret;
	}
}
