package com.garvevo.mobilesdk.crypto;

import java.io.UnsupportedEncodingException;

/**
 * Encrypt/Decrypt for the data that has been sent.
 * 
 */
public class CryptoService {

    /**
     * The encoding used for this application.
     */
    private static final String ENCODING = "UTF8";
    
	/**
	 * Built when the class loads. All callers share one AesAlgorithm, so a key set by one caller
	 * applies to every caller.
	 */
	private final static CryptoService INSTANCE = new CryptoService();

    /**
     * The method we want to use to encrypt/decrypt the data.
     */
    private AesAlgorithm cryptoAlgorithm;

    /**
     * Private #constructor. This is a singleton class.
     */
	private CryptoService() {
		cryptoAlgorithm = new AesAlgorithm();
    }

    /**
	 * Convert the given string into the supported byte array.
	 * 
	 * @param value
	 *            The string to be converted into byte array.
	 * @return The byte array representation of the given string.
	 */
	private byte[] convertStringTo32ByteArray(final String value) {
		byte[] result = null;
		try {
			result = value.getBytes(ENCODING);
			final int length = result.length;
			final int MULTIPLE_OF = 32;
			// Pads with space bytes up to the next multiple of 32. A 20-byte key gets 12 spaces to
			// reach 32, a 40-byte key grows to 64, and a 32-byte key is kept as is.
			if (length % MULTIPLE_OF != 0) {
				final int shift = MULTIPLE_OF - (length % MULTIPLE_OF);
				byte[] larger = new byte[result.length + shift];
				System.arraycopy(result, 0, larger, 0, result.length);
				for (int i = 0; i < shift; i++) {
					larger[i + result.length] = " ".getBytes()[0];
				}
				result = larger;
			}
		} catch (UnsupportedEncodingException e) {
			// Reached only if the runtime lacks UTF-8, which every Java runtime is required to
			// support.
			throw new IllegalStateException(e);
		}
		return result;
	}

    /**
     * An operation that returns the single object.
     * 
     * @return The single object.
     */
    public static CryptoService getInstance() {
	return INSTANCE;
    }

    /**
     * Decrypts the given data.
     * 
     * @param data
     * @return The decrypted data.
     * @throws CryptoException
     */
    public byte[] decrypt(final byte[] data) throws CryptoException {
	return cryptoAlgorithm.decrypt(data);
    }

    /**
     * Encrypt the given data.
     * 
     * @param data
     * @return The encryped data.
     * @throws CryptoException
     */
    public byte[] encrypt(final String data) throws CryptoException {
        try {
            // The payload is not padded here; only the key goes through the 32-byte padding.
            byte[] dataBytes = data.getBytes(ENCODING);
            return cryptoAlgorithm.encrypt(dataBytes);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Set the key to be used for encryption/decryption. The key is padded with spaces up to a
     * multiple of 32 bytes. A null key is ignored.
     * 
     * @param key
     *            The key to be used.
     */
    public void setKey(final String key) {
        // A null key leaves the previously set key in place.
        if (key != null) {
            cryptoAlgorithm.setKey(convertStringTo32ByteArray(key));
        }
    }

}
