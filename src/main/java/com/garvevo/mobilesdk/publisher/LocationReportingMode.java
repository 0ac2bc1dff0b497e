package com.garvevo.mobilesdk.publisher;

/**
 * Defines the reporting modes in which location updates are reported to the Garvevo servers.
 * 
 */
public enum LocationReportingMode {
    /**
     * Location won't be reported to the server.
     */
    DISABLED,
    /**
     * Location will be reported to the server when it is provided by the application.
     */
    APPLICATION,
    /**
     * Location will be reported to the server directly by the SDK.
     */
    SDK
}
