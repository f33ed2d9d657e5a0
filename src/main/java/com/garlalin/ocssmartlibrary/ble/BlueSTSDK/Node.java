/*
 * Owns one GATT connection to a device and the features built for it. connect opens the link; once
 * Android reports it connected, services are discovered, and each characteristic whose UUID the
 * ConnectionOption maps gets one instance of every mapped Feature class, after which the state
 * becomes Connected. Reads, notification changes, writes and MTU requests pass through a FIFO
 * queue that starts the next operation only when the previous one's callback arrives or it fails
 * to start. Values read or notified are routed by characteristic UUID to Feature.update.
 */
package com.garlalin.ocssmartlibrary.ble.BlueSTSDK;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.garlalin.ocssmartlibrary.ble.BlueSTSDK.Utils.ConnectionOption;
import com.garlalin.ocssmartlibrary.ble.BlueSTSDK.Utils.advertise.BleAdvertiseInfo;

import java.util.ArrayDeque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A remote BLE device found by the Manager. It connects over GATT, builds the features that the
 * connection option maps to the characteristics it finds, and carries their reads, writes and
 * notifications. GATT operations run one at a time, and every GATT event is handled on the main
 * thread.
 */
public class Node {

    public enum State {
        Init, Idle, Connecting, Connected, Disconnecting, Lost, Unreachable, Dead
    }

    public enum Type {
        OTA, USER_APP, UNKNOWN
    }

    public interface NodeStateListener {
        void onStateChange(Node node, State newState, State prevState);
    }

    /**
     * The standard Client Characteristic Configuration descriptor; writing it switches
     * notifications on or off at the device.
     */
    private static final UUID CLIENT_CONFIG_DESCRIPTOR = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final BluetoothDevice device;
    /**
     * RSSI of the advert that created this node; nothing here updates it later.
     */
    private final int rssi;
    private final BleAdvertiseInfo advertiseInfo;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<NodeStateListener> stateListeners = new CopyOnWriteArrayList<>();
    /**
     * Insertion-ordered, so getFeature finds the first match in discovery order; several features
     * may share one characteristic.
     */
    private final Map<Feature, BluetoothGattCharacteristic> features = new LinkedHashMap<>();
    /**
     * Pending GATT operations; each waits for the callback of the one before it.
     */
    private final ArrayDeque<Runnable> operations = new ArrayDeque<>();
    /**
     * True from the moment an operation starts until operationDone.
     */
    private boolean operationRunning = false;
    /** Runs once the write in progress is acknowledged. */
    private Runnable pendingWritten;
    private State state = State.Idle;
    /**
     * Null whenever no connection is open; enqueue refuses work then.
     */
    private BluetoothGatt gatt;
    private ConnectionOption option;

    public Node(BluetoothDevice device, int rssi, BleAdvertiseInfo advertiseInfo) {
        this.device = device;
        this.rssi = rssi;
        this.advertiseInfo = advertiseInfo;
    }

    public BleAdvertiseInfo getAdvertiseInfo() {
        return advertiseInfo;
    }

    public State getState() {
        return state;
    }

    public int getLastRssi() {
        return rssi;
    }

    /** The device's MAC address. */
    public String getTag() {
        return device.getAddress();
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public void addNodeStateListener(NodeStateListener listener) {
        if (listener != null && !stateListeners.contains(listener)) {
            stateListeners.add(listener);
        }
    }

    public void removeNodeStateListener(NodeStateListener listener) {
        stateListeners.remove(listener);
    }

    private void setState(State newState) {
        State prevState = state;
        // No event when the state is unchanged, such as a second disconnect while Idle.
        if (prevState == newState) {
            return;
        }
        state = newState;
        for (NodeStateListener listener : stateListeners) {
            listener.onStateChange(this, newState, prevState);
        }
    }

    public void connect(Context context, ConnectionOption connectionOption) {
        option = connectionOption;
        // Any earlier connection is closed first, dropping its queue; the g != gatt checks then
        // ignore its connection and discovery events.
        closeGatt();
        setState(State.Connecting);
        // TRANSPORT_LE asks for a BLE link on dual-mode devices; autoConnect comes from the
        // option.
        gatt = device.connectGatt(context, option.isEnableAutoConnect(), gattCallback, BluetoothDevice.TRANSPORT_LE);
        if (gatt == null) {
            // connectGatt gave no object, so no callback will follow and the node is marked
            // Unreachable at once.
            setState(State.Unreachable);
        }
    }

    public void disconnect() {
        // Closes without waiting for a disconnection callback; with gatt null, a late connection
        // event fails the g != gatt check.
        closeGatt();
        setState(State.Idle);
    }

    private void closeGatt() {
        // Clearing the queue, the pending callback and the running flag lets the next connection
        // start its first operation at once.
        operations.clear();
        pendingWritten = null;
        operationRunning = false;
        if (gatt != null) {
            gatt.disconnect();
            gatt.close();
            gatt = null;
        }
    }

    @SuppressWarnings("unchecked")
    public <T extends Feature> T getFeature(Class<T> type) {
        // Returns the first feature that is an instance of type, so passing Feature.class gives
        // whichever was built first; null before discovery or when none was mapped.
        for (Feature feature : features.keySet()) {
            if (type.isInstance(feature)) {
                return (T) feature;
            }
        }
        return null;
    }

    public boolean requestNewMtu(int mtu) {
        // The lambda reads gatt when it runs, not when it is queued.
        return enqueue(() -> gatt.requestMtu(mtu));
    }

    public boolean readFeature(Feature feature) {
        BluetoothGattCharacteristic characteristic = features.get(feature);
        // False at once when the feature has no characteristic here or no link is open; true only
        // means queued.
        return characteristic != null && enqueue(() -> gatt.readCharacteristic(characteristic));
    }

    public boolean enableNotification(Feature feature) {
        return setNotification(feature, true);
    }

    public boolean disableNotification(Feature feature) {
        return setNotification(feature, false);
    }

    @SuppressWarnings("deprecation")
    private boolean setNotification(Feature feature, boolean enable) {
        BluetoothGattCharacteristic characteristic = features.get(feature);
        if (characteristic == null) {
            return false;
        }
        return enqueue(() -> {
            // Enables local delivery of notifications; the descriptor write below tells the device
            // to send them.
            gatt.setCharacteristicNotification(characteristic, enable);
            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CONFIG_DESCRIPTOR);
            // Without the descriptor the operation counts as not started, so the queue moves on
            // without awaiting a callback.
            if (descriptor == null) {
                return false;
            }
            descriptor.setValue(enable ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                    : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            return gatt.writeDescriptor(descriptor);
        });
    }

    @SuppressWarnings("deprecation")
    boolean writeFeatureData(Feature feature, byte[] data, Runnable onWritten) {
        BluetoothGattCharacteristic characteristic = features.get(feature);
        return characteristic != null && enqueue(() -> {
            characteristic.setValue(data);
            if (!gatt.writeCharacteristic(characteristic)) {
                return false;
            }
            // Stored only after the write has started; if it fails to start, onWritten is never
            // run.
            pendingWritten = onWritten;
            return true;
        });
    }

    /** A GATT operation: true when it started and its callback will follow. */
    private interface GattOperation {
        boolean start();
    }

    private boolean enqueue(GattOperation operation) {
        if (gatt == null) {
            return false;
        }
        // The wrapper checks gatt again, since a queued operation may run after the link closed;
        // an operation that doesn't start calls operationDone at once so the queue keeps moving.
        operations.add(() -> {
            if (gatt == null || !operation.start()) {
                operationDone();
            }
        });
        // Runs at once when idle; otherwise the running operation's callback will call
        // operationDone.
        if (!operationRunning) {
            runNextOperation();
        }
        return true;
    }

    private void runNextOperation() {
        // poll gives null on an empty queue, which clears operationRunning.
        Runnable next = operations.poll();
        operationRunning = next != null;
        if (next != null) {
            next.run();
        }
    }

    private void operationDone() {
        operationRunning = false;
        runNextOperation();
    }

    private void onServicesDiscovered(BluetoothGatt discovered) {
        // Rebuilt on every discovery, so a reconnection replaces the old feature instances;
        // listeners on the old ones get nothing more.
        features.clear();
        Map<UUID, List<Class<? extends Feature>>> featureMap = option.getFeatureMap();
        for (BluetoothGattService service : discovered.getServices()) {
            for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                // Characteristics with no mapping are skipped.
                List<Class<? extends Feature>> types = featureMap.get(characteristic.getUuid());
                if (types == null) {
                    continue;
                }
                for (Class<? extends Feature> type : types) {
                    try {
                        // Each mapped class needs a public constructor taking a Node; a class
                        // without one is skipped with a printed stack trace.
                        features.put(type.getConstructor(Node.class).newInstance(this), characteristic);
                    } catch (ReflectiveOperationException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        // Connected is set whatever the discovery status, even when no feature was built.
        setState(State.Connected);
    }

    private void onCharacteristicValue(BluetoothGattCharacteristic characteristic, byte[] value) {
        for (Map.Entry<Feature, BluetoothGattCharacteristic> entry : features.entrySet()) {
            if (entry.getValue().getUuid().equals(characteristic.getUuid())) {
                // Every feature on a characteristic with the same UUID gets the value; a null
                // value becomes an empty array, and each feature gets its own clone.
                entry.getKey().update(value == null ? new byte[0] : value.clone());
            }
        }
    }

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            handler.post(() -> {
                // Events from a closed or replaced connection are dropped.
                if (g != gatt) {
                    return;
                }
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    if (option.isResetCache()) {
                        // Runs before discoverServices so that this discovery follows the refresh.
                        refreshCache(g);
                    }
                    if (!g.discoverServices()) {
                        closeGatt();
                        setState(State.Unreachable);
                    }
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    // Any disconnection, asked for or not, ends as Unreachable with the queue
                    // cleared and the link closed.
                    closeGatt();
                    setState(State.Unreachable);
                }
            });
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            handler.post(() -> {
                if (g == gatt) {
                    Node.this.onServicesDiscovered(g);
                }
            });
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic characteristic, byte[] value, int status) {
            handler.post(() -> {
                // A failed read still frees the queue; its value is dropped.
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    onCharacteristicValue(characteristic, value);
                }
                operationDone();
            });
        }

        @Override
        @SuppressWarnings("deprecation")
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            // The legacy callback form, used by older Android versions: it takes the value from
            // the characteristic and follows the same path.
            onCharacteristicRead(g, characteristic, characteristic.getValue(), status);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic, byte[] value) {
            // Notifications are not queued operations, so they don't call operationDone.
            handler.post(() -> onCharacteristicValue(characteristic, value));
        }

        @Override
        @SuppressWarnings("deprecation")
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic) {
            // The legacy form, routed through the same path with the characteristic's current
            // value.
            onCharacteristicChanged(g, characteristic, characteristic.getValue());
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            handler.post(() -> {
                // Taken and cleared before operationDone, since the next queued write may store a
                // new one; onWritten runs only on success, after the next operation has started.
                Runnable written = pendingWritten;
                pendingWritten = null;
                operationDone();
                if (written != null && status == BluetoothGatt.GATT_SUCCESS) {
                    written.run();
                }
            });
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            // Ends the queued descriptor write whatever its status.
            handler.post(Node.this::operationDone);
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
            // Ends the MTU request whatever its status; the new mtu is not kept.
            handler.post(Node.this::operationDone);
        }
    };

    /** Asks Android to forget the cached GATT table; nothing happens where it cannot. */
    private static void refreshCache(BluetoothGatt g) {
        try {
            g.getClass().getMethod("refresh").invoke(g);
        } catch (ReflectiveOperationException | RuntimeException e) {
            // The cache stays; services are discovered again all the same.
        }
    }
}
