/*
 * Holds the UUIDs of the OTA service and its two characteristics, and maps each characteristic to
 * the Feature class that handles it. It also converts between a lock's address and its OTA
 * loader's address by shifting the last address byte.
 */
package com.garlalin.ocssmartlibrary.ble.STM32WB.fwUpgrade.feature;

import com.garlalin.ocssmartlibrary.ble.BlueSTSDK.Feature;
import com.garlalin.ocssmartlibrary.ble.BlueSTSDK.Node;
import com.garlalin.ocssmartlibrary.ble.STM32WB.fwUpgrade.FwUpgradeService;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * The over-the-air update side of a lock. A lock rebooted to flash comes back as an OTA loader
 * advertising under its own MAC address with the last byte one higher; once updated it returns
 * under the original address.
 */
public class STM32OTASupport {
    public static final UUID OTA_SERVICE = UUID.fromString("0000fe20-cc7a-482a-984a-7f2ed5b3e58f");
    public static final UUID REBOOT_CHARACTERISTIC = UUID.fromString("0000fe11-8e22-4541-9d4c-21edae82ed19");
    public static final UUID UPLOAD_CHARACTERISTIC = UUID.fromString("0000fe22-8e22-4541-9d4c-21edae82ed19");

    /**
     * Builds a fresh map on each call. Each characteristic gets one feature class:
     * RebootOTAModeFeature for the reboot command and UploadFeature for the file.
     */
    public static Map<UUID, List<Class<? extends Feature>>> getOTAFeatures() {
        Map<UUID, List<Class<? extends Feature>>> features = new HashMap<>();
        features.put(REBOOT_CHARACTERISTIC, Collections.singletonList(RebootOTAModeFeature.class));
        features.put(UPLOAD_CHARACTERISTIC, Collections.singletonList(FwUpgradeService.UploadFeature.class));
        return features;
    }

    /** The address of the OTA loader that a lock at this address reboots into. */
    public static String getOtaMacForNode(String mac) {
        return shiftLastByte(mac, 1);
    }

    /** The address the lock returns under once the OTA node has updated it. */
    public static String getFinalServiceMacForOtaNode(Node otaNode) {
        return shiftLastByte(otaNode.getTag(), -1);
    }

    /**
     * Adds delta to the last colon-separated hex byte modulo 256, without carrying into the other
     * bytes. For example, AA:BB:CC:DD:EE:FF plus 1 gives AA:BB:CC:DD:EE:00, and 00 minus 1 gives
     * FF. The result is upper-case hex. An address without a colon gives null, and a last part
     * that is not hex throws NumberFormatException.
     */
    private static String shiftLastByte(String mac, int delta) {
        int split = mac.lastIndexOf(':');
        if (split < 0) {
            return null;
        }
        int last = (Integer.parseInt(mac.substring(split + 1), 16) + delta) & 0xFF;
        return mac.substring(0, split + 1) + String.format(Locale.ROOT, "%02X", last);
    }
}
