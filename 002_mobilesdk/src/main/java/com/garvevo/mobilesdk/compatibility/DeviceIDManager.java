/*
 * Resolves a device identifier once per process and caches it in a static field. It tries the
 * telephony service first, then an encrypted file on external storage, then the same file in the
 * app's data directory, and finally generates a random UUID. An id found in one file location is
 * copied to the other, and a fresh UUID is written to both so later runs can find it. The
 * constructor sets the key on the shared CryptoService instance, which readDeviceId and
 * writeDeviceId rely on to decrypt and encrypt.
 */
package com.garvevo.mobilesdk.compatibility;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Environment;
import android.telephony.TelephonyManager;

import com.garvevo.mobilesdk.crypto.CryptoException;
import com.garvevo.mobilesdk.crypto.CryptoService;
import com.garvevo.mobilesdk.log.GarvevoLogger;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;

public class DeviceIDManager
{
	private static final GarvevoLogger LOGGER = GarvevoLogger.getInstance(DeviceIDManager.class);

	private static final String CRYPTO_KEY = "CRYPTO_KEY_PLACEHOLDER";
	private static final String DEVICE_INFORMATION_FOLDER = "/deviceInformation/";
	private static final String DEVICE_INFORMATION_FILE = "device.id";

	/**
	 * Static, so it is shared by every instance; once it is set, getDeviceId returns it without
	 * touching storage again.
	 */
	private static String deviceId;

	private Context context;

	public DeviceIDManager(Context context) {
		this.context = context;
		// Runs on every construction and must come before any read or write, because both go
		// through the same CryptoService instance.
		CryptoService.getInstance().setKey(CRYPTO_KEY);
	}

	public String getDeviceId() {

		if (deviceId == null) {
			// Any exception is swallowed here, including one from a null service, so the lookup
			// falls through to the file sources.
			try {
				TelephonyManager telephonyManager = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE));
				deviceId = telephonyManager.getDeviceId();
			} catch (Exception ignored) {
				// Ignore
			}
		}

		// The external file is read only while external storage is mounted.
		if (deviceId == null && android.os.Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED)) {
			deviceId = readDeviceId(getExternalStorageFile());

			if (deviceId != null) {
				// Make a write to the internal memory.
				try {
					// Write failures are only logged; the id that was read is still used.
					writeDeviceId(getInternalStorageFile(), deviceId, getInternalDirectoryPath());
				} catch (Throwable e) {
					LOGGER.e("Cannot persist the device id to the internal storage.", e);
				}
			}
		}

		// Also runs when external storage was not mounted or held no readable id.
		// getInternalStorageFile throws NameNotFoundException if the package lookup fails.
		if (deviceId == null) {
			try {
				deviceId = readDeviceId(getInternalStorageFile());

				if (deviceId != null) {
					// Make a write to the external memory.
					try {
						writeDeviceId(getExternalStorageFile(), deviceId, getExternalDirectoryPath());
					} catch (Throwable e) {
						LOGGER.e("Cannot persist the device id to the internal storage.", e);
					}
				}

			} catch (NameNotFoundException e) {
				LOGGER.e("Cannot find the application folder.", e);
			}
		}

		// A new UUID is made only when every earlier source came up empty. If persisting it fails,
		// the id is still returned, but a later process may generate a different one.
		if (deviceId == null) {
			UUID uuid = UUID.randomUUID();
			deviceId = uuid.toString();

			try {
				// The external write has its own catch, so an exception from it does not skip the
				// internal write.
				if (android.os.Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED)) {
					try {
						writeDeviceId(getExternalStorageFile(), deviceId, getExternalDirectoryPath());
					} catch (Throwable e) {
						LOGGER.e("Cannot persist the device id to the external storage.", e);
					}
				}

				writeDeviceId(getInternalStorageFile(), deviceId, getInternalDirectoryPath());
			} catch (Throwable e) {
				LOGGER.e("Cannot persist the device id.", e);
			}
		}

		return deviceId;
	}

	public File getInternalStorageFile() throws NameNotFoundException {
		String path = getInternalDirectoryPath();
		File file = new File(path + DEVICE_INFORMATION_FILE);
		return file;
	}

	public String getInternalDirectoryPath() throws NameNotFoundException {
		PackageManager m = context.getPackageManager();
		String s = context.getPackageName();
		PackageInfo p = m.getPackageInfo(s, 0);
		// The result ends with the folder separator, so callers append the file name directly.
		return (p.applicationInfo.dataDir + DEVICE_INFORMATION_FOLDER);
	}

	public String getExternalDirectoryPath() {
		return (Environment.getExternalStorageDirectory() + DEVICE_INFORMATION_FOLDER);
	}

	public File getExternalStorageFile() {
		String path = getExternalDirectoryPath();
		File file = new File(path + DEVICE_INFORMATION_FILE);
		return file;
	}

	/**
	 * Returns null when the file is missing or cannot be read or decrypted; each failure is
	 * logged.
	 */
	public String readDeviceId(File file) {
		if (file.exists()) {
			String result = null;
			try {
				BufferedInputStream stream = new BufferedInputStream(new FileInputStream(file));
				// The buffer is sized to the whole file, since the entire content is one encrypted
				// block.
				byte[] contentBytes = new byte[(int) file.length()];
				stream.read(contentBytes);
				stream.close();

				String deviceIdentifier = new String(CryptoService.getInstance().decrypt(contentBytes));

				if (deviceIdentifier != null && !deviceIdentifier.equals("")) {
					result = deviceIdentifier.trim();
				}

			} catch (FileNotFoundException e) {
				LOGGER.e("The device id could not be found.", e);
			} catch (IOException e) {
				LOGGER.e("The device id could not be read.", e);
			} catch (CryptoException e) {
				LOGGER.e("Cannot decrypt the data.", e);
			}

			return result;
		}

		return null;
	}

	/**
	 * Deletes any existing file and creates the directories before writing the encrypted id.
	 * Errors propagate to the caller, which decides whether to log them.
	 */
	public void writeDeviceId(File file, String deviceId, String directoryPath) throws Throwable {
		if (file.exists()) {
			file.delete();
		}

		File dir = new File(directoryPath);
		dir.mkdirs();
		FileOutputStream stream = new FileOutputStream(file);
		stream.write(CryptoService.getInstance().encrypt(deviceId));
		stream.close();
	}
}
