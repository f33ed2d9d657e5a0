/*
 * Runs the card SDK's download, transfer, update, revoke, visitor and verification jobs against a
 * fresh MainActivity, NativeService and StidService, recording the listener's callbacks as strings
 * in online. Requests to the hidden server fail, so each test builds the reply the client expects
 * with the same primitives the client uses. Those primitives are RSA to wrap a secret under the
 * device key, and BlockCipher with ISO10126 padding, IVs and digests. The reply is handed to the
 * job's handler, either directly or through the private handleResponse by reflection. runFor lets
 * background threads and the simulated main looper advance together, and the assertions then check
 * the store and the order of callbacks.
 */
package com.evrivo.developmentkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Looper;
import android.util.Base64;

import app.dalvario.dev.MainActivity;
import app.dalvario.dev.flutter.NativeService;
import app.dalvario.dev.stid.StidService;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.net.ssl.HttpsURLConnection;

/**
 * The card SDK's server jobs. The card server's address is hidden text, so real requests end on
 * the code's failure path; the reply handlers are handed replies in the format the client parses.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerJobsTest {
    private Application app;
    private StidService stid;
    /**
     * Listener callbacks as strings such as downloadEnd 11, in order; tests match them exactly, by
     * contains or by frequency.
     */
    private final List<String> online = new ArrayList<>();

    private final OnVcardOnlineEvent listener = new OnVcardOnlineEvent() {
        @Override
        public void onVcardDownloadStart() {
            online.add("downloadStart");
        }

        @Override
        public void onVcardDownloadEnd(int resultCode) {
            online.add("downloadEnd " + resultCode);
        }

        @Override
        public void onVcardsRevoked() {
            online.add("revoked");
        }

        @Override
        public void onUUIDReceived(int workingMode, String tapHandUUID, String brand, boolean pinCodeNeeded) {
            online.add("uuid " + workingMode + " " + tapHandUUID + " " + brand + " " + pinCodeNeeded);
        }

        @Override
        public void onVcardVerificationStart() {
            online.add("verificationStart");
        }

        @Override
        public void onVCardVerificationEnded(int statusCode) {
            online.add("verificationEnd " + statusCode);
        }

        // Start errors are not recorded.
        @Override
        public void OnServiceStartError(Context context) {
        }
    };

    @Before
    public void setUp() throws Exception {
        // Must run first; otherwise getInstance below would reuse the singletons and flags left by
        // an earlier test.
        SdkReset.reset();
        app = RuntimeEnvironment.getApplication();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        NativeService nativeService = new NativeService(activity);
        nativeService.init();
        stid = new StidService(activity, nativeService);
        stid.init();
        // Registered on the instance created after the reset, so every download and revoke
        // callback of this test reaches online.
        ArcBlue.getInstance(app).setOnVcardDownloadedListener(listener);
    }

    /** A server's online card, as the store holds it after a download. */
    private static Vcard onlineCard(String confName, String uuid, String server) {
        // Sets the fields the store needs for an online card; the uuid and the originating server
        // tie the card to one server's jobs.
        Vcard online = new Vcard(true);
        online.setConfName(confName);
        online.setName("4E616D65");
        online.setOptions("81");
        online.setData("0002ABCD");
        online.setSiteCode("0102");
        online.setUuid(uuid);
        online.setOriginatingServer(server);
        return online;
    }

    /** Lets the simulated clock run while background tasks finish. */
    private static void runFor(int seconds) throws InterruptedException {
        // Each step sleeps 5 ms of real time for background threads and advances the main looper
        // by 100 ms. For example, runFor(2) takes 20 steps: 2 simulated seconds in about 100 ms.
        for (int i = 0; i < seconds * 10; i++) {
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    @Test
    public void downloadStoresTheCardTheServerSends() throws Exception {
        BleStatus download = new BleStatus(app, "uuid-1", "1234", 0);
        download.download();
        // download marks the shared status busy until a final reply or a failure clears it.
        assertTrue(BleStatus.isBusy());

        byte[] secret = "round secret".getBytes(StandardCharsets.UTF_8);
        // The device key is parsed from Codec.getPublicKey as Base64 X.509; the first reply
        // carries the secret, RSA-wrapped under this key, in PublicKey.
        PublicKey devicePublic = KeyFactory.getInstance("RSA").generatePublic(
                new X509EncodedKeySpec(Base64.decode(Codec.getPublicKey(), Base64.DEFAULT)));
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.ENCRYPT_MODE, devicePublic);
        download.onServerResponseReceived(new JSONObject().put("StatusCode", "0")
                .put("PublicKey", Base64.encodeToString(rsa.doFinal(secret), Base64.NO_WRAP)).toString());

        // The conf name is sent as lower-case hex; the store is checked below under the upper-case
        // form.
        String card = new JSONObject().put("ConfName", "0c0000000000000000000000000c").put("VCardName", "4E616D65")
                .put("Options", "81").put("SiteCode", "0102").put("VCardData", "0002abcd").put("keyType", "false")
                .put("ShouldchangeCurrentReadWriteKey", "0").put("CurrentReadWriteKey", "000102030405060708090A0B0C0D0E0F")
                .put("OperationType", "1").toString();
        // The card is AES-encrypted under the key derived from the secret, with a random 16-byte
        // IV that is sent as hex.
        byte[] iv = Util.randomBytes(16);
        byte[] encrypted = BlockCipher.encrypt(BlockCipher.deriveKey(secret), card.getBytes(StandardCharsets.UTF_8), iv, "/ISO10126Padding");
        download.onServerResponseReceived(new JSONObject().put("StatusCode", "0")
                .put("Data", Base64.encodeToString(encrypted, Base64.NO_WRAP)).put("IV", Util.toHex(iv, false)).toString());
        // A bare status 0 reply ends the exchange.
        download.onServerResponseReceived(new JSONObject().put("StatusCode", "0").toString());
        runFor(1);

        assertTrue(online.toString(), online.contains("downloadEnd -1"));
        assertFalse(BleStatus.isBusy());
        // An online card is stored inactive; the update job activates it.
        assertTrue(ArcBlue.getInstance(app).getCardStore().hasConfName("0C0000000000000000000000000C"));
        assertNull(ArcBlue.getInstance(app).getVcard("0C0000000000000000000000000C"));

        BleStatus refused = new BleStatus(app, "uuid-2", "1234", 0);
        refused.download();
        // A non-zero StatusCode is passed through as the download's result: status 2 ends with
        // downloadEnd 2.
        refused.onServerResponseReceived(new JSONObject().put("StatusCode", "2").toString());
        runFor(1);
        assertTrue(online.toString(), online.contains("downloadEnd 2"));
    }

    @Test
    public void aDownloadFromTheHiddenServerEndsInServerErrorOneAtATime() throws Exception {
        stid.onResume();
        assertEquals("downloading", stid.downloadVcard("uuid-1", "1234"));
        assertTrue(BleStatus.isBusy());
        // The first download is still busy, so this second BleStatus starts nothing. online ends
        // with a single start and a single end, 11, once the request to the hidden address fails.
        new BleStatus(app, "uuid-2", "1234", 0).download();
        runFor(20);
        assertEquals(List.of("downloadStart", "downloadEnd 11"), online);
        // The service's own downloading flag is cleared when the download ends.
        assertFalse(stid.vCardDownloading);
    }

    @Test
    public void aTransferToTheHiddenServerEndsInTheCodesError() throws Exception {
        ArcBlue arcBlue = ArcBlue.getInstance(app);
        List<String> transfer = transferEvents(arcBlue);
        // An empty card list is refused at once with error 17, before any request is made.
        arcBlue.initiateCardsTransfer(new ArrayList<>());
        runFor(1);
        assertEquals(List.of("error 17"), transfer);

        Vcard online = new Vcard(true);
        online.setUuid("uuid-5");
        online.setOriginatingServer("server");
        online.setIsTransferable(1);
        Vcard serverless = new Vcard(true);
        serverless.setUuid("uuid-7");
        serverless.setOriginatingServer(null);
        serverless.setIsTransferable(1);
        arcBlue.initiateCardsTransfer(List.of(online, serverless));
        // Polls for up to 50 simulated seconds until four events are recorded: after the earlier
        // 17 come ready and one error for each card.
        for (int i = 0; i < 50 && transfer.size() < 4; i++) {
            runFor(1);
        }
        // Each server's key request fails, the one of the card with no server too: each is
        // reported, and no transfer request follows.
        runFor(5);
        assertEquals(List.of("error 17", "ready", "error 11", "error 11"), transfer);
    }

    @Test
    public void aTransferRemovesTheCardsItsServerTook() throws Exception {
        ArcBlue arcBlue = ArcBlue.getInstance(app);
        List<String> transfer = transferEvents(arcBlue);
        Vcard online = onlineCard("0B0000000000000000000000000B", "uuid-6", "server-6");
        online.setIsTransferable(1);
        online.setStatus(1);
        DataStore store = arcBlue.getCardStore();
        // The card is stored before the transfer begins, so its removal below is the transfer's
        // doing.
        store.insertVcards(List.of(online));
        CardProvisioner provisioner = new CardProvisioner(arcBlue, app);
        provisioner.beginTransfer(List.of(online));
        // Waits for ready and for the error from the first request to the hidden address.
        for (int i = 0; i < 50 && transfer.size() < 2; i++) {
            runFor(1);
        }
        // The hidden address answered nothing; the server's two replies are handed to the rounds.
        java.security.KeyPairGenerator generator = java.security.KeyPairGenerator.getInstance("EC");
        // The test plays the server. An EC P-256 key pair is agreed against the provisioner's own
        // public key, read from its private cryptoSession, and BlockCipher.deriveKey turns the
        // shared secret into the session key that both sides use.
        generator.initialize(new java.security.spec.ECGenParameterSpec("secp256r1"));
        java.security.KeyPair server = generator.generateKeyPair();
        javax.crypto.KeyAgreement agreement = javax.crypto.KeyAgreement.getInstance("ECDH");
        agreement.init(server.getPrivate());
        agreement.doPhase(KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(
                ((CryptoSession) field(provisioner, "cryptoSession").get(provisioner)).getPublicKeyBytes())), true);
        byte[] sessionKey = BlockCipher.deriveKey(agreement.generateSecret());
        byte[] ok = new JSONObject().put("StatusCode", "0").toString().getBytes(StandardCharsets.US_ASCII);

        // A key reply whose hash fails is reported, and no transfer request goes out under its key.
        field(provisioner, "step").set(provisioner, 1);
        // step is set to 1 first so the reply is handled as the key reply; putting DataHash
        // afterwards replaces the correct hash from sealed with 00.
        handleReply(provisioner, sealed(sessionKey, ok).put("DataHash", "00")
                .put("PublicKey", Util.toHexString(server.getPublic().getEncoded(), false)).toString());
        runFor(15);
        // Error 10 follows the earlier ready and error 11, and 15 simulated seconds pass with no
        // further event.
        assertEquals(List.of("ready", "error 11", "error 10"), transfer);

        field(provisioner, "step").set(provisioner, 1);
        // The same key reply with its correct hash; the loop below waits for two more events, and
        // the card is still stored afterwards.
        handleReply(provisioner, sealed(sessionKey, ok).put("PublicKey", Util.toHexString(server.getPublic().getEncoded(), false)).toString());
        for (int i = 0; i < 50 && transfer.size() < 4; i++) {
            runFor(1);
        }
        assertTrue(store.hasConfName("0B0000000000000000000000000B"));
        // Setting step to 3 hands the provisioner the transfer's final reply; status 0 removes the
        // card and is reported as status 0.
        field(provisioner, "step").set(provisioner, 3);
        handleReply(provisioner, sealed(sessionKey, ok).toString());
        runFor(1);
        assertFalse(store.hasConfName("0B0000000000000000000000000B"));
        assertEquals("status 0", transfer.get(transfer.size() - 1));
    }

    /** A reply's encrypted data under the given key, with its IV and hash in hex. */
    private static JSONObject sealed(byte[] key, byte[] plain) throws Exception {
        byte[] iv = Util.randomBytes(16);
        // The hash is the hex digest of the plain text, not of the ciphertext, so replacing
        // DataHash afterwards makes it mismatch; the IV is sent as hex too.
        return new JSONObject().put("Data", Base64.encodeToString(BlockCipher.encrypt(key, plain, iv, "/ISO10126Padding"), Base64.NO_WRAP))
                .put("IV", Util.toHexString(iv, false)).put("DataHash", Util.toHexString(BlockCipher.digest(plain), false));
    }

    private static List<String> transferEvents(ArcBlue arcBlue) {
        // Collects transfer callbacks as strings (error N, ready, status N) in a list that the
        // caller owns.
        List<String> transfer = new ArrayList<>();
        arcBlue.setOnVcardTransferActionListener(new OnVcardTransferAction() {
            @Override
            public void onTransferError(int errorCode) {
                transfer.add("error " + errorCode);
            }

            @Override
            public void onTransferReady() {
                transfer.add("ready");
            }

            @Override
            public void onTransferStatus(int status) {
                transfer.add("status " + status);
            }
        });
        return transfer;
    }

    private static android.app.job.JobParameters job(int id, android.os.PersistableBundle extras) {
        // A JobParameters that carries just the job id and the extras; every other argument is
        // null, false or zero.
        return new android.app.job.JobParameters(null, null, id, extras, new android.os.Bundle(), null, 0,
                false, false, false, null, null, null);
    }

    /** Starts the scheduled update job (11) and lets its request to the hidden address fail. */
    private static UpdationJobService startUpdateJob() throws InterruptedException {
        UpdationJobService service = Robolectric.buildService(UpdationJobService.class).create().get();
        // onStartJob returns true, so the job goes on in the background; the two seconds let its
        // request fail.
        assertTrue(service.onStartJob(job(11, new android.os.PersistableBundle())));
        runFor(2);
        return service;
    }

    /** Hands the update job a reply under a fresh secret, sealed for the device's public key. */
    private static void handleUpdateReply(UpdationJobService service, JSONObject plain) throws Exception {
        // Unlike the download reply, this reply sends the IV as Base64 and has no DataHash; the
        // secret is 16 random bytes, wrapped with RSA under the device key.
        byte[] secret = Util.randomBytes(16);
        PublicKey devicePublic = KeyFactory.getInstance("RSA").generatePublic(
                new X509EncodedKeySpec(Base64.decode(Codec.getPublicKey(), Base64.DEFAULT)));
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.ENCRYPT_MODE, devicePublic);
        byte[] iv = Util.randomBytes(16);
        byte[] data = BlockCipher.encrypt(BlockCipher.deriveKey(secret),
                plain.toString().getBytes(StandardCharsets.US_ASCII), iv, "/ISO10126Padding");
        String reply = new JSONObject().put("PublicKey", Base64.encodeToString(rsa.doFinal(secret), Base64.NO_WRAP))
                .put("Data", Base64.encodeToString(data, Base64.NO_WRAP)).put("IV", Base64.encodeToString(iv, Base64.NO_WRAP)).toString();
        handleReply(service, reply);
    }

    /** Hands a task's reply handler a reply, as its fetch does. */
    private static void handleReply(Object task, String reply) throws Exception {
        // Finds handleResponse(String) declared on the task's own class; an exception thrown
        // inside it arrives wrapped in InvocationTargetException.
        java.lang.reflect.Method handle = task.getClass().getDeclaredMethod("handleResponse", String.class);
        handle.setAccessible(true);
        handle.invoke(task, reply);
    }

    private static java.lang.reflect.Field field(Object owner, String name) throws Exception {
        // Returns the Field itself, so callers can both read and overwrite private state such as
        // step or state.
        java.lang.reflect.Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    @Test
    public void theUpdateJobRevokesAServersCardsAsItsReplySays() throws Exception {
        stid.onResume();
        // With no server to ask, the run ends at once and its job is finished.
        assertTrue(shadowOf(startUpdateJob()).getIsJobFinished());
        Vcard online = onlineCard("0D0000000000000000000000000D", "uuid-7", "server-7");
        // The online card is inserted only now, so the second run has a server, server-7, to ask.
        ArcBlue.getInstance(app).getCardStore().insertVcards(List.of(online));

        UpdationJobService service = startUpdateJob();
        // The card server's address is hidden, so the request fails; its reply is
        // handed to the job as the server would send it: status 22, the server's cards are gone.
        handleUpdateReply(service, new JSONObject().put("StatusCode", "22"));
        runFor(1);
        assertFalse(ArcBlue.getInstance(app).getCardStore().hasConfName("0D0000000000000000000000000D"));
        // Here online is the local card, so the listener list is reached as this.online.
        assertTrue(online.toString(), this.online.contains("revoked"));
    }

    @Test
    public void aFullUpdateRemovesTheCardsItsReplyLists() throws Exception {
        stid.onResume();
        Vcard online = onlineCard("0C0000000000000000000000000C", "uuid-9", "server-9");
        DataStore store = ArcBlue.getInstance(app).getCardStore();
        store.insertVcards(List.of(online));

        UpdationJobService service = startUpdateJob();
        // Status 0 asks for the full update, whose check request meets the hidden address too.
        handleUpdateReply(service, new JSONObject().put("StatusCode", "0"));
        runFor(2);
        // The job has its comm key from that reply; the update task is handed its check's reply.
        ServerUpdateTask update = new ServerUpdateTask(ArcBlue.getInstance(app), app, "server-9", new ArrayList<>());
        // The check's reply, as the server would send it: the digest and IV as one byte a character.
        byte[] plain = new JSONObject().put("StatusCode", "0").put("UUIDList", new org.json.JSONArray()
                .put(new JSONObject().put("1", "uuid-9"))).toString().getBytes(StandardCharsets.US_ASCII);
        // The IV goes as 16 raw characters, which ISO-8859-1 turns into exactly 16 bytes; the
        // digest is written the same way, one character per byte, not in hex as sealed writes it.
        String iv = "0123456789abcdef";
        // Sealed under UpdationJobService's static comm key, so the update task built above can
        // open the reply without an exchange of its own.
        byte[] data = BlockCipher.encrypt(UpdationJobService.getCommKey(), plain, iv.getBytes(StandardCharsets.ISO_8859_1), "/ISO10126Padding");
        String reply = new JSONObject().put("Data", Base64.encodeToString(data, Base64.NO_WRAP)).put("IV", iv)
                .put("DataHash", new String(BlockCipher.digest(plain), StandardCharsets.ISO_8859_1)).toString();
        // A check reply whose digest fails builds and sends no report.
        field(update, "state").set(update, 1);
        handleReply(update, new JSONObject(reply).put("DataHash", "00").toString());
        assertNull(field(update, "reportToken").get(update));
        assertTrue(store.hasConfName("0C0000000000000000000000000C"));
        // state is set back to 1 so the correct reply is handled as the check reply again; its
        // UUIDList names uuid-9 under key 1, and the card leaves the store.
        field(update, "state").set(update, 1);
        handleReply(update, reply);
        assertFalse(store.hasConfName("0C0000000000000000000000000C"));
    }

    @Test
    public void theRevokeCheckFlagsTransferableCardsAsItsReplySays() throws Exception {
        stid.onResume();
        Vcard online = onlineCard("0F0000000000000000000000000F", "uuid-8", "server-8");
        // Stored as not transferable, so the revoke check has a flag to change.
        online.setIsTransferable(0);
        online.setStatus(1);
        DataStore store = ArcBlue.getInstance(app).getCardStore();
        store.insertVcards(List.of(online));

        UpdationJobService service = startUpdateJob();
        // IsTransfer 1 asks for the revoke check, whose own request meets the hidden address too.
        handleUpdateReply(service, new JSONObject().put("StatusCode", "5").put("IsTransfer", "1"));
        runFor(2);
        // The job keeps the task it started in revokeTask; the test takes that task so it can hand
        // it the reply.
        RevokeCheckTask revoke = (RevokeCheckTask) field(service, "revokeTask").get(service);
        assertNotNull(revoke);

        // The UUIDList entry under key 0 pairs uuid-8 with true; the valid reply sets the card's
        // transferable flag to 1.
        byte[] plain = new JSONObject().put("StatusCode", "0").put("UUIDList", new org.json.JSONArray()
                .put(new JSONObject().put("0", new org.json.JSONArray().put("uuid-8").put(true))))
                .toString().getBytes(StandardCharsets.US_ASCII);
        JSONObject reply = sealed(UpdationJobService.getCommKey(), plain);
        // A reply whose hash does not match its data leaves the store as it was.
        handleReply(revoke, new JSONObject(reply.toString()).put("DataHash", "00").toString());
        assertEquals(0, store.getVcardByConfName("0F0000000000000000000000000F").getIsTransferable());
        // Counted before the valid reply, so the check below expects exactly one new revoked
        // event, caused by that reply.
        int revoked = java.util.Collections.frequency(this.online, "revoked");
        handleReply(revoke, reply.toString());
        runFor(1);
        assertEquals(1, store.getVcardByConfName("0F0000000000000000000000000F").getIsTransferable());
        assertEquals(this.online.toString(), revoked + 1, java.util.Collections.frequency(this.online, "revoked"));
    }

    @Test
    public void theVisitorJobSetsItsFlagOrActivatesTheCard() {
        VisitorHandlerJobService visitors = Robolectric.buildService(VisitorHandlerJobService.class).create().get();
        // Job 380 with empty extras only sets flag U; job 381 names a stored card in its extras
        // and changes that card's state from 0 to 1.
        visitors.onStartJob(job(380, new android.os.PersistableBundle()));
        assertTrue(PreferenceStore.loadFlagU(app));

        Vcard visitor = StidJobsTest.card("0E0000000000000000000000000E", "81", "0001AA", 0);
        visitor.setState(0);
        ArcBlue.getInstance(app).getCardStore().insertVcards(List.of(visitor));
        android.os.PersistableBundle extras = new android.os.PersistableBundle();
        extras.putString("confName", "0E0000000000000000000000000E");
        visitors.onStartJob(job(381, extras));
        assertEquals(1, ArcBlue.getInstance(app).getVcard("0E0000000000000000000000000E").getState());
    }

    @Test
    public void uuidLookupAndVerificationReportTheirResults() throws Exception {
        ArcBlue arcBlue = ArcBlue.getInstance(app);
        // onPostExecute is called directly with the server's answer; IsSecureCard 1 becomes
        // pinCodeNeeded true, reported with working mode 0, the UUID and the server name.
        new ServerInfoTask(app).onPostExecute(new JSONObject().put("UUID", "uuid-9").put("ServerName", "site")
                .put("IsSecureCard", "1").toString());
        arcBlue.startVerification("123456", "name", "0102");
        // Verification contacts the hidden address, so after its start event it ends with 11.
        runFor(2);
        assertTrue(online.toString(), online.contains("uuid 0 uuid-9 site true"));
        assertTrue(online.toString(), online.contains("verificationStart"));
        assertTrue(online.toString(), online.contains("verificationEnd 11"));
    }

    @Test
    public void oauthSignsInWithTheTokenEndpoint() throws Exception {
        // A self-signed certificate for localhost serves the mock HTTPS server, and the client
        // trusts it through the default socket factory, which stays set for the rest of the JVM.
        HeldCertificate certificate = new HeldCertificate.Builder().addSubjectAlternativeName("localhost").build();
        HandshakeCertificates serverCertificates = new HandshakeCertificates.Builder().heldCertificate(certificate).build();
        HandshakeCertificates clientCertificates = new HandshakeCertificates.Builder().addTrustedCertificate(certificate.certificate()).build();
        HttpsURLConnection.setDefaultSSLSocketFactory(clientCertificates.sslSocketFactory());
        try (MockWebServer server = new MockWebServer()) {
            server.useHttps(serverCertificates.sslSocketFactory(), false);
            server.enqueue(new MockResponse().setBody("{\"access_token\":\"token-1\",\"token_type\":\"bearer\"}"));
            server.start();

            // The first argument is used as host and port; the Authorization header checked below
            // joins the second and third arguments as secret:client in Basic form.
            ArcBlue.getInstance(app).getVCardUUIDoAuth("localhost:" + server.getPort(), "secret", "client", "cards", "app.id", "serial");
            RecordedRequest request = server.takeRequest(10, TimeUnit.SECONDS);
            assertNotNull(request);
            assertEquals("POST", request.getMethod());
            assertEquals("/token", request.getPath());
            assertEquals("Basic " + Base64.encodeToString("secret:client".getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP),
                    request.getHeader("Authorization"));
            String form = request.getBody().readUtf8();
            assertTrue(form, form.contains("grant_type=client_credentials"));
            assertTrue(form, form.contains("scope=cards"));
            // The token is saved in the background; the loop waits up to 100 simulated seconds for
            // PreferenceStore to hold it.
            for (int i = 0; i < 100 && !"token-1".equals(PreferenceStore.getToken(app)); i++) {
                runFor(1);
            }
            assertEquals("token-1", PreferenceStore.getToken(app));
        }
    }
}
