/*
 * Bridges a device eligibility check to a root-detection callback by passing the result code, the
 * HTTP code and the stored callback to DynamicGuards.EligibilityListener.notifyEligibilityResult.
 */
package com.selbevia.origo.api.dynamicGuard;

import com.guard.runtime.checks.device.DeviceEligibilityCheck;

final class DeviceEligibilityAdapter implements DeviceEligibilityCheck.EligibilityCallback {

    private final RootDetectionCallback callback;

    public DeviceEligibilityAdapter(RootDetectionCallback callback) {
        this.callback = callback;
    }

    @Override
    public final void onEligibilityChecked(int result, int httpCode) {
        DynamicGuards.EligibilityListener.notifyEligibilityResult(this.callback, result, httpCode);
    }
}
