package com.garvevo.mobilesdk.publisher.configuration;

import android.content.res.TypedArray;
import android.util.SparseArray;

import com.garvevo.mobilesdk.R;
import com.garvevo.mobilesdk.publisher.vast.AdType;
import com.garvevo.mobilesdk.publisher.vast.AdapTvVideoConfiguration;
import com.garvevo.mobilesdk.publisher.vast.GarvevoVideoConfiguration;
import com.garvevo.mobilesdk.publisher.vast.BaseVideoConfiguration;
import com.garvevo.mobilesdk.publisher.view.GarvevoBannerView;
import com.garvevo.mobilesdk.publisher.view.GarvevoInterstitialView;
import com.garvevo.mobilesdk.publisher.view.BaseGarvevoContainer;

import java.util.ArrayList;

/**
 * Class that can read declarative parameters of our Views and read them into our Configuration
 * objects.
 */
public class DeclarativeConfiguration {

	//For Linear Ad Types
	private static final int FLAG_PRE_ROLL = 1;
	private static final int FLAG_MID_ROLL = 2;
	private static final int FLAG_POST_ROLL = 4;
	private static final int FLAG_COMPANION = 8;
	private static final int FLAG_COMPANION_TOP = 16;
	private static final int FLAG_COMPANION_BOTTOM = 32;
	private static final int FLAG_COMPANION_LEFT = 64;
	private static final int FLAG_COMPANION_RIGHT = 128;
	/**
	 * Every key is a single bit, so a linear_ads value can combine them with OR. Adding a type
	 * means adding a new power of two here and in the attribute's flag values.
	 */
	private static SparseArray<AdType> FLAG_TO_AD_TYPE_ARRAY = new SparseArray<AdType>();

	static {
		FLAG_TO_AD_TYPE_ARRAY.put(FLAG_PRE_ROLL, AdType.PRE_ROLL);
		FLAG_TO_AD_TYPE_ARRAY.put(FLAG_MID_ROLL, AdType.MID_ROLL);
		FLAG_TO_AD_TYPE_ARRAY.put(FLAG_POST_ROLL, AdType.POST_ROLL);
		FLAG_TO_AD_TYPE_ARRAY.put(FLAG_COMPANION, AdType.COMPANION);
		FLAG_TO_AD_TYPE_ARRAY.put(FLAG_COMPANION_BOTTOM, AdType.COMPANION_BOTTOM);
		FLAG_TO_AD_TYPE_ARRAY.put(FLAG_COMPANION_LEFT, AdType.COMPANION_LEFT);
		FLAG_TO_AD_TYPE_ARRAY.put(FLAG_COMPANION_RIGHT, AdType.COMPANION_RIGHT);
		FLAG_TO_AD_TYPE_ARRAY.put(FLAG_COMPANION_TOP, AdType.COMPANION_TOP);
	}

	/**
	 * From a TypedArray for a video, this will get a new valid BaseVideoConfiguration.
	 * @param typedArray Retrieved TypedArray for an GarvevoVideoView
	 * @return Valid BaseVideoConfiguration, null if not
	 */
	public static BaseVideoConfiguration getNewVideoConfiguration(TypedArray typedArray) {
		if (typedArray == null) {
			return null;
		}

		BaseVideoConfiguration baseVideoConfiguration = null;

		try {
			//See if the bare-minimum for our Garvevo configuration is present
			if (typedArray.hasValue(R.styleable.GarvevoVideoView_app_name)) {
				GarvevoVideoConfiguration garvevoConfig = new GarvevoVideoConfiguration(typedArray.getString(R.styleable.GarvevoVideoView_app_name));

				//Can just load non-required params as necessary
				if (typedArray.hasValue(R.styleable.GarvevoVideoView_app_name)) {
					garvevoConfig.setAppName(typedArray.getString(R.styleable.GarvevoVideoView_app_name));
				}

				if (typedArray.hasValue(R.styleable.GarvevoVideoView_schema)) {
					garvevoConfig.setSchema(typedArray.getString(R.styleable.GarvevoVideoView_schema));
				}

				if (typedArray.hasValue(R.styleable.GarvevoVideoView_domain)) {
					garvevoConfig.setDomain(typedArray.getString(R.styleable.GarvevoVideoView_domain));
				}

				if (typedArray.hasValue(R.styleable.GarvevoVideoView_port)) {
					garvevoConfig.setPort(typedArray.getInt(R.styleable.GarvevoVideoView_port, 0));
				}

				if (typedArray.hasValue(R.styleable.GarvevoVideoView_max_wrappers)) {
					garvevoConfig.setMaxRedirects(typedArray.getInt(R.styleable.GarvevoVideoView_max_wrappers, 3));
				}

				//Video Close Button Configurations
				getVideoCloseButtonConfigs(typedArray, garvevoConfig);

				if (typedArray.hasValue(R.styleable.GarvevoVideoView_alias)) {
					garvevoConfig.setAlias(typedArray.getString(R.styleable.GarvevoVideoView_alias));
				}

				if (typedArray.hasValue(R.styleable.GarvevoVideoView_network_id)) {
					garvevoConfig.setNetworkId(typedArray.getInt(R.styleable.GarvevoVideoView_network_id, 0));
				}

				if (typedArray.hasValue(R.styleable.GarvevoVideoView_subnetwork_id)) {
					garvevoConfig.setSubnetworkId(typedArray.getInt(R.styleable.GarvevoVideoView_subnetwork_id, 0));
				}

				//Now check for linear Ads
				if (typedArray.hasValue(R.styleable.GarvevoVideoView_linear_ads)) {
					int linearAdFlags = typedArray.getInt(R.styleable.GarvevoVideoView_linear_ads, 0);
					// A zero value leaves the configuration's own linear ad types untouched
					// instead of setting an empty array.
					if (linearAdFlags != 0) {
						ArrayList<AdType> linearAds = new ArrayList<AdType>();

						// SparseArray keeps its keys sorted, so types come out in ascending flag
						// order (PRE, MID, POST, COMPANION, TOP, BOTTOM, LEFT, RIGHT), not in the
						// order they were put. For example, linear_ads = 5 (1 | 4) gives
						// [PRE_ROLL, POST_ROLL].
						for (int i = 0; i < FLAG_TO_AD_TYPE_ARRAY.size(); i++) {
							int flag = FLAG_TO_AD_TYPE_ARRAY.keyAt(i); 
							if ((linearAdFlags & flag) == flag) {
								linearAds.add(FLAG_TO_AD_TYPE_ARRAY.get(flag));
							}
						}

						// toArray fills this exactly sized array instead of allocating a new one.
						AdType[] linearAdsArray = new AdType[linearAds.size()];
						garvevoConfig.setLinearAdTypes((linearAds.toArray(linearAdsArray)));
					}
				}

				if (typedArray.hasValue(R.styleable.GarvevoVideoView_video_bitrate)) {
					garvevoConfig.setVideoBitrate(typedArray.getInt(R.styleable.GarvevoVideoView_video_bitrate, 0));
				}

				if (typedArray.hasValue(R.styleable.GarvevoVideoView_video_encoding)) {
					garvevoConfig.setVideoType(typedArray.getString(R.styleable.GarvevoVideoView_video_encoding));
				}

				if (typedArray.hasValue(R.styleable.GarvevoVideoView_video_height)) {
					garvevoConfig.setVideoHeight(typedArray.getInt(R.styleable.GarvevoVideoView_video_height, 0));
				}

				if (typedArray.hasValue(R.styleable.GarvevoVideoView_video_length)) {
					garvevoConfig.setVideoLength(typedArray.getInt(R.styleable.GarvevoVideoView_video_length, 0));
				}

				if (typedArray.hasValue(R.styleable.GarvevoVideoView_video_width)) {
					garvevoConfig.setVideoWidth(typedArray.getInt(R.styleable.GarvevoVideoView_video_width, 0));
				}

				baseVideoConfiguration = garvevoConfig;
			}

			//It's valid, no need to do other leg work
			if (baseVideoConfiguration != null && baseVideoConfiguration.isValid()) {
				return baseVideoConfiguration;
			} else {
				baseVideoConfiguration = null;
			}

			//If we are not an Garvevo configuration, look for AdapTV.
			if (typedArray.hasValue(R.styleable.GarvevoVideoView_adap_tv_campaign)) {
				AdapTvVideoConfiguration adapTvConfig = new AdapTvVideoConfiguration(typedArray.getString(R.styleable.GarvevoVideoView_adap_tv_campaign));

				//Video Close Button Configurations
				getVideoCloseButtonConfigs(typedArray, adapTvConfig);

				//Now check for linear Ads
				if (typedArray.hasValue(R.styleable.GarvevoVideoView_linear_ads)) {
					int linearAdFlags = typedArray.getInt(R.styleable.GarvevoVideoView_linear_ads, 0);
					if (linearAdFlags != 0) {
						ArrayList<AdType> linearAds = new ArrayList<AdType>();

						// Same sorted-order decoding as in the Garvevo branch, so both
						// configurations see identical AdType ordering for the same flags.
						for (int i = 0; i < FLAG_TO_AD_TYPE_ARRAY.size(); i++) {
							int flag = FLAG_TO_AD_TYPE_ARRAY.keyAt(i); 
							if ((linearAdFlags & flag) == flag) {
								linearAds.add(FLAG_TO_AD_TYPE_ARRAY.get(flag));
							}
						}

						AdType[] linearAdsArray = new AdType[linearAds.size()];
						adapTvConfig.setLinearAdTypes((linearAds.toArray(linearAdsArray)));
					}
				}

				if (typedArray.hasValue(R.styleable.GarvevoVideoView_max_wrappers)) {
					adapTvConfig.setMaxRedirects(typedArray.getInt(R.styleable.GarvevoVideoView_max_wrappers, 3));
				}

				baseVideoConfiguration = adapTvConfig;
			}
		} finally {
			// Every read from the TypedArray must happen before this point, because it cannot be
			// used once recycled. This also runs on the early returns inside the try.
			typedArray.recycle();
		}

		// The AdapTV fallback gets the same validity check, so a view declaring neither a valid
		// Garvevo nor a valid AdapTV setup yields null.
		if (baseVideoConfiguration != null && baseVideoConfiguration.isValid()) {
			return baseVideoConfiguration;
		} else {
			return null;
		}
	}

	/**
	 * Copies the close button drawable and size onto the given configuration, but only when a
	 * drawable is declared. A missing width or height is passed on as -1.
	 */
	private static void getVideoCloseButtonConfigs(TypedArray typedArray, BaseVideoConfiguration videoConfig) {
		if (typedArray.hasValue(R.styleable.GarvevoVideoView_close_button_drawable)) {
			int drawableRes = typedArray.getResourceId(R.styleable.GarvevoVideoView_close_button_drawable, -1);
			int width = typedArray.getDimensionPixelSize(R.styleable.GarvevoVideoView_close_button_width, -1);
			int height = typedArray.getDimensionPixelSize(R.styleable.GarvevoVideoView_close_button_height, -1);
			videoConfig.getCloseButtonConfiguration().setCloseButtonBackgroundResource(drawableRes, width, height);
		}
	}

	public static BaseAdConfiguration getNewBaseAdConfiguration(TypedArray typedArray, Class<? extends BaseGarvevoContainer> theClass) {
		// The match is on the exact class, so a subclass of GarvevoBannerView or
		// GarvevoInterstitialView ends in the IllegalStateException below.
		if (theClass.equals(GarvevoBannerView.class)) {
			return getNewBannerConfiguration(typedArray);
		} else if (theClass.equals(GarvevoInterstitialView.class)) {
			return getNewInterstitialConfiguration(typedArray);
		} else {
			throw new IllegalStateException("Unsupported class: " + theClass.getSimpleName());
		}
	}

	/**
	 * From a TypedArray for a banner, this will get a new BaseAdConfiguration.
	 * @param typedArray Retrieved TypedArray for an GarvevoBannerView
	 * @return BaseAdConfiguration, null if the required attributes are missing
	 */
	public static BaseAdConfiguration getNewBannerConfiguration(TypedArray typedArray) {
		if (typedArray == null) {
			return null;
		}

		try {
			//See if the bare-minimum for our Garvevo configuration is present
			if (typedArray.hasValue(R.styleable.GarvevoBannerView_app_name)) {
				BaseAdConfiguration adConfig = null;

				//If they are using Garvevo, they are using Alias for sure
				if (typedArray.hasValue(R.styleable.GarvevoBannerView_alias)) {
					GarvevoAdConfiguration garvevoAdConfig = new GarvevoAdConfiguration(typedArray.getString(R.styleable.GarvevoBannerView_app_name));
					adConfig = garvevoAdConfig;
				} else if (typedArray.hasValue(R.styleable.GarvevoBannerView_mpid)) { //They are using a generic configuration
					GenericAdConfiguration genericAdConfig = new GenericAdConfiguration(typedArray.getString(R.styleable.GarvevoBannerView_app_name));
					adConfig = genericAdConfig;
				}

				//If we are still null, neither alias nor mpid had data
				if (adConfig == null) {
					return null;
				}

				//Can just load non-required params as necessary
				if (typedArray.hasValue(R.styleable.GarvevoBannerView_app_name)) {
					adConfig.setAppName(typedArray.getString(R.styleable.GarvevoBannerView_app_name));
				}

				if (typedArray.hasValue(R.styleable.GarvevoBannerView_schema)) {
					adConfig.setSchema(typedArray.getString(R.styleable.GarvevoBannerView_schema));
				}

				if (typedArray.hasValue(R.styleable.GarvevoBannerView_domain)) {
					adConfig.setDomain(typedArray.getString(R.styleable.GarvevoBannerView_domain));
				}

				if (typedArray.hasValue(R.styleable.GarvevoBannerView_port)) {
					adConfig.setPort(typedArray.getInt(R.styleable.GarvevoBannerView_port, 0));
				}

				if (typedArray.hasValue(R.styleable.GarvevoBannerView_close_button_drawable)) {
					int drawableRes = typedArray.getResourceId(R.styleable.GarvevoBannerView_close_button_drawable, -1);
					int width = typedArray.getDimensionPixelSize(R.styleable.GarvevoBannerView_close_button_width, -1);
					int height = typedArray.getDimensionPixelSize(R.styleable.GarvevoBannerView_close_button_height, -1);
					adConfig.getCloseButtonConfiguration().setCloseButtonBackgroundResource(drawableRes, width, height);
				}

				if (typedArray.hasValue(R.styleable.GarvevoBannerView_group_id)) {
					adConfig.setGroupId(typedArray.getInt(R.styleable.GarvevoBannerView_group_id, 0));
				}

				// These two banner-only settings are not read for interstitials.
				if (typedArray.hasValue(R.styleable.GarvevoBannerView_hide_after_refresh_interval)) {
					adConfig.setHideAfterRefreshInterval(typedArray.getBoolean(R.styleable.GarvevoBannerView_hide_after_refresh_interval, false));
				}
				
				if (typedArray.hasValue(R.styleable.GarvevoBannerView_image_banner_resize_enabled)) {
					adConfig.enableImageBannerResize(typedArray.getBoolean(R.styleable.GarvevoBannerView_image_banner_resize_enabled, false));
				}

				// The casts in both loaders rely on this type check, since adConfig was built as
				// exactly one of the two classes above.
				if (adConfig instanceof GarvevoAdConfiguration) {
					loadGarvevoBannerConfigs(typedArray, adConfig);
				} else {
					loadGenericBannerConfigs(typedArray, adConfig);
				}

				return adConfig;
			}
		} finally {
			typedArray.recycle();
		}
		
		// Reached only when app_name is absent. The array has already been recycled by then.
		return null;
	}

	/**
	 * Must only be called with a GenericAdConfiguration, otherwise the cast throws
	 * ClassCastException.
	 */
	private static void loadGenericBannerConfigs(TypedArray typedArray, BaseAdConfiguration adConfig) {
		//Can just load non-required params as necessary
		GenericAdConfiguration genericConfig = (GenericAdConfiguration) adConfig;

		if (typedArray.hasValue(R.styleable.GarvevoBannerView_mpid)) {
			genericConfig.setMpID(typedArray.getString(R.styleable.GarvevoBannerView_mpid));
		}
	}

	/**
	 * Must only be called with an GarvevoAdConfiguration, otherwise the cast throws
	 * ClassCastException.
	 */
	private static void loadGarvevoBannerConfigs(TypedArray typedArray, BaseAdConfiguration adConfig) {
		//Can just load non-required params as necessary
		GarvevoAdConfiguration garvevoConfig = (GarvevoAdConfiguration) adConfig;

		if (typedArray.hasValue(R.styleable.GarvevoBannerView_alias)) {
			garvevoConfig.setAlias(typedArray.getString(R.styleable.GarvevoBannerView_alias));
		}

		if (typedArray.hasValue(R.styleable.GarvevoBannerView_network_id)) {
			garvevoConfig.setNetworkId(typedArray.getInt(R.styleable.GarvevoBannerView_network_id, 0));
		}

		if (typedArray.hasValue(R.styleable.GarvevoBannerView_subnetwork_id)) {
			garvevoConfig.setSubnetworkId(typedArray.getInt(R.styleable.GarvevoBannerView_subnetwork_id, 0));
		}
	}

	/**
	 * From a TypedArray for an interstitial, this will get a new BaseAdConfiguration.
	 * @param typedArray Retrieved TypedArray for an GarvevoInterstitialView
	 * @return BaseAdConfiguration, null if the required attributes are missing
	 */
	public static BaseAdConfiguration getNewInterstitialConfiguration(TypedArray typedArray) {
		if (typedArray == null) {
			return null;
		}

		try {
			//See if the bare-minimum for our Garvevo configuration is present
			if (typedArray.hasValue(R.styleable.GarvevoInterstitialView_app_name)) {
				BaseAdConfiguration adConfig = null;

				//If they are using Garvevo, they are using Alias for sure
				if (typedArray.hasValue(R.styleable.GarvevoInterstitialView_alias)) {
					GarvevoAdConfiguration garvevoAdConfig = new GarvevoAdConfiguration(typedArray.getString(R.styleable.GarvevoInterstitialView_app_name));
					adConfig = garvevoAdConfig;
				} else if (typedArray.hasValue(R.styleable.GarvevoInterstitialView_mpid)) { //They are using a generic configuration
					GenericAdConfiguration genericAdConfig = new GenericAdConfiguration(typedArray.getString(R.styleable.GarvevoInterstitialView_app_name));
					adConfig = genericAdConfig;
				}

				//If we are still null, neither alias nor mpid had data
				if (adConfig == null) {
					return null;
				}

				//Can just load non-required params as necessary
				if (typedArray.hasValue(R.styleable.GarvevoInterstitialView_app_name)) {
					adConfig.setAppName(typedArray.getString(R.styleable.GarvevoInterstitialView_app_name));
				}

				if (typedArray.hasValue(R.styleable.GarvevoInterstitialView_schema)) {
					adConfig.setSchema(typedArray.getString(R.styleable.GarvevoInterstitialView_schema));
				}

				if (typedArray.hasValue(R.styleable.GarvevoInterstitialView_domain)) {
					adConfig.setDomain(typedArray.getString(R.styleable.GarvevoInterstitialView_domain));
				}

				if (typedArray.hasValue(R.styleable.GarvevoInterstitialView_port)) {
					adConfig.setPort(typedArray.getInt(R.styleable.GarvevoInterstitialView_port, 0));
				}

				if (typedArray.hasValue(R.styleable.GarvevoInterstitialView_close_button_drawable)
						&& typedArray.hasValue(R.styleable.GarvevoInterstitialView_close_button_drawable)) {
					int drawableRes = typedArray.getResourceId(R.styleable.GarvevoInterstitialView_close_button_drawable, -1);
					int width = typedArray.getDimensionPixelSize(R.styleable.GarvevoInterstitialView_close_button_width, -1);
					int height = typedArray.getDimensionPixelSize(R.styleable.GarvevoInterstitialView_close_button_height, -1);
					adConfig.getCloseButtonConfiguration().setCloseButtonBackgroundResource(drawableRes, width, height);
				}

				if (typedArray.hasValue(R.styleable.GarvevoInterstitialView_group_id)) {
					adConfig.setGroupId(typedArray.getInt(R.styleable.GarvevoInterstitialView_group_id, 0));
				}

				// The casts in both loaders rely on this type check, since adConfig was built as
				// exactly one of the two classes above.
				if (adConfig instanceof GarvevoAdConfiguration) {
					loadGarvevoInterstitialConfigs(typedArray, adConfig);
				} else {
					loadGenericInterstitialConfigs(typedArray, adConfig);
				}

				return adConfig;
			}
		} finally {
			typedArray.recycle();
		}
		
		return null;
	}

	/**
	 * Must only be called with an GarvevoAdConfiguration, otherwise the cast throws
	 * ClassCastException.
	 */
	private static void loadGarvevoInterstitialConfigs(TypedArray typedArray, BaseAdConfiguration adConfig) {
		//Can just load non-required params as necessary
		GarvevoAdConfiguration garvevoConfig = (GarvevoAdConfiguration) adConfig;

		if (typedArray.hasValue(R.styleable.GarvevoInterstitialView_alias)) {
			garvevoConfig.setAlias(typedArray.getString(R.styleable.GarvevoInterstitialView_alias));
		}

		if (typedArray.hasValue(R.styleable.GarvevoInterstitialView_network_id)) {
			garvevoConfig.setNetworkId(typedArray.getInt(R.styleable.GarvevoInterstitialView_network_id, 0));
		}

		if (typedArray.hasValue(R.styleable.GarvevoInterstitialView_subnetwork_id)) {
			garvevoConfig.setSubnetworkId(typedArray.getInt(R.styleable.GarvevoInterstitialView_subnetwork_id, 0));
		}
	}

	/**
	 * Must only be called with a GenericAdConfiguration, otherwise the cast throws
	 * ClassCastException.
	 */
	private static void loadGenericInterstitialConfigs(TypedArray typedArray, BaseAdConfiguration adConfig) {
		//Can just load non-required params as necessary
		GenericAdConfiguration genericConfig = (GenericAdConfiguration) adConfig;

		if (typedArray.hasValue(R.styleable.GarvevoInterstitialView_mpid)) {
			genericConfig.setMpID(typedArray.getString(R.styleable.GarvevoInterstitialView_mpid));
		}
	}
}
