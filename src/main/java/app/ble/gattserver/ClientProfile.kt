/*
 * Keeps one client's outgoing reply queue: a write is passed to the responder, its reply is split
 * into MTU-sized frames, and the sender pulls frames one at a time with canSend and takeFrame.
 * Every member that touches the queue, the frame size or the writing flag is synchronized on the
 * instance, so all callers see one consistent state whichever thread they run on.
 */
package app.ble.gattserver

import java.util.ArrayDeque

/**
 * One known client: what it writes goes to the responder, and the reply goes back in frames that
 * fit the link's MTU, one notification each.
 */
class ClientProfile(
    private val address: String,
    private val responder: (ByteArray) -> ByteArray?
) {
    private val frames = ArrayDeque<ByteArray>()
    /**
     * Starts at 20 bytes (23 minus 3) until updateMtu is called.
     */
    private var frameSize = DEFAULT_MTU - ATT_HEADER
    private var writing = false

    fun canConnect(info: DeviceInfo): Boolean = info.address().equals(address, ignoreCase = true)

    /** The link's MTU changed: frames take all of it but the ATT header. */
    @Synchronized
    fun updateMtu(mtu: Int) {
        // maxOf keeps the size at least 1, so an MTU of 3 or less still makes progress; an MTU of
        // 247 gives 244-byte frames.
        frameSize = maxOf(1, mtu - ATT_HEADER)
    }

    /** A write from the client begins: replies still waiting are dropped. */
    @Synchronized
    fun beginWrite() {
        writing = true
        frames.clear()
    }

    /** The client's data: the responder's reply is cut into frames. */
    @Synchronized
    fun receive(data: ByteArray) {
        // The flag is cleared first, so a null reply from the responder still ends the write and
        // simply leaves no frames.
        writing = false
        val reply = responder(data) ?: return
        var offset = 0
        // A 45-byte reply at the default size gives frames of 20, 20 and 5 bytes; an empty reply
        // gives none.
        while (offset < reply.size) {
            val end = minOf(reply.size, offset + frameSize)
            frames.add(reply.copyOfRange(offset, end))
            offset = end
        }
    }

    @Synchronized
    fun canSend(): Boolean = !writing && frames.isNotEmpty()

    @Synchronized
    fun takeFrame(): ByteArray = frames.poll() ?: ByteArray(0)

    @Synchronized
    fun release() {
        frames.clear()
        writing = false
    }

    companion object {
        const val DEFAULT_MTU = 23
        const val ATT_HEADER = 3
    }
}
