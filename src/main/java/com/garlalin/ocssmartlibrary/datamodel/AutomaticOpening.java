/*
 * Holds one opening time and the days it applies to, and encodes them as the twelve-byte
 * operating-mode option. The mode bits depend only on whether any day is set.
 */
package com.garlalin.ocssmartlibrary.datamodel;

import com.garlalin.ocssmartlibrary.utils.BinaryHelper;

import java.util.Locale;

/**
 * A daily time at which a lock opens by itself, on the chosen days. With no day chosen it is off.
 */
public class AutomaticOpening {
    private static final byte OPTION_OPERATING_MODE = 0x0D;
    private static final int MODE_AUTOMATIC_OPENING = 1;

    private final int hour;
    private final int minute;
    private final boolean mon, tue, wed, thu, fri, sat, sun;

    /**
     * The hour must stay within 0 to 31 and the minute within one byte, because toBytes keeps only
     * five hour bits and one minute byte.
     */
    public AutomaticOpening(int hour, int minute, boolean mon, boolean tue, boolean wed, boolean thu, boolean fri, boolean sat, boolean sun) {
        this.hour = hour;
        this.minute = minute;
        this.mon = mon;
        this.tue = tue;
        this.wed = wed;
        this.thu = thu;
        this.fri = fri;
        this.sat = sat;
        this.sun = sun;
    }

    /**
     * Midnight with no day chosen, which encodes as mode 0.
     */
    public static AutomaticOpening getDefault() {
        return new AutomaticOpening(0, 0, false, false, false, false, false, false, false);
    }

    /**
     * Option, mode in the top three bits with the hour below, minute, eight spare bytes, then the
     * days (Monday to Sunday in bits 6 to 0), as PublicConfiguration reads them back.
     */
    public byte[] toBytes() {
        boolean anyDay = mon || tue || wed || thu || fri || sat || sun;
        int mode = anyDay ? MODE_AUTOMATIC_OPENING : 0;
        byte[] out = new byte[12];
        out[0] = OPTION_OPERATING_MODE;
        // Example: 07:30 on Monday and Friday gives byte 1 = (1 << 5) | 7 = 0x27, byte 2 = 0x1E
        // and byte 11 = 0b01000100 = 0x44. Bytes 3 to 10 stay zero.
        out[1] = (byte) ((mode << 5) | (hour & 0x1F));
        out[2] = (byte) minute;
        out[11] = BinaryHelper.getByteFromBits(false, mon, tue, wed, thu, fri, sat, sun);
        return out;
    }

    public String getTimeFormatted() {
        // Zero-padded, so 7:05 prints as 07:05.
        return String.format(Locale.ROOT, "%02d:%02d", hour, minute);
    }

    public boolean isMon() {
        return mon;
    }

    public boolean isTue() {
        return tue;
    }

    public boolean isWed() {
        return wed;
    }

    public boolean isThu() {
        return thu;
    }

    public boolean isFri() {
        return fri;
    }

    public boolean isSat() {
        return sat;
    }

    public boolean isSun() {
        return sun;
    }
}
