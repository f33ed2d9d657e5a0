/*
 * Read-only view of the fields that an AdvertiseFilter decodes from advertising data. The
 * byte-array getters hand back raw version and lock-number bytes.
 */
package com.garlalin.ocssmartlibrary.ble.BlueSTSDK.Utils.advertise;

import com.garlalin.ocssmartlibrary.ble.BlueSTSDK.Node;

/**
 * What a node's advertisement tells about it.
 */
public interface BleAdvertiseInfo {
    String getName();

    Node.Type getBoardType();

    byte getTxPower();

    byte[] getWStackVersion();

    byte[] getFwAppVersion();

    byte[] getLockNum();

    byte getLockGroup();

    byte getLockStatus();

    byte getBatLevel();

    byte getConfigMode();
}
