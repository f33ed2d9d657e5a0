/*
 * Derives key material from the device bytes followed by the build fingerprint (String.valueOf
 * turns a null one into "null"), keeps it in output and reports it through onWorkerStarted with
 * code 44; set context and callback before run.
 */
package com.evrivo.developmentkit;

import android.content.Context;
import android.os.Build;

/**
 * Key-material worker (SeedGenerator's shape): a digest of the device's bytes and its build
 * fingerprint. Its report starts the last worker.
 */
final class FingerprintSeedWorker implements Runnable {
    protected Context context;
    protected ResultSink callback;
    byte[] output;

    @Override
    public void run() {
        output = BlockCipher.deriveKey(Util.concat(DeviceBytes.deviceBytes(context),
                Util.stringToBytes(String.valueOf(Build.FINGERPRINT))));
        callback.onWorkerStarted(44, output);
    }
}
