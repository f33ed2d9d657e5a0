/*
 * Gives the phone's model and Android ID, each as empty text when absent, and records
 * authentication outcomes in two ways. markSuccess and markFailure set an in-memory flag that is
 * lost with the process. saveSuccess and saveFailure add one to counters kept in a private
 * preferences file.
 */
package com.evrivo.developmentkit;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;

/**
 * The phone as readers know it: its model, its identifier, and how its key authentications have
 * gone (the last result in memory, and counts kept in the preferences).
 */
final class DeviceIdentity {
    private static final String PREFERENCES = "device_identity";
    private static final String FAILURES = "key_failures";
    private static final String SUCCESSES = "key_successes";
    private static Boolean lastSucceeded;

    private DeviceIdentity() {
    }

    static String getDeviceModel() {
        return Build.MODEL == null ? "" : Build.MODEL;
    }

    static String getIdentifier(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id == null ? "" : id;
    }

    static void markFailure() {
        lastSucceeded = false;
    }

    static void markSuccess() {
        lastSucceeded = true;
    }

    static void saveFailure(Context context) {
        increment(context, FAILURES);
    }

    static void saveSuccess(Context context) {
        increment(context, SUCCESSES);
    }

    static int getFailureCount(Context context) {
        return preferences(context).getInt(FAILURES, 0);
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    private static void increment(Context context, String key) {
        SharedPreferences preferences = preferences(context);
        // A missing count starts from 0, so the first failure stores 1; apply updates memory at
        // once and writes to disk in the background.
        preferences.edit().putInt(key, preferences.getInt(key, 0) + 1).apply();
    }
}
