/*
 * Runs time-limited BLE scans and turns accepted advertisements into Node objects. startDiscovery
 * stores the filters, RSSI floor and timeout, starts the scan and posts a timeout that calls
 * resetDiscovery. Every scan result is posted to a main-thread handler, checked against the RSSI
 * floor and the known node tags, then offered to the filters in order until one returns advertise
 * info. Listeners hear true when a scan starts, false when it ends, and each new node once. The
 * nodes list outlives each discovery until removeNodes clears it.
 */
package com.garlalin.ocssmartlibrary.ble.BlueSTSDK;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;

import com.garlalin.ocssmartlibrary.ble.BlueSTSDK.Utils.advertise.AdvertiseFilter;
import com.garlalin.ocssmartlibrary.ble.BlueSTSDK.Utils.advertise.BleAdvertiseInfo;
import com.garlalin.ocssmartlibrary.ble.BlueSTSDK.Utils.advertise.BlueSTSDKAdvertiseFilter;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Scans for nodes with Android's BluetoothLeScanner for a given time, turns each accepted
 * advertisement into a Node through the advertise filters, and tells its listeners when a node is
 * found and when discovery starts and stops. Each node is reported once per discovery.
 */
public class Manager {

    public interface ManagerListener {
        void onDiscoveryChange(Manager m, boolean enable);

        void onNodeDiscovered(Manager m, Node node);
    }

    private static Manager sharedInstance;

    /**
     * Scan results, scan failures and the timeout all run on the main thread through this handler.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<ManagerListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Nodes found so far, kept across discoveries until removeNodes; a tag already listed here
     * stops that device being reported again.
     */
    private final List<Node> nodes = new CopyOnWriteArrayList<>();
    private List<AdvertiseFilter> filters = buildDefaultAdvertiseList();
    /**
     * MIN_VALUE lets every advert through; with -80, a reading of -85 is dropped and one of -75 is
     * kept.
     */
    private int minRssi = Integer.MIN_VALUE;
    private int timeoutMs;
    private BluetoothLeScanner scanner;
    private boolean discovering = false;

    /**
     * A single Runnable instance, so removeCallbacks in stopScanner can cancel exactly the pending
     * timeout.
     */
    private final Runnable stopDiscovery = this::resetDiscovery;

    public static synchronized Manager getSharedInstance() {
        if (sharedInstance == null) {
            sharedInstance = new Manager();
        }
        return sharedInstance;
    }

    public static List<AdvertiseFilter> buildDefaultAdvertiseList() {
        List<AdvertiseFilter> list = new ArrayList<>();
        list.add(new BlueSTSDKAdvertiseFilter());
        return list;
    }

    public void addListener(ManagerListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(ManagerListener listener) {
        listeners.remove(listener);
    }

    public void removeExistingListeners() {
        listeners.clear();
    }

    public void removeNodes() {
        nodes.clear();
    }

    public void addNode(Node node) {
        // Tags are MAC addresses; a node whose tag is already listed is not added, and the first
        // one stays.
        if (findNode(node.getTag()) == null) {
            nodes.add(node);
        }
    }

    private Node findNode(String tag) {
        for (Node node : nodes) {
            if (node.getTag().equals(tag)) {
                return node;
            }
        }
        return null;
    }

    public boolean startDiscovery(int timeoutMs) {
        // Uses the default filter list and accepts every RSSI.
        return startDiscovery(timeoutMs, buildDefaultAdvertiseList(), Integer.MIN_VALUE);
    }

    /**
     * Scans for timeoutMs, keeping the adverts that a filter accepts from nodes at minRssi or
     * stronger. False when Bluetooth is missing or off.
     */
    public boolean startDiscovery(int timeoutMs, List<AdvertiseFilter> filters, int minRssi) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || !adapter.isEnabled() || adapter.getBluetoothLeScanner() == null) {
            return false;
        }
        // A running scan is stopped and its timeout cancelled first; listeners get no false for
        // it, only a second true.
        if (discovering) {
            stopScanner();
        }
        this.filters = filters;
        this.minRssi = minRssi;
        this.timeoutMs = timeoutMs;
        scanner = adapter.getBluetoothLeScanner();
        discovering = true;
        notifyDiscoveryChange(true);
        scanner.startScan(scanCallback);
        // After timeoutMs the stopDiscovery Runnable calls resetDiscovery, which tells listeners
        // false; a timeout of 0 ends the scan on the next handler turn.
        handler.postDelayed(stopDiscovery, timeoutMs);
        return true;
    }

    /** Starts the last discovery again with the same time, filters and RSSI. */
    public boolean restartScanning() {
        // Before any discovery, timeoutMs is 0 and filters is the default list, so this scan ends
        // on the next handler turn.
        resetDiscovery();
        return startDiscovery(timeoutMs, filters, minRssi);
    }

    /** Stops the discovery, if one runs, and tells the listeners. */
    public void resetDiscovery() {
        // Listeners get false only once per discovery, however often this is called.
        if (!discovering) {
            return;
        }
        stopScanner();
        discovering = false;
        notifyDiscoveryChange(false);
    }

    private void stopScanner() {
        // Cancelling the timeout keeps an old delay from stopping a later discovery.
        handler.removeCallbacks(stopDiscovery);
        if (scanner != null) {
            try {
                scanner.stopScan(scanCallback);
            } catch (IllegalStateException e) {
                // Bluetooth went off: the scan has ended already.
            }
        }
    }

    private void notifyDiscoveryChange(boolean enable) {
        for (ManagerListener listener : listeners) {
            listener.onDiscoveryChange(this, enable);
        }
    }

    private void onAdvertise(ScanResult result) {
        ScanRecord record = result.getScanRecord();
        // Results posted before a stop can still run after it; the discovering check drops them.
        if (!discovering || record == null || result.getRssi() < minRssi) {
            return;
        }
        String tag = result.getDevice().getAddress();
        // A known device is skipped before the filters run, so it is never reported twice.
        if (findNode(tag) != null) {
            return;
        }
        // Filters are tried in list order and the first that returns info decides; an advert no
        // filter accepts leaves no node and is checked again next time it arrives.
        for (AdvertiseFilter filter : filters) {
            BleAdvertiseInfo info = filter.filter(record.getBytes());
            if (info != null) {
                Node node = new Node(result.getDevice(), result.getRssi(), info);
                nodes.add(node);
                for (ManagerListener listener : listeners) {
                    listener.onNodeDiscovered(this, node);
                }
                return;
            }
        }
    }

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            // Posting moves the work from the scanner's callback thread onto the handler's main
            // thread.
            handler.post(() -> onAdvertise(result));
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            for (ScanResult result : results) {
                // Each batched result goes through the same path as a single result.
                onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            // A failed scan ends discovery, so listeners are told false.
            handler.post(Manager.this::resetDiscovery);
        }
    };
}
