package com.garvevo.mobilesdk.compatibility;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Environment;

import com.garvevo.mobilesdk.crypto.CryptoException;
import com.garvevo.mobilesdk.crypto.CryptoService;
import com.garvevo.mobilesdk.log.LogUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;

public class DeviceIDManager {
	private final static LogUtil LOGGER = LogUtil
			.getInstance(DeviceIDManager.class);

	private static String deviceId = null;

	private final static String DEVICE_INFORMATION_FOLDER = "/deviceInformation/";
	private final static String DEVICE_INFORMATION_FILE = "device.id";

	private Context context;

	public DeviceIDManager(Context context) {
		this.context = context;
	}

	/**
	 * Reads the device id from the internal storage, then from the external
	 * storage; otherwise generates a new one and attempts to persist it.
	 * 
	 * @return A unique deviceId
	 */
	public String getDeviceId() {
		if (null == deviceId) {
			// loads the internal id if exists
			try {
				deviceId = readDeviceId(getInternalStorageFile());
			} catch (NameNotFoundException e) {
				LOGGER.e("Cannot find the application folder.", e);
			}
		}

		// no internal id, fall back to the external storage copy
		if (null == deviceId
				&& Environment.getExternalStorageState().equals(
						Environment.MEDIA_MOUNTED)) {
			deviceId = readDeviceId(getExternalStorageFile());

			// restore the internal copy from the external one
			if (null != deviceId) {
				try {
					writeDeviceId(getInternalStorageFile(), deviceId,
							getInternalDirectoryPath());
				} catch (Exception e) {
					LOGGER.e(
							"Cannot persist the device id to the internal storage.",
							e);
				}
			}
		}

		// The id has not been cached, so generate one and persist it.
		if (null == deviceId) {
			deviceId = UUID.randomUUID().toString();

			// store the id both on the external and the internal storage
			try {
				writeDeviceId(getExternalStorageFile(), deviceId,
						getExternalDirectoryPath());
			} catch (Exception e) {
				LOGGER.e("Cannot persist the device id.", e);
			}
			try {
				writeDeviceId(getInternalStorageFile(), deviceId,
						getInternalDirectoryPath());
			} catch (Exception e) {
				LOGGER.e("Cannot persist the device id.", e);
			}
		}

		return deviceId;
	}

	public String getExternalDirectoryPath() {
		return Environment.getExternalStorageDirectory().toString()
				+ DEVICE_INFORMATION_FOLDER;
	}

	public File getExternalStorageFile() {
		String externalDirectoryPath = getExternalDirectoryPath();
		return new File(externalDirectoryPath + DEVICE_INFORMATION_FILE);
	}

	public String getInternalDirectoryPath() throws NameNotFoundException {
		PackageInfo packageInfo = context.getPackageManager().getPackageInfo(
				context.getPackageName(), 0);
		return packageInfo.applicationInfo.dataDir + DEVICE_INFORMATION_FOLDER;
	}

	public File getInternalStorageFile() throws NameNotFoundException {
		String internalDirectoryPath = getInternalDirectoryPath();
		return new File(internalDirectoryPath + DEVICE_INFORMATION_FILE);
	}

	/**
	 * Reads and decrypts the device id stored in the given file.
	 * 
	 * @return the device id, or null if it is missing, empty or unreadable
	 */
	public String readDeviceId(File deviceIdFile) {
		String deviceId = null;

		if (deviceIdFile.exists()) {
			try {
				BufferedInputStream bi = new BufferedInputStream(
						new FileInputStream(deviceIdFile));

				byte[] encryptedDeviceId = new byte[(int) deviceIdFile.length()];
				bi.read(encryptedDeviceId);
				bi.close();

				deviceId = new String(CryptoService.getInstance().decrypt(
						encryptedDeviceId), "UTF-8");

				if (deviceId != null && !deviceId.equals("")) {
					deviceId = deviceId.trim();
				} else {
					// an empty id counts as missing
					deviceId = null;
				}
			} catch (FileNotFoundException e) {
				LOGGER.e("The device id could not be found.", e);
			} catch (IOException e) {
				LOGGER.e("The device id could not be read.", e);
			} catch (CryptoException e) {
				LOGGER.e("Cannot decrypt the data.", e);
			}
		}
		return deviceId;
	}

	/**
	 * Encrypts the device id and writes it to the given file, creating the
	 * directory if needed.
	 */
	public void writeDeviceId(File deviceIdFile, String deviceId,
			String directoryPath) throws IOException, CryptoException {

		// override the existing file
		if (deviceIdFile.exists()) {
			deviceIdFile.delete();
		}

		new File(directoryPath).mkdirs();
		FileOutputStream fos = new FileOutputStream(deviceIdFile);

		byte[] encryptedDid = CryptoService.getInstance().encrypt(deviceId);
		fos.write(encryptedDid);
		fos.close();

	}

}
