/*
 * Wraps one private SharedPreferences file. get reads through a cache kept per instance, and put
 * writes asynchronously with apply. onPreferenceChanged removes entries from the cache so that the
 * next get reads the stored value again.
 */
package com.selbevia.origo.api.sds;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;

/**
 * Stored values with a cache that follows changes to the preferences underneath. SharedPreferences
 * holds its listeners weakly, so the storage keeps its listener.
 */
public final class OrigoSecuredDataStorage {
    private final SharedPreferences preferences;
    private final Map<String, String> cache = new HashMap<>();
    private final PreferenceChangeListener listener;

    public OrigoSecuredDataStorage(Context context, String name) {
        preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
        listener = new PreferenceChangeListener(this);
        preferences.registerOnSharedPreferenceChangeListener(listener);
    }

    public synchronized String get(String key) {
        // Uses containsKey rather than a null check, so a missing key is cached as null and is not
        // read again until its entry is removed.
        if (!cache.containsKey(key)) {
            cache.put(key, preferences.getString(key, null));
        }
        return cache.get(key);
    }

    public void put(String key, String value) {
        // The cache is not touched here: an entry read before this write stays in the cache until
        // a change notice removes it.
        preferences.edit().putString(key, value).apply();
    }

    /** A changed key leaves the cache; a null key (after a clear) empties it. */
    static void onPreferenceChanged(OrigoSecuredDataStorage storage, String key) {
        // Locks the same monitor as get, so a removal cannot fall between a read and its caching.
        synchronized (storage) {
            if (key == null) {
                storage.cache.clear();
            } else {
                storage.cache.remove(key);
            }
        }
    }
}
