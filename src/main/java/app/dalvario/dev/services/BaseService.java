/*
 * Subclasses pass their tag to the constructor; it is final, so every message from one instance
 * goes out under the same tag, which is what Logcat filtering matches on.
 */
package app.dalvario.dev.services;

import android.util.Log;

/**
 * Base of the app's services: a log tag and the four log levels over android.util.Log.
 */
public abstract class BaseService {
    protected final String TAG;

    public BaseService(String tag) {
        TAG = tag;
    }

    public void LogDebug(String message) {
        Log.d(TAG, message);
    }

    public void LogInformation(String message) {
        Log.i(TAG, message);
    }

    public void LogError(String message) {
        Log.e(TAG, message);
    }

    public void LogWarning(String message) {
        Log.w(TAG, message);
    }
}
