/*
 * Builds a frame of type 0x03 with an empty payload, but only when desc is 1 or 2.
 */
package com.garlalin.ocssmartlibrary.datamodel;

class EmptyRecord extends BaseFrame {


    private final byte type6 = 0x03;

    EmptyRecord(byte desc){


        byte[] adata = new  byte[] {};

        if (desc == 1)
            buildFrame(type6, adata);
        else if(desc == 2)
            buildFrame(type6, adata);

    }

}
