/*
 * Receives, from LockComunManagement, the decrypted reply to one frame, or its failure.
 */
package com.garlalin.ocssmartlibrary.callbacks;

/**
 * End of a frame sent to a lock: the lock's reply, or the error.
 */
public interface OnFrameSent {
    void OnFrameSentDone(byte[] data);

    void OnFrameSentError();
}
