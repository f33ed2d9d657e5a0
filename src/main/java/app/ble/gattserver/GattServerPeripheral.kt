/*
 * Runs the device as a BLE GATT peripheral that serves one client session at a time and exchanges
 * framed data over a characteristic that clients write without response and the server notifies.
 * startServer opens the server and registers one primary service per profile index, blocking on a
 * semaphore until the server callback releases it for each one. The public per-device methods
 * handle client events, and most of them first check through checkSession that the event comes
 * from the one stored session's device. Data a client writes goes to the session's ClientProfile,
 * and sendFrame then either notifies the next outgoing frame or moves to receive state. Every
 * state change goes through setState, so the data store sees each transition.
 */
package app.ble.gattserver

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattServer
import android.bluetooth.BluetoothGattService
import android.content.Context
import com.assaabloy.mobilekeys.api.ble.SessionState
import com.assaabloy.mobilekeys.common.tools.HexUtils
import java.util.UUID
import java.util.concurrent.Semaphore
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class GattServerPeripheral(
    bleManager: BleManager,
    context: Context,
    listener: ServerEventListener,
    profile: ServiceProfile
) : BleServerBase(bleManager, context, listener, profile) {

    private val logger: Logger = LoggerFactory.getLogger(GattServerPeripheral::class.java)

    /**
     * Stays null until startServer opens a server, and closeServer clears it again. While it is
     * null, sendNotification returns false and connectDevice and disconnectSession do nothing.
     */
    private var gattServer: BluetoothGattServer? = null
    private var callback: GattServerCallback? = null
    /**
     * Starts as CLOSED and otherwise holds the last value passed to setState. disconnectPeer hands
     * this value to the data store before it switches to DISCONNECTED.
     */
    private var state: SessionState = SessionState.CLOSED
    /**
     * Holds at most one connected client, and null means no client. connectDevice refuses a second
     * device while this is set.
     */
    private var session: ServerSession? = null
    /**
     * Set only by subscribe, from the characteristic whose descriptor the client wrote, together
     * with characteristicUuid. sendNotification then targets that service even when several were
     * registered.
     */
    private var serviceUuid: UUID? = null
    private var characteristicUuid: UUID? = null

    /**
     * ServerSession is an immutable data class, so a new device is stored by copying. The copy
     * keeps the same info and profile objects, so flags set on info survive the copy.
     */
    private fun updateSessionDevice(session: ServerSession, device: BluetoothDevice) {
        this.session = session.copy(device = device)
    }

    /**
     * Routes every transition through one place, so the data store is notified in the same order
     * the states change.
     */
    private fun setState(newState: SessionState) {
        state = newState
        dataStore().notifyState(newState)
    }

    private data class ServerSession(
        val info: DeviceInfo,
        val device: BluetoothDevice,
        val profile: ClientProfile
    )

    /**
     * Returns the stored session only when one exists and its device address equals the given
     * device's address. Otherwise it calls onMismatch, which must not return. Because the function
     * is inline, callers pass { return }, which leaves the calling method. For example, a session
     * for device A and a write arriving from device B makes sendData return without touching the
     * profile.
     */
    private inline fun checkSession(
        operation: String,
        device: BluetoothDevice,
        onMismatch: () -> Nothing
    ): ServerSession {
        val current = session
        if (current == null) {
            val message = operation +
                StringCipher.decodePair(
                    "",
                    (TertiaryCipherSeed.value() xor 0x10713cdd).toChar(),
                    (PrimaryCipherSeed.value() xor 0x286f93b4).toChar()
                )
            onMismatch()
        }
        /**
         * Here current is known to be non-null because onMismatch returns Nothing. Matching
         * compares address strings only.
         */
        if (device.address != current.device.address) {
            val message = StringCipher.decodeTriple(
                "",
                (SecondaryCipherSeed.value() xor 0x1006edae).toChar(),
                (QuaternaryCipherSeed.value() xor 0x948253e6.toInt()).toChar(),
                (TertiaryCipherSeed.value() xor 0x10713c44).toChar()
            ) + device.address +
                StringCipher.decodePair(
                    "",
                    (PrimaryCipherSeed.value() xor 0x286f93b3).toChar(),
                    (TertiaryCipherSeed.value() xor 0x10713c46).toChar()
                ) +
                StringCipher.decodePair(
                    "",
                    (SecondaryCipherSeed.value() xor 0x1006edb9).toChar(),
                    (TertiaryCipherSeed.value() xor 0x10713c43).toChar()
                ) +
                current.device.address
            onMismatch()
        }
        return current
    }

    /**
     * Returns true only when the server opened and every service was accepted and confirmed. The
     * calling thread blocks while each service is confirmed, so it must not be the thread that
     * delivers the server callbacks.
     */
    override fun startServer(): Boolean {
        val profile = serviceProfile()
        // With zero permits, each acquire below blocks until one release from the callback. This
        // pairs exactly one confirmation with each added service.
        val latch = Semaphore(0)
        val semaphoreCallback = { latch.release() }
        val serverCallback = GattServerCallback(bleManager(), this, semaphoreCallback)
        callback = serverCallback
        // openGattServer can return null, for example when Bluetooth is unavailable. In that case
        // the method falls through and returns false.
        val openedServer = bluetoothManager().openGattServer(context(), serverCallback)
        openedServer?.let { server ->
            gattServer = server
            val openedMessage = StringCipher.decodeTriple(
                "",
                (PrimaryCipherSeed.value() xor 0x286f938b).toChar(),
                (QuaternaryCipherSeed.value() xor 0x94825392.toInt()).toChar(),
                (SecondaryCipherSeed.value() xor 0x1006ed22).toChar()
            ) + HashFormatter.format(server.hashCode())
            // Each profile index yields its own service and characteristic UUID, derived from the
            // profile's base UUIDs. All services share one descriptor UUID.
            profile.services().forEach { index ->
                val serviceUuid = BleUuids.serviceUuid(profile.serviceBase(), index)
                val characteristicUuid = BleUuids.characteristicUuid(profile.characteristicBase(), index)
                val descriptorUuid = UUID.fromString(profile.descriptorUuid())
                val serviceMessage = StringCipher.decodeTriple(
                    "",
                    (PrimaryCipherSeed.value() xor 0x286f9369).toChar(),
                    (SecondaryCipherSeed.value() xor 0x1006edf0).toChar(),
                    (TertiaryCipherSeed.value() xor 0x10713c47).toChar()
                ) + serviceUuid +
                    StringCipher.decodeTriple(
                        "",
                        (TertiaryCipherSeed.value() xor 0x10713caa).toChar(),
                        (QuaternaryCipherSeed.value() xor 0x94825310.toInt()).toChar(),
                        (PrimaryCipherSeed.value() xor 0x286f93b6).toChar()
                    ) + characteristicUuid +
                    StringCipher.decodePair(
                        "",
                        (QuaternaryCipherSeed.value() xor 0x94825305.toInt()).toChar(),
                        (TertiaryCipherSeed.value() xor 0x10713c45).toChar()
                    ) + descriptorUuid
                // The callback gets the server before addService is called, so it already has the
                // server when the service-added event arrives.
                serverCallback.setServer(server)
                val descriptor = BluetoothGattDescriptor(
                    descriptorUuid,
                    BluetoothGattDescriptor.PERMISSION_WRITE or BluetoothGattDescriptor.PERMISSION_READ
                )
                // Initial descriptor value set at registration. subscribe is what marks the
                // session as subscribed.
                descriptor.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                // Clients send data with write-without-response, and the server answers through
                // notifications on this same characteristic.
                val characteristic = BluetoothGattCharacteristic(
                    characteristicUuid,
                    BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE or
                        BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                    BluetoothGattCharacteristic.PERMISSION_READ or BluetoothGattCharacteristic.PERMISSION_WRITE
                )
                characteristic.writeType = BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
                characteristic.addDescriptor(descriptor)
                val service = BluetoothGattService(serviceUuid, BluetoothGattService.SERVICE_TYPE_PRIMARY)
                service.addCharacteristic(characteristic)
                // A service the stack refuses gets no callback: the start fails instead of waiting.
                if (!server.addService(service)) return false
                // Blocks until the server callback releases the latch for this service.
                latch.acquire()
            }
            dataStore().onServerStarted()
            return true
        }
        return false
    }

    /**
     * Always returns true, even when no server was open. Clearing the UUIDs forces a new subscribe
     * before notifications can be sent again.
     */
    override fun closeServer(): Boolean {
        gattServer?.let { server ->
            val closingMessage = StringCipher.decodePair(
                "",
                (TertiaryCipherSeed.value() xor 0x10713c02).toChar(),
                (PrimaryCipherSeed.value() xor 0x286f93b7).toChar()
            ) + HashFormatter.format(server.hashCode())
            server.close()
            gattServer = null
            callback = null
            serviceUuid = null
            characteristicUuid = null
            dataStore().onServerClosed()
        }
        return true
    }

    /**
     * Cancels the link, marks TIMEOUT, and then lets disconnectPeer release the session. As a
     * result, the data store's removeDevice receives TIMEOUT as the prior state before
     * DISCONNECTED is set. resetServer runs whenever resetState is true, even without a server or
     * session.
     */
    override fun disconnectSession(resetState: Boolean) {
        gattServer?.let { server ->
            session?.let { current ->
                val message = StringCipher.decodeTriple(
                    "",
                    (SecondaryCipherSeed.value() xor 0x1006ed8b).toChar(),
                    (QuaternaryCipherSeed.value() xor 0x948253ab.toInt()).toChar(),
                    (QuaternaryCipherSeed.value() xor 0x9482534d.toInt()).toChar()
                ) + current.device.address
                server.cancelConnection(current.device)
                setState(SessionState.TIMEOUT)
                disconnectPeer(current.device)
                session = null
            }
        }
        if (resetState) {
            resetServer()
        }
    }

    /**
     * Sends only when a server and session exist, the address matches the session, and the client
     * has subscribed. Otherwise it returns false without sending.
     */
    override fun sendNotification(address: String, data: ByteArray): Boolean {
        val server = gattServer
        val current = session
        if (server == null || current == null) return false

        if (current.info.address() != address || !current.info.isSubscribed()) return false

        // Uses the UUIDs recorded by subscribe, so this path relies on subscribe having run for
        // this session.
        val service = server.getService(serviceUuid)
        val characteristic = service.getCharacteristic(characteristicUuid)

        characteristic.value = data
        // Passing false sends a notification rather than an indication, so the client sends no
        // confirmation.
        return server.notifyCharacteristicChanged(current.device, characteristic, false)
    }

    /**
     * Accepts a connection only from a device the data store already knows, while no other session
     * is active, and only when a matching profile allows it. Every refusal cancels the connection
     * that was just opened.
     */
    fun connectDevice(device: BluetoothDevice) {
        val server = gattServer ?: return
        // A repeated connect event from the current session's device is ignored, so the existing
        // session and its state stay unchanged.
        if (session?.device?.address == device.address) return

        server.connect(device, false)
        val abort = { reason: String ->
            server.cancelConnection(device)
        }

        // Known device but another session active: the newcomer is cancelled and the current
        // session is kept.
        if (dataStore().hasDevice(device.address)) {
            session?.let {
                abort(
                    StringCipher.decodePair(
                        "",
                        (QuaternaryCipherSeed.value() xor 0x9482533f.toInt()).toChar(),
                        (QuaternaryCipherSeed.value() xor 0x9482534e.toInt()).toChar()
                    ) + it.device.address +
                        StringCipher.decodePair(
                            "",
                            (TertiaryCipherSeed.value() xor 0x10713c89).toChar(),
                            (SecondaryCipherSeed.value() xor 0x1006ed25).toChar()
                        ) +
                        StringCipher.decodePair(
                            "",
                            (TertiaryCipherSeed.value() xor 0x10713c47).toChar(),
                            (TertiaryCipherSeed.value() xor 0x10713c48).toChar()
                        ) + device.address
                )
                return
            }

            val message = StringCipher.decodePair(
                "",
                (SecondaryCipherSeed.value() xor 0x1006edd6).toChar(),
                (TertiaryCipherSeed.value() xor 0x10713c40).toChar()
            ) + device.address
            val deviceInfo = DeviceInfo(device.address, device.name)
            val profile = dataStore().findProfile(deviceInfo)
            // A missing profile and a profile that refuses this device are handled the same way:
            // the connection is cancelled and no session is created.
            if (profile == null || !profile.canConnect(deviceInfo)) {
                abort(
                    StringCipher.decodePair(
                        "",
                        (PrimaryCipherSeed.value() xor 0x286f93a8).toChar(),
                        (PrimaryCipherSeed.value() xor 0x286f93b2).toChar()
                    ) + deviceInfo.address()
                )
                return
            }
            session = ServerSession(deviceInfo, device, profile)
            setState(SessionState.CONNECTED)
        } else {
            abort(
                StringCipher.decodePair(
                    "",
                    (QuaternaryCipherSeed.value() xor 0x94825338.toInt()).toChar(),
                    (QuaternaryCipherSeed.value() xor 0x94825345.toInt()).toChar()
                ) + device.address +
                    StringCipher.decodePair(
                        "",
                        (TertiaryCipherSeed.value() xor 0x10713c29).toChar(),
                        (TertiaryCipherSeed.value() xor 0x10713c42).toChar()
                    ) +
                    StringCipher.decodeTriple(
                        "",
                        (QuaternaryCipherSeed.value() xor 0x948253fb.toInt()).toChar(),
                        (PrimaryCipherSeed.value() xor 0x286f9328).toChar(),
                        (PrimaryCipherSeed.value() xor 0x286f93b5).toChar()
                    ) + device.address
            )
        }
    }

    /**
     * Continues an outgoing transfer for the session device by sending the next frame, or by
     * switching to RECEIVE when the profile has nothing to send.
     */
    fun sendNextFrame(device: BluetoothDevice) {
        val operation = StringCipher.decodeTriple(
            "",
            (PrimaryCipherSeed.value() xor 0x286f93a2).toChar(),
            (TertiaryCipherSeed.value() xor 0x10713cbc).toChar(),
            (TertiaryCipherSeed.value() xor 0x10713c47).toChar()
        )
        val current = checkSession(operation, device) { return }
        updateSessionDevice(current, device)
        sendFrame(current.profile, device.address)
    }

    /**
     * Records which service and characteristic the client subscribed through, so later
     * notifications go to it. The subscribed flag is set on the shared info object, so the copy
     * made afterwards keeps it.
     */
    fun subscribe(device: BluetoothDevice, descriptor: BluetoothGattDescriptor) {
        val operation = StringCipher.decodePair(
            "",
            (PrimaryCipherSeed.value() xor 0x286f93a2).toChar(),
            (QuaternaryCipherSeed.value() xor 0x9482534d.toInt()).toChar()
        )
        val current = checkSession(operation, device) { return }
        current.info.setSubscribed(true)
        characteristicUuid = descriptor.characteristic.uuid
        serviceUuid = descriptor.characteristic.service.uuid
        setState(SessionState.SUBSCRIBED)
        updateSessionDevice(current, device)
    }

    /**
     * Passes the negotiated MTU to the session's profile, which can then size its outgoing frames.
     */
    fun updateMtu(device: BluetoothDevice, mtu: Int) {
        val operation = StringCipher.decodeTriple(
            "",
            (PrimaryCipherSeed.value() xor 0x286f93f1).toChar(),
            (TertiaryCipherSeed.value() xor 0x10713cdf).toChar(),
            (QuaternaryCipherSeed.value() xor 0x9482534b.toInt()).toChar()
        )
        val current = checkSession(operation, device) { return }
        updateSessionDevice(current, device)
        current.profile.updateMtu(mtu)
    }

    /**
     * After this, sendNotification refuses to send until the client subscribes again. The recorded
     * UUIDs are kept.
     */
    fun unsubscribe(device: BluetoothDevice) {
        val operation = StringCipher.decodePair(
            "",
            (QuaternaryCipherSeed.value() xor 0x948253a2.toInt()).toChar(),
            (TertiaryCipherSeed.value() xor 0x10713c45).toChar()
        )
        val current = checkSession(operation, device) { return }
        current.info.setSubscribed(false)
        updateSessionDevice(current, device)
        setState(SessionState.UNSUBSCRIBED)
    }

    /**
     * The data store receives the state from before DISCONNECTED. After a direct disconnect that
     * is whatever the session last reached; when called from disconnectSession it is TIMEOUT.
     */
    fun disconnectPeer(device: BluetoothDevice) {
        val operation = StringCipher.decodePair(
            "",
            (SecondaryCipherSeed.value() xor 0x1006ed0e).toChar(),
            (SecondaryCipherSeed.value() xor 0x1006ed23).toChar()
        )
        val current = checkSession(operation, device) { return }
        dataStore().removeDevice(current.info, state)
        current.profile.release()
        setState(SessionState.DISCONNECTED)
        session = null
    }

    /**
     * Feeds one client write into the profile, then answers at once through sendFrame. For
     * example, if the profile has a reply frame ready, the state becomes TRANSMIT and the frame is
     * notified; otherwise the state becomes RECEIVE.
     */
    fun sendData(device: BluetoothDevice, data: ByteArray) {
        val operation = StringCipher.decodePair(
            "",
            (QuaternaryCipherSeed.value() xor 0x94825399.toInt()).toChar(),
            (QuaternaryCipherSeed.value() xor 0x94825345.toInt()).toChar()
        )
        val current = checkSession(operation, device) { return }
        current.profile.beginWrite()
        updateSessionDevice(current, device)
        val message = StringCipher.decodeTriple(
            "",
            (TertiaryCipherSeed.value() xor 0x10713caf).toChar(),
            (TertiaryCipherSeed.value() xor 0x10713cd4).toChar(),
            (SecondaryCipherSeed.value() xor 0x1006ed24).toChar()
        ) + HexUtils.toHex(data) +
            StringCipher.decodeTriple(
                "",
                (PrimaryCipherSeed.value() xor 0x286f931d).toChar(),
                (QuaternaryCipherSeed.value() xor 0x94825398.toInt()).toChar(),
                (PrimaryCipherSeed.value() xor 0x286f93b2).toChar()
            ) + device.address
        current.profile.receive(data)
        sendFrame(current.profile, device.address)
    }

    /**
     * TRANSMIT is set before the frame is taken and sent, so the data store sees the state change
     * before the notification goes out.
     */
    private fun sendFrame(profile: ClientProfile, address: String) {
        if (profile.canSend()) {
            setState(SessionState.TRANSMIT)
            val frame = profile.takeFrame()
            sendNotification(address, frame)
        } else {
            setState(SessionState.RECEIVE)
        }
    }
}
