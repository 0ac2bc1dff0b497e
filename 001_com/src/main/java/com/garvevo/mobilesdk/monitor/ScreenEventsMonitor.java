/*
 * Relays screen-on and screen-off broadcasts to registered listeners through a private receiver
 * object. Registration happens on the first listener or on an explicit start. Stopping clears the
 * listeners and unregisters the receiver, after which the monitor accepts neither listeners nor
 * restarts.
 */
package com.garvevo.mobilesdk.monitor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.garvevo.mobilesdk.log.LogUtil;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class ScreenEventsMonitor {
    private static final LogUtil LOGGER = LogUtil.getInstance(ScreenEventsMonitor.class);
    private Context context;
    private Set<ScreenEventListener> listeners;
    private boolean isRegistered = false;
    private boolean isDestroyed = false;
    /**
     * Held as a field so the same instance can be registered for both actions and later
     * unregistered. An exception from one listener ends that dispatch loop, and the remaining
     * listeners miss that event.
     */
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
            } catch (Exception ex) {
                LOGGER.e("Exception in ScreenEventsMonitor.", ex);
            }
        }
    };

    public ScreenEventsMonitor(Context context) {
        this.context = context;
        listeners = new CopyOnWriteArraySet<>();
    }

    /**
     * Starting before adding means the receiver is live by the time the listener joins. A start
     * failure is logged inside startMonitor, and the listener is still added.
     */
    public void registerListener(ScreenEventListener screenEventListener) {
        if (!isDestroyed) {
            try {
                startMonitor();
                listeners.add(screenEventListener);
            } catch (Exception ex) {
                LOGGER.e("Exception in ScreenEventsMonitor.", ex);
            }
        }
    }

    public void removeListener(ScreenEventListener screenEventListener) {
        try {
            listeners.remove(screenEventListener);
        } catch (Exception ex) {
            LOGGER.e("Exception in ScreenEventsMonitor.", ex);
        }
    }

    public void startMonitor() {
        try {
            if (!isRegistered && !isDestroyed) {
                // The same receiver is registered twice, once per action; the single
                // unregisterReceiver call in stopMonitor removes both registrations.
                context.registerReceiver(broadcastReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));
                context.registerReceiver(broadcastReceiver, new IntentFilter(Intent.ACTION_SCREEN_ON));
                isRegistered = true;
                LOGGER.d("ScreenEventsMonitor started.");
            }
        } catch (Exception ex) {
            LOGGER.e("Exception in ScreenEventsMonitor.", ex);
        }
    }

    public void stopMonitor() {
        try {
            // Flag set first, so later register or start calls do nothing even if unregistering
            // fails.
            isDestroyed = true;
            if (isRegistered) {
                listeners.clear();
                isRegistered = false;
                context.unregisterReceiver(broadcastReceiver);
                LOGGER.d("ScreenEventsMonitor stopped.");
            }
        } catch (Exception ex) {
            LOGGER.e("Exception in ScreenEventsMonitor.", ex);
        }
    }

    public interface ScreenEventListener {
        void onScreenOn();

        void onScreenOff();
    }
}
