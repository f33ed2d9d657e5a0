/*
 * One static helper that never throws for bad input.
 */
package app.dalvario.dev.utils;

import java.math.BigInteger;

public class Utilities {
    /**
     * The decimal value of a hex string of any length. Text that is not hex, "" included, comes
     * back unchanged.
     */
    public static String SafeHexToDec(String hex) {
        try {
            // A leading minus is kept: "ff" gives "255" and "-1A" gives "-26"; a null input is
            // caught and returned as null.
            return new BigInteger(hex, 16).toString();
        } catch (NumberFormatException | NullPointerException e) {
            return hex;
        }
    }
}
