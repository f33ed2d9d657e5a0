package com.garlalin.ocssmartlibrary.datamodel;

import com.garlalin.ocssmartlibrary.utils.BinaryHelper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

class RawStringRecord extends BaseFrame {

    private final byte type4  = 0x00;

    //this method just spits the string out as binary
    RawStringRecord(String data){
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();



            //now write the data
            bos.write(BinaryHelper.getBytesFromCodeString(data));


            byte[] adata = bos.toByteArray();

            buildFrame(type4, adata );


        } catch (IOException e) {

            e.printStackTrace();
        }



    }

}
