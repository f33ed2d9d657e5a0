/*
 * Exercises MainActivity's Flutter method channels under Robolectric. setUp makes Bluetooth LE and
 * NFC host card emulation available, grants the location and Bluetooth-connect permissions, turns
 * the adapter on and builds the activity. It then records every method call sent to Dart. call
 * sends a MethodCall on a channel and drains the main looper, so the Reply is filled in before
 * call returns.
 */
package app.dalvario.dev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;
import android.os.Looper;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NativeChannelTest {
    private MainActivity activity;
    private final List<String> dartHeard = new ArrayList<>();

    /**
     * Records how a handler answered: the success value, only the code of an error, or a flag for
     * not implemented.
     */
    public static class Reply implements MethodChannel.Result {
        public Object value;
        public String error;
        public boolean notImplemented;

        @Override
        public void success(Object result) {
            value = result;
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            error = errorCode;
        }

        @Override
        public void notImplemented() {
            notImplemented = true;
        }
    }

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC_HOST_CARD_EMULATION, true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Each call the native side sends to Dart is stored as its method name and its arguments,
        // for the substring checks below.
        activity.getFlutterEngine().getDartExecutor().addDartListener((channel, call) -> dartHeard.add(call.method + " " + call.arguments));
    }

    private Reply call(String channel, String method, Object arguments) {
        Reply reply = new Reply();
        activity.getFlutterEngine().getDartExecutor().send(channel, new MethodCall(method, arguments), reply);
        // Idles the main looper so that an answer posted to the main thread has arrived before the
        // reply is read.
        shadowOf(Looper.getMainLooper()).idle();
        return reply;
    }

    @Test
    public void authenticationBuildsTheIntegrationsAndReportsThem() throws Exception {
        Reply reply = call("app.dalvario.dev/native-service", "handleUserAuthenticated", null);
        // The success value is a JSON string of activation flags: Native, Origo and Stid are on,
        // and Ojmar is off.
        JSONObject features = new JSONObject((String) reply.value);
        assertTrue(features.getBoolean("NativeActivated"));
        assertTrue(features.getBoolean("OrigoActivated"));
        assertTrue(features.getBoolean("StidActivated"));
        assertEquals(false, features.getBoolean("OjmarActivated"));

        // The Ojmar channel answers getPIN with the error NOT_LOADED, and a logToSentry call
        // mentioning Ojmar has already reached Dart.
        assertEquals("NOT_LOADED", call("app.dalvario.dev/ojmar-service", "getPIN", null).error);
        assertTrue(dartHeard.stream().anyMatch(heard -> heard.startsWith("logToSentry") && heard.contains("Ojmar")));
        // Returns true because setUp enabled the shadow adapter; an unknown method name is
        // answered as not implemented.
        assertEquals(true, call("app.dalvario.dev/native-service", "checkRadioBluetoothOn", null).value);
        assertTrue(call("app.dalvario.dev/native-service", "noSuchMethod", null).notImplemented);

        assertEquals("User marked as deauthenticated", call("app.dalvario.dev/native-service", "handleUserDeauthenticated", null).value);
        assertTrue(dartHeard.stream().anyMatch(heard -> heard.contains("Origo logged out")));
    }
}
