/*
 * Holds what a concrete GATT server needs and hands it out through getters, while subclasses
 * supply start, close, session end and notify. The ServerDataStore is built once from the listener
 * at construction, so every dataStore() call returns the same store.
 */
package app.ble.gattserver

import android.bluetooth.BluetoothManager
import android.content.Context

/**
 * What every GATT server of the app has: its Bluetooth access, context, profile and store of known
 * clients. A server starts, closes, ends its session and notifies.
 */
abstract class BleServerBase(
    private val bleManager: BleManager,
    private val context: Context,
    listener: ServerEventListener,
    private val profile: ServiceProfile
) {
    private val dataStore = ServerDataStore(listener)

    abstract fun startServer(): Boolean

    abstract fun closeServer(): Boolean

    abstract fun disconnectSession(resetState: Boolean)

    abstract fun sendNotification(address: String, data: ByteArray): Boolean

    fun serviceProfile(): ServiceProfile = profile

    fun bleManager(): BleManager = bleManager

    fun bluetoothManager(): BluetoothManager = bleManager.bluetoothManager()

    fun context(): Context = context

    fun dataStore(): ServerDataStore = dataStore

    /** Closes the server and opens it again, as after a timed-out session. */
    fun resetServer() {
        // Both results are dropped: start is tried even when close returns false, and a failed
        // start is not reported from here.
        closeServer()
        startServer()
    }
}
