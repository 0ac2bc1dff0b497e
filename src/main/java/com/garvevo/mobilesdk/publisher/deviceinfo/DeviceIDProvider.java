/*
 * Returns the Google Play advertising ID when the Google Play Services library is present and
 * answers, and DeviceID.NO_ID otherwise, so callers never get null. The lookup goes through
 * GooglePlayAdvertisingIDStorage, which can block the calling thread for up to its one-second read
 * timeout.
 */
package com.garvevo.mobilesdk.publisher.deviceinfo;

import android.content.Context;

import com.garvevo.mobilesdk.publisher.log.SDKLogger;

public class DeviceIDProvider {
	private static final SDKLogger LOGGER = SDKLogger.getInstance(DeviceIDProvider.class);
	private static final String GOOGLE_PLAY_ADVERTISER_ID_CLIENT_CLASS = "com.google.android.gms.ads.identifier.AdvertisingIdClient";

	private Context context;

	public DeviceIDProvider(Context context) {
		this.context = context;
	}

	public DeviceID getDeviceId() {
		String currentThread = Thread.currentThread().getName();
		LOGGER.d("getDeviceID called on " + currentThread + " thread");
		DeviceID deviceID = null;
		LOGGER.d("trying to obtain the Google Play Advertiser ID");
		deviceID = getGooglePlayAdvertisingID();
		if(deviceID != null) {
			LOGGER.d("using the Google Play Advertiser ID");
			return deviceID;
		} else {
			LOGGER.w("Google Play Advertiser ID can not be obtained.");
		}
		return DeviceID.NO_ID;
	}

	private DeviceID getGooglePlayAdvertisingID() {
		DeviceID result = null;
		// Class.forName throws when the library is missing, so the storage class, which uses it,
		// is reached only when the library is present; an exception from either step gives null.
		try {
			// check if Google Play Services Lib is present
			Class.forName(GOOGLE_PLAY_ADVERTISER_ID_CLIENT_CLASS);
			result = GooglePlayAdvertisingIDStorage.getAdvertiserID(context);
		} catch (Exception e) {
			// if Google Play Services Lib isn't present or cannot be initialized
			return null;
		}
		return result;
	}
}
