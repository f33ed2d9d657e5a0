/*
 * Forwards progress and data events to the static listener list. Each notification is posted to
 * the main looper with a 1 ms delay, and there the listeners are called in order with a 1 ms sleep
 * between them. notifyBytes and reset share the header state: the first notifyBytes after reset
 * reads a block count from the first two bytes, and later calls only count received chunks.
 */
package com.evrivo.developmentkit;

import android.content.Context;
import android.os.Handler;

import java.util.List;

// Dispatches events to the registered listeners on the main thread.
final class EventBroadcaster
{

    /**
     * An interrupt ends the sleep early; the exception is ignored and the listener loop goes on.
     */
    private static void sleep(int ms) {
        try {
            Thread.sleep(ms);
        }
        catch (InterruptedException ex) {}
    }

    private static boolean awaitingHeader = true;
    private static int size = 0;
    private static int received = 0;
    private static List<DataListener> listeners;

    static void notifyKeyValue(Context c, final String key, final String value) {
        new Handler(c.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                // While listeners is null, every posted event does nothing.
                if (listeners == null) return;
                for (DataListener listener : listeners) {
                    listener.onKeyValue(key, value);
                    EventBroadcaster.sleep(1);
                }
            }
        }, 1);
    }

    static void reset(Context c) {

        // Clearing these makes the next notifyBytes treat its first two bytes as a new header.
        awaitingHeader = true;

        size = 0;
        received = 0;

        new Handler(c.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                if (listeners == null) return;
                for (DataListener listener : listeners) {
                    listener.onReset();
                    EventBroadcaster.sleep(1);
                }
            }
        }, 1);
    }

    static void notifyBytes(Context c, byte[] b) {

        if (awaitingHeader) {

            // The first two bytes, turned into hex text and parsed in base 16, give n; b needs at
            // least two bytes on this call.
            int n = Integer.parseInt(Util.toHex(new byte[] { b[0], b[1] }, false), 16);

            // Example: n = 40 gives 40 + 8 = 48, so size 3; n = 32 gives 32 + 16 = 48, also 3.
            size = Math.abs((n + (16 - (n % 16))) / 16);
        }

        awaitingHeader = false;

        // received counts every call, including the one that carried the header.
        received++;

        new Handler(c.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                if (listeners == null) return;
                for (DataListener listener : listeners) {
                    // size and received are read when this runnable runs, not when it was posted,
                    // so several quick notifyBytes calls may each report the latest count.
                    listener.onProgress(size, received);
                    EventBroadcaster.sleep(1);
                }
            }
        }, 1);
    }

    static void notifyPair(Context c, final String key, final String value) {
        new Handler(c.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                if (listeners == null) return;
                for (DataListener listener : listeners) {
                    listener.onPair(key, value);
                    EventBroadcaster.sleep(1);
                }
            }
        }, 1);
    }

    static void notifyVcard(Context c, final Vcard v, final int i) {
        new Handler(c.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                if (listeners == null) return;
                for (DataListener listener : listeners) {
                    listener.onVcard(v, i);
                    EventBroadcaster.sleep(1);
                }
            }
        }, 1);
    }

    static void notifyEnd(Context c, final String uuid, final int status) {
        new Handler(c.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                if (listeners == null) return;
                for (DataListener listener : listeners) {
                    listener.onEnd(uuid, status);
                    EventBroadcaster.sleep(1);
                }
            }
        }, 1);
    }

    static void notifyDone(Context c) {
        new Handler(c.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                if (listeners == null) return;
                for (DataListener listener : listeners) {
                    listener.onDone();
                    EventBroadcaster.sleep(1);
                }
            }
        }, 1);
    }
}
