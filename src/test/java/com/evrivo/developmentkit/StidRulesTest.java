package com.evrivo.developmentkit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

/**
 * The rules the card jobs rest on: card field encryption, the card store, the preference flags
 * and AES-CMAC.
 */
@RunWith(RobolectricTestRunner.class)
public class StidRulesTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        SdkReset.reset();
        app = RuntimeEnvironment.getApplication();
        ArcBlue.getInstance(app).activate();
    }

    @Test
    public void encryptedCardDataReadsBackPlain() {
        Vcard encrypted = StidJobsTest.card("0A0000000000000000000000000A", "80", "0002ABCD", 0);
        assertEquals("0002ABCD", encrypted.getData());
        assertEquals("ABCD", encrypted.getDataBytesOnly());
        String stored = new Vcard(encrypted, true).getData();
        assertEquals("0002ABCD", stored);
        assertNotEquals("0002ABCD", BlockCipher.encrypt("key", "0002ABCD"));
        assertEquals("0002ABCD", BlockCipher.decrypt("key", BlockCipher.encrypt("key", "0002ABCD")));
        assertNotEquals("0002ABCD", BlockCipher.decrypt("other key", BlockCipher.encrypt("key", "0002ABCD")));
    }

    @Test
    public void cardStoreFindsUpdatesAndRemovesCards() {
        DataStore store = ArcBlue.getInstance(app).getCardStore();
        int before = store.getVcardCopies().size();
        store.insertVcards(Arrays.asList(
                StidJobsTest.card("0A0000000000000000000000000A", "81", "0001AA", 0),
                StidJobsTest.card("0B0000000000000000000000000B", "81", "0001BB", 0)));
        assertTrue(store.hasConfName("0A0000000000000000000000000A"));
        assertEquals(before + 2, store.getVcardCopies().size());
        assertEquals("uuid-0B0000000000000000000000000B", store.getVcardByConfName("0B0000000000000000000000000B").getUUID());

        store.removeByUuidAndSync("uuid-0A0000000000000000000000000A");
        assertFalse(store.hasConfName("0A0000000000000000000000000A"));
        assertEquals(before + 1, store.getVcardCopies().size());
        assertEquals(32, store.buildDeleteReply(new byte[16])[0]);
    }

    @Test
    public void flagsAndSettingsOutliveTheirCaches() throws Exception {
        assertTrue(PreferenceStore.isFlagV(app));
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
        assertArrayEquals(Util.fromHex("070A16B46B4D4144F79BDD9DD04A287C"), CmacAes.cmacDigest(key, Arrays.copyOf(message, 16)));
        assertArrayEquals(Util.fromHex("DFA66747DE9AE63030CA32611497C827"), CmacAes.cmacDigest(key, Arrays.copyOf(message, 40)));
        assertArrayEquals(Util.fromHex("51F0BEBF7E3B9D92FC49741779363CFE"), CmacAes.cmacDigest(key, message));
    }
}
