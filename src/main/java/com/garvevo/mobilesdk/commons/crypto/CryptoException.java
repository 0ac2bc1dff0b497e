package com.garvevo.mobilesdk.commons.crypto;

/**
 * Exception used to signal the problems that occurred during the encryption or decryption. See
 * {@link CryptoAlgorithm}.
 * 
 */
public class CryptoException extends Exception {

    private static final long serialVersionUID = 8047399467628711094L;

    /**
     * Constructor that sets the cause.
     * 
     * @param cause
     */
    public CryptoException(final Throwable cause) {
        // Exception(Throwable) takes cause.toString() as the message, so the message always
        // describes the wrapped failure.
        super(cause);
    }

}
