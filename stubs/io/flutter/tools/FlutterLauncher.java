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
// makes to Dart print as "<- channel method arguments". As the input settles, the launcher plays
// Android's part, each step printed in the "<-" form: the permission dialog, answered as a user who
// allows; services the app starts or stops; jobs whose time has come; the app
// ending its own process. The app's log prints as the Flutter tool shows it ("D/Tag: message"),
// and while the app settles after a line the device's clock runs on a little, in steps of
// SETTLE_STEP. The installed app is signed with app-signing.pem, beside this file. Robolectric's JUnit
// runner is only the host that gives the session its Android sandbox.
package io.flutter.tools;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.location.LocationManager;
import android.nfc.NfcAdapter;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;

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
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowProcess;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.security.cert.CertificateFactory;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

public final class FlutterLauncher {
    private static final String CHANNEL_PREFIX = "app.dalvario.dev/";
    private static final Duration SETTLE_STEP = Duration.ofMillis(10);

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
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private int startId;
    /** Each pending job as it was scheduled, and when its time comes (device clock). */
    private final Map<Integer, JobInfo> jobs = new HashMap<>();
    private final Map<Integer, Long> jobTimes = new HashMap<>();
    private ShadowActivity.PermissionsRequest answered;
    private int logged;

    FlutterLauncher(PrintStream out) {
        this.out = out;
    }

    /**
     * A phone with BLE and NFC host card emulation, Bluetooth and NFC on, and the app installed,
     * signed, with its runtime permissions not granted yet.
     */
    private void setUpDevice() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC_HOST_CARD_EMULATION, true);
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH);
        try (InputStream certificate = FlutterLauncher.class.getResourceAsStream("app-signing.pem")) {
            shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                    new Signature[]{new Signature(CertificateFactory.getInstance("X.509").generateCertificate(certificate).getEncoded())};
        }
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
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
                // The clock stops at each job's time on the way, so the job runs then.
                long end = SystemClock.elapsedRealtime() + (long) (Double.parseDouble(words[1]) * 1000);
                long now;
                while ((now = SystemClock.elapsedRealtime()) < end) {
                    long next = end;
                    for (long time : jobTimes.values()) {
                        next = time > now ? Math.min(next, time) : next;
                    }
                    // It stops at the app's own next task too, and gives background work a moment
                    // there, as a running clock would.
                    Duration task = shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime();
                    long taskAt = now + task.toMillis() - SystemClock.uptimeMillis();
                    boolean atTask = !task.isZero() && taskAt < next;
                    next = atTask ? Math.max(taskAt, now) : next;
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(next - now));
                    if (atTask) {
                        Thread.sleep(20);
                    }
                    playAndroid();
                }
                out.println("= waited " + words[1] + " s");
                return;
            case "pause":
                // Only onPause runs here, and only onResume below; on a phone an activity going to
                // the background also gets onStop, and onRestart and onStart before onResume when
                // it returns.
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
                // Values keep org.json's types: nested objects stay JSONObject, arrays JSONArray
                // and null JSONObject.NULL, where Flutter's standard codec would hand native code
                // HashMap, ArrayList and null.
                arguments.put(key, json.get(key));
            }
        }
        // Every reply the handler makes is printed, a second one included; Flutter's messenger
        // throws IllegalStateException when a reply to one call is submitted twice.
        dart.send(channel, new MethodCall(words[1], arguments), new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                reply("= " + result);
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
                reply("! " + errorCode + " " + errorMessage);
            }

            @Override
            public void notImplemented() {
                reply("? not implemented");
            }
        });
    }

    /** A reply to Dart, after what the app logged on the way. */
    private void reply(String line) {
        printLog();
        out.println(line);
    }

    /** Runs the main looper and lets background work finish: until nothing new arrives for a while. */
    private void settle() throws Exception {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        int quiet = 0;
        while (quiet < 5) {
            // Whether a task is due by the end of this step (none scheduled: zero).
            Duration next = looper.getNextScheduledTaskTime();
            boolean ran = !next.isZero() && next.compareTo(Duration.ofMillis(SystemClock.uptimeMillis()).plus(SETTLE_STEP)) <= 0;
            looper.idleFor(SETTLE_STEP);
            ran |= playAndroid();
            quiet = ran ? 0 : quiet + 1;
            Thread.sleep(20);
        }
    }

    /** Android's part: whether any step of it ran. */
    private boolean playAndroid() throws Exception {
        printLog();
        boolean ran = answerPermissions() | runServices() | runJobs() | reportKill();
        printLog();
        return ran;
    }

    private void printLog() {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
        for (; logged < logs.size(); logged++) {
            ShadowLog.LogItem item = logs.get(logged);
            // The test host's lifecycle lines are not the app's.
            if (!"LifecycleMonitor".equals(item.tag)) {
                out.println("VDIWEA".charAt(item.type - 2) + "/" + item.tag + ": " + item.msg);
            }
        }
    }

    /** The permission dialog, answered as a user who allows: the activity pauses meanwhile. */
    private boolean answerPermissions() {
        ShadowActivity.PermissionsRequest request = shadowOf(controller.get()).getLastRequestedPermission();
        if (request == null || request == answered) {
            return false;
        }
        answered = request;
        controller.pause();
        printLog();
        out.println("<- activity paused");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        out.println("<- permissions granted " + String.join(" ", request.requestedPermissions));
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
        controller.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        controller.resume();
        printLog();
        out.println("<- activity resumed");
        return true;
    }

    /** Creates and starts the services the app started; destroys those it stopped. */
    @SuppressWarnings("unchecked")
    private boolean runServices() throws ClassNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        boolean acted = false;
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> service = services.get(name);
            if (service == null) {
                service = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
                services.put(name, service);
            }
            // startId counts across all services here, while Android numbers the start requests of
            // each service on their own.
            service.withIntent(intent).startCommand(0, ++startId);
            out.println("<- service " + service.get().getClass().getSimpleName() + " started");
            acted = true;
        }
        while ((intent = shadowOf(app).getNextStoppedService()) != null) {
            acted |= stopService(intent.getComponent().getClassName());
        }
        for (String name : new ArrayList<>(services.keySet())) {
            if (shadowOf(services.get(name).get()).isStoppedBySelf()) {
                acted |= stopService(name);
            }
        }
        return acted;
    }

    private boolean stopService(String name) {
        ServiceController<? extends Service> service = services.remove(name);
        if (service == null) {
            return false;
        }
        service.destroy();
        out.println("<- service " + service.get().getClass().getSimpleName() + " stopped");
        return true;
    }

    /**
     * Runs each job whose time has come (its latency, or its period, after it was scheduled)
     * through its JobService, with the parameters of its JobInfo. A one-off job leaves the schedule.
     */
    @SuppressWarnings("unchecked")
    private boolean runJobs() throws ClassNotFoundException {
        JobScheduler scheduler = RuntimeEnvironment.getApplication().getSystemService(JobScheduler.class);
        long now = SystemClock.elapsedRealtime();
        boolean ran = false;
        for (JobInfo job : new ArrayList<>(scheduler.getAllPendingJobs())) {
            int id = job.getId();
            if (jobs.get(id) != job) {
                jobs.put(id, job);
                // The time counts from the pass that first sees the job, not from the moment the
                // app scheduled it as on Android.
                jobTimes.put(id, now + (job.isPeriodic() ? job.getIntervalMillis() : job.getMinLatencyMillis()));
            }
            // Only the time is checked; Android's JobScheduler also waits for the job's
            // constraints, such as network, charging or idle.
            if (now < jobTimes.get(id)) {
                continue;
            }
            // A periodic job runs exactly one interval after its last run here; Android may run it
            // anywhere in the flex window at the end of each period.
            if (job.isPeriodic()) {
                jobTimes.put(id, now + job.getIntervalMillis());
            } else {
                scheduler.cancel(id);
                jobs.remove(id);
                jobTimes.remove(id);
            }
            Class<? extends JobService> type = (Class<? extends JobService>) Class.forName(job.getService().getClassName());
            out.println("<- job " + id + " " + type.getSimpleName());
            // A new service instance is made for each run and never destroyed, and what onStartJob
            // returns is ignored; Android keeps the service bound until jobFinished when
            // onStartJob returns true.
            Robolectric.buildService(type).create().get().onStartJob(new JobParameters(null, null, id, job.getExtras(),
                    job.getTransientExtras(), job.getClipData(), job.getClipGrantFlags(), false, job.isExpedited(),
                    job.isUserInitiated(), null, null, null));
            ran = true;
        }
        return ran;
    }

    /** The app ended its own process, which on a phone closes it; the session goes on. */
    private boolean reportKill() {
        if (!ShadowProcess.wasKilled(Process.myPid())) {
            return false;
        }
        ShadowProcess.clearKilledProcesses();
        out.println("<- process killed");
        return true;
    }
}
