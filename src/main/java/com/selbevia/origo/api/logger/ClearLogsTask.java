/*
 * Runnable that calls LogManager.deleteLogFiles each time it runs; INSTANCE can be reused.
 */
package com.selbevia.origo.api.logger;

final class ClearLogsTask implements Runnable {

    public static final ClearLogsTask INSTANCE = new ClearLogsTask();

    public ClearLogsTask() {}

    @Override
    public final void run() {
        LogManager.deleteLogFiles();
    }
}
