/*
 * Runs a table-driven 16-byte block cipher in the AES round layout, with every 32-bit word held in
 * an UnsignedInt and all lookup tables taken from ProcInterDataUtils. ProcSetWriKey fills the
 * caller's proc_key_st with a round count and an expanded encryption schedule, and
 * reducedDataWriteEnc uses that schedule to encrypt one block. ProcSetReadKey builds the same
 * schedule and then rewrites it in place into a decryption schedule, which reducedDataReadDec uses
 * to undo one block. The key struct is the only shared state, so it must be prepared by the
 * matching key method before the block call. A struct prepared by one key method cannot serve the
 * other direction, since both write the same roundKeys array. Both block methods take an optional
 * round count that can shorten the cipher.
 */
package com.garlalin.ocssmartlibrary.utils;

import java.util.Arrays;

public class ProcInterDataManager {
    /**
     * Builds the encryption schedule, reverses the order of its four-word round keys, then passes
     * every middle round key through the decryption tables. It returns ProcSetWriKey's negative
     * code unchanged, and 0 otherwise.
     */
    public static int ProcSetReadKey(byte[] userKey, int ui16Length, ProcInterDataUtils.proc_key_st proc_key_st) {
        UnsignedInt nt_p;
        int ns_i = 0, ns_j = 0, ui16_cache_length = 0;

        ui16_cache_length = ProcSetWriKey(userKey, ui16Length, proc_key_st);
        // -1 means a null argument and -2 an unsupported bit length. In both cases the schedule
        // was never touched, so nothing needs undoing here.
        if (ui16_cache_length < 0) {
            return ui16_cache_length;

        }
        UnsignedInt[] pui32W = proc_key_st.roundKeys;
        ns_j = (proc_key_st.rounds * 4);//i=0;j=nr*4
        // Swaps round key group ns_i/4 with group ns_j/4 until the two meet. With rounds = 14,
        // word 0 swaps with 56, 4 with 52, and so on, and the loop stops at ns_i = ns_j = 28, so
        // group 7 stays where it is.
        while (ns_i < ns_j) {
            nt_p = pui32W[ns_i];
            pui32W[ns_i] = pui32W[ns_j];
            pui32W[ns_j] = nt_p;

            nt_p = pui32W[ns_i + 1];
            pui32W[ns_i + 1] = pui32W[ns_j + 1];
            pui32W[ns_j + 1] = nt_p;

            nt_p = pui32W[ns_i + 2];
            pui32W[ns_i + 2] = pui32W[ns_j + 2];
            pui32W[ns_j + 2] = nt_p;

            nt_p = pui32W[ns_i + 3];
            pui32W[ns_i + 3] = pui32W[ns_j + 3];
            pui32W[ns_j + 3] = nt_p;
            ns_i += 4;
            ns_j -= 4;
        }


        // The first group (words 0..3) and the last group (words rounds*4..rounds*4+3) are
        // skipped, so only groups 1 to rounds-1 are transformed. With rounds = 14 that is words
        // 4..55.
        ns_i = 0;

        for (ns_j = 1; ns_j < proc_key_st.rounds; ns_j++) {
            ns_i += 4;
            UnsignedInt[] aui32IT0 = ProcInterDataUtils.DEC_TABLE_0;
            UnsignedInt[] aui8SBox = ProcInterDataUtils.ENC_TABLE_1;
            UnsignedInt[] aui32IT1 = ProcInterDataUtils.DEC_TABLE_1;
            UnsignedInt[] aui32IT2 = ProcInterDataUtils.DEC_TABLE_2;
            UnsignedInt[] aui32IT3 = ProcInterDataUtils.DEC_TABLE_3;

            // Each byte of the word goes through ENC_TABLE_1 first, keeping only its low byte, and
            // that byte then indexes the matching DEC_TABLE. The four results are xored into the
            // new word. The top byte needs no mask because longValue stays below 2^32, so shifting
            // it right by 24 already gives 0..255.
            long uiTemp = aui32IT0[(aui8SBox[(int) (pui32W[ns_i].longValue() >> 24)]).intValue() & 0x000000FF].longValue()
                    ^ aui32IT1[(aui8SBox[(int) (pui32W[ns_i].longValue() >> 16) & 0x0000000FF]).intValue() & 0x000000FF].longValue()
                    ^ aui32IT2[(aui8SBox[(int) (pui32W[ns_i].longValue() >> 8) & 0x000000FF]).intValue() & 0x000000FF].longValue()
                    ^ aui32IT3[(aui8SBox[(int) pui32W[ns_i].longValue() & 0x000000FF]).intValue() & 0x000000FF].longValue();


            // Each word is rebuilt only from its own old value, so the four words of a group can
            // be replaced one after another without affecting each other.
            pui32W[ns_i] = new UnsignedInt(uiTemp);

            uiTemp = aui32IT0[(aui8SBox[((int) (pui32W[ns_i + 1].longValue() >> 24))]).intValue() & 0x000000FF].longValue()
                    ^ aui32IT1[(aui8SBox[((int) (pui32W[ns_i + 1].longValue() >> 16) & 0x000000FF)]).intValue() & 0x000000FF].longValue()
                    ^ aui32IT2[(aui8SBox[(((int) (pui32W[ns_i + 1].longValue()) >> 8) & 0x000000FF)]).intValue() & 0x000000FF].longValue()
                    ^ aui32IT3[(aui8SBox[((int) pui32W[ns_i + 1].longValue() & 0x000000FF)]).intValue() & 0x000000FF].longValue();
            pui32W[ns_i + 1] = new UnsignedInt(uiTemp);

            uiTemp = aui32IT0[(aui8SBox[(((int) (pui32W[ns_i + 2].longValue() >> 24)))]).intValue() & 0x000000FF].longValue()
                    ^ aui32IT1[(aui8SBox[((int) (pui32W[ns_i + 2].longValue() >> 16) & 0x000000FF)]).intValue() & 0x000000FF].longValue()
                    ^ aui32IT2[(aui8SBox[(((int) (pui32W[ns_i + 2].longValue()) >> 8) & 0x000000FF)]).intValue() & 0x000000FF].longValue()
                    ^ aui32IT3[(aui8SBox[((int) pui32W[ns_i + 2].longValue() & 0x000000FF)]).intValue() & 0x000000FF].longValue();
            pui32W[ns_i + 2] = new UnsignedInt(uiTemp);

            uiTemp = aui32IT0[(aui8SBox[(((int) (pui32W[ns_i + 3].longValue() >> 24)))]).intValue() & 0x000000FF].longValue()
                    ^ aui32IT1[(aui8SBox[((int) (pui32W[ns_i + 3].longValue() >> 16) & 0x000000FF)]).intValue() & 0x000000FF].longValue()
                    ^ aui32IT2[(aui8SBox[(((int) (pui32W[ns_i + 3].longValue()) >> 8) & 0x000000FF)]).intValue() & 0x000000FF].longValue()
                    ^ aui32IT3[(aui8SBox[((int) pui32W[ns_i + 3].longValue() & 0x000000FF)]).intValue() & 0x000000FF].longValue();
            pui32W[ns_i + 3] = new UnsignedInt(uiTemp);


        }
        return 0;


    }

    /**
     * Sets proc_key_st.rounds from the key length in bits, which must be 128, 192 or 256, and
     * writes the expanded words into the preallocated roundKeys array. It returns -1 for a null
     * argument, -2 for any other length, and 0 otherwise.
     */
    public static int ProcSetWriKey(byte[] userKey, int ui16Length, ProcInterDataUtils.proc_key_st proc_key_st) {
        int ret = 0;
        int ns_k = 0, ui16_cache_length = 0;
        UnsignedInt nt_p = new UnsignedInt(0);
        if ((userKey == null) || (proc_key_st == null)) {
            return -1;
        }
        if ((ui16Length != 128)
                && (ui16Length != 192)
                && (ui16Length != 256)) {
            return -2;
        }
        // roundKeys is written in place and never allocated here. The 256-bit path writes up to
        // index 59, so the array must hold at least 60 entries.
        UnsignedInt[] pui32W = proc_key_st.roundKeys;


        if (ui16Length == 128) {
            proc_key_st.rounds = 10;
        } else if (ui16Length == 192) {
            proc_key_st.rounds = 12;
        } else if (ui16Length == 256) {
            proc_key_st.rounds = 14;
        }

        // Each key word comes from four consecutive key bytes through readWord. Words 0 to 7 use
        // bytes 0 to 31, in order.
        long l_1 = ProcInterDataUtils.readWord(Arrays.copyOfRange(userKey, 0, 0 + 4));
        pui32W[0] = new UnsignedInt(l_1);

        long l_2 = ProcInterDataUtils.readWord(Arrays.copyOfRange(userKey, 0 + 4, 0 + 8));
        pui32W[1] = new UnsignedInt(l_2);
        long l_3 = ProcInterDataUtils.readWord(Arrays.copyOfRange(userKey, 0 + 8, 0 + 12));
        pui32W[2] = new UnsignedInt(l_3);
        long l_4 = ProcInterDataUtils.readWord(Arrays.copyOfRange(userKey, 0 + 12, 0 + 16));
        pui32W[3] = new UnsignedInt(l_4);

        // These reads run to the end of the array and start at offsets up to 28 whatever
        // ui16Length says, so userKey must be at least 28 bytes long or copyOfRange throws.
        long l_5 = ProcInterDataUtils.readWord(Arrays.copyOfRange(userKey, 0 + 16, userKey.length));
        pui32W[4] = new UnsignedInt(l_5);
        long l_6 = ProcInterDataUtils.readWord(Arrays.copyOfRange(userKey, 0 + 20, userKey.length));
        pui32W[5] = new UnsignedInt(l_6);
        long l_7 = ProcInterDataUtils.readWord(Arrays.copyOfRange(userKey, 0 + 24, userKey.length));
        pui32W[6] = new UnsignedInt(l_7);
        long l_8 = ProcInterDataUtils.readWord(Arrays.copyOfRange(userKey, 0 + 28, userKey.length));
        pui32W[7] = new UnsignedInt(l_8);


        if (ui16Length == 256) {
            // 256位密钥扩展
            while (1 == 1) {

                // Starts one eight-word step. The previous word w[i+7] is substituted with its
                // bytes moved one lane: byte 2 goes to the top lane, byte 1 to the second, byte 0
                // to the third and byte 3 to the low lane. The result is xored with w[i] and
                // ROUND_CONSTANTS[ns_k]. Because & binds tighter than ^, each table value is cut
                // to its lane before the xor.
                long long_tmp0 = pui32W[ui16_cache_length + 7].longValue();
                UnsignedInt uint_tmp0 = new UnsignedInt(long_tmp0);
                UnsignedInt uint_tmp2;


                long long_tmp1 = pui32W[ui16_cache_length].longValue();

                long long_tmp2 = long_tmp1 ^ ProcInterDataUtils.ENC_TABLE_2[(int) ((uint_tmp0.longValue() >> 16) & 0xFF)].longValue() & 0xFF000000
                        ^ ProcInterDataUtils.ENC_TABLE_3[(int) ((uint_tmp0.longValue() >> 8) & 0xFF)].longValue() & 0xFF0000
                        ^ ProcInterDataUtils.ENC_TABLE_0[(int) ((uint_tmp0.longValue()) & 0xFF)].longValue() & 0xFF00
                        ^ ProcInterDataUtils.ENC_TABLE_1[(int) ((uint_tmp0.longValue() >> 24))].longValue() & 0xFF
                        ^ ProcInterDataUtils.ROUND_CONSTANTS[ns_k].longValue();


                UnsignedInt uint_tmp1 = new UnsignedInt(long_tmp2);

                pui32W[ui16_cache_length + 8] = uint_tmp1;

                // The other three words of this half are a running xor chain: w[i+9] = w[i+1] ^
                // w[i+8], w[i+10] = w[i+2] ^ w[i+9], and w[i+11] = w[i+3] ^ w[i+10].
                long_tmp2 = pui32W[ui16_cache_length + 1].longValue() ^ pui32W[ui16_cache_length + 8].longValue();
                uint_tmp1 = new UnsignedInt(long_tmp2);
                pui32W[ui16_cache_length + 9] = uint_tmp1;

                long_tmp2 = pui32W[ui16_cache_length + 2].longValue() ^ pui32W[ui16_cache_length + 9].longValue();
                uint_tmp1 = new UnsignedInt(long_tmp2);
                pui32W[ui16_cache_length + 10] = uint_tmp1;
                long_tmp2 = pui32W[ui16_cache_length + 3].longValue() ^ pui32W[ui16_cache_length + 10].longValue();
                uint_tmp1 = new UnsignedInt(long_tmp2);
                pui32W[ui16_cache_length + 11] = uint_tmp1;
                // ns_k counts steps. The seventh step ends right after its first half, at
                // ui16_cache_length 48, so the last word written is 59. Words 0..59 make 15
                // groups, one per round plus the first group for 14 rounds.
                ns_k++;
                if (ns_k == 7) {
                    return ret;
                }
                uint_tmp1 = pui32W[ui16_cache_length + 11];
                uint_tmp2 = uint_tmp1;
                // The second half substitutes w[i+11] with each byte kept in its own lane, with no
                // rotation and no round constant, and xors the result with w[i+4].
                long_tmp2 = pui32W[ui16_cache_length + 4].longValue();
                long_tmp2 = long_tmp2 ^ ProcInterDataUtils.ENC_TABLE_2[(int) ((uint_tmp2.longValue() >> 24))].longValue() & 0xFF000000;
                long_tmp2 = long_tmp2 ^ ProcInterDataUtils.ENC_TABLE_3[(int) ((uint_tmp1.longValue() >> 16) & 0xFF)].longValue() & 0xFF0000;
                long_tmp2 = long_tmp2 ^ ProcInterDataUtils.ENC_TABLE_0[(int) ((uint_tmp1.longValue() >> 8) & 0xFF)].longValue() & 0xFF00;
                long_tmp2 = long_tmp2 ^ ProcInterDataUtils.ENC_TABLE_1[(int) ((uint_tmp1.longValue()) & 0xFF)].longValue() & 0xFF;


                uint_tmp1 = new UnsignedInt(long_tmp2);
                pui32W[ui16_cache_length + 12] = uint_tmp1;

                // This uses the same running xor chain as the first half, over words i+5 to i+7.
                long_tmp2 = (pui32W[ui16_cache_length + 5].longValue() ^ pui32W[ui16_cache_length + 12].longValue());
                uint_tmp1 = new UnsignedInt(long_tmp2);
                pui32W[ui16_cache_length + 13] = uint_tmp1;

                long_tmp2 = (pui32W[ui16_cache_length + 6].longValue() ^ pui32W[ui16_cache_length + 13].longValue());
                uint_tmp1 = new UnsignedInt(long_tmp2);
                pui32W[ui16_cache_length + 14] = uint_tmp1;

                long_tmp2 = (pui32W[ui16_cache_length + 7].longValue() ^ pui32W[ui16_cache_length + 14].longValue());
                uint_tmp1 = new UnsignedInt(long_tmp2);
                pui32W[ui16_cache_length + 15] = uint_tmp1;

                // Each pass adds exactly eight words. Later passes read back words written by
                // earlier ones, so the array must be filled in order.
                ui16_cache_length += 8;


            }
        }
        return ret;


    }


    /**
     * Decrypts the first 16 bytes of input into the first 16 bytes of output, using a schedule
     * from ProcSetReadKey. A return_round_wait from 1 to rounds-1 shortens the run; with rounds =
     * 14 and return_round_wait = 5, four table rounds run and then the final round. Any other
     * value keeps the full count.
     */
    public static void reducedDataReadDec(byte[] input, byte[] output, ProcInterDataUtils.proc_key_st proc_key_st, int return_round_wait) {
        int i_r = 0;
        int i_round = 0;
        UnsignedInt[] pui32W = proc_key_st.roundKeys;
        UnsignedInt T0 = new UnsignedInt(0);
        UnsignedInt T1 = new UnsignedInt(0);
        UnsignedInt T2 = new UnsignedInt(0);
        UnsignedInt T3 = new UnsignedInt(0);
        UnsignedInt s0 = new UnsignedInt(0);
        UnsignedInt s1 = new UnsignedInt(0);
        UnsignedInt s2 = new UnsignedInt(0);
        UnsignedInt s3 = new UnsignedInt(0);
        UnsignedInt u32Temp = new UnsignedInt(0);
        i_round = proc_key_st.rounds;


        if ((return_round_wait > 0) && (return_round_wait < i_round))//指定的轮数有效且小于密钥轮数时，按指定的轮数来
        {
            i_round = return_round_wait;
        }


        // The four input words are first xored with round key group 0. Reads start at offsets 0,
        // 4, 8 and 12, so input needs 16 bytes.
        long longTemp = ProcInterDataUtils.readWord(Arrays.copyOfRange(input, 0, input.length));
        u32Temp = new UnsignedInt(longTemp);
        T0 = new UnsignedInt(u32Temp.longValue() ^ pui32W[0].longValue());

        longTemp = ProcInterDataUtils.readWord(Arrays.copyOfRange(input, 4, input.length));
        u32Temp = new UnsignedInt(longTemp);
        T1 = new UnsignedInt(u32Temp.longValue() ^ pui32W[1].longValue());

        longTemp = ProcInterDataUtils.readWord(Arrays.copyOfRange(input, 8, input.length));
        u32Temp = new UnsignedInt(longTemp);
        T2 = new UnsignedInt(u32Temp.longValue() ^ pui32W[2].longValue());

        longTemp = ProcInterDataUtils.readWord(Arrays.copyOfRange(input, 12, input.length));
        u32Temp = new UnsignedInt(longTemp);
        T3 = new UnsignedInt(u32Temp.longValue() ^ pui32W[3].longValue());

        // Each pass uses the next round key group. With i_round = 10 the loop runs 9 times and
        // leaves i_r at 36, so the final round uses words 40..43, group 10.
        while (i_round > 1)//剩余轮数大于1
        {
            i_round--;
            i_r += 4;
            long v0 = 0, v1 = 0, v2 = 0, v3 = 0;
            // Each output word takes its four bytes from T0, T3, T2, T1 in turn, while the
            // encrypting loop uses T0, T1, T2, T3. This reverses the byte rotation between the two
            // directions.
            v0 = ProcInterDataUtils.DEC_TABLE_0[(int) ((T0.longValue() >> 24))].longValue();
            v0 = v0 ^ ProcInterDataUtils.DEC_TABLE_1[(int) ((T3.longValue() >> 16) & 0xff)].longValue();
            v0 = v0 ^ ProcInterDataUtils.DEC_TABLE_2[(int) ((T2.longValue() >> 8) & 0xff)].longValue();
            v0 = v0 ^ ProcInterDataUtils.DEC_TABLE_3[(int) (T1.longValue()) & 0xff].longValue();

            s0 = new UnsignedInt(v0 ^ pui32W[i_r].longValue());

            v1 = ProcInterDataUtils.DEC_TABLE_0[(int) (T1.longValue() >> 24)].longValue();
            v1 = v1 ^ ProcInterDataUtils.DEC_TABLE_1[(int) ((T0.longValue() >> 16) & 0xff)].longValue();
            v1 = v1 ^ ProcInterDataUtils.DEC_TABLE_2[(int) ((T3.longValue() >> 8) & 0xff)].longValue();
            v1 = v1 ^ ProcInterDataUtils.DEC_TABLE_3[(int) (T2.longValue()) & 0xff].longValue();

            s1 = new UnsignedInt(v1 ^ pui32W[i_r + 1].longValue());

            v2 = ProcInterDataUtils.DEC_TABLE_0[(int) (T2.longValue() >> 24)].longValue();
            v2 = v2 ^ ProcInterDataUtils.DEC_TABLE_1[(int) ((T1.longValue() >> 16) & 0xff)].longValue();
            v2 = v2 ^ ProcInterDataUtils.DEC_TABLE_2[(int) ((T0.longValue() >> 8) & 0xff)].longValue();
            v2 = v2 ^ ProcInterDataUtils.DEC_TABLE_3[(int) (T3.longValue()) & 0xff].longValue();

            s2 = new UnsignedInt(v2 ^ pui32W[i_r + 2].longValue());

            v3 = ProcInterDataUtils.DEC_TABLE_0[(int) (T3.longValue() >> 24)].longValue();
            v3 = v3 ^ ProcInterDataUtils.DEC_TABLE_1[(int) ((T2.longValue() >> 16) & 0xff)].longValue();
            v3 = v3 ^ ProcInterDataUtils.DEC_TABLE_2[(int) ((T1.longValue() >> 8) & 0xff)].longValue();
            v3 = v3 ^ ProcInterDataUtils.DEC_TABLE_3[(int) (T0.longValue()) & 0xff].longValue();

            s3 = new UnsignedInt(v3 ^ pui32W[i_r + 3].longValue());

            // The T words are replaced only after all four s words are computed, because each s
            // word reads bytes from all four T words.
            T0 = s0;
            T1 = s1;
            T2 = s2;
            T3 = s3;
        }


        // The final round uses INV_SBOX bytes shifted back into their lanes, with no mixing
        // tables. It reads s0..s3, which after the loop hold the same values as T0..T3.
        long l0 = ((long) ProcInterDataUtils.INV_SBOX[(int) (s0.longValue() >> 24)]) << 24;
        l0 = l0 ^ ((long) ProcInterDataUtils.INV_SBOX[(int) ((s3.longValue() >> 16) & 0xff)] << 16);
        l0 = l0 ^ ((long) ProcInterDataUtils.INV_SBOX[(int) ((s2.longValue() >> 8) & 0xff)] << 8);
        l0 = l0 ^ ProcInterDataUtils.INV_SBOX[(int) (s1.longValue()) & 0xff];

        u32Temp = new UnsignedInt(l0 ^ pui32W[i_r + 4].longValue());
        // The words are written at offsets 0, 4, 8 and 12, so output must hold at least 16 bytes.
        ProcInterDataUtils.writeWord(output, u32Temp, 0);

        l0 = ((long) ProcInterDataUtils.INV_SBOX[(int) (s1.longValue() >> 24)]) << 24;
        l0 = l0 ^ ((long) ProcInterDataUtils.INV_SBOX[(int) ((s0.longValue() >> 16) & 0xff)] << 16);
        l0 = l0 ^ ((long) ProcInterDataUtils.INV_SBOX[(int) ((s3.longValue() >> 8) & 0xff)] << 8);
        l0 = l0 ^ ProcInterDataUtils.INV_SBOX[(int) (s2.longValue()) & 0xff];

        u32Temp = new UnsignedInt(l0 ^ pui32W[i_r + 5].longValue());
        ProcInterDataUtils.writeWord(output, u32Temp, 4);

        l0 = ((long) ProcInterDataUtils.INV_SBOX[(int) (s2.longValue() >> 24)]) << 24;
        l0 = l0 ^ ((long) ProcInterDataUtils.INV_SBOX[(int) ((s1.longValue() >> 16) & 0xff)] << 16);
        l0 = l0 ^ ((long) ProcInterDataUtils.INV_SBOX[(int) ((s0.longValue() >> 8) & 0xff)] << 8);
        l0 = l0 ^ ProcInterDataUtils.INV_SBOX[(int) (s3.longValue()) & 0xff];

        u32Temp = new UnsignedInt(l0 ^ pui32W[i_r + 6].longValue());
        ProcInterDataUtils.writeWord(output, u32Temp, 8);

        l0 = ((long) ProcInterDataUtils.INV_SBOX[(int) (s3.longValue() >> 24)]) << 24;
        l0 = l0 ^ ((long) ProcInterDataUtils.INV_SBOX[(int) ((s2.longValue() >> 16) & 0xff)] << 16);
        l0 = l0 ^ ((long) ProcInterDataUtils.INV_SBOX[(int) ((s1.longValue() >> 8) & 0xff)] << 8);
        l0 = l0 ^ ProcInterDataUtils.INV_SBOX[(int) (s0.longValue()) & 0xff];

        u32Temp = new UnsignedInt(l0 ^ pui32W[i_r + 7].longValue());
        ProcInterDataUtils.writeWord(output, u32Temp, 12);
    }

    /**
     * Encrypts the first 16 bytes of input into output, using the schedule from ProcSetWriKey.
     * pui32w1 and pui32w2 point to the same roundKeys array.
     */
    public static void reducedDataWriteEnc(byte[] input, byte[] output, ProcInterDataUtils.proc_key_st proc_key_st, int int_round_wait) {
        int i_r = 0;
        int i_round = 0;
        UnsignedInt[] pui32w1 = proc_key_st.roundKeys;
        UnsignedInt[] pui32w2 = proc_key_st.roundKeys;
        UnsignedInt ui32_Plain_num = new UnsignedInt(0);
        UnsignedInt T0 = new UnsignedInt(0);
        UnsignedInt T1 = new UnsignedInt(0);
        UnsignedInt T2 = new UnsignedInt(0);
        UnsignedInt T3 = new UnsignedInt(0);
        UnsignedInt s0 = new UnsignedInt(0);
        UnsignedInt s1 = new UnsignedInt(0);
        UnsignedInt s2 = new UnsignedInt(0);
        UnsignedInt s3 = new UnsignedInt(0);
        i_round = proc_key_st.rounds;
        // This is the same rule as in reducedDataReadDec. A value of 0, a negative value, or one
        // at least as large as rounds runs the full count.
        if ((int_round_wait > 0) && (int_round_wait < i_round)) {
            i_round = int_round_wait;
        }

        long longTemp = ProcInterDataUtils.readWord(Arrays.copyOfRange(input, 0, input.length));
        ui32_Plain_num = new UnsignedInt(longTemp);

        T0 = new UnsignedInt(ui32_Plain_num.longValue() ^ pui32w1[0].longValue());

        longTemp = ProcInterDataUtils.readWord(Arrays.copyOfRange(input, 4, input.length));
        ui32_Plain_num = new UnsignedInt(longTemp);

        T1 = new UnsignedInt(ui32_Plain_num.longValue() ^ pui32w1[1].longValue());

        longTemp = ProcInterDataUtils.readWord(Arrays.copyOfRange(input, 8, input.length));
        ui32_Plain_num = new UnsignedInt(longTemp);

        T2 = new UnsignedInt(ui32_Plain_num.longValue() ^ pui32w1[2].longValue());

        longTemp = ProcInterDataUtils.readWord(Arrays.copyOfRange(input, 12, input.length));
        ui32_Plain_num = new UnsignedInt(longTemp);

        T3 = new UnsignedInt(ui32_Plain_num.longValue() ^ pui32w1[3].longValue());
        // Each pass shifts i_r by four, so the final round xors the group right after the last one
        // the loop used.
        while (i_round > 1)//剩余轮数大于1
        {
            i_round--;
            i_r += 4;
            long v0 = 0, v1 = 0, v2 = 0, v3 = 0;
            // Each output word takes its bytes from T0, T1, T2, T3 in turn, so output word n
            // starts with the top byte of Tn.
            v0 = ProcInterDataUtils.ENC_TABLE_0[(int) (T0.longValue() >> 24)].longValue();
            v0 = v0 ^ ProcInterDataUtils.ENC_TABLE_1[(int) ((T1.longValue() >> 16) & 0xff)].longValue();
            v0 = v0 ^ ProcInterDataUtils.ENC_TABLE_2[(int) ((T2.longValue() >> 8) & 0xff)].longValue();
            v0 = v0 ^ ProcInterDataUtils.ENC_TABLE_3[(int) (T3.longValue()) & 0xff].longValue();

            s0 = new UnsignedInt(v0 ^ pui32w1[i_r].longValue());

            v1 = ProcInterDataUtils.ENC_TABLE_0[(int) (T1.longValue() >> 24)].longValue();
            v1 = v1 ^ ProcInterDataUtils.ENC_TABLE_1[(int) ((T2.longValue() >> 16) & 0xff)].longValue();
            v1 = v1 ^ ProcInterDataUtils.ENC_TABLE_2[(int) ((T3.longValue() >> 8) & 0xff)].longValue();
            v1 = v1 ^ ProcInterDataUtils.ENC_TABLE_3[(int) (T0.longValue()) & 0xff].longValue();

            s1 = new UnsignedInt(v1 ^ pui32w1[i_r + 1].longValue());

            v2 = ProcInterDataUtils.ENC_TABLE_0[(int) (T2.longValue() >> 24)].longValue();
            v2 = v2 ^ ProcInterDataUtils.ENC_TABLE_1[(int) ((T3.longValue() >> 16) & 0xff)].longValue();
            v2 = v2 ^ ProcInterDataUtils.ENC_TABLE_2[(int) ((T0.longValue() >> 8) & 0xff)].longValue();
            v2 = v2 ^ ProcInterDataUtils.ENC_TABLE_3[(int) (T1.longValue()) & 0xff].longValue();

            s2 = new UnsignedInt(v2 ^ pui32w1[i_r + 2].longValue());

            v3 = ProcInterDataUtils.ENC_TABLE_0[(int) (T3.longValue() >> 24)].longValue();
            v3 = v3 ^ ProcInterDataUtils.ENC_TABLE_1[(int) ((T0.longValue() >> 16) & 0xff)].longValue();
            v3 = v3 ^ ProcInterDataUtils.ENC_TABLE_2[(int) ((T1.longValue() >> 8) & 0xff)].longValue();
            v3 = v3 ^ ProcInterDataUtils.ENC_TABLE_3[(int) (T2.longValue()) & 0xff].longValue();

            s3 = new UnsignedInt(v3 ^ pui32w1[i_r + 3].longValue());

            T0 = s0;
            T1 = s1;
            T2 = s2;
            T3 = s3;
        }


        // The final round takes a single byte lane from each table value, the same way
        // ProcSetWriKey substitutes key words. The masks are applied before the xors.
        long l0 = ProcInterDataUtils.ENC_TABLE_2[(int) (s0.longValue() >> 24)].longValue() & 0xFF000000;
        l0 = l0 ^ ProcInterDataUtils.ENC_TABLE_3[(int) ((s1.longValue() >> 16) & 0xff)].longValue() & 0xFF0000;
        l0 = l0 ^ ProcInterDataUtils.ENC_TABLE_0[(int) ((s2.longValue() >> 8) & 0xff)].longValue() & 0xFF00;
        l0 = l0 ^ ProcInterDataUtils.ENC_TABLE_1[(int) (s3.longValue()) & 0xff].longValue() & 0xFF;
        ui32_Plain_num = new UnsignedInt(l0 ^ pui32w2[i_r + 4].longValue());
        ProcInterDataUtils.writeWord(output, ui32_Plain_num, 0);


        l0 = ProcInterDataUtils.ENC_TABLE_2[(int) (s1.longValue() >> 24)].longValue() & 0xFF000000;
        l0 = l0 ^ ProcInterDataUtils.ENC_TABLE_3[(int) ((s2.longValue() >> 16) & 0xff)].longValue() & 0xFF0000;
        l0 = l0 ^ ProcInterDataUtils.ENC_TABLE_0[(int) ((s3.longValue() >> 8) & 0xff)].longValue() & 0xFF00;
        l0 = l0 ^ ProcInterDataUtils.ENC_TABLE_1[(int) (s0.longValue()) & 0xff].longValue() & 0xFF;
        ui32_Plain_num = new UnsignedInt((l0 ^ pui32w2[i_r + 5].longValue()));
        ProcInterDataUtils.writeWord(output, ui32_Plain_num, 4);


        l0 = ProcInterDataUtils.ENC_TABLE_2[(int) (s2.longValue() >> 24)].longValue() & 0xFF000000;
        l0 = l0 ^ ProcInterDataUtils.ENC_TABLE_3[(int) ((s3.longValue() >> 16) & 0xff)].longValue() & 0xFF0000;
        l0 = l0 ^ ProcInterDataUtils.ENC_TABLE_0[(int) ((s0.longValue() >> 8) & 0xff)].longValue() & 0xFF00;
        l0 = l0 ^ ProcInterDataUtils.ENC_TABLE_1[(int) (s1.longValue()) & 0xff].longValue() & 0xFF;
        ui32_Plain_num = new UnsignedInt((l0 ^ pui32w2[i_r + 6].longValue()));
        ProcInterDataUtils.writeWord(output, ui32_Plain_num, 8);


        l0 = ProcInterDataUtils.ENC_TABLE_2[(int) (s3.longValue() >> 24)].longValue() & 0xFF000000;
        l0 = l0 ^ ProcInterDataUtils.ENC_TABLE_3[(int) ((s0.longValue() >> 16) & 0xff)].longValue() & 0xFF0000;
        l0 = l0 ^ ProcInterDataUtils.ENC_TABLE_0[(int) ((s1.longValue() >> 8) & 0xff)].longValue() & 0xFF00;
        l0 = l0 ^ ProcInterDataUtils.ENC_TABLE_1[(int) (s2.longValue()) & 0xff].longValue() & 0xFF;
        ui32_Plain_num = new UnsignedInt((l0 ^ pui32w2[i_r + 7].longValue()));
        ProcInterDataUtils.writeWord(output, ui32_Plain_num, 12);
    }
}
