/*
 * Builds the frame with flag 0x05 that sets the rent time: the header followed by the value as
 * three bytes.
 */
package com.garlalin.ocssmartlibrary.datamodel;

import com.garlalin.ocssmartlibrary.utils.BinaryHelper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

class SetRentTimeFrame extends BaseFrame{
    private final byte frameType = 0x05;

    SetRentTimeFrame(int rentTime) {
        super();
        //Creates frameBody

        try {
            ByteArrayOutputStream rawDataBuffer = new ByteArrayOutputStream();
            rawDataBuffer.write(getHeader());
            // The value is rendered as a three-byte hex string, then turned back into bytes.
            rawDataBuffer.write(BinaryHelper.fromHexToBytes(BinaryHelper.fromIntToHex3Bytes(rentTime)));
            buildFrame(frameType, rawDataBuffer.toByteArray());
        } catch (IOException e) {
            e.printStackTrace();
        }

    }
}
