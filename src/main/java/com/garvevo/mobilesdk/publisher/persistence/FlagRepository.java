package com.garvevo.mobilesdk.publisher.persistence;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import com.garvevo.mobilesdk.publisher.log.SDKLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Persistent repository for storing flags used by the SDK.
 */
public class FlagRepository {
	/**
	 * SdK logger instance.
	 */
	private static final SDKLogger LOGGER = SDKLogger.getInstance(FlagRepository.class);
	private final SharedPreferences sharedPreferences;
	private final static String INTERNAL_REPOSITORY_LABEL = "com.garvevo.mobilesdk.publisher.persistence";
	private final static String REMOTE_LOCATION_FLAG = "REMOTE_LOCATION_FLAG";
	private static final boolean DEFAULT_REMOTE_LOCATION_FLAG = false;

	private final static String NETWORK_ENABLED_FLAG = "NETWORK_ENABLED_FLAG";
	private static final boolean DEFAULT_NETWORK_ENABLED_FLAG = false;

	private final static String CACHING_ACTIVE = "CACHING_ACTIVE";
	/**
	 * Caching counts as active, and Wi-Fi-only as on, until a value has been saved.
	 */
	private static final boolean DEFAULT_CACHING_ACTIVE = true;

	private final static String CACHE_ONLY_ON_WIFI = "CACHE_ONLY_ON_WIFI";
	private static final boolean DEFAULT_CACHE_ONLY_ON_WIFI_VALUE = true;

	private final String absolutePath;
	private final String LIVE_TEST_FILE_NAME = "live_test_flag.txt";
	private final String DEBUG_MODE_FILE_NAME = "debug_mode_flag.txt";
	private static final boolean DEFAULT_LIVE_TEST_FLAG = false;
	private static final boolean DEFAULT_DEBUG_MODE_FLAG = false;

	public FlagRepository(Context context) {
		// Remote location, caching and Wi-Fi flags live in this private preferences file. Only the
		// live-test and debug-mode flags use files.
		sharedPreferences = context.getSharedPreferences(INTERNAL_REPOSITORY_LABEL, Context.MODE_PRIVATE);
		// The live-test and debug-mode flags are single-byte files in a "flags" directory on
		// external storage. The path is fixed when the repository is built.
		absolutePath = Environment.getExternalStorageDirectory() + "/flags";
	}

	/**
	 * Saves internal flag for SDK internal use.
	 * 
	 * @param enabled
	 *            value to be stored or not.
	 */
	public void saveRemoteLocationFlag(boolean enabled) {
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putBoolean(REMOTE_LOCATION_FLAG, enabled);
		// commit() writes synchronously, unlike the apply() used by the other savers, so the flag
		// is on disk when this returns. Its boolean result is ignored.
		editor.commit();
	}

	/**
	 * @return internal flag used for SDK internal use.
	 */
	public boolean getRemoteLocationFlag() {
		return sharedPreferences.getBoolean(REMOTE_LOCATION_FLAG, DEFAULT_REMOTE_LOCATION_FLAG);
	}

	/**
	 * Saves caching enabled flag
	 *
	 * @param enabled
	 *            value to be stored on non-volatile memory.
	 */
	public void saveCachingEnabledFlag(boolean enabled) {
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putBoolean(CACHING_ACTIVE, enabled);
		// apply() writes in the background, but reads through the same preferences see the new
		// value at once.
		editor.apply();
	}

	/**
	 * @return internal flag used for SDK internal use.
	 */
	public boolean getCachingEnabledFlag() {
		return sharedPreferences.getBoolean(CACHING_ACTIVE, DEFAULT_CACHING_ACTIVE);
	}


	/**
	 * Saves caching on Wifi flag
	 *
	 * @param enabled
	 *            value to be stored on non-volatile memory.
	 */
	public void saveWifiOnlyFlag(boolean enabled) {
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putBoolean(CACHE_ONLY_ON_WIFI, enabled);
		editor.apply();
	}

	/**
	 * @return internal flag used for SDK internal use.
	 */
	public boolean getCacheOnlyOnWifiFlag() {
		return sharedPreferences.getBoolean(CACHE_ONLY_ON_WIFI, DEFAULT_CACHE_ONLY_ON_WIFI_VALUE);
	}

	/**
	 * Sets live test flag value.
	 * 
	 * @param value
	 *            to be stored on file system.
	 * @return true if stored with success. False otherwise.
	 */
	public boolean saveLiveTestFlag(boolean value) {
		return saveFlag(LIVE_TEST_FILE_NAME, value);
	}

	/**
	 * 
	 * @return live test flag stored in file system. If value cannot be retrieved, false is returned.
	 */
	public boolean getLiveTestFlag() {
		return getFlag(LIVE_TEST_FILE_NAME, DEFAULT_LIVE_TEST_FLAG);
	}

	/**
	 * Sets debug mode flag value.
	 * 
	 * @param value
	 *            to be stored on file system.
	 * @return true if stored with success. False otherwise.
	 */
	public boolean saveDebugModeFlag(boolean value) {
		return saveFlag(DEBUG_MODE_FILE_NAME, value);
	}

	/**
	 * 
	 * @return debug mode flag stored in file system. If value cannot be retrieved, false is returned.
	 */
	public boolean getDebugModeFlag() {
		return getFlag(DEBUG_MODE_FILE_NAME, DEFAULT_DEBUG_MODE_FLAG);
	}

	/**
	 * Saves flag on file system.
	 * 
	 * @param flagName
	 *            the name of file used to store the value.
	 * @param value
	 *            the value to be stored.
	 * @return true if stored with success. False otherwise.
	 */
	private boolean saveFlag(String flagName, boolean value) {
		try {
			File file = new File(absolutePath);
			if (!file.exists()) {
				// The result of mkdirs is ignored. If the directory is missing, opening the stream
				// fails and the method returns false.
				file.mkdirs();
			}
			file = new File(file, flagName);
			OutputStream os = new FileOutputStream(file);
			try {
				// Each save replaces the file with exactly one byte: 1 for true, 0 for false.
				os.write(new byte[] { (byte) (value ? 1 : 0) });
			} finally {
				os.close();
			}
			return true;
		} catch (Exception ex) {
			LOGGER.d("Could not save flag to persistence.");
			return false;
		}
	}

	/**
	 * Gets flag from file system.
	 * 
	 * @param flagName
	 *            the name of file used to store the desired value.
	 * @param defaultValue
	 *            to be returned in case of any error.
	 * @return stored flag, or provided default value if there is no such saved for given {@code flagName}.
	 */
	private boolean getFlag(String flagName, boolean defaultValue) {
		try {
			File file = new File(new File(absolutePath), flagName);
			InputStream is = new FileInputStream(file);
			int result;
			try {
				result = is.read();
			} finally {
				is.close();
			}
			// An empty file reads as -1 and any byte other than 1 reads as false. Neither case
			// falls back to defaultValue.
			return result == 1;
		} catch (Exception ex) {
			// A missing file or unreadable storage returns the default.
			return defaultValue;
		}
	}
}
