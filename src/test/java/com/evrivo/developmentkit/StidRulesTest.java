/*
 * Checks, under Robolectric, the rules the card jobs depend on: card field encryption round trips,
 * the card store's insert, find and remove path and its reply bytes, preference flags that survive
 * a reset, AES-CMAC digests, listener unregistering and the signing-certificate tamper check.
 * Every test first runs setUp, which resets the SDK statics and then activates ArcBlue on the test
 * application, so state left by one test does not leak into the next.
 */
package com.evrivo.developmentkit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.Signature;
import android.os.Looper;
import android.os.Process;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;

import java.io.InputStream;
import java.security.cert.CertificateFactory;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The rules the card jobs rest on: card field encryption, the card store, the preference flags,
 * AES-CMAC, the update listener and the tamper check.
 */
@RunWith(RobolectricTestRunner.class)
public class StidRulesTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        // Resetting before activate means each test activates against fresh statics, not ones a
        // previous test left behind.
        SdkReset.reset();
        app = RuntimeEnvironment.getApplication();
        ArcBlue.getInstance(app).activate();
    }

    @Test
    public void encryptedCardDataReadsBackPlain() {
        // A card built with data 0002ABCD: getData gives the whole field back in plain form, while
        // getDataBytesOnly here drops the leading 0002 and leaves ABCD.
        Vcard encrypted = StidJobsTest.card("0A0000000000000000000000000A", "80", "0002ABCD", 0);
        assertEquals("0002ABCD", encrypted.getData());
        assertEquals("ABCD", encrypted.getDataBytesOnly());
        // A copy made with the two-argument constructor and true must still read back the plain
        // value from getData.
        String stored = new Vcard(encrypted, true).getData();
        assertEquals("0002ABCD", stored);
        // The ciphertext must differ from the plaintext, decrypting with the same key must restore
        // it, and decrypting with a different key must not.
        assertNotEquals("0002ABCD", BlockCipher.encrypt("key", "0002ABCD"));
        assertEquals("0002ABCD", BlockCipher.decrypt("key", BlockCipher.encrypt("key", "0002ABCD")));
        assertNotEquals("0002ABCD", BlockCipher.decrypt("other key", BlockCipher.encrypt("key", "0002ABCD")));
    }

    @Test
    public void cardStoreFindsUpdatesAndRemovesCards() {
        DataStore store = ArcBlue.getInstance(app).getCardStore();
        // Counting from before keeps the sizes independent of whatever cards activation already
        // put in the store.
        int before = store.getVcardCopies().size();
        store.insertVcards(Arrays.asList(
                StidJobsTest.card("0A0000000000000000000000000A", "81", "0001AA", 0),
                StidJobsTest.card("0B0000000000000000000000000B", "81", "0001BB", 0)));
        assertTrue(store.hasConfName("0A0000000000000000000000000A"));
        assertEquals(before + 2, store.getVcardCopies().size());
        // The UUID found by conf name is uuid- followed by that same conf name.
        assertEquals("uuid-0B0000000000000000000000000B", store.getVcardByConfName("0B0000000000000000000000000B").getUUID());

        // Removing by UUID must drop the card from the conf name lookup and from the copy list, so
        // two inserted minus one removed gives before + 1.
        store.removeByUuidAndSync("uuid-0A0000000000000000000000000A");
        assertFalse(store.hasConfName("0A0000000000000000000000000A"));
        assertEquals(before + 1, store.getVcardCopies().size());
        // The delete reply built for a 16-byte request begins with byte 32.
        assertEquals(32, store.buildDeleteReply(new byte[16])[0]);

        // With no active card left, a reader asking for one gets the not-found reply.
        store.resetVcards();
        // After resetVcards and removing the second card, the reply to a request for its conf name
        // bytes begins with 32, the same first byte as the delete reply.
        store.removeByUuidAndSync("uuid-0B0000000000000000000000000B");
        assertEquals(32, store.buildVcardReply(Util.fromHex("0B0000000000000000000000000B"))[0]);
    }

    /** An update listener that records the ends it hears under its name. */
    private static final class NamedListener implements UpdationListener {
        private final String name;
        private final List<String> heard;

        NamedListener(String name, List<String> heard) {
            this.name = name;
            this.heard = heard;
        }

        @Override
        public void onCompleteUpdationEnded() {
            // Only the complete-update end is recorded, because it is the only notification these
            // tests fire; the other three callbacks stay empty.
            heard.add(name);
        }

        @Override
        public void onPartUpdationEnded() {
        }

        @Override
        public void onTransferableCheckEnded() {
        }

        @Override
        public void onRevokeCheckEnded() {
        }
    }

    @Test
    public void anOlderListenerClearingItselfLeavesTheNewerOne() {
        List<String> heard = new ArrayList<>();
        // The older listener is registered first and then unregistered, checking that removing one
        // listener does not also drop the one registered after it.
        NamedListener older = new NamedListener("older", heard);
        ArcBlue.getInstance(app).registerVcardListener(older);
        ArcBlue.getInstance(app).registerVcardListener(new NamedListener("newer", heard));
        ArcBlue.getInstance(app).unregisterVcardListener(older);
        UpdateStatus.notifyCompleteUpdationEnded(app);
        // The main looper is advanced before heard is read, so anything the notification posted to
        // the main thread has run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        assertEquals(List.of("newer"), heard);
    }

    @Test
    public void aDebugSignedAppIsTakenForTampered() throws Exception {
        // A copy-on-write list, because reports can arrive from another thread while the loop
        // below polls it.
        List<Integer> triggers = new CopyOnWriteArrayList<>();
        TamperListenerRegistry.register(triggers::add);
        try (InputStream certificate = getClass().getResourceAsStream("debug-signing.pem")) {
            // The package's signatures are replaced with the certificate from the
            // debug-signing.pem resource, so the checker sees a debug-signed app.
            shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                    new Signature[]{new Signature(CertificateFactory.getInstance("X.509").generateCertificate(certificate).getEncoded())};
        }
        // checksRunning is forced back to false so startChecks starts again even if an earlier
        // test already started it.
        SdkReset.setStatic(TamperChecker.class, "checksRunning", false);
        TamperChecker.startChecks(app, ArcBlue.getInstance(app));
        // Polls at most 500 times 10 ms, about 5 seconds, and stops as soon as a trigger arrives.
        for (int i = 0; i < 500 && triggers.isEmpty(); i++) {
            Thread.sleep(10);
        }
        // Exactly one trigger, 51, and the process must have been killed; the killed list is then
        // cleared so later tests do not see it.
        assertEquals(List.of(51), triggers);
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        ShadowProcess.clearKilledProcesses();
    }

    @Test
    public void flagsAndSettingsOutliveTheirCaches() throws Exception {
        assertTrue(PreferenceStore.isFlagV(app));
        // The reset drops cached values, so this second read has to come from stored preferences
        // and must still give true.
        SdkReset.reset();
        assertTrue(PreferenceStore.isFlagV(app));
        assertTrue(PreferenceStore.isFlagX(app));
        PreferenceStore.setTaptapEnabled(app, false);
        assertFalse(PreferenceStore.loadTaptapEnabled(app));
        PreferenceStore.setNfcEnabled(app, false);
        assertFalse(PreferenceStore.isNfcEnabled(app));
    }

    @Test
    public void cmacMatchesRfc4493() {
        byte[] key = Util.fromHex("2B7E151628AED2A6ABF7158809CF4F3C");
        byte[] message = Util.fromHex("6BC1BEE22E409F96E93D7E117393172AAE2D8A571E03AC9C9EB76FAC45AF8E51"
                + "30C81C46A35CE411E5FBC1191A0A52EFF69F2445DF4F9B17AD2B417BE66C3710");
        // Three prefixes of the 64-byte message: 16 bytes is exactly one block, 40 ends in a
        // partial block that CMAC pads, and the full 64 is four whole blocks.
        assertArrayEquals(Util.fromHex("070A16B46B4D4144F79BDD9DD04A287C"), CmacAes.cmacDigest(key, Arrays.copyOf(message, 16)));
        assertArrayEquals(Util.fromHex("DFA66747DE9AE63030CA32611497C827"), CmacAes.cmacDigest(key, Arrays.copyOf(message, 40)));
        assertArrayEquals(Util.fromHex("51F0BEBF7E3B9D92FC49741779363CFE"), CmacAes.cmacDigest(key, message));
    }
}
