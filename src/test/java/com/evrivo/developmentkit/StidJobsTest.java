/*
 * Exercises StidService and the ArcBlue singleton under Robolectric with no reader in range. Each
 * test starts from SdkReset, an enabled Bluetooth adapter and a MainActivity whose NativeService
 * is initialised before StidService is built on it. Most tests call stid.init() first, because the
 * card store that insertVcards writes into exists only after activation. Cards come from the
 * card() factory, which StidReaderTest also uses. Results are checked through the JSON card list,
 * the Flutter method channel, card store lookups, and the thresholds and feature settings that
 * ArcBlue keeps.
 */
package com.evrivo.developmentkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobScheduler;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.Looper;

import app.dalvario.dev.MainActivity;
import app.dalvario.dev.flutter.NativeService;
import app.dalvario.dev.stid.JsonUtilities;
import app.dalvario.dev.stid.StidService;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The card SDK's jobs as StidService and the app call them.
 */
@RunWith(RobolectricTestRunner.class)
public class StidJobsTest {
    /**
     * Rebuilt in setUp for every test, so no test sees another test's activity or service.
     */
    private Application app;
    private MainActivity activity;
    private StidService stid;

    @Before
    public void setUp() throws Exception {
        // Static SDK state is cleared first, since ArcBlue is reached through getInstance and
        // would otherwise carry cards and settings over from the previous test.
        SdkReset.reset();
        app = RuntimeEnvironment.getApplication();
        // Bluetooth is switched on before the activity is built, so the activity and the SDK start
        // against an enabled adapter.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        NativeService nativeService = new NativeService(activity);
        // The NativeService is initialised before it is handed to StidService, the same order both
        // test classes use.
        nativeService.init();
        stid = new StidService(activity, nativeService);
    }

    private static void idle() {
        // Runs every task already due on the main looper without moving the clock, so work that
        // init posts has finished before the assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A card with clear data (options bit 0), as the server would send it. */
    static Vcard card(String confName, String options, String data, int type) {
        // Name, site code 0102, status, uuid and server are fixed, and id and uuid follow
        // confName, so tests vary only confName, options, data and type.
        Vcard card = new Vcard();
        card.setId(confName);
        card.setConfName(confName);
        card.setName("4E616D65");
        card.setOptions(options);
        card.setData(data);
        card.setSiteCode("0102");
        card.setType(type);
        card.setStatus(1);
        card.setUuid("uuid-" + confName);
        card.setOriginatingServer("server");
        return card;
    }

    private DataStore store() {
        // Looked up through ArcBlue on each call rather than kept, since the store is present only
        // once init has activated the SDK.
        return ArcBlue.getInstance(app).getCardStore();
    }

    @Test
    public void initActivatesTheSdkAndSeedsTheDefaultCard() {
        stid.init();
        // The idle lets init's posted work run, so the activation flag, the pending job with id 11
        // and the seeded default card can be checked.
        idle();
        assertTrue(stid.integrationIsLoaded());
        assertTrue(PreferenceStore.isFlagV(app));
        JobScheduler jobs = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        assertNotNull(jobs.getPendingJob(11));
        List<Vcard> cards = ArcBlue.getInstance(app).getVcardList();
        // Exactly one card: the default card seeded on activation, since this test inserts none.
        assertEquals(1, cards.size());
        assertTrue(PreferenceStore.isDefaultVcardSeeded(app));
    }

    @Test
    public void cardListIsJsonWithIdsFormattedByProtocol() throws Exception {
        stid.init();
        // The three cards differ in options, data and type, so each id form shows up once.
        store().insertVcards(Arrays.asList(
                card("0A0000000000000000000000000A", "8101", "00030A1B2C", 0),
                card("0B0000000000000000000000000B", "0100", "000212345", 0),
                card("0C0000000000000000000000000C", "8100", "0002ABCD", 1)));
        JSONArray list = new JSONArray(stid.getVCardList());
        // The list's order isn't relied on. Entries are keyed by their Data field, which the
        // expectations show without the first four hex digits of the stored data: 00030A1B2C
        // becomes 0A1B2C.
        Map<String, JSONObject> byData = new HashMap<>();
        for (int i = 0; i < list.length(); i++) {
            byData.put(list.getJSONObject(i).getString("Data"), list.getJSONObject(i));
        }
        // The first two ids are the data read as decimal: 0x0A gives 010 and 0x1B2C gives 06956,
        // and 0x1234 gives 4660 below. The type 1 card keeps its hex ABCD.
        assertEquals("010-06956", byData.get("0A1B2C").getString("Id"));
        assertEquals("4660", byData.get("1234").getString("Id"));
        assertEquals("ABCD", byData.get("ABCD").getString("Id"));
        assertEquals("0102", byData.get("ABCD").getString("SiteCode"));
    }

    @Test
    public void transferableCardsAndCardsByConfName() {
        // Before activation there is no card store: nothing to transfer, no card for a button.
        assertTrue(ArcBlue.getInstance(app).getTransferableCardList().isEmpty());
        // There is no card store yet, so the button finds no card and answers with this text
        // instead of failing.
        assertEquals("There is no matching card!", stid.clickRemoteButton1("0001AA"));
        stid.init();
        Vcard transferable = card("0D0000000000000000000000000D", "81", "0001AA", 0);
        // Only this card is flagged transferable, so the transferable list must leave out the
        // second card inserted with it.
        transferable.setIsTransferable(1);
        store().insertVcards(Arrays.asList(transferable, card("0E0000000000000000000000000E", "81", "0001BB", 0)));
        ArcBlue arcBlue = ArcBlue.getInstance(app);
        List<Vcard> list = arcBlue.getTransferableCardList();
        assertEquals(1, list.size());
        assertEquals("0D0000000000000000000000000D", list.get(0).getConfName());
        assertEquals("0001BB", arcBlue.getVcard("0E0000000000000000000000000E").getData());
        // An unknown confName yields null rather than an exception.
        assertNull(arcBlue.getVcard("0F0000000000000000000000000F"));
    }

    @Test
    public void visitorCardsStartAtTheirWindow() {
        Vcard visitor = card("0D0000000000000000000000000D", "81", "0001AA", 0);
        // The visitor window is a begin time and an end time separated by a comma.
        visitor.setVisitorInfo("2026-12-20T10:00:00,2026-12-21T10:00:00");
        assertTrue(visitor.isVisitor());
        // Now is 09:00 and the window begins at 10:00, so the wait is one hour: 3 600 000 ms.
        assertEquals(3_600_000L, visitor.getTimeToBegin("2026-12-20T09:00:00.000+0000"));
        // A card without visitor info returns -1 for the same moment.
        assertEquals(-1L, card("0E", "81", "0001AA", 0).getTimeToBegin("2026-12-20T09:00:00.000+0000"));
    }

    @Test
    public void channelRoutesEachMethodAndChecksArguments() {
        stid.init();
        // The one stored card has data 0002ABCD, so a press with id ABCD matches it and FFFF does
        // not.
        store().insertVcards(Collections.singletonList(card("0A0000000000000000000000000A", "81", "0002ABCD", 0)));
        FlutterEngine engine = activity.getFlutterEngine();
        // Handlers must be registered on the engine before send() can reach them under the channel
        // name below.
        stid.registerMethodChannels(engine);
        String channel = "app.dalvario.dev/stid-service";

        assertTrue(((String) send(engine, channel, "getVCardList", null).value).contains("ABCD"));
        // Without a passcode the call is rejected with INCORRECT_FIELDS instead of starting a
        // download.
        assertEquals("INCORRECT_FIELDS", send(engine, channel, "downloadVcard", Collections.singletonMap("uuid", "u")).error);
        Map<String, Object> download = new HashMap<>();
        download.put("uuid", "u");
        download.put("passcode", "p");
        assertEquals("downloading", send(engine, channel, "downloadVcard", download).value);
        assertEquals("transferring", send(engine, channel, "transferVCards", null).value);
        // Null arguments carry no id, so the button also reports INCORRECT_FIELDS.
        assertEquals("INCORRECT_FIELDS", send(engine, channel, "clickRemoteButton1", null).error);
        assertEquals("There is no matching card!", send(engine, channel, "clickRemoteButton2", Collections.singletonMap("id", "FFFF")).value);
        assertEquals("Unlocking...", send(engine, channel, "clickRemoteButton1", Collections.singletonMap("id", "ABCD")).value);
        // A method the handler doesn't know is answered as not implemented.
        assertTrue(send(engine, channel, "unknown", null).notImplemented);
    }

    static app.dalvario.dev.NativeChannelTest.Reply send(FlutterEngine engine, String channel, String method, Object arguments) {
        app.dalvario.dev.NativeChannelTest.Reply reply = new app.dalvario.dev.NativeChannelTest.Reply();
        // The call goes through the Dart executor as it would from Flutter. The idle that follows
        // ensures the reply has been filled before it is returned.
        engine.getDartExecutor().send(channel, new MethodCall(method, arguments), reply);
        idle();
        return reply;
    }

    @Test
    public void settingsAreKept() {
        ArcBlue arcBlue = ArcBlue.getInstance(app);
        Thresholds defaults = arcBlue.getThresholds();
        // With no device model set, the first entry of the default profile is returned.
        assertEquals(ThresholdDefaults.DEFAULT_PROFILE[0][0], defaults.getARCS_10cm());
        // Setting the model changes what getThresholds returns at once, so the profile follows the
        // model on each call: -34 and -56 here.
        ShadowBuild.setModel("SM-A320FL");
        assertEquals(-34, arcBlue.getThresholds().getARCS_10cm());
        assertEquals(-56, arcBlue.getThresholds().getARC1S_100cm());

        // Round-tripping through JSON gives a separate Thresholds to change without touching the
        // defaults object.
        Thresholds chosen = JsonUtilities.jsonStrToThresholds(JsonUtilities.thresholdsToJsonStr(defaults));
        chosen.setARC1S_50cm(-77);
        // setThresholds reports true, and the stored choice is then what getThresholds returns for
        // ARC1S_50cm, even with the model set.
        assertTrue(arcBlue.setThresholds(chosen));
        assertEquals(-77, arcBlue.getThresholds().getARC1S_50cm());

        // Each setting is read back from ArcBlue, and NFC is turned on again to show that the flag
        // follows the last call.
        arcBlue.setTaptapSensitivityLevel(7);
        arcBlue.turnTaptapOff();
        arcBlue.turnNfcFeatureOff();
        assertEquals(7, arcBlue.getTaptapSensitivityLevel());
        assertFalse(arcBlue.isTaptapEnabled());
        assertFalse(arcBlue.isNfcEnabled());
        arcBlue.turnNfcFeatureOn();
        assertTrue(arcBlue.isNfcEnabled());
    }
}
