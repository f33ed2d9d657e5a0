/*
 * Sends a single three-byte command on the reboot characteristic, after which the lock restarts as
 * the OTA loader that SearchOtaNodePresenter looks for.
 */
package com.garlalin.ocssmartlibrary.ble.STM32WB.fwUpgrade.feature;

import android.os.Handler;
import android.os.Looper;

import com.garlalin.ocssmartlibrary.ble.BlueSTSDK.Feature;
import com.garlalin.ocssmartlibrary.ble.BlueSTSDK.Node;

/**
 * Tells a lock to reboot into its OTA loader, erasing the given flash sectors first.
 */
public class RebootOTAModeFeature extends Feature {
    private static final byte REBOOT_TO_OTA = 0x01;

    public RebootOTAModeFeature(Node node) {
        super("RebootOTAModeFeature", node);
    }

    /**
     * Writes the command (command, first sector, sector count); onDone runs once it is queued.
     */
    public void rebootToFlash(short sectorOffset, short numSectors, Runnable onDone) {
        // Each short is cast to one byte, so values above 255 keep only their low eight bits.
        writeData(new byte[]{REBOOT_TO_OTA, (byte) sectorOffset, (byte) numSectors});
        if (onDone != null) {
            // Posted to the main looper, so onDone runs on the main thread after this method has
            // returned.
            new Handler(Looper.getMainLooper()).post(onDone);
        }
    }
}
