package com.garvevo.mobilesdk.publisher.monitors;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;

import com.garvevo.mobilesdk.publisher.log.SDKLogger;

public class ExternalStorageMonitor extends BroadcastReceiver{

	private boolean mExternalStorageAvailable = false;
	private boolean mExternalStorageWriteable = false;
	private Context context;
	private static SDKLogger LOGGER = SDKLogger.getInstance(ExternalStorageMonitor.class);
	private StorageChangedCallback storageChangedCallback;
	private boolean isRegistered = false;
	/**
	 * Once set by stopWatchingExternalStorage it is never cleared, so a stopped monitor cannot be
	 * restarted.
	 */
	private boolean isDestroyed = false;
	public interface StorageChangedCallback {
		/**
		 * Called when storage availability is discovered to be changed
		 * @param extStorageAvailable true if external storage could be read from
		 * @param extStorageWritable true if external storage could be written to
		 */
		public void onStorageChanged(boolean extStorageAvailable, boolean extStorageWritable);
	}

	ExternalStorageMonitor(Context context) {
		this.context = context;
	}

	/**
	 * Updates values according storage state.
	 */
	private void updateExternalStorageState() {
		try {
			String state = Environment.getExternalStorageState();
			// MEDIA_MOUNTED means readable and writable, MEDIA_MOUNTED_READ_ONLY readable only;
			// any other state, such as removed or unmounted, clears both.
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

			// Runs on every update, including the initial read at registration, even when neither
			// flag changed.
			if (storageChangedCallback != null) {
				storageChangedCallback.onStorageChanged(mExternalStorageAvailable, mExternalStorageWriteable);
			}
		}catch(Exception e){
			LOGGER.w("Exception in ExternalStorageMonitor.", e);
		}
	}

	/**
	 * Returns if external storage state is available
	 *
	 * @return true when storage is available
	 */
	public boolean ismExternalStorageAvailable() {
		return mExternalStorageAvailable;
	}

	/**
	 * Returns if external storage state us available to write
	 *
	 * @return	true when storage is available to write
	 */
	public boolean ismExternalStorageWriteable() {
		return mExternalStorageWriteable;
	}

	/**
	 * Register a broadcast receiver to start watching external storage.
	 */
	public synchronized void startWatchingExternalStorage() {
		try{
			if (!isRegistered && !isDestroyed) {
				IntentFilter filter = new IntentFilter();
				filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
				filter.addAction(Intent.ACTION_MEDIA_REMOVED);
				filter.addDataScheme("file");
				// Registering before reading the state means a change after the read still arrives
				// as a broadcast. isRegistered is set only after both succeed, so a failed
				// registration can be retried.
				context.registerReceiver(this, filter);
				//Try to capture the current state.
				updateExternalStorageState();
				isRegistered = true;
				LOGGER.d("ExternalStorageMonitor started.");
			}
		}catch(IllegalArgumentException e) {
			LOGGER.w("Exception in ExternalStorageMonitor.", e);
		} catch(Exception e){
			LOGGER.w("Exception in ExternalStorageMonitor.", e);
		}
	}

	/**
	 * Unregister the broadcast receiver.
	 */
	public synchronized void stopWatchingExternalStorage() {
		try{
			isDestroyed = true;
			if(isRegistered) {
				context.unregisterReceiver(this);
				isRegistered = false;
				LOGGER.d("ExternalStorageMonitor stopped.");
			}
		}catch(IllegalArgumentException e) {
			LOGGER.w("Exception in ExternalStorageMonitor.", e);
		} catch(Exception e){
			LOGGER.w("Exception in ExternalStorageMonitor.", e);
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		LOGGER.i("Storage: " + intent.getData());
		updateExternalStorageState();
	}

	/**
	 * Set an object to call when storage state has changed.
	 * @param storageChangedCallback The object to notify when state is changed.
	 */
	public void setStorageChangedCallback(StorageChangedCallback storageChangedCallback) {
		if(isDestroyed) return;
		// The callback is stored before watching starts, so it hears the initial state. Only one
		// callback is kept.
		this.storageChangedCallback = storageChangedCallback;
		startWatchingExternalStorage();
	}

}
