/*
 * Turns an ad or video configuration plus device data into a request URL string, picking the URL
 * shape from the configuration's runtime class. Display ads go to GarvevoURLBuilder or
 * GenericURLBuilder. Those builders assemble the URL in their constructors, and the factory checks
 * isValidURL before calling buildURL. Video ads use a VastURLBuilder that is given a spot type and
 * the device, carrier, app name and alias. Failures surface as AdRequestURLException, and
 * unsupported configuration classes raise IllegalArgumentException.
 */
package com.garvevo.mobilesdk.adprovider.net;

import com.garvevo.mobilesdk.configuration.GarvevoAdConfiguration;
import com.garvevo.mobilesdk.configuration.BaseAdConfiguration;
import com.garvevo.mobilesdk.configuration.GenericAdConfiguration;
import com.garvevo.mobilesdk.vast.AdType;
import com.garvevo.mobilesdk.vast.GarvevoVideoConfiguration;
import com.garvevo.mobilesdk.vast.BaseVideoConfiguration;
import com.garvevo.mobilesdk.vast.request.AdSpotType;
import com.garvevo.mobilesdk.vast.request.VastURLBuilder;

public class AdRequestURLFactory {

	public String createAdURL(BaseAdConfiguration configuration,
			String deviceId, String carrier, Boolean mraidEnabled,
			String deliveryId) throws AdRequestURLException {

		// Each supported subclass is tried in turn; anything else is rejected rather than given a
		// default URL shape.
		if (configuration instanceof GarvevoAdConfiguration) {
			return createGarvevoURL((GarvevoAdConfiguration) configuration,
					deviceId, carrier, mraidEnabled, deliveryId);
		} else if (configuration instanceof GenericAdConfiguration) {
			return createGenericURL((GenericAdConfiguration) configuration,
					deviceId, carrier, mraidEnabled, deliveryId);
		} else {
			throw new IllegalArgumentException(
					"Unsupported configuration type: "
							+ configuration.getClass().getSimpleName());
		}

	}

	/**
	 * Always requests an overlay spot. Unlike the linear variant, no dimension, length or bitrate
	 * is sent.
	 */
	public String createNonLinearVideoAdURL(
			BaseVideoConfiguration videoConfiguration, String deviceId,
			String carrier) throws AdRequestURLException {
		if (videoConfiguration instanceof GarvevoVideoConfiguration) {
			GarvevoVideoConfiguration configuration = (GarvevoVideoConfiguration) videoConfiguration;
			VastURLBuilder vastUrlBuilder = new VastURLBuilder(configuration);
			vastUrlBuilder.setAdSpotType(AdSpotType.overlay);
			vastUrlBuilder.setDeviceId(deviceId);
			vastUrlBuilder.setCarrier(carrier);
			vastUrlBuilder.setAppName(configuration.getAppName());
			vastUrlBuilder.setAlias(configuration.getAlias());

			// Any exception from the VAST builder is wrapped, so callers only need to handle
			// AdRequestURLException.
			try {
				return vastUrlBuilder.build();
			} catch (Exception e) {
				throw new AdRequestURLException(e);
			}

		} else {
			throw new IllegalArgumentException(
					"Unsupported configuration type: "
							+ videoConfiguration.getClass().getSimpleName());
		}
	}

	public String createLinearVideoAdURL(
			BaseVideoConfiguration videoConfiguration, String deviceId,
			String carrier, AdType vastAdType) throws AdRequestURLException {
		if (videoConfiguration instanceof GarvevoVideoConfiguration) {
			GarvevoVideoConfiguration configuration = (GarvevoVideoConfiguration) videoConfiguration;
			VastURLBuilder vastUrlBuilder = new VastURLBuilder(configuration);

			// A vastAdType other than these three cases leaves the spot type at whatever
			// VastURLBuilder holds by default.
			switch (vastAdType) {
			case PRE_ROLL:
				vastUrlBuilder.setAdSpotType(AdSpotType.pre_roll);
				break;
			case MID_ROLL:
				vastUrlBuilder.setAdSpotType(AdSpotType.mid_roll);
				break;
			case POST_ROLL:
				vastUrlBuilder.setAdSpotType(AdSpotType.post_roll);
				break;
			}

			int width = 0;
			int height = 0;
			// Width and height are sent only as a pair. If width is 0, the height getter is never
			// called. For example, 640 by 0 sends no dimension at all.
			if (((width = configuration.getVideoWidth()) != 0)
					&& ((height = configuration.getVideoHeight()) != 0)) {
				vastUrlBuilder.setDimension(width, height);
			}

			int length = 0;
			// A length of 0 means unset, and the parameter is omitted.
			if ((length = configuration.getVideoLength()) != 0) {
				vastUrlBuilder.setLength(length);
			}

			int bitrate = 0;
			// A bitrate of 0 is treated as unset in the same way.
			if ((bitrate = configuration.getVideoBitrate()) != 0) {
				vastUrlBuilder.setBitrate(bitrate);
			}

			vastUrlBuilder.setDeviceId(deviceId);
			vastUrlBuilder.setCarrier(carrier);
			vastUrlBuilder.setAppName(configuration.getAppName());
			vastUrlBuilder.setAlias(configuration.getAlias());

			try {
				return vastUrlBuilder.build();
			} catch (Exception e) {
				throw new AdRequestURLException(e);
			}

		} else {
			throw new IllegalArgumentException(
					"Unsupported configuration type: "
							+ videoConfiguration.getClass().getSimpleName());
		}
	}

	private String createGarvevoURL(GarvevoAdConfiguration configuration,
			String deviceId, String carrier, Boolean mraidEnabled,
			String deliveryId) throws AdRequestURLException {
		GarvevoURLBuilder builder = new GarvevoURLBuilder(configuration, deviceId, carrier, mraidEnabled, deliveryId);

		// The builder has already logged each missing field. Throwing here keeps a URL with
		// missing parts from being returned.
		if (builder.isValidURL()) {
			return builder.buildURL();
		} else {
			throw new AdRequestURLException("Invalid URL.");
		}
	}

	private String createGenericURL(GenericAdConfiguration configuration,
			String deviceId, String carrier, Boolean mraidEnabled,
			String deliveryId) throws AdRequestURLException {
		GenericURLBuilder builder = new GenericURLBuilder(configuration, deviceId, carrier, mraidEnabled, deliveryId);

		if (builder.isValidURL()) {
			return builder.buildURL();
		} else {
			throw new AdRequestURLException("Invalid URL.");
		}

	}
}
