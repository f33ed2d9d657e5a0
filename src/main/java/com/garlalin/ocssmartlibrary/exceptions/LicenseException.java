/*
 * Checked exception carrying an ErrorType. The message is the type's name, such as RENT_TIME, and
 * getErrorType lets callers branch on which check failed.
 */
package com.garlalin.ocssmartlibrary.exceptions;

/**
 * A licence could not be read, created or changed; the type says which check failed.
 */
public class LicenseException extends Exception {
    public enum ErrorType {
        PARSING,
        CREATING,
        LOCK_NUMBER,
        MASTER_CODE,
        USER_CODE,
        RENT_TIME,
        DEDICATED_LOCKS,
        FREE_LOCKS,
        USER_CODE_LENGTH
    }

    private final ErrorType errorType;

    public LicenseException(ErrorType errorType) {
        super(errorType.name());
        this.errorType = errorType;
    }

    public ErrorType getErrorType() {
        return errorType;
    }
}
