/*
 * Turns bytes into single-line Base64 text for storage, and counts how many encodings have run
 * since the last reset.
 */
package com.evrivo.developmentkit;

import android.util.Base64;

/**
 * Bytes to text for storage (Base64 without line breaks).
 */
final class ByteTransform {
    private static int encoded;

    private ByteTransform() {
    }

    static String encode(byte[] bytes) {
        encoded++;
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }

    /** Starts a new round of key storage. */
    static void reset() {
        encoded = 0;
    }
}
