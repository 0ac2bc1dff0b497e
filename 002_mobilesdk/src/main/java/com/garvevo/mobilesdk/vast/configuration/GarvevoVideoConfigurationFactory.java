package com.garvevo.mobilesdk.vast.configuration;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Bundle;

import com.garvevo.mobilesdk.log.GarvevoLogLevel;
import com.garvevo.mobilesdk.log.GarvevoLogger;
import com.garvevo.mobilesdk.vast.GarvevoVideoConfiguration;

/**
 * Class for reading the {@link GarvevoVideoConfiguration} parameters from the Android Manifest file.
 * 
 * <p>Populates an instance of an {@link GarvevoVideoConfiguration} object with the values retrieved
 * from the host application's Android Manifest file.</p>
 * 
 */
public class GarvevoVideoConfigurationFactory {
	private static final GarvevoLogger LOGGER = GarvevoLogger
			.getInstance(GarvevoVideoConfigurationFactory.class);

	/** Name indicating the Advertising Network ID inside the configuration file */
	private static final String GARVEVO_NETWORK_ID = "garvevo-network-id";

	/**
	 * Name indicating the Advertising Subnetwork ID inside the configuration
	 * file
	 */
	private static final String GARVEVO_SUBNETWORK_ID = "garvevo-subnetwork-id";

	/** Name indicating the domain inside the configuration file */
	private static final String GARVEVO_DOMAIN = "garvevo-domain";

	/** Name indicating the Log Level inside the configuration file */
	private static final String GARVEVO_LOGGING = "garvevo-logging";

	/** Name indicating the Application Name inside the configuration file */
	private static final String GARVEVO_APPNAME = "garvevo-appname";
	
	/** The name of the configuration property for 
	 *  setting the default landing page opening behavior.
	 */
	private static final String GARVEVO_OPEN_LANDING_PAGES_THROUGH_BROWSER = "garvevo-open-landing-pages-through-browser";

	
	/**
	 * Populates an instance of an {@link GarvevoVideoConfiguration} object with the values retrieved from the host
	 * application's Android Manifest file.
	 * 
	 * @param context
	 *            the context object, needed for accessing the Android Manifest file
	 * @return a configuration object initialized with the data from the Android Manifest file
	 */
	public static GarvevoVideoConfiguration createConfiguration(final Context context) {
		// retrieving the configuration from the manifest file
		ApplicationInfo ainfo;
		try {
			// GET_META_DATA is needed; without it the returned ApplicationInfo carries no metaData
			// bundle.
			ainfo = context.getPackageManager().getApplicationInfo(context.getPackageName(),
					PackageManager.GET_META_DATA);
		} catch (NameNotFoundException e) {
			throw new IllegalStateException("Cannot read the application metadata from the " +
					"Android Manifest file.");
		}

		// This is null when the manifest declares no meta-data. Then only the app name is set and
		// every other setting keeps its configuration default.
		Bundle bundle = ainfo.metaData;

		String appName = bundle != null ? bundle.getString(GARVEVO_APPNAME) : null;
		if (appName == null) {
			// Falls back to the application label when garvevo-appname is absent or the bundle is
			// missing.
			appName = context.getPackageManager().getApplicationLabel(ainfo).toString();
			if (appName != null) {
				LOGGER.w("Using the label of the application for the " +
						GARVEVO_APPNAME + ". To override this, please provide a value in the " +
						"Android Manifest file.");
			}
		}
		GarvevoVideoConfiguration configuration = new GarvevoVideoConfiguration(appName);

		// Log level, domain, network IDs and landing-page behavior are only touched when meta-data
		// exists.
		if (bundle != null) {
			// log level
			String logLevel = bundle.getString(GARVEVO_LOGGING);
			if (logLevel == null) {
				LOGGER.w("No Log Level was defined in the Android Manifest file. Logs will be " +
						"turned off.");
			} else {
				try {
					// Upper-casing lets "debug" match DEBUG. An unknown name makes valueOf throw,
					// and the catch below sets OFF.
					GarvevoLogLevel level = GarvevoLogLevel.valueOf(logLevel.toUpperCase());
					GarvevoLogger.setLogLevel(level);
				} catch (Exception e) {
					LOGGER.w("Incorrect Log Level (" + logLevel + ") was defined in the Android " +
							"Manifest file. Logging will be turned off. ");
					GarvevoLogger.setLogLevel(GarvevoLogLevel.OFF);
				}
			}

			String domain = bundle.getString(GARVEVO_DOMAIN);
			if (domain == null) {
				LOGGER.w("Please provide a value for " + GARVEVO_DOMAIN + " in the Android Manifest file.");
			} else {
				configuration.setDomain(domain);
			}

			// -1 marks "not provided", so a manifest value of -1 is treated as missing. A value of
			// another type also yields the default from getInt.
			int networkId = bundle.getInt(GARVEVO_NETWORK_ID, -1);
			if (networkId == -1) {
				LOGGER.w("Please provide a value for " + GARVEVO_NETWORK_ID + " in the Android Manifest file.");
			} else {
				configuration.setNetworkId(networkId);
			}

			int subnetworkId = bundle.getInt(GARVEVO_SUBNETWORK_ID, -1);
			if (subnetworkId == -1) {
				LOGGER.w("Please provide a value for " + GARVEVO_SUBNETWORK_ID + " in the Android Manifest file.");
			} else {
				configuration.setSubnetworkId(subnetworkId);
			}
			
			// This defaults to true when the key is absent or not a boolean.
			boolean openLandingPagesThroughBrowser = bundle.getBoolean(GARVEVO_OPEN_LANDING_PAGES_THROUGH_BROWSER, true);
			configuration.setOpenLandingPagesThroughBrowser(openLandingPagesThroughBrowser);
		}

		return configuration;
	}

}
