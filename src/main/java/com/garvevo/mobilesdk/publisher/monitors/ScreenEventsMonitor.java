/*
 * Relays the system's screen-on and screen-off broadcasts to a set of listeners through one
 * BroadcastReceiver. Registering the first listener registers the receiver with the context.
 * stopMonitor unregisters it, drops every listener and marks the monitor destroyed. After that, no
 * receiver or listener can be added again.
 */
package com.garvevo.mobilesdk.publisher.monitors;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.garvevo.mobilesdk.publisher.log.SDKLogger;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class ScreenEventsMonitor {

	private static final SDKLogger LOGGER = SDKLogger
			.getInstance(ScreenEventsMonitor.class);

	private Context context;
	/**
	 * Guards against registering the receiver twice. It is set only after both screen filters are
	 * registered.
	 */
	private boolean isRegistered = false;
	/**
	 * One-way flag. stopMonitor sets it even when nothing was registered, and nothing clears it.
	 */
	private boolean isDestroyed = false;

	public interface ScreenEventListener {
		public void onScreenOn();

		public void onScreenOff();
	}

	public ScreenEventsMonitor(Context context) {
		this.context = context;
	}

	/**
	 * A copy-on-write set, so a listener removed during a broadcast does not break the loop over
	 * it. Adding the same listener twice keeps one entry.
	 */
	private Set<ScreenEventListener> listeners = new CopyOnWriteArraySet<ScreenEventListener>();

	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
					for (ScreenEventListener listener : listeners) {
						listener.onScreenOff();
					}
				} else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
					for (ScreenEventListener listener : listeners) {
						listener.onScreenOn();
					}
				}
			} catch (Exception e) {
				LOGGER.w("Exception in ScreenEventsMonitor.", e);
			}
		}
	};

	public synchronized void startMonitor() {
		try {
			if (!isRegistered && !isDestroyed) {
				context.registerReceiver(broadcastReceiver, new IntentFilter(
						Intent.ACTION_SCREEN_OFF));
				context.registerReceiver(broadcastReceiver, new IntentFilter(
						Intent.ACTION_SCREEN_ON));
				isRegistered = true;
				LOGGER.d("ScreenEventsMonitor started.");
			}
		} catch (IllegalStateException e) {
			// continue
			LOGGER.w("Exception in ScreenEventsMonitor.", e);
		} catch (Exception e) {
			LOGGER.w("Exception in ScreenEventsMonitor.", e);
		}
	}

	public synchronized void stopMonitor() {
		try {
			isDestroyed = true;
			if (isRegistered) {
				listeners.clear();
				isRegistered = false;
				// One unregister call removes both filters registered for this receiver in
				// startMonitor.
				context.unregisterReceiver(broadcastReceiver);
				LOGGER.d("ScreenEventsMonitor stopped.");
			}
		} catch (IllegalStateException e) {
			// continue
			LOGGER.w("Exception in ScreenEventsMonitor.", e);
		} catch (Exception e) {
			LOGGER.w("Exception in ScreenEventsMonitor.", e);
		}
	}

	/**
	 * Starts the monitor before adding the listener. Once the monitor is destroyed, the call does
	 * nothing and the listener is never added.
	 */
	public void registerListener(ScreenEventListener l) {
		if (!isDestroyed) {
			try {
				startMonitor();
				listeners.add(l);
			} catch (Exception e) {
				// Catch everything!
				LOGGER.w("Exception in ScreenEventsMonitor.", e);
			}
		}
	}

	/**
	 * Removing the last listener leaves the receiver registered; only stopMonitor unregisters it.
	 */
	public void removeListener(ScreenEventListener l) {
		try {
			listeners.remove(l);
		} catch (Exception e) {
			// Catch everything!
			LOGGER.w("Exception in ScreenEventsMonitor.", e);
		}
	}
}
