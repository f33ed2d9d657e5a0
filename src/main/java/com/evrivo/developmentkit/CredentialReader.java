/*
 * Parses a reader's manufacturer data once, in the constructor, into fixed fields. During a
 * session it then holds the 16-byte key reference the reader hands over. onConnected and setData
 * drive initialState: a connection sets it, and the reader's data clears it.
 */
package com.evrivo.developmentkit;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

/**
 * A card reader in range, as its advertisement describes it (working mode, site code, whether it
 * reads CSN cards, continuous mode), and the data it hands the phone during a session.
 */
final class CredentialReader {
    private final BluetoothDevice device;
    private final int mode;
    private final String siteCode;
    private final boolean csnEnabled;
    private final boolean continuousMode;
    private final boolean frameWaiting;
    private byte[] data = new byte[16];
    private boolean initialState = true;
    int rssi;

    /**
     * From the reader's advertised data: mode, flags (bit 0 CSN, bit 1 continuous, bit 2 a frame
     * waiting for the phone), then the site code in two bytes.
     */
    CredentialReader(BluetoothDevice device, int rssi, byte[] advertised) {
        this.device = device;
        this.rssi = rssi;
        // Missing or short data is read as four zero bytes: mode 0, no flags set, and site code
        // 0000.
        byte[] info = advertised == null || advertised.length < 4 ? new byte[4] : advertised;
        mode = info[0] & 0xFF;
        csnEnabled = (info[1] & 1) != 0;
        continuousMode = (info[1] & 2) != 0;
        frameWaiting = (info[1] & 4) != 0;
        // Bytes 2 and 3 as hex, so 0x12 0x34 gives 1234, the text that ConnectionListener compares
        // with card site codes.
        siteCode = Util.toHex(Util.subArray(info, 2, 2), false);
    }

    BluetoothDevice getDevice() {
        return device;
    }

    /** The reader's key reference for this session (what it last handed over). */
    byte[] getKeyReference() {
        // A copy, so callers cannot change the stored reference.
        return data.clone();
    }

    boolean isContinuousMode() {
        return continuousMode;
    }

    int getMode() {
        return mode;
    }

    /** True from the connection until the reader hands over its data. */
    boolean isInitialState() {
        return initialState;
    }

    void onConnected() {
        initialState = true;
    }

    void setData(byte[] value) {
        // Kept as 16 bytes taken from the start of the value; null gives a fresh 16-byte array.
        data = value == null ? new byte[16] : Util.copyRange(value, 0, 16);
        initialState = false;
    }

    /** The reader's working mode, as authentication results report it. */
    int getIdentifier(Context context) {
        return mode;
    }

    String getSiteCode() {
        return siteCode;
    }

    /** The reader holds a card-management frame and waits for the phone to fetch it. */
    boolean hasFrameWaiting() {
        return frameWaiting;
    }

    boolean isCsnEnabled() {
        return csnEnabled;
    }
}
