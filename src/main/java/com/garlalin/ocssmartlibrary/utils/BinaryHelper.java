/*
 * Static helpers for the frame code. They convert between numbers and fixed-width unsigned
 * big-endian bytes, upper-case hex text, one-byte-per-digit codes and bit flags, and they build
 * random and all-F user codes. Values are masked or truncated to the requested width rather than
 * rejected.
 */
package com.garlalin.ocssmartlibrary.utils;

import com.garlalin.ocssmartlibrary.ble.BlueSTSDK.Utils.NumberConversion;

import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Locale;

/**
 * Conversions between numbers, hex text, digit codes and bytes, all big-endian.
 */
public class BinaryHelper {
    private static final SecureRandom RANDOM = new SecureRandom();

    public static int from1ByteToInt(byte b) {
        // Unsigned: (byte) 0xFF gives 255 rather than -1.
        return b & 0xFF;
    }

    public static int from2BytesToInt(byte b1, byte b2) {
        // Example: 0x01, 0x02 gives 258.
        return NumberConversion.BigEndian.bytesToUInt16(new byte[]{b1, b2});
    }

    public static int from3BytesToInt(byte b1, byte b2, byte b3) {
        // Example: 0x01, 0x00, 0xFF gives 0x0100FF = 65791.
        return ((b1 & 0xFF) << 16) | ((b2 & 0xFF) << 8) | (b3 & 0xFF);
    }

    public static long from4BytesToLong(byte b1, byte b2, byte b3, byte b4) {
        return NumberConversion.BigEndian.bytesToUInt32(new byte[]{b1, b2, b3, b4});
    }

    /**
     * Bytes of a hex string. Text of odd length or with a character that is not hex gives no
     * bytes rather than an exception.
     */
    public static byte[] fromHexToBytes(String hex) {
        if (hex == null || hex.length() % 2 != 0) {
            return new byte[0];
        }
        // Example: "0A1b" gives {0x0A, 0x1B}. A null string also gives an empty array.
        byte[] out = new byte[hex.length() / 2];
        for (int i = 0; i < out.length; i++) {
            int high = Character.digit(hex.charAt(2 * i), 16);
            int low = Character.digit(hex.charAt(2 * i + 1), 16);
            if (high < 0 || low < 0) {
                return new byte[0];
            }
            out[i] = (byte) ((high << 4) | low);
        }
        return out;
    }

    public static String fromBytesToHex(byte[] bytes) {
        StringBuilder builder = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // Always two upper-case digits per byte: {10, -1} gives "0AFF".
            builder.append(String.format(Locale.ROOT, "%02X", b & 0xFF));
        }
        return builder.toString();
    }

    public static String fromIntToHex2Bytes(int value) {
        // Example: 258 gives "0102".
        return fromBytesToHex(fromIntTo2Bytes(value));
    }

    public static String fromIntToHex3Bytes(int value) {
        return fromBytesToHex(fromIntTo3Bytes(value));
    }

    public static String fromLongToHex4Bytes(long value) {
        return fromBytesToHex(fromIntTo4Bytes(value));
    }

    public static byte[] fromIntTo1Byte(int value) {
        return new byte[]{(byte) value};
    }

    public static byte[] fromIntTo2Bytes(int value) {
        // Masked to 16 bits first, so 70000 becomes 0x1170.
        return NumberConversion.BigEndian.uint16ToBytes(value & 0xFFFF);
    }

    public static byte[] fromIntTo3Bytes(int value) {
        // The top byte is dropped: 0x12345678 gives {0x34, 0x56, 0x78}.
        return new byte[]{(byte) (value >> 16), (byte) (value >> 8), (byte) value};
    }

    public static byte[] fromIntTo4Bytes(long value) {
        // Masked to 32 bits, so a negative long keeps only its low four bytes.
        return NumberConversion.BigEndian.uint32ToBytes(value & 0xFFFFFFFFL);
    }

    /**
     * One byte per character of a code: "123456" gives {1,2,3,4,5,6}, and "FF" gives {15,15}.
     */
    public static byte[] getBytesFromCodeString(String code) {
        byte[] out = new byte[code.length()];
        for (int i = 0; i < out.length; i++) {
            // A character that is not hex gives -1, which is stored as 0xFF.
            out[i] = (byte) Character.digit(code.charAt(i), 16);
        }
        return out;
    }

    /**
     * Packs eight flags into a byte, the first flag in the most significant bit.
     */
    public static byte getByteFromBits(boolean b7, boolean b6, boolean b5, boolean b4, boolean b3, boolean b2, boolean b1, boolean b0) {
        boolean[] bits = {b7, b6, b5, b4, b3, b2, b1, b0};
        int value = 0;
        for (boolean bit : bits) {
            // Example: true, then six false, then a final true gives 0x81.
            value = (value << 1) | (bit ? 1 : 0);
        }
        return (byte) value;
    }

    /**
     * The inverse of getByteFromBits: entry 0 is the most significant bit.
     */
    public static boolean[] getBooleanBitMapFromByte(byte b) {
        boolean[] bits = new boolean[8];
        for (int i = 0; i < 8; i++) {
            // The mask keeps a single bit, so the sign extension of >> on a negative byte does not
            // matter.
            bits[i] = ((b >> (7 - i)) & 1) == 1;
        }
        return bits;
    }

    public static String getRandomUserCode(int length) {
        StringBuilder builder = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            // Decimal digits only, drawn from a SecureRandom. A length of 0 gives an empty code.
            builder.append(RANDOM.nextInt(10));
        }
        return builder.toString();
    }

    /**
     * A free-profile lock takes no user code of its own: the code is all F.
     */
    public static String getUserCodeForFreeProfile(int length) {
        char[] code = new char[length];
        // When passed to getBytesFromCodeString, each F becomes 15.
        Arrays.fill(code, 'F');
        return new String(code);
    }

    public static byte[] getFFBytes(int length) {
        byte[] out = new byte[length];
        // Example: length 3 gives {0xFF, 0xFF, 0xFF}.
        Arrays.fill(out, (byte) 0xFF);
        return out;
    }
}
