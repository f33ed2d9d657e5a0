/*
 * Computes an AES-CMAC tag over a byte array under a given key. deriveSubkeys encrypts an all-zero
 * block with AES in ECB mode and doubles the result twice to get the two subkeys. cmacDigest then
 * chains every full block through AES, CBC style, and mixes the last block with one subkey before
 * the final encryption. All state lives in static fields shared by every call, and wipeState
 * clears it at the end of each digest, so each call derives its subkeys again.
 */
package com.evrivo.developmentkit;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

final class CmacAes {

    private static byte[] subkeyK1;
    private static byte[] subkeyK2;
    private static Cipher cipher;
    private static SecretKeySpec keySpec;

    // Using CMAC to digest

    static {
        CmacAes.subkeyK1 = new byte[16];
        CmacAes.subkeyK2 = new byte[16];
    }

    /**
     * Fills keySpec and subkeyK1 with the encrypted zero block, then turns it into K1 and K2 by
     * doubling. An exception here is swallowed, leaving subkeyK1 as it was before the call.
     */
    private static void deriveSubkeys(byte[] key) {
        int j = 2;
        int k = 1;
        try {
            keySpec = new SecretKeySpec(key, "AES");
            if (cipher == null) {
                cipher = Cipher.getInstance("AES/ECB/NoPadding");
            }
            // The mode value 1 is Cipher.ENCRYPT_MODE, so this is a single-block AES encryption.
            cipher.init(k, keySpec);
            byte[] array = new byte[16];
            subkeyK1 = cipher.doFinal(array);
        } catch (Exception ignored) {
        }
        byte[] keySub = subkeyK1;
        // j * 64 is 128, so this tests the top bit of the first byte before the shift; if it was
        // set, the shifted-out bit is folded back into the last byte.
        boolean flag = (keySub[0] & j * 64) != 0;
        subkeyK1 = doubleBlock(keySub);
        if (flag) {
            // 0x87 is the CMAC reduction constant, applied only when the doubled block overflowed.
            subkeyK1[15] ^= 0x87;
        }
        boolean flag1 = (subkeyK1[0] & j * 64) != 0;
        subkeyK2 = doubleBlock(subkeyK1);
        if (flag1) {
            subkeyK2[15] ^= 0x87;
        }
    }

    // Shifts the 16-byte block left by one bit
    private static byte[] doubleBlock(byte[] array) {
        byte[] dest = new byte[16];
        int i = 0;
        while (i < 15) {
            // Each output byte is its own byte shifted left, plus the top bit of the next byte as
            // its new low bit; for example, 0x01 0x80 becomes 0x03 0x00.
            dest[i] = (byte) ((array[i + 1] & 128) >> 7 | (byte) (array[i] << 1));
            i++;
            i = (short) i;
        }
        dest[15] = ((byte) (array[15] << 1));
        return dest;
    }

    static byte[] cmacDigest(byte[] key, byte[] message) {
        deriveSubkeys(key);

        int remaining = message.length;
        // Counts blocks, rounding up. A 20-byte message gives 2 blocks, is padded, copies 4 bytes
        // into m_last, sets m_last[4] to 0x80 and uses K2. A 32-byte message gives 2 unpadded
        // blocks and uses K1.
        int blocks = remaining / 16;
        if (remaining - blocks * 16 > 0) {
            blocks++;
        }
        // An empty message is one padded block.
        if (blocks == 0) {
            blocks = 1;
        }

        boolean padded = (blocks * 16 != message.length);
        byte[] m_last = new byte[16];
        int i = ((blocks - 1) * 16);

        System.arraycopy(message, i, m_last, 0, message.length - i);

        byte[] xorBlock;
        if (!padded) {
            xorBlock = xorBlocks(m_last, subkeyK1);
        } else {
            m_last[message.length - i] = -128;
            xorBlock = xorBlocks(m_last, subkeyK2);
        }
        byte[] x = new byte[16];
        byte[] y = new byte[16];

        try {
            if (cipher == null) {
                cipher = Cipher.getInstance("AES/ECB/NoPadding");
            }
            cipher.init(1, keySpec);

            // Encrypts every block except the last, each XORed with the previous ciphertext; x
            // starts as zeros.
            for (int j = 0; j < blocks - 1; j++) {
                System.arraycopy(message, j * 16, y, 0, 16);
                y = xorBlocks(y, x);
                x = cipher.doFinal(y);
            }

            y = xorBlocks(xorBlock, x);
            x = cipher.doFinal(y);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Clears the subkeys and drops cipher and keySpec, so the next call must derive everything
        // again from its key.
        wipeState();
        return x;
    }

    private static byte[] xorBlocks(byte[] block1, byte[] block2) {
        byte[] result = new byte[block1.length];

        int i = 0;
        while (i < block1.length) {
            result[i] = ((byte) (block1[i] ^ block2[i]));
            i++;
            i = (short) i;
        }
        return result;
    }

    private static void wipeState() {
        Util.scrub(subkeyK1);
        Util.scrub(subkeyK2);
        cipher = null;
        keySpec = null;
    }
}
