/*
 * Produces a 16-byte seed by starting a timer source and a sensor source on their own threads and
 * blocking until both have called back, then joining the first 8 bytes of each source's seed. The
 * sources report through static seedListener fields, so this instance becomes the listener for
 * every source of those types. Each callback counts the latch down once.
 */
package com.evrivo.developmentkit;

import android.content.Context;

import java.util.concurrent.CountDownLatch;

/**
 * Collects a seed from two entropy sources running on their own threads.
 */

final class EntropyCollector implements SeedListener {
    private TimerEntropySource timerSource;
    private SensorEntropySource sensorSource;
    private byte[] seedBuffer = new byte[32];
    private CountDownLatch doneSignal;

    @Override
    public void onDataFrame(int token, byte[] value) {
        doneSignal.countDown();
    }

    @Override
    public void onDataChunk(int num, byte[] frames) {
        doneSignal.countDown();

    }

    byte[] generateSeed(Context context) {
        // Without a context, a new 16-byte array is returned and neither source is started.
        if (context == null) return new byte[16];
        doneSignal = new CountDownLatch(2);
        timerSource = new TimerEntropySource();
        sensorSource = new SensorEntropySource();
        TimerEntropySource.seedListener = this;
        new Thread(timerSource).start();
        SensorEntropySource.seedListener = this;
        new Thread(sensorSource).start();
        try {
            // waits until both sources have reported
            doneSignal.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        seedBuffer = Util.combine(Util.copyOfRange(timerSource.seed, 0, 8), Util.copyOfRange(sensorSource.seed, 0, 8));
        return Util.copyOfRange(seedBuffer, 0, 16);
    }
}
