// Stand-in for the mobile-keys SDK's HexUtils (outside SDK code that no registry serves): bytes as
// hex text.
package com.assaabloy.mobilekeys.common.tools;

public final class HexUtils {
    private HexUtils() {
    }

    public static String toHex(byte[] bytes) {
        StringBuilder builder = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            builder.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
        }
        return builder.toString();
    }
}
