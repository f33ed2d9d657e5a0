/*
 * Encrypts a PDU block by block with the dynamic password from EncryptUtils and writes each block
 * as one chunk. sendHandShake uses the same path for a random challenge, which LockComunManagement
 * later compares with the lock's reply.
 */
package com.garlalin.ocssmartlibrary.ocsSmartManager;

import com.garlalin.ocssmartlibrary.ble.BlueSTSDK.Feature;
import com.garlalin.ocssmartlibrary.ble.BlueSTSDK.Node;
import com.garlalin.ocssmartlibrary.utils.EncryptUtils;

import java.security.SecureRandom;
import java.util.Arrays;

/**
 * Writes to the lock: a PDU goes out in 18-byte chunks, the mirror of what LockRespComm
 * reassembles. Byte 0 is 1 on the last chunk, byte 1 that chunk's valid length, and bytes 2 to 17
 * one 16-byte block encrypted with the session's dynamic password.
 */
public class LockSendCommu extends Feature {
    private static final int BLOCK_SIZE = 16;
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * Kept until the next handshake so LockComunManagement can check the reversed reply against
     * it.
     */
    private byte[] lastHandShake;

    public LockSendCommu(Node node) {
        super("LockSendCommu", node);
    }

    /**
     * Sends a fresh random challenge, which the lock must send back reversed under the same password. When
     * it cannot be sent, the handshake ends in error.
     */
    public void sendHandShake() {
        lastHandShake = new byte[BLOCK_SIZE];
        RANDOM.nextBytes(lastHandShake);
        if (!sendPdu(lastHandShake)) {
            // Reported as an empty reply, which LockComunManagement turns into OnHandShakeError.
            LockComunManagement.notifyReceivedData(null, 0);
        }
    }

    byte[] getLastHandShake() {
        return lastHandShake;
    }

    /**
     * False when there is no session password or a chunk could not be written.
     */
    boolean sendPdu(byte[] pdu) {
        EncryptUtils encryptUtils = EncryptUtils.getInstance();
        byte[] key = encryptUtils.getDynamicPass();
        if (key == null) {
            return false;
        }
        int offset = 0;
        do {
            // Example: a 20-byte PDU goes out as a first chunk {0, 16, ...} and a last chunk {1,
            // 4, ...}. A 16-byte PDU or an empty one is a single last chunk with length 16 or 0.
            boolean last = offset + BLOCK_SIZE >= pdu.length;
            // copyOfRange pads with zeros past the PDU's end, so every encrypted block is a full
            // 16 bytes. A null result from encrypt stops the send.
            byte[] block = encryptUtils.encrypt(Arrays.copyOfRange(pdu, offset, offset + BLOCK_SIZE), key);
            if (block == null) {
                return false;
            }
            byte[] chunk = new byte[BLOCK_SIZE + 2];
            chunk[0] = (byte) (last ? 1 : 0);
            chunk[1] = (byte) (last ? pdu.length - offset : BLOCK_SIZE);
            System.arraycopy(block, 0, chunk, 2, BLOCK_SIZE);
            // A failed write stops sending at once, and chunks already written stay written.
            if (!writeData(chunk)) {
                return false;
            }
            offset += BLOCK_SIZE;
        } while (offset < pdu.length);
        return true;
    }
}
