/*
 * Holds at most one UpdationListener in a static field and tells it when a complete update, a
 * partial update, a revoke check or a transferable check has ended. Each notify method posts to
 * the context's main looper with a 1 ms delay and reads the field only when the Runnable runs, so
 * a listener cleared before then is not called.
 */
package com.evrivo.developmentkit;

import android.content.Context;
import android.os.Handler;

final class UpdateStatus {
    private static UpdationListener listener;

    /**
     * Replaces any earlier listener without notifying it.
     */
    static void setListener(UpdationListener listener) {
        UpdateStatus.listener = listener;
    }

    /**
     * Clears the field only when this exact instance is registered, so unregistering a stale
     * listener leaves a newer one in place.
     */
    static void clearListener(UpdationListener listener) {
        if (UpdateStatus.listener == listener) {
            UpdateStatus.listener = null;
        }
    }

    static void notifyCompleteUpdationEnded(Context context) {
        new Handler(context.getMainLooper()).postDelayed(new Runnable() {
            public void run() {
                if (UpdateStatus.listener != null) {
                    UpdateStatus.listener.onCompleteUpdationEnded();
                }
            }
        }, 1);
    }

    static void notifyPartUpdationEnded(Context context) {
        new Handler(context.getMainLooper()).postDelayed(new Runnable() {
            public void run() {
                if (UpdateStatus.listener != null) {
                    UpdateStatus.listener.onPartUpdationEnded();
                }
            }
        }, 1);
    }

    static void notifyRevokeCheckEnded(Context context) {
        new Handler(context.getMainLooper()).postDelayed(new Runnable() {
            public void run() {
                if (UpdateStatus.listener != null) {
                    UpdateStatus.listener.onRevokeCheckEnded();
                }
            }
        }, 1);
    }

    static void notifyTransferableCheckEnded(Context context) {
        new Handler(context.getMainLooper()).postDelayed(new Runnable() {
            public void run() {
                if (UpdateStatus.listener != null) {
                    UpdateStatus.listener.onTransferableCheckEnded();
                }
            }
        }, 1);
    }
}
