/*
 * Holds the state of one frame exchange with a reader: a payload the phone sends in 16-byte
 * blocks, and the record the reader hands back. The payload is stepped through with nextCommand
 * and nextStep, and the record grows through setResponse. The step counter ties these together:
 * setPayload and resetChallenge put it back to 0, isSingleShot tells when the current block is the
 * last, and the frame code is the block count. The challenge and readerCryptogram, with baseKey,
 * feed getSessionKey and isKeyRejected. clear drops all key and data state when the exchange ends.
 */
package com.evrivo.developmentkit;

import java.util.Arrays;

/**
 * One frame exchange with a reader: the frame type the reader asked for, its status, the key it
 * runs under (baseKey), the challenge chain and the commands the phone sends, 16 bytes at a time.
 */
final class BleTransaction {
    /** Codes of the phone's frames; command frames carry their block count (below 16) instead. */
    static final byte CHALLENGE_CODE = 0x10;
    static final byte RETRY_CODE = 0x11;
    static final byte CONTINUE_CODE = 0x12;
    static final byte ACK_CODE = 0x13;
    static final byte INVALID_KEY_CODE = (byte) 253;

    byte type;
    int status;
    byte[] chainBlock;
    byte[] readerCryptogram;
    byte[] pendingData = new byte[16];
    String baseKey;
    String name;
    boolean aborted;
    boolean authenticated;
    boolean closeOnEvent;

    /** What the phone sends, and what the reader has handed over since the session started. */
    private byte[] payload = new byte[0];
    private byte[] record = new byte[0];
    private byte[] challenge;
    private int step;
    private Vcard label;

    BleTransaction(byte type) {
        this.type = type;
    }

    /**
     * A frame the phone starts with a card: authentication (64) carries the card's data, a remote
     * button (65) the button; both run under the card's own key.
     */
    static BleTransaction forCard(byte type, Vcard card, byte[] payload) {
        BleTransaction transaction = new BleTransaction(type);
        transaction.name = card.decryptPrimaryValue();
        transaction.label = card;
        // setPayload clones the payload and resets the step, so the frame starts at its first
        // block.
        transaction.setPayload(payload);
        return transaction;
    }

    private int blockCount() {
        // Rounds up to whole blocks and counts an empty payload as one block: 0 bytes gives 1, 16
        // gives 1, 17 gives 2.
        return Math.max(1, (payload.length + 15) / 16);
    }

    /** The current 16-byte block of the payload. */
    byte[] nextCommand() {
        // copyRange pads with zeros past the payload's end, so at step 1 a 20-byte payload yields
        // bytes 16 to 19 followed by 12 zeros.
        return Arrays.copyOfRange(payload, step * 16, step * 16 + 16);
    }

    void nextStep() {
        step++;
    }

    /** How many blocks the payload takes. */
    byte getFrameCode() {
        // The block count doubles as the frame code: a 48-byte payload sends code 3.
        return (byte) blockCount();
    }

    byte getChallengeCode() {
        return CHALLENGE_CODE;
    }

    byte getRetryCode() {
        return RETRY_CODE;
    }

    byte getContinueCode() {
        return CONTINUE_CODE;
    }

    byte getAckCode() {
        return ACK_CODE;
    }

    /** The session key: the cryptogram of the challenge and the reader's cryptogram. */
    byte[] getSessionKey() {
        // The seed is the challenge followed by the reader's cryptogram, 32 bytes in all. A
        // missing part counts as 16 zero bytes, so the seed length stays fixed. The result is the
        // CMAC of that seed under baseKey.
        byte[] seed = Util.concat(challenge == null ? new byte[16] : challenge,
                readerCryptogram == null ? new byte[16] : readerCryptogram);
        return BlockCipher.cryptogram(baseKey, seed);
    }

    /** The acknowledgement follows the frame's last block; its result is applied after it. */
    boolean needsAck() {
        // True once the step reaches the last block, so the acknowledgement comes only after the
        // final block.
        return isSingleShot();
    }

    /** What the acknowledgement cryptogram covers after the key reference: the status. */
    byte[] getAckData() {
        byte[] ack = new byte[16];
        // The status fills the first byte; the other 15 bytes stay zero.
        ack[0] = (byte) status;
        return ack;
    }

    /**
     * The reader's cryptogram over this session's nonce and its key reference is not the one the
     * phone's key gives: the reader holds another key.
     */
    boolean isKeyRejected() {
        // Any missing piece counts as a rejection, so a frame without a key, a challenge or a
        // reader cryptogram never passes.
        if (!hasValidKey() || challenge == null || readerCryptogram == null) {
            return true;
        }
        // The expected value is the CMAC, under the key FrameHandler resolves for this frame, of
        // the session nonce followed by the challenge. ChallengeGenerator.generate returns one
        // nonce until its reset, so repeated checks within a session compare against the same
        // value.
        byte[] expected = BlockCipher.cryptogram(FrameHandler.resolveName(this), Util.concat(ChallengeGenerator.generate(), challenge));
        return !Arrays.equals(expected, readerCryptogram);
    }

    boolean hasValidKey() {
        String key = FrameHandler.resolveName(this);
        return key != null && !key.isEmpty();
    }

    /** 0, or bit 7 set: more data follows, under the opcode in the low bits. */
    boolean isValidStatus(byte value) {
        // Example: 0x00 and 0x85 pass, 0x05 fails.
        return value == 0 || Util.isBitSet(value, 7);
    }

    void setChallenge(byte[] value) {
        // Cloned so that later changes to the caller's array leave the challenge as it was.
        challenge = value == null ? null : value.clone();
    }

    void resetChallenge() {
        challenge = null;
        // Also rewinds to the first block, so a retried exchange sends the payload again from its
        // start.
        step = 0;
    }

    /** A block of the reader's record, in order. */
    void setResponse(byte[] value) {
        // A null block is ignored; blocks append in arrival order, so the record grows by each
        // block's length.
        record = value == null ? record : Util.concat(record, value);
    }

    int getCounter() {
        return step;
    }

    /** No command follows the current one. */
    boolean isSingleShot() {
        // With 3 blocks this is true from step 2; with one block or an empty payload it is true at
        // once.
        return step >= blockCount() - 1;
    }

    /** The card this frame concerns. */
    Vcard getLabel() {
        return label;
    }

    /** The reader's record: the blocks it handed over. */
    byte[] getPayload() {
        return record;
    }

    /** Sets what the phone sends, from its first block. */
    void setPayload(byte[] value) {
        payload = value == null ? new byte[0] : value.clone();
        step = 0;
    }

    /** What the phone sends. */
    byte[] getData() {
        return payload;
    }

    String getUuidText() {
        // The first 16 bytes of the payload as hex, or the whole payload when it is shorter.
        return Util.toHex(Arrays.copyOf(payload, Math.min(payload.length, 16)), false);
    }

    /** Milliseconds before the phone may send to a reader again. */
    int getWaitDelay() {
        return 1000;
    }

    /** Milliseconds before the phone reads from a reader again. */
    int getCooldownDelay() {
        return 2000;
    }

    void clear() {
        // Wiped before the references are dropped, so the arrays handed out earlier through
        // getData or getPayload are wiped as well.
        Util.wipe(payload);
        Util.wipe(record);
        Util.wipe(chainBlock);
        payload = new byte[0];
        record = new byte[0];
        challenge = null;
        chainBlock = null;
        readerCryptogram = null;
        baseKey = null;
        step = 0;
    }
}
