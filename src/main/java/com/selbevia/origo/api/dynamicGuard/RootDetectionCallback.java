/*
 * A single-method callback that receives the eligibility result code together with the HTTP status
 * code.
 */
package com.selbevia.origo.api.dynamicGuard;

/**
 * Hears whether the device passed the eligibility (root) check, and the server's HTTP status.
 */
public interface RootDetectionCallback {
    void onEligibilityResult(int result, int httpCode);
}
