/*
 * Supplies device details: the network carrier name with control characters removed, and a device
 * id obtained from DeviceIDManager.
 */
package com.garvevo.mobilesdk.compatibility;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.garvevo.mobilesdk.log.GarvevoLogger;

public class DeviceInformationProvider {
	public String getCarrier(Context context) {
		TelephonyManager tManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		String carrierName = tManager.getNetworkOperatorName();

		// If no carrier has been found, use the correct garvevo code
		if (carrierName == null) {
			// A null operator name is replaced by this code, so the filter below always gets a
			// string.
			carrierName = "NO_CARRIER";
			GarvevoLogger.getInstance(DeviceInformationProvider.class).d("No carrier has found!");
		}

		// Strip control characters from the carrier name
		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < carrierName.length(); i++) {
			char character = carrierName.charAt(i);
			// Drops characters such as newlines or tabs; the remaining characters keep their
			// order.
			if (Character.getType(character) != Character.CONTROL) {
				builder.append(character);
			}
		}

		return builder.toString();
	}

	public String getDeviceId(Context context) {
		// Each call builds a new manager, which resets the crypto key, but the cached static id
		// means only the first call does the lookup.
		DeviceIDManager manager = new DeviceIDManager(context);
		return manager.getDeviceId();
	}
}
