/*
 * Keeps one static, process-wide list of transfer listeners. Each notify call wraps its event in a
 * Runnable and posts it to the main looper of the given context, so listeners run later on the
 * main thread, in registration order, even when the caller is already on the main thread. The
 * reader's device is read when the Runnable runs, not when notify is called.
 */
package com.evrivo.developmentkit;

import android.content.Context;
import android.os.Handler;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tells the transfer listeners, on the main thread, how a reader session goes.
 */
final class NotificationHelper {
    /**
     * Copy-on-write, so an add or remove during a delivery loop neither throws nor changes the
     * loop in progress.
     */
    private static final List<TransferListener> listeners = new CopyOnWriteArrayList<>();

    private NotificationHelper() {
    }

    static void addListener(TransferListener listener) {
        // Null and already-registered listeners are ignored, so each listener hears an event once.
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    static void removeListener(TransferListener listener) {
        listeners.remove(listener);
    }

    private static void post(Context context, Runnable delivery) {
        new Handler(context.getMainLooper()).post(delivery);
    }

    static void notifyConnected(Context context, CredentialReader reader) {
        post(context, () -> {
            for (TransferListener listener : listeners) {
                listener.onReaderConnected(reader.getDevice());
            }
        });
    }

    static void notifyType(Context context, CredentialReader reader, int type) {
        post(context, () -> {
            for (TransferListener listener : listeners) {
                listener.onFrameType(reader.getDevice(), type);
            }
        });
    }

    static void notifyStatus(Context context, int status) {
        post(context, () -> {
            for (TransferListener listener : listeners) {
                listener.onSessionStatus(status);
            }
        });
    }

    static void notifyDisconnected(Context context, CredentialReader reader) {
        post(context, () -> {
            for (TransferListener listener : listeners) {
                listener.onReaderDisconnected(reader.getDevice());
            }
        });
    }
}
