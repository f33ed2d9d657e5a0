/*
 * Fixed arithmetic with no state: nextByte always gives STEP (3), base and divisor hand back their
 * input, and power squares it, so power(7) is 49, and inputs past 46340 overflow.
 */
package com.evrivo.developmentkit;

/**
 * Arithmetic steps of SeedGenerator's seed. They are fixed, so that the seed, and the card key
 * derived from it, come out the same on every run.
 */
final class MathHelper {
    private static final byte STEP = 3;

    private MathHelper() {
    }

    static byte nextByte() {
        return STEP;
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
