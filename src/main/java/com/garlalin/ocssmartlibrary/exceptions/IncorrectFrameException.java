/*
 * Checked exception with a fixed message, thrown for instance by Event.getEventFromFrame when
 * Parser returns no event.
 */
package com.garlalin.ocssmartlibrary.exceptions;

/**
 * A frame is missing a record or does not hold what its records promise.
 */
public class IncorrectFrameException extends Exception {
    public IncorrectFrameException() {
        super("Incorrect frame");
    }
}
