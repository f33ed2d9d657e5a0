/*
 * An unchecked exception with a fixed message; callers need not declare it.
 */
package com.garlalin.ocssmartlibrary.ble.BlueSTSDK.Utils;

/**
 * The phone has no Bluetooth adapter.
 */
public class BtAdapterNotFound extends RuntimeException {
    public BtAdapterNotFound() {
        super("Bluetooth adapter not found");
    }
}
