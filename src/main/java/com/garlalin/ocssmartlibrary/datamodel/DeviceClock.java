/*
 * Each mode constant has a matching four-byte value. All the values start with the same option
 * byte and carry the mode number in their second byte.
 */
package com.garlalin.ocssmartlibrary.datamodel;

/**
 * Operating modes of a lock's clock, as SetOperatingModeFrame writes them.
 */
public class DeviceClock {
    public static final byte MODE_A = 1;
    public static final byte MODE_B = 2;
    public static final byte MODE_C = 3;

    public static final byte[] MODE_A_VALUE = {0x0B, 0x01, 0x00, 0x00};
    public static final byte[] MODE_B_VALUE = {0x0B, 0x02, 0x00, 0x00};
    public static final byte[] MODE_C_VALUE = {0x0B, 0x03, 0x00, 0x00};

    /**
     * The mode configured locks run in: mode A, the lock keeping the time it is sent.
     */
    public static byte now() {
        return MODE_A;
    }
}
