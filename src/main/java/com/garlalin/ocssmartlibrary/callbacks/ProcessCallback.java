/*
 * Reports the outcome of a lock operation once: the hex reply frame or an OcsSmartManagerError.
 */
package com.garlalin.ocssmartlibrary.callbacks;

import com.garlalin.ocssmartlibrary.OcsSmartManager;

/**
 * Result of a connection to a lock: the reply frame as hex, or the error.
 */
public interface ProcessCallback {
    void onError(OcsSmartManager.OcsSmartManagerError error);

    void onSuccess(String frame);
}
