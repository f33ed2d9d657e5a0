/*
 * Builds the frame with flag 0x01 that assigns a lock number. It holds the header, one lock-number
 * byte, then the configuration frame's whole data, including its flag and length.
 */
package com.garlalin.ocssmartlibrary.datamodel;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

class SetLockNumberFrame extends BaseFrame{
    private final byte frameType = 0x01;

    SetLockNumberFrame(int lockNumber,SetConfigurationFrame configurationFrame) {
        super();
        //Creates frameBody

        try {
            ByteArrayOutputStream rawDataBuffer = new ByteArrayOutputStream();
            rawDataBuffer.write(getHeader());
            // write(int) keeps only the low eight bits, so 300 is sent as 44.
            rawDataBuffer.write(lockNumber);
            // If the configuration frame failed to build, its data is null and this write throws.
            rawDataBuffer.write(configurationFrame.getData());
            buildFrame(frameType, rawDataBuffer.toByteArray());
        } catch (IOException e) {
            e.printStackTrace();
        }

    }
}
