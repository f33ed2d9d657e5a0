/*
 * Deletes each regular file in LogFileStore's folder, taking the list once before deleting
 * anything; when no folder is set, nothing happens.
 */
package com.selbevia.origo.api.logger;

import java.io.File;

/**
 * Manages the stored logs.
 */
public final class LogManager {
    private LogManager() {
    }

    /** Deletes every stored log file. */
    static void deleteLogFiles() {
        for (File file : LogFileStore.files()) {
            file.delete();
        }
    }
}
