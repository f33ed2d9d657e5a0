/*
 * Two four-byte option values that share their first byte and differ only in the second.
 */
package com.garlalin.ocssmartlibrary.datamodel;

/**
 * Buzzer settings of a lock (SetLedBuzzerFrame writes them, PublicConfiguration reads them).
 */
public class Buzzer {
    public static final byte[] BUZZER_ON_VALUE = {0x12, 0x01, 0x00, 0x00};
    public static final byte[] BUZZER_OFF_VALUE = {0x12, 0x00, 0x00, 0x00};
}
