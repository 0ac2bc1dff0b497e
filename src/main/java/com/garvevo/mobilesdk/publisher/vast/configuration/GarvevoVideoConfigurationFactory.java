/*
 * Builds the video configuration from the meta-data entries in the app's manifest. It reads the
 * app name first and falls back to the application label. Only when meta-data exists does it set
 * the global log level and copy the domain, network id, subnetwork id and landing-page browser
 * flag. A missing entry is logged as a warning and its setter is not called. Only unreadable
 * package info makes the method throw.
 */
package com.garvevo.mobilesdk.publisher.vast.configuration;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import java.util.Locale;

import com.garvevo.mobilesdk.publisher.log.SDKLogLevel;
import com.garvevo.mobilesdk.publisher.log.SDKLogger;
import com.garvevo.mobilesdk.publisher.vast.GarvevoVideoConfiguration;

public class GarvevoVideoConfigurationFactory {

   private static final SDKLogger LOGGER = SDKLogger.getInstance(GarvevoVideoConfigurationFactory.class);

   private final static String GARVEVO_NETWORK_ID = "garvevo-network-id";
   private final static String GARVEVO_SUBNETWORK_ID = "garvevo-subnetwork-id";
   private final static String GARVEVO_DOMAIN = "garvevo-domain";
   private final static String GARVEVO_LOGGING = "garvevo-logging";
   private final static String GARVEVO_APPNAME = "garvevo-appname";
   private final static String GARVEVO_OPEN_LANDING_PAGES_THROUGH_BROWSER = "garvevo-open-landing-pages-through-browser";

   public static GarvevoVideoConfiguration createConfiguration(Context context) {
      ApplicationInfo applicationInfo = null;
      try {
         // GET_META_DATA is needed to fill applicationInfo.metaData. Without it the bundle is
         // null.
         applicationInfo =
            context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
      } catch (PackageManager.NameNotFoundException e) {
         // Reached only if the app's own package name cannot be found. The checked exception is
         // rethrown as an unchecked one.
         throw new IllegalStateException("Cannot read the application metadata from the Android Manifest file.");
      }

      String appName = null;
      Bundle metaData = applicationInfo.metaData;

      // With no meta-data at all, the app name still falls back to the label below.
      appName = metaData != null ? metaData.getString(GARVEVO_APPNAME) : null;

      // Falls back to the application label when garvevo-appname is absent.
      if (appName == null) {
         // The warning is logged whenever the label stands in for garvevo-appname.
         appName = context.getPackageManager().getApplicationLabel(applicationInfo).toString();
         if (appName != null) {
            LOGGER.w("Using the label of the application for the garvevo-appname. To override this,"
               + " please provide a value in the Android Manifest file.");
         }
      }

      GarvevoVideoConfiguration configuration = new GarvevoVideoConfiguration(appName);

      // Without meta-data, the log level stays as it was and none of the setters below run.
      if (metaData != null) {

         String logLevelString = metaData.getString(GARVEVO_LOGGING);
         if (logLevelString == null) {
            LOGGER.w("No Log Level was defined in the Android Manifest file." + " Logs will be turned off.");
         } else {
            try {
               // Upper-casing with Locale.ROOT makes the match case-insensitive and independent of
               // the device language, so "off" selects OFF. An unknown name makes valueOf throw,
               // which the catch below handles.
               SDKLogLevel logLevel = SDKLogLevel.valueOf(logLevelString.toUpperCase(Locale.ROOT));
               SDKLogger.setLogLevel(logLevel);
            } catch (Exception e) {
               LOGGER.w("Incorrect Log Level (" + logLevelString + ") was defined in the Android Manifest file."
                  + " Logging will be turned off. ");
               SDKLogger.setLogLevel(SDKLogLevel.OFF);
            }
         }

         String domain = metaData.getString(GARVEVO_DOMAIN);
         if (domain == null) {
            LOGGER.w("Please provide a value for garvevo-domain in the Android Manifest file.");
         } else {
            configuration.setDomain(domain);
         }

         // -1 marks an absent entry, so a manifest value of -1 is also treated as missing.
         // Bundle.getInt also returns the default when the entry is not an integer, such as a
         // quoted string.
         int networkId = metaData.getInt(GARVEVO_NETWORK_ID, -1);
         if (networkId == -1) {
            LOGGER.w("Please provide a value for garvevo-network-id in the Android Manifest file.");
         } else {
            configuration.setNetworkId(networkId);
         }

         int subnetworkId = metaData.getInt(GARVEVO_SUBNETWORK_ID, -1);
         if (subnetworkId == -1) {
            LOGGER.w("Please provide a value for garvevo-subnetwork-id in the Android Manifest file.");
         } else {
            configuration.setSubnetworkId(subnetworkId);
         }

         // Defaults to true when the entry is absent or not a boolean.
         configuration.setOpenLandingPagesThroughBrowser(metaData.getBoolean(GARVEVO_OPEN_LANDING_PAGES_THROUGH_BROWSER,
            true));
      }
      return configuration;
   }
}
