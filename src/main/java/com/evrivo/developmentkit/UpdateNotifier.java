/*
 * Fans out card download, verification, UUID, revocation and service-start events to a static list
 * of OnVcardOnlineEvent listeners. Registration skips a listener the list already contains by
 * equals. Every notify method posts a Runnable to the given context's main looper with a 1 ms
 * delay, so callbacks run on the main thread after the caller returns, in registration order. The
 * list is read when the Runnable runs, not when it is posted, so a listener removed in between is
 * not called.
 */
package com.evrivo.developmentkit;

import android.content.Context;
import android.os.Handler;

import java.util.ArrayList;
import java.util.List;

final class UpdateNotifier {
    /**
     * Created lazily by addListener and null until the first registration, which is why each
     * notify Runnable checks it for null.
     */
    private static List<OnVcardOnlineEvent> listeners;

    /**
     * Does nothing when no listener was ever added, and otherwise removes the listener by equals.
     */
    static void removeListener(OnVcardOnlineEvent listener) {
        if (listeners != null && listeners.size() >= 1) {
            listeners.remove(listener);
        }
    }

    static void addListener(OnVcardOnlineEvent listener) {
        if (listeners == null) {
            listeners = new ArrayList();
        }
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /**
     * Passes the context given here on to each listener; the other notify methods pass only their
     * own arguments.
     */
    public static void notifyServiceStartError(final Context context) {
        new Handler(context.getMainLooper()).postDelayed(new Runnable() {
            public void run() {
                if (UpdateNotifier.listeners != null) {
                    // A callback must not add or remove listeners, because the for-each iterator
                    // over the ArrayList would then throw ConcurrentModificationException; the
                    // same holds for every notify loop below.
                    for (OnVcardOnlineEvent l : UpdateNotifier.listeners) {
                        l.OnServiceStartError(context);
                    }
                }
            }
        }, 1);
    }

    static void notifyVcardDownloadStart(Context context) {
        new Handler(context.getMainLooper()).postDelayed(new Runnable() {
            public void run() {
                if (UpdateNotifier.listeners != null) {
                    for (OnVcardOnlineEvent listener : UpdateNotifier.listeners) {
                        listener.onVcardDownloadStart();
                    }
                }
            }
        }, 1);
    }

    static void notifyVcardVerificationStart(Context context) {
        new Handler(context.getMainLooper()).postDelayed(new Runnable() {
            public void run() {
                if (UpdateNotifier.listeners != null) {
                    for (OnVcardOnlineEvent listener : UpdateNotifier.listeners) {
                        listener.onVcardVerificationStart();
                    }
                }
            }
        }, 1);
    }

    static void notifyVcardDownloadEnd(Context context, final int status) {
        new Handler(context.getMainLooper()).postDelayed(new Runnable() {
            public void run() {
                if (UpdateNotifier.listeners != null) {
                    for (OnVcardOnlineEvent listener : UpdateNotifier.listeners) {
                        listener.onVcardDownloadEnd(status);
                    }
                }
            }
        }, 1);
    }

    static void notifyVCardVerificationEnded(Context context, final int status) {
        new Handler(context.getMainLooper()).postDelayed(new Runnable() {
            public void run() {
                if (UpdateNotifier.listeners != null) {
                    for (OnVcardOnlineEvent listener : UpdateNotifier.listeners) {
                        listener.onVCardVerificationEnded(status);
                    }
                }
            }
        }, 1);
    }

    /**
     * Listeners receive the arguments in the order action, uuid, currentDateTime, isDownload, not
     * in the order of this method's parameters.
     */
    static void notifyUuidReceived(Context context, final String uuid, final String currentDateTime, final int action, final boolean isDownload) {
        new Handler(context.getMainLooper()).postDelayed(new Runnable() {
            public void run() {
                if (UpdateNotifier.listeners != null) {
                    for (OnVcardOnlineEvent listener : UpdateNotifier.listeners) {
                        listener.onUUIDReceived(action, uuid, currentDateTime, isDownload);
                    }
                }
            }
        }, 1);
    }

    static void notifyVcardsRevoked(Context context) {
        new Handler(context.getMainLooper()).postDelayed(new Runnable() {
            public void run() {
                if (UpdateNotifier.listeners != null) {
                    for (OnVcardOnlineEvent listener : UpdateNotifier.listeners) {
                        listener.onVcardsRevoked();
                    }
                }
            }
        }, 1);
    }
}
