/*
 * Single entry point of the SDK, holding a BLE scanner, a connect-and-send connector and a
 * firmware update manager built from one Context. Each public operation checks runtime permissions
 * and, where relevant, the admin flag and the busy state of all three helpers. Failures are
 * reported through the caller's callback onError rather than by exceptions, and otherwise the call
 * is delegated. Scans, connections and firmware updates exclude each other: a scan is refused
 * while any of them is active, and a connection or update is refused while connecting or updating.
 */
package com.garlalin.ocssmartlibrary;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.BLUETOOTH_CONNECT;
import static android.Manifest.permission.BLUETOOTH_SCAN;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.content.ContextCompat;

import com.garlalin.ocssmartlibrary.ble.BlueSTSDK.Node;
import com.garlalin.ocssmartlibrary.ble.BlueSTSDK.Utils.BtAdapterNotFound;
import com.garlalin.ocssmartlibrary.ble.BlueSTSDK.Utils.advertise.BlueSTSDKAdvertiseInfo;
import com.garlalin.ocssmartlibrary.callbacks.ProcessCallback;
import com.garlalin.ocssmartlibrary.callbacks.ScanCallback;
import com.garlalin.ocssmartlibrary.datamodel.Parser;
import com.garlalin.ocssmartlibrary.license.License;
import com.garlalin.ocssmartlibrary.ocsSmartManager.ConnecSend;
import com.garlalin.ocssmartlibrary.ocsSmartManager.FwUpdateManager;
import com.garlalin.ocssmartlibrary.ocsSmartManager.ScanUtilsBle;

/**
 * Manager of the SDK
 */
public class OcsSmartManager
{
    private final boolean sdkEnabled = true;

    private ConnecSend connector;
    private Context context;
    /**
     * Minimum RSSI passed to the scanner when the caller gives none.
     */
    private final int defaultRssi = -120;
    /**
     * Frame compared case-insensitively in connectAndSend; a frame equal to it is sent unchanged,
     * without the date-time command.
     */
    private final String defaultFrame = "0102030405060708090A0B0C0D0E0F";
    /**
     * Set to true in the constructor and never changed in this class, so the admin-privilege
     * checks below always pass.
     */
    private boolean hasAdminPrivileges;
    private ScanUtilsBle scanner;
    private FwUpdateManager fwUpdateManager;

    /**
     * Error codes delivered to ScanCallback or ProcessCallback onError instead of being thrown.
     */
    public enum OcsSmartManagerError
    {
        AGGRESSIVE_SCAN,
        BLUETOOTH_OR_LOCATION_DISABLED,
        ALREADY_SCANNING,
        ALREADY_CONNECTING_OR_UPDATING,
        SEND_NACK,
        RECONNECT_ERROR,
        ADMIN_PRIVILEGES_NEEDED,
        FW_UPDATE,
        FW_FILES_FORMAT,
        FW_PATH,
        FW_MAGIC_KEY,
        FW_ANTI_ROLLBACK,
        HW_VERSION_ERROR,
        PERMISSIONS_DENIED,
    }

    /**
     * Passed through to the scanner unchanged; license scans always use USER, while maintenance
     * scans take the caller's type.
     */
    public enum ScanType
    {
        USER,
        MAINTENANCE,
        CONFIGURE_OCS,
        FW_UPDATE
    }

    /**
     * Creates a OCS Smart Library SDK object.
     *
     * @throws IllegalArgumentException if Context is null
     * @throws BtAdapterNotFound if the Bluetooth Adapter not exist in this phone
     */
    public OcsSmartManager(Context pContext) throws IllegalArgumentException, BtAdapterNotFound
    {
        // A null context is rejected before any helper is built, because the scanner, connector
        // and firmware manager all need it.
        if ( pContext == null )
            throw new IllegalArgumentException("Context in OcsBleManager cannot be null");
        else
            {
            context = pContext;
            scanner = new ScanUtilsBle(context, Parser.getParser());
            connector = new ConnecSend(context);
            // The firmware update manager is given the context through a static setter before its
            // instance is fetched, rather than through a constructor.
            FwUpdateManager.setContext(context);
            hasAdminPrivileges = true;
            fwUpdateManager = FwUpdateManager.getFwUpManInstance();
        }
    }

    /**
     * PRIVATE Start the scan process
     * @param pScanFrame hex string containing the frame
     * @param pScanTimeSeconds time to scan in seconds
     * @param pRssi minimum RSSI accepted for the scanned OcsLocks
     * @throws IllegalArgumentException
     */

    private void startScanInternal(String pScanFrame, int pScanTimeSeconds, ScanCallback pScanCallback, int pRssi, ScanType pScanType) throws IllegalArgumentException
    {
        // Any active scan, connection or update is reported as ALREADY_SCANNING, even when the
        // busy helper is the connector or the update manager.
        if ( (scanner.isScanning()) || (fwUpdateManager.isUpdating()) || (connector.isConnecting()) )
        {
            if ( pScanCallback != null )
                pScanCallback.onError(OcsSmartManagerError.ALREADY_SCANNING);
        }
        else
        {
            // Permissions are checked again here even though every public caller has already
            // checked them; on this path a null callback is tolerated.
            if (!hasRequiredPermissions()) {
                if ( pScanCallback != null )
                    pScanCallback.onError(OcsSmartManagerError.PERMISSIONS_DENIED);
                return;
            }

            scanner.startScan(pScanFrame, pScanTimeSeconds, pScanCallback, pRssi, pScanType);
        }
    }

    private boolean hasRequiredPermissions() {
        String[] permissions;
        // On Android 12 and later both location permissions plus BLUETOOTH_SCAN and
        // BLUETOOTH_CONNECT are required; on earlier versions only fine location is required.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            permissions = new String[]{ACCESS_COARSE_LOCATION , ACCESS_FINE_LOCATION, BLUETOOTH_SCAN, BLUETOOTH_CONNECT };
        } else {
            permissions = new String[]{ACCESS_FINE_LOCATION};
        }

        for (String permission: permissions) {
            // Returns false at the first permission that is not granted, so all of them must be
            // granted for true.
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }
    /******************************************************************************/
    /**************************** PUBLIC FUNCTIONS ********************************/
    /******************************************************************************/


    /**
     * Stops all on going process like connecting, sending firmware/configuration or scanning
     */
    public void cancelAllProcesses()
    {
        // Without permissions the method returns silently and nothing is stopped.
        if (!hasRequiredPermissions()) {
            return;
        }
        // The scan is stopped unconditionally, while the connection and firmware update are
        // finished only if they are active.
        scanner.stopScan();
        if ( connector.isConnecting() )
            connector.finishCurrentConnection();
        if ( fwUpdateManager.isUpdating() )
            fwUpdateManager.finishCurrentFwUpdate();
    }

    /**
     * Clear the list of ocslocks detected in the last scan
     */
    public void clearScanDetectedDevicesList()
    {
        if (!hasRequiredPermissions()) {
            return;
        }
        scanner.clearNodeList();
    }

    /**
     * Connect to the selected device referenced by "pOcSLock" and sends pFrame, waiting at most pConnectTimeoutSeconds for the connection and pResponseTimeoutSeconds for the reply
     * @param pOcsLock The selected OcsLock
     * @param pConnectTimeoutSeconds time to connect in seconds, at least 3
     * @param pResponseTimeoutSeconds time to wait for the reply in seconds
     * @param pFrame hex string frame.
     * @param pProcessCallback callback that is going to manage the information and errors.
     * @throws IllegalArgumentException
     */
    public void connectAndSend(OcsLock pOcsLock, int pConnectTimeoutSeconds, int pResponseTimeoutSeconds, String pFrame, ProcessCallback pProcessCallback) throws IllegalArgumentException
    {
        // A running scan does not block a connection here; only an active connection or firmware
        // update does.
        if ( (connector.isConnecting()) || (fwUpdateManager.isUpdating()) )
        {
            if ( pProcessCallback != null )
                pProcessCallback.onError(OcsSmartManagerError.ALREADY_CONNECTING_OR_UPDATING);

        }
        else
            {
            if (!hasRequiredPermissions()) {
                // On this path the callback must not be null, unlike the busy path above.
                pProcessCallback.onError(OcsSmartManagerError.PERMISSIONS_DENIED);
                return;
            }

            String usedFrame = pFrame;

            // pFrame must not be null. Any frame other than defaultFrame gets the parser's
            // date-time command added before it is sent.
            if ( !pFrame.equalsIgnoreCase(defaultFrame) )
                usedFrame = Parser.getParser().addDateTimeCommandToFrame(pFrame);

            connector.ConnectAndSend(pOcsLock.getNode(), pConnectTimeoutSeconds, pResponseTimeoutSeconds, usedFrame, pProcessCallback);
        }
    }

    /**
     * Connect and update the firmware of a lock
     * @param pUriElfApp resource path to locate the APP ELF file
     * @param pUriElfKeys resource path to locate the KEY ELF file
     * @param pOcsLock lock to use.
     * @param pProcessCallback to obtain all the progress data
     * @throws IllegalArgumentException in case something fails.
     */
    public void connectAndUpdateFirmware(Uri pUriElfApp, Uri pUriElfKeys, OcsLock pOcsLock, ProcessCallback pProcessCallback) throws IllegalArgumentException
    {
        // The order of checks is admin flag, permissions, busy state, and finally the
        // aggressive-scan count of the last scan.
        if ( hasAdminPrivileges )
        {
            if (!hasRequiredPermissions()) {
                pProcessCallback.onError(OcsSmartManagerError.PERMISSIONS_DENIED);
                return;
            }

            if ( (fwUpdateManager.isUpdating()) || (connector.isConnecting()) )
            {
                if ( pProcessCallback != null )
                    pProcessCallback.onError(OcsSmartManagerError.ALREADY_CONNECTING_OR_UPDATING);

            }else
            {
                // The update starts only when the last scan's event count is at most
                // MIN_REQUIERED_FOR_FW_UPD_SCAN; a higher count reports AGGRESSIVE_SCAN.
                if ( ScanUtilsBle.getLastEventsCount() <= FwUpdateManager.MIN_REQUIERED_FOR_FW_UPD_SCAN )
                    fwUpdateManager.connectAndUpdateFirmware(pUriElfApp, pUriElfKeys, pOcsLock.getNode(), pProcessCallback);
                else
                    pProcessCallback.onError(OcsSmartManagerError.AGGRESSIVE_SCAN);
            }
        }
        else
            {
            if ( pProcessCallback != null )
                pProcessCallback.onError(OcsSmartManagerError.ADMIN_PRIVILEGES_NEEDED);
        }
    }

    /**
     * Gets the aggressive count of the last scan result in the ocslocks detected.
     */
    public int getScanAgressiveCount()
    {
        // Read from a static counter of ScanUtilsBle, so the value reflects the last scan run by
        // the scanner.
        return ScanUtilsBle.getLastEventsCount();
    }


    /**
     * Get The SDK version
     */
    public String getSdkVersion()
    {
        return "1.1.18";
    }

    /**
     * Get the download percent of the firmware process
     */
    public int getUpdatePercent()
    {
        return fwUpdateManager.getUpdatePercent();
    }

    /**
     * Connect to the device specified by "pMacAddress" and sends the pFrame, waiting at most pConnectTimeoutSeconds for the connection and pResponseTimeoutSeconds for the reply
     * @param pMacAddress MAC address of the ocslock to connect
     * @param pConnectTimeoutSeconds time to connect in seconds, at least 3
     * @param pResponseTimeoutSeconds time to wait for the reply in seconds
     * @param pFrame hex string frame.
     * @param pProcessCallback callback that is going to manage the information and errors.
     * @throws IllegalArgumentException
     */
    public void reconnectAndSendToNode(String pMacAddress, int pConnectTimeoutSeconds, int pResponseTimeoutSeconds, String pFrame, ProcessCallback pProcessCallback) throws IllegalArgumentException
    {
            // Builds a lock from a MAC address alone, so no earlier scan is needed.
            if (!hasRequiredPermissions()) {
                pProcessCallback.onError(OcsSmartManagerError.PERMISSIONS_DENIED);
                return;
            }

            // getRemoteDevice throws IllegalArgumentException for a malformed MAC address, and
            // that exception propagates to the caller.
            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            BluetoothDevice bluetoothDevice = bluetoothAdapter.getRemoteDevice(pMacAddress);
            // The node gets an RSSI of 0 and a freshly built advertise info. Whether
            // getOcsLockFromNode can read a lock from it depends on what that empty info yields,
            // and a null result is reported as RECONNECT_ERROR.
            Node vNode = new Node(bluetoothDevice, 0, new BlueSTSDKAdvertiseInfo());
            OcsLock ocsLock = OcsLock.getOcsLockFromNode(vNode);
            // A valid lock goes through connectAndSend, so the busy check, the permission check
            // and the frame handling all still apply.
            if ( ocsLock != null)
                connectAndSend(ocsLock,pConnectTimeoutSeconds,pResponseTimeoutSeconds,pFrame,pProcessCallback);
            else
                pProcessCallback.onError(OcsSmartManagerError.RECONNECT_ERROR);
    }

    /**
     * Restarts the actual scan
     * @return true if restarted correctly
     */
    public boolean restartScan()
    {
        if (!hasRequiredPermissions()) {
            return false;
        }
        // Returns false without permissions; otherwise it returns whatever the scanner reports.
        return scanner.reStartScan();
    }
    /**
     * Start the scan process
     * @param pLicense license containing a valid frame.
     * @param pScanTimeSeconds time to scan in seconds
     * @throws IllegalArgumentException
     */
    public void startScan(License pLicense, int pScanTimeSeconds, ScanCallback pScanCallback) throws IllegalArgumentException
    {
            // This check requires a non-null callback; startScanInternal repeats the check with a
            // null-safe callback.
            if (!hasRequiredPermissions()) {
                pScanCallback.onError(OcsSmartManagerError.PERMISSIONS_DENIED);
                return;
            }

            // Uses the license frame as the scan filter, the default minimum RSSI and the USER
            // scan type.
            startScanInternal(pLicense.getFrame(), pScanTimeSeconds, pScanCallback, defaultRssi, ScanType.USER);
    }

    /**
     * Start the scan process
     * @param pLicense license containing a valid frame.
     * @param pScanTimeSeconds time to scan in seconds
     * @param pRssi the minimum RssI to detect ocslocks.
     * @throws IllegalArgumentException
     */
    public void startScan(License pLicense, int pScanTimeSeconds, ScanCallback pScanCallback, int pRssi) throws IllegalArgumentException
    {
            if (!hasRequiredPermissions()) {
                pScanCallback.onError(OcsSmartManagerError.PERMISSIONS_DENIED);
                return;
            }

            startScanInternal(pLicense.getFrame(), pScanTimeSeconds, pScanCallback, pRssi, ScanType.USER);
    }

    /**
     * Start the scan process
     * @param pScanTimeSeconds time to scan in seconds
     * @param pScanType scan type, if it is to update the firmware or maintain the device
     * @throws IllegalArgumentException
     */
    public void startScanMaintenance(int pScanTimeSeconds, ScanCallback pScanCallback, ScanType pScanType) throws IllegalArgumentException
    {
        if ( hasAdminPrivileges )
        {
            if (!hasRequiredPermissions()) {
                pScanCallback.onError(OcsSmartManagerError.PERMISSIONS_DENIED);
                return;
            }

            // Maintenance scans pass an empty frame and the caller's scan type, with the default
            // minimum RSSI.
            startScanInternal("", pScanTimeSeconds, pScanCallback, defaultRssi, pScanType);
        }
        else
        {
            if ( pScanCallback != null )
                pScanCallback.onError(OcsSmartManagerError.ADMIN_PRIVILEGES_NEEDED);
        }
    }

    /**
     * Start the scan process
     * @param pScanTimeSeconds time to scan in seconds
     * @param pRssi the minimum RssI to detect ocslocks.
     * @param pScanType scan type, if it is to update the firmware or maintain the device
     * @throws IllegalArgumentException
     */
    public void startScanMaintenance(int pScanTimeSeconds, ScanCallback pScanCallback, ScanType pScanType, int pRssi) throws IllegalArgumentException
    {
        if ( hasAdminPrivileges )
        {
            if (!hasRequiredPermissions()) {
                pScanCallback.onError(OcsSmartManagerError.PERMISSIONS_DENIED);
                return;
            }

            // Same as the other maintenance scan, but with the caller's minimum RSSI.
            startScanInternal("", pScanTimeSeconds, pScanCallback, pRssi, pScanType);
        }
        else
        {
            if ( pScanCallback != null )
                pScanCallback.onError(OcsSmartManagerError.ADMIN_PRIVILEGES_NEEDED);
        }
    }

    /**
     * Stops the actual scan
     */
    public void stopScan()
    {
        // Without permissions the method returns silently and the scan keeps running.
        if (!hasRequiredPermissions()) {
            return;
        }
        scanner.stopScan();
    }


}
