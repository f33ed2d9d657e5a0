/*
 * Builds the frame with flag 0x0D that sets the lock's automatic opening: the common header
 * followed by the schedule's bytes from toBytes().
 */
package com.garlalin.ocssmartlibrary.datamodel;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

class SetAutomaticOpeningFrame extends BaseFrame{
    private final byte frameType = 0x0D;

    SetAutomaticOpeningFrame(AutomaticOpening automaticOpening) {
        super();
        //Creates frameBody

        try {
            ByteArrayOutputStream rawDataBuffer = new ByteArrayOutputStream();
            rawDataBuffer.write(getHeader());
            if(automaticOpening != null) {
                rawDataBuffer.write(automaticOpening.toBytes());
            } else {
                // A null schedule falls back to AutomaticOpening.getDefault(), so the frame always
                // carries a payload.
                AutomaticOpening automaticOpeningTemp = AutomaticOpening.getDefault();
                rawDataBuffer.write(automaticOpeningTemp.toBytes());
            }
            buildFrame(frameType, rawDataBuffer.toByteArray());
        } catch (IOException e) {
            // On IOException buildFrame is skipped, so data stays null and getDataHex returns an
            // empty string.
            e.printStackTrace();
        }

    }
}
