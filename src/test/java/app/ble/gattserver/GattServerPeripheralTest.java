/*
 * Drives GattServerPeripheral from start to close under Robolectric, with the test thread acting
 * as the Bluetooth stack. startServer runs on a separate thread while the test reads the private
 * gattServer field and answers each added service through the shadow's callback. Once the server
 * has started, the test calls GattServerCallback directly to connect, subscribe, write,
 * acknowledge notifications and disconnect. The listener records every server event in order, so
 * the whole sequence can be asserted.
 */
package app.ble.gattserver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import com.assaabloy.mobilekeys.api.ble.SessionState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothGattServer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * The phone's GATT server, with the test playing the Bluetooth stack through the server's shadow.
 */
@RunWith(RobolectricTestRunner.class)
public class GattServerPeripheralTest {
    private static final String CLIENT = "AA:BB:CC:DD:EE:01";

    /**
     * Server events in the order they arrive: strings for start and close, and SessionState values
     * for session changes.
     */
    private final List<Object> events = new ArrayList<>();
    private final ServerEventListener listener = new ServerEventListener() {
        @Override
        public void onServerStarted() {
            events.add("started");
        }

        @Override
        public void onServerClosed() {
            events.add("closed");
        }

        @Override
        public void onStateChanged(SessionState state) {
            events.add(state);
        }
    };

    /**
     * Reads a private field declared on the object's own class; fields declared in superclasses
     * are not found.
     */
    private static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    @Test
    public void aKnownClientExchangesFramesAndOthersAreRefused() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ServiceProfile profile = new ServiceProfile("0000fe00-0000-1000-8000-00805f9b34fb", "0000fe10-0000-1000-8000-00805f9b34fb", 2,
                "00002902-0000-1000-8000-00805f9b34fb");
        GattServerPeripheral peripheral = new GattServerPeripheral(new BleManager(context), context, listener, profile);
        List<byte[]> written = new ArrayList<>();
        // Thirty bytes, all 7 except a final 9, so the two notification chunks have contents that
        // can be told apart.
        byte[] reply = new byte[30];
        Arrays.fill(reply, (byte) 7);
        reply[29] = 9;
        // Only this address is registered; its handler records each write and answers with the
        // reply.
        peripheral.dataStore().register(CLIENT, new ClientProfile(CLIENT, data -> {
            written.add(data);
            return reply;
        }));

        // startServer runs on another thread so that this thread can acknowledge the services it
        // adds while the call is still running.
        ExecutorService stack = Executors.newSingleThreadExecutor();
        Future<Boolean> started = stack.submit(peripheral::startServer);
        int added = 0;
        while (!started.isDone()) {
            BluetoothGattServer server = (BluetoothGattServer) field(peripheral, "gattServer");
            ShadowBluetoothGattServer shadow = server == null ? null : Shadow.extract(server);
            // added counts the services already acknowledged; each poll acknowledges at most one
            // new service, with status 0, in the order the services were added.
            if (shadow != null && server.getServices().size() > added) {
                shadow.getGattServerCallback().onServiceAdded(0, server.getServices().get(added++));
            }
            Thread.sleep(5);
        }
        assertTrue(started.get());
        stack.shutdown();
        BluetoothGattServer server = (BluetoothGattServer) field(peripheral, "gattServer");
        ShadowBluetoothGattServer shadow = Shadow.extract(server);
        // Two services are registered; the second one carries the characteristic and descriptor
        // used below.
        assertEquals(2, server.getServices().size());
        assertEquals("started", events.get(0));

        BluetoothDevice client = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(CLIENT);
        GattServerCallback callback = (GattServerCallback) shadow.getGattServerCallback();
        callback.onConnectionStateChange(client, 0, BluetoothProfile.STATE_CONNECTED);
        BluetoothGattService service = server.getServices().get(1);
        BluetoothGattCharacteristic characteristic = service.getCharacteristics().get(0);
        BluetoothGattDescriptor descriptor = characteristic.getDescriptors().get(0);
        // Writing the notification-enable value to the descriptor subscribes the client, and the
        // listener sees SUBSCRIBED after CONNECTED.
        callback.onDescriptorWriteRequest(client, 1, descriptor, false, true, 0, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        assertEquals(List.of("started", SessionState.CONNECTED, SessionState.SUBSCRIBED), events);

        // The 3-byte write reaches the handler unchanged. The 30-byte reply goes out as a 20-byte
        // notification, and the remaining 10 bytes follow only after onNotificationSent.
        callback.onCharacteristicWriteRequest(client, 2, characteristic, false, false, 0, new byte[]{1, 2, 3});
        assertArrayEquals(new byte[]{1, 2, 3}, written.get(0));
        assertArrayEquals(Arrays.copyOfRange(reply, 0, 20), characteristic.getValue());
        callback.onNotificationSent(client, 0);
        assertArrayEquals(Arrays.copyOfRange(reply, 20, 30), characteristic.getValue());
        callback.onNotificationSent(client, 0);
        // Once the last chunk is acknowledged, the session reports RECEIVE.
        assertEquals(SessionState.RECEIVE, events.get(events.size() - 1));

        BluetoothDevice stranger = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("AA:BB:CC:DD:EE:99");
        // An address that is not in the data store is refused: its connection is cancelled.
        callback.onConnectionStateChange(stranger, 0, BluetoothProfile.STATE_CONNECTED);
        assertTrue(shadow.isConnectionCancelled(stranger));

        // Disconnecting the known client reports DISCONNECTED and removes it from the data store;
        // closeServer then closes the shadow server and reports closed.
        callback.onConnectionStateChange(client, 0, BluetoothProfile.STATE_DISCONNECTED);
        assertEquals(SessionState.DISCONNECTED, events.get(events.size() - 1));
        assertFalse(peripheral.dataStore().hasDevice(CLIENT));
        assertTrue(peripheral.closeServer());
        assertTrue(shadow.isClosed());
        assertEquals("closed", events.get(events.size() - 1));
    }
}
