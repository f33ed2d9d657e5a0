/*
 * Holds one lock session's key material and runs single AES/ECB operations with it. A caller
 * passes the two encrypted halves read from the lock to decripAndUpdCurrentPassH and
 * decripAndUpdCurrentPassL, and each half is decrypted under the link key read afresh from the
 * system property. getDynamicPass then joins the halves, high half first, and the joined bytes are
 * the key given to encrypt or decrypt for each block. The halves live on the one shared instance,
 * so every caller sees the latest pair. A half that fails to decrypt is stored as null, and
 * getDynamicPass returns null until that half is read again.
 */
package com.garlalin.ocssmartlibrary.utils;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encryption of the radio link to a lock. Each lock serves its session password in two halves,
 * encrypted with the link's fixed key; the two halves decrypted make the session's dynamic
 * password, which encrypts every 16-byte block sent either way (AES, ECB, no padding).
 * The fixed key is the radio link's key, not a licence key: it comes from the setting
 * {@value #LINK_KEY_SETTING} (hex), and without it no session password can be read.
 */
public class EncryptUtils {
    public static final String LINK_KEY_SETTING = "ocssmartlibrary.linkKey";
    private static final String TRANSFORMATION = "AES/ECB/NoPadding";

    /**
     * Created lazily by getInstance under the class lock; every caller shares its two halves.
     */
    private static EncryptUtils instance;

    private byte[] passHigh;
    private byte[] passLow;

    public static synchronized EncryptUtils getInstance() {
        if (instance == null) {
            instance = new EncryptUtils();
        }
        return instance;
    }

    /**
     * Read on every call, so a changed property applies to the next half decrypted; when the
     * property is unset this returns null and crypt returns null.
     */
    private static byte[] linkKey() {
        String hex = System.getProperty(LINK_KEY_SETTING);
        return hex == null ? null : hexStringToByteArray(hex);
    }

    public void decripAndUpdCurrentPassH(byte[] encryptedHalf) {
        passHigh = decrypt(encryptedHalf, linkKey());
    }

    public void decripAndUpdCurrentPassL(byte[] encryptedHalf) {
        passLow = decrypt(encryptedHalf, linkKey());
    }

    /**
     * The session password, both halves joined, or null while either is missing.
     */
    public byte[] getDynamicPass() {
        if (passHigh == null || passLow == null) {
            return null;
        }
        // Two 16-byte halves give a 32-byte key, which is an AES-256 key length.
        byte[] pass = new byte[passHigh.length + passLow.length];
        System.arraycopy(passHigh, 0, pass, 0, passHigh.length);
        System.arraycopy(passLow, 0, pass, passHigh.length, passLow.length);
        return pass;
    }

    public byte[] decrypt(byte[] block, byte[] key) {
        return crypt(Cipher.DECRYPT_MODE, block, key);
    }

    public byte[] encrypt(byte[] block, byte[] key) {
        return crypt(Cipher.ENCRYPT_MODE, block, key);
    }

    /**
     * Null when the key is missing or not an AES key, or the block is not one AES block.
     */
    private static byte[] crypt(int mode, byte[] block, byte[] key) {
        if (key == null || block == null) {
            return null;
        }
        // A key that is not 16, 24 or 32 bytes, or a block whose length is not a multiple of 16,
        // throws inside this try; the exception is turned into null, so callers must check the
        // result.
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(mode, new SecretKeySpec(key, "AES"));
            return cipher.doFinal(block);
        } catch (Exception e) {
            return null;
        }
    }

    public static byte[] hexStringToByteArray(String hex) {
        return BinaryHelper.fromHexToBytes(hex);
    }
}
