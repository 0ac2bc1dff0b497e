package com.pelleren.utils;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * The id of this installation: a random UUID made on first use and kept in the app's files.
 */
public class PellerenId {

	static final String ID_FILE = "pelleren.id";

	private final Context context;

	public PellerenId(Context context) {
		this.context = context;
	}

	/** The installation id, or "" when it can neither be read nor kept. */
	public synchronized String get() {
		if (context == null) {
			return "";
		}
		File file = new File(context.getFilesDir(), ID_FILE);
		try {
			if (!file.exists()) {
				OutputStream out = new FileOutputStream(file);
				try {
					out.write(UUID.randomUUID().toString().getBytes("UTF-8"));
				} finally {
					out.close();
				}
			}
			byte[] bytes = new byte[(int) file.length()];
			InputStream in = new FileInputStream(file);
			try {
				int read = 0;
				while (read < bytes.length) {
					int n = in.read(bytes, read, bytes.length - read);
					if (n < 0) {
						break;
					}
					read += n;
				}
			} finally {
				in.close();
			}
			return new String(bytes, "UTF-8").trim();
		} catch (IOException e) {
			PellerenUtils.writelog("failed to read the installation id");
			return "";
		}
	}
}
