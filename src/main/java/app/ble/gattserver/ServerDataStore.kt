/*
 * Maps client addresses, upper-cased, to their ClientProfile in a ConcurrentHashMap, and forwards
 * server and session events to the listener. Upper-casing on every read and write makes lookups
 * case-insensitive, in line with ClientProfile.canConnect.
 */
package app.ble.gattserver

import com.assaabloy.mobilekeys.api.ble.SessionState
import java.util.concurrent.ConcurrentHashMap

/**
 * The GATT server's known clients (by address, each with its profile), and where its events go.
 */
class ServerDataStore(private val listener: ServerEventListener) {
    private val profiles = ConcurrentHashMap<String, ClientProfile>()

    /** A client the server will accept. */
    fun register(address: String, profile: ClientProfile) {
        // Registering an address again replaces its earlier profile.
        profiles[address.uppercase()] = profile
    }

    fun hasDevice(address: String): Boolean = profiles.containsKey(address.uppercase())

    fun findProfile(info: DeviceInfo): ClientProfile? = profiles[info.address().uppercase()]

    /** A client's session ended (in the given state); it must be registered again to come back. */
    fun removeDevice(info: DeviceInfo, state: SessionState) {
        // The removed profile has its queue cleared; an unknown address does nothing.
        profiles.remove(info.address().uppercase())?.release()
    }

    fun notifyState(state: SessionState) {
        listener.onStateChanged(state)
    }

    fun onServerStarted() {
        listener.onServerStarted()
    }

    fun onServerClosed() {
        listener.onServerClosed()
    }
}
