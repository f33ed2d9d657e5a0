/*
 * A static list of tamper listeners with no way to remove one. notifyListeners calls each listener
 * synchronously on the calling thread, in registration order, with no post to the main thread.
 * Null and duplicate registrations are ignored.
 */
package com.evrivo.developmentkit;

import android.content.Context;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Who hears of tampering: every registered listener, each once per report.
 */
final class TamperListenerRegistry {
    private static final List<TamperListener> listeners = new CopyOnWriteArrayList<>();

    private TamperListenerRegistry() {
    }

    static void register(TamperListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    static void notifyListeners(Context context, int trigger) {
        for (TamperListener listener : listeners) {
            listener.onTamperAndIntrusionDetected(trigger);
        }
    }
}
