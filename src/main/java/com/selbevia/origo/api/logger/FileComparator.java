/*
 * Compares files by delegating to LogFileStore.compareNewestFirst; INSTANCE provides one shared
 * comparator for sorts.
 */
package com.selbevia.origo.api.logger;

import java.io.File;
import java.util.Comparator;

final class FileComparator implements Comparator<File> {

    public static final FileComparator INSTANCE = new FileComparator();

    public FileComparator() {}

    @Override
    public final int compare(File first, File second) {
        return LogFileStore.compareNewestFirst(first, second);
    }
}
