/*
 * Checked exception with a fixed message for a failed encryption or decryption step.
 */
package com.garlalin.ocssmartlibrary.exceptions;

/**
 * Licence data could not be encrypted or decrypted.
 */
public class EncryptionException extends Exception {
    public EncryptionException() {
        super("Encryption error");
    }
}
