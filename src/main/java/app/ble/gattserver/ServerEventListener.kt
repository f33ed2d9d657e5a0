/*
 * Receives the GATT server's start, its close and each session state, passed on through
 * ServerDataStore.
 */
package app.ble.gattserver

import com.assaabloy.mobilekeys.api.ble.SessionState

/**
 * Hears the GATT server's life and its session's states.
 */
interface ServerEventListener {
    fun onServerStarted()

    fun onServerClosed()

    fun onStateChanged(state: SessionState)
}
