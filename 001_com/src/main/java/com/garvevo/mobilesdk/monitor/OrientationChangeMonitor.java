/*
 * Watches configuration-change broadcasts and reports the display rotation, in degrees, to
 * listeners whenever it differs from the last value reported. The receiver registers on the first
 * listener or on an explicit start. Stopping clears the listeners and marks the instance so it
 * cannot be started again.
 */
package com.garvevo.mobilesdk.monitor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.DisplayMetrics;
import android.view.Surface;
import android.view.WindowManager;

import com.garvevo.mobilesdk.log.LogUtil;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class OrientationChangeMonitor extends BroadcastReceiver {
    private static final LogUtil LOGGER = LogUtil.getInstance(OrientationChangeMonitor.class);
    private WindowManager mWindowManager;
    /**
     * Last reported angle. It starts at 0, so no notification fires until the display reads
     * something other than rotation 0.
     */
    private int mLastOrientation;
    private Context context;
    private boolean isRegistered = false;
    private boolean isDestroyed = false;
    /**
     * Copy-on-write set, so listeners can be added or removed while a dispatch loop iterates
     * without disturbing that loop.
     */
    private Set<OrientationChangedListener> listeners = new CopyOnWriteArraySet<>();

    OrientationChangeMonitor(Context context) {
        this.context = context;
        android.util.DisplayMetrics metrics = new android.util.DisplayMetrics();
        mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        mWindowManager.getDefaultDisplay().getMetrics(metrics);
    }

    /**
     * Maps the display's rotation constant to 0, 90, 180 or 270 degrees and returns -1 for any
     * other value.
     */
    private int getOrientation() {
        int orientation = -1;

        switch (mWindowManager.getDefaultDisplay().getOrientation()) {
            case Surface.ROTATION_90:
                orientation = 90;
                break;

            case Surface.ROTATION_180:
                orientation = 180;
                break;

            case Surface.ROTATION_270:
                orientation = 270;
                break;

            case Surface.ROTATION_0:
                orientation = 0;
                break;

            default:
                break;
        }
        LOGGER.d("getOrientation: " + orientation);
        return orientation;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Configuration changes cover more than rotation, so the angle is compared before
        // notifying. A change that leaves the rotation as it was produces no callback.
        if (intent.getAction().equals(Intent.ACTION_CONFIGURATION_CHANGED)) {
            int newOrientation = getOrientation();
            // Updating the stored angle before the loop means a listener that reads the monitor
            // during its callback already sees the new value.
            if (newOrientation != mLastOrientation) {
                mLastOrientation = newOrientation;
                for (OrientationChangedListener listener : listeners) {
                    listener.onOrientationChanged(mLastOrientation);
                }
            }
        }
    }

    public void registerListener(OrientationChangedListener listener) {
        if (!isDestroyed) {
            startMonitor();
            listeners.add(listener);
        }
    }

    public void removeListener(OrientationChangedListener listener) {
        listeners.remove(listener);
    }

    public void startMonitor() {
        try {
            if (!isRegistered && !isDestroyed) {
                IntentFilter filter = new IntentFilter(Intent.ACTION_CONFIGURATION_CHANGED);
                context.registerReceiver(this, filter);
                isRegistered = true;
                LOGGER.d("OrientationChangeMonitor started.");
            }
        } catch (Exception ex) {
            LOGGER.e("Exception in OrientationChangeMonitor.", ex);
        }
    }

    public void stopMonitor() {
        try {
            // Marked destroyed before anything else, so registerListener and startMonitor do
            // nothing from here on, even if the receiver was never registered.
            isDestroyed = true;
            if (isRegistered) {
                isRegistered = false;
                listeners.clear();
                context.unregisterReceiver(this);
                LOGGER.d("OrientationChangeMonitor stopped.");
            }
        } catch (Exception ex) {
            LOGGER.e("Exception in OrientationChangeMonitor.", ex);
        }
    }

    public interface OrientationChangedListener {
        void onOrientationChanged(int orientation);
    }
}
