/*
 * Reads the Google Play advertising ID on a short-lived worker thread and waits at most one second
 * for it. The worker writes the result into the static deviceID field and releases a latch in
 * finally, so the caller wakes on success, on failure or at the timeout. The method is
 * synchronized, so only one read runs at a time. It returns whatever deviceID holds at that
 * moment: a value from an earlier call if this read failed or has not finished, or null if no read
 * has yet succeeded.
 */
package com.garvevo.mobilesdk.publisher.deviceinfo;

import android.content.Context;

import com.garvevo.mobilesdk.publisher.log.SDKLogLevel;
import com.garvevo.mobilesdk.publisher.log.SDKLogger;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class GooglePlayAdvertisingIDStorage {

	private static final SDKLogger LOGGER = SDKLogger.getInstance(GooglePlayAdvertisingIDStorage.class);

	private static final int READ_ID_TIMEOUT_IN_MILLIS = 1000;
	private static final String GOOGLE_PLAY_ADVERTISING_ID_STORAGE_READ_ID_THREAD = "GooglePlayAdvertisingIDStorage-ReadIDThread";
	/**
	 * Shared between the worker and the caller and never reset, so it keeps the last ID read
	 * successfully.
	 */
	private static DeviceID deviceID;

	public static synchronized DeviceID getAdvertiserID(final Context context) {
		long startTime = System.currentTimeMillis();

		CountDownLatch idObtainedLatch = new CountDownLatch(1);
		Thread readIdThread = new Thread(GOOGLE_PLAY_ADVERTISING_ID_STORAGE_READ_ID_THREAD) {
			@Override
			public void run() {
				if(SDKLogger.getLogLevel().getLevel() <= SDKLogLevel.D.getLevel()) {
					LOGGER.d("Started READ ADVERTISING ID thread.");
				}
				try {
					AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
					deviceID = new DeviceID(adInfo.getId(), adInfo.isLimitAdTrackingEnabled(),
							DeviceID.Source.ADVERTISING_ID);
					if(SDKLogger.getLogLevel().getLevel() <= SDKLogLevel.D.getLevel()) {
						LOGGER.d("READ ADVERTISING ID thread finished.");
					}
				} catch (Exception e) {
					if(SDKLogger.getLogLevel().getLevel() <= SDKLogLevel.D.getLevel()) {
						LOGGER.d("Started READ ADVERTISING ID failed with error.", e);
					}
					return;
				} finally {
					idObtainedLatch.countDown();
				}
			}

		};
		readIdThread.start();
		try {
			// The boolean result of await is ignored; isAlive decides whether the worker is still
			// running. interrupt only asks it to stop, and if it still finishes later, its
			// deviceID is what the next call returns.
			idObtainedLatch.await(READ_ID_TIMEOUT_IN_MILLIS, TimeUnit.MILLISECONDS);
			if(readIdThread.isAlive()) {
				if(SDKLogger.getLogLevel().getLevel() <= SDKLogLevel.D.getLevel()) {
					LOGGER.d("Interrupting READ ADVERTISING ID thread.");
				}
				readIdThread.interrupt();
			}

		} catch (InterruptedException e) {
		}

		if(SDKLogger.getLogLevel().getLevel() <= SDKLogLevel.D.getLevel()) {
			LOGGER.d("Obtained Advertising id in " + (System.currentTimeMillis() - startTime) + " ms.");
		}
		return deviceID;
	}

}
