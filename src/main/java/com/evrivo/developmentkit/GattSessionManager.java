/*
 * Drives one BLE session with a reader through the numbered state machine kept in state.
 * Connection callbacks start service discovery, and reads of the characteristics matched by
 * 00004304, 00004303 and 00004302 move the exchange forward. Every outgoing frame is written to
 * the 00004301 characteristic. Each GATT call is posted to a main-looper handler and tried up to
 * three times, and a failed call tears the session down through closeGatt. The exchange runs
 * challenge, cryptogram check, then chained encrypted commands with optional acknowledgements,
 * with the transaction held in frame and the reader in card. Connecting clears the send and read
 * flags, and delayed tasks scheduled at teardown or by startTimeout set them again.
 */
package com.evrivo.developmentkit;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * Manages the GATT connection session with a BLE card reader.
 *
 * <p>Handles connection state machine, service discovery, characteristic
 * read/write, encryption handshake, and timed operation guards.</p>
 */
final class GattSessionManager {

    // -------------------------------------------------------------------------
    // Singleton
    // -------------------------------------------------------------------------

    private static GattSessionManager instance;

    /**
     * Lazily creates the one shared manager. Arguments passed on any later call are ignored, so
     * the first context, reader, listener and store stay in use.
     */
    static GattSessionManager getInstance(Context context, ArcBlue blueReader,
                                          ConnectionListener reporter, DataStore dbHelper) {
        if (instance == null) {
            instance = new GattSessionManager(context, blueReader, reporter, dbHelper);
        }
        return instance;
    }

    // -------------------------------------------------------------------------
    // Core references
    // -------------------------------------------------------------------------

    private ArcBlue          blueReader;
    private ConnectionListener reporter;
    protected DataStore       dbHelper;
    private Context          context;

    // -------------------------------------------------------------------------
    // Flags read by the delayed timeout task
    // -------------------------------------------------------------------------

    private static boolean sessionTimedOut;
    /**
     * Both flags are static, so every instance shares them. startTimeout sets sessionTimedOut and
     * a connect clears it; requestStop sets disconnectPending and closeGatt clears it. timeoutTask
     * reads both.
     */
    private static boolean disconnectPending;

    // -------------------------------------------------------------------------
    // Operation delays (ms)
    // -------------------------------------------------------------------------

    private int waitDelay;
    /**
     * Milliseconds after teardown before sending and reading are enabled again. loadTimings fills
     * them from the transaction or uses 3000 and 1000, and an unknown frame type sets both to
     * 3000.
     */
    private int cooldownDelay;

    // -------------------------------------------------------------------------
    // Session data
    // -------------------------------------------------------------------------

    CredentialReader                  card;
    /**
     * Current transaction, created by the first status read in handleInitialValue. It carries
     * type, keys, chain block and status, and clearSession drops it on the main looper.
     */
    BleTransaction                    frame;
    /**
     * Frame types seen during the initial handshake. Service discovery makes a fresh list, and the
     * first non-initial status byte sets it to null. closeGatt passes it to
     * FrameHandler.containsKnownType to decide whether to flag the card store for resync.
     */
    private List<Integer>            pendingIds;

    Stopwatch           scheduler;

    /**
     * Last client seen in a callback. cancelSession takes no client, so this is the one it closes.
     */
    private BluetoothGatt currentGatt;

    // -------------------------------------------------------------------------
    // Capability flags
    // -------------------------------------------------------------------------

    private volatile boolean sendAllowed  = true;
    /**
     * resetFlags clears these on every connect, and only enableSendTask, enableReadTask or
     * timeoutTask set them again. They are volatile so writes from handler tasks and GATT
     * callbacks are visible to other threads.
     */
    private volatile boolean readAllowed  = true;

    // -------------------------------------------------------------------------
    // Connection state
    // -------------------------------------------------------------------------

    private int     reconnectCount = 0;
    private static final int MAX_RECONNECT_ATTEMPTS = 5;
    private volatile boolean connected     = false;
    /**
     * requestStop sets this and clearStopRequest clears it; closeGatt and timeoutTask both call
     * clearStopRequest.
     */
    private volatile boolean stopRequested = false;

    // -------------------------------------------------------------------------
    // Session state
    // -------------------------------------------------------------------------

    private boolean writeDone = false;

    // -------------------------------------------------------------------------
    // State machine
    // -------------------------------------------------------------------------

    private int state = 99;

    // State values:
    // 0  = connected, flags reset
    // 1  = service discovery in progress
    // 2  = reading the initial status characteristic
    // 3  = challenge written to reader
    // 4  = reading the reader's data characteristic
    // 5  = data received, reading the response
    // 6  = cryptogram mismatch: retry frame written
    // 7  = reading the result
    // 8  = continuation frame written
    // 9  = frame written after successful authentication
    // 10 = command frame written
    // 11 = acknowledgement frame written
    // 12 = command frame written, acknowledgement follows
    // 13 = invalid-key frame written
    // 99 = idle / disconnected

    // -------------------------------------------------------------------------
    // Timer handlers
    // -------------------------------------------------------------------------

    private Handler  delayHandler   = new Handler();
    /**
     * The enable tasks run on delayHandler. The no-argument Handler constructor binds it to the
     * looper of the thread that builds the manager. scheduleTimers removes and re-posts the tasks,
     * so only the latest deadline counts.
     */
    private Runnable enableSendTask = new Runnable() {
        @Override public void run() { sendAllowed = true; }
    };
    private Runnable enableReadTask = new Runnable() {
        @Override public void run() { readAllowed = true; }
    };

    private Handler  timeoutHandler = new Handler();
    /**
     * Runs ten seconds after startTimeout. It restores both capabilities only while
     * sessionTimedOut is still set, so a reconnect in the meantime, which clears that flag, leaves
     * them disabled. A pending stop is cleared here, but disconnectPending itself stays set until
     * closeGatt.
     */
    private Runnable timeoutTask    = new Runnable() {
        @Override public void run() {
            if (sessionTimedOut) {
                sendAllowed = true;
                readAllowed = true;
            }
            if (disconnectPending) {
                clearStopRequest();
                connected = false;
            }
        }
    };

    // Main-thread handler for BLE GATT calls
    private Handler mainHandler;

    // -------------------------------------------------------------------------
    // GATT callback
    // -------------------------------------------------------------------------

    final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt,
                                            BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt,
                                         BluetoothGattCharacteristic characteristic,
                                         int status) {
            // Each read completion, failed ones included, first asks the listener to extend its
            // timeout by 3500 ms.
            reporter.extendTimeout(3500);

            if (characteristic == null) {
                disconnectWithDelay(gatt, false);
                return;
            }

            // Each branch fetches the characteristic matching the fragment it just tested, so a
            // failed read is retried on the same characteristic. A failed read of any other UUID
            // ends the session.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                if (characteristic.getUuid().toString().contains("00004304")) {
                    scheduleRead(gatt, getWriteCharacteristic(gatt));
                } else if (characteristic.getUuid().toString().contains("00004303")) {
                    if (card != null && card.isContinuousMode()) {
                        // In continuous mode the retried data read waits 200 ms first.
                        sleepMs(20 * 10);
                    }
                    scheduleRead(gatt, getDataCharacteristic(gatt));
                } else if (characteristic.getUuid().toString().contains("00004302")) {
                    scheduleRead(gatt, getReadCharacteristic(gatt));
                } else {
                    disconnectWithDelay(gatt, false);
                }
                return;
            }

            currentGatt = gatt;

            // A successful read of any characteristic other than these three is ignored and
            // schedules nothing.
            if (characteristic.getUuid().toString().contains("00004304")) {
                processReadValue(gatt, characteristic);

            } else if (characteristic.getUuid().toString().contains("00004303")) {
                handleDataNotify(gatt, characteristic);

            } else if (characteristic.getUuid().toString().contains("00004302")) {
                handleResponse(gatt, characteristic);
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt,
                                          BluetoothGattCharacteristic characteristic,
                                          int status) {
            // Gets the same timeout extension as reads. card must be non-null here, because its
            // key reference is fetched before state is checked.
            reporter.extendTimeout(3500);
            currentGatt = gatt;

            byte[] keyRef = card.getKeyReference();

            // Each completed write advances the machine. Any state other than 3, 6, 8, 9, 10, 11,
            // 12 and 13 does nothing and leaves the session waiting.
            switch (state) {

                case 3:  // Challenge written — read the reader's data
                    // Records that the challenge reached the reader. When the status byte then has
                    // bit 7 set, handleStatusByte polls again instead of resending the handshake.
                    writeDone = true;
                    proceedAfterWrite(gatt);
                    break;

                case 8:  // Continuation frame written
                    state = 7;
                    scheduleRead(gatt, getReadCharacteristic(gatt));
                    break;

                case 9: {  // Frame written after authentication
                    // Builds the first encrypted command. The raw command is XORed with the chain
                    // block and encrypted under the session key, and the ciphertext becomes the
                    // next chain block, so each frame depends on the previous one.
                    byte[] rawBytes = frame.nextCommand();
                    byte[] plain    = Util.xor(frame.chainBlock, rawBytes);
                    byte   sizeByte = frame.getFrameCode();

                    // The dispatcher gets the plain command and its frame code before encryption.
                    CommandDispatcher.sendFrame(context, frame, sizeByte, rawBytes);
                    byte[] cmdPayload = BlockCipher.encrypt(frame.getSessionKey(), plain);
                    frame.chainBlock = cmdPayload;

                    // The envelope holds the type byte, then the frame code, then the ciphertext.
                    byte[] envelope = Util.concat(new byte[2], cmdPayload);
                    envelope[0] = frame.type;
                    envelope[1] = sizeByte;

                    // In state 12 the next write callback sends an acknowledgement; in state 10
                    // the response is read straight away.
                    state = 10;
                    if (frame.needsAck()) {
                        state = 12;
                    }

                    scheduleWrite(gatt, envelope);
                    break;
                }

                case 10:  // Encrypted command written
                    scheduleRead(gatt, getReadCharacteristic(gatt));
                    break;

                case 11:  // Acknowledgement written
                    scheduleRead(gatt, getReadCharacteristic(gatt));
                    break;

                case 12: {  // Command written, send the acknowledgement
                    // The acknowledgement cryptogram covers the key reference followed by the ack
                    // data and uses the base key, not the session key. handleResponse checks the
                    // reader's reply in state 11.
                    byte[] mixed = Util.concat(keyRef, frame.getAckData());
                    byte[] enc   = BlockCipher.cryptogram(frame.baseKey, mixed);

                    byte[] envelope = Util.concat(new byte[2], enc);
                    envelope[0] = frame.type;
                    envelope[1] = frame.getAckCode();

                    state = 11;
                    scheduleWrite(gatt, envelope);
                    break;
                }

                case 6:  // Retry frame written
                    state = 7;
                    scheduleRead(gatt, getReadCharacteristic(gatt));
                    break;

                case 13: {  // Invalid-key frame written
                    // A rejected key ends the session with status 20 and a toast. Otherwise
                    // polling of the 00004304 characteristic starts again.
                    if (frame.isKeyRejected()) {
                        frame.status = 20;
                        showInvalidKeyToast();
                        gatt.disconnect();
                        break;
                    }
                    scheduleRead(gatt, getWriteCharacteristic(gatt));
                    break;
                }

                default:
                    break;
            }
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // Connecting clears the timed-out flag. resetFlags then sets state to 0 and disables
            // sending and reading until the teardown timers restore them.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                connected    = true;
                sessionTimedOut = false;
                resetFlags();

                if (state != 0) {
                    disconnectWithDelay(gatt, false);
                    return;
                }

                // onServicesDiscovered acts only in state 1.
                state     = 1;
                currentGatt = gatt;

                // With no reader object the client is closed at once, which also resets the
                // reconnect count.
                if (card == null) {
                    closeGatt(gatt);
                    return;
                }

                card.onConnected();
                gatt.discoverServices();
                NotificationHelper.notifyConnected(context, card);
                CommandDispatcher.release(context);

            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // A drop reconnects only when a card is known and the exchange has not started
                // (states 99, 0 and 1). A drop in any later state ends the session.
                if (card != null
                        && (state == 99 || state == 0 || state == 1)) {

                    // Post-increment allows attempts while the count goes 0→1 … 4→5, so five
                    // reconnects in total. The GATT cache refresh runs only on the fifth.
                    // closeGatt sets the count back to 0. A session with no frame yet has no status
                    // to set when it gives up.
                    if (reconnectCount++ < MAX_RECONNECT_ATTEMPTS) {
                        if (reconnectCount == MAX_RECONNECT_ATTEMPTS) {
                            refreshGattCache(gatt);
                        }
                        resetFlags();
                        // The dropped client is closed before the new one is opened.
                        gatt.close();
                        // Passes autoConnect false and reuses the same callback, so the new client
                        // comes back into this method.
                        card.getDevice().connectGatt(context, false, gattCallback);
                    } else {
                        if (frame != null) frame.status = 21;
                        disconnectWithDelay(gatt, false);
                    }
                } else {
                    // Once the exchange has begun, true is passed only when the transaction ended
                    // with status 0 and the session is still marked connected. Every other case
                    // passes false.
                    if (frame != null
                            && frame.status == 0
                            && connected) {
                        disconnectWithDelay(gatt, true);
                    } else {
                        disconnectWithDelay(gatt, false);
                    }
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // A discovery result with a failing status, or one that arrives outside state 1, is
            // dropped and schedules nothing.
            if (status == BluetoothGatt.GATT_SUCCESS && state == 1) {
                currentGatt = gatt;
                writeDone   = false;
                // Each discovery gets a fresh list, so frame types from an earlier attempt do not
                // carry over.
                pendingIds  = new ArrayList<Integer>();

                // If a transaction of type 64 or 65 already exists, the initial status read is
                // skipped and the challenge is written directly. Otherwise the 00004304
                // characteristic is read first and state becomes 2.
                if (frame != null && isSpecialType()) {
                    sendHandshake(gatt);
                    loadTimings();
                    return;
                }

                scheduleRead(gatt, getWriteCharacteristic(gatt));
                state = 2;
            }
        }
    };

    // -------------------------------------------------------------------------
    // Constructor (private — singleton)
    // -------------------------------------------------------------------------

    private GattSessionManager(Context context, ArcBlue blueReader,
                               ConnectionListener reporter, DataStore dbHelper) {
        this.context   = context;
        this.blueReader = blueReader;
        this.reporter  = reporter;
        this.dbHelper  = dbHelper;
        // GATT reads and writes are posted to this handler, so they run on the main thread rather
        // than on the thread delivering the callback.
        mainHandler    = new Handler(this.context.getMainLooper());
    }

    // -------------------------------------------------------------------------
    // State accessors
    // -------------------------------------------------------------------------

    boolean canSend()               { return sendAllowed; }
    boolean canRead()               { return readAllowed; }
    boolean isConnected()           { return connected; }
    boolean isStopRequested()       { return stopRequested; }
    /**
     * Also sets the static disconnectPending, which both timeoutTask and closeGatt act on.
     */
    void    requestStop()           { disconnectPending = true; stopRequested = true; }
    void    clearStopRequest()      { stopRequested = false; }
    /**
     * Disables both capabilities until the teardown timers or timeoutTask turn them back on.
     */
    private void resetFlags()       { state = 0; sendAllowed = false; readAllowed = false; }
    private void setIdle()          { state = 99; }
    /**
     * Types 64 and 65 take the key-checked path. sendHandshake validates the key, a cryptogram
     * mismatch sends an invalid-key frame, and the outcome is recorded through DeviceIdentity.
     */
    private boolean isSpecialType() {
        return frame != null
                && (frame.type == 64
                    || frame.type == 65);
    }

    /**
     * For example, with no frame, sending is enabled again 3000 ms after teardown and reading 1000
     * ms after it.
     */
    private void loadTimings() {
        if (frame != null) {
            waitDelay    = frame.getWaitDelay();
            cooldownDelay = frame.getCooldownDelay();
        } else {
            waitDelay    = 3000;
            cooldownDelay = 1000;
        }
    }

    // -------------------------------------------------------------------------
    // Session teardown
    // -------------------------------------------------------------------------

    void cancelSession(boolean cool) {
        // Tears down the latest client from outside the callbacks. State goes idle before the
        // close.
        scheduleTimers(cool);
        setIdle();
        closeGatt(currentGatt);
    }

    private void scheduleTimers(boolean cool) {
        // The delays are read from the fields at call time, so values set just before teardown
        // apply, such as the 3000 and 3000 used for an unknown type.
        int wait     = waitDelay;
        int cooldown = cooldownDelay;
        reporter.onSessionEnding();
        // Pending tasks are removed first so repeated teardowns do not stack; only the newest
        // deadlines enable the flags.
        delayHandler.removeCallbacks(enableSendTask);
        delayHandler.removeCallbacks(enableReadTask);
        delayHandler.postDelayed(enableSendTask, wait);
        delayHandler.postDelayed(enableReadTask, cooldown);
    }

    private void closeGatt(BluetoothGatt gatt) {
        // Each step has its own try, so a failing disconnect still lets close run. A null client
        // throws in both steps, is only logged, and the rest of teardown still runs.
        try { gatt.disconnect(); } catch (Exception e) { e.printStackTrace(); }
        try { gatt.close();    } catch (Exception e) { e.printStackTrace(); }

        // connected is read here before it is cleared below, so the disconnect notice and
        // setEnabled see the value from before teardown.
        if (connected) {
            NotificationHelper.notifyDisconnected(context, card);
        }
        CommandDispatcher.setEnabled(context, connected);

        if (FrameHandler.containsKnownType(pendingIds)) {
            blueReader.getCardStore().needsResync();
        }

        if (dbHelper != null) {
            dbHelper.closeDatabaseIfUnused((SQLiteDatabase) null);
        }

        final TaptapService svc = TaptapService.getInstance();
        if (svc != null) {
            svc.securityCheckStart();
        }

        // Resetting the count gives the next session five reconnect attempts again.
        reconnectCount = 0;
        // clearSession only posts work, so frame is still set when onSessionClosed runs below.
        // card is kept for the next connect.
        clearSession();
        disconnectPending = false;
        clearStopRequest();
        connected         = false;
        reporter.onSessionClosed(card);
    }

    private void clearSession() {
        // The reset runs on the main looper through a one-off message, so it can be requested from
        // any thread. The frame reference is dropped only when that message is handled.
        final Handler h = new Handler(context.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {

                ChallengeGenerator.reset();
                if (frame != null) {
                    frame.clear();
                }
                BlockCipher.clear();
                frame = null;
            }
        };
        h.obtainMessage(0, null).sendToTarget();
    }

    // -------------------------------------------------------------------------
    // Session lifecycle helpers
    // -------------------------------------------------------------------------

    private BluetoothGattCharacteristic getSetupCharacteristic(BluetoothGatt gatt) {
        return findCharacteristic(gatt, "00004301");
    }

    /**
     * Calls the client's non-public refresh method by reflection to clear its cached services. A
     * missing method or a failing call is only logged.
     */
    private void refreshGattCache(BluetoothGatt gatt) {
        try {
            Method m = gatt.getClass().getMethod("refresh");
            if (m != null) {
                m.invoke(gatt);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void disconnectWithDelay(BluetoothGatt gatt, boolean cooldown) {
        scheduleTimers(cooldown);
        closeGatt(gatt);
    }

    /**
     * Each call posts another timeoutTask run ten seconds ahead without removing earlier ones.
     * With active set, both capabilities go off now, and that task is what turns them back on.
     */
    void startTimeout(boolean active) {
        sessionTimedOut = true;
        timeoutHandler.postDelayed(timeoutTask, 10000);
        state = 99;
        if (active) {
            sendAllowed = false;
            readAllowed = false;
        }
    }

    // -------------------------------------------------------------------------
    // GATT helpers
    // -------------------------------------------------------------------------

    private BluetoothGattCharacteristic getReadCharacteristic(BluetoothGatt gatt) {
        return findCharacteristic(gatt, "00004302");
    }

    private BluetoothGattCharacteristic getWriteCharacteristic(BluetoothGatt gatt) {
        return findCharacteristic(gatt, "00004304");
    }

    private BluetoothGattCharacteristic getDataCharacteristic(BluetoothGatt gatt) {
        return findCharacteristic(gatt, "00004303");
    }

    /**
     * Searches only services whose UUID string contains 00005301 and returns the first
     * characteristic there whose UUID string contains the fragment. It returns null when nothing
     * matches, as happens before discovery has filled the service list.
     */
    private BluetoothGattCharacteristic findCharacteristic(BluetoothGatt gatt, String uuidFragment) {
        for (BluetoothGattService svc : gatt.getServices()) {
            if (!svc.getUuid().toString().contains("00005301")) continue;
            for (BluetoothGattCharacteristic c : svc.getCharacteristics()) {
                if (c.getUuid().toString().contains(uuidFragment)) {
                    return c;
                }
            }
        }
        return null;
    }

    // -------------------------------------------------------------------------
    // Internal helpers
    // -------------------------------------------------------------------------

    private void sendHandshake(BluetoothGatt gatt) {
        // For types 64 and 65 the key is checked first. Without a valid key, the failure is
        // recorded, the status is reported and the link is dropped before any challenge is sent.
        if (isSpecialType()) {
            NotificationHelper.notifyType(context, card, frame.type);
            if (!frame.hasValidKey()) {
                releaseKeyStore();
                CommandDispatcher.sendStatus(frame, context);
                NotificationHelper.notifyStatus(context, frame.status);
                gatt.disconnect();
                return;
            }
        }

        // The challenge frame is the type byte, the challenge code, then the generated nonce.
        // frame must be non-null here.
        byte[] nonce     = ChallengeGenerator.generate();
        byte[] challenge = Util.concat(new byte[2], nonce);
        challenge[0]     = frame.type;
        challenge[1]     = frame.getChallengeCode();

        // In state 3 the write callback moves on to reading the 00004303 characteristic.
        state = 3;
        scheduleWrite(gatt, challenge);
    }

    private void showInvalidKeyToast() {
        // A toast must be shown from a looper thread, so this is posted to the main handler, and
        // the key failure is recorded there too.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context,
                        context.getResources().getString(R.string.toast_invalid_key),
                        Toast.LENGTH_SHORT).show();
                releaseKeyStore();
            }
        });
    }

    private void releaseKeyStore() {
        if (isSpecialType()) {
            DeviceIdentity.markFailure();
            DeviceIdentity.saveFailure(context);
        }
    }

    private void refreshKeyStore() {
        if (isSpecialType()) {
            DeviceIdentity.markSuccess();
            DeviceIdentity.saveSuccess(context);
        }
    }

    private void handleDataNotify(BluetoothGatt gatt, BluetoothGattCharacteristic c) {
        byte[] raw = c.getValue();

        // In mode 4, a value equal to sixteen zero bytes is treated as not ready and read again.
        if (card.getMode() == 4 && Arrays.equals(raw, new byte[16])) {
            scheduleRead(gatt, getDataCharacteristic(gatt));
            return;
        }

        // Storing the data moves the machine to state 5. After a 250 ms pause the 00004302
        // response is read, and the dispatcher is told once that read is posted.
        card.setData(raw);
        state = 5;
        sleepMs(5 * 50);
        scheduleRead(gatt, getReadCharacteristic(gatt));
        CommandDispatcher.handleReceived(frame, context);
    }

    private void processReadValue(BluetoothGatt gatt,
                                   BluetoothGattCharacteristic characteristic) {
        // A null value schedules nothing further. The value needs at least two bytes: the first is
        // the type and the second is the status byte.
        if (characteristic.getValue() == null) return;

        CommandDispatcher.sendCommand(
                context,
                characteristic.getValue()[0],
                characteristic.getValue()[1]);

        // While card is in its initial state, a transaction is built; after that, the status byte
        // is interpreted.
        if (card.isInitialState()) {
            // true means teardown already ran with its own 3000 and 3000 delays, so loadTimings is
            // skipped to keep them.
            if (handleInitialValue(gatt, characteristic)) return;
        } else {
            handleStatusByte(gatt, characteristic.getValue()[1]);
        }
        loadTimings();
    }

    private boolean handleInitialValue(BluetoothGatt gatt,
                                       BluetoothGattCharacteristic characteristic) {
        // Each initial status read replaces any earlier transaction with a new one.
        frame   = new BleTransaction((byte) 0);
        frame.type = characteristic.getValue()[0];
        int t   = frame.type;
        frame.type = (byte) ((t < 0) ? t + 256 : t);

        NotificationHelper.notifyType(context, card, frame.type);

        // A challenge is sent only when the type byte is neither 0 nor -1 (0xFF) and the second
        // byte is 0. For example, a value starting 0x00, or one whose second byte is non-zero,
        // takes the else branch and polls again.
        if (frame.type != -1 && frame.type != 0
                && 0 == characteristic.getValue()[1]) {

            // An unknown type ends the session. Both delays are set to 3000 ms first, so send and
            // read come back three seconds after teardown.
            if (!FrameHandler.isKnownType(frame)) {
                waitDelay     = 3000;
                cooldownDelay = 3000;
                disconnectWithDelay(gatt, false);
                return true;
            }

            byte[] nonce     = ChallengeGenerator.generate();
            // The type is recorded so closeGatt can decide whether to resync the card store.
            pendingIds.add((int) frame.type);
            byte[] challenge = Util.concat(new byte[2], nonce);
            challenge[0]     = frame.type;
            challenge[1]     = frame.getChallengeCode();

            state = 3;
            scheduleWrite(gatt, challenge);
        } else {
            // Any other value re-reads the same characteristic, polling until the reader reports a
            // type that qualifies.
            scheduleRead(gatt, getWriteCharacteristic(gatt));
        }
        return false;
    }

    private void handleStatusByte(BluetoothGatt gatt, byte statusByte) {
        if (frame == null) return;
        // Leaving the initial path drops the recorded types, so a later teardown does not ask for
        // a resync based on them.
        pendingIds = null;
        // Bit 7 set after a challenge was written means keep polling. An aborted transaction
        // reports status 3 and disconnects. Otherwise the handshake is sent again.
        if (Util.isBitSet(statusByte, 7) && writeDone) {
            scheduleRead(gatt, getWriteCharacteristic(gatt));
        } else if (frame.aborted) {
            frame.status = 3;
            CommandDispatcher.sendStatus(frame, context);
            NotificationHelper.notifyStatus(context, frame.status);
            gatt.disconnect();
        } else {
            sendHandshake(gatt);
        }
    }

    private void proceedAfterWrite(BluetoothGatt gatt) {
        // State 4 marks the pending data read. A 200 ms pause comes first when there is no card or
        // the reader is in continuous mode.
        state = 4;
        if (card == null || card.isContinuousMode()) {
            sleepMs(20 * 10);
        }
        scheduleRead(gatt, getDataCharacteristic(gatt));
    }

    private void handleResponse(BluetoothGatt gatt,
                                 BluetoothGattCharacteristic characteristic) {
        byte[] raw = characteristic.getValue();

        // Every response is first checked against the transaction's valid status codes. On failure
        // the status becomes 3: type 36 clears aborted and keeps polling the 00004304
        // characteristic, while other types stay aborted and disconnect.
        if (!frame.isValidStatus(raw[1])) {
            frame.status = 3;
            frame.aborted = true;
            if (frame.type == 36) {
                frame.aborted = false;
                scheduleRead(gatt, getWriteCharacteristic(gatt));
            } else {
                frame.aborted = true;
                gatt.disconnect();
            }
            return;
        }

        byte[] keyRef    = card.getKeyReference();
        byte[] nonce     = ChallengeGenerator.generate();
        byte[] command;

        switch (state) {

            case 5: {  // Cryptogram check
                // The base key resolved here is used for every later cryptogram and
                // acknowledgement in the session.
                frame.baseKey = FrameHandler.resolveName(frame);

                // The expected cryptogram covers the nonce followed by the key reference. It is
                // compared with Util.subArray(raw, 2, 16), which is also kept for the later
                // authentication check.
                byte[] mixed    = Util.concat(nonce, keyRef);
                byte[] expected = BlockCipher.cryptogram(frame.baseKey, mixed);
                byte[] received = Util.subArray(raw, 2, 16);

                frame.readerCryptogram = received;
                frame.setChallenge(keyRef);
                // Chaining starts from the key reference, which the first encrypted command is
                // XORed with.
                frame.chainBlock = keyRef;

                // There are three outcomes. A match sends the first encrypted command just as the
                // state 9 write path does. Types 64 and 65 send an 18-byte frame of type, 0xFD and
                // zeros (state 13). Other types reset the challenge and send a retry cryptogram
                // over key reference then nonce (state 6).
                if (Util.equalBytes(expected, frame.readerCryptogram)) {
                    FrameHandler.prepareResponse(frame, dbHelper);

                    command = frame.nextCommand();
                    byte[] plain  = Util.xor(frame.chainBlock, command);
                    byte sizeByte = frame.getFrameCode();

                    CommandDispatcher.sendFrame(context, frame, sizeByte, command);
                    byte[] cmdData = BlockCipher.encrypt(frame.getSessionKey(), plain);
                    frame.chainBlock = cmdData;

                    byte[] envelope = Util.concat(new byte[2], cmdData);
                    envelope[0] = frame.type;
                    envelope[1] = sizeByte;

                    state = 10;
                    if (frame.needsAck()) {
                        state = 12;
                    }
                    scheduleWrite(gatt, envelope);

                } else if (isSpecialType()) {
                    command    = new byte[18];
                    command[0] = frame.type;
                    command[1] = (byte) 253;
                    state      = 13;
                    scheduleWrite(gatt, command);

                } else {
                    frame.resetChallenge();
                    byte[] retryMixed = Util.concat(keyRef, nonce);
                    byte[] enc        = BlockCipher.cryptogram(frame.baseKey, retryMixed);
                    byte[] envelope   = Util.concat(new byte[2], enc);
                    envelope[0]       = frame.type;
                    envelope[1]       = frame.getRetryCode();
                    state             = 6;
                    scheduleWrite(gatt, envelope);
                }
                break;
            }

            case 7: {  // Result
                // Decrypts the response, XORs it with the previous chain block, and makes the
                // received ciphertext the next chain block, mirroring the send side.
                boolean hasPayload = Util.isBitSet(raw[1], 7);
                byte[]  encData    = Util.subArray(raw, 2, 16);
                byte[]  decData    = BlockCipher.decrypt(frame.getSessionKey(), encData);
                byte[]  combined   = Util.xor(frame.chainBlock, decData);
                frame.setResponse(combined);
                frame.chainBlock = encData;

                CommandDispatcher.dispatchFrame(frame, raw[1], combined, context);

                // Bit 7 of the status byte means more data follows. A continuation frame is
                // written, and state 8 brings the next read back here.
                if (hasPayload) {
                    byte[] envelope = Util.concat(new byte[2], frame.pendingData);
                    envelope[0]     = frame.type;
                    envelope[1]     = frame.getContinueCode();
                    state           = 8;
                    scheduleWrite(gatt, envelope);
                } else {
                    // With no more data, the reader is authenticated by comparing a cryptogram
                    // over the nonce, key reference and counter with the cryptogram kept from
                    // state 5.
                    byte[] mixed    = Util.buildBlock(nonce, keyRef, frame.getCounter());
                    byte[] enc      = BlockCipher.cryptogram(frame.baseKey, mixed);
                    boolean matches = Util.equalBytes(enc, frame.readerCryptogram);

                    frame.authenticated = matches;
                    // On success the status is computed and the pending data is written. The state
                    // 9 write callback then sends the first encrypted command.
                    if (frame.authenticated) {
                        frame.authenticated = true;
                        FrameHandler.computeStatus(frame, dbHelper);

                        byte[] envelope = Util.concat(new byte[2], frame.pendingData);
                        envelope[0]     = frame.type;
                        envelope[1]     = frame.getContinueCode();
                        state           = 9;
                        scheduleWrite(gatt, envelope);
                    } else {
                        frame.authenticated = false;
                        frame.status = 1;
                        // On failure the status is 1. A repeating transaction fires an
                        // auto-restart event after 200 ms, then disconnects or, in continuous
                        // mode, polls again. A single-shot transaction reports and disconnects.
                        if (!frame.isSingleShot()) {
                            sleepMs(10 * 20);
                            BleEventDispatcher.notifyAutoRestart(context, frame);
                            if (frame.closeOnEvent) {
                                gatt.disconnect();
                            } else {
                                sleepMs(50);
                                if (card.isContinuousMode()) {
                                    scheduleRead(gatt, getWriteCharacteristic(gatt));
                                }
                            }
                        } else {
                            CommandDispatcher.sendStatus(frame, context);
                            gatt.disconnect();
                        }
                    }
                }
                break;
            }

            case 10: {  // After encrypted command written
                // nextStep advances before the next command is fetched, so each read in state 10
                // sends the following command with the same chaining as state 9.
                frame.nextStep();
                command = frame.nextCommand();
                byte[] plain  = Util.xor(frame.chainBlock, command);
                byte sizeByte = frame.getFrameCode();

                CommandDispatcher.sendFrame(context, frame, sizeByte, command);
                byte[] cmdData = BlockCipher.encrypt(frame.getSessionKey(), plain);
                frame.chainBlock = cmdData;

                byte[] envelope = Util.concat(new byte[2], cmdData);
                envelope[0]     = frame.type;
                envelope[1]     = sizeByte;

                state = 10;
                if (frame.needsAck()) {
                    state = 12;
                }
                scheduleWrite(gatt, envelope);
                break;
            }

            case 11: {  // After acknowledgement
                // The reader's acknowledgement must equal a cryptogram over a leading byte 1
                // followed by the ack data. For example, 15 bytes of ack data give a 16-byte
                // input.
                byte[] payload   = Util.subArray(raw, 2, 16);
                byte[] mixed     = frame.getAckData();
                byte[] withFlag  = Util.concat(new byte[1], mixed);
                withFlag[0]      = 1;
                byte[] expected  = BlockCipher.cryptogram(frame.baseKey, withFlag);

                // A match sets status 0, processes the request, announces completion for types 64
                // and 65 and records success. A mismatch sets status 1 and records failure.
                if (Util.equalBytes(payload, expected)) {
                    frame.status = 0;
                    FrameHandler.processRequest(frame, dbHelper);
                    if (isSpecialType() && frame != null) {
                        AuthEventBus.notifyCompleted(
                                context,
                                frame.getLabel().getNameASCII(),
                                card.getIdentifier(context),
                                0);
                    }
                    refreshKeyStore();
                } else {
                    frame.status = 1;
                    releaseKeyStore();
                }

                CommandDispatcher.sendStatus(frame, context);
                NotificationHelper.notifyStatus(context, frame.status);

                // A single-shot transaction disconnects when it is type 4 or the reader is in
                // continuous mode. A repeating one fires auto-restart, then disconnects or polls.
                // Any other single-shot case polls the 00004304 characteristic after 2 ms.
                if ((frame.type == 4 || card.isContinuousMode()) && frame.isSingleShot()) {
                    gatt.disconnect();
                } else if (!frame.isSingleShot()) {
                    sleepMs(2);
                    BleEventDispatcher.notifyAutoRestart(context, frame);
                    if (frame.closeOnEvent) {
                        gatt.disconnect();
                    } else {
                        sleepMs(2);
                        scheduleRead(gatt, getWriteCharacteristic(gatt));
                    }
                } else {
                    sleepMs(2);
                    scheduleRead(gatt, getWriteCharacteristic(gatt));
                }
                break;
            }

            default:
                break;
        }
    }

    // -------------------------------------------------------------------------
    // Async read/write dispatch helpers
    // -------------------------------------------------------------------------

    private void scheduleRead(final BluetoothGatt gatt,
                               final BluetoothGattCharacteristic characteristic) {
        // Posted with no delay, so the read starts on the main thread after the current callback
        // returns. If all three attempts fail, the session is torn down.
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!tryReadCharacteristic(gatt, characteristic)) {
                    disconnectWithDelay(gatt, false);
                }
            }
        }, 0);
    }

    private void scheduleWrite(final BluetoothGatt gatt, final byte[] payload) {
        // Same posting and teardown pattern as scheduleRead, applied to frame writes.
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!writeWithRetry(gatt, payload)) {
                    disconnectWithDelay(gatt, false);
                }
            }
        }, 0);
    }

    private boolean tryReadCharacteristic(BluetoothGatt gatt,
                                           BluetoothGattCharacteristic characteristic) {
        int attempts = 0;
        while (attempts < 3) {
            // readCharacteristic returns false when the request cannot be started, so up to three
            // attempts are made.
            if (gatt.readCharacteristic(characteristic)) return true;
            attempts++;
            sleepMs(0);
        }
        return false;
    }

    private boolean writeWithRetry(BluetoothGatt gatt, byte[] payload) {
        // Every frame goes to the 00004301 characteristic. If that characteristic is missing, the
        // call fails at once and the caller tears down.
        BluetoothGattCharacteristic c = getSetupCharacteristic(gatt);
        if (c == null) return false;
        c.setValue(payload);
        // Write type 2 is WRITE_TYPE_DEFAULT, a write with response, which produces the
        // onCharacteristicWrite calls that drive the state machine.
        c.setWriteType(2);

        int attempts = 0;
        while (attempts < 3) {
            if (gatt.writeCharacteristic(c)) return true;
            attempts++;
            sleepMs(0);
        }
        return false;
    }

    private void sleepMs(int ms) {
        try {
            // Blocks the calling thread, including the GATT callback thread when called from
            // there. An interrupt ends the pause early and is only logged.
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
}
