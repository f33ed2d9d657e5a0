/*
 * Drives StidService's reader work over BLE in Robolectric against CardReaderStandIn readers that
 * enter and leave range. setUp grants the scan and connect permissions, activates the SDK and
 * stores one CSN_PLUS card whose slot 0 holds KEY. It then resumes the service and records every
 * completed authentication. Tests advance the main looper, mostly through run(), and check what
 * each reader counted and received. Later tests have readers offer numbered card-management frames
 * under a chosen key, then check the card store and the phone's replies. tearDown takes every
 * reader created here out of range so none reaches the next test.
 */
package com.evrivo.developmentkit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Looper;

import app.dalvario.dev.MainActivity;
import app.dalvario.dev.flutter.NativeService;
import app.dalvario.dev.stid.StidService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The card SDK's reader jobs over BLE, against a reader stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class StidReaderTest {
    /**
     * Slot 0 of the stored card holds this key, so a reader built with it authenticates the card.
     */
    private static final String KEY = "000102030405060708090A0B0C0D0E0F";
    /**
     * Stored card data; button presses use CAFEBABE, the part after the first four hex digits.
     */
    private static final String DATA = "0004CAFEBABE";

    private Application app;
    private StidService stid;
    /**
     * Filled by the setUp listener as deviceName/workingMode/authResultCode, one entry per
     * completed authentication.
     */
    private final List<String> completed = new ArrayList<>();
    /**
     * Every reader created, so tearDown can take each one out of range.
     */
    private final List<CardReaderStandIn> readers = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        SdkReset.reset();
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        NativeService nativeService = new NativeService(activity);
        nativeService.init();
        stid = new StidService(activity, nativeService);
        stid.init();
        Vcard card = StidJobsTest.card("0A0000000000000000000000000A", "81", DATA, Vcard.TYPE_CSN_PLUS);
        card.setSlotValue(0, KEY);
        ArcBlue.getInstance(app).getCardStore().insertVcards(Collections.singletonList(card));
        // Resumed only after init has run and the card is in the store.
        stid.onResume();
        ArcBlue.getInstance(app).setOnAuthenticationEventListener(new OnAuthenticationEvent() {
            @Override
            public void onAuthenticationEventDetected(List<Vcard> cards, int event) {
            }

            @Override
            public void onAuthenticationCompleted(String deviceName, int workingMode, int authResultCode) {
                completed.add(deviceName + "/" + workingMode + "/" + authResultCode);
            }
        });
    }

    @After
    public void tearDown() {
        readers.forEach(CardReaderStandIn::leaveRange);
    }

    private CardReaderStandIn reader(String key) {
        // Default reader: a fixed address at -60 with the given key.
        return reader("D0:00:00:00:00:01", -60, key);
    }

    private CardReaderStandIn reader(String mac, int rssi, String key) {
        // Readers share the name, the value 3 and site code 0102 from the card factory; only
        // address, signal strength and key vary.
        CardReaderStandIn reader = new CardReaderStandIn(mac, "Reader", 3, "0102", key);
        readers.add(reader);
        reader.setRssi(rssi);
        reader.enterRange();
        return reader;
    }

    /** Hears one authentication and then unregisters itself, from inside its callback. */
    static class OneShot implements OnAuthenticationEvent {
        int heard;

        @Override
        public void onAuthenticationEventDetected(List<Vcard> cards, int event) {
        }

        @Override
        public void onAuthenticationCompleted(String deviceName, int workingMode, int authResultCode) {
            heard++;
            // Removing itself while the callback is being dispatched must not stop the other
            // listener from hearing later sessions.
            ArcBlue.getInstance(RuntimeEnvironment.getApplication()).removeOnAuthenticationEventListener(this);
        }
    }

    private static void run() {
        // Fifty steps of 100 ms advance the main looper by five seconds, running the timed work
        // posted along the way.
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    @Test
    public void aReaderInRangeAuthenticatesTheStoredCard() {
        CardReaderStandIn reader = reader(KEY);
        run();
        assertEquals(1, reader.getCompletedSessions());
        // The first command the reader receives is the card data padded to a whole block.
        assertArrayEquals(Util.padToBlock(Util.fromHex(DATA)), reader.getCommands().get(0));
        assertEquals(1, completed.size());
        // The entry ends in working mode 3 and result 0.
        assertTrue(completed.get(0), completed.get(0).endsWith("/3/0"));
    }

    @Test
    public void aReaderOnAnotherKeyIsRefused() {
        CardReaderStandIn reader = reader("FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF");
        // Shorter than the session's deadline: the phone's disconnect ends the refused session.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(1, reader.getRefusals());
        assertEquals(0, reader.getCompletedSessions());
        // The refusal is counted once in DeviceIdentity's failure count, and the latest toast
        // reports the invalid key.
        assertEquals(1, DeviceIdentity.getFailureCount(app));
        assertEquals(app.getString(R.string.toast_invalid_key), ShadowToast.getTextOfLatestToast());
        assertTrue(completed.isEmpty());

        // The refused session has ended: a nearer reader on the right key authenticates.
        CardReaderStandIn right = reader("D0:00:00:00:00:03", -40, KEY);
        run();
        assertEquals(1, right.getCompletedSessions());
        assertEquals(1, completed.size());
    }

    @Test
    public void aReaderAwayPastTheTimeoutIsGoneAndAuthenticatesAgainOnItsReturn() {
        OneShot oneShot = new OneShot();
        // Set in addition to the setUp listener, which is not replaced: completed still counts
        // both sessions below.
        ArcBlue.getInstance(app).setOnAuthenticationEventListener(oneShot);
        CardReaderStandIn reader = reader(KEY);
        run();
        assertEquals(1, reader.getCompletedSessions());
        reader.leaveRange();
        // Pressed as it leaves: the session finds no reader to connect to and ends at its deadline.
        stid.clickRemoteButton1("CAFEBABE");
        // Eleven seconds lets the first press's session reach its deadline before the second
        // press.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        stid.clickRemoteButton1("CAFEBABE");
        run();
        // With the reader gone, the second press finds no device and says so in a toast.
        assertEquals(app.getString(R.string.toast_remote_NoDevice), ShadowToast.getTextOfLatestToast());

        reader.enterRange();
        run();
        // Back in range the reader authenticates again, but oneShot, removed after its first
        // session, stays at one.
        assertEquals(2, reader.getCompletedSessions());
        assertEquals(2, completed.size());
        assertEquals(1, oneShot.heard);
    }

    @Test
    public void earlyDropsReconnectOnAFreshClientFiveTimesThenTheSessionCloses() throws Exception {
        CardReaderStandIn reader = reader(KEY);
        run();
        reader.leaveRange();
        GattSessionManager session = GattSessionManager.getInstance(null, null, null, null);
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(reader.getMac());
        // Plants a reader as the session's card and a real client from connectGatt, so the
        // callback can be driven by hand.
        session.card = new CredentialReader(device, -60, null);
        BluetoothGatt gatt = device.connectGatt(app, false, session.gattCallback);
        // Clients before the drops; each reconnect adds one.
        int clients = shadowOf(device).getBluetoothGatts().size();
        // Discovering services, no frame yet: each drop closes the dropped client before the
        // reconnect, and the sixth drop closes the session.
        java.lang.reflect.Field state = GattSessionManager.class.getDeclaredField("state");
        state.setAccessible(true);
        // Sets the private state to 1 by reflection, the discovering-services stage named in the
        // comment above.
        state.setInt(session, 1);
        for (int drop = 0; drop < 6; drop++) {
            session.gattCallback.onConnectionStateChange(gatt, 0, BluetoothProfile.STATE_DISCONNECTED);
            assertTrue(shadowOf(gatt).isClosed());
            // The reconnect's client is the newest on the device, and the next drop is sent to it.
            gatt = shadowOf(device).getBluetoothGatts().get(shadowOf(device).getBluetoothGatts().size() - 1);
        }
        // Six drops but only five new clients: the sixth drop closes the session without
        // reconnecting.
        assertEquals(clients + 5, shadowOf(device).getBluetoothGatts().size());
    }

    @Test
    public void remoteButtonsReachTheReaderInRange() {
        // The call returns Unlocking... even with no reader; the failure shows only as a toast
        // once the looper runs.
        assertEquals("Unlocking...", stid.clickRemoteButton1("CAFEBABE"));
        run();
        assertEquals(app.getString(R.string.toast_remote_NoDevice), ShadowToast.getTextOfLatestToast());

        CardReaderStandIn reader = reader(KEY);
        run();
        // The commands so far come from the authentication; the press must add exactly one after
        // them.
        int before = reader.getCommands().size();
        assertEquals("Unlocking...", stid.clickRemoteButton2("CAFEBABE"));
        run();
        assertEquals(before + 1, reader.getCommands().size());
        // The added command starts with ArcBlue.BUTTON_2_ADR.
        assertEquals(ArcBlue.BUTTON_2_ADR, reader.getCommands().get(before)[0]);
    }

    @Test
    public void aReadersVisitorFrameWritesTheVisitorCard() {
        DataStore store = ArcBlue.getInstance(app).getCardStore();
        // Synced first, so the key file that frame 39 runs under is in place.
        store.syncKeyFile();
        Vcard before = store.getVcardByConfName(Vcard.defaultConfName);
        // Precondition: no card of type CSN_PLUS yet under the default confName.
        assertTrue(before == null || before.getType() != Vcard.TYPE_CSN_PLUS);
        // Frame 39 runs under the key the store's key file holds.
        CardReaderStandIn reader = new CardReaderStandIn("D0:00:00:00:00:02", "Reader", 3, "0102", KEY);
        readers.add(reader);
        // The frame is offered before the reader enters range, so the first session carries it;
        // its record is the phone's address and sixteen zero bytes.
        reader.offerFrame(39, PreferenceStore.getAddress(app), new byte[16]);
        reader.enterRange();
        run();
        assertEquals(1, reader.getCompletedSessions());
        assertEquals(Vcard.TYPE_CSN_PLUS, store.getVcardByConfName(Vcard.defaultConfName).getType());

        // A visitor card is there now: the phone answers 0x25 and the reader does not acknowledge.
        reader.offerFrame(39, PreferenceStore.getAddress(app), new byte[16]);
        run();
        // Still one completed session: the second frame adds none.
        assertEquals(1, reader.getCompletedSessions());
        // The last command starts with 0x25.
        assertEquals(0x25, reader.getCommands().get(reader.getCommands().size() - 1)[0]);
    }

    /** A reader that holds a card-management frame for the phone from the start. */
    private CardReaderStandIn frameReader(int type, String key, byte[] record) {
        CardReaderStandIn reader = new CardReaderStandIn("D0:00:00:00:00:02", "Reader", 3, "0102", KEY);
        readers.add(reader);
        reader.offerFrame(type, key, record);
        reader.enterRange();
        run();
        return reader;
    }

    private static byte[] sent(CardReaderStandIn reader, int from) {
        // Joins every command from index from onward, so a multi-block reply compares as one
        // array.
        byte[] blocks = new byte[0];
        for (byte[] block : reader.getCommands().subList(from, reader.getCommands().size())) {
            blocks = Util.concat(blocks, block);
        }
        return blocks;
    }

    @Test
    public void aReadersFramesSelectRewriteExportAndDeleteACard() {
        String secondary = "F0E0D0C0B0A090807060504030201000";
        String confName = "0B000000000000000000000000B0";
        String name = "4E6577204E616D65000000000000";
        DataStore store = ArcBlue.getInstance(app).getCardStore();
        Vcard card = StidJobsTest.card(confName, "81", DATA, Vcard.TYPE_CSN_PLUS);
        card.setSlotValue(0, KEY);
        card.setSlotValue(1, secondary);
        store.insertVcards(Collections.singletonList(card));
        // confName is 14 bytes; two zero bytes pad select to one 16-byte block.
        byte[] select = Util.fromHex(confName + "0000");

        // 37 selects the card under the default key and sets the reader keys.
        CardReaderStandIn reader = frameReader(37, BlockCipher.getDefaultKey(), select);
        assertEquals(1, reader.getCompletedSessions());

        // 33, in a later session under the primary key: a three-block record rewrites the card.
        reader.offerFrame(33, KEY, Util.fromHex(confName + "0102" + name + "8100" + "0004CAFEBABE" + "00000000000000000000"));
        run();
        assertEquals(2, reader.getCompletedSessions());
        assertEquals(name, store.getVcardByConfName(confName).getName());

        // 34 under the secondary key: the phone exports the card block by block.
        int before = reader.getCommands().size();
        reader.offerFrame(34, secondary, select);
        run();
        assertEquals(3, reader.getCompletedSessions());
        // Three commands, one per 16-byte block, which together equal buildVcardReply for the same
        // select.
        assertEquals(3, reader.getCommands().size() - before);
        assertArrayEquals(store.buildVcardReply(select), sent(reader, before));

        // 35 under the primary key deletes it.
        reader.offerFrame(35, KEY, select);
        run();
        assertEquals(4, reader.getCompletedSessions());
        assertNull(store.getVcardByConfName(confName));
    }

    @Test
    public void afterARestartFramesUnderTheDefaultKeyImportANamedCardAndGetTheConfNames() throws Exception {
        String defaultKey = BlockCipher.getDefaultKey();
        // As after a restart: the keys were generated before, so none is generated now.
        SdkReset.setStatic(BlockCipher.class, "defaultKey", null);
        String confName = "0C000000000000000000000000C0";
        DataStore store = ArcBlue.getInstance(app).getCardStore();

        // Frame 38's record is 32 bytes, two blocks: confName, two zero bytes, a 14-byte name and
        // two more zero bytes.
        CardReaderStandIn reader = frameReader(38, defaultKey, Util.fromHex(confName + "0000" + "4E616D6500000000000000000000" + "0000"));
        assertEquals(1, reader.getCompletedSessions());
        assertNotNull(store.getVcardByConfName(confName));

        int before = reader.getCommands().size();
        // Frame 32 carries an empty record; the phone's reply must equal packConfNames().
        reader.offerFrame(32, defaultKey, new byte[0]);
        run();
        assertEquals(2, reader.getCompletedSessions());
        assertArrayEquals(store.packConfNames(), sent(reader, before));
    }

    @Test
    public void theForegroundServiceStartsAndTakesTheSettings() {
        ArcBlue arcBlue = ArcBlue.getInstance(app);
        // The call only records a started-service intent; the service is built by hand from it
        // below.
        arcBlue.startForegroundService(app);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(TaptapService.class.getName(), started.getComponent().getClassName());
        // Created and given a start command, after which isRunning reports true.
        TaptapService service = Robolectric.buildService(TaptapService.class, started).create().startCommand(0, 1).get();
        assertTrue(TaptapService.isRunning());
        // Settings changed on ArcBlue after the start are read back from the running service
        // instance.
        arcBlue.setTaptapSensitivityLevel(4);
        arcBlue.turnTaptapOff();
        assertEquals(4, service.getSensitivity());
        assertEquals(false, service.isTaptapEnabled());
        // Stopping through ArcBlue clears isRunning.
        arcBlue.stopForegroundService();
        assertEquals(false, TaptapService.isRunning());
    }
}
