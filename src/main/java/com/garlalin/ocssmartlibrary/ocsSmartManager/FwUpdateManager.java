/*
 * Runs a firmware update of a BLE node from start to finish. connectAndUpdateFirmware checks the
 * chosen app and stack images through FwUpdateUtils and FwUpdateValidation: file names, parsed
 * versions against the node's advertised version, stack anti-rollback and the trailing magic key.
 * If every check passes, it clears the shared Manager's listeners and discovery and hands the node
 * to FwUpConexManager. Results come back as strings through update(), which either reports to the
 * ProcessCallback or, on FW_UPDATE_VALIDATE, starts a rescan that checks the node's new versions.
 * setContext must run before getFwUpManInstance, because the constructor builds the connection
 * manager from the static context.
 */
package com.garlalin.ocssmartlibrary.ocsSmartManager;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import com.garlalin.ocssmartlibrary.OcsSmartManager;
import com.garlalin.ocssmartlibrary.ble.BlueSTSDK.Manager;
import com.garlalin.ocssmartlibrary.ble.BlueSTSDK.Node;
import com.garlalin.ocssmartlibrary.ble.BlueSTSDK.Utils.advertise.BlueSTSDKAdvertiseFilter;
import com.garlalin.ocssmartlibrary.callbacks.ProcessCallback;

import java.util.Observable;
import java.util.Observer;

public class FwUpdateManager  implements Observer {

    private static FwUpdateManager instance;
    private static FwUpConexManager connectionManager;

    private static FwUpdateValidation validation;

    /**
     * Static flag, so isUpdating reflects the last change made through any instance. It is cleared
     * on every failed check, on finish, and on success or error results. The FW_UPDATE_VALIDATE
     * branch leaves it set.
     */
    private static boolean updating = false;

    private static Context appContext;
    /**
     * Replaced on each call to connectAndUpdateFirmware and used by update() to report the final
     * result.
     */
    private ProcessCallback callback;

    /**
     * Node kept so that update() can pass it to the post-update integrity check.
     */
    private Node node;

    /**
     * Result strings compared with the Observable argument in update(). The exact text, including
     * the leading space, must match what the notifier sends.
     */
    public static String FW_UPDATE_SUCESS = " FW_UPDATE_SUCESS";
    public static String FW_UPDATE_VALIDATE = " FW_UPDATE_VALIDATE";

    /**
     * Timeout in milliseconds passed to connectToOta, that is 90 seconds.
     */
    private int connectTimeoutMs = 90000;


    /**
     * Reached only through getFwUpManInstance. Stores the context statically and builds the
     * connection manager and validator that all later calls share.
     */
    private FwUpdateManager(Context context) {
        appContext = context;
        connectionManager = new FwUpConexManager(appContext);
        validation = new FwUpdateValidation();
    }

    private void setUpdating(boolean updating) {
        this.updating = updating;
    }

    /**
     * Returns the DISPLAY_NAME column for a content URI and otherwise falls back to the last
     * segment of uri.getPath(). For example, a file URI ending in /fw/BLE_App-030102.bin yields
     * BLE_App-030102.bin. It uses the static appContext. Any exception, including one from a null
     * uri, is printed and null is returned.
     */
    public static String getFileName(Uri uri) {
        String result = null;
        try {
            if (uri.getScheme().equals("content")) {
                Cursor cursor = appContext.getContentResolver().query(uri, null, null, null, null);
                try {
                    if (cursor != null && cursor.moveToFirst()) {
                        // If the column is missing, the exception skips the path fallback below,
                        // so null is returned.
                        int index = cursor.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME);
                        result = cursor.getString(index);
                    }
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }

                }
            }
            // Also taken for non-content schemes and when the query returned no row.
            if (result == null) {
                result = uri.getPath();
                int cut = result.lastIndexOf('/');
                if (cut != -1) {
                    result = result.substring(cut + 1);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public static FwUpdateManager getFwUpManInstance() {
        if (instance == null) {
            instance = new FwUpdateManager(appContext);
        }
        return instance;
    }

    public static void setContext(Context appContext) {
        FwUpdateManager.appContext = appContext;
    }

    /**
     * Checks run in a fixed order, and the first failure clears updating and goes to
     * callback.onError. Only when all checks pass does the OTA connection start, with the outcome
     * arriving later through update(). A null callback or node throws before any state changes. At
     * least one of the two URIs must be non-null.
     */
    public void connectAndUpdateFirmware(Uri appFilesPath, Uri stackFilesPath, Node node, ProcessCallback callback) {
        String appFilesName = "";
        String stackFilesName = "";

        if (callback == null || node == null) {
            throw new IllegalArgumentException("Callbacks and node cannot be null");
        } else if ((appFilesPath == null && stackFilesPath == null)) {
            callback.onError(OcsSmartManager.OcsSmartManagerError.FW_PATH);
            return;
        }

        setUpdating(true);
        this.callback = callback;
        this.node = node;

        // Must come before the checks below, because FwUpdateUtils reads these static URIs to
        // decide which images are present.
        FwUpdateUtils.setFwFiles(appFilesPath, stackFilesPath);

        // On API 30 and above the names come from the content resolver. Below that, FwUpdateUtils
        // ignores these empty strings and uses the stored URIs' last path segments.
        if (android.os.Build.VERSION.SDK_INT >= 30) {
            appFilesName = getFileName(appFilesPath);
            stackFilesName = getFileName(stackFilesPath);
        }
        if (!FwUpdateUtils.checkFwFiles(appFilesName, stackFilesName)) {
            // ProcessCallback for wrong file path.
            setUpdating(false);
            callback.onError(OcsSmartManager.OcsSmartManagerError.FW_PATH);
            return;
        }

        // Fills FwUpdateUtils.FirmwareVersionInfo, which the version checks below and the later
        // validation read.
        if (!FwUpdateUtils.getFwFileVersion(appFilesName, stackFilesName)) {
            // ProcessCallback for file name format error.
            setUpdating(false);
            this.callback.onError(OcsSmartManager.OcsSmartManagerError.FW_FILES_FORMAT);
            return;
        }

        // Applies only when an app image is supplied and the node is not advertising the OTA name.
        // If the node's app major equals requiredMajorVersion, the image major must be at least
        // that value; otherwise the two majors must be equal. For example, node 3 with image 4
        // passes, and node 2 with image 3 fails.
        if (!this.node.getAdvertiseInfo().getName().equals(BlueSTSDKAdvertiseFilter.DEVICE_NAME_OTA) && FwUpdateUtils.hasFwApp()) {
            if (this.node.getAdvertiseInfo().getFwAppVersion()[0] == requiredMajorVersion) {
                if (FwUpdateUtils.FirmwareVersionInfo.getSharedInstance().appVersion[0] < requiredMajorVersion) {
                    // ProcessCallback for firmware version mismatch.
                    setUpdating(false);
                    this.callback.onError(OcsSmartManager.OcsSmartManagerError.HW_VERSION_ERROR);
                    return;
                }
            } else {

                if(FwUpdateUtils.FirmwareVersionInfo.getSharedInstance().appVersion[0] != this.node.getAdvertiseInfo().getFwAppVersion()[0])
                    {
                        // ProcessCallback for firmware version mismatch.
                        setUpdating(false);
                        this.callback.onError(OcsSmartManager.OcsSmartManagerError.HW_VERSION_ERROR);

                        return;
                    }
            }
        }
        // Fails when the node advertises a higher stack version than the stack image's.
        if (!validation.checkStackWirelessFileAntirollBack(node)) {
            setUpdating(false);
            this.callback.onError(OcsSmartManager.OcsSmartManagerError.FW_ANTI_ROLLBACK);
            return;
        }

        // Only the app image's magic key is checked, so a stack-only update skips this step.
        if(appFilesPath != null){
            if (!FwUpdateUtils.readMagicKey(appFilesPath, appContext)) {
                setUpdating(false);
                this.callback.onError(OcsSmartManager.OcsSmartManagerError.FW_MAGIC_KEY);
                return;
            }
        }

        Manager.getSharedInstance().removeExistingListeners();
        Manager.getSharedInstance().resetDiscovery();
        // Resets progress so that getUpdatePercent starts fresh for this connection.
        connectionManager.resetUpdatePercentStatus();
        connectionManager.connectToOta(this.node, connectTimeoutMs);
    }

    /**
     * Disconnects and clears the flag without notifying the callback.
     */
    public void finishCurrentFwUpdate() {
        connectionManager.disconnect();
        setUpdating(false);
    }

    public int getUpdatePercent() {
        return connectionManager.getProcessPercent();
    }

    public boolean isUpdating() {
        return updating;
    }

    /**
     * On success or error: clears the flag, disconnects, drops the FwServiceControl observers and
     * notifies the callback. On FW_UPDATE_VALIDATE it only disconnects and starts
     * FwUpdateValidation's rescan, which reports through FwServiceControl.onUpdateResult with the
     * same success or error strings. Other values and null are ignored.
     */
    @Override
    public void update(Observable o, Object arg) {
        if (arg != null) {
            if (arg.equals(FwUpdateManager.FW_UPDATE_SUCESS)) {
                setUpdating(false);
                connectionManager.disconnect();
                FwServiceControl.getSharedInstance().removeObservers();
                callback.onSuccess(FwUpdateManager.FW_UPDATE_SUCESS);
            } else if (arg.equals("FW_UPDATE_ERROR")) {
                setUpdating(false);
                connectionManager.disconnect();
                FwServiceControl.getSharedInstance().removeObservers();
                callback.onError(OcsSmartManager.OcsSmartManagerError.FW_UPDATE);
            } else if (arg.equals(FwUpdateManager.FW_UPDATE_VALIDATE)) {
                // Disconnect update DFU method
                connectionManager.disconnect();

                // Start autodiscovery and check versions

                validation.checkFwIntegrity(node);
            }
        }
    }

    public static Integer MIN_REQUIERED_FOR_FW_UPD_SCAN = 3;
    /**
     * Compared with byte 0 of the node's and the image's app version in connectAndUpdateFirmware.
     */
    private byte requiredMajorVersion = 0x03;
}
