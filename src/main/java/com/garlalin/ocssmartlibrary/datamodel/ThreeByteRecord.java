/*
 * Builds a frame of type 0x0A carrying exactly the three given bytes, in order.
 */
package com.garlalin.ocssmartlibrary.datamodel;

class ThreeByteRecord extends BaseFrame {

    private final byte type9  = 0x0A;

    ThreeByteRecord(byte b1, byte b2, byte b3){

        byte[] adata = new  byte[] {b1,b2,b3};
        buildFrame(type9, adata);


    }

}
