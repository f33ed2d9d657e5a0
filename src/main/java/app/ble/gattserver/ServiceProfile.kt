/*
 * Holds the base UUID strings and the service count from which the numbered services and
 * characteristics are built.
 */
package app.ble.gattserver

/**
 * What the GATT server offers: one service per index, each with one characteristic that clients
 * write to and are notified on, and its client-configuration descriptor.
 */
class ServiceProfile(
    private val serviceBase: String,
    private val characteristicBase: String,
    private val serviceCount: Int,
    private val descriptorUuid: String = "00002902-0000-1000-8000-00805f9b34fb"
) {
    /**
     * Indices run from 0 to serviceCount minus 1; a count of zero or less gives none.
     */
    fun services(): Iterable<Int> = 0 until serviceCount

    fun serviceBase(): String = serviceBase

    fun characteristicBase(): String = characteristicBase

    /**
     * The default is the standard Client Characteristic Configuration descriptor, 0x2902, written
     * in full UUID form.
     */
    fun descriptorUuid(): String = descriptorUuid
}
