/*
 * Shared byte layout for outgoing lock command frames. Subclasses write getHeader() and their
 * payload into a buffer, then call buildFrame. buildFrame prefixes a flag byte and a one-byte body
 * length. Callers read the result through getData or getDataHex.
 */
package com.garlalin.ocssmartlibrary.datamodel;

import com.garlalin.ocssmartlibrary.utils.BinaryHelper;

abstract class BaseFrame {
    byte[] data;

    final byte type = 0x02;
    byte status = 0x00;
    final byte [] template = new byte[]{0,0,0,-1,-1,-1};

    void setStatus(byte status) {
        this.status = status;
    }

    void buildFrame(byte flag, byte[] frameBody) {
        data = new byte[(frameBody.length + 2)];
        data[0] = flag;
        data[1] = (byte) (frameBody.length);
        System.arraycopy(frameBody, 0, data, 2, frameBody.length);
    }

    byte[] getData() {
        return data;
    }

    String getDataHex() {
        if(data != null) {
            return BinaryHelper.fromBytesToHex(data);
        }
        return "";
    }

    /**
     * The header is eight bytes: the type 02, the status (00 unless setStatus ran), then the
     * template 00 00 00 FF FF FF.
     */
    byte[] getHeader() {
        byte[] header = new byte[(template.length + 2)];
        header[0] = type;
        header[1] = status;
        for (int h = 0; h < template.length; h++) {
            header[h + 2] = template[h];
        }
        return header;
    }
}
