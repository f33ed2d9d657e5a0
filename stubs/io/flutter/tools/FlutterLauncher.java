// Part of the Flutter stand-in, and not a test: it starts the app the way the Flutter tool does,
// with Robolectric as the Android host, and plays the Dart side from standard input.
//
// Each input line is one of:
//   <channel> <method> [<JSON object of arguments>]   a call from Dart; the channel is its full
//                                                      name or a short one (native, ojmar, stid)
//   lock <mac> <number> <free|dedicated> <open|closed> [<master code>]
//                                                      puts a lock stand-in in range
//   reader <mac> <site code, 4 hex> <card key, 32 hex> puts a card reader stand-in in range
//   away <mac>                                         takes a device stand-in out of range
//   wait <seconds>                                     lets the device's clock run
//   pause | resume                                     the activity goes to the background or back
// Replies print as "= value", "! code message" or "? not implemented"; calls that native code
// makes to Dart print as "<- channel method arguments". Robolectric's JUnit runner is only the
// host that gives the session its Android sandbox.
package io.flutter.tools;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.nfc.NfcAdapter;
import android.os.Looper;

import com.evrivo.developmentkit.CardReaderStandIn;
import com.garlalin.ocssmartlibrary.utils.EncryptUtils;

import devices.BlePeripheralStandIn;
import devices.OcsLockStandIn;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNfcAdapter;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Duration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

public final class FlutterLauncher {
    private static final String CHANNEL_PREFIX = "app.dalvario.dev/";

    public static void main(String[] args) {
        Result result = new JUnitCore().run(Session.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** The Android sandbox the session runs in. */
    @RunWith(RobolectricTestRunner.class)
    @Config(sdk = 35)
    public static class Session {
        @Test
        public void serve() throws Exception {
            new FlutterLauncher(System.out).run(new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8)));
        }
    }

    private final PrintStream out;
    private final Map<String, BlePeripheralStandIn> devices = new HashMap<>();
    private ActivityController<? extends Activity> controller;
    private DartExecutor dart;

    FlutterLauncher(PrintStream out) {
        this.out = out;
    }

    /** A phone with BLE and NFC host card emulation, Bluetooth and NFC on, the permissions granted. */
    private void setUpDevice() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC_HOST_CARD_EMULATION, true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH);
        shadowOf((LocationManager) app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(true);
        if (System.getProperty(EncryptUtils.LINK_KEY_SETTING) == null) {
            byte[] key = new byte[32];
            new SecureRandom().nextBytes(key);
            StringBuilder hex = new StringBuilder();
            for (byte b : key) {
                hex.append(String.format("%02X", b));
            }
            System.setProperty(EncryptUtils.LINK_KEY_SETTING, hex.toString());
        }
    }

    /** Launches the manifest's launcher activity, as the Flutter tool does. */
    @SuppressWarnings("unchecked")
    private void launch() throws ClassNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> activity = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        controller = Robolectric.buildActivity(activity, intent).setup();
        dart = ((FlutterActivity) controller.get()).getFlutterEngine().getDartExecutor();
        dart.addDartListener((channel, call) -> out.println("<- " + channel + " " + call.method + " " + call.arguments));
    }

    void run(BufferedReader input) throws Exception {
        setUpDevice();
        launch();
        settle();
        String line;
        while ((line = input.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            out.println("> " + line);
            try {
                handle(line);
            } catch (RuntimeException e) {
                out.println("! error " + e);
            }
            settle();
        }
        for (BlePeripheralStandIn device : devices.values()) {
            device.leaveRange();
        }
        out.flush();
    }

    private void handle(String line) throws Exception {
        String[] words = line.split("\\s+", 3);
        switch (words[0]) {
            case "lock":
                String[] lock = line.split("\\s+");
                OcsLockStandIn standIn = new OcsLockStandIn(lock[1], Integer.parseInt(lock[2]), "dedicated".equals(lock[3]),
                        "closed".equals(lock[4]), lock.length > 5 ? lock[5] : "000000");
                standIn.enterRange();
                devices.put(lock[1], standIn);
                out.println("= lock " + lock[2] + " in range");
                return;
            case "reader":
                String[] reader = line.split("\\s+");
                CardReaderStandIn readerStandIn = new CardReaderStandIn(reader[1], "Reader " + reader[1], 3, reader[2], reader[3]);
                readerStandIn.enterRange();
                devices.put(reader[1], readerStandIn);
                out.println("= reader " + reader[1] + " in range");
                return;
            case "away":
                BlePeripheralStandIn device = devices.remove(words[1]);
                if (device != null) {
                    device.leaveRange();
                }
                out.println("= " + words[1] + " out of range");
                return;
            case "wait":
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis((long) (Double.parseDouble(words[1]) * 1000)));
                out.println("= waited " + words[1] + " s");
                return;
            case "pause":
                controller.pause();
                out.println("= paused");
                return;
            case "resume":
                controller.resume();
                out.println("= resumed");
                return;
            default:
                call(words);
        }
    }

    private void call(String[] words) throws Exception {
        if (words.length < 2) {
            out.println("! usage <channel> <method> [<JSON object of arguments>]");
            return;
        }
        String channel = words[0].contains("/") ? words[0] : CHANNEL_PREFIX + words[0] + "-service";
        Map<String, Object> arguments = null;
        if (words.length > 2) {
            JSONObject json = new JSONObject(words[2]);
            arguments = new HashMap<>();
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                arguments.put(key, json.get(key));
            }
        }
        dart.send(channel, new MethodCall(words[1], arguments), new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                out.println("= " + result);
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
                out.println("! " + errorCode + " " + errorMessage);
            }

            @Override
            public void notImplemented() {
                out.println("? not implemented");
            }
        });
    }

    /** Runs the main looper and lets background work finish: until nothing new arrives for a while. */
    private void settle() throws InterruptedException {
        int quiet = 0;
        while (quiet < 5) {
            boolean ran = !shadowOf(Looper.getMainLooper()).isIdle();
            shadowOf(Looper.getMainLooper()).idle();
            quiet = ran ? 0 : quiet + 1;
            Thread.sleep(20);
        }
    }
}
