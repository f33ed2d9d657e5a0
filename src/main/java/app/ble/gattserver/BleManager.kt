/*
 * Gives callers the system BluetoothManager, looked up from the held context on every call rather
 * than cached.
 */
package app.ble.gattserver

import android.bluetooth.BluetoothManager
import android.content.Context

/**
 * The app's access to the phone's Bluetooth.
 */
class BleManager(private val context: Context) {
    fun bluetoothManager(): BluetoothManager =
        context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
}
