package com.evrivo.developmentkit;

import java.security.SecureRandom;

/**
 * Arithmetic steps of SeedGenerator's seed.
 */
final class MathHelper {
    private static final SecureRandom RANDOM = new SecureRandom();

    private MathHelper() {
    }

    static byte nextByte() {
        return (byte) RANDOM.nextInt(256);
    }

    static int base(int value) {
        return value;
    }

    static int divisor(int value) {
        return value;
    }

    static int power(int value) {
        return value * value;
    }
}
