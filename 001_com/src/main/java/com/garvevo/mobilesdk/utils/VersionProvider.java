/*
 * Reads the SDK release version once from the classpath resource version.properties and serves it
 * through a lazily created single instance. It falls back to "DEBUG" when the key or the file is
 * unavailable.
 */
package com.garvevo.mobilesdk.utils;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class VersionProvider {
	private static VersionProvider INSTANCE = null;
	private static final String DEBUG_VERSION = "DEBUG";
	
	private String version = null;
	
	private VersionProvider() {
		InputStream versionPropertyResource = null;
		try {
			final ClassLoader classLoader = VersionProvider.class.getClassLoader();
			versionPropertyResource = classLoader.getResourceAsStream("version.properties");
			final Properties versionProperty = new Properties();
			// If the resource is missing, the stream is null, Properties.load throws
			// NullPointerException, and the catch logs it; version then stays null, which
			// getSDKVersion maps to DEBUG.
			versionProperty.load(versionPropertyResource);
			version = versionProperty.getProperty("sdk.release.version", DEBUG_VERSION);
		} catch (Exception e) {
			Log.e(VersionProvider.class.getSimpleName(), "Failed to load SDK version.", e);
		} finally {
			if (versionPropertyResource != null) {
				try {
					versionPropertyResource.close();
				} catch (IOException e) {
					// no-op
				}
			}
		}
	}
	
	public static String getSDKVersion() {
		if (INSTANCE == null) {
			INSTANCE = new VersionProvider();
		}

		if (INSTANCE.version == null) {
			return DEBUG_VERSION;
		}

		return INSTANCE.version;
	}
}
