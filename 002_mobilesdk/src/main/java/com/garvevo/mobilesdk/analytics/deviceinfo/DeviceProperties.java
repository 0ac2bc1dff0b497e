/*
 * Holds one process-wide snapshot of device and application details, filled once by init from
 * DeviceInformationProvider, the Android build info and the package manager. Callers then use
 * getProperties, which hands out a fresh copy of that snapshot, so the two setters change only the
 * caller's copy and never the shared instance. init must run before getProperties, and later init
 * calls leave the first snapshot as it was.
 */
package com.garvevo.mobilesdk.analytics.deviceinfo;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.garvevo.mobilesdk.commons.deviceinfo.DeviceInformationProvider;
import com.garvevo.mobilesdk.commons.log.SDKLogger;
import com.garvevo.mobilesdk.commons.monitors.NetworkMonitor;

/**
 * Collects physical information about the device, such as device id, platform, etc
 * and information about the current application.
 */
public class DeviceProperties {

	private static final SDKLogger LOGGER = SDKLogger
			.getInstance(DeviceProperties.class);

	private String deviceId;
	private String deviceManufacturer;
	private String deviceModel;
	private String deviceOS;
	private String appVersion;
	private float screenDensity;
	private int screenHeight;
	private int screenWidth;
	private String appId;

	/**
	 * Shared snapshot; it stays null until init runs, and getProperties checks it to enforce that
	 * order of calls.
	 */
	private static DeviceProperties INSTANCE;

	private DeviceProperties() {
	}

	/**
	 * Reads the versionName of the running package; returns null when the package manager cannot
	 * find it, so appVersion may be null.
	 */
	private static String provideApplicationVersion(Context context) {
		try {
			PackageInfo pi = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0);

			return pi.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	@Override
	public String toString() {
		return "DeviceProperties [deviceId=" + deviceId
				+ ", deviceManufacturer=" + deviceManufacturer
				+ ", deviceModel=" + deviceModel + ", deviceOS=" + deviceOS
				+ ", appVersion=" + appVersion + ", appId=" + appId
				+ ", screenDensity=" + screenDensity + ", screenHeight="
				+ screenHeight + ", screenWidth=" + screenWidth + "]";
	}

	public static void init(Context context, NetworkMonitor networkMonitor) {
		// Only the first call builds the snapshot; later calls, even with another context or
		// monitor, return without changing it.
		if (INSTANCE == null) {
			INSTANCE = new DeviceProperties();

			DeviceInformationProvider deviceInfoProvider = new DeviceInformationProvider(
					context, networkMonitor);

			// appId is the application's package name, not a value from the device information
			// provider.
			INSTANCE.appId = context.getPackageName();
			INSTANCE.deviceId = deviceInfoProvider.getDeviceId();
			INSTANCE.deviceManufacturer = deviceInfoProvider
					.getDeviceManufacturer();
			INSTANCE.deviceModel = deviceInfoProvider.getDeviceModel();
			// The OS version comes straight from the Android release string.
			INSTANCE.deviceOS = Build.VERSION.RELEASE;
			INSTANCE.appVersion = provideApplicationVersion(context);
			INSTANCE.screenDensity = deviceInfoProvider.getScreenDensity();
			INSTANCE.screenHeight = deviceInfoProvider.getScreenHeight();
			INSTANCE.screenWidth = deviceInfoProvider.getScreenWidth();

			LOGGER.i(DeviceProperties.class.getSimpleName()
					+ " has been initialized.");
		}
	}

	public static DeviceProperties getProperties() {
		if (INSTANCE == null) {
			throw new IllegalStateException("Please call init() first.");
		}

		// Copies every field into a new object so that changes made through setDeviceOS or
		// setAppVersion on the returned value stay local to that caller.
		DeviceProperties deviceProps = new DeviceProperties();

		deviceProps.appId = INSTANCE.appId;
		deviceProps.deviceId = INSTANCE.deviceId;
		deviceProps.deviceManufacturer = INSTANCE.deviceManufacturer;
		deviceProps.deviceModel = INSTANCE.deviceModel;
		deviceProps.deviceOS = INSTANCE.deviceOS;
		deviceProps.appVersion = INSTANCE.appVersion;
		deviceProps.screenDensity = INSTANCE.screenDensity;
		deviceProps.screenHeight = INSTANCE.screenHeight;
		deviceProps.screenWidth = INSTANCE.screenWidth;

		return deviceProps;
	}

	/**
	 * Changes only this object; on a copy from getProperties the shared snapshot keeps its value.
	 */
	public void setDeviceOS(String deviceOs) {
		this.deviceOS = deviceOs;
	}

	public void setAppVersion(String appVersion) {
		this.appVersion = appVersion;
	}

	public String getDeviceId() {
		return deviceId;
	}

	public String getDeviceManufacturer() {
		return deviceManufacturer;
	}

	public String getDeviceModel() {
		return deviceModel;
	}

	public String getDeviceOS() {
		return deviceOS;
	}

	public String getAppVersion() {
		return appVersion;
	}

	public float getScreenDensity() {
		return screenDensity;
	}

	public int getScreenHeight() {
		return screenHeight;
	}

	public int getScreenWidth() {
		return screenWidth;
	}

	public String getAppId() {
		return appId;
	}

}
