/*
 * Builds a 16-byte key from the outputs of four worker threads. Before any worker starts,
 * deriveKey checks for test-keys and su and ends the process if it finds either. It then starts
 * three workers and waits on a four-count latch. A fourth worker is started from onWorkerStarted,
 * and onOffsetsReady supplies the five index fields. Once all four callbacks have counted down,
 * bytes from each worker's output are scattered into a 32-byte buffer at positions computed by
 * NumericHelper, and the first 16 bytes are returned. A static cache lets later calls on any
 * instance skip derivation.
 */
package com.evrivo.developmentkit;

import android.content.Context;
import android.os.Build;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.concurrent.CountDownLatch;

import javax.security.auth.x500.X500Principal;

final class KeyDeriver implements ResultSink {

    private CountDownLatch readyLatch;
    private static final X500Principal DEBUG_PRINCIPAL = new X500Principal("CN=Android Debug,O=Android,C=US");
    /**
     * The five index fields are written only by onOffsetsReady and read by the scatter step once
     * the latch has opened.
     */
    private int fifthIndex;
    private byte[] buffer;
    private int secondIndex;
    private int firstIndex;
    private FilesDirSeedWorker worker;
    /**
     * Shared by all instances. It is set by getKey(true) and wiped by scrubCachedKey.
     */
    private static volatile byte[] cachedKey;
    private Context context;
    private int fourthIndex;
    private int thirdIndex;

    KeyDeriver(Context context) {
        this.buffer = new byte[32];
        this.context = context;
    }

    /**
     * Runs "which su" and treats any output line as a hit. Any failure counts as no hit, and the
     * process and reader are always released.
     */
    private static boolean hasSuInPath() {
        Process process = null;
        BufferedReader bufferedReader = null;
        try {
            Runtime runtime = Runtime.getRuntime();
            process = runtime.exec(new String[]{"/system/xbin/which", "su"});
            bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            if (bufferedReader.readLine() != null) {
                return true;
            }
            return false;
        } catch (Throwable th) {
            return false;
        } finally {
            if (process != null) {
                process.destroy();
            }
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * Replaces the cached key with whatever Util.scrub returns. It is synchronized against
     * concurrent scrubs.
     */
    static synchronized void scrubCachedKey() {
        if (cachedKey != null) {
            cachedKey = Util.scrub(cachedKey);
        }
    }

    /**
     * Returns the cached key when one exists, so it repeats no environment check or worker runs.
     * Otherwise it blocks the calling thread until all four callbacks have fired.
     */
    private byte[] deriveKey() {
        if (this.context == null) {
            return new byte[16];
        }
        if (cachedKey != null) {
            return cachedKey;
        }

        verifyEnvironment();
        // Released once by each of the four ResultSink callbacks
        this.readyLatch = new CountDownLatch(4);
        NumericHelper numericWorker = new NumericHelper();
        SeedGenerator seedGenerator = new SeedGenerator();
        FingerprintSeedWorker fingerprintWorker = new FingerprintSeedWorker();

        numericWorker.context = this.context;
        numericWorker.callback = this;
        // Each worker gets this instance as its callback, so its result arrives through the
        // ResultSink methods below on the worker's thread.
        new Thread(numericWorker).start();
        seedGenerator.context = this.context;
        seedGenerator.callback = this;
        new Thread(seedGenerator).start();
        fingerprintWorker.context = this.context;
        fingerprintWorker.callback = this;
        new Thread(fingerprintWorker).start();

        try {
            this.readyLatch.await();
        } catch (InterruptedException ex) {
            ex.printStackTrace();
        }

        // Scatter bytes from the four worker outputs into the key buffer
        this.buffer[NumericHelper.scaleIndex(this.secondIndex)] = numericWorker.output[NumericHelper.scaleIndex(this.thirdIndex)];
        this.buffer[NumericHelper.combineIndices(this.firstIndex, this.secondIndex, this.thirdIndex)] = numericWorker.output[NumericHelper.offsetIndex(this.fourthIndex) + 1];
        this.buffer[NumericHelper.combineIndices(this.firstIndex, this.secondIndex, this.thirdIndex) + NumericHelper.combineIndices(this.fourthIndex, this.fifthIndex, this.thirdIndex)] = numericWorker.output[NumericHelper.shiftIndex(this.firstIndex) - 3];
        this.buffer[NumericHelper.scaleIndexFloat((float) this.secondIndex, this.thirdIndex) * 2] = numericWorker.output[NumericHelper.offsetIndex(this.firstIndex) + 5];
        this.buffer[(NumericHelper.offsetIndex(this.firstIndex) + (NumericHelper.scaleIndexFloat((float) this.secondIndex, this.thirdIndex) * 2))] = seedGenerator.output[NumericHelper.scaleIndex(this.thirdIndex)];
        this.buffer[NumericHelper.offsetIndex(this.firstIndex)] = seedGenerator.output[NumericHelper.offsetIndex(this.fifthIndex) + 1];
        this.buffer[NumericHelper.combineIndices(this.firstIndex, this.secondIndex, this.thirdIndex) + NumericHelper.offsetIndex(this.fourthIndex)] = seedGenerator.output[NumericHelper.shiftIndex(this.firstIndex) - 3];
        this.buffer[3 + NumericHelper.scaleIndexFloat((float) this.secondIndex, this.thirdIndex)] = seedGenerator.output[NumericHelper.scaleIndexFloat((float) this.fourthIndex, this.firstIndex)];
        this.buffer[NumericHelper.combineIndices(this.firstIndex, this.secondIndex, this.thirdIndex) + 6] = fingerprintWorker.output[NumericHelper.scaleIndex(this.thirdIndex)];
        this.buffer[NumericHelper.shiftIndex(this.fifthIndex) * 2] = fingerprintWorker.output[NumericHelper.offsetIndex(this.fifthIndex) + 1];
        this.buffer[NumericHelper.offsetIndex(this.fifthIndex) + NumericHelper.offsetIndex(this.fourthIndex)] = fingerprintWorker.output[NumericHelper.combineIndices(this.firstIndex, this.fourthIndex, this.fifthIndex)];
        this.buffer[NumericHelper.scaleIndexFloat((float) this.secondIndex, this.thirdIndex)] = fingerprintWorker.output[NumericHelper.offsetIndex(this.firstIndex) + 5];
        // this.worker exists only because onWorkerStarted created it, which is another reason the
        // wait must come first.
        this.buffer[NumericHelper.shiftIndex(this.fourthIndex)] = this.worker.output[NumericHelper.scaleIndex(this.thirdIndex)];
        this.buffer[NumericHelper.scaleIndexFloat((float) this.secondIndex, this.thirdIndex) + 6 - NumericHelper.offsetIndex(this.firstIndex)] = this.worker.output[NumericHelper.offsetIndex(this.fourthIndex) + NumericHelper.offsetIndex(this.fifthIndex)];
        this.buffer[NumericHelper.shiftIndex(this.fourthIndex) + 7 + NumericHelper.offsetIndex(this.fourthIndex)] = this.worker.output[NumericHelper.offsetIndex(this.firstIndex) + 3];
        this.buffer[NumericHelper.scaleIndexFloat((float) this.secondIndex, this.thirdIndex) / 2] = this.worker.output[NumericHelper.shiftIndex(this.fourthIndex) - 1];

        // Worker outputs are wiped once their bytes have been copied, leaving the buffer as the
        // only holder.
        Util.scrub(numericWorker.output);
        Util.scrub(seedGenerator.output);
        Util.scrub(fingerprintWorker.output);
        Util.scrub(this.worker.output);

        // Only the first 16 of the 32 buffer bytes form the key.
        return Util.copyRange(this.buffer, 0, 16);
    }

    /**
     * Short-circuits, so the su process runs only when the cheaper checks find nothing.
     */
    private static boolean isTampered() {
        return hasTestKeys() || hasSuBinaryFile() || hasSuInPath();
    }

    /**
     * On a hit, it reports code 56 to the registered listeners before shutting down the service
     * and killing its own process.
     */
    private void verifyEnvironment() {
        if (isTampered()) {
            TamperListenerRegistry.notifyListeners(this.context, 56);
            TaptapService.shutdown();
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }

    /**
     * Because deriveKey returns any existing cached key first, the flag matters only while nothing
     * is cached. getKey(false) still returns a key that is already cached.
     */
    byte[] getKey(boolean cache) {
        if (cache) {
            cachedKey = deriveKey();
            return cachedKey;
        }
        return deriveKey();
    }

    @Override
    public void onWorkerStarted(int code, byte[] output) {
        // Starts the fourth worker with this instance as its sink, then counts down once for this
        // callback.
        this.worker = new FilesDirSeedWorker();
        this.worker.context = this.context;
        this.worker.callback = this;
        new Thread(this.worker).start();
        this.readyLatch.countDown();
    }

    @Override
    public void onSeedReceived(int code, byte[] output) {
        this.readyLatch.countDown();
    }

    /**
     * Returns true on the first listed path that exists.
     */
    private static boolean hasSuBinaryFile() {
        String[] paths =
                {"/system/app/Superuser.apk", "/sbin/su", "/system/bin/su", "/system/xbin/su",
                        "/data/local/xbin/su", "/data/local/bin/su", "/system/sd/xbin/su",
                        "/system/bin/failsafe/su", "/data/local/su"};
        for (int i = 0; i < paths.length; i++) {
            if (new File(paths[i]).exists()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Must come after the last getKey call on this instance, because deriveKey writes into buffer.
     */
    void clearBuffer() {
        Util.scrub(this.buffer);
        this.buffer = null;
    }

    @Override
    public void onSeedDone(int code, byte[] output) {
        this.readyLatch.countDown();
    }

    /**
     * Build.TAGS may be null, which counts as no test keys.
     */
    private static boolean hasTestKeys() {
        String tags = Build.TAGS;
        return tags != null && tags.contains("test-keys");
    }

    @Override
    public void onOffsetsReady(int code, byte[] output, int offset1, int offset2, int offset3,
                                    int offset4, int offset5) {
        // Each offset is made non-negative and raised by a fixed minimum. For example, offset1 =
        // -3 gives firstIndex 5, and offset4 = 0 gives fourthIndex 5.
        this.firstIndex = Math.abs(offset1) + 2;
        this.fifthIndex = Math.abs(offset5) + 2;
        this.secondIndex = Math.abs(offset2) + 3;
        this.thirdIndex = Math.abs(offset3) + 4;
        this.fourthIndex = Math.abs(offset4) + 5;
        this.readyLatch.countDown();
    }
}
