/*
 * Builds a frame of type 0x09 whose payload is the given hex string converted to bytes.
 */
package com.garlalin.ocssmartlibrary.datamodel;

import com.garlalin.ocssmartlibrary.utils.BinaryHelper;

class HexRecord extends BaseFrame {

    private final byte type8  = 0x09;

    HexRecord(String data){

        buildFrame(type8, BinaryHelper.fromHexToBytes(data));


    }

}
