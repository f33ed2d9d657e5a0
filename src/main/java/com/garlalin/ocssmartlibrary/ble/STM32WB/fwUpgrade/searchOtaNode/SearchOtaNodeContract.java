/*
 * Pairs the scan controller, which is started with the rebooted lock and can be stopped, with the
 * receiver that is told either the OTA node found or that none appeared.
 */
package com.garlalin.ocssmartlibrary.ble.STM32WB.fwUpgrade.searchOtaNode;

import com.garlalin.ocssmartlibrary.ble.BlueSTSDK.Node;

/**
 * The search for the OTA node of a lock after it reboots to flash.
 */
public interface SearchOtaNodeContract {
    interface Presenter {
        boolean startScan(Node node);

        void stopScan();
    }

    interface ScanPresenter {
        void foundNode(Node node);

        void noNodeFound();
    }
}
