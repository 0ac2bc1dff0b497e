package com.garvevo.mobilesdk.publisher.adprovider.net.request;

import android.content.Context;

import com.garvevo.mobilesdk.publisher.configuration.BaseAdConfiguration;
import com.garvevo.mobilesdk.publisher.model.internal.Ad;
import com.garvevo.mobilesdk.publisher.monitors.DeviceMonitors;

/**
 * Interface which should be defined by all Ad requests from Garvevo servers.
 * It is used to obtain a new ad. It returns an {@link Ad}. 
 */
public interface AdRequest {

	/**
	 * Gets a new Ad.
	 * @param configuration
	 * @param context
	 * @param monitors
	 * @return new {@link Ad} if request is successful.
	 * @throws AdRequestException if an error occurred. 
	 */
	public Ad getNextAd(BaseAdConfiguration configuration, Context context,
			DeviceMonitors monitors) throws AdRequestException;
}
