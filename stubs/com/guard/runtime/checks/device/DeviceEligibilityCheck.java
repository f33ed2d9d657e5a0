// Stand-in for an app-protection runtime's device eligibility check (no registry serves that
// runtime): only the callback type that the app implements.
package com.guard.runtime.checks.device;

public final class DeviceEligibilityCheck {
    private DeviceEligibilityCheck() {
    }

    /** The check's verdict and the HTTP status of the server that gave it. */
    public interface EligibilityCallback {
        void onEligibilityChecked(int result, int httpCode);
    }
}
