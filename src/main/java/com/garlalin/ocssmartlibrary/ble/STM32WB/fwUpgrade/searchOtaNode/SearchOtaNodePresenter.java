/*
 * Runs one timed discovery through the Manager and matches discovered nodes against the expected
 * OTA address and name. The listener is added before discovery starts and removes itself when a
 * match arrives or discovery ends. Each scan therefore reports at most one result: foundNode or
 * noNodeFound.
 */
package com.garlalin.ocssmartlibrary.ble.STM32WB.fwUpgrade.searchOtaNode;

import com.garlalin.ocssmartlibrary.ble.BlueSTSDK.Manager;
import com.garlalin.ocssmartlibrary.ble.BlueSTSDK.Node;
import com.garlalin.ocssmartlibrary.ble.BlueSTSDK.Utils.advertise.BlueSTSDKAdvertiseFilter;
import com.garlalin.ocssmartlibrary.ble.STM32WB.fwUpgrade.feature.STM32OTASupport;

/**
 * Scans for the OTA node that a lock reboots into and reports it, or that none came.
 */
public class SearchOtaNodePresenter implements SearchOtaNodeContract.Presenter {
    private static final int SEARCH_TIMEOUT_MS = 10000;

    private final SearchOtaNodeContract.ScanPresenter view;
    private final Manager manager;
    /**
     * Expected address of the loader, compared ignoring case because getOtaMacForNode returns
     * upper-case hex.
     */
    private String otaTag;
    /**
     * Set on the first match, so later discoveries and the end of discovery do not report a second
     * time.
     */
    private boolean found;

    private final Manager.ManagerListener listener = new Manager.ManagerListener() {
        @Override
        public void onDiscoveryChange(Manager m, boolean enable) {
            if (!enable) {
                m.removeListener(this);
                if (!found) {
                    view.noNodeFound();
                }
            }
        }

        @Override
        public void onNodeDiscovered(Manager m, Node node) {
            if (!found && node.getTag().equalsIgnoreCase(otaTag)
                    && BlueSTSDKAdvertiseFilter.DEVICE_NAME_OTA.equals(node.getAdvertiseInfo().getName())) {
                found = true;
                m.removeListener(this);
                m.resetDiscovery();
                view.foundNode(node);
            }
        }
    };

    public SearchOtaNodePresenter(SearchOtaNodeContract.ScanPresenter view, Manager manager) {
        this.view = view;
        this.manager = manager;
    }

    @Override
    public boolean startScan(Node node) {
        if (node == null) {
            return false;
        }
        // A node already advertising the OTA name is the loader itself. Otherwise the loader
        // appears at the lock's address with the last byte plus one.
        otaTag = BlueSTSDKAdvertiseFilter.DEVICE_NAME_OTA.equals(node.getAdvertiseInfo().getName())
                ? node.getTag() : STM32OTASupport.getOtaMacForNode(node.getTag());
        found = false;
        manager.removeNodes();
        manager.addListener(listener);
        // When discovery cannot start, the listener is taken off again and the view is never
        // called.
        if (!manager.startDiscovery(SEARCH_TIMEOUT_MS)) {
            manager.removeListener(listener);
            return false;
        }
        return true;
    }

    @Override
    public void stopScan() {
        // The listener is removed before discovery is reset, so a stop requested here is not
        // reported as no node found.
        manager.removeListener(listener);
        manager.resetDiscovery();
    }
}
