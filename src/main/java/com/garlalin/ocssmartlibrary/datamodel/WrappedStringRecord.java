/*
 * Builds a frame of type 0x07 whose payload is the data of an inner StringRecord made from the
 * same string.
 */
package com.garlalin.ocssmartlibrary.datamodel;

class WrappedStringRecord extends BaseFrame {

    private final byte type7  = 0x07;

    WrappedStringRecord(String data){

        buildFrame(type7, new StringRecord(data).getData());
    }

    /**
     * StringRecord uses this check and falls back to status 0 for other modes.
     */
    static boolean isValidMode(byte mode) {
        return (mode == 0x01) || (mode == 0x02) || (mode == 0x00);
    }

    WrappedStringRecord(String data, byte status){

        buildFrame(type7, new StringRecord(data, status).getData());
    }

}
