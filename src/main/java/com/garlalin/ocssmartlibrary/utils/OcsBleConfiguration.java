/*
 * Describes how a lock is recognised during a scan and how its GATT characteristics bind to
 * feature classes. isValidOCSDeviceNode screens discovered nodes by their advertised board type
 * and name. getCharacteristicMapping tells the BLE layer which Feature class handles each
 * characteristic: the transmit and receive channels and the two password halves.
 */
package com.garlalin.ocssmartlibrary.utils;

import com.garlalin.ocssmartlibrary.ble.BlueSTSDK.Feature;
import com.garlalin.ocssmartlibrary.ble.BlueSTSDK.Features.FeatureReadPassHigh;
import com.garlalin.ocssmartlibrary.ble.BlueSTSDK.Features.FeatureReadPassLow;
import com.garlalin.ocssmartlibrary.ble.BlueSTSDK.Features.FeatureRx;
import com.garlalin.ocssmartlibrary.ble.BlueSTSDK.Node;
import com.garlalin.ocssmartlibrary.ble.BlueSTSDK.Utils.advertise.BlueSTSDKAdvertiseFilter;
import com.garlalin.ocssmartlibrary.ocsSmartManager.LockSendCommu;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The GATT layout of a lock: its service and the characteristic behind each feature.
 */
public class OcsBleConfiguration {
    public static final UUID OCS_SERVICE = UUID.fromString("0000fe40-cc7a-482a-984a-7f2ed5b3e58f");
    public static final UUID CHAR_TX = UUID.fromString("0000fe41-8e22-4541-9d4c-21edae82ed19");
    public static final UUID CHAR_RX = UUID.fromString("0000fe42-8e22-4541-9d4c-21edae82ed19");
    public static final UUID CHAR_PASS_HIGH = UUID.fromString("0000fe43-8e22-4541-9d4c-21edae82ed19");
    public static final UUID CHAR_PASS_LOW = UUID.fromString("0000fe44-8e22-4541-9d4c-21edae82ed19");

    /**
     * A lock running its user application.
     */
    public static boolean isValidOCSDeviceNode(Node node) {
        // The checks short-circuit, so the advertise info is fetched only once the node is known
        // to be non-null; calling DEVICE_NAME.equals makes a null advertised name fail the check
        // instead of throwing.
        return node != null && node.getAdvertiseInfo() != null
                && node.getAdvertiseInfo().getBoardType() == Node.Type.USER_APP
                && BlueSTSDKAdvertiseFilter.DEVICE_NAME.equals(node.getAdvertiseInfo().getName());
    }

    public static Map<UUID, List<Class<? extends Feature>>> getCharacteristicMapping() {
        // Builds a new mutable map on each call, so a caller may change it without affecting
        // others; each value is an immutable list holding exactly one class.
        Map<UUID, List<Class<? extends Feature>>> mapping = new HashMap<>();
        mapping.put(CHAR_TX, Collections.singletonList(LockSendCommu.class));
        mapping.put(CHAR_RX, Collections.singletonList(FeatureRx.class));
        mapping.put(CHAR_PASS_HIGH, Collections.singletonList(FeatureReadPassHigh.class));
        mapping.put(CHAR_PASS_LOW, Collections.singletonList(FeatureReadPassLow.class));
        return mapping;
    }
}
