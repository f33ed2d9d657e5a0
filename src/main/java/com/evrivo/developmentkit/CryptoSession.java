/*
 * Generates a fresh P-256 key pair for each instance, so every exchange uses its own key pair. The
 * caller sends getPublicKeyBytes to the server, then passes the server's encoded key to
 * computeSharedKey, which may be called once the pair exists.
 */
package com.evrivo.developmentkit;

import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.KeyAgreement;

/**
 * One key agreement with a card server (ECDH on P-256): the device's public key goes out, and the
 * shared secret comes from the server's.
 */
final class CryptoSession {
    private final KeyPair keyPair;

    CryptoSession() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
            generator.initialize(new ECGenParameterSpec("secp256r1"));
            keyPair = generator.generateKeyPair();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The public key, X.509-encoded. */
    byte[] getPublicKeyBytes() {
        return keyPair.getPublic().getEncoded();
    }

    /** The shared secret with the server's X.509-encoded public key, or null when it is not one. */
    byte[] computeSharedKey(byte[] serverPublicKey) {
        try {
            PublicKey serverKey = KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(serverPublicKey));
            KeyAgreement agreement = KeyAgreement.getInstance("ECDH");
            agreement.init(keyPair.getPrivate());
            // true marks this as the last phase, since two-party ECDH has only one.
            agreement.doPhase(serverKey, true);
            return agreement.generateSecret();
        } catch (Exception e) {
            // Malformed keys, keys on another curve and any provider error all give null.
            return null;
        }
    }
}
