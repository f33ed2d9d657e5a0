/*
 * Sends three numbered commands as HTTP GET requests on background AsyncTasks and hands each
 * successful response body to a BleStatus listener. The constructor stores the listener, Context,
 * base URL and mode in static fields, so it must run before any send method, and every later task
 * shares those values. Each send method stores its value in the static queryValue, creates a
 * ServerRequestTask that copies it, and builds the URL from a prefix, the base URL, a
 * mode-dependent path and the value. A null result counts as a failure: the task reposts the same
 * command after a delay until five failures in a row, then resets the session and reports the end
 * of the download.
 */
package com.evrivo.developmentkit;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

/**
 * Every field is static, so all instances share one set of settings, and the most recently
 * constructed instance decides what every send and every pending retry uses.
 */
final class ServerCommandSender {
    /**
     * The {@link Context}.
     */
    private static Context context;

    /**
     * The base URL.
     */
    private static String baseUrl;

    /**
     * The operating mode.
     */
    private static int mode;

    /**
     * The value appended to the request URL.
     */
    private static String queryValue;

    /**
     * The {@link BleStatus}.
     */
    private static BleStatus sessionManager;

    /**
     * These seven strings are built once during class initialization, in declaration order, before
     * any send method can run. Mode 0 uses pathOne to pathThree and any other mode uses the Alt
     * fields.
     */
    private static final String pathOne = buildPathOne();
    private static final String pathTwo = buildPathTwo();
    private static final String pathThree = buildPathThree();
    private static final String pathOneAlt = buildPathFour();
    private static final String pathTwoAlt = buildPathFive();
    private static final String pathThreeAlt = buildPathSix();
    /**
     * servicePrefix comes first in every request URL, ahead of baseUrl.
     */
    private static final String servicePrefix = buildServicePrefix();

    /**
     * The failure counter.
     */
    private static int failureCount = 0;

    /**
     * Creates a new instance.
     *
     * @param manager The {@link BleStatus}.
     * @param context The {@link Context}.
     * @param baseUrl The base URL.
     * @param mode The operating mode.
     */
    ServerCommandSender(BleStatus manager, Context context, String baseUrl, int mode) {
        // These are static writes, so a second instance replaces the listener, Context, base URL
        // and mode for all later requests and for retries already posted to a Handler.
        ServerCommandSender.sessionManager = manager;
        ServerCommandSender.context = context;
        ServerCommandSender.baseUrl = baseUrl;
        ServerCommandSender.mode = mode;
    }

    /**
     * Sends the first command: the download's key request.
     *
     * @param value The value appended to the request URL.
     */
    static void sendKeyRequest(String value) {
        // queryValue must be set before the task is created, because the task's value field copies
        // it at construction. That copy is what a retry resends, even if a later call changes
        // queryValue.
        queryValue = value;
        // Constructing the task also creates a Handler, which binds to the calling thread's
        // Looper, so the send methods must be called from a thread that has one, such as the main
        // thread. Retries are posted back to that thread.
        AsyncTask task = new ServerRequestTask(sessionManager);
        // Only mode 0 takes the first path, and any other value, such as 1 or -1, takes the
        // alternate path. With prefix P, base B, path Q and value V the URL is P+B+Q+V. The tag
        // "1" is what retryTask reads to resend a key request.
        if (mode == 0) {
            task.execute(new String[]{servicePrefix + baseUrl + pathOne + queryValue, "1"});
        } else {
            task.execute(new String[]{servicePrefix + baseUrl + pathOneAlt + queryValue, "1"});
        }
    }

    /**
     * Sends the third command: the download's status report.
     *
     * @param value The value appended to the request URL.
     */
    static void sendStatusReport(String value) {
        // Same flow as sendKeyRequest, using the third path pair and tag "3".
        queryValue = value;
        AsyncTask task = new ServerRequestTask(sessionManager);
        // Tag "3" makes a retry call sendStatusReport again with the value this task captured.
        if (mode == 0) {
            task.execute(new String[]{servicePrefix + baseUrl + pathThree + queryValue, "3"});
        } else {
            task.execute(new String[]{servicePrefix + baseUrl + pathThreeAlt + queryValue, "3"});
        }
    }

    /**
     * Sends the second command: the download's UUID data request.
     *
     * @param value The value appended to the request URL.
     */
    static void sendUuidDataRequest(String value) {
        // Same flow as sendKeyRequest, using the second path pair and tag "2".
        queryValue = value;
        AsyncTask task = new ServerRequestTask(sessionManager);
        // Tag "2" makes a retry call sendUuidDataRequest again with the value this task captured.
        if (mode == 0) {
            task.execute(new String[]{servicePrefix + baseUrl + pathTwo + queryValue, "2"});
        } else {
            task.execute(new String[]{servicePrefix + baseUrl + pathTwoAlt + queryValue, "2"});
        }
    }

    // Assembles the string from characters of the lookup table.
    private static String buildPathOne() {
        // Each array entry is an index computed from Util.getFactor and picks one character from
        // the table returned by Util.getAlphabet. The entries are evaluated in order, so the
        // string has one character per entry, in array order.
        char[] candidates = Util.getAlphabet();
        int[] indices = new int[] {
                4 + 18 * Util.getFactor(54),
                2 + 6 * Util.getFactor(99),
                1 + 10 * Util.getFactor(14),
                2 + 8 * Util.getFactor(94),
                4 + 18 * Util.getFactor(54),
                2 + 4 * Util.getFactor(42),
                -1 + 1 * Util.getFactor(30),
                2 + 2 * Util.getFactor(60),
                1 + 5 * Util.getFactor(45),
                7 * Util.getFactor(100),
                2 + 6 * Util.getFactor(99),
                -1 + 11 * Util.getFactor(109),
                1 + 7 * Util.getFactor(100),
                4 + 18 * Util.getFactor(54),
                2 + Util.getFactor(52),
                2 + 7 * Util.getFactor(140),
                1 + 11 * Util.getFactor(24),
                2 + 4 * Util.getFactor(42),
                -1 + 1 * Util.getFactor(30),
                2 + 2 * Util.getFactor(60),
                1 + 5 * Util.getFactor(45),
                -2 + Util.getFactor(36),
                2 + 6 * Util.getFactor(99),
                -1 + 11 * Util.getFactor(109),
                1 + 7 * Util.getFactor(100),
                -1 + Util.getFactor(30),
                2 + 6 * Util.getFactor(99),
                1 + 11 * Util.getFactor(24),
                2 + 6 * Util.getFactor(99),
                4 + 18 * Util.getFactor(54),
                1 + 14 * Util.getFactor(30),
                -1 + 8 * Util.getFactor(26),
                2 + 8 * Util.getFactor(94),
                -1 + 11 * Util.getFactor(109),
                11 * Util.getFactor(102),
                1 + 11 * Util.getFactor(24),
                -2 + Util.getFactor(36),
                1 + 9 * Util.getFactor(94),
                2 + 8 * Util.getFactor(94),
                2 + 7 * Util.getFactor(140),
                -1 + 10 * Util.getFactor(72),
                1 + 11 * Util.getFactor(24),
                3 + 3 * Util.getFactor(16),
                2 + 6 * Util.getFactor(99),
                7 * Util.getFactor(100),
                9 * Util.getFactor(18),
                2 + 7 * Util.getFactor(140),
                1 + 11 * Util.getFactor(24),
                2 + 18 * Util.getFactor(54)
        };
        // The 100 is only the builder's initial capacity, not a limit, so a longer result simply
        // grows the builder.
        StringBuilder builder = new StringBuilder(100);
        for (int i = 0; i < indices.length; i++) {
            // An index outside the table throws here. Because this runs from a static field
            // initializer, the class then fails to initialize and none of the send methods can be
            // used.
            builder.append(candidates[indices[i]]);
        }
        return builder.toString();
    }

    // Assembles the string from characters of the lookup table.
    private static String buildPathTwo() {
        // Built the same way as buildPathOne, from its own index list.
        char[] candidates = Util.getAlphabet();
        int[] indices = new int[] {
                4 + 18 * Util.getFactor(31),
                2 + 6 * Util.getFactor(99),
                1 + 10 * Util.getFactor(14),
                2 + 8 * Util.getFactor(94),
                4 + 18 * Util.getFactor(31),
                2 + 4 * Util.getFactor(42),
                -1 + 1 * Util.getFactor(30),
                2 + 2 * Util.getFactor(60),
                1 + 5 * Util.getFactor(45),
                7 * Util.getFactor(100),
                2 + 6 * Util.getFactor(99),
                -1 + 11 * Util.getFactor(109),
                1 + 7 * Util.getFactor(100),
                4 + 18 * Util.getFactor(31),
                2 + 4 * Util.getFactor(42),
                2 + 7 * Util.getFactor(140),
                -1 + 10 * Util.getFactor(72),
                1 + 7 * Util.getFactor(100),
                2 + 4 * Util.getFactor(42),
                1 + 11 * Util.getFactor(24),
                2 + 6 * Util.getFactor(99),
                1 + 11 * Util.getFactor(24),
                -2 + 12 * Util.getFactor(48),
                11 * Util.getFactor(102),
                -2 + Util.getFactor(36),
                10 * Util.getFactor(42),
                1 + 7 * Util.getFactor(100),
                2 + 7 * Util.getFactor(140),
                -1 + 8 * Util.getFactor(26),
                10 * Util.getFactor(42),
                -1 + 11 * Util.getFactor(109),
                -1 + Util.getFactor(30),
                10 * Util.getFactor(42),
                12 * Util.getFactor(17),
                -1 + 10 * Util.getFactor(72),
                1 + 9 * Util.getFactor(94),
                10 * Util.getFactor(42),
                2 + 6 * Util.getFactor(99),
                1 + 7 * Util.getFactor(100),
                2 + 8 * Util.getFactor(94),
                -1 + 10 * Util.getFactor(72),
                8 * Util.getFactor(56),
                2 + 4 * Util.getFactor(42),
                -1 + 1 * Util.getFactor(30),
                2 + 2 * Util.getFactor(60),
                1 + 5 * Util.getFactor(45),
                -2 + Util.getFactor(36),
                2 + 6 * Util.getFactor(99),
                -1 + 11 * Util.getFactor(109),
                1 + 7 * Util.getFactor(100),
                4 + 18 * Util.getFactor(31),
                1 + 14 * Util.getFactor(30),
                11 * Util.getFactor(102),
                2 + 7 * Util.getFactor(140),
                7 * Util.getFactor(100),
                10 * Util.getFactor(42),
                -1 + 10 * Util.getFactor(72),
                1 + 7 * Util.getFactor(100),
                -2 + Util.getFactor(36),
                1 + 9 * Util.getFactor(94),
                2 + 8 * Util.getFactor(94),
                2 + 7 * Util.getFactor(140),
                -1 + 10 * Util.getFactor(72),
                1 + 11 * Util.getFactor(24),
                3 + 3 * Util.getFactor(16),
                2 + 6 * Util.getFactor(99),
                7 * Util.getFactor(100),
                9 * Util.getFactor(18),
                2 + 7 * Util.getFactor(140),
                1 + 11 * Util.getFactor(24),
                2 + 18 * Util.getFactor(54)
        };
        StringBuilder sb = new StringBuilder(100);
        for (int i = 0; i < indices.length; i++) {
            sb.append(candidates[indices[i]]);
        }
        return sb.toString();
    }

    // Assembles the string from characters of the lookup table.
    private static String buildPathThree() {
        // Built the same way as buildPathOne, from its own index list.
        char[] candidates = Util.getAlphabet();
        int[] indices = new int[] {
                4 + 18 * Util.getFactor(31),
                2 + 6 * Util.getFactor(99),
                1 + 10 * Util.getFactor(14),
                2 + 8 * Util.getFactor(94),
                4 + 18 * Util.getFactor(31),
                2 + 4 * Util.getFactor(42),
                -1 + 1 * Util.getFactor(30),
                2 + 2 * Util.getFactor(60),
                1 + 5 * Util.getFactor(45),
                7 * Util.getFactor(100),
                2 + 6 * Util.getFactor(99),
                -1 + 11 * Util.getFactor(109),
                1 + 7 * Util.getFactor(100),
                4 + 18 * Util.getFactor(31),
                2 + 4 * Util.getFactor(42),
                2 + 7 * Util.getFactor(140),
                -1 + 10 * Util.getFactor(72),
                1 + 7 * Util.getFactor(100),
                2 + 4 * Util.getFactor(42),
                1 + 11 * Util.getFactor(24),
                2 + 6 * Util.getFactor(99),
                1 + 11 * Util.getFactor(24),
                -2 + 12 * Util.getFactor(48),
                11 * Util.getFactor(102),
                -2 + Util.getFactor(36),
                10 * Util.getFactor(42),
                1 + 7 * Util.getFactor(100),
                2 + 7 * Util.getFactor(140),
                -1 + 8 * Util.getFactor(26),
                10 * Util.getFactor(42),
                -1 + 11 * Util.getFactor(109),
                -4 + 1 * Util.getFactor(117),
                7 * Util.getFactor(100),
                1 + 11 * Util.getFactor(24),
                2 + 8 * Util.getFactor(94),
                -1 + 12 * Util.getFactor(87),
                2 + 6 * Util.getFactor(99),
                1 + 11 * Util.getFactor(24),
                2 + 7 * Util.getFactor(140),
                1 + 7 * Util.getFactor(100),
                2 + 4 * Util.getFactor(42),
                -1 + 1 * Util.getFactor(30),
                2 + 2 * Util.getFactor(60),
                1 + 5 * Util.getFactor(45),
                -2 + Util.getFactor(36),
                2 + 6 * Util.getFactor(99),
                -1 + 11 * Util.getFactor(109),
                1 + 7 * Util.getFactor(100),
                4 + 18 * Util.getFactor(31),
                1 + 14 * Util.getFactor(30),
                1 + 11 * Util.getFactor(24),
                1 + 8 * Util.getFactor(60),
                2 + 8 * Util.getFactor(94),
                -1 + 11 * Util.getFactor(109),
                1 + 7 * Util.getFactor(100),
                -2 + Util.getFactor(36),
                1 + 9 * Util.getFactor(94),
                2 + 8 * Util.getFactor(94),
                2 + 7 * Util.getFactor(140),
                -1 + 10 * Util.getFactor(72),
                1 + 11 * Util.getFactor(24),
                3 + 3 * Util.getFactor(16),
                2 + 6 * Util.getFactor(99),
                7 * Util.getFactor(100),
                9 * Util.getFactor(18),
                2 + 7 * Util.getFactor(140),
                1 + 11 * Util.getFactor(24),
                2 + 18 * Util.getFactor(54)
        };

        StringBuilder sb = new StringBuilder(100);
        for (int i = 0; i < indices.length; i++) {
            sb.append(candidates[indices[i]]);
        }
        return sb.toString();
    }

    // Assembles the string from characters of the lookup table.
    private static String buildPathFour() {
        // Built the same way as buildPathOne. The alternate paths differ from the primary ones
        // only in their index lists.
        char[] candidates = Util.getAlphabet();
        int[] indices = new int[] {
                4 + 18 * Util.getFactor(31),
                2 + 6 * Util.getFactor(99),
                1 + 10 * Util.getFactor(14),
                2 + 8 * Util.getFactor(94),
                4 + 18 * Util.getFactor(31),
                2 + 4 * Util.getFactor(42),
                -1 + 1 * Util.getFactor(30),
                2 + 2 * Util.getFactor(60),
                3 + 4 * Util.getFactor(26),
                -1 + 11 * Util.getFactor(109),
                2 + 6 * Util.getFactor(99),
                -1 + 10 * Util.getFactor(72),
                11 * Util.getFactor(102),
                -1 + 8 * Util.getFactor(26),
                2 + 7 * Util.getFactor(140),
                -1 + 11 * Util.getFactor(109),
                1 + 5 * Util.getFactor(45),
                -2 + Util.getFactor(36),
                2 + 6 * Util.getFactor(99),
                -1 + 11 * Util.getFactor(109),
                1 + 7 * Util.getFactor(100),
                4 + 18 * Util.getFactor(31),
                2 + Util.getFactor(52),
                2 + 7 * Util.getFactor(140),
                1 + 11 * Util.getFactor(24),
                3 + 4 * Util.getFactor(26),
                -1 + 11 * Util.getFactor(109),
                2 + 6 * Util.getFactor(99),
                -1 + 10 * Util.getFactor(72),
                11 * Util.getFactor(102),
                -1 + 8 * Util.getFactor(26),
                2 + 7 * Util.getFactor(140),
                -1 + 11 * Util.getFactor(109),
                2 + 7 * Util.getFactor(140),
                1 + 7 * Util.getFactor(100),
                1 + 5 * Util.getFactor(45),
                -2 + Util.getFactor(36),
                2 + 6 * Util.getFactor(99),
                -1 + 11 * Util.getFactor(109),
                1 + 7 * Util.getFactor(100),
                -1 + Util.getFactor(30),
                2 + 6 * Util.getFactor(99),
                1 + 11 * Util.getFactor(24),
                2 + 6 * Util.getFactor(99),
                4 + 18 * Util.getFactor(31),
                1 + 14 * Util.getFactor(30),
                1 + 7 * Util.getFactor(100),
                2 + 6 * Util.getFactor(99),
                1 + 11 * Util.getFactor(24),
                2 + 6 * Util.getFactor(99),
                2 + 18 * Util.getFactor(54)
        };

        StringBuilder sb = new StringBuilder(100);
        for (int i = 0; i < indices.length; i++) {
            sb.append(candidates[indices[i]]);
        }
        return sb.toString();
    }

    // Assembles the string from characters of the lookup table.
    private static String buildPathFive() {
        // Built the same way as buildPathOne, from its own index list.
        char[] candidates = Util.getAlphabet();
        int[] indices = new int[] {
                4 + 18 * Util.getFactor(31),
                2 + 6 * Util.getFactor(99),
                1 + 10 * Util.getFactor(14),
                2 + 8 * Util.getFactor(94),
                4 + 18 * Util.getFactor(31),
                2 + 4 * Util.getFactor(42),
                -1 + 1 * Util.getFactor(30),
                2 + 2 * Util.getFactor(60),
                3 + 4 * Util.getFactor(26),
                -1 + 11 * Util.getFactor(109),
                2 + 6 * Util.getFactor(99),
                -1 + 10 * Util.getFactor(72),
                11 * Util.getFactor(102),
                -1 + 8 * Util.getFactor(26),
                2 + 7 * Util.getFactor(140),
                -1 + 11 * Util.getFactor(109),
                1 + 5 * Util.getFactor(45),
                -2 + Util.getFactor(36),
                2 + 6 * Util.getFactor(99),
                -1 + 11 * Util.getFactor(109),
                1 + 7 * Util.getFactor(100),
                4 + 18 * Util.getFactor(31),
                -1 + Util.getFactor(30),
                10 * Util.getFactor(42),
                12 * Util.getFactor(17),
                -1 + 10 * Util.getFactor(72),
                1 + 9 * Util.getFactor(94),
                10 * Util.getFactor(42),
                2 + 6 * Util.getFactor(99),
                1 + 7 * Util.getFactor(100),
                2 + 8 * Util.getFactor(94),
                -1 + 10 * Util.getFactor(72),
                8 * Util.getFactor(56),
                3 + 4 * Util.getFactor(26),
                -1 + 11 * Util.getFactor(109),
                2 + 6 * Util.getFactor(99),
                -1 + 10 * Util.getFactor(72),
                11 * Util.getFactor(102),
                -1 + 8 * Util.getFactor(26),
                2 + 7 * Util.getFactor(140),
                -1 + 11 * Util.getFactor(109),
                2 + 7 * Util.getFactor(140),
                1 + 7 * Util.getFactor(100),
                1 + 5 * Util.getFactor(45),
                -2 + Util.getFactor(36),
                2 + 6 * Util.getFactor(99),
                -1 + 11 * Util.getFactor(109),
                1 + 7 * Util.getFactor(100),
                4 + 18 * Util.getFactor(31),
                1 + 14 * Util.getFactor(30),
                7 * Util.getFactor(100),
                10 * Util.getFactor(42),
                -1 + 10 * Util.getFactor(72),
                -1 + 8 * Util.getFactor(26),
                2 + 8 * Util.getFactor(94),
                -1 + 11 * Util.getFactor(109),
                -2 + 10 * Util.getFactor(24),
                2 + 6 * Util.getFactor(99),
                1 + 11 * Util.getFactor(24),
                2 + 8 * Util.getFactor(94),
                10 * Util.getFactor(42),
                -1 + 10 * Util.getFactor(72),
                2 + 18 * Util.getFactor(54)
        };

        StringBuilder sb = new StringBuilder(100);
        for (int i = 0; i < indices.length; i++) {
            sb.append(candidates[indices[i]]);
        }
        return sb.toString();
    }

    // Assembles the string from characters of the lookup table.
    private static String buildPathSix() {
        // Built the same way as buildPathOne, from its own index list.
        char[] candidates = Util.getAlphabet();
        int[] indices = new int[] {
                4 + 18 * Util.getFactor(31),
                2 + 6 * Util.getFactor(99),
                1 + 10 * Util.getFactor(14),
                2 + 8 * Util.getFactor(94),
                4 + 18 * Util.getFactor(31),
                2 + 4 * Util.getFactor(42),
                -1 + 1 * Util.getFactor(30),
                2 + 2 * Util.getFactor(60),
                3 + 4 * Util.getFactor(26),
                -1 + 11 * Util.getFactor(109),
                2 + 6 * Util.getFactor(99),
                -1 + 10 * Util.getFactor(72),
                11 * Util.getFactor(102),
                -1 + 8 * Util.getFactor(26),
                2 + 7 * Util.getFactor(140),
                -1 + 11 * Util.getFactor(109),
                1 + 5 * Util.getFactor(45),
                -2 + Util.getFactor(36),
                2 + 6 * Util.getFactor(99),
                -1 + 11 * Util.getFactor(109),
                1 + 7 * Util.getFactor(100),
                4 + 18 * Util.getFactor(31),
                5 * Util.getFactor(13),
                1 + 10 * Util.getFactor(14),
                1 + 7 * Util.getFactor(100),
                2 + 6 * Util.getFactor(99),
                1 + 11 * Util.getFactor(24),
                2 + 7 * Util.getFactor(140),
                2 + 4 * Util.getFactor(42),
                1 + 11 * Util.getFactor(24),
                2 + 6 * Util.getFactor(99),
                1 + 11 * Util.getFactor(24),
                -2 + 12 * Util.getFactor(48),
                11 * Util.getFactor(102),
                4 + 18 * Util.getFactor(31),
                1 + 14 * Util.getFactor(30),
                11 * Util.getFactor(102),
                1 + 11 * Util.getFactor(24),
                2 + 6 * Util.getFactor(99),
                1 + 11 * Util.getFactor(24),
                -2 + 12 * Util.getFactor(48),
                11 * Util.getFactor(102),
                2 + 18 * Util.getFactor(54)
        };
        StringBuilder sb = new StringBuilder(100);
        for (int i = 0; i < indices.length; i++) {
            sb.append(candidates[indices[i]]);
        }
        return sb.toString();
    }

    // Assembles the string from characters of the lookup table.
    private static String buildServicePrefix() {
        // Built the same way as the paths. This shorter list yields the string that begins every
        // request URL.
        char[] candidates = Util.getAlphabet();
        int[] indices = new int[] {
                1 + 8 * Util.getFactor(60),
                1 + 11 * Util.getFactor(24),
                1 + 11 * Util.getFactor(24),
                1 + 10 * Util.getFactor(14),
                11 * Util.getFactor(102),
                3 + 17 * Util.getFactor(20),
                4 + 18 * Util.getFactor(31),
                4 +18 * Util.getFactor(31)
        };

        StringBuilder sb = new StringBuilder(100);
        for (int i = 0; i < indices.length; i++) {
            sb.append(candidates[indices[i]]);
        }
        return sb.toString();
    }

    /**
     * The asynchronous http request task.
     */
    private static class ServerRequestTask extends AsyncTask<String, Integer, String> {

        /**
         * The event listener.
         */
        private ServerResponseListener listener;

        /**
         * This task's command tag and value, so a retry repeats this command.
         */
        private String command;
        /**
         * Field initializers run when the task is constructed, so this captures the queryValue
         * that the creating send method set just before.
         */
        private final String value = queryValue;

        /**
         * The handler.
         */
        Handler handler = new Handler();

        /**
         * The retry task.
         */
        Runnable retryTask = new Runnable() {
            // Runs on the Handler's thread after the retry delay. It repeats the command and value
            // of the task that failed. An unknown tag does nothing.
            @Override
            public void run() {
                // command is assigned in doInBackground. The retry is posted only after a null
                // result, and doInBackground returns null only after command has been set, so a
                // tag is present whenever this runs.
                switch (command) {
                    case "1":
                        // Calling the send method builds a fresh task, because an AsyncTask can
                        // execute only once. It also writes value back into the static queryValue.
                        sendKeyRequest(value);
                        break;
                    case "2":
                        sendUuidDataRequest(value);
                        break;
                    case "3":
                        sendStatusReport(value);
                        break;
                    default:
                        break;
                }
            }
        };

        @Override
        protected void onPreExecute() {
        }

        /**
         * Only a null result counts as a failure in onPostExecute; an exception returns null. The
         * empty string returned on cancellation or missing parameters is passed to the listener
         * as a response.
         */
        @Override
        protected String doInBackground(String... params) {
            // A task cancelled before it starts skips the request and returns the empty string.
            if (!isCancelled()) {
                if (params != null && params.length > 0) {
                    // params[0] is the full URL and params[1] is the tag. Every send method passes
                    // exactly these two elements.
                    String urlString = params[0];
                    // The tag is kept so retryTask can pick the command to resend.
                    command = params[1];
                    try {
                        // A malformed URL throws here, and so does an IOException thrown by
                        // openConnection or by the stream close in fetchUrl. Both are failures.
                        URL url = new URL(urlString);
                        // fetchUrl returns null for a non-200 status or for an exception it
                        // catches, so both reach onPostExecute as failures.
                        return fetchUrl(url);
                    } catch (Exception ex) {
                        return null;
                    }
                }
            }

            // The empty string is not null, so onPostExecute delivers it to the listener and
            // clears failureCount as if the request had succeeded.
            return "";
        }

        /**
         * Creates a new task.
         *
         * @param listener The event listener
         */
        private ServerRequestTask(BleStatus listener) {
            // The listener receives successful responses. On the failure path, reset is called on
            // the static sessionManager instead, and the send methods pass that same object here.
            this.listener = listener;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
        }

        /**
         * A cancelled task gets onCancelled instead of onPostExecute, so it neither notifies the
         * listener nor counts a failure or schedules a retry.
         */
        @Override
        protected void onCancelled() {
        }

        /**
         * Runs on the main thread after doInBackground, so the listener call, the Handler post and
         * the failure handling all happen there.
         */
        @Override
        protected void onPostExecute(String result) {

            super.onPostExecute(null);

            // Any non-null result, including the empty string, counts as a success. It goes to the
            // listener and clears the failure count shared by all three commands.
            if (result != null) {
                listener.onServerResponseReceived(result);
                failureCount = 0;
            } else {
                // failureCount is static and counts failures in a row across all commands. For
                // example, failures one to four each repost retryTask 3000 ms later, and the fifth
                // takes the else branch, so one command gets its first attempt plus four retries
                // if each fails.
                failureCount++;

                if (failureCount < 5) {
                    handler.postDelayed(retryTask, 3000);
                } else {
                    // After the fifth failure no retry is posted. The session is reset, the count
                    // is cleared so a later download starts from zero, the active flag is turned
                    // off, and the download end is reported with the value 11.
                    sessionManager.reset();
                    failureCount = 0;

                    BleStatus.setActive(false);
                    UpdateNotifier.notifyVcardDownloadEnd(context, 11);
                }
            }
        }

        /**
         * Downloads the webpage found at the specified URL.
         *
         * @param url The url to fetch
         * @return The webpage
         * @throws IOException Signals an IO exception
         */
        private String fetchUrl(URL url) throws IOException {
            HttpURLConnection connection = null;
            InputStream is = null;
            String result = null;

            // Both branches yield an HttpURLConnection, since HttpsURLConnection is a subclass.
            // The https case only casts to the subclass first.
            if (url.getProtocol().toLowerCase().equals("https")) {
                connection = (HttpsURLConnection) url.openConnection();
            } else {
                connection = (HttpURLConnection) url.openConnection();
            }

            // From here on, an exception is caught and printed and result stays null. The finally
            // block still closes the stream and disconnects.
            try {
                // Read timeout is 30 s and connect timeout 15 s. Hitting either throws inside the
                // try and so yields null.
                connection.setReadTimeout(30 * 1000);
                connection.setConnectTimeout(15 * 1000);
                connection.setRequestMethod("GET");
                connection.setDoInput(true);

                connection.connect();

                // Only status 200 reads a body. Any other status, for example 404 or 500, returns
                // null at once, and the finally block still disconnects.
                switch (connection.getResponseCode()) {
                    case HttpsURLConnection.HTTP_OK:
                        is = connection.getInputStream();
                        break;
                    default:
                        return null;
                }

                if (is != null) {
                    // At most 100000 characters are read, and a longer body is cut at that length
                    // rather than treated as a failure.
                    result = readStream(is, 100000);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                if (is != null) {
                    // An IOException from close leaves this method even after the body was read
                    // successfully, so the result is lost and the call counts as a failure.
                    is.close();
                }
                if (connection != null) {
                    connection.disconnect();
                }
            }

            return result;
        }

        /**
         * Reads an {@link InputStream}.
         *
         * @param stream    The stream object to read
         * @param maxLength The maximum number of characters to read
         * @return A string containing all data from the {@link InputStream}
         * @throws IOException Signals an IO exception
         */
        private String readStream(InputStream stream, int maxLength) throws IOException {
            String result = null;
            // The bytes are decoded as UTF-8, so maxLength counts characters, not bytes, and the
            // full buffer of maxLength chars is allocated up front.
            InputStreamReader reader = new InputStreamReader(stream, "UTF-8");
            char[] rawBuffer = new char[maxLength];
            int readSize = 0;
            int readedSize = 0;
            int procent = 0;

            // Each pass first adds the previous read's count, then reads into the buffer from that
            // offset. Example: 250 characters arriving as 200 then 50 move readedSize through 0,
            // 200 and 250, and the next read returns -1, ending the loop at 250. If the buffer
            // fills, the next read asks for zero characters and the length check stops the loop.
            while (readedSize < maxLength && readSize != -1) {
                readedSize += readSize;
                procent = (readedSize * 100 / maxLength);
                readSize = reader.read(rawBuffer, readedSize, maxLength - readedSize);
            }

            if (readedSize != -1) {
                // Each read asks for at most the space left, so readedSize never exceeds the
                // buffer length and rawLen equals readedSize. An empty body gives an empty string,
                // not null.
                int rawLen = Math.min(readedSize, rawBuffer.length);
                result = new String(rawBuffer, 0, rawLen);
            }

            return result;
        }
    }
}
