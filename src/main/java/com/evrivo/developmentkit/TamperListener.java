/*
 * Single-method callback; the int trigger identifies the check that fired.
 */
package com.evrivo.developmentkit;

/**
 * A tampering or intrusion check failed; the trigger says which.
 */
interface TamperListener {
    void onTamperAndIntrusionDetected(int trigger);
}
