/*
 * Four-byte option values for the LED. All share their first byte, and the remaining three bytes
 * select the pattern.
 */
package com.garlalin.ocssmartlibrary.datamodel;

/**
 * LED patterns of a lock (SetLedBuzzerFrame writes them, PublicConfiguration reads them).
 */
public class Led {
    public static final byte[] LED_ON_2_SECONDS_VALUE = {0x11, 0x00, 0x07, (byte) 0xD0};
    public static final byte[] LED_ON_900_MILLIS_VALUE = {0x11, 0x00, 0x03, (byte) 0x84};
    public static final byte[] LED_ON_VALUE = {0x11, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF};
    public static final byte[] LED_OFF_VALUE = {0x11, 0x00, 0x00, 0x00};
}
