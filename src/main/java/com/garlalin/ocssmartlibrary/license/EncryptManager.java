/*
 * Encrypts strings in 16-byte blocks through ProcInterDataManager and decrypts them back. Padding
 * works by filling each pad byte with the pad length. The four entry points convert between UTF-8
 * strings, hex text and raw bytes, and all of them funnel into encryptBytes or decryptBytes. Any
 * failure in those two surfaces as a new EncryptionException. Each call replaces the shared static
 * cipherKey with a fresh write or read setup before it touches any data.
 */
package com.garlalin.ocssmartlibrary.license;

import com.garlalin.ocssmartlibrary.exceptions.EncryptionException;
import com.garlalin.ocssmartlibrary.utils.BinaryHelper;
import com.garlalin.ocssmartlibrary.utils.ProcInterDataManager;
import com.garlalin.ocssmartlibrary.utils.ProcInterDataUtils;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class EncryptManager {

    private static final byte[] KEY_BYTES = {};
    private static ProcInterDataUtils.proc_key_st cipherKey;

    /**
     * Returns the ciphertext as hex. A failure is rethrown as a fresh EncryptionException,
     * dropping the original exception.
     */
    static String encryptToHex(String data) throws EncryptionException {
        try {
            return BinaryHelper.fromBytesToHex(encryptBytes(data.getBytes(StandardCharsets.UTF_8)));
        } catch (EncryptionException ex) {
            throw new EncryptionException();
        }
    }

    public static byte[] encryptToBytes(String data) throws EncryptionException {
        try {
            // encrypt the UTF-8 bytes of the data
            return encryptBytes(data.getBytes(StandardCharsets.UTF_8));
        } catch (EncryptionException ex) {
            throw new EncryptionException();
        }
    }

    /**
     * The hex is turned into bytes, decrypted and unpadded, then read as UTF-8.
     */
    static String decryptHexString(String data) throws EncryptionException {
        try {
            // turn the formatted data into raw bytes
            byte[] formattedEncryptedData = BinaryHelper.fromHexToBytes(data);

            return new String(decryptBytes(formattedEncryptedData), StandardCharsets.UTF_8);
        } catch (EncryptionException ex) {
            throw new EncryptionException();
        }
    }

    static String decryptToString(byte[] data) throws EncryptionException {
        try {
            return new String(decryptBytes(data), StandardCharsets.UTF_8);
        } catch (EncryptionException ex) {
            throw new EncryptionException();
        }
    }

    private static byte[] encryptBytes(byte[] data) throws EncryptionException {
        try {
            // buffer for the encrypted blocks
            byte[] dataOut = new byte[2500];

            // pad up to the next multiple of 16; aligned data gets a full block of padding
            int paddedLen = data.length + 16 - data.length % 16;
            // Worked examples: 20 bytes pad to 32 with twelve bytes of 12, 16 bytes pad to 32 with
            // sixteen bytes of 16, and empty input pads to 16.
            byte padByte = (byte) (paddedLen - data.length);
            byte[] dataIn = new byte[paddedLen];

            // set up the write key
            cipherKey = new ProcInterDataUtils.proc_key_st();
            ProcInterDataManager.ProcSetWriKey(KEY_BYTES, 256, cipherKey);

            System.arraycopy(data, 0, dataIn, 0, data.length);
            for (int k = data.length; k < paddedLen; k++) {
                dataIn[k] = padByte;
            }

            // encrypt 16 bytes at a time
            int outLen;
            // Aligned input loops with <= so the extra padding block is encrypted too. Unaligned
            // input stops below data.length, which still reaches the last padded block. For both
            // 16 and 20 bytes, the offsets are 0 and 16.
            if (data.length % 16 == 0) {
                outLen = 0;
                for (int offset = 0; offset <= data.length; offset += 16) {
                    byte[] to1 = new byte[16];
                    ProcInterDataManager.reducedDataWriteEnc(Arrays.copyOfRange(dataIn, offset, offset + 16), to1, cipherKey, -1);
                    System.arraycopy(to1, 0, dataOut, outLen, 16);
                    outLen += 16;
                }
            } else {
                outLen = 0;
                for (int offset = 0; offset < data.length; offset += 16) {
                    byte[] to1 = new byte[16];
                    ProcInterDataManager.reducedDataWriteEnc(Arrays.copyOfRange(dataIn, offset, offset + 16), to1, cipherKey, -1);
                    System.arraycopy(to1, 0, dataOut, outLen, 16);
                    outLen += 16;
                }
            }

            // Keeps only the written blocks, which amount to paddedLen bytes.
            return Arrays.copyOfRange(dataOut, 0, outLen);


        } catch (Exception exception) {
            exception.printStackTrace();
            throw new EncryptionException();
        }

    }

    private static byte[] decryptBytes(byte[] data) throws EncryptionException {

        // buffer for the decrypted blocks
        byte[] dataOut = new byte[2500];
        try {
            int dataInLen = data.length;

            // set up the read key
            cipherKey = new ProcInterDataUtils.proc_key_st();
            ProcInterDataManager.ProcSetReadKey(KEY_BYTES, 256, cipherKey);

            int offset = 0;
            int outLen = 0;
            // decrypt 16 bytes at a time
            while (offset < dataInLen) {
                byte[] to2 = new byte[16];
                int next = offset + 16;
                // Copying past the end of data fills with zeros, so a trailing partial block is
                // decrypted as a zero-extended block.
                ProcInterDataManager.reducedDataReadDec(Arrays.copyOfRange(data, offset, next), to2, cipherKey, -1);
                System.arraycopy(to2, 0, dataOut, outLen, 16);
                outLen += 16;
                offset = next;
            }
            byte[] decrypted = Arrays.copyOfRange(dataOut, 0, outLen);

            // the last byte holds the padding length, zero meaning a full block
            byte padByte = decrypted[dataInLen - 1];
            int paddingBytes = (padByte != 0) ? padByte : 0x10;

            byte[] unpadded = Arrays.copyOfRange(decrypted, 0, outLen - paddingBytes);
            return unpadded;


        } catch (Exception exception) {
            // Unlike encryptBytes, the cause is neither printed nor kept.
            throw new EncryptionException();
        }
    }
}
