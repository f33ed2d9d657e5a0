/*
 * Every name is a pure function of start and length, so the same files, preferences and table are
 * found on every run. Changing a start, a length or the multipliers 13 and 7 renames the store and
 * leaves the old data behind.
 */
package com.evrivo.developmentkit;

/**
 * The SDK's file, preference and table names, built at run time from the character table: each
 * name takes its characters at a fixed stride through the table from its own start.
 */
final class PrefNames {
    /**
     * Must stay above the name constants: static fields initialise in order, and name() would
     * otherwise see a null table.
     */
    static final char[] alphabet = Util.charTable();
    static final String DATABASE_NAME = name(1, 10);
    static final String TABLE_NAME = name(2, 8);

    private PrefNames() {
    }

    /** length characters of the table from start's place, at a stride of 7. */
    static String name(int start, int length) {
        StringBuilder builder = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            // For start 2 the indices are 26, 33, 40 and so on, each taken modulo the table
            // length.
            builder.append(alphabet[(start * 13 + i * 7) % alphabet.length]);
        }
        return builder.toString();
    }

    static String fileName() {
        return name(3, 9);
    }

    static String preferencesName() {
        return name(4, 10);
    }

    static String preferencesKey() {
        return name(5, 8);
    }

    static String primaryPrefsName() {
        return name(6, 10);
    }

    static String primaryPrefsKey() {
        return name(7, 8);
    }

    static String primaryFileName() {
        return name(8, 9);
    }

    static String backupPrefsName() {
        return name(9, 10);
    }

    static String backupPrefsKey() {
        return name(10, 8);
    }

    static String backupFileName() {
        return name(11, 9);
    }
}
