/*
 * Holds the fields of one decoded advertisement, built either by BlueSTSDKAdvertiseFilter.filter
 * from parsed bytes or by the no-argument constructor as an all-zero default, and read through the
 * BleAdvertiseInfo getters.
 */
package com.garlalin.ocssmartlibrary.ble.BlueSTSDK.Utils.advertise;

import com.garlalin.ocssmartlibrary.ble.BlueSTSDK.Node;

public class BlueSTSDKAdvertiseInfo implements BleAdvertiseInfo{

    /**
     * name of the deviece
     */
    private final String name;

    /**
     * decode the tx power received
     */
    private final byte txPower;


    private final Node.Type boardType;
    /**
     * Each three-byte array is allocated here once and filled by a constructor, so every instance
     * holds exactly three bytes for each of these fields.
     */
    private final byte[] wStackVersion = new byte[3];
    private final byte[] fwAppVersion = new byte[3];
    private final byte[] lockNum = new byte[3];
    private final byte lockGroup;
    private final byte lockStatus;
    private final byte batLevel;
    private final byte configMode;

    /**
     * The default uses the normal device name, the USER_APP type via parseNodeType with 0x12, and
     * zero for every other field.
     */
    public BlueSTSDKAdvertiseInfo() {
        this.name = BlueSTSDKAdvertiseFilter.DEVICE_NAME;
        this.txPower = 0x0;
        this.lockGroup = 0x0;
        this.boardType = BlueSTSDKAdvertiseFilter.parseNodeType((byte) 0x12);
        this.wStackVersion[0] = 0x0;
        this.wStackVersion[1] = 0x0;
        this.wStackVersion[2] = 0x0;
        this.fwAppVersion[0] = 0x0;
        this.fwAppVersion[1] = 0x0;
        this.fwAppVersion[2] = 0x0;
        this.lockNum[0] = 0x0;
        this.lockNum[1] = 0x0;
        this.lockNum[2] = 0x0;
        this.lockStatus = 0x0;
        this.batLevel = 0x0;
        this.configMode = 0x0;
    }

    public BlueSTSDKAdvertiseInfo(String name, byte txPower, Node.Type boardType, byte[] wStackVersion, byte[] fwAppVersion,
                                  byte[] lockNum, byte lockGroup, byte lockStatus, byte batLevel, byte configMode) {

        this.name = name;
        this.txPower = txPower;
        this.lockGroup = lockGroup;

        this.boardType = boardType;

        // Only the first three bytes of each array are copied. Shorter arrays throw
        // ArrayIndexOutOfBoundsException and extra bytes are ignored, and the filter always passes
        // three-byte slices.
        for (int i=0;i<3; i++ ){
            this.wStackVersion[i] = wStackVersion[i];
            this.fwAppVersion[i] = fwAppVersion[i];
            this.lockNum[i] = lockNum[i];
        }
        this.lockStatus = lockStatus;
        this.batLevel = batLevel;
        this.configMode = configMode;
    }

    /**
     * advertise name
     */
    @Override
    public String getName() {
        return name;
    }

    @Override
    public Node.Type getBoardType() {
        return boardType;
    }

    /**
     * estimate TX power
     */
    @Override
    public byte getTxPower() {
        return txPower;
    }

    @Override
    public byte[] getWStackVersion() {
        // This returns the internal array itself, not a copy, so a caller writing into it changes
        // this object; getFwAppVersion and getLockNum behave the same way.
        return wStackVersion;
    }

    @Override
    public byte[] getFwAppVersion() {
        return fwAppVersion;
    }

    @Override
    public byte[] getLockNum() {
        return lockNum;
    }

    @Override
    public byte getLockGroup() {
        return lockGroup;
    }

    @Override
    public byte getLockStatus() {
        return lockStatus;
    }

    @Override
    public byte getBatLevel() {
        return batLevel;
    }

    @Override
    public byte getConfigMode() {
        return configMode;
    }
}
