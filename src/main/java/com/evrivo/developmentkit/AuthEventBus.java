/*
 * Keeps one process-wide set of authentication listeners and sends detection and completion events
 * to them on the main looper. addListener creates both lists on first use and skips any listener
 * whose class name is already registered, so a second instance of the same class is ignored.
 * removeListener drops both the name and the instance. The notify methods post a runnable that
 * reads the list only when it runs, so a listener added after the post but before it runs still
 * gets the event.
 */
package com.evrivo.developmentkit;

import android.content.Context;
import android.os.Handler;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Dispatches authentication detection and completion events to listeners on the main thread.
 */
final class AuthEventBus {

    /**
     * Listener instances. This stays null until the first addListener call, and each dispatch
     * runnable returns early while it is null.
     */
    private static List<OnAuthenticationEvent> listeners;
    /**
     * Canonical class names kept alongside the listeners, used only for the duplicate check in
     * addListener.
     */
    private static List<String> listenerNames;

    static void addListener(OnAuthenticationEvent listener) {
        if (listeners == null) {
            // Copy-on-write, so a listener may register or unregister from inside its callback.
            listeners = new CopyOnWriteArrayList<>();
        }
        if (listenerNames == null) {
            listenerNames = new ArrayList<>();
        }
        if (!listenerNames.contains(listener.getClass().getCanonicalName())) {
            listenerNames.add(listener.getClass().getCanonicalName());
            listeners.add(listener);
        }
    }

    static void removeListener(OnAuthenticationEvent listener) {
        if (listeners == null || listeners.size() < 1) {
            return;
        }
        listenerNames.remove(listener.getClass().getCanonicalName());
        listeners.remove(listener);
    }

    static void notifyDetected(final Context context, final List<Vcard> cards, final int deviceType) {
        // Posting even a 1 ms delay moves the callbacks onto the main thread and out of the
        // caller's stack, including when the caller is already on the main thread.
        new Handler(context.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                if (AuthEventBus.listeners == null) {
                    return;
                }
                for (OnAuthenticationEvent listener : AuthEventBus.listeners) {
                    listener.onAuthenticationEventDetected(cards, deviceType);
                }
            }
        }, 1L);
    }

    static void notifyCompleted(final Context context, final String deviceName, final int cardType, final int status) {
        new Handler(context.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                if (AuthEventBus.listeners == null) {
                    return;
                }
                for (OnAuthenticationEvent listener : AuthEventBus.listeners) {
                    listener.onAuthenticationCompleted(deviceName, cardType, status);
                }
            }
        }, 1L);
    }
}
