/*
 * Callback for the key-material workers: each worker calls one method once with its fixed code and
 * output array. onResult simply forwards to onSeedReceived for workers that only report a result.
 */
package com.evrivo.developmentkit;

/**
 * Where the key-material workers report. Each worker reports once: the offsets, a started worker,
 * a received seed or a finished seed.
 */
interface ResultSink {
    void onWorkerStarted(int code, byte[] output);

    void onSeedReceived(int code, byte[] output);

    void onSeedDone(int code, byte[] output);

    void onOffsetsReady(int code, byte[] output, int offset1, int offset2, int offset3, int offset4, int offset5);

    /** A worker with nothing more to say than its result: a received seed. */
    default void onResult(int code, byte[] output) {
        onSeedReceived(code, output);
    }
}
