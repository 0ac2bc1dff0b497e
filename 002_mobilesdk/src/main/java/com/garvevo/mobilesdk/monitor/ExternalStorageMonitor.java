package com.garvevo.mobilesdk.monitor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;

import com.garvevo.mobilesdk.log.GarvevoLogger;

/**
 * Monitors the external storage state.
 */
public class ExternalStorageMonitor extends BroadcastReceiver {
    private static GarvevoLogger LOGGER = GarvevoLogger.getInstance(ExternalStorageMonitor.class);
    /**
     * Indicates whether media manager can read/write data from external storage.
     */
    private boolean mExternalStorageAvailable = false;

    /**
     * Indicates whether media manager can write data to external storage.
     */
    private boolean mExternalStorageWriteable = false;

    /** The context */
    private Context context;

    private StorageChangedCallback storageChangedCallback;

    /**
     * Checks storage state and call callback object if set.
     */
    private void updateExternalStorageState() {
        try {
            // If reading the state throws, both flags keep their previous values and the callback
            // is not called.
            String state = Environment.getExternalStorageState();
            if (Environment.MEDIA_MOUNTED.equals(state)) {
                // We can read and write the media
                mExternalStorageAvailable = mExternalStorageWriteable = true;
            } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
                // We can only read the media
                mExternalStorageAvailable = true;
                // A read-only mount counts as available but not writeable.
                mExternalStorageWriteable = false;
            } else {
                // Something else is wrong. It may be one of many other states,
                // but all we need to know is we can neither read nor write
                mExternalStorageAvailable = mExternalStorageWriteable = false;
            }

            // The callback runs on every check, including the initial one at start, whether or not
            // the state actually changed.
            if (storageChangedCallback != null) {
                storageChangedCallback.onStorageChanged(mExternalStorageAvailable, mExternalStorageWriteable);
            }
        } catch (Exception e) {
            LOGGER.w("Exception in ExternalStorageMonitor.", e);
        }
    }

    /**
     * Checks the storage state
     * 
     * @return Indicates whether method can read/write data from external storage.
     */
    public boolean ismExternalStorageAvailable() {
        // Both getters return the last cached state, which is false until the first check runs.
        return this.mExternalStorageAvailable;
    }

    /**
     * Checks the storage state.
     * 
     * @return Indicates whether method can write data to external storage.
     */
    public boolean ismExternalStorageWriteable() {
        return this.mExternalStorageWriteable;
    }

    private boolean isRegistered = false;
    private boolean isDestroyed = false;

    /**
     * Starts monitoring the storage state.
     */
    public synchronized void startWatchingExternalStorage() {
        try {
            // isDestroyed makes a stop final: once stopped, this instance never registers again,
            // and a new instance is needed.
            if (!isRegistered && !isDestroyed) {
                IntentFilter filter = new IntentFilter();
                // Only mount and removal broadcasts trigger a re-check. Any other transition is
                // seen only at start or at the next of these broadcasts.
                filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
                filter.addAction(Intent.ACTION_MEDIA_REMOVED);
                filter.addDataScheme("file");
                context.registerReceiver(this, filter);
                // isRegistered is set only after registration and the first check succeed. If
                // registerReceiver throws, the flag stays false and a later call tries again.
                updateExternalStorageState();
                isRegistered = true;
                LOGGER.d("ExternalStorageMonitor started.");
            }
        } catch (IllegalArgumentException e) {
            LOGGER.w("Exception in ExternalStorageMonitor.", e);
        } catch (Exception e) {
            LOGGER.w("Exception in ExternalStorageMonitor.", e);
        }
    }

    /**
     * Stops monitoring the storage state.
     */
    public synchronized void stopWatchingExternalStorage() {
        try {
            // This is set before unregistering, so even if unregisterReceiver throws, the monitor
            // cannot be started again.
            isDestroyed = true;
            if (isRegistered) {
                context.unregisterReceiver(this);
                isRegistered = false;
                LOGGER.d("ExternalStorageMonitor stopped.");
            }
        } catch (IllegalArgumentException e) {
            LOGGER.w("Exception in ExternalStorageMonitor.", e);
        } catch (Exception e) {
            LOGGER.w("Exception in ExternalStorageMonitor.", e);
        }
    }

    /**
     * Creates new instance of ExternalStorageMonitor class.
     * 
     * @param context
     *            of the caller.
     */
    ExternalStorageMonitor(Context context) {
        this.context = context;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        LOGGER.i("Storage: " + intent.getData());
        // The state is read again from Environment instead of being taken from the intent's
        // action.
        updateExternalStorageState();
    }

    /**
     * Sets storage changed callback of the monitor.
     * 
     * @param storageChangedCallback
     */
    public void setStorageChangedCallback(StorageChangedCallback storageChangedCallback) {
        if (!isDestroyed) {
            // The new callback is stored before the monitor starts, so the result of that first
            // check goes to it. After a stop, the callback is ignored
            // without any notice.
            this.storageChangedCallback = storageChangedCallback;
            startWatchingExternalStorage();
        }
    }

    /**
     * Defines a StorageChangedCallback interface, which should be implemented by the class which uses
     * {@link ExternalStorageMonitor} class.
     * 
     * 
     */
    public interface StorageChangedCallback {
        /**
         * Defines callback method.
         * 
         * @param isReadable
         *            indicates whether storage is readable.
         * @param isWritable
         *            indicates whether storage is writeable
         */
        public void onStorageChanged(boolean isReadable, boolean isWritable);
    }
}
