/*
 * Receives the lock's reversed challenge and node after a successful handshake, or the node on
 * failure.
 */
package com.garlalin.ocssmartlibrary.callbacks;

import com.garlalin.ocssmartlibrary.ble.BlueSTSDK.Node;

/**
 * End of the link handshake with a lock.
 */
public interface OnHandShake {
    void OnHandShakeDone(byte[] data, Node node);

    void OnHandShakeError(Node node);
}
