/*
 * Walks advertising bytes one structure at a time and collects each structure's data under its
 * type. Each structure starts with a length byte, and that length counts the type byte plus the
 * data.
 */
package com.garlalin.ocssmartlibrary.ble.BlueSTSDK.Utils.advertise;

import android.util.SparseArray;

import java.util.Arrays;

/**
 * Splits advertising data into its AD structures (length, type, data).
 */
public class AdvertiseParser {
    /**
     * The data of each AD structure keyed by its type as a signed byte, so manufacturer data
     * (0xFF) is -1. Parsing stops at a zero length or a structure running past the end.
     */
    public static SparseArray<byte[]> split(byte[] advData) {
        SparseArray<byte[]> out = new SparseArray<>();
        int offset = 0;
        while (offset < advData.length) {
            // Masked so that lengths above 127 are not read as negative.
            int length = advData[offset] & 0xFF;
            if (length == 0 || offset + 1 + length > advData.length) {
                break;
            }
            byte type = advData[offset + 1];
            // Example: {0x02,0x01,0x06,0x03,0xFF,0x30,0x00} gives type 1 → {0x06} and type -1 →
            // {0x30,0x00}. When a type repeats, only its last data is kept.
            out.put(type, Arrays.copyOfRange(advData, offset + 2, offset + 1 + length));
            offset += 1 + length;
        }
        return out;
    }
}
