/*
 * Keeps one log folder for the whole process, set through setDirectory and shared by every caller;
 * files() lists the regular files in it and sorts them with FileComparator.
 */
package com.selbevia.origo.api.logger;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The folder the logs are written to, and its files, newest first.
 */
public final class LogFileStore {
    private static File directory;

    private LogFileStore() {
    }

    public static void setDirectory(File logDirectory) {
        directory = logDirectory;
    }

    static File getDirectory() {
        return directory;
    }

    public static List<File> files() {
        // An unset folder and a failed listing both give an empty, mutable list instead of null.
        File[] files = directory == null ? null : directory.listFiles(File::isFile);
        List<File> list = files == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(files));
        list.sort(FileComparator.INSTANCE);
        return list;
    }

    /** Newer files first; files of the same age by name. */
    static int compareNewestFirst(File first, File second) {
        // The arguments are compared in reverse, giving descending modification time; equal times
        // fall back to ascending name.
        int byAge = Long.compare(second.lastModified(), first.lastModified());
        return byAge != 0 ? byAge : first.getName().compareTo(second.getName());
    }
}
