/*
 * Process-wide singleton that routes each PDU reassembled by LockRespComm to either the pending
 * handshake or the pending frame listener. enableNeededNotification must come first: it binds the
 * node and the handshake listener and turns on LockRespComm. The first PDU after that settles the
 * handshake. Only once the handshake has succeeded does sendFrame's listener receive the next PDU.
 * Both listeners are one-shot and are cleared on disable.
 */
package com.garlalin.ocssmartlibrary.ocsSmartManager;

import com.garlalin.ocssmartlibrary.ble.BlueSTSDK.Node;
import com.garlalin.ocssmartlibrary.callbacks.OnFrameSent;
import com.garlalin.ocssmartlibrary.callbacks.OnHandShake;
import com.garlalin.ocssmartlibrary.utils.BinaryHelper;

import java.util.Arrays;

/**
 * One session with a lock: the handshake first (the lock must send the challenge back reversed,
 * which only a lock holding the same session password can do), then one frame and its reply.
 */
public class LockComunManagement {
    private static LockComunManagement instance;

    private Node node;
    private OnHandShake onHandShake;
    private OnFrameSent onFrameSent;
    /**
     * False until a reply matches the challenge. While it is false, every PDU is treated as the
     * handshake reply.
     */
    private boolean handShakeDone;

    /**
     * Synchronized so that concurrent first calls share one instance.
     */
    public static synchronized LockComunManagement getInstance() {
        if (instance == null) {
            instance = new LockComunManagement();
        }
        return instance;
    }

    /**
     * Starts listening to the node and reading its password halves; the handshake follows.
     */
    public void enableNeededNotification(Node node, OnHandShake listener) {
        this.node = node;
        onHandShake = listener;
        // Clearing the frame listener and the flag makes each new session start with a fresh
        // handshake.
        onFrameSent = null;
        handShakeDone = false;
        LockRespComm.getInstance().enableListeners(node);
    }

    public void disableNeedNotification(Node node) {
        LockRespComm.getInstance().disableListeners(node);
        onHandShake = null;
        onFrameSent = null;
        handShakeDone = false;
    }

    public void sendFrame(String frameHex, OnFrameSent listener) {
        LockSendCommu sender = node == null ? null : node.getFeature(LockSendCommu.class);
        // The listener is set before writing, so a reply arriving while the chunks go out still
        // finds it.
        onFrameSent = listener;
        if (sender == null || !sender.sendPdu(BinaryHelper.fromHexToBytes(frameHex))) {
            onFrameSent = null;
            // A missing node or sender, or a failed write, ends the frame at once with an error,
            // and nothing waits for a reply.
            listener.OnFrameSentError();
        }
    }

    /**
     * A whole PDU from the lock, or (null, 0) when one could not be read. The buffer is reused by
     * the caller, so only a copy is handed on.
     */
    public static void notifyReceivedData(byte[] data, int length) {
        // Example: a 64-byte buffer with length 20 hands on only its first 20 bytes.
        getInstance().onReceived(data == null ? null : Arrays.copyOf(data, length));
    }

    /**
     * Example: challenge {1, 2, 3} matches data {3, 2, 1}. A different length or a missing
     * challenge never matches.
     */
    private static boolean isReversed(byte[] data, byte[] challenge) {
        if (challenge == null || data.length != challenge.length) {
            return false;
        }
        for (int i = 0; i < data.length; i++) {
            if (data[i] != challenge[challenge.length - 1 - i]) {
                return false;
            }
        }
        return true;
    }

    private void onReceived(byte[] data) {
        if (!handShakeDone) {
            OnHandShake listener = onHandShake;
            if (listener == null) {
                return;
            }
            LockSendCommu sender = node.getFeature(LockSendCommu.class);
            // A null PDU, a missing sender or a wrong reply fails the handshake and clears its
            // listener. Later PDUs are then dropped until the next enableNeededNotification.
            if (data != null && sender != null && isReversed(data, sender.getLastHandShake())) {
                handShakeDone = true;
                listener.OnHandShakeDone(data, node);
            } else {
                onHandShake = null;
                listener.OnHandShakeError(node);
            }
            return;
        }
        OnFrameSent listener = onFrameSent;
        // Cleared before the call, so one frame gets exactly one reply. A PDU arriving with no
        // frame pending is dropped.
        onFrameSent = null;
        if (listener == null) {
            return;
        }
        if (data == null) {
            listener.OnFrameSentError();
        } else {
            listener.OnFrameSentDone(data);
        }
    }
}
