/*
 * Forwards every shared-preferences change to OrigoSecuredDataStorage.onPreferenceChanged with the
 * stored storage and the changed key; the SharedPreferences argument is not passed on.
 */
package com.selbevia.origo.api.sds;

import android.content.SharedPreferences;

final class PreferenceChangeListener implements SharedPreferences.OnSharedPreferenceChangeListener {

    private final OrigoSecuredDataStorage storage;

    public PreferenceChangeListener(OrigoSecuredDataStorage storage) {
        this.storage = storage;
    }

    @Override
    public final void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        OrigoSecuredDataStorage.onPreferenceChanged(this.storage, key);
    }
}
