/*
 * Turns BluetoothGattServerCallback events into calls on GattServerPeripheral, and answers
 * requests that want a response through the server given to setServer. Until setServer runs,
 * server is null and every response is skipped, while the peripheral still gets the event.
 * Notification completions drive the peripheral's next frame, so frames go out one completion at a
 * time.
 */
package app.ble.gattserver

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattServer
import android.bluetooth.BluetoothGattServerCallback
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothProfile

/**
 * Routes the Bluetooth stack's server events to the peripheral: connections, subscriptions,
 * writes, sent notifications and MTU changes; each added service releases startServer.
 */
class GattServerCallback(
    private val bleManager: BleManager,
    private val peripheral: GattServerPeripheral,
    private val onServiceAdded: () -> Unit
) : BluetoothGattServerCallback() {
    /**
     * Volatile because it is set by the code that opens the server while the callbacks read it on
     * their own thread.
     */
    @Volatile
    private var server: BluetoothGattServer? = null

    fun setServer(gattServer: BluetoothGattServer) {
        server = gattServer
    }

    override fun onServiceAdded(status: Int, service: BluetoothGattService?) {
        // Called for every added service whatever its status, so a failed add also counts.
        onServiceAdded()
    }

    override fun onConnectionStateChange(device: BluetoothDevice, status: Int, newState: Int) {
        // Connecting and disconnecting states are ignored, and status is never looked at.
        when (newState) {
            BluetoothProfile.STATE_CONNECTED -> peripheral.connectDevice(device)
            BluetoothProfile.STATE_DISCONNECTED -> peripheral.disconnectPeer(device)
        }
    }

    override fun onDescriptorWriteRequest(
        device: BluetoothDevice,
        requestId: Int,
        descriptor: BluetoothGattDescriptor,
        preparedWrite: Boolean,
        responseNeeded: Boolean,
        offset: Int,
        value: ByteArray?
    ) {
        // Only the exact disable value unsubscribes; any other value, including a null one,
        // subscribes with the written descriptor.
        if (value != null && value.contentEquals(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE)) {
            peripheral.unsubscribe(device)
        } else {
            peripheral.subscribe(device, descriptor)
        }
        if (responseNeeded) {
            // The written value is echoed back with success.
            server?.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, value)
        }
    }

    override fun onCharacteristicWriteRequest(
        device: BluetoothDevice,
        requestId: Int,
        characteristic: BluetoothGattCharacteristic,
        preparedWrite: Boolean,
        responseNeeded: Boolean,
        offset: Int,
        value: ByteArray?
    ) {
        // The acknowledgement goes out before the data is handed on, and a null value is passed on
        // as an empty array. The offset and preparedWrite are not used.
        if (responseNeeded) {
            server?.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, value)
        }
        peripheral.sendData(device, value ?: ByteArray(0))
    }

    override fun onNotificationSent(device: BluetoothDevice, status: Int) {
        // The status is not checked, so a failed notification still moves on to the next frame.
        peripheral.sendNextFrame(device)
    }

    override fun onMtuChanged(device: BluetoothDevice, mtu: Int) {
        peripheral.updateMtu(device, mtu)
    }
}
