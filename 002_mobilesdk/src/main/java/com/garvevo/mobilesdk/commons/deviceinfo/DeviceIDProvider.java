package com.garvevo.mobilesdk.commons.deviceinfo;

import android.content.Context;

import com.garvevo.mobilesdk.commons.log.SDKLogger;

/**
 * <b>Device ID of a type ADExchange API specification.</b>
 * Generally identifies a device ID depending on Android Platform built in features.
 */
public class DeviceIDProvider {

    private static final String GOOGLE_PLAY_ADVERTISER_ID_CLIENT_CLASS = "com.google.android.gms.ads.identifier.AdvertisingIdClient";
    private static final SDKLogger LOGGER = SDKLogger.getInstance(DeviceIDProvider.class);

    /**
     * Empty DeviceID.
     */
    private static final DeviceID NO_ID = new DeviceID(null, false, DeviceID.Source.NONE);

    /**
     * Application context.
     */
    private Context context;

    /**
     * Constructor
     *
     * @param context ApplicationContext.
     */
    public DeviceIDProvider(Context context) {
        this.context = context;
    }

    /**
     * Obtains an ID for the device: the Google Play Advertising ID if it is available,
     * otherwise an empty ID.
     *
     * @return {@link DeviceID} object
     */
    public DeviceID getDeviceId() {
        String currentThread = Thread.currentThread().getName();
        LOGGER.d("getDeviceID called on " + currentThread + " thread");
        LOGGER.d("trying to obtain the Google Play Advertiser ID");
        // This may block the calling thread for up to the one-second read timeout.
        DeviceID advertiserID = getGooglePlayAdvertisingID();
        if (advertiserID != null) {
            LOGGER.d("using the Google Play Advertiser ID");
            return advertiserID;
        }

        LOGGER.w("Google Play Advertiser ID can not be obtained.");

        // NO_ID should have an empty value.
        return NO_ID;
    }

    /**
     * Try to get the Google Play Advertising ID.
     *
     * @return the {@link DeviceID} or null if Google Play Services is not available or the ID
     * cannot be read by some other reason.
     */
    private DeviceID getGooglePlayAdvertisingID() {

        try {
            // Probe for the Play Services client class; if it is absent the exception is caught
            // and the storage class is never called.
            Class.forName(GOOGLE_PLAY_ADVERTISER_ID_CLIENT_CLASS);
            return GooglePlayAdvertisingIDStorage.getAdvertiserID(context);
        } catch (Exception e) {
            // Any failure gives null, which getDeviceId turns into NO_ID. A null from the storage
            // class does the same.
            return null;
        }
    }
}
