/*
 * Derives key material from the files-directory path followed by the device bytes, keeps it in
 * output and reports it once with code 55; context and callback must be set before run.
 */
package com.evrivo.developmentkit;

import android.content.Context;

/**
 * Key-material worker (SeedGenerator's shape): a digest of the device's bytes and its data
 * folder.
 */
final class FilesDirSeedWorker implements Runnable {
    protected Context context;
    protected ResultSink callback;
    byte[] output;

    @Override
    public void run() {
        output = BlockCipher.deriveKey(Util.concat(Util.stringToBytes(context.getFilesDir().getPath()),
                DeviceBytes.deviceBytes(context)));
        callback.onSeedDone(55, output);
    }
}
