/*
 * Reads and writes string values in one private preferences file; writes use apply, so they are
 * queued to disk in the background and a write failure is never reported to the caller.
 */
package app.dalvario.dev.services;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * String settings kept in the app's shared preferences. An absent key reads as "".
 */
public class SharedPreferencesService {
    private static final String PREFERENCES_NAME = "app.dalvario.dev.preferences";
    private final SharedPreferences preferences;

    public SharedPreferencesService(Context context) {
        preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public String getStoredValue(String key) {
        return preferences.getString(key, "");
    }

    public void saveStoredValue(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    /**
     * All removals go into one editor and are applied together; keys that are not present are
     * skipped without error.
     */
    public void resetSettings(String[] keys) {
        SharedPreferences.Editor editor = preferences.edit();
        for (String key : keys) {
            editor.remove(key);
        }
        editor.apply();
    }
}
