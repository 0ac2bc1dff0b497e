package com.garvevo.mobilesdk.monitor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;

import com.garvevo.mobilesdk.log.LogUtil;

/**
 * Used to handle external storage state.
 */
public class ExternalStorageMonitor extends BroadcastReceiver {
	
	private static LogUtil LOGGER = LogUtil.getInstance(ExternalStorageMonitor.class);
	
	private Context context;
	
	/**
	 * Both stay false until the first state read, which happens when monitoring starts.
	 */
	private boolean mExternalStorageAvailable = false;
	private boolean mExternalStorageWriteable = false;
	
	private boolean isMonitoringExternalStorage = false;
	private boolean isDestroyed = false;
	
	private StorageChangedCallback storageChangedCallback;

	/**
	 * @param context
	 * The {@link Context} where external storage monitor is used.
	 */
	ExternalStorageMonitor(Context context) {
		this.context = context;
	}

	/**
	 * MEDIA_MOUNTED means readable and writable, MEDIA_MOUNTED_READ_ONLY means readable only, and
	 * any other state means neither. The callback gets the pair on every update, even when it has
	 * not changed. Errors are only logged.
	 */
	private void updateExternalStorageState() {
		try {
			String state = Environment.getExternalStorageState();
			if (Environment.MEDIA_MOUNTED.equals(state)) {
				mExternalStorageWriteable = true;
				mExternalStorageAvailable = true;
			} else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
				mExternalStorageAvailable = true;
				mExternalStorageWriteable = false;
			} else {
				mExternalStorageWriteable = false;
				mExternalStorageAvailable = false;
			}
			
			if (storageChangedCallback == null) {
				return;
			}
			
			storageChangedCallback.onStorageChanged(mExternalStorageAvailable, mExternalStorageWriteable);
		} catch (Exception e) {
			LOGGER.e("Exception in ExternalStorageMonitor.", e);
		}
	}

	public boolean ismExternalStorageAvailable() {
		return mExternalStorageAvailable;
	}

	public boolean ismExternalStorageWriteable() {
		return mExternalStorageWriteable;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		LOGGER.i("Storage: " + intent.getData());
		updateExternalStorageState();
	}

	/**
	 * Starts watching external storage and sets the {@link StorageChangedCallback}
	 * that receives storage state changes. Ignored once the monitor is stopped.
	 */
	public void setStorageChangedCallback(StorageChangedCallback callback) {
		// Monitoring starts before the callback is stored, so a first-time start reads the initial
		// state without reporting it to this callback.
		if (!isDestroyed) {
			startWatchingExternalStorage();
			this.storageChangedCallback = callback;
		}
	}

	/**
	 * Starts monitoring of system for changes in external storage. Does
	 * nothing if monitoring is already running or the monitor was stopped.
	 */
	public void startWatchingExternalStorage() {
		try {
			if (!isMonitoringExternalStorage && !isDestroyed) {
				IntentFilter filter = new IntentFilter();
				filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
				filter.addAction(Intent.ACTION_MEDIA_REMOVED);
				filter.addDataScheme("file");
				// Only mount and removal broadcasts trigger later updates. The current state is
				// also read once just below.
				context.registerReceiver(this, filter);
				updateExternalStorageState();
				// Set only after a successful registration, so a failed start leaves it false and
				// a later call retries.
				isMonitoringExternalStorage = true;

				LOGGER.d("ExternalStorageMonitor started.");
			}
		} catch (Exception e) {
			LOGGER.e("Exception in ExternalStorageMonitor.", e);
		}
	}

	/**
	 * Stops monitoring of system for changes in external storage.
	 */
	public void stopWatchingExternalStorage() {
		try {
			// Set first, so the monitor stays stopped even if unregistering throws. After this,
			// starting and setting a callback do nothing.
			isDestroyed = true;
			if (isMonitoringExternalStorage) {
				// Guarded because unregistering a receiver that is not registered throws
				// IllegalArgumentException.
				context.unregisterReceiver(this);
				isMonitoringExternalStorage = false;

				LOGGER.d("ExternalStorageMonitor stopped.");
			}
		} catch (Exception e) {
			LOGGER.e("Exception in ExternalStorageMonitor.", e);
		}
	}

	public interface StorageChangedCallback {

		/**
		 * Method callback for ExternalStorageMonitor changes.
		 */
		public void onStorageChanged(boolean isAvailable, boolean isWriteable);
	}
}
