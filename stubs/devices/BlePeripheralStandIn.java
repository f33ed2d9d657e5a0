// Device stand-in (not the real hardware): the radio side of a BLE peripheral under Robolectric.
// In range, it advertises to the phone's LE scans through Robolectric's BluetoothLeScanner shadow
// and accepts GATT connections through the BluetoothDevice and BluetoothGatt shadows; what it
// serves and answers is up to the device that extends it.
package devices;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public abstract class BlePeripheralStandIn {
    public static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    protected final Handler handler = new Handler(Looper.getMainLooper());
    private String mac;
    private int rssi = -60;
    private ScanResult advertised;
    private BluetoothGatt gatt;

    protected BlePeripheralStandIn(String mac) {
        this.mac = mac;
    }

    public String getMac() {
        return mac;
    }

    /** Comes back under another address and advertisement (as after a reboot into another mode). */
    protected void setMac(String newMac) {
        leaveRange();
        mac = newMac;
        enterRange();
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
    }

    /** The advertising data: AD structures of length, type and data. */
    protected abstract byte[] advertisement();

    protected abstract String name();

    /** The services a new GATT connection finds. */
    protected abstract List<BluetoothGattService> services();

    /** Starts advertising: scans running now and scans started later see this device. */
    public void enterRange() {
        ShadowBluetoothDevice shadowDevice = Shadow.extract(device());
        shadowDevice.setName(name());
        shadowDevice.setGattConnectionInterceptor(this::onNewGattConnection);
        advertise();
    }

    /** Stops advertising and refuses new connections; a connection in place is dropped. */
    public void leaveRange() {
        ShadowBluetoothDevice shadowDevice = Shadow.extract(device());
        shadowDevice.setGattConnectionInterceptor(null);
        stopAdvertising();
        if (gatt != null) {
            ShadowBluetoothGatt shadowGatt = Shadow.extract(gatt);
            if (shadowGatt.isConnected()) {
                shadowGatt.notifyDisconnection(mac);
            }
            gatt = null;
        }
    }

    /** Advertises again with what advertisement() says now. */
    protected void readvertise() {
        if (advertised != null) {
            stopAdvertising();
            advertise();
        }
    }

    private void advertise() {
        advertised = new ScanResult(device(), ScanRecord.parseFromBytes(advertisement()), rssi,
                SystemClock.elapsedRealtimeNanos());
        ShadowBluetoothLeScanner shadowScanner = Shadow.extract(scanner());
        shadowScanner.addScanResult(advertised);
        for (ShadowBluetoothLeScanner.ScanParams scan : shadowScanner.getActiveScans()) {
            if (scan.scanCallback() != null) {
                scan.scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, advertised);
            }
        }
    }

    private void stopAdvertising() {
        if (advertised != null) {
            scanResults().remove(advertised);
            advertised = null;
        }
    }

    protected BluetoothDevice device() {
        return BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
    }

    private static BluetoothLeScanner scanner() {
        return BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
    }

    @SuppressWarnings("unchecked")
    private static Set<ScanResult> scanResults() {
        try {
            ShadowBluetoothLeScanner shadowScanner = Shadow.extract(scanner());
            Field field = ShadowBluetoothLeScanner.class.getDeclaredField("scanResults");
            field.setAccessible(true);
            return (Set<ScanResult>) field.get(shadowScanner);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private void onNewGattConnection(BluetoothGatt newGatt) {
        gatt = newGatt;
        ShadowBluetoothGatt shadowGatt = Shadow.extract(newGatt);
        onConnected();
        for (BluetoothGattService service : services()) {
            shadowGatt.addDiscoverableService(service);
        }
        if (!linkInStack()) {
            shadowGatt.setGattCallback(new LaterDisconnect(shadowGatt, shadowGatt.getGattCallback()));
        }
        handler.post(() -> shadowGatt.notifyConnection(mac));
    }

    /**
     * Whether the phone hears of a disconnect as Robolectric's GATT shadow reports it: at once,
     * inside the disconnect call. A device whose phone-side code expects that report later, as a
     * real stack gives it, has it after the call has returned, unless the phone has closed the
     * connection by then.
     */
    protected boolean linkInStack() {
        return true;
    }

    /** The phone's GATT callback as a real stack calls it: disconnects are reported later. */
    private final class LaterDisconnect extends BluetoothGattCallback {
        private final ShadowBluetoothGatt link;
        private final BluetoothGattCallback phone;

        LaterDisconnect(ShadowBluetoothGatt link, BluetoothGattCallback phone) {
            this.link = link;
            this.phone = phone;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                phone.onConnectionStateChange(gatt, status, newState);
            } else {
                handler.post(() -> {
                    if (!link.isClosed()) {
                        phone.onConnectionStateChange(gatt, status, newState);
                    }
                });
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            phone.onServicesDiscovered(gatt, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value, int status) {
            phone.onCharacteristicRead(gatt, characteristic, value, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            phone.onCharacteristicWrite(gatt, characteristic, status);
        }
    }

    /** A new connection, before its services are built: the device starts a new session. */
    protected void onConnected() {
    }

    /** Sends a notification, if the phone has enabled them on the characteristic. */
    @SuppressWarnings("deprecation")
    protected void notifyPhone(BluetoothGattCharacteristic characteristic, byte[] value) {
        BluetoothGatt current = gatt;
        BluetoothGattDescriptor config = characteristic.getDescriptor(CLIENT_CONFIG);
        if (current == null || config == null
                || !Arrays.equals(config.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
            return;
        }
        handler.post(() -> {
            ShadowBluetoothGatt shadowGatt = Shadow.extract(current);
            if (shadowGatt.isConnected()) {
                shadowGatt.getGattCallback().onCharacteristicChanged(current, characteristic, value.clone());
            }
        });
    }

    /** A characteristic whose writes from the phone reach the device. */
    protected static BluetoothGattCharacteristic writable(UUID uuid, WriteHandler onWrite) {
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_WRITE) {
            @Override
            @SuppressWarnings("deprecation")
            public boolean setValue(byte[] value) {
                boolean set = super.setValue(value);
                onWrite.onWrite(value.clone());
                return set;
            }
        };
        characteristic.addDescriptor(configDescriptor());
        return characteristic;
    }

    /** A characteristic the phone reads or is notified of. */
    @SuppressWarnings("deprecation")
    protected static BluetoothGattCharacteristic readable(UUID uuid, byte[] value) {
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid,
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_READ);
        characteristic.setValue(value);
        characteristic.addDescriptor(configDescriptor());
        return characteristic;
    }

    private static BluetoothGattDescriptor configDescriptor() {
        return new BluetoothGattDescriptor(CLIENT_CONFIG,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE);
    }

    protected interface WriteHandler {
        void onWrite(byte[] value);
    }
}
