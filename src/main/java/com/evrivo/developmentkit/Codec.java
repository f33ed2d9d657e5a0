/*
 * Creates a 2048-bit RSA key pair lazily on first use and keeps it in memory for the life of the
 * process. Because of this, the public key sent out and the private key used by decrypt always
 * match within one run.
 */
package com.evrivo.developmentkit;

import android.util.Base64;

import java.security.KeyPair;
import java.security.KeyPairGenerator;

import javax.crypto.Cipher;

/**
 * The device's RSA key pair for the card server's update round: the server encrypts the round's
 * secret under the public key that the request carries.
 */
final class Codec {
    private static KeyPair keyPair;

    private Codec() {
    }

    /**
     * Synchronized so that concurrent first calls generate only one pair.
     */
    private static synchronized KeyPair keyPair() {
        if (keyPair == null) {
            try {
                KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
                generator.initialize(2048);
                keyPair = generator.generateKeyPair();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        return keyPair;
    }

    /** The public key, X.509-encoded, in Base64. */
    static String getPublicKey() {
        return Base64.encodeToString(keyPair().getPublic().getEncoded(), Base64.NO_WRAP);
    }

    /** RSA (PKCS#1) decryption with the private key; null when it fails. */
    static byte[] decrypt(byte[] data) {
        try {
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, keyPair().getPrivate());
            return cipher.doFinal(data);
        } catch (Exception e) {
            // A failure of any kind, such as data encrypted under another key, gives null.
            return null;
        }
    }
}
