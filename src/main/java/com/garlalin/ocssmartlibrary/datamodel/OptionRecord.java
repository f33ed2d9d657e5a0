/*
 * Builds a frame of type 0x64 whose payload is the standard header, the byte 4, an option
 * descriptor and that option's value bytes. For example, option 0x14 yields header, 4, 0x13, 0, 1.
 */
package com.garlalin.ocssmartlibrary.datamodel;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

class OptionRecord extends BaseFrame {


    private final byte type3 = 0x64;

    OptionRecord(byte option){
        try {

            ByteArrayOutputStream bos = new ByteArrayOutputStream();

            //send the standard header
            bos.write(getHeader());

            bos.write(4);

            // Option 0x14 goes out under descriptor 0x13, but its value bytes still come from the
            // 0x14 branch below.
            if(option == 0x14)
                bos.write(0x13);
            else
                //write the option desc
                bos.write(option);

            //get the option values
            if(option == 0x0d){
                bos.write(1);
            }
            else if(option == 0x16){
                bos.write(5);
            }
            else if(option == 0x13){
                bos.write(100);
            }
            else if(option == 0x14){
                bos.write(0);
                bos.write(1);
            }

            byte[] adata = bos.toByteArray();

            buildFrame(type3, adata);


        } catch (IOException e) {

            // On an IOException buildFrame is skipped, so no frame is built.
            e.printStackTrace();
        }


    }

}
