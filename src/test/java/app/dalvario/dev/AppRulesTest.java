/*
 * Covers two app helpers: how SharedPreferencesService reads, saves and resets stored values, and
 * how Utilities.SafeHexToDec turns hex strings into decimal text.
 */
package app.dalvario.dev;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import app.dalvario.dev.services.SharedPreferencesService;
import app.dalvario.dev.utils.Utilities;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppRulesTest {

    @Test
    public void storedValuesReadEmptyWhenAbsentAndAfterReset() {
        Context context = RuntimeEnvironment.getApplication();
        SharedPreferencesService service = new SharedPreferencesService(context);
        // An absent key reads as an empty string, not null.
        assertEquals("", service.getStoredValue("ojmarLicense"));

        service.saveStoredValue("ojmarLicense", "L1");
        service.saveStoredValue("other", "kept");
        // A new service on the same context reads the saved value, so the stored values are not
        // kept per instance.
        assertEquals("L1", new SharedPreferencesService(context).getStoredValue("ojmarLicense"));

        // Reset clears only the listed keys; other keys keep their values.
        service.resetSettings(new String[]{"ojmarLicense"});
        assertEquals("", service.getStoredValue("ojmarLicense"));
        assertEquals("kept", service.getStoredValue("other"));
    }

    @Test
    public void safeHexToDecConvertsAnyLengthAndNeverThrows() {
        assertEquals("255", Utilities.SafeHexToDec("FF"));
        // Far more digits than a long can hold, so the expected value is computed with BigInteger.
        String longHex = "FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF";
        assertEquals(new java.math.BigInteger(longHex, 16).toString(), Utilities.SafeHexToDec(longHex));
        assertEquals("", Utilities.SafeHexToDec(""));
        // Input that is not hex comes back unchanged instead of throwing, and empty input gives an
        // empty string.
        assertEquals("XYZ", Utilities.SafeHexToDec("XYZ"));
    }
}
