/*
 * Builds the frame with flag 0x07 that sets an expiration time: the header followed by the
 * timestamp as four bytes.
 */
package com.garlalin.ocssmartlibrary.datamodel;

import com.garlalin.ocssmartlibrary.utils.BinaryHelper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

class SetExpirationTimeFrame extends BaseFrame{
    private final byte frameType = 0x07;

    SetExpirationTimeFrame(long timestamp) {
        super();
        //Creates frameBody

        try {
            ByteArrayOutputStream rawDataBuffer = new ByteArrayOutputStream();
            rawDataBuffer.write(getHeader());
            // The timestamp is rendered as a four-byte hex string, then converted back to raw
            // bytes for the buffer.
            rawDataBuffer.write(BinaryHelper.fromHexToBytes(BinaryHelper.fromLongToHex4Bytes(timestamp)));
            buildFrame(frameType, rawDataBuffer.toByteArray());
        } catch (IOException e) {
            e.printStackTrace();
        }

    }
}
