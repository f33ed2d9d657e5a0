/*
 * Builds each package-private adapter that stands between the SDK's callback and comparator types
 * and this app's types, calls it as the SDK would, and checks that the call reached the host
 * object. The other tests cover newest-first ordering and clearing in the log file store, reads
 * from the secured storage while its preference file changes underneath it, and the key-revoked
 * statistics event. Log files live in a JUnit temporary folder that is deleted after each test.
 * Storage uses Robolectric's application context.
 */
package com.selbevia.origo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.guard.runtime.checks.device.DeviceEligibilityCheck;
import com.selbevia.origo.api.ble.OrigoReader;
import com.selbevia.origo.api.dynamicGuard.RootDetectionCallback;
import com.selbevia.origo.api.logger.LogFileStore;
import com.selbevia.origo.api.sds.OrigoSecuredDataStorage;
import com.selbevia.origo.network.NetworkClient;
import com.selbevia.origo.network.provider.OrigoDataProvider;
import com.selbevia.origo.statistics.StatisticsEvent;
import com.selbevia.origo.statistics.events.KeyRevokedEvent;

import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * Each adapter, called as its SDK calls it, reaches its host.
 */
@RunWith(RobolectricTestRunner.class)
public class OrigoAdaptersTest {
    /**
     * JUnit creates an empty directory before each test and deletes it afterwards, so log files
     * never carry over between tests.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** The adapter classes are package-private, as the SDK has them. */
    @SuppressWarnings("unchecked")
    private static <T> T adapter(String name, Class<?> argumentType, Object argument) throws Exception {
        // Names are relative to this package. A renamed class fails the test with
        // ClassNotFoundException.
        Class<?> type = Class.forName("com.selbevia.origo." + name);
        // A null type selects the no-argument constructor. Otherwise getDeclaredConstructor needs
        // the exact declared parameter type, which is why callers pass the interface type rather
        // than the lambda's class.
        Constructor<?> constructor = argumentType == null ? type.getDeclaredConstructor() : type.getDeclaredConstructor(argumentType);
        // The adapters sit in subpackages, so their package-private constructors cannot be reached
        // from here without this.
        constructor.setAccessible(true);
        // The cast is unchecked. A wrong target type surfaces as a ClassCastException where the
        // caller assigns the result.
        return (T) (argumentType == null ? constructor.newInstance() : constructor.newInstance(argument));
    }

    @Test
    public void comparatorsOrderReadersAndLogFiles() throws Exception {
        Comparator<Object> readers = adapter("api.favoriteReader.ReaderComparator", null, null);
        // List.of gives an immutable list, so it is copied into an ArrayList that sort can
        // reorder.
        List<OrigoReader> list = new ArrayList<>(List.of(new OrigoReader("far", -80), new OrigoReader("b", -40), new OrigoReader("a", -40)));
        // List.sort is stable and b comes before a in the input, so a ending up first shows that
        // the comparator breaks the -40 tie by name itself. The weakest signal, -80, sorts last.
        list.sort(readers);
        assertEquals("a", list.get(0).getName());
        assertEquals("far", list.get(2).getName());

        File older = folder.newFile("older.log");
        File newer = folder.newFile("newer.log");
        // The timestamps are 1000 seconds apart, so file systems with coarse modification times
        // still order the two files.
        older.setLastModified(1_000_000L);
        newer.setLastModified(2_000_000L);
        Comparator<Object> files = adapter("api.logger.FileComparator", null, null);
        // A negative result puts the newer file first: the comparator orders newest first.
        assertTrue(files.compare(newer, older) < 0);

        // The directory is static state in LogFileStore. It is pointed at this test's temporary
        // folder before the store is listed or cleared.
        LogFileStore.setDirectory(folder.getRoot());
        // The store lists the newest file first, the same order as the comparator above.
        assertEquals(newer, LogFileStore.files().get(0));
        Runnable clear = adapter("api.logger.ClearLogsTask", null, null);
        clear.run();
        assertTrue(LogFileStore.files().isEmpty());
    }

    @Test
    public void listenersHandTheirResultOn() throws Exception {
        // An array holds the results because a lambda can write into an array element but cannot
        // reassign a local variable.
        int[] eligibility = new int[2];
        RootDetectionCallback root = (result, httpCode) -> {
            eligibility[0] = result;
            eligibility[1] = httpCode;
        };
        DeviceEligibilityCheck.EligibilityCallback eligible = adapter("api.dynamicGuard.DeviceEligibilityAdapter", RootDetectionCallback.class, root);
        // The adapter must hand on both the verdict and the HTTP status unchanged, in the same
        // order.
        eligible.onEligibilityChecked(1, 200);
        assertEquals(1, eligibility[0]);
        assertEquals(200, eligibility[1]);

        Object[] received = new Object[3];
        OrigoDataProvider.RequestListener listener = (type, response, body) -> {
            received[0] = type;
            received[1] = response;
            received[2] = body;
        };
        NetworkClient.ResponseCallback callback = adapter("network.provider.ResponseCallbackAdapter", OrigoDataProvider.RequestListener.class, listener);
        // OkHttp's Response.Builder throws on build unless a request, protocol, code and message
        // are all set, so this is the smallest response it accepts.
        Response response = new Response.Builder().request(new Request.Builder().url("http://localhost/").build())
                .protocol(Protocol.HTTP_1_1).code(200).message("OK").build();
        // The request type, the response and the body must all reach the listener in this order.
        callback.onResponse(3, response, "{}");
        assertEquals(3, received[0]);
        assertEquals(response, received[1]);
        assertEquals("{}", received[2]);
    }

    @Test
    public void securedStorageForgetsAChangedKey() {
        Context context = RuntimeEnvironment.getApplication();
        // The second argument names the SharedPreferences file, and the test writes to that same
        // file directly below.
        OrigoSecuredDataStorage storage = new OrigoSecuredDataStorage(context, "origo_sds");
        storage.put("key", "one");
        assertEquals("one", storage.get("key"));
        // commit() writes synchronously, so the change is in place before get. The storage returns
        // the new value, so it reads the file on each get rather than keeping the first value.
        context.getSharedPreferences("origo_sds", Context.MODE_PRIVATE).edit().putString("key", "two").commit();
        assertEquals("two", storage.get("key"));
        context.getSharedPreferences("origo_sds", Context.MODE_PRIVATE).edit().clear().commit();
        // Once the file is cleared, get gives null rather than an empty string.
        assertNull(storage.get("key"));
    }

    @Test
    public void keyRevokedEventCarriesOneMetric() {
        KeyRevokedEvent event = new KeyRevokedEvent();
        assertEquals(StatisticsEvent.EventType.KEY_REVOKED, event.getEventType());
        Map<String, Number> metrics = event.getMetrics();
        assertEquals(1, metrics.size());
        // Only the single metric's value, -1, is checked; its name is not.
        assertEquals(-1, metrics.values().iterator().next().intValue());
    }
}
