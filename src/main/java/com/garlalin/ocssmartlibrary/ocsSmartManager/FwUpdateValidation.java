/*
 * Checks stack anti-rollback before an update, and afterwards confirms the update by rescanning
 * for the node and comparing its advertised versions with those parsed from the image names.
 * checkFwIntegrity starts discovery on the shared Manager with a listener that waits for the node
 * whose tag equals targetTag. The listener reports FW_UPDATE_SUCESS or FW_UPDATE_ERROR to
 * FwServiceControl. On any outcome it removes itself and stops the scan, including when discovery
 * ends without a match. Versions come from FwUpdateUtils.FirmwareVersionInfo, so getFwFileVersion
 * must already have run.
 */
package com.garlalin.ocssmartlibrary.ocsSmartManager;

import com.garlalin.ocssmartlibrary.ble.BlueSTSDK.Manager;
import com.garlalin.ocssmartlibrary.ble.BlueSTSDK.Node;
import com.garlalin.ocssmartlibrary.ble.BlueSTSDK.Utils.advertise.BlueSTSDKAdvertiseFilter;
import com.garlalin.ocssmartlibrary.ble.STM32WB.fwUpgrade.feature.STM32OTASupport;
import com.garlalin.ocssmartlibrary.ble.STM32WB.fwUpgrade.searchOtaNode.SearchOtaNodeContract;

import java.util.Arrays;

public class FwUpdateValidation  implements SearchOtaNodeContract.Presenter {

    private Manager manager;
    private FwServiceControl serviceControl;
    /**
     * Set by startScan. For a node advertising the OTA name it is the value returned by
     * STM32OTASupport.getFinalServiceMacForOtaNode; otherwise it is the node's own tag.
     */
    private String targetTag;

    private Manager.ManagerListener managerListener = new Manager.ManagerListener(){
        @Override
        public void onDiscoveryChange(Manager m, boolean enabled) {
            // Discovery stopping before the target is judged counts as a failed update.
            if (!enabled)
            {
                // Scan stopped before the updated node was found
                manager.removeListener(this);
                stopScan();
                serviceControl.onUpdateResult("FW_UPDATE_ERROR");
            }
        }

        @Override
        public void onNodeDiscovered(Manager m, Node node) {
            if (node == null) return;
            if (node.getAdvertiseInfo() == null) return;
            if (node.getAdvertiseInfo().getName() == null) return;

            // Only the target advertising DEVICE_NAME is judged. Other nodes, including the target
            // still under the OTA name, are ignored and the scan continues.
            if (node.getTag().equals(targetTag)) {
                if (node.getAdvertiseInfo().getName().equals(BlueSTSDKAdvertiseFilter.DEVICE_NAME)) {

                    if (isMatchingFirmware(node))
                    {
                        manager.removeListener(this);
                        stopScan();
                        serviceControl.onUpdateResult(FwUpdateManager.FW_UPDATE_SUCESS);
                    }else {

                            manager.removeListener(this);
                            stopScan();
                            serviceControl.onUpdateResult("FW_UPDATE_ERROR");

                    }


                }
            }
        }
    };

    public FwUpdateValidation() {
        serviceControl = FwServiceControl.getSharedInstance();
        manager = Manager.getSharedInstance();
    }

    /**
     * Compares only the supplied images. When both are present both arrays must match exactly;
     * otherwise only the app or only the stack version is compared. Returns false when no image is
     * set.
     */
    private boolean isMatchingFirmware(Node node) {
        boolean bMatch = false;
        if (node == null) {
            return bMatch;
        }
        if ((FwUpdateUtils.hasFwApp() && FwUpdateUtils.hasFwStack())) {
            if (Arrays.equals(node.getAdvertiseInfo().getWStackVersion(), FwUpdateUtils.FirmwareVersionInfo.getSharedInstance().wirelessVersion) &&
                    Arrays.equals(node.getAdvertiseInfo().getFwAppVersion(), FwUpdateUtils.FirmwareVersionInfo.getSharedInstance().appVersion)) {
                bMatch = true;
            }
        }else if(FwUpdateUtils.hasFwApp())
        {
            //application only
            if ( Arrays.equals(node.getAdvertiseInfo().getFwAppVersion(),FwUpdateUtils.FirmwareVersionInfo.getSharedInstance().appVersion  )) {
                bMatch = true;
            }

        }else if(FwUpdateUtils.hasFwStack())
        {
            //stack only
            if ( Arrays.equals(node.getAdvertiseInfo().getWStackVersion(), FwUpdateUtils.FirmwareVersionInfo.getSharedInstance().wirelessVersion)) {
                bMatch = true;
            }
        }


        return bMatch;
    }

    /**
     * If scanning cannot start, the error is reported at once; otherwise the result comes later
     * from managerListener.
     */
    public void checkFwIntegrity(Node node) {
        if (!startScan(node)) {
            if (serviceControl != null) {
                serviceControl.onUpdateResult("FW_UPDATE_ERROR");
            }
        }
    }

    /**
     * Packs the node's and the image's stack versions with convertToShort and rejects only when
     * the node's value is larger, so equal versions pass. For example, node {1,2,3} = 0x010203
     * against image {1,2,2} = 0x010202 is rejected. Any exception, such as missing advertise info
     * or a short array, makes the result invalid. Always true when there is no stack image.
     */
    public  boolean checkStackWirelessFileAntirollBack(Node node) {

        boolean valid = true;
        if (FwUpdateUtils.hasFwStack()) {
            try {
                int nodeOtaStackVersionVersion = convertToShort(node.getAdvertiseInfo().getWStackVersion());
                int wirelessFirmwareBinaryVersion = convertToShort(FwUpdateUtils.FirmwareVersionInfo.getSharedInstance().wirelessVersion);
                if (nodeOtaStackVersionVersion > wirelessFirmwareBinaryVersion) {
                    valid = false;
                }
            } catch (Exception e) {
                e.printStackTrace();
                valid = false;
            }
        }
        return valid;
    }

    /**
     * Treats byte 0 as most significant across three bytes. For example, {0x01,0x0A,0x05} gives
     * 0x010A05, which is 68101.
     */
    public int convertToShort(byte[] array) {
        int result = (((array[2] & 0xFF) << 0) | ((array[1] & 0xFF) << 8) | ((array[0] & 0xFF) << 16));
        return result;
    }

    /**
     * Returns false without scanning when the node, its advertise info or its name is missing, or
     * no tag is derived. It also returns false when the manager is null, checkAgressiveScan
     * returns true or discovery fails to start. The listener is added before those last two
     * checks.
     */
    @Override
    public boolean startScan(Node node) {
        if (node == null) {
            return false;
        }
        if (node.getAdvertiseInfo() == null) {
            return false;
        }
        if (node.getAdvertiseInfo().getName() == null) {
            return false;
        }
        if (node.getAdvertiseInfo().getName().equals(BlueSTSDKAdvertiseFilter.DEVICE_NAME_OTA)) {
            targetTag = STM32OTASupport.getFinalServiceMacForOtaNode(node);
        }else {
            targetTag = node.getTag();
        }

        if (targetTag == null) {
            return false;
        }

        if (manager != null) {
            manager.removeNodes();
            manager.addListener(managerListener);

            if (ScanUtilsBle.checkAgressiveScan()) {
                return false;
            }
            // The scan count rises only when discovery actually starts.
            if (!manager.startDiscovery(50000)) {
                return false;
            } else {
                //counting scan requests for making sure not exceded if required.
                ScanUtilsBle.incrementScanCount();
            }


            return true;
        }

        return false;
    }


    /**
     * Called by managerListener on every outcome, so no scan keeps running after the result is
     * sent.
     */
    @Override
    public void stopScan() {
        if (manager != null){
            manager.resetDiscovery();
        }
    }



}
