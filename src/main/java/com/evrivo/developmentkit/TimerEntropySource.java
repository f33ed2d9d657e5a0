/*
 * Builds each of 16 bytes from 8 timed spins, then hands that same array to the static listener,
 * which must be set before run.
 */
package com.evrivo.developmentkit;

/**
 * Entropy from timing jitter: the low bits of nanosecond clock reads around busy work.
 */
final class TimerEntropySource implements Runnable {
    static SeedListener seedListener;
    byte[] seed = new byte[16];

    @Override
    public void run() {
        for (int i = 0; i < seed.length; i++) {
            int value = 0;
            for (int bit = 0; bit < 8; bit++) {
                long start = System.nanoTime();
                double sink = 0;
                for (int spin = 0; spin < 64; spin++) {
                    sink += Math.sqrt(spin + start % 7);
                }
                // Shifts earlier bits up, so the first bit becomes the top one; the new bit is the
                // parity of the elapsed nanoseconds plus the truncated sink.
                value = (value << 1) | (int) ((System.nanoTime() - start + (long) sink) & 1);
            }
            seed[i] = (byte) value;
        }
        seedListener.onDataFrame(1, seed);
    }
}
