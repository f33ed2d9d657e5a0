/*
 * Converts the current time or a Date to whole epoch seconds by integer division, dropping the
 * milliseconds: 1500 ms becomes 1.
 */
package com.garlalin.ocssmartlibrary.utils;

import java.util.Date;

/**
 * Times as the locks count them: seconds since the epoch.
 */
public class LocalDateAndTime {
    public static long getCurrentTimestamp() {
        return System.currentTimeMillis() / 1000L;
    }

    public static long getTimestampFromDate(Date date) {
        return date.getTime() / 1000L;
    }
}
