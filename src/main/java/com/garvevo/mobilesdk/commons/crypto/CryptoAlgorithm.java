package com.garvevo.mobilesdk.commons.crypto;

/**
 * Allows implementing an encryption strategy.
 */
public interface CryptoAlgorithm {

    /**
     * Allows to encrypt a text in to bytes.
     *
     * @param decryptedText Data to be encrypted.
     * @return Encrypted data.
     * @throws CryptoException Exception thrown if there are any problems at the moment to encrypt.
     */
    byte[] encrypt(byte[] decryptedText) throws CryptoException;

    /**
     * Allows to decrypt encrypted bytes.
     *
     * @param encryptedText Data to be decrypted.
     * @return Decrypted data.
     * @throws CryptoException Exception thrown if there are any problems at the moment to decrypt.
     */
    byte[] decrypt(byte[] encryptedText) throws CryptoException;

}
