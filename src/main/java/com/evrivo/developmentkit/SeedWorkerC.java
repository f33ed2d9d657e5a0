package com.evrivo.developmentkit;

import android.content.Context;

/**
 * Key-material worker (SeedGenerator's shape): a digest of the device's bytes and first install
 * time. Its report starts the last worker.
 */
final class SeedWorkerC implements Runnable {
    protected Context context;
    protected ResultSink callback;
    byte[] output;

    @Override
    public void run() {
        output = Util.copyRange(BlockCipher.digest(Util.concat(DeviceInfo2.deviceBytes(context),
                Util.toBytes(PreferenceStore.getTimestamp(context)))), 0, 16);
        callback.onWorkerStarted(44, output);
    }
}
