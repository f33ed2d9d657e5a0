/*
 * An immutable value for one scan result: the reader's name and RSSI are fixed at construction and
 * are only read afterwards.
 */
package com.selbevia.origo.api.ble;

/**
 * A reader seen over BLE: its name and signal strength.
 */
public final class OrigoReader {
    private final String name;
    private final int rssi;

    public OrigoReader(String name, int rssi) {
        this.name = name;
        this.rssi = rssi;
    }

    public String getName() {
        return name;
    }

    public int getRssi() {
        return rssi;
    }
}
