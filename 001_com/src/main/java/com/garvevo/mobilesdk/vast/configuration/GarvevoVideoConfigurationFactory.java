package com.garvevo.mobilesdk.vast.configuration;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Bundle;

import com.garvevo.mobilesdk.log.LogLevel;
import com.garvevo.mobilesdk.log.LogUtil;
import com.garvevo.mobilesdk.vast.GarvevoVideoConfiguration;

/**
 * Factory class that creates an {@link GarvevoVideoConfiguration} based on the contents of the Android Manifest file.
 * 
 */
public class GarvevoVideoConfigurationFactory {

    private static final String GARVEVO_APPNAME = "garvevo-appname";
    private static final String GARVEVO_DOMAIN = "garvevo-domain";
    private static final String GARVEVO_LOGGING = "garvevo-logging";
    private static final String GARVEVO_NETWORK_ID = "garvevo-network-id";
    private static final String GARVEVO_SUBNETWORK_ID = "garvevo-subnetwork-id";
    private static final LogUtil LOGGER = LogUtil.getInstance(GarvevoVideoConfigurationFactory.class);

    /**
     * Builder method that pulls the information that is needed in the {@link GarvevoVideoConfiguration} from the
     * Android Manifest file.
     * 
     * @param context
     *            - the application's context
     * @return A valid instance of {@link GarvevoVideoConfiguration}, based on the defined data in the Android Manifest
     *         file.
     */
    public static GarvevoVideoConfiguration createConfiguration(Context context) {
        // Read metadata
        ApplicationInfo appInfo;
        // The GET_META_DATA flag is what fills appInfo.metaData; without it the Bundle stays null
        // and every manifest value below would look missing.
        try {
            appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
        } catch (NameNotFoundException e) {
            // If the package cannot find its own entry, no configuration is built at all, since
            // nothing else could be read.
            throw new IllegalStateException("Cannot read the application metadata from the Android Manifest file.");
        }

        // Null when the manifest declares no meta-data entries; every later read checks for that
        // first.
        Bundle metadata = appInfo.metaData;

        // Get the appName, if defined
        String appName = metadata != null ? metadata.getString(GARVEVO_APPNAME) : null;
        if (appName == null) {
            // Falls back to the label of the manifest's application entry, so a configuration
            // always gets some app name.
            appName = context.getPackageManager().getApplicationLabel(appInfo).toString();

            if (appName != null) {
                LOGGER.w("Using the label of the application for the " + GARVEVO_APPNAME
                        + ". To override this, please provide a value in the Android Manifest file.");
            }
        }

        // Create an instance of GarvevoVideoConfiguration
        GarvevoVideoConfiguration config = new GarvevoVideoConfiguration(appName);

        // Without metadata only the app name is set: domain and both ids keep their defaults, the
        // log level is left as it was, and no warnings are logged.
        if (metadata != null) {
            // Set the logging level
            String logLevelStr = metadata.getString(GARVEVO_LOGGING);
            if (logLevelStr == null) {
                LOGGER.w("No Log Level was defined in the Android Manifest file. Logs will be turned off.");
            } else {
                try {
                    // The match on the enum constant name ignores case, so "off" selects OFF. An
                    // unknown name makes valueOf throw, and the catch below sets OFF.
                    LogLevel logLevel = LogLevel.valueOf(logLevelStr.toUpperCase());
                    LogUtil.setLogLevel(logLevel);

                } catch (Exception e) {
                    // Incorrect value was specified, so default to OFF
                    LOGGER.w("Incorrect Log Level (" + logLevelStr
                            + ") was defined in the Android Manifest file. Logging will be turned off. ");
                    LogUtil.setLogLevel(LogLevel.OFF);
                }
            }

            // Pull the information from the Android Manifest file
            String appDomain = metadata.getString(GARVEVO_DOMAIN);
            if (appDomain == null) {
                LOGGER.w("Please provide a value for " + GARVEVO_DOMAIN + " in the Android Manifest file.");
            } else {
                config.setDomain(appDomain);
            }

            // Pull the network id
            int networkId = metadata.getInt(GARVEVO_NETWORK_ID, -1);
            // -1 doubles as the "absent" marker. A manifest value of -1 is reported as missing and
            // not set. So is a value the Bundle holds as a string, because getInt then returns the
            // default.
            if (networkId == -1) {
                LOGGER.w("Please provide a value for " + GARVEVO_NETWORK_ID + " in the Android Manifest file.");
            } else {
                config.setNetworkId(networkId);
            }

            // Pull the subnetwork id
            int subnetworkId = metadata.getInt(GARVEVO_SUBNETWORK_ID, -1);
            // The same -1 sentinel rule applies as for the network id.
            if (subnetworkId == -1) {
                LOGGER.w("Please provide a value for " + GARVEVO_SUBNETWORK_ID + " in the Android Manifest file.");
            } else {
                config.setSubnetworkId(subnetworkId);
            }
        }

        // Return the instance
        return config;
    }

}
