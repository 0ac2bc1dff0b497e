package com.pelleren.utils;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Debug;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helpers of the Pelleren SDK: its log, its preferences, facts about the app, the device and the network,
 * log and memory snapshots for crash reports, and opening a URL.
 */
public class PellerenUtils {

	static final String TAG = "PellerenAndroidSDK";

	static final String PREFERENCES = "pelleren_preferences";

	/** The most recent log lines a crash report takes. */
	static final int LOG_LINES = 200;

	public static void writelog(String message) {
		Log.d(TAG, String.valueOf(message));
	}

	/** Whether the app holds the permission. */
	public static boolean permissionLookup(Context context, String permission) {
		if (context == null || TextUtils.isEmpty(permission)) {
			return false;
		}
		return context.getPackageManager().checkPermission(permission,
				context.getPackageName()) == PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * The last LOG_LINES lines of the device log that the app may read ("" when there is no log to read);
	 * filter, when not empty, is a logcat filter spec such as "PellerenAndroidSDK:D *:S".
	 */
	public static String getLogSnapshot(Context context, String filter) {
		List<String> command = new ArrayList<String>(Arrays.asList("logcat",
				"-d", "-v", "time", "-t", String.valueOf(LOG_LINES)));
		if (filter != null && filter.trim().length() > 0) {
			command.addAll(Arrays.asList(filter.trim().split("\\s+")));
		}
		StringBuilder log = new StringBuilder();
		try {
			Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					process.getInputStream()));
			try {
				String line;
				while ((line = reader.readLine()) != null) {
					log.append(line).append('\n');
				}
			} finally {
				reader.close();
				process.destroy();
			}
		} catch (IOException e) {
			writelog("no log to read: " + e.getMessage());
			return "";
		}
		return log.toString();
	}

	/** The memory of the Java and the native heap, in bytes. */
	public static JSONObject getMemSnapShot() {
		Runtime runtime = Runtime.getRuntime();
		JSONObject memory = new JSONObject();
		try {
			memory.put("max_memory", runtime.maxMemory());
			memory.put("total_memory", runtime.totalMemory());
			memory.put("free_memory", runtime.freeMemory());
			memory.put("native_heap_size", Debug.getNativeHeapSize());
			memory.put("native_heap_allocated", Debug.getNativeHeapAllocatedSize());
		} catch (JSONException e) {
			writelog("JSONException");
		}
		return memory;
	}

	private static SharedPreferences preferences(Context context) {
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}

	/** The stored string, or "" when there is none. */
	public static String readPreference(Context context, String key) {
		if (context == null) {
			return "";
		}
		try {
			String value = preferences(context).getString(key, "");
			return value != null ? value : "";
		} catch (ClassCastException e) {
			return "";
		}
	}

	/** The stored flag, or defaultValue when there is none. */
	public static boolean readPreference(Context context, String key,
			boolean defaultValue) {
		if (context == null) {
			return defaultValue;
		}
		try {
			return preferences(context).getBoolean(key, defaultValue);
		} catch (ClassCastException e) {
			return defaultValue;
		}
	}

	public static void writePreference(Context context, String key, String value) {
		if (context != null) {
			preferences(context).edit().putString(key, value).commit();
		}
	}

	public static void writePreference(Context context, String key, boolean value) {
		if (context != null) {
			preferences(context).edit().putBoolean(key, value).commit();
		}
	}

	public static void clearPreference(Context context, String key) {
		if (context != null) {
			preferences(context).edit().remove(key).commit();
		}
	}

	private static PackageInfo packageInfo(Context context) {
		if (context == null) {
			return null;
		}
		try {
			return context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	/** The app's version name, or "". */
	public static String getAppVersion(Context context) {
		PackageInfo info = packageInfo(context);
		return info != null && info.versionName != null ? info.versionName : "";
	}

	/** The app's version code, or "" when it cannot be read. */
	public static String getAppVersionCode(Context context) {
		PackageInfo info = packageInfo(context);
		return info != null ? String.valueOf(info.versionCode) : "";
	}

	/** The app's label, or "" when it cannot be read. */
	public static String getAppName(Activity activity) {
		if (activity == null) {
			return "";
		}
		CharSequence label = activity.getPackageManager().getApplicationLabel(
				activity.getApplicationInfo());
		return label != null ? label.toString() : "";
	}

	public static JSONObject getDeviceInfo(int screenWidth, int screenHeight)
			throws JSONException {
		JSONObject device = new JSONObject();
		device.put("manufacturer", Build.MANUFACTURER);
		device.put("brand", Build.BRAND);
		device.put("model", Build.MODEL);
		device.put("device", Build.DEVICE);
		device.put("os_version", Build.VERSION.RELEASE);
		device.put("sdk_int", Build.VERSION.SDK_INT);
		device.put("screen_width", screenWidth);
		device.put("screen_height", screenHeight);
		return device;
	}

	/**
	 * The state of the active network ("connected", and "type", "subtype" and "roaming" when there is one),
	 * or null when the app may not read it.
	 */
	public static JSONObject haveInternet(Context context) throws JSONException {
		if (!permissionLookup(context, Manifest.permission.ACCESS_NETWORK_STATE)) {
			return null;
		}
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm == null) {
			return null;
		}
		NetworkInfo info = cm.getActiveNetworkInfo();
		JSONObject state = new JSONObject();
		state.put("connected", info != null && info.isConnected());
		if (info != null) {
			state.put("type", info.getTypeName());
			state.put("subtype", info.getSubtypeName());
			state.put("roaming", info.isRoaming());
		}
		return state;
	}

	/** Opens the URL in the app that shows it (the browser, or the store for a market link). */
	public static void launchUrl(Activity activity, String url) {
		if (activity == null || TextUtils.isEmpty(url)) {
			return;
		}
		try {
			activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		} catch (ActivityNotFoundException e) {
			writelog("no app opens " + url);
		}
	}
}
