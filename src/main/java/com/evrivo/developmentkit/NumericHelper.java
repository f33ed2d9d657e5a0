/*
 * As a Runnable it derives key material from the device bytes followed by the package name, stores
 * it in output and reports it with code 33, plus its first five bytes as offsets; context and
 * callback must be set first. The static index functions reduce ints with %, which keeps Java's
 * sign, so their stated ranges hold only for non-negative inputs (scaleIndex(-5) is -1).
 */
package com.evrivo.developmentkit;

import android.content.Context;

/**
 * Two roles. As a worker (SeedGenerator's shape) it digests the device's bytes and reports them,
 * with five offsets read from them, to KeyDeriver. Its static functions are index arithmetic: the
 * ones KeyDeriver scatters its key with keep every index inside its 16-byte buffer and the workers'
 * outputs, and the ones PreferenceStore builds keys with keep every index inside PrefNames.alphabet.
 */
final class NumericHelper implements Runnable {
    protected Context context;
    protected ResultSink callback;
    byte[] output;

    @Override
    public void run() {
        output = BlockCipher.deriveKey(Util.concat(DeviceBytes.deviceBytes(context),
                Util.stringToBytes(context.getPackageName())));
        // Each offset is a byte widened to int, so it lies in -128..127; a byte 0xF0 arrives as
        // -16.
        callback.onOffsetsReady(33, output, output[0], output[1], output[2], output[3], output[4]);
    }

    // Names

    static int seed() {
        return 0;
    }

    static int shift(int value) {
        return 0;
    }

    static int pair(int first, int second) {
        return 0;
    }

    static int reduce(int value) {
        return 0;
    }

    static int fold(int first, int second, int third) {
        return 0;
    }

    static int scale(float value, int factor) {
        return 1;
    }

    // Key scatter: results in 0..3, except shiftIndex in 3..6 and offsetIndex in 0..2

    static int scaleIndex(int index) {
        return index % 4;
    }

    static int scaleIndexFloat(float value, int index) {
        // The cast truncates toward zero: value 2.9f with index 3 gives (2 + 3) % 4 = 1.
        return ((int) value + index) % 4;
    }

    static int combineIndices(int first, int second, int third) {
        return (first + second + third) % 4;
    }

    static int offsetIndex(int index) {
        return index % 3;
    }

    static int shiftIndex(int index) {
        // Adds 3 to a 0..3 remainder: index 5 gives 3 + 1 = 4.
        return 3 + index % 4;
    }
}
