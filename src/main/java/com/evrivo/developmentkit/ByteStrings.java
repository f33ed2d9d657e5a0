/*
 * Builds a String whose chars equal the bytes' unsigned values, so null or empty input gives "";
 * decodeString first turns hex text into bytes with Util.hexToBytes.
 */
package com.evrivo.developmentkit;

/**
 * Converts byte arrays to strings, one char per unsigned byte value.
 */
final class ByteStrings {

    static String decodeString(String hexString) {
        return bytesToString(Util.hexToBytes(hexString));
    }

    static String bytesToString(byte[] bytes) {
        if (bytes == null || bytes.length == 0) {
            return "";
        } else {
            StringBuilder sb = new StringBuilder(bytes.length);
            for (byte b : bytes) {
                int i = b;
                // Adding 256 lifts a negative signed byte to its unsigned value: (byte) 0xC3 is
                // -61 and becomes 195, giving U+00C3 instead of a sign-extended char.
                if (i < 0) {
                    i += 256;
                }
                sb.append((char) i);
            }
            return sb.toString();
        }
    }
}
