/*
 * Builds the frame with flag 0x0B that selects operating mode 1, 2 or 3 by writing the matching
 * DeviceClock value after the header.
 */
package com.garlalin.ocssmartlibrary.datamodel;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

class SetOperatingModeFrame extends BaseFrame{
    private final byte frameType = 0x0B;

    SetOperatingModeFrame(byte mode) {
        super();

        //Creates frameBody
        try {
            ByteArrayOutputStream rawDataBuffer = new ByteArrayOutputStream();
            rawDataBuffer.write(getHeader());

            switch (mode){
                case 1:
                    rawDataBuffer.write(DeviceClock.MODE_A_VALUE);
                    break;
                case 2:
                    rawDataBuffer.write(DeviceClock.MODE_B_VALUE);
                    break;
                case 3:
                    rawDataBuffer.write(DeviceClock.MODE_C_VALUE);
                    break;
                default:
                    // Any other mode returns before buildFrame, so data stays null: getData
                    // returns null and getDataHex an empty string.
                    return;
            }

            buildFrame(frameType, rawDataBuffer.toByteArray());
        } catch (IOException e) {
            e.printStackTrace();
        }

    }
}
