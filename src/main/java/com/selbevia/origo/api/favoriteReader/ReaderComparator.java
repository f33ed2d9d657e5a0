/*
 * Orders readers by delegating each comparison to OrigoFavoriteReaderManager.compareReaders;
 * INSTANCE lets sorts share one comparator.
 */
package com.selbevia.origo.api.favoriteReader;

import com.selbevia.origo.api.ble.OrigoReader;

import java.util.Comparator;

final class ReaderComparator implements Comparator<OrigoReader> {

    public static final ReaderComparator INSTANCE = new ReaderComparator();

    public ReaderComparator() {}

    @Override
    public final int compare(OrigoReader first, OrigoReader second) {
        return OrigoFavoriteReaderManager.compareReaders(first, second);
    }
}
