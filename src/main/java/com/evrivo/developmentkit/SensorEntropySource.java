/*
 * Fills its 16-byte seed from a new SecureRandom and hands that same array to the static listener,
 * which must be set before run.
 */
package com.evrivo.developmentkit;

import java.security.SecureRandom;

/**
 * Entropy from the platform's random source (the system's own sensor and event entropy).
 */
final class SensorEntropySource implements Runnable {
    static SeedListener seedListener;
    byte[] seed = new byte[16];

    @Override
    public void run() {
        new SecureRandom().nextBytes(seed);
        seedListener.onDataChunk(1, seed);
    }
}
