package com.garlalin.ocssmartlibrary.datamodel;

import com.garlalin.ocssmartlibrary.utils.BinaryHelper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

class IntArrayRecord extends BaseFrame{

    static final byte[] NULL_INT_MARKER = {(byte)0xff, (byte)0xff, (byte)0xff};

    private final byte type5 = 0x01;

    IntArrayRecord(int[] readDataTimes, int[] readTypes){



        //the bytearray output stream is just a nice helper class to make the data easier
        ByteArrayOutputStream bos = new ByteArrayOutputStream();

        try {

            for (int readDataOutput : readDataTimes) {
                //insert the time codes
                bos.write(4);
                if (readDataOutput == 0) {
                    bos.write(NULL_INT_MARKER);

                } else {
                    //convert the number to a three byte number
                    byte[] readOutputBytes = BinaryHelper.fromIntTo3Bytes(readDataOutput);
                    //insert into the stream
                    bos.write(readOutputBytes);

                }
            }


            for (int readTypeOutput : readTypes) {
                //insert the read type codes
                bos.write(0x84);
                //convert the number to a three byte number
                byte[] readTypeOutputBytes = BinaryHelper.fromIntTo3Bytes(readTypeOutput);
                //insert into the stream
                bos.write(readTypeOutputBytes);
            }



            byte[] adata = bos.toByteArray();

            buildFrame(type5, adata);



        }
        catch (IOException e) {
            e.printStackTrace();
        }



    }

}
