package com.garvevo.mobilesdk.publisher.utils;

/**
 * Host SDK version
 */
public class SDKVersionProvider {
    /**
     * SDK version
     */
    private static final String PUBLISHER_VERSION = "3.8.3";

    /**
     * Returns the string describing the host SDK version.
     *
     * @return a string of host SDK version
     */
    public static String getSDKVersion() {
        return PUBLISHER_VERSION;
    }

    /**
     * Returns the string describing the host SDK version with underscore rather than a dot.
     *
     * @return the host SDK version with underscores
     */
    public static String getSDKVersionWithUnderscores() {
        // String.replace treats "." literally, not as a regex, so every dot becomes an underscore:
        // "3.8.3" gives "3_8_3".
        return getSDKVersion().replace(".", "_");
    }
}
