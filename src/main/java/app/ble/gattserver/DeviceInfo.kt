/*
 * Holds a client's address and its subscription flag; the flag is volatile, so a change made on
 * one thread is seen by readers on another.
 */
package app.ble.gattserver

/**
 * A client device and whether it has subscribed to notifications.
 */
class DeviceInfo(private val address: String, private val name: String?) {
    @Volatile
    private var subscribed = false

    fun address(): String = address

    fun isSubscribed(): Boolean = subscribed

    fun setSubscribed(value: Boolean) {
        subscribed = value
    }
}
