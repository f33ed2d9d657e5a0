/*
 * Holds a static list of card-transfer listeners. It delivers each error code, ready signal or
 * status by posting one Runnable to the main looper of the given context; that Runnable then calls
 * every listener in registration order on the main thread.
 */
package com.evrivo.developmentkit;

import android.content.Context;
import android.os.Handler;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tells the card-transfer listeners, on the main thread, how a transfer goes.
 */
final class StatusNotifier {
    /**
     * Copy-on-write: registering or removing a listener while a delivery is iterating is allowed
     * and does not affect that delivery.
     */
    private static final List<OnVcardTransferAction> listeners = new CopyOnWriteArrayList<>();

    private StatusNotifier() {
    }

    static void addListener(OnVcardTransferAction listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    static void removeListener(OnVcardTransferAction listener) {
        listeners.remove(listener);
    }

    private static void post(Context context, Runnable delivery) {
        // A fresh Handler is made per call, and posting means delivery never happens inside the
        // notify call itself.
        new Handler(context.getMainLooper()).post(delivery);
    }

    static void notifyError(Context context, int errorCode) {
        post(context, () -> {
            for (OnVcardTransferAction listener : listeners) {
                listener.onTransferError(errorCode);
            }
        });
    }

    static void notifyReady(Context context) {
        post(context, () -> {
            for (OnVcardTransferAction listener : listeners) {
                listener.onTransferReady();
            }
        });
    }

    static void notifyStatus(Context context, int status) {
        post(context, () -> {
            for (OnVcardTransferAction listener : listeners) {
                listener.onTransferStatus(status);
            }
        });
    }
}
