/*
 * Pins down the rules the lock library's frames and data rest on, checking each helper family
 * against a separate reference: a local CRC-16 for frame trailers, the JCE AES cipher for the
 * licence cipher, and hand-worked byte values for the conversions. Frames travel as hex strings,
 * two characters per byte, so trailer positions below are counted in characters and turned into
 * bytes with BinaryHelper. The tests share no fields and build what they need themselves, so they
 * can run in any order. Robolectric runs them so that the Android classes the library touches are
 * present.
 */
package com.garlalin.ocssmartlibrary;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.garlalin.ocssmartlibrary.datamodel.Event;
import com.garlalin.ocssmartlibrary.datamodel.Parser;
import com.garlalin.ocssmartlibrary.exceptions.IncorrectFrameException;
import com.garlalin.ocssmartlibrary.exceptions.LicenseException;
import com.garlalin.ocssmartlibrary.license.ExtendedLicense;
import com.garlalin.ocssmartlibrary.license.License;
import com.garlalin.ocssmartlibrary.utils.BinaryHelper;
import com.garlalin.ocssmartlibrary.utils.ProcInterDataManager;
import com.garlalin.ocssmartlibrary.utils.ProcInterDataUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * The rules the lock jobs rest on: frames and their CRC, byte conversions, the licence cipher, the
 * licence check and event codes.
 */
@RunWith(RobolectricTestRunner.class)
public class OcsRulesTest {

    /** CRC-16 (polynomial 0x1021, start 0xFFFF), checked against its standard value below. */
    private static int crc16(byte[] bytes) {
        // The register starts at 0xFFFF, takes each byte most significant bit first, and gets no
        // reflection and no final XOR.
        int crc = 0xFFFF;
        for (byte b : bytes) {
            // The mask stops a negative byte from sign-extending into the upper bits. The byte is
            // XORed into bits 8 to 15, the top half of the 16-bit register.
            crc ^= (b & 0xFF) << 8;
            for (int i = 0; i < 8; i++) {
                // Each step shifts one bit out of bit 15 and folds in the polynomial when that bit
                // was set. Bits pushed above bit 15 pile up in the int but never feed back into
                // the low 16, so masking once on return is enough.
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            }
        }
        return crc & 0xFFFF;
    }

    @Test
    public void framesEndInATrailerWhoseCrcCoversTheRest() {
        // The helper is checked first, so that the frame assertions below cannot pass because the
        // helper and the Parser agree on a wrong CRC.
        assertEquals(0x29B1, crc16("123456789".getBytes()));
        Parser parser = Parser.getParser();
        String master = parser.generateMasterFrame("123456");
        // The dated frame is derived from the master frame, so both go through the same trailer
        // checks in the loop.
        String dated = parser.addDateTimeCommandToFrame(master);
        for (String frame : new String[]{master, dated}) {
            byte[] bytes = BinaryHelper.fromHexToBytes(frame);
            // The last 8 hex characters are the 4-byte trailer. The first two of those bytes must
            // be FE02, written in uppercase, and the last two hold the CRC. For a 20-character
            // frame, the marker is characters 12 to 16.
            assertEquals("FE02", frame.substring(frame.length() - 8, frame.length() - 4));
            // The CRC covers every byte but its own two, and so takes in the FE02 marker as well.
            assertEquals(crc16(Arrays.copyOf(bytes, bytes.length - 2)),
                    BinaryHelper.from2BytesToInt(bytes[bytes.length - 2], bytes[bytes.length - 1]));
        }
        // Adding the date and time keeps the master frame up to its trailer and appends after it.
        // The loop above has already shown that the trailer is then recomputed rather than copied.
        assertTrue(dated.startsWith(master.substring(0, master.length() - 8)));
    }

    @Test
    public void userFrameRecordsReadBackAndGrantAccess() throws Exception {
        Parser parser = Parser.getParser();
        // Going by the assertions, the 2 becomes two free-lock entries that read back as zeros,
        // the dedicated lock 9 reads back as given, and the two codes land in user slots 1 and 2.
        String frame = parser.generateUserFrame("1234", "5678", 2, new int[]{9}, "000000");
        assertArrayEquals(new int[]{0, 0}, parser.getFreeLocksFromFrame(frame));
        assertArrayEquals(new int[]{9}, parser.getDedicatedLocksFromFrame(frame));
        assertEquals("1234", parser.getUserCodeFromFrame(frame, (byte) 1));
        assertEquals("5678", parser.getUserCodeFromFrame(frame, (byte) 2));
        // A short frame of another shape is refused with IncorrectFrameException rather than read
        // as empty lock lists.
        assertThrows(IncorrectFrameException.class, () -> parser.getFreeLocksFromFrame("0A03010000"));

        // Only slot 1 is rewritten. Slot 2 must come through unchanged, which the next two
        // assertions check.
        String updated = parser.updateUserCodeIntoFrame(frame, "4321");
        assertEquals("4321", parser.getUserCodeFromFrame(updated, (byte) 1));
        assertEquals("5678", parser.getUserCodeFromFrame(updated, (byte) 2));
    }

    @Test
    public void binaryConversionsAreExactInverses() {
        // The low three bytes of the int are written most significant first, so 0x123456 gives 12
        // 34 56.
        assertArrayEquals(new byte[]{0x12, 0x34, 0x56}, BinaryHelper.fromIntTo3Bytes(0x123456));
        // Each signed byte is masked before shifting. 0xFE therefore gives the positive 0xFEDCBA
        // rather than a sign-extended negative value.
        assertEquals(0xFEDCBA, BinaryHelper.from3BytesToInt((byte) 0xFE, (byte) 0xDC, (byte) 0xBA));
        // Four 0xFF bytes give 4294967295. An int would read that as -1, which is why this
        // conversion returns a long.
        assertEquals(0xFFFFFFFFL, BinaryHelper.from4BytesToLong((byte) -1, (byte) -1, (byte) -1, (byte) -1));
        // Lowercase hex is accepted on input, and output is always uppercase.
        assertEquals("00FF10", BinaryHelper.fromBytesToHex(BinaryHelper.fromHexToBytes("00ff10")));
        // Text that is not hex gives an empty array instead of an exception.
        assertEquals(0, BinaryHelper.fromHexToBytes("YOUR_OJMAR_ADMIN_LICENSE").length);
        // An odd number of characters also gives an empty array, because the last character would
        // be half a byte.
        assertEquals(0, BinaryHelper.fromHexToBytes("ABC").length);
        // Each decimal digit becomes one byte holding its value, not its character code: '1' gives
        // 1, not 0x31.
        assertArrayEquals(new byte[]{1, 2, 3, 4, 5, 6}, BinaryHelper.getBytesFromCodeString("123456"));
        // All 256 byte values go out to bits and back, so the two helpers must agree on bit order
        // for every input.
        for (int value = 0; value < 256; value++) {
            boolean[] bits = BinaryHelper.getBooleanBitMapFromByte((byte) value);
            assertEquals((byte) value, BinaryHelper.getByteFromBits(bits[0], bits[1], bits[2], bits[3], bits[4], bits[5], bits[6], bits[7]));
        }
        // The first argument is the most significant bit: true followed by seven false gives 0x80.
        // Together with the round trip, this fixes element 0 of the bit map as bit 7.
        assertEquals((byte) 0x80, BinaryHelper.getByteFromBits(true, false, false, false, false, false, false, false));
        // Only the length and the digit set are checked, because the code is random.
        assertTrue(BinaryHelper.getRandomUserCode(6).matches("[0-9]{6}"));
        // The code for a free profile is F repeated to the requested length.
        assertEquals("FFFF", BinaryHelper.getUserCodeForFreeProfile(4));
    }

    @Test
    public void licenceCipherIsAes256() throws Exception {
        // The fixed seed gives the same key and blocks on every run, so a failing round can be
        // reproduced.
        Random random = new Random(7);
        byte[] key = new byte[32];
        random.nextBytes(key);
        // AES in ECB mode without padding, applied to one 16-byte block, is the bare block cipher,
        // which makes it the reference for a single block.
        Cipher aes = Cipher.getInstance("AES/ECB/NoPadding");
        aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
        for (int round = 0; round < 20; round++) {
            byte[] block = new byte[16];
            random.nextBytes(block);
            ProcInterDataUtils.proc_key_st writeKey = new ProcInterDataUtils.proc_key_st();
            // 256 is the key size in bits and matches the 32-byte key. Encryption and decryption
            // each get their own key schedule.
            ProcInterDataManager.ProcSetWriKey(key, 256, writeKey);
            byte[] encrypted = new byte[16];
            ProcInterDataManager.reducedDataWriteEnc(block, encrypted, writeKey, -1);
            // Every round the library must produce exactly the JCE ciphertext for the same key and
            // block.
            assertArrayEquals(aes.doFinal(block), encrypted);

            ProcInterDataUtils.proc_key_st readKey = new ProcInterDataUtils.proc_key_st();
            ProcInterDataManager.ProcSetReadKey(key, 256, readKey);
            byte[] decrypted = new byte[16];
            // Decrypting with the read schedule must give back the original block, so the two
            // schedules are inverses.
            ProcInterDataManager.reducedDataReadDec(encrypted, decrypted, readKey, -1);
            assertArrayEquals(block, decrypted);
        }
    }

    @Test
    public void noLicenceLoadsWithoutTheKeyButTheFactoryDefaultDoes() throws Exception {
        // This text decodes to no bytes at all (see the conversion test), and both the basic and
        // the extended loaders refuse it.
        assertThrows(LicenseException.class, () -> License.getLicense("YOUR_OJMAR_ADMIN_LICENSE"));
        assertThrows(LicenseException.class, () -> ExtendedLicense.getLicense("YOUR_OJMAR_ADMIN_LICENSE"));
        // The factory default can be built, but it cannot be turned into a licence for storage:
        // that call throws.
        assertThrows(LicenseException.class, () -> License.getFactoryDefault().getLicenseToStore());
        License factory = License.getFactoryDefault();
        // The factory default carries one free lock, numbered 0, and a free user code of four
        // characters.
        assertArrayEquals(new int[]{0}, factory.getFreeLocks());
        assertEquals(4, factory.getUserCodeFree().length());
    }

    @Test
    public void onlyOpenCloseAndReleaseEventsSucceed() throws Exception {
        // Only the fourth argument differs between these events, and the rest are zero or empty.
        // Success is therefore decided by that code alone.
        assertTrue(new Event(0, "", 0, 0x10, 0, 1, false).isSuccessEvent());
        assertTrue(new Event(0, "", 0, 0x12, 0, 1, false).isSuccessEvent());
        assertTrue(new Event(0, "", 0, 0x97, 0, 1, false).isSuccessEvent());
        assertFalse(new Event(0, "", 0, 0x20, 0, 1, false).isSuccessEvent());
        // Both a short hex frame and text that is not hex are refused with
        // IncorrectFrameException, not turned into an event.
        assertThrows(IncorrectFrameException.class, () -> Event.getEventFromFrame("0104000000"));
        assertThrows(IncorrectFrameException.class, () -> Event.getEventFromFrame("not a frame"));
    }
}
