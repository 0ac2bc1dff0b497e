package com.garvevo.mobilesdk.crypto;

/**
 * Interface for different encryption algorithms
 */
public interface CryptoAlgorithm
{
    /**
     * Encrypt the passed byte array.
     *
     * @param raw The raw byte array to encrypt
     * @return The encrypted byte array.
     * @throws CryptoException
     */
    byte[] encrypt(byte[] raw) throws CryptoException;

    /**
     * Decrypt the passed byte array.
     *
     * @param encrypted The encrypted byte array to decrypt
     * @return The decrypted byte array
     * @throws CryptoException
     */
    byte[] decrypt(byte[] encrypted) throws CryptoException;
}
