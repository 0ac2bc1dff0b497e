package com.garvevo.mobilesdk.commons.utils;

import android.util.Log;

import com.garvevo.mobilesdk.commons.API;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;

/**
 * Provides the version number for each SDK API.
 *
 */

public class SDKVersionProvider {

    private volatile String publisherVersion = null;
    private volatile String analyticsVersion = null;

    private static final String NOT_AVAILABLE = "n/a";
    private static final String PUBLISHERSDK_RELEASE_VERSION = "publishersdk.release.version";
    private static final String ANALYTICSSDK_RELEASE_VERSION = "analyticssdk.release.version";
    private static SDKVersionProvider INSTANCE;


    /**
     * Reads the version properties on a separate thread and waits until reading has finished.
     */
    private SDKVersionProvider() {

	// The constructor blocks on this latch until the read thread ends. The countdown sits in the
	// finally block, so it happens whether reading succeeded or threw.
	final CountDownLatch waitForReading = new CountDownLatch(1);
	Thread readThread = new Thread() {

	    @Override
	    public void run() {
		InputStream is = null;

		try {

		    is = SDKVersionProvider.class.getClassLoader().getResourceAsStream("version.properties");
		    Properties properties = new Properties();

		    properties.load(is);
		    // A missing key and the placeholder value "n/a" both leave the version null.
		    publisherVersion = properties.getProperty(PUBLISHERSDK_RELEASE_VERSION, null);

		    if (NOT_AVAILABLE.equals(publisherVersion)) {
			publisherVersion = null;
		    }

		    analyticsVersion = properties.getProperty(ANALYTICSSDK_RELEASE_VERSION, null);

		    if (NOT_AVAILABLE.equals(analyticsVersion)) {
			analyticsVersion = null;
		    }

		} catch (Exception e) {
		    Log.e(SDKVersionProvider.class.getSimpleName(), "Failed to load SDK version.", e);
		} finally {
		    waitForReading.countDown();
		    if (is != null) {
			try {
			    is.close();
			} catch (IOException ex) {
			    // left empty
			}
		    }
		}

	    }
	};

	readThread.start();

	try {
	    // If this wait is interrupted, construction still completes, and the versions may still be
	    // null when first read.
	    waitForReading.await();
	} catch (InterruptedException e) {
	    // left empty
	}
    }

    /**
     *
     * @param api
     * @return the version name together with version code for the specified API. Valid parameters are:
     *         {@link API#ANALYTICS} or {@link API#PUBLISHER}
     */
    public static String getSDKVersion(API api) {

	// The properties file is read only once, on the first call; later calls reuse the stored
	// values.
	if (INSTANCE == null) {
	    INSTANCE = new SDKVersionProvider();
	}

	switch (api) {
	case ANALYTICS:
	    return INSTANCE.analyticsVersion;
	case PUBLISHER:
	    return INSTANCE.publisherVersion;
	}

	// Reached for any API value other than the two handled above.
	return null;
    }

    /**
     *
     * @return The same as {@link #getSDKVersion(API)} but with periods substituted by underscores.
     */
    public static String getSDKVersionWithUnderscores(API api) {
	// Example: a version of 1.2.3 becomes 1_2_3. An unknown version gives "", since every caller
	// passes the result to URLEncoder.encode, which throws on null.
	String version = getSDKVersion(api);
	return version == null ? "" : version.replace(".", "_");
    }

}
