package com.garlalin.ocssmartlibrary.datamodel;

import com.garlalin.ocssmartlibrary.utils.BinaryHelper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

class StringRecord extends BaseFrame {

    private final byte type2  = 0x15;

    StringRecord(String data){
        try {

            setStatus((byte)0);

            ByteArrayOutputStream bos = new ByteArrayOutputStream();

            //send the standard header
            bos.write(getHeader());

            //put the length in the first data place
            bos.write(BinaryHelper.fromIntTo1Byte(data.length()));

            //now write the data
            bos.write(BinaryHelper.getBytesFromCodeString(data));


            byte[] adata = bos.toByteArray();

            buildFrame(type2, adata);


        } catch (IOException e) {

            e.printStackTrace();
        }



    }

    StringRecord(String data, byte status){
        try {

            if(WrappedStringRecord.isValidMode(status))
                setStatus(status);
            else
                setStatus((byte)0);

            ByteArrayOutputStream bos = new ByteArrayOutputStream();

            //send the standard header
            bos.write(getHeader());

            //put the length in the first data place
            bos.write(BinaryHelper.fromIntTo1Byte(data.length()));

            //now write the data
            bos.write(BinaryHelper.getBytesFromCodeString(data));

            byte[] adata = bos.toByteArray();

            buildFrame(type2, adata);


        } catch (IOException e) {

            e.printStackTrace();
        }



    }

}
