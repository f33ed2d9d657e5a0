/*
 * Callbacks for a lock scan: each found OcsLock as it appears, then completion or an error.
 */
package com.garlalin.ocssmartlibrary.callbacks;

import com.garlalin.ocssmartlibrary.OcsLock;
import com.garlalin.ocssmartlibrary.OcsSmartManager;

/**
 * Results of a scan for locks.
 */
public interface ScanCallback {
    void onCompletion();

    void onError(OcsSmartManager.OcsSmartManagerError error);

    void onSearchResult(OcsLock ocsLock);
}
