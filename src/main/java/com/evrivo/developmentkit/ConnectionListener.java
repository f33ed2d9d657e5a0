/*
 * Runs the phone's side of reader discovery and reader sessions. Scan results are posted to a
 * main-looper handler and filtered for the reader service. Each becomes a CredentialReader keyed
 * by device address, with a last-seen time. A reader with a frame waiting starts a session at
 * once; a newly seen reader makes the host hear about the cards of its site. authenticate and
 * connectForRemote pick the strongest reader heard within the last ten seconds and start a session
 * through GattSessionManager. Only one session runs at a time: sessionRunning is set on start and
 * cleared by onSessionClosed, and a deadline timer ends sessions that stall.
 */
package com.evrivo.developmentkit;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;
import android.os.ParcelUuid;
import android.os.SystemClock;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Finds card readers with Android's BLE scanner (a service whose UUID holds 00005301), keeps a
 * CredentialReader for each reader in range, tells the host when a reader asks for cards, and runs
 * a GattSessionManager session with the nearest reader to authenticate or press a remote button.
 */
final class ConnectionListener {
    static final String READER_SERVICE_FRAGMENT = "00005301";
    /** Result codes that ArcBlue turns into toasts. */
    static final int RESULT_STARTED = 0;
    static final int RESULT_NO_DEVICE = 7;
    static final int RESULT_NO_SITE_CODE = 6;
    static final int RESULT_COOLDOWN = 10;
    static final int RESULT_BLUETOOTH_OFF = 12;
    static final int RESULT_CONNECTION = 18;
    /** The frames the phone starts with a card. */
    static final byte AUTHENTICATION = 64;
    static final byte REMOTE = 65;
    /** How long a reader stays in range after its last advertisement. */
    private static final long READER_TIMEOUT_MS = 10000;
    /** How long a session may run without an exchange with the reader. */
    private static final long SESSION_TIMEOUT_MS = 3500;

    long lastToastTime;

    private final Context context;
    private final ArcBlue arcBlue;
    private final Handler handler;
    /**
     * Readers by device address; each advertisement replaces the entry, so its RSSI and flags are
     * always the latest.
     */
    private final Map<String, CredentialReader> readers = new ConcurrentHashMap<>();
    /**
     * Elapsed-realtime milliseconds of each address's last advertisement; this class never removes
     * entries, it only ages them out by comparing times.
     */
    private final Map<String, Long> lastSeen = new ConcurrentHashMap<>();
    private BluetoothLeScanner scanner;
    private boolean scanning;
    private boolean sessionRunning;
    /**
     * The cards of the running authentication; empty when none is in progress.
     */
    private List<Vcard> sessionCards = java.util.Collections.emptyList();
    /**
     * Elapsed-realtime deadline of the running session; extendTimeout only ever moves it later.
     */
    private long sessionDeadline;

    private ConnectionListener(Context context, ArcBlue arcBlue) {
        this.context = context;
        this.arcBlue = arcBlue;
        // Main-looper handler: scan results and the session timeout are handled on the main
        // thread.
        this.handler = new Handler(context.getMainLooper());
    }

    static ConnectionListener create(Context context, ArcBlue arcBlue) {
        return new ConnectionListener(context.getApplicationContext(), arcBlue);
    }

    void startScan() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Does nothing when a scan already runs or when Bluetooth is missing or off, so repeated
        // calls start at most one scan.
        if (scanning || adapter == null || !adapter.isEnabled() || adapter.getBluetoothLeScanner() == null) {
            return;
        }
        scanner = adapter.getBluetoothLeScanner();
        try {
            scanner.startScan(scanCallback);
            scanning = true;
        } catch (SecurityException e) {
            scanning = false;
        }
    }

    void stopScan() {
        if (scanning && scanner != null) {
            try {
                scanner.stopScan(scanCallback);
            } catch (IllegalStateException | SecurityException e) {
                // Bluetooth went off: the scan has ended already.
            }
        }
        // Cleared even when stopping failed, so the next startScan is not blocked.
        scanning = false;
    }

    boolean isScanning() {
        return scanning;
    }

    private static boolean isReader(ScanRecord record) {
        List<ParcelUuid> uuids = record == null ? null : record.getServiceUuids();
        if (uuids == null) {
            return false;
        }
        for (ParcelUuid uuid : uuids) {
            // Matches a substring of the UUID's text, so any service UUID that contains 00005301,
            // in any position, marks a reader.
            if (uuid.toString().contains(READER_SERVICE_FRAGMENT)) {
                return true;
            }
        }
        return false;
    }

    private void onReaderAdvertised(ScanResult result) {
        ScanRecord record = result.getScanRecord();
        if (!isReader(record)) {
            return;
        }
        BluetoothDevice device = result.getDevice();
        byte[] advertised = null;
        if (record.getManufacturerSpecificData() != null && record.getManufacturerSpecificData().size() > 0) {
            // Only the first manufacturer entry is read; CredentialReader parses its first four
            // bytes.
            advertised = record.getManufacturerSpecificData().valueAt(0);
        }
        long now = SystemClock.elapsedRealtime();
        Long seen = lastSeen.get(device.getAddress());
        // A reader is new again once it has been out of range (no advertisement) for a while.
        boolean isNew = seen == null || now - seen > READER_TIMEOUT_MS;
        CredentialReader reader = new CredentialReader(device, result.getRssi(), advertised);
        readers.put(device.getAddress(), reader);
        lastSeen.put(device.getAddress(), now);
        // A waiting frame takes priority over the card notification, and neither happens while a
        // session runs.
        if (reader.hasFrameWaiting() && !sessionRunning) {
            // No frame of the phone's own: the session polls the reader's status for its frame.
            startSession(reader, null);
        } else if (isNew && !sessionRunning) {
            List<Vcard> cards = cardsFor(reader);
            if (!cards.isEmpty()) {
                AuthEventBus.notifyDetected(context, cards, reader.getMode());
            }
        }
    }

    /** The strongest reader seen lately, or null. */
    private CredentialReader nearestReader() {
        CredentialReader nearest = null;
        long now = SystemClock.elapsedRealtime();
        for (Map.Entry<String, CredentialReader> entry : readers.entrySet()) {
            Long seen = lastSeen.get(entry.getKey());
            // Readers not heard from in the last 10 s are skipped, although they stay in the map.
            if (seen == null || now - seen > READER_TIMEOUT_MS) {
                continue;
            }
            // A higher RSSI means a nearer reader, so -50 beats -70; on a tie, the reader met
            // first in the map's order stays.
            if (nearest == null || entry.getValue().rssi > nearest.rssi) {
                nearest = entry.getValue();
            }
        }
        return nearest;
    }

    /** The cards a reader can take: those of its site. */
    private List<Vcard> cardsFor(CredentialReader reader) {
        DataStore store = arcBlue.getCardStore();
        // A store without cards yields an empty list instead of a query.
        if (store == null || store.getVcardCopies() == null) {
            return java.util.Collections.emptyList();
        }
        return store.getVcardsBySite(reader.getSiteCode());
    }

    private int startSession(CredentialReader reader, BleTransaction frame) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || !adapter.isEnabled()) {
            return RESULT_BLUETOOTH_OFF;
        }
        if (reader == null) {
            return RESULT_NO_DEVICE;
        }
        // Checked after the adapter and the reader, so a missing reader reports 7 even while a
        // session is running.
        if (sessionRunning) {
            return RESULT_COOLDOWN;
        }
        // The manager gets the reader and the frame before the connection starts, so its callback
        // finds them already set.
        GattSessionManager session = GattSessionManager.getInstance(context, arcBlue, this, arcBlue.getCardStore());
        session.card = reader;
        session.frame = frame;
        sessionRunning = true;
        sessionDeadline = SystemClock.elapsedRealtime() + SESSION_TIMEOUT_MS;
        // Removing before posting keeps at most one timeout pending.
        handler.removeCallbacks(sessionTimeout);
        handler.postDelayed(sessionTimeout, SESSION_TIMEOUT_MS);
        if (reader.getDevice().connectGatt(context, false, session.gattCallback) == null) {
            // A failed connect frees the slot for the next session; the timeout already posted
            // then finds no session and returns.
            sessionRunning = false;
            return RESULT_CONNECTION;
        }
        return RESULT_STARTED;
    }

    /** Authenticates the first card with the nearest reader (frame 64, the card's data). */
    void authenticate(List<Vcard> cards, int mode) {
        if (cards != null && !cards.isEmpty()) {
            Vcard card = cards.get(0);
            // Only the first card authenticates, with its data padded to whole blocks; the whole
            // list is kept only when the session actually started.
            if (startSession(nearestReader(), BleTransaction.forCard(AUTHENTICATION, card,
                    Util.padToBlock(card.getDataBytes()))) == RESULT_STARTED) {
                sessionCards = cards;
            }
        }
    }

    /**
     * Presses the card's remote button on the nearest reader (frame 65, the button), under the
     * key of the card as the store holds it (copies handed out carry no key).
     */
    int connectForRemote(Vcard copy, byte button) {
        DataStore store = arcBlue.getCardStore();
        // The stored card is looked up by conf name because handed-out copies carry no key;
        // without a match, the copy itself is used.
        Vcard stored = store == null ? null : store.getVcardByConfName(copy.getConfName());
        Vcard card = stored == null ? copy : stored;
        CredentialReader reader = nearestReader();
        // A site mismatch is refused early. With no reader in range the check is skipped, and
        // startSession reports no device.
        if (reader != null && card.getSiteCode() != null && !card.getSiteCode().equalsIgnoreCase(reader.getSiteCode())) {
            return RESULT_NO_SITE_CODE;
        }
        byte[] command = new byte[16];
        // The button fills the first byte of a single 16-byte block, so the frame has exactly one
        // block.
        command[0] = button;
        return startSession(reader, BleTransaction.forCard(REMOTE, card, command));
    }

    /** A session with a reader is running. */
    boolean isDiscoveryReady() {
        return sessionRunning;
    }

    /** Cards are handed to a reader session that has not ended yet. */
    boolean hasCards() {
        return !sessionCards.isEmpty();
    }

    int getSlotCount() {
        return readers.size();
    }

    void extendTimeout(int ms) {
        // Example: with 1 s left, extendTimeout(3000) moves the deadline to 3 s from now; with 5 s
        // left, the deadline stays.
        sessionDeadline = Math.max(sessionDeadline, SystemClock.elapsedRealtime() + ms);
    }

    void onSessionEnding() {
        lastToastTime = 0;
    }

    void onSessionClosed(CredentialReader reader) {
        // Clearing both the flag and the cards turns hasCards false and lets the next session
        // start.
        sessionRunning = false;
        sessionCards = java.util.Collections.emptyList();
    }

    /** A session still running past its deadline is ended, as a disconnect ends it. */
    private final Runnable sessionTimeout = new Runnable() {
        @Override
        public void run() {
            if (!sessionRunning) {
                return;
            }
            // The timer posts itself again for the remaining time, because extendTimeout may have
            // moved the deadline after the timer was posted.
            long left = sessionDeadline - SystemClock.elapsedRealtime();
            if (left > 0) {
                handler.postDelayed(this, left);
            } else {
                GattSessionManager.getInstance(context, arcBlue, ConnectionListener.this, arcBlue.getCardStore())
                        .cancelSession(false);
            }
        }
    };

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            // Posted to the handler, so advertisements are handled on the main looper together
            // with the session timeout.
            handler.post(() -> onReaderAdvertised(result));
        }

        @Override
        public void onScanFailed(int errorCode) {
            // A failed scan clears the flag, so startScan can try again.
            scanning = false;
        }
    };
}
