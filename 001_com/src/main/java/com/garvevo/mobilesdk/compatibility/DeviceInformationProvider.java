package com.garvevo.mobilesdk.compatibility;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.garvevo.mobilesdk.log.LogUtil;

public class DeviceInformationProvider {
	/**
	 * Retrieves the carrier of the device
	 * 
	 * @param context
	 *            Android context
	 * @return Device carrier
	 */
	public String getCarrier(Context context) {
		String carrier = "";
		TelephonyManager manager = (TelephonyManager) context.getSystemService(
				Context.TELEPHONY_SERVICE);

		carrier = manager.getNetworkOperatorName();

		if (carrier == null) {
			LogUtil.getInstance(DeviceInformationProvider.class).d(
					"No carrier has found!");
			carrier = "NO_CARRIER";
		}

		return carrier;
	}

	/**
	 * Returns the device id
	 * 
	 * @param context
	 *            Android context
	 * @return Device ID
	 */
	public String getDeviceId(Context context) {
		return new DeviceIDManager(context).getDeviceId();
	}

}
