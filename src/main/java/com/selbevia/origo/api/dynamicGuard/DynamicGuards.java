/*
 * A holder that cannot be instantiated; its nested EligibilityListener passes the result and the
 * HTTP code unchanged to a RootDetectionCallback, so a null callback throws NullPointerException.
 */
package com.selbevia.origo.api.dynamicGuard;

/**
 * The runtime device guards.
 */
public final class DynamicGuards {
    private DynamicGuards() {
    }

    /** Hands the eligibility check's verdict on. */
    public static final class EligibilityListener {
        private EligibilityListener() {
        }

        static void notifyEligibilityResult(RootDetectionCallback callback, int result, int httpCode) {
            callback.onEligibilityResult(result, httpCode);
        }
    }
}
