package com.garvevo.mobilesdk.commons.deviceinfo;

import android.content.Context;

import com.garvevo.mobilesdk.commons.log.SDKLogLevel;
import com.garvevo.mobilesdk.commons.log.SDKLogger;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * This class is intended to store the ID provided by Google Play advertising.
 *
 * <p>The advertiser ID is obtained in a separate thread because the method that obtains it is
 * blocking, in addition, the advertiser ID can only be read in background thread.</p>
 */
public class GooglePlayAdvertisingIDStorage {

    private static final SDKLogger LOGGER = SDKLogger.getInstance(GooglePlayAdvertisingIDStorage.class);

    /**
     * Timeout to read Google Play Advertiser ID.
     */
    private static final int READ_ID_TIMEOUT_IN_MILLIS = 1000;

    private static final String GOOGLE_PLAY_ADVERTISING_ID_STORAGE_READ_ID_THREAD = "GooglePlayAdvertisingIDStorage-ReadIDThread";

    /**
     * Advertiser Id that went obtained.
     */
    private static DeviceID deviceID;

    /**
     * Obtain the Google Play Service Advertising Id in a separated Thread. If for any reason
     * we can not obtain the Id the Thread is interrupted.
     *
     * @param context Application context.
     * @return Device Id.
     */
    public synchronized static DeviceID getAdvertiserID(final Context context) {
        // Static and synchronized, so concurrent callers wait for each other's reads.
        final long startTime = System.currentTimeMillis();
        CountDownLatch idObtainedLatch = new CountDownLatch(1);
        Thread readIdThread = new Thread(GOOGLE_PLAY_ADVERTISING_ID_STORAGE_READ_ID_THREAD) {
            @Override
            public void run() {
                if (SDKLogger.getLogLevel().getLevel() <= SDKLogLevel.D.getLevel()) {
                    LOGGER.d("Started READ ADVERTISING ID thread.");
                }
                try {
                    // Blocking call; any exception leaves deviceID as it was.
                    AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(context);
                    // deviceID is static and kept across calls: after a failed or timed-out read,
                    // the value from an earlier call is returned, or null if none. A thread that
                    // finishes late may still set it after this call has returned.
                    deviceID = new DeviceID(info.getId(), info.isLimitAdTrackingEnabled(),
                            DeviceID.Source.ADVERTISING_ID);
                    if (SDKLogger.getLogLevel().getLevel() <= SDKLogLevel.D.getLevel()) {
                        LOGGER.d("READ ADVERTISING ID thread finished.");
                    }
                } catch (Exception e) {
                    if (SDKLogger.getLogLevel().getLevel() <= SDKLogLevel.D.getLevel()) {
                        LOGGER.d("Started READ ADVERTISING ID failed with error.", e);
                    }
                } finally {
                    // Counted down in finally so the waiting caller is released on failure as well
                    // as success.
                    idObtainedLatch.countDown();
                }
            }
        };

        readIdThread.start();

        try {
            // The boolean result is ignored; the isAlive check below detects a timeout instead.
            // The wait is at most 1000 ms.
            idObtainedLatch.await(READ_ID_TIMEOUT_IN_MILLIS, TimeUnit.MILLISECONDS);
            // Check if this thread had time to retrieve the Google Play Advertiser ID, otherwise
            // the thread is interrupted.
            if (readIdThread.isAlive()) {
                if (SDKLogger.getLogLevel().getLevel() <= SDKLogLevel.D.getLevel()) {
                    LOGGER.d("Interrupting READ ADVERTISING ID thread.");
                }
                // Try to interrupt the thread that is reading the id. This could lead IO exceptions.
                readIdThread.interrupt();
            }
        } catch (InterruptedException e) {
        }

        if (SDKLogger.getLogLevel().getLevel() <= SDKLogLevel.D.getLevel()) {
            LOGGER.d("Obtained Advertising id in " + (System.currentTimeMillis() - startTime) + " ms.");
        }
        return deviceID;
    }



}
