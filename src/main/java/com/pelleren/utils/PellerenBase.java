package com.pelleren.utils;

import android.util.Base64;

import java.io.IOException;

/**
 * Base64, the encoding of the "config" field in the server's reply.
 */
public class PellerenBase {

	/** Decodes Base64 text; text that is no Base64 throws IOException. */
	public static byte[] decode(String s) throws IOException {
		if (s == null) {
			throw new IOException("nothing to decode");
		}
		try {
			return Base64.decode(s, Base64.DEFAULT);
		} catch (IllegalArgumentException e) {
			throw new IOException("bad base64: " + e.getMessage());
		}
	}
}
