package com.selbevia.origo.api.logger;

import java.io.File;

/**
 * Manages the stored logs.
 */
public final class LogManager {
    private LogManager() {
    }

    /** Clears the logs on a background thread. */
    public static void clearLogs() {
        new Thread(ClearLogsTask.INSTANCE).start();
    }

    /** Deletes every stored log file. */
    static void access$5000() {
        for (File file : LogFileStore.files()) {
            file.delete();
        }
    }
}
