/*
 * Sets up a keyed channel and frames outgoing messages. setChannel supplies the seed and channel
 * id, and resetSession derives sessionKey from them and the device id. createChallenge,
 * verifyResponse and createHandshakeRequest exchange 16-byte nonces encrypted under sessionKey.
 * deriveTransportKeys then turns the nonces into sendKey and recvKey, which encryptMessage uses to
 * encrypt a payload and append a CMAC tag bound to the counter and channel. Each step reads fields
 * written by the one before, so they must run in that order, and destroy wipes the key material at
 * the end.
 */
package com.evrivo.developmentkit;

import android.content.Context;

final class SecureSession {

    private int channelId;
    private byte[] clientNonce;
    private byte[] challengeNonce;
    private Context context;
    /**
     * Incremented once per encryptMessage call and reset only by resetSession. Only its low 16
     * bits reach the wire.
     */
    private int sendCounter;
    private byte[] remoteNonce;
    private String seedString;
    private byte[] recvKey;
    private byte[] iv;
    private byte[] sendKey;
    private byte[] sessionKey;

    SecureSession(Context context) {
        this.sessionKey = new byte[16];
        this.remoteNonce = new byte[16];
        this.challengeNonce = new byte[16];
        this.clientNonce = new byte[16];
        this.iv = new byte[16];
        this.sendCounter = 0;
        this.channelId = 0;
        this.sendKey = new byte[16];
        this.recvKey = new byte[16];
        this.context = context;
    }

    /**
     * The CMAC key is the seed string's bytes, so setChannel must come first, and the seed must
     * encode to an AES key length. Only the first 7 device-id bytes are copied, so the id must
     * encode to at least 7 bytes. A 10-byte id gives data 0x01, bytes 0 to 6, and then three zero
     * bytes.
     */
    private void deriveSessionKey() {
        byte[] deviceIdBytes = Util.toBytes(PreferenceStore.getDeviceId(this.context));
        byte[] data = new byte[deviceIdBytes.length + 1];
        data[0] = 1;
        System.arraycopy(deviceIdBytes, 0, data, 1, 7);
        this.sessionKey = CmacAes.cmacDigest(Util.toBytes(this.seedString), data);
    }

    /**
     * Compares bytes 17 to 32 of the decrypted reply, which is its second block, with the nonce
     * from createChallenge. Decryption also stores the reply's first block as remoteNonce.
     */
    boolean verifyResponse(byte[] response) {
        byte[] decrypted = decryptHandshake(response);
        return Util.rangeEquals(decrypted, 17, this.challengeNonce, 0, 16);
    }

    /**
     * Restarts the counter and re-derives sessionKey from the current seed and device id.
     */
    void resetSession() {
        this.sendCounter = 0;
        deriveSessionKey();
    }

    byte[] encryptMessage(byte[] data, String payload) {
        byte[] bytes;
        byte[] payloadBytes;
        int headerLen;
        int payloadLen;
        byte[] headerPayload;
        int totalLen;
        among: {
            // Returns null unless the descriptor's first byte is 109.
            if (data[0] != 109) {
                return null;
            }
            // The payload is staged in a fixed 48-byte buffer, so a payload longer than 48 bytes
            // makes the copy throw.
            bytes = new byte[0x30];
            payloadBytes = Util.toBytes(payload);
            System.arraycopy(payloadBytes, 0, bytes, 0, payloadBytes.length);
            // The counter advances before the length check, so a rejected call still uses up a
            // counter value.
            this.sendCounter = this.sendCounter + 1;
            // headerLen is the offset in the staged payload where the encrypted part begins.
            // payloadLen is the number of bytes taken from there.
            headerLen = (byte) ((data[1] << 0x08) + data[2]);
            payloadLen = (data[3] << 0x08) + data[4];
            // A payload shorter than the declared length yields the one-byte reply 126.
            if (payloadBytes.length < payloadLen) {
                break among;
            } else {
                // Rounds up to whole blocks. A payloadLen of 20 gives totalLen 32, with 0x80
                // written at index 20 and zeros after it. A payloadLen of 32 stays at 32 with no
                // pad byte.
                int padLen = payloadLen % 16;
                if (padLen != 0) {
                    totalLen = payloadLen / 16 + 1;
                } else {
                    totalLen = payloadLen / 16;
                }
                totalLen *= 16;
                headerPayload = new byte[totalLen + 17];
                byte[] payloadCipher = new byte[totalLen];
                System.arraycopy(bytes, headerLen, payloadCipher, 0, payloadLen);
                if (padLen != 0) {
                    payloadCipher[payloadLen] = -128;
                }
                byte[] header = new byte[16];
                int j = 0;
                while (j < 16) {
                    header[j] = 0;
                    j = (short) (j + 1);
                }
                // The header block holds two marker bytes, then the channel id, then the counter,
                // each big-endian in 2 bytes, with the rest zero. It is encrypted with sendKey and
                // passed where the handshake passes iv.
                header[0] = (byte) 0x55;
                header[1] = (byte) 0xAA;
                header[2] = (byte) (this.channelId >> 8);
                header[3] = (byte) ((byte) this.channelId & -1);
                header[4] = (byte) (this.sendCounter >> 8);
                header[5] = (byte) ((byte) this.sendCounter & -1);
                byte[] headerBlock = BlockCipher.encryptBlock(this.sendKey, header);
                byte[] ciphertext = BlockCipher.encrypt(this.sendKey, payloadCipher, headerBlock, "/NoPadding");
                headerPayload[0] = 0;
                // The MAC covers a zero byte, the counter, the channel id and the ciphertext. It
                // is keyed with recvKey, while the encryption above uses sendKey.
                byte[] macInput = new byte[ciphertext.length + 5];
                macInput[0] = 0;
                macInput[1] = (byte) (this.sendCounter >> 8);
                macInput[2] = (byte) ((byte) this.sendCounter & -1);
                macInput[3] = (byte) (this.channelId >> 8);
                macInput[4] = (byte) ((byte) this.channelId & -1);
                System.arraycopy(ciphertext, 0, macInput, 5, ciphertext.length);
                byte[] mac = CmacAes.cmacDigest(this.recvKey, macInput);
                // The output is a zero byte, the ciphertext and a 16-byte tag, so totalLen + 17
                // bytes in all; a payloadLen of 20 gives 49 bytes.
                System.arraycopy(ciphertext, 0, headerPayload, 1, ciphertext.length);
                System.arraycopy(mac, 0, headerPayload, ciphertext.length + 1, 16);
                return headerPayload;
            } // end else
        } // end among
        return new byte[]{126};
    }

    /**
     * Skips the first input byte and decrypts the next 32, so the input must be at least 33 bytes
     * long. The result keeps the same layout, with byte 0 left at zero.
     */
    private byte[] decryptHandshake(byte[] data) {
        byte[] block = new byte[32];
        byte[] result = new byte[33];
        System.arraycopy(data, 1, block, 0, 32);
        data = BlockCipher.decrypt(this.sessionKey, block, this.iv, "/NoPadding");
        System.arraycopy(data, 0, this.remoteNonce, 0, 16);
        System.arraycopy(data, 0, result, 1, 32);
        return result;
    }

    /**
     * Encrypts a fresh client nonce followed by the last stored remoteNonce under sessionKey,
     * behind a leading zero byte.
     */
    byte[] createHandshakeRequest() {
        byte[] plain = new byte[32];
        byte[] request = new byte[33];
        this.clientNonce = Util.randomBytes(16);
        System.arraycopy(this.clientNonce, 0, plain, 0, 16);
        System.arraycopy(this.remoteNonce, 0, plain, 16, 16);
        plain = BlockCipher.encrypt(this.sessionKey, plain, this.iv, "/NoPadding");
        request[0] = 0;
        System.arraycopy(plain, 0, request, 1, 32);
        return request;
    }

    /**
     * Stores a fresh nonce for verifyResponse and deriveTransportKeys, and sends it encrypted as
     * one block behind a 0xFF byte.
     */
    byte[] createChallenge() {
        byte[] challenge = new byte[0x11];
        this.challengeNonce = Util.randomBytes(16);
        byte[] encrypted = BlockCipher.encryptBlock(this.sessionKey, this.challengeNonce);
        challenge[0] = -1;
        System.arraycopy(encrypted, 0, challenge, 1, 16);
        return challenge;
    }

    /**
     * Both keys are CMACs over the same two nonces in opposite order: the remote nonce first for
     * sendKey, and the challenge nonce first for recvKey.
     */
    void deriveTransportKeys() {
        byte[] buffer = new byte[32];
        System.arraycopy(this.remoteNonce, 0, buffer, 0, 16);
        System.arraycopy(this.challengeNonce, 0, buffer, 16, 16);
        this.sendKey = CmacAes.cmacDigest(this.sessionKey, buffer);
        System.arraycopy(this.remoteNonce, 0, buffer, 16, 16);
        System.arraycopy(this.challengeNonce, 0, buffer, 0, 16);
        this.recvKey = CmacAes.cmacDigest(this.sessionKey, buffer);
    }

    void setChannel(int channelId, String seedString) {
        this.seedString = seedString;
        this.channelId = channelId;
    }

    /**
     * Wipes the seed, the keys and the nonces, and drops the context.
     */
    void destroy() {
        Util.scrubString(this.seedString);
        Util.scrub(this.sessionKey);
        Util.scrub(this.sendKey);
        Util.scrub(this.recvKey);
        Util.scrub(this.remoteNonce);
        Util.scrub(this.challengeNonce);
        Util.scrub(this.clientNonce);
        this.context = null;
    }

}
