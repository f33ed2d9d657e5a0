package com.garlalin.ocssmartlibrary;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;

import com.garlalin.ocssmartlibrary.callbacks.ProcessCallback;
import com.garlalin.ocssmartlibrary.callbacks.ScanCallback;
import com.garlalin.ocssmartlibrary.datamodel.AutomaticOpening;
import com.garlalin.ocssmartlibrary.datamodel.Event;
import com.garlalin.ocssmartlibrary.datamodel.Parser;
import com.garlalin.ocssmartlibrary.license.License;
import com.garlalin.ocssmartlibrary.ocsSmartManager.FwUpdateUtils;
import com.garlalin.ocssmartlibrary.ocsSmartManager.ScanUtilsBle;
import com.garlalin.ocssmartlibrary.utils.EncryptUtils;

import devices.OcsLockStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The lock library's jobs as OjmarService calls them, against stand-in locks.
 */
@RunWith(RobolectricTestRunner.class)
public class OcsLockJobsTest {
    private static final String MASTER = "123456";

    private OcsSmartManager manager;
    private final List<OcsLockStandIn> locks = new ArrayList<>();

    /** Records what a scan or a connection reports. */
    static class Recorder implements ScanCallback, ProcessCallback {
        final List<OcsLock> found = new ArrayList<>();
        final List<OcsSmartManager.OcsSmartManagerError> errors = new ArrayList<>();
        /**
         * Last frame passed to onSuccess; it stays null until a reply arrives, which update() and
         * the tests treat as the finished signal.
         */
        String reply;
        boolean completed;

        @Override
        public void onCompletion() {
            completed = true;
        }

        @Override
        public void onError(OcsSmartManager.OcsSmartManagerError error) {
            errors.add(error);
        }

        @Override
        public void onSearchResult(OcsLock ocsLock) {
            found.add(ocsLock);
        }

        @Override
        public void onSuccess(String frame) {
            reply = frame;
        }

        /**
         * Lock numbers in the order the locks were found, for comparing with List.of.
         */
        List<Integer> numbers() {
            List<Integer> out = new ArrayList<>();
            for (OcsLock lock : found) {
                out.add(lock.getLockNumber());
            }
            return out;
        }
    }

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Scan and connect are refused without these, as the permissions test shows by denying the
        // two Bluetooth ones.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // Set again before every test, which also undoes the different key that the link key test
        // installs.
        System.setProperty(EncryptUtils.LINK_KEY_SETTING, "000102030405060708090A0B0C0D0E0F101112131415161718191A1B1C1D1E1F");
        // Cleared before the manager is built so every test starts with an unused scan window.
        clearScanHistory();
        manager = new OcsSmartManager(app);
    }

    @After
    public void tearDown() {
        for (OcsLockStandIn lock : locks) {
            lock.leaveRange();
        }
        // Cancelling and then idling lets pending callbacks finish before the next test's setUp.
        manager.cancelAllProcesses();
        idle();
    }

    /** The scan budget is kept in statics across tests; each test starts with a fresh one. */
    private static void clearScanHistory() throws Exception {
        // scanTimestamps and windowStarted are private statics reached by reflection; emptying the
        // map and setting the flag back to false gives a fresh budget.
        Field timestamps = ScanUtilsBle.class.getDeclaredField("scanTimestamps");
        timestamps.setAccessible(true);
        ((Map<?, ?>) timestamps.get(null)).clear();
        Field windowStarted = ScanUtilsBle.class.getDeclaredField("windowStarted");
        windowStarted.setAccessible(true);
        windowStarted.set(null, false);
    }

    private OcsLockStandIn lock(String mac, int number, boolean dedicated, boolean closed) {
        OcsLockStandIn lock = new OcsLockStandIn(mac, number, dedicated, closed, MASTER);
        lock.enterRange();
        locks.add(lock);
        return lock;
    }

    /** A firmware file in the layout FwUpdateUtils checks: the magic key in its last four bytes. */
    private static Uri firmware(String name, boolean magic) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
        // 1000 bytes whose values repeat 0 to 255; with magic set, the last four are overwritten
        // with FwUpdateUtils.MAGIC_KEY.
        byte[] bytes = new byte[1000];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) i;
        }
        if (magic) {
            System.arraycopy(FwUpdateUtils.MAGIC_KEY, 0, bytes, bytes.length - 4, 4);
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
        return Uri.fromFile(file);
    }

    private Recorder update(Uri app, Uri stack, OcsLock lock) {
        Recorder result = new Recorder();
        manager.connectAndUpdateFirmware(app, stack, lock, result);
        // Up to 300 rounds, each running tasks due now and then advancing 200 ms, so at most about
        // 60 simulated seconds; it stops at the first reply or error.
        for (int i = 0; i < 300 && result.reply == null && result.errors.isEmpty(); i++) {
            idleFor(0);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        }
        return result;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void idleFor(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private OcsLock scanFor(int number) {
        Recorder scan = new Recorder();
        // A maintenance scan, which sees locks a licence scan would hide; stopping right after one
        // idle returns only locks seen in that pass, and null if number was not among them.
        manager.startScanMaintenance(2, scan, OcsSmartManager.ScanType.MAINTENANCE);
        idle();
        manager.stopScan();
        for (OcsLock lock : scan.found) {
            if (lock.getLockNumber() == number) {
                return lock;
            }
        }
        return null;
    }

    private Recorder send(OcsLock lock, String frame) {
        Recorder result = new Recorder();
        manager.connectAndSend(lock, 12, 12, frame, result);
        idle();
        return result;
    }

    @Test
    public void userScanFindsOnlyTheLocksTheLicenceGrants() throws Exception {
        // Lock 7 is free and open, 8 is closed, 9 is dedicated and closed; with the factory
        // default licence a user scan finds only 7.
        lock("C0:00:00:00:00:07", 7, false, false);
        lock("C0:00:00:00:00:08", 8, false, true);
        lock("C0:00:00:00:00:09", 9, true, true);
        License license = License.getFactoryDefault();

        Recorder scan = new Recorder();
        manager.startScan(license, 2, scan, -92);
        idle();
        assertEquals(List.of(7), scan.numbers());
        // Completion is not reported after the first idle and only arrives once 3 more simulated
        // seconds pass.
        assertFalse(scan.completed);
        idleFor(3);
        assertTrue(scan.completed);

        Recorder maintenance = new Recorder();
        manager.startScanMaintenance(2, maintenance, OcsSmartManager.ScanType.MAINTENANCE);
        idle();
        // The maintenance scan sees all three locks, and stopping it by hand never calls
        // onCompletion, even 3 seconds later.
        assertEquals(3, maintenance.found.size());
        manager.stopScan();
        idleFor(3);
        assertFalse(maintenance.completed);
    }

    @Test
    public void licenceFrameClosesAndReopensAFreeLock() throws Exception {
        OcsLockStandIn standIn = lock("C0:00:00:00:00:07", 7, false, false);
        License license = License.getFactoryDefault();

        // The licence frame closes the free lock; the reply parses to a successful EVENT_CLOSED
        // for lock 7, and processing it makes getFreeLocks()[0] equal 7.
        Recorder close = send(scanFor(7), license.getFrame());
        assertTrue(close.errors.isEmpty());
        Event closed = Event.getEventFromFrame(close.reply);
        assertEquals(Event.EVENT_CLOSED, closed.getEventCode());
        assertEquals(7, closed.getLockNumber());
        assertTrue(closed.isSuccessEvent());
        license.processEvent(closed);
        assertEquals(7, license.getFreeLocks()[0]);
        assertTrue(standIn.isClosed());

        // Sending the updated licence frame again opens the lock, and processing EVENT_OPENED sets
        // that entry back to 0.
        Recorder open = send(scanFor(7), license.getFrame());
        Event opened = Event.getEventFromFrame(open.reply);
        assertEquals(Event.EVENT_OPENED, opened.getEventCode());
        license.processEvent(opened);
        assertEquals(0, license.getFreeLocks()[0]);
        assertFalse(standIn.isClosed());
    }

    @Test
    public void withoutBluetoothPermissionsAScanOrASendReportsOnceAndStartsNothing() throws Exception {
        OcsLockStandIn standIn = lock("C0:00:00:00:00:07", 7, false, false);
        // Found while permissions are still granted, so the send below has a real OcsLock to use.
        OcsLock found = scanFor(7);
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT);
        License license = License.getFactoryDefault();

        Recorder scan = new Recorder();
        manager.startScan(license, 2, scan, -92);
        idle();
        // With scan and connect denied, the scan reports PERMISSIONS_DENIED exactly once and finds
        // nothing.
        assertEquals(List.of(OcsSmartManager.OcsSmartManagerError.PERMISSIONS_DENIED), scan.errors);
        assertTrue(scan.found.isEmpty());

        Recorder sent = send(found, license.getFrame());
        // 13 extra seconds let any timeout fire, yet there is still a single PERMISSIONS_DENIED
        // and the lock stays open, so nothing reached it.
        idleFor(13);
        assertEquals(List.of(OcsSmartManager.OcsSmartManagerError.PERMISSIONS_DENIED), sent.errors);
        assertFalse(standIn.isClosed());
    }

    @Test
    public void aLockOutOfRangeOrOnAnotherLinkKeyEndsInError() throws Exception {
        OcsLockStandIn standIn = lock("C0:00:00:00:00:07", 7, false, false);
        License license = License.getFactoryDefault();
        OcsLock found = scanFor(7);
        // The OcsLock from the scan is kept, so the sends target a lock that is no longer in
        // range.
        standIn.leaveRange();

        Recorder away = send(found, license.getFrame());
        idleFor(13);
        assertNull(away.reply);
        // Out of range gives no reply and a single SEND_NACK.
        assertEquals(List.of(OcsSmartManager.OcsSmartManagerError.SEND_NACK), away.errors);

        standIn.enterRange();
        // Back in range but with a different link key property, the send fails the same way and
        // the lock is not closed.
        System.setProperty(EncryptUtils.LINK_KEY_SETTING, "FF0102030405060708090A0B0C0D0E0F101112131415161718191A1B1C1D1E1F");
        Recorder wrongKey = send(found, license.getFrame());
        idleFor(13);
        assertNull(wrongKey.reply);
        assertEquals(List.of(OcsSmartManager.OcsSmartManagerError.SEND_NACK), wrongKey.errors);
        assertFalse(standIn.isClosed());
    }

    @Test
    public void reconnectReachesALockByItsAddress() throws Exception {
        OcsLockStandIn standIn = lock("C0:00:00:00:00:07", 7, false, false);
        Recorder result = new Recorder();
        // No scan first: the MAC address alone reaches the lock, and the master frame opens it.
        manager.reconnectAndSendToNode(standIn.getMac(), 12, 12, Parser.getParser().generateMasterFrame(MASTER), result);
        idle();
        assertEquals(Event.EVENT_OPENED, Event.getEventFromFrame(result.reply).getEventCode());
    }

    @Test
    public void firmwareUpdateInstallsNewerFilesAndTheLockComesBackWithThem() throws Exception {
        OcsLockStandIn standIn = lock("C0:00:00:00:00:07", 7, false, false);
        // App file 010300 and stack file 010500, both ending in the magic key.
        Recorder result = update(firmware("BLE_App-010300.bin", true), firmware("BLE_Stack_full-010500.bin", true), scanFor(7));
        assertTrue(result.errors.toString(), result.errors.isEmpty());
        // The success reply text is compared exactly, including its leading space.
        assertEquals(" FW_UPDATE_SUCESS", result.reply);
        assertEquals(List.of(9, 10), standIn.getUploadedProcesses());
        assertEquals(100, manager.getUpdatePercent());
        // Clearing the budget again lets this test run a second scan.
        clearScanHistory();
        OcsLock updated = scanFor(7);
        // The advertised versions follow the file names: 010300 becomes {1, 3, 0} and 010500
        // becomes {1, 5, 0}.
        assertArrayEquals(new byte[]{1, 3, 0}, updated.getNode().getAdvertiseInfo().getFwAppVersion());
        assertArrayEquals(new byte[]{1, 5, 0}, updated.getNode().getAdvertiseInfo().getWStackVersion());
    }

    @Test
    public void badFirmwareIsRefusedBeforeAnyConnection() throws Exception {
        OcsLockStandIn standIn = lock("C0:00:00:00:00:07", 7, false, false);
        OcsLock lock = scanFor(7);
        // A stack named 010300 gives FW_ANTI_ROLLBACK, a name without the BLE_App- prefix gives
        // FW_PATH, and a proper name without the magic key gives FW_MAGIC_KEY.
        assertEquals(List.of(OcsSmartManager.OcsSmartManagerError.FW_ANTI_ROLLBACK),
                update(null, firmware("BLE_Stack_full-010300.bin", true), lock).errors);
        assertEquals(List.of(OcsSmartManager.OcsSmartManagerError.FW_PATH),
                update(firmware("firmware-010300.bin", true), null, lock).errors);
        assertEquals(List.of(OcsSmartManager.OcsSmartManagerError.FW_MAGIC_KEY),
                update(firmware("BLE_App-010300.bin", false), null, lock).errors);
        // No GATT connection was opened and the app version is still 1.2.3, so all three refusals
        // happened before connecting.
        assertTrue(shadowOf(lock.getNode().getDevice()).getBluetoothGatts().isEmpty());
        assertArrayEquals(new byte[]{1, 2, 3}, standIn.getAppVersion());
    }

    @Test
    public void masterAndConfigurationFramesChangeTheLock() throws Exception {
        // Created free and closed, so the master frame's effect shows as the lock opening.
        OcsLockStandIn standIn = lock("C0:00:00:00:00:07", 7, false, true);
        Parser parser = Parser.getParser();

        Recorder wrongMaster = send(scanFor(7), parser.generateMasterFrame("654321"));
        // A master frame with the wrong code returns event code 0x20 and leaves the lock closed;
        // the right code then opens it.
        assertEquals(0x20, Event.getEventFromFrame(wrongMaster.reply).getEventCode());
        assertTrue(standIn.isClosed());
        Recorder master = send(scanFor(7), parser.generateMasterFrame(MASTER));
        assertEquals(Event.EVENT_OPENED, Event.getEventFromFrame(master.reply).getEventCode());
        assertFalse(standIn.isClosed());

        String dedicate = parser.generateConfigFrame(42, MASTER, "111111", 4, "5678", false, false, false, 4, 0,
                AutomaticOpening.getDefault(), true, 0, true, false, 0, false);
        Event configured = Event.getEventFromFrame(send(scanFor(7), dedicate).reply);
        assertTrue(configured.isSuccessEvent());
        assertEquals(42, configured.getLockNumber());
        assertEquals(OcsLock.DEDICATED_LOCK, configured.getLockType());
        assertTrue(standIn.isDedicated());
        assertEquals("111111", standIn.getMasterCode());
        assertEquals("5678", standIn.getUserCode());

        // The lock now advertises as number 42, so the scan has to look for the new number.
        OcsLock dedicated = scanFor(42);
        assertNotNull(dedicated);
        assertEquals(OcsLock.DEDICATED_LOCK, dedicated.getLockType());
        // A configuration request with the new master code gets a reply without error, while a
        // wrong code gets event code 0x20, as with the master frame.
        Recorder request = send(dedicated, parser.generateConfigurationRequestFrame("111111"));
        assertTrue(request.errors.isEmpty());
        assertNotNull(request.reply);
        Recorder wrongRequest = send(dedicated, parser.generateConfigurationRequestFrame("654321"));
        assertEquals(0x20, Event.getEventFromFrame(wrongRequest.reply).getEventCode());
    }
}
