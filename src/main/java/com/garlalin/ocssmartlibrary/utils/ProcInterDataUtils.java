/*
 * Builds the AES lookup tables when the class loads, all in one static block. It first builds the
 * S-box by walking the field's multiplicative group, then its inverse, then the combined S-box and
 * column words for each byte with their three rotations, and finally the round constants. xtime
 * and mul do GF(2^8) arithmetic modulo 0x11B. readWord and writeWord move 32-bit words in
 * big-endian order between byte arrays and UnsignedInt values.
 */
package com.garlalin.ocssmartlibrary.utils;

/**
 * The standard AES tables that ProcInterDataManager indexes: the round tables for encryption
 * (ENC_TABLE_0..3) and decryption (DEC_TABLE_0..3), the inverse S-box and the round constants,
 * computed once from the AES field arithmetic.
 */
public class ProcInterDataUtils {

    /** Expanded key and round count of one AES key. */
    public static class proc_key_st {
        /**
         * Sixty words hold the largest key schedule: 14 rounds of AES-256 need 15 round keys of 4
         * words each.
         */
        public UnsignedInt[] roundKeys = new UnsignedInt[60];
        public int rounds;
    }

    public static final UnsignedInt[] ENC_TABLE_0 = new UnsignedInt[256];
    public static final UnsignedInt[] ENC_TABLE_1 = new UnsignedInt[256];
    public static final UnsignedInt[] ENC_TABLE_2 = new UnsignedInt[256];
    public static final UnsignedInt[] ENC_TABLE_3 = new UnsignedInt[256];
    public static final UnsignedInt[] DEC_TABLE_0 = new UnsignedInt[256];
    public static final UnsignedInt[] DEC_TABLE_1 = new UnsignedInt[256];
    public static final UnsignedInt[] DEC_TABLE_2 = new UnsignedInt[256];
    public static final UnsignedInt[] DEC_TABLE_3 = new UnsignedInt[256];
    public static final int[] INV_SBOX = new int[256];
    public static final UnsignedInt[] ROUND_CONSTANTS = new UnsignedInt[10];

    static {
        int[] sbox = new int[256];
        // Walk the multiplicative group with generator 3, so p * q = 1 at each step.
        int p = 1;
        int q = 1;
        do {
            // p ^ xtime(p) multiplies p by 3, while the three shifts and the 0x09 correction
            // divide q by 3. Because 3 generates the group, p visits all 255 non-zero bytes and
            // the loop stops when p returns to 1, so sbox[1] is written last.
            p = p ^ xtime(p);
            q = (q ^ (q << 1)) & 0xFF;
            q = (q ^ (q << 2)) & 0xFF;
            q = (q ^ (q << 4)) & 0xFF;
            if ((q & 0x80) != 0) {
                q ^= 0x09;
            }
            // The affine step XORs q with its four left rotations; the constant 0x63 is added on
            // the next line.
            int s = q ^ rotl8(q, 1) ^ rotl8(q, 2) ^ rotl8(q, 3) ^ rotl8(q, 4);
            sbox[p] = (s ^ 0x63) & 0xFF;
        } while (p != 1);
        // Zero has no inverse, so its entry is the affine constant alone.
        sbox[0] = 0x63;

        for (int x = 0; x < 256; x++) {
            int s = sbox[x];
            INV_SBOX[s] = x;
        }
        for (int x = 0; x < 256; x++) {
            int s = sbox[x];
            // The word for byte x holds 2·S, S, S and 3·S from the high byte down; the other three
            // tables hold the same word rotated right by 8, 16 and 24 bits.
            long te = ((long) mul(s, 2) << 24) | (s << 16) | (s << 8) | mul(s, 3);
            ENC_TABLE_0[x] = new UnsignedInt(te);
            ENC_TABLE_1[x] = new UnsignedInt(rotr(te, 8));
            ENC_TABLE_2[x] = new UnsignedInt(rotr(te, 16));
            ENC_TABLE_3[x] = new UnsignedInt(rotr(te, 24));

            int si = INV_SBOX[x];
            // Decryption uses the same pattern over the inverse S-box, with the coefficients 0E,
            // 09, 0D and 0B.
            long td = ((long) mul(si, 0x0E) << 24) | (mul(si, 0x09) << 16) | (mul(si, 0x0D) << 8) | mul(si, 0x0B);
            DEC_TABLE_0[x] = new UnsignedInt(td);
            DEC_TABLE_1[x] = new UnsignedInt(rotr(td, 8));
            DEC_TABLE_2[x] = new UnsignedInt(rotr(td, 16));
            DEC_TABLE_3[x] = new UnsignedInt(rotr(td, 24));
        }
        int rcon = 1;
        for (int i = 0; i < ROUND_CONSTANTS.length; i++) {
            // Each constant sits in the top byte. The values run 01, 02, 04 up to 80, then xtime
            // reduces 0x100 to 1B, and the tenth constant is 36.
            ROUND_CONSTANTS[i] = new UnsignedInt((long) rcon << 24);
            rcon = xtime(rcon);
        }
    }

    private static int xtime(int a) {
        a <<= 1;
        // Shifts left and, when the value overflows past bit 7, reduces by 0x11B: for example 0x80
        // becomes 0x100 ^ 0x11B = 0x1B.
        return ((a & 0x100) != 0 ? a ^ 0x11B : a) & 0xFF;
    }

    private static int mul(int a, int b) {
        int result = 0;
        while (b != 0) {
            if ((b & 1) != 0) {
                result ^= a;
            }
            a = xtime(a);
            b >>= 1;
        }
        return result;
    }

    private static int rotl8(int x, int shift) {
        return ((x << shift) | (x >> (8 - shift))) & 0xFF;
    }

    private static long rotr(long word, int shift) {
        return ((word >>> shift) | (word << (32 - shift))) & 0xFFFFFFFFL;
    }

    /** The big-endian 32-bit word in the first four bytes. */
    public static long readWord(byte[] bytes) {
        return ((long) (bytes[0] & 0xFF) << 24) | ((bytes[1] & 0xFF) << 16) | ((bytes[2] & 0xFF) << 8) | (bytes[3] & 0xFF);
    }

    /** Writes the word big-endian at the offset. */
    public static void writeWord(byte[] out, UnsignedInt word, int offset) {
        long value = word.longValue();
        out[offset] = (byte) (value >> 24);
        out[offset + 1] = (byte) (value >> 16);
        out[offset + 2] = (byte) (value >> 8);
        out[offset + 3] = (byte) value;
    }
}
