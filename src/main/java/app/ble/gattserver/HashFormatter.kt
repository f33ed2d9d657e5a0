/*
 * Formats as eight lower-case hex digits: 255 gives 0x000000ff, and -1 gives 0xffffffff.
 */
package app.ble.gattserver

/**
 * An object's hash as it appears in the server's messages.
 */
object HashFormatter {
    fun format(hash: Int): String = String.format("0x%08x", hash)
}
