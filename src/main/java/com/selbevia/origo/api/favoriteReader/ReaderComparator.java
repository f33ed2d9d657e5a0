package com.selbevia.origo.api.favoriteReader;

import com.selbevia.origo.api.ble.OrigoReader;

import java.util.Comparator;

final class ReaderComparator implements Comparator {

    public static final ReaderComparator INSTANCE = new ReaderComparator();

    public ReaderComparator() {}

    @Override
    public final int compare(Object obj, Object obj2) {
        return OrigoFavoriteReaderManager.access$5000((OrigoReader) obj, (OrigoReader) obj2);
    }
}
