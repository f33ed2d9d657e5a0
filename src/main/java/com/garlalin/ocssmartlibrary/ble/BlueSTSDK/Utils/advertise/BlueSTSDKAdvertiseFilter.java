/*
 * Checks whether a scanned advertisement comes from one of these boards and, if it does, unpacks
 * it into a BlueSTSDKAdvertiseInfo. filter splits the raw bytes into AD structures, reads the
 * optional TX power and the required local name, and turns an exact name match into a type byte.
 * It then reads the required manufacturer data, whose layout moves by two bytes depending on a
 * COMPANY_ID prefix. Any missing, unknown or too-short field makes it return null instead of
 * throwing.
 */
package com.garlalin.ocssmartlibrary.ble.BlueSTSDK.Utils.advertise;

import android.util.SparseArray;

import com.garlalin.ocssmartlibrary.ble.BlueSTSDK.Node;

import java.util.Arrays;

/**
 * Implement the way to decode the advertising data of bluetooth device build using the
 * BlueST protocol
 */
public class BlueSTSDKAdvertiseFilter implements AdvertiseFilter{

    /**
     * advertised names of the device in normal and OTA mode
     */
    public static final String DEVICE_NAME = "OCS_L";
    public static final String DEVICE_NAME_OTA = "OCS_OTA";

    /**
     * Masking with 0xFF compares the byte as unsigned: 0x11 gives OTA, 0x12 gives USER_APP, and
     * anything else gives UNKNOWN.
     */
    static Node.Type parseNodeType(byte advertiseNodeType) {
        switch (advertiseNodeType & 0xFF) {
            case 0x11:
                return Node.Type.OTA;
            case 0x12:
                return Node.Type.USER_APP;
            default:
                return Node.Type.UNKNOWN;
        }
    }

    /**
     * manufacture id
     */
    public static final byte[] COMPANY_ID = new byte[]{0x09, (byte) 0xEE};

    @Override
    public BlueSTSDKAdvertiseInfo filter(byte[] advData) {
        SparseArray<byte[]> adStructure = AdvertiseParser.split(advData);

        // TX power stays 0 when the advertisement has no tx power structure, and only the first
        // byte of that structure is used.
        byte txPower = 0;

        // 10: tx power level
        byte[] txPowerValue = adStructure.get(10);
        if (null != txPowerValue) {
            txPower = txPowerValue[0];
        }

        // 9: complete local name
        byte[] advertiseNodeName = adStructure.get(9);
        if (advertiseNodeName == null) {
            return null;
        }

        // The name is decoded with the platform default charset and must match exactly, so any
        // other name rejects the packet.
        String name = new String(advertiseNodeName);
        byte advertiseNodeType;

        if (name.equals(DEVICE_NAME_OTA)){
            advertiseNodeType = 0x11;
        }else if (name.equals(DEVICE_NAME)) {
            advertiseNodeType = 0x12;
        }else {
            return null;
        }

        // -1: manufacturer specific data
        byte[] advertiseManufacturerSpecificData =
                adStructure.get(-1);
        //the manufacturer specific data is required
        if (advertiseManufacturerSpecificData != null){
            Node.Type type = parseNodeType(advertiseNodeType);
            if (type == Node.Type.UNKNOWN){
                return null;
            }

            byte wStackVersion[];
            byte fwAppVersion[];

            byte[] lockNum = new byte[3];
            byte lockGroup = 0;
            byte lockStatus = 0;
            byte batLevel = 0;
            byte configMode = 0;

            if (advertiseManufacturerSpecificData.length < 2){
                return null;
            }

            // The leading two bytes are matched against COMPANY_ID in reverse order, so data
            // starting 0xEE, 0x09 counts as prefixed.
            if (advertiseManufacturerSpecificData[0] == COMPANY_ID[1] &&
                    advertiseManufacturerSpecificData[1] == COMPANY_ID[0]){

                // The prefixed layout needs at least 14 bytes. For example, a 14-byte payload
                // gives the stack version from bytes 2-4, the app version from 5-7, the lock
                // number from 8-10, the group from 11, the status from 12 and the battery from 13,
                // while configMode stays 0.
                if (advertiseManufacturerSpecificData.length <= 13){
                    //check if the manufacturer data len is ok
                    return null;
                }

                wStackVersion = Arrays.copyOfRange(advertiseManufacturerSpecificData, 2,5);
                fwAppVersion = Arrays.copyOfRange(advertiseManufacturerSpecificData, 5,8);
                // OTA nodes keep the defaults: a zero three-byte lockNum and a zero group, status,
                // battery and config mode.
                if (advertiseNodeType == 0x12){
                    lockNum = Arrays.copyOfRange(advertiseManufacturerSpecificData, 8,11);
                    lockGroup = advertiseManufacturerSpecificData[11];
                    lockStatus = advertiseManufacturerSpecificData[12];
                    batLevel = advertiseManufacturerSpecificData[13];
                    if (advertiseManufacturerSpecificData.length > 14){
                        configMode = advertiseManufacturerSpecificData[14];
                    }
                }



            }
            else  {
                // The unprefixed layout shifts everything back by two, so 13 bytes are required
                // because configMode at index 12 is always read.
                if (advertiseManufacturerSpecificData.length <= 12){
                    //check if the manufacturer data len is ok
                    return null;
                }
                wStackVersion = Arrays.copyOfRange(advertiseManufacturerSpecificData, 0,3);
                fwAppVersion = Arrays.copyOfRange(advertiseManufacturerSpecificData, 3,6);
                if (advertiseNodeType == 0x12){
                    lockNum = Arrays.copyOfRange(advertiseManufacturerSpecificData, 6,9);
                    lockGroup = advertiseManufacturerSpecificData[9];
                    lockStatus = advertiseManufacturerSpecificData[10];
                    batLevel = advertiseManufacturerSpecificData[11];
                    configMode = advertiseManufacturerSpecificData[12];
                }
            }

            return new BlueSTSDKAdvertiseInfo(name, txPower, type, wStackVersion,
                    fwAppVersion, lockNum, lockGroup, lockStatus, batLevel, configMode);
        }

        // This is reached when the manufacturer specific data is absent.
        return null;
    }





}
