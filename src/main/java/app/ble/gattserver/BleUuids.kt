/*
 * Derives numbered service and characteristic UUIDs from base strings; both kinds go through one
 * private helper, so they follow the same rule.
 */
package app.ble.gattserver

import java.util.UUID

/**
 * The UUIDs of a profile's services and characteristics: the base UUID with the index added to
 * its first 32 bits.
 */
object BleUuids {
    fun serviceUuid(base: String, index: Int): UUID = offset(base, index)

    fun characteristicUuid(base: String, index: Int): UUID = offset(base, index)

    private fun offset(base: String, index: Int): UUID {
        val uuid = UUID.fromString(base)
        // With base 0000fff0-0000-1000-8000-00805f9b34fb and index 2 the result is
        // 0000fff2-0000-1000-8000-00805f9b34fb; a carry past the top bit wraps the Long, and a
        // malformed base makes UUID.fromString throw IllegalArgumentException.
        return UUID(uuid.mostSignificantBits + (index.toLong() shl 32), uuid.leastSignificantBits)
    }
}
