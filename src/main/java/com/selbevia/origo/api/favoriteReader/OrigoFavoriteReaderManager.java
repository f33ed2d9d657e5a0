/*
 * Orders readers: compareReaders compares the arguments in reverse so that higher RSSI sorts
 * first, for example -40 before -70, and breaks ties by ascending name.
 */
package com.selbevia.origo.api.favoriteReader;

import com.selbevia.origo.api.ble.OrigoReader;

/**
 * Favourite readers come first when they are nearest: stronger signal first, then by name.
 */
public final class OrigoFavoriteReaderManager {
    private OrigoFavoriteReaderManager() {
    }

    static int compareReaders(OrigoReader first, OrigoReader second) {
        int bySignal = Integer.compare(second.getRssi(), first.getRssi());
        return bySignal != 0 ? bySignal : first.getName().compareTo(second.getName());
    }
}
