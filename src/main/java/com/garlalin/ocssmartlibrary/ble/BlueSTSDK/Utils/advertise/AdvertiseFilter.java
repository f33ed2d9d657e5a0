/*
 * Declares a decoder from raw advertising bytes to the BleAdvertiseInfo they carry.
 */
package com.garlalin.ocssmartlibrary.ble.BlueSTSDK.Utils.advertise;

/**
 * Turns an advertisement into what it tells, or null when it is not one of ours.
 */
public interface AdvertiseFilter {
    BleAdvertiseInfo filter(byte[] advData);
}
