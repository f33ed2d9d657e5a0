package com.garlalin.ocssmartlibrary.license;

/**
 * Validation of the values used by {@link ExtendedLicense} and {@link License}.
 * <p>
 * The methods will allow keeping the values coherent and correct within the valid parameter ranges.
 *
 */
abstract class LicenseValidator {

    static boolean isValidFreeLocks(int amount) {
        // Valid amounts are 0 to 3 inclusive.
        return (amount >= 0 && amount <= 3);
    }

    static boolean isValidMasterCode(String masterCode) {
        // This requires exactly six ASCII digits. A null argument throws NullPointerException.
        return masterCode.matches("^[0-9]{6}$");
    }

    static boolean isValidUserCode(String userCode, int userCodeLength) {
        // The length is inserted into the pattern; for 5 it is "^[0-9]{5}$" or "^[F]{5}$". Only
        // uppercase F is accepted, and mixing digits with F fails.
        return userCode.matches("^[0-9]{" + userCodeLength + "}$") || userCode.matches("^[F]{" + userCodeLength + "}$");
    }

    static boolean isValidDedicatedLocks(int[] lockArray) {
        // There is only an upper bound, so an empty array passes. A null array throws
        // NullPointerException.
        return lockArray.length <= 6;
    }

    static boolean isValidLockNumber(int lockNumber) {
        // The upper bound 16777215 is 2^24 - 1.
        return lockNumber >= 0 && lockNumber <= 16777215;
    }

    static boolean isValidRentTime(int rentTime) {
        return rentTime >= 0 && rentTime <= 1439;
    }

    static boolean isValidUserCodeLength(int userCodeLength) {
        return userCodeLength == 4 || userCodeLength == 5 || userCodeLength == 6;
    }

}
