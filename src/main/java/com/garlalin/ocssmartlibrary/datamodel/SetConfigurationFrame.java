package com.garlalin.ocssmartlibrary.datamodel;

import com.garlalin.ocssmartlibrary.utils.BinaryHelper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Frame type 0x04. The body is 2, 0x62, license bytes, flags, rent minutes, four zero bytes,
 * orgID, length marker, user code, flags, rent minutes, a 4-byte timestamp and orgID.
 */
class SetConfigurationFrame extends BaseFrame{
    private final byte frameType = 0x04;

    /**
     * @param license License that entitles to configure lock
     * @param userCode Could be four, five or six numeric chars and defines User Code Frame
     * @param lockClock true if lock is configured to a clock
     * @param expires true if lock is configured to expires
     * @param rent true if lock is configured to rent
     * @param rentTimeInMinutes Rent time in minutes
     */
    SetConfigurationFrame(String license, int userCodeLength, String userCode, boolean lockClock, boolean expires, boolean rent, int rentTimeInMinutes, long timestamp, int orgID, boolean configChanged)
    {
        super();
        //Creates frameBody
        try {
            ByteArrayOutputStream rawDataBuffer = new ByteArrayOutputStream();
            rawDataBuffer.write(new byte[]{2, 0x62});
            rawDataBuffer.write(BinaryHelper.getBytesFromCodeString(license));
            // The first flag byte always leaves the expires bit clear; only the second flag byte
            // carries it.
            rawDataBuffer.write(BinaryHelper.getByteFromBits(false,false,false,false,lockClock,false,rent,configChanged));
            rawDataBuffer.write(BinaryHelper.fromIntTo1Byte(rentTimeInMinutes));
            rawDataBuffer.write(0);
            rawDataBuffer.write(0);
            rawDataBuffer.write(0);
            rawDataBuffer.write(0);
            rawDataBuffer.write(BinaryHelper.fromIntTo2Bytes(orgID));
            // Length 4 builds hex "41", the single byte 0x41 = 65, which PublicConfiguration reads
            // back as length 4.
            rawDataBuffer.write(BinaryHelper.fromHexToBytes(userCodeLength + "1"));
            if(userCode.startsWith("FF")) {
                rawDataBuffer.write(BinaryHelper.getFFBytes(userCodeLength));
            } else {
                rawDataBuffer.write(BinaryHelper.getBytesFromCodeString(userCode));
            }
            rawDataBuffer.write(BinaryHelper.getByteFromBits(false,false,false,false,lockClock,expires,rent,configChanged));
            rawDataBuffer.write(BinaryHelper.fromIntTo1Byte(rentTimeInMinutes));
            rawDataBuffer.write(BinaryHelper.fromIntTo4Bytes(timestamp));
            rawDataBuffer.write(BinaryHelper.fromIntTo2Bytes(orgID));
            buildFrame(frameType, rawDataBuffer.toByteArray());
        } catch (IOException e) {
            // An IOException is only printed, and data stays null.
            e.printStackTrace();
        }
    }
}
