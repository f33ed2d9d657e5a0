/*
 * Fans out BLE communication events to BleCommListener objects held in one static list shared by
 * every caller. Every notify method except notifyAutoRestart posts a runnable to the main looper
 * of the given Context with a 1 ms delay, so listeners run on the main thread in registration
 * order with a 1 ms sleep between them. notifyAutoRestart instead calls the listeners directly on
 * the calling thread. notifyStart resets the shared block count that notifyDataOut computes once
 * per transfer, so each transfer's data-out events rely on notifyStart having run first.
 */
package com.evrivo.developmentkit;

import android.content.Context;
import android.os.Handler;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

final class BleEventDispatcher {
    /**
     * Null until the first addListener; every notify method returns early while it is null, so
     * events raised before any registration are dropped.
     */
    private static List<BleCommListener> listeners;
    /**
     * -1 means no count yet for the current transfer. It is set by the first notifyDataOut that
     * has data and reset only by notifyStart.
     */
    private static int totalBlockCount = -1;

    static void addListener(BleCommListener l) {
        // Copy-on-write, so a listener may add or remove listeners while an event is dispatched.
        if (listeners == null) listeners = new CopyOnWriteArrayList<>();
        // A listener already in the list is not added again, so registering twice still gives one
        // call per event.
        if (!listeners.contains(l)) {
            listeners.add(l);
        }
    }

    static void removeListener(BleCommListener l) {
        // Before the list exists there is nothing to remove, so the call returns without creating
        // it.
        if (listeners == null || listeners.size() < 1) return;
        listeners.remove(l);
    }

    static void notifyConnect(Context context) {
        // A new Handler is made on each call from the context's main looper, so the context must
        // be non-null.
        Handler handler = new Handler(context.getMainLooper());
        handler.postDelayed(new Runnable() {
            public void run() {
                if (listeners == null) return;
                for (BleCommListener l : listeners) {
                    l.onBleCommConnect();
                    try {
                        Thread.sleep(1);
                    } catch (InterruptedException e) {/* silent */}
                }
            }
        }, 1);
    }

    static void notifyOpCode(Context context, final byte opCode, final byte opCodeParam) {
        Handler handler = new Handler(context.getMainLooper());
        handler.postDelayed(new Runnable() {
            public void run() {
                if (listeners == null) return;
                for (BleCommListener l : listeners) {
                    l.onBleCommOpCode(opCode, opCodeParam);
                    try {
                        Thread.sleep(1);
                    } catch (InterruptedException e) {/* silent */}
                }
            }
        }, 1);
    }

    static void notifyStart(Context context, final byte startCode) {
        // The reset runs right away on the caller's thread rather than inside the runnable, so the
        // next notifyDataOut recomputes the count.
        totalBlockCount = -1;
        Handler handler = new Handler(context.getMainLooper());
        handler.postDelayed(new Runnable() {
            public void run() {
                if (listeners == null) return;
                for (BleCommListener l : listeners) {
                    l.onBleCommStart(startCode);
                    try {
                        Thread.sleep(1);
                    } catch (InterruptedException e) {/* silent */}
                }
            }
        }, 1);
    }

    static void notifyDataIn(Context context, final byte sequence, final byte[] data) {
        Handler handler = new Handler(context.getMainLooper());
        handler.postDelayed(new Runnable() {
            public void run() {
                if (listeners == null) return;
                for (BleCommListener l : listeners) {
                    l.onBleCommDataIn(sequence, data);
                    try {
                        Thread.sleep(1);
                    } catch (InterruptedException e) {/* silent */}
                }
            }
        }, 1);
    }

    static void notifyDataOut(Context context, BleTransaction t, final byte sequence, final byte[] data) {
        // number of 16-byte blocks, computed once per transfer
        if (t.getData() != null && t.getData().length > 0 && totalBlockCount == -1) {
            // Integer division plus one: 40 bytes gives 40 / 16 + 1 = 3, and 32 bytes gives 32 /
            // 16 + 1 = 3 as well.
            totalBlockCount = t.getData().length / 16 + 1;
        }
        // When the transaction has null or empty data and no count was computed earlier, listeners
        // receive -1.
        final int blockCount = totalBlockCount;
        Handler handler = new Handler(context.getMainLooper());
        handler.postDelayed(new Runnable() {
            public void run() {
                if (listeners == null) return;
                for (BleCommListener l : listeners) {
                    // The count is this transfer's, taken when the runnable is posted.
                    l.onBleCommDataOut(sequence, data, blockCount);
                    try {
                        Thread.sleep(1);
                    } catch (InterruptedException e) {/* silent */}
                }
            }
        }, 1);
    }

    static void notifyAutoRestart(Context context, BleTransaction t) {
        // Runs synchronously, so every listener has returned before this method does. An interrupt
        // during the pause is re-set on the thread, and the loop carries on.
        if (listeners == null) return;
        for (BleCommListener l : listeners) {
            l.onBleCommAutoRestart(t);
            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Ending does not reset the block count; only notifyStart does that.
     */
    static void notifyEnd(Context context, final int errorCode) {
        Handler handler = new Handler(context.getMainLooper());
        handler.postDelayed(new Runnable() {
            public void run() {
                if (listeners == null) return;
                for (BleCommListener l : listeners) {
                    l.onBleCommEnd(errorCode);
                    try {
                        Thread.sleep(1);
                    } catch (InterruptedException e) {/* silent */}
                }
            }
        }, 1);
    }

    static void notifyDisconnected(Context context, final boolean connIsRelease) {
        Handler handler = new Handler(context.getMainLooper());
        handler.postDelayed(new Runnable() {
            public void run() {
                if (listeners == null) return;
                for (BleCommListener l : listeners) {
                    l.onBleCommDisconnected(connIsRelease);
                    try {
                        Thread.sleep(1);
                    } catch (InterruptedException e) {/* silent */}
                }
            }
        }, 1);
    }
}
