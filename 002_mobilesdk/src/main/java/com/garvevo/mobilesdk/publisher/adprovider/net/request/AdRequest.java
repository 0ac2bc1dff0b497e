package com.garvevo.mobilesdk.publisher.adprovider.net.request;

import android.content.Context;

import com.garvevo.mobilesdk.commons.monitors.DeviceMonitors;
import com.garvevo.mobilesdk.publisher.configuration.BaseAdConfiguration;
import com.garvevo.mobilesdk.publisher.model.internal.Ad;

/**
 * Represents the interface of all types of Ad requests
 *
 */
public interface AdRequest {
	
	/**
	 * Gets the next ad
	 * @param configuration
	 * @param context
	 * @param deviceMonitors
	 * @return The Ad object
	 * @throws AdRequestException
	 */
	public Ad getNextAd(BaseAdConfiguration configuration, Context context,
			DeviceMonitors deviceMonitors) throws AdRequestException;
}
