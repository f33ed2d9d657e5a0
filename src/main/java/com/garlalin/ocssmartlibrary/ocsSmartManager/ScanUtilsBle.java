package com.garlalin.ocssmartlibrary.ocsSmartManager;

import android.content.Context;
import android.location.LocationManager;
import android.os.SystemClock;

import com.garlalin.ocssmartlibrary.OcsLock;
import com.garlalin.ocssmartlibrary.OcsSmartManager;
import com.garlalin.ocssmartlibrary.ble.BlueSTSDK.Manager;
import com.garlalin.ocssmartlibrary.ble.BlueSTSDK.Node;
import com.garlalin.ocssmartlibrary.ble.BlueSTSDK.Utils.advertise.AdvertiseFilter;
import com.garlalin.ocssmartlibrary.callbacks.ScanCallback;
import com.garlalin.ocssmartlibrary.datamodel.Parser;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * ScanUtils: Class management for the bluetooth scan.
 */
public class ScanUtilsBle {

    /**
     * Overwritten by every startScan with its timeout in milliseconds.
     */
    private static int scanTimeoutMs = 10000;


    private String cadeado;

    private Context context = null;

    private Parser parser;


    /**
     * Rate-limit state is static, so every instance shares the same budget of 5 scans per 30
     * seconds.
     */
    private static Integer scanCount = 0;
    private static long currentTime;

    private static long aggressiveWindowStart;
    private static int aggressiveWindowMs = 30000; //30segundos

    private static int maxScansPerWindow = 5;  // 5 escaneados na janela de 30s


    private static int initialScanCount = 0;

    private static boolean windowStarted;
    private static boolean scanning = false;
    private static long lastPurgeTime = 0;

    /**
     * Values are elapsedRealtime stamps of allowed scans; purgeOldEvents renumbers the keys
     * 0..n-1.
     */
    private static Map<Integer, Long> scanTimestamps = new HashMap<>();


    private ScanCallback callback;

    private Manager manager;

    private OcsSmartManager.ScanType scanType;


    public ScanUtilsBle(Context context, Parser parser) {
        this.context = context;
        this.parser = parser;
    }

    private static Integer purgeOldEvents() {

        if (scanTimestamps == null) {
            return 0;
        } else if (scanTimestamps.size() == 0) {
            return 0;
        } else {
            // Works on a copy so entries can be removed while iterating the original's values.
            Map<Integer, Long> newMap = new HashMap<>(scanTimestamps);
            try {
                for (Long ts : scanTimestamps.values()) {
                    if ((currentTime - ts) >= aggressiveWindowMs) {
                        // Removes the first key holding this stamp; equal stamps each get their
                        // own pass through the loop, so all of them go.
                        Integer key = findKeyByValue(newMap, ts);
                        if (key != null) {
                            newMap.remove(key);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                return 0;
            }

            // Renumbering keeps the keys dense, so the next put at scanCount never overwrites a
            // kept stamp.
            scanTimestamps.clear();
            Integer count = 0;
            for (Long value : newMap.values()) {
                scanTimestamps.put(count, value);
                count++;
            }

            return scanTimestamps.size();
        }
    }

    /**
     * Linear search returning the first key whose value is equal by equals, or null when none
     * matches.
     */
    private static <K, V> K findKeyByValue(Map<K, V> map, V value) {

        K result = null;

        Iterator<Map.Entry<K, V>> iterator = map.entrySet().iterator();

        while (iterator.hasNext()) {
            Map.Entry<K, V> entry = iterator.next();
            if (entry.getValue().equals(value)) {
                result = entry.getKey();
                break;
            }
        }
        return result;
    }


    private void setScanning(boolean s) {
        scanning = s;
    }

    /**
     * checkAgressiveScan() return true if not permited. false if is allowed to scan.
     *
     * @return helper method, that apply the rule of 5 scans per 30 seconds.
     */
    public static boolean checkAgressiveScan() {
        // elapsedRealtime keeps counting in deep sleep and ignores wall-clock changes.
        currentTime = SystemClock.elapsedRealtime();

        //inicializar a janela de tempo.
        if (windowStarted == false) {
            windowStarted = true;
            aggressiveWindowStart = currentTime;
        }

        // The attempt is recorded before purging so the count includes it.
        scanTimestamps.put(scanCount, currentTime);

        scanCount = purgeOldEvents();

        //verificar se está dentro da janela de tempo de 30s
        if ((currentTime - aggressiveWindowStart) <= aggressiveWindowMs) {

            // Example: with five scans in the last 30 s, a sixth attempt makes the count 6, is
            // refused and has its stamp removed.
            if (scanCount > maxScansPerWindow) {
                //remove o evento atual, pois o scan não será feito.
                Integer key = findKeyByValue(scanTimestamps, currentTime);
                if (key != null) {
                    scanTimestamps.remove(key);
                }

                return true;
            }
        } else { // fora da janela, resetar a janela.
            long deltaFromPurge = currentTime - lastPurgeTime; //verificar se não ocorreu multiplos scans

            // The window restarts on every check made after it expires; history is cleared only if
            // the last allowed check was also 30 s or more ago.
            aggressiveWindowStart = currentTime;
            if (deltaFromPurge >= aggressiveWindowMs) {
                scanCount = initialScanCount;
                //reinicia a estrutura dos eventos.
                scanTimestamps.clear();
                scanTimestamps.put(scanCount, currentTime);
            }
        }

        // Only allowed attempts update this, because refused ones return above.
        lastPurgeTime = currentTime;

        return false;
    }


    /**
     * @return Integer with the number of scans in the last 30 seconds.
     */
    public static Integer getLastEventsCount() {
        currentTime = SystemClock.elapsedRealtime();
        purgeOldEvents();

        return scanTimestamps != null ? scanTimestamps.size() : 0;
    }

    /**
     * Helper method, to increment the number of scans performed.
     */
    public static void incrementScanCount() {
        // checkAgressiveScan overwrites scanCount with the purged count, so this only moves the
        // key for the next stamp past the existing ones.
        scanCount++;
    }


    /**
     * callbacks definitions for the Manager implemented on: 'starScan' method.
     */
    private Manager.ManagerListener managerListener = new Manager.ManagerListener() {
        @Override
        public void onDiscoveryChange(Manager m, boolean enable) {
            // When discovery ends, by timeout or by a stop, it is reset and completion is
            // reported.
            if (!enable) {
                m.resetDiscovery();
                callback.onCompletion();
                setScanning(false);
            }
        }

        @Override
        public void onNodeDiscovered(Manager m, Node node) {

            // Nodes that do not map to an OcsLock are ignored.
            OcsLock ocsLock = OcsLock.getOcsLockFromNode(node);

            if (ocsLock != null) {

                switch (scanType) {
                    // USER results need a USER_APP board, a nonzero lock number and access granted
                    // for cadeado.
                    case USER:
                        if (node.getAdvertiseInfo().getBoardType() == Node.Type.USER_APP) {
                            if (ocsLock.getLockNumber() != 0) {
                                if (parser.hasAccessToOcsLock(cadeado, ocsLock)) {
                                    callback.onSearchResult(ocsLock);
                                }
                            }
                        }
                        break;
                    case MAINTENANCE:
                        callback.onSearchResult(ocsLock);
                        break;
                    case CONFIGURE_OCS:
                        if (node.getAdvertiseInfo().getConfigMode() == 1) {
                            callback.onSearchResult(ocsLock);
                        }
                        break;
                    // Locks in OTA mode or in config mode 1 are both offered for firmware update.
                    case FW_UPDATE:
                        if (node.getAdvertiseInfo().getBoardType() == Node.Type.OTA) {
                            callback.onSearchResult(ocsLock);
                        } else if (node.getAdvertiseInfo().getConfigMode() == 1) {
                            callback.onSearchResult(ocsLock);
                        }
                        break;
                }
            }
        }
    };


    protected List<AdvertiseFilter> buildAdvertiseFilter() {
        return Manager.buildDefaultAdvertiseList();
    }


    public boolean checkAcessLocation() {
        boolean s = false;
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        try {
            // Only the GPS provider is checked; any exception counts as disabled.
            s = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return s;
    }


    // Clear the current list of discovered nodes when Discovery is started
    public void clearNodeList() {
        if (manager != null) {
            manager.removeNodes();
        }
    }

    /**
     * This method checks, if the library is discovering tag's.
     *
     * @return true if the  library is Scanning, or false.
     */
    public boolean isScanning() {
        return scanning;
    }


    /**
     * Function that restarts the scan. This method should not be called to many times.
     *
     * @return true if the scan was restarted, false otherwise.
     */
    public boolean reStartScan() {

        Manager m = this.manager;

        //SDK not initialized yet.
        if (m == null) {
            return false;
        }

        // Unlike startScan, a disabled location only returns false and does not call onError.
        if (!checkAcessLocation()) {
            return false;
        }

        // A scan allowed here is counted even if restartScanning fails below.
        if (checkAgressiveScan()) {
            callback.onError(OcsSmartManager.OcsSmartManagerError.AGGRESSIVE_SCAN);
            return false;
        }

        m.addListener(managerListener);

        if (!m.restartScanning()) {
            return false;
        }

        setScanning(true);
        incrementScanCount();
        return true;
    }

    /**
     * Start the scan.
     *
     * @param pKeyLock : String used to check the access to each discovered lock.
     * @param timeout  : int that represent the time, in seconds, that the scan should be performed.
     * @param callback : ScanCallback with results: Completion, Error and the Tag Discovered.
     * @param filterIn : filter mode passed to the manager's discovery.
     */
    public void startScan(String pKeyLock, int timeout, ScanCallback callback, int filterIn, OcsSmartManager.ScanType scanType) {
        if (callback == null || scanType == null) {
            throw new IllegalArgumentException("Callbacks cannot be null");
        }
        this.callback = callback;
        this.cadeado = pKeyLock;

        this.scanType = scanType;

        // Location is checked first, so a refused start does not use up the scan budget.
        if (!checkAcessLocation()) {
            this.callback.onError(OcsSmartManager.OcsSmartManagerError.BLUETOOTH_OR_LOCATION_DISABLED);
            return;
        }

        if (checkAgressiveScan()) {
            this.callback.onError(OcsSmartManager.OcsSmartManagerError.AGGRESSIVE_SCAN);
            return;
        }

        this.manager = Manager.getSharedInstance();
        manager.addListener(managerListener);
        //Convert de scanTimeout to milliseconds.
        scanTimeoutMs = (timeout * 1000);

        clearNodeList();

        // Start Scanner
        if (!manager.startDiscovery(scanTimeoutMs, buildAdvertiseFilter(), filterIn)) {
            // Removes the listener added above before the failure is reported.
            this.stopScan();
            this.callback.onError(OcsSmartManager.OcsSmartManagerError.BLUETOOTH_OR_LOCATION_DISABLED);
            return;
        }

        setScanning(true);
        incrementScanCount();
    }

    /**
     * Stop BLE Scanner
     */
    public void stopScan() {
        if (manager != null) {
            manager.removeListener(managerListener);
            // Abort Scan
            manager.resetDiscovery();
        }
        // Cleared even when no manager exists.
        setScanning(false);
    }
}
