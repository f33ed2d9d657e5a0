/*
 * Keeps the app's settings in one private SharedPreferences file, plus static in-memory copies of
 * many of them. initialize must run before anything else: it sets the file name and nearly every
 * key, and the key fields stay null until it does. Each key is assembled character by character,
 * either from Util.charTable() with indices computed from Util.lookup, or from PrefNames.alphabet
 * with indices from NumericHelper and IndexHelper. Boolean settings are cached in int fields that
 * hold -1 until the file is first read, and setters write with apply() and then update the
 * matching cache. The sensitivity and taptap setters also push the new value to a running
 * TaptapService.
 */
package com.evrivo.developmentkit;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * All members are static, so the caches and key names are shared by the whole process rather than
 * held per instance.
 */
final class PreferenceStore {

    // Tri-state caches: -1 = not loaded yet, 0 = false, 1 = true
    private static int flagF = -1;
    /**
     * Each of flagF through flagM shadows one boolean key: flagF holds flagTKey, flagG flagVKey,
     * flagH flagWKey, flagI flagXKey, flagJ flagYKey, flagL lockKey and flagM pairedKey.
     */
    private static int flagG = -1;
    private static int flagH = -1;
    private static int flagI = -1;
    private static int flagJ = -1;
    private static int flagL = -1;
    private static int flagM = -1;

    /**
     * -1 marks the timestamp as not yet read. If -1 is itself the stored value, the sentinel
     * survives the read, and every getTimestamp call goes back to the file.
     */
    private static long cachedTimestamp = -1;

    private static String prefsFile;          // SharedPreferences file name
    /**
     * These key names are assigned only in initialize. Until then they are null, like the key
     * fields declared further down.
     */
    private static String tokenKey;
    private static String timestampKey;
    private static String lockKey;
    /**
     * Despite its name, this field holds the preference key under which the device ID is stored,
     * not the ID itself.
     */
    private static String deviceId;
    private static String pairedKey;
    private static String serialKey;
    private static String lastSyncKey;

    // Resolves all preference keys, then loads the cached values.
    static void initialize(Context context) {
        // The file name is resolved first, since every loader called at the end of this method
        // opens the file by this name.
        prefsFile = PrefNames.preferencesName();

        // All key names must be assigned before the loads below, because each load looks up its
        // value by one of these fields.
        levelAKey = makeLevelAKey();
        levelBKey = makeLevelBKey();
        taptapEnabledKey = makeTaptapEnabledKey();
        flagRKey = makeFlagRKey();
        sensitivityKey = makeSensitivityKey();
        flagTKey = makeFlagTKey();
        flagUKey = makeFlagUKey();
        flagVKey = makeFlagVKey();
        flagWKey = makeFlagWKey();
        flagXKey = makeFlagXKey();
        flagYKey = makeFlagYKey();
        addressKey = makeAddressKey();
        tokenKey = makeTokenKey();
        timestampKey = makeTimestampKey();
        lockKey = makeLockKey();
        deviceId = makeDeviceIdKey();
        pairedKey = makePairedKey();
        serialKey = makeSerialKey();
        lastSyncKey = makeLastSyncKey();

        // These four loads fill plain fields that have no sentinel. Before initialize, getLevelA,
        // getLevelB and isTaptapEnabled return the Java defaults 0, 0 and false. flagE is filled
        // from flagUKey.
        flagE = loadFlagU(context);
        levelA = loadLevelA(context);
        levelB = loadLevelB(context);
        taptapEnabled = loadTaptapEnabled(context);

        // These calls only warm the tri-state caches, and their results are dropped. isFlagW,
        // isFlagY, isPaired and loadFlagR are not called here, so they read the file on their own
        // first call.
        isFlagT(context);
        isFlagV(context);
        getTimestamp(context);
        isLockEnabled(context);
        isFlagX(context);
    }

    private static String flagTKey;
    private static String flagUKey;
    private static String flagVKey;
    private static String flagWKey;
    private static String flagXKey;
    private static String flagYKey;
    private static String addressKey;

    /**
     * Builds the token key from 8 characters of the Util.charTable() array. Each index is a
     * Util.lookup result scaled and offset by small constants. The array has 100 slots, but only
     * the first 8 are set. The loop bound must match that count: raising it to 9 would append
     * c[0], because unset slots hold 0.
     */
    private static String makeTokenKey() {
        int[] indices = new int[100];
        char[] c = Util.charTable();

        indices[0] = Util.lookup(102) * 11;
        indices[1] = Util.lookup(100) * 7 + 1;
        indices[2] = Util.lookup(60) * 8 + 1;
        indices[3] = Util.lookup(99) * 6 + 2;
        indices[4] = Util.lookup(102) * 11;
        indices[5] = Util.lookup(18) * 9;
        indices[6] = Util.lookup(100) * 7 + 1;
        indices[7] = Util.lookup(48) * 9 - 1;

        StringBuilder keyBuilder = new StringBuilder(100);
        int i = 0;
        // The explicit break makes this the same as while (i < 8). Each pass appends one table
        // character, in slot order.
        while (true) {
            if (i >= 8) break;
            char ch = c[indices[i]];
            keyBuilder.append(ch);
            i = i + 1;
        }
        return keyBuilder.toString();
    }

    /**
     * Same scheme as makeTokenKey, with 9 filled slots and a loop bound of 9.
     */
    private static String makePairedKey() {
        int[] indices = new int[100];
        char[] c = Util.charTable();

        indices[0] = Util.lookup(102) * 11;
        indices[1] = Util.lookup(60) * 8 + 1;
        indices[2] = Util.lookup(72) * 10 - 1;
        indices[3] = Util.lookup(100) * 7 + 1;
        indices[4] = Util.lookup(102) * 11;
        indices[5] = Util.lookup(99) * 6 + 2;
        indices[6] = Util.lookup(60) * 8 + 1;
        indices[7] = Util.lookup(60) * 8 + 1;
        indices[8] = Util.lookup(48) * 9 - 1;

        StringBuilder keyBuilder = new StringBuilder(100);
        int i = 0;
        while (true) {
            if (i >= 9) break;
            char ch = c[indices[i]];
            keyBuilder.append(ch);
            i = i + 1;
        }
        return keyBuilder.toString();
    }

    /**
     * Same scheme, with 8 slots. Several index expressions repeat, so the key contains repeated
     * characters.
     */
    private static String makeSerialKey() {
        int[] indices = new int[100];
        char[] c = Util.charTable();

        indices[0] = Util.lookup(102) * 11;
        indices[1] = Util.lookup(60) * 8 + 1;
        indices[2] = Util.lookup(100) * 7 + 1;
        indices[3] = Util.lookup(102) * 11;
        indices[4] = Util.lookup(72) * 10 - 1;
        indices[5] = Util.lookup(99) * 6 + 2;
        indices[6] = Util.lookup(60) * 8 + 1;
        indices[7] = Util.lookup(72) * 10 - 1;

        StringBuilder keyBuilder = new StringBuilder(100);
        int i = 0;
        while (true) {
            if (i >= 8) break;
            char ch = c[indices[i]];
            keyBuilder.append(ch);
            i = i + 1;
        }
        return keyBuilder.toString();
    }

    /**
     * Same scheme, with 9 slots, read by the loop in order 0 to 8.
     */
    private static String makeFlagXKey() {
        int[] indices = new int[100];
        char[] c = Util.charTable();

        indices[0] = Util.lookup(100) * 7 + 1;
        indices[1] = Util.lookup(48) * 9 - 1;
        indices[2] = Util.lookup(60) * 8 + 1;
        indices[3] = Util.lookup(18) * 9;
        indices[4] = Util.lookup(48) * 9 - 1;
        indices[5] = Util.lookup(99) * 6 + 2;
        indices[6] = Util.lookup(102) * 11;
        indices[7] = Util.lookup(60) * 8 + 1;
        indices[8] = Util.lookup(18) * 9;

        StringBuilder keyBuilder = new StringBuilder(100);
        int i = 0;
        while (true) {
            if (i >= 9) break;
            char ch = c[indices[i]];
            keyBuilder.append(ch);
            i = i + 1;
        }
        return keyBuilder.toString();
    }

    /**
     * Same scheme, with 7 slots. This is the shortest key built from Util.charTable().
     */
    private static String makeFlagYKey() {
        int[] indices = new int[100];
        char[] c = Util.charTable();

        indices[0] = Util.lookup(60) * 8 + 1;
        indices[1] = Util.lookup(102) * 11;
        indices[2] = Util.lookup(60) * 8 + 1;
        indices[3] = Util.lookup(99) * 6 + 2;
        indices[4] = Util.lookup(72) * 10 - 1;
        indices[5] = Util.lookup(102) * 11;
        indices[6] = Util.lookup(100) * 7 + 1;

        StringBuilder keyBuilder = new StringBuilder(100);
        int i = 0;
        while (true) {
            if (i >= 7) break;
            char ch = c[indices[i]];
            keyBuilder.append(ch);
            i = i + 1;
        }
        return keyBuilder.toString();
    }

    /**
     * Same scheme, with 9 slots. Its expressions match makeFlagXKey except at positions 0, 6 and
     * 7.
     */
    private static String makeFlagWKey() {
        int[] indices = new int[100];
        char[] c = Util.charTable();

        indices[0] = Util.lookup(60) * 8 + 1;
        indices[1] = Util.lookup(48) * 9 - 1;
        indices[2] = Util.lookup(60) * 8 + 1;
        indices[3] = Util.lookup(18) * 9;
        indices[4] = Util.lookup(48) * 9 - 1;
        indices[5] = Util.lookup(99) * 6 + 2;
        indices[6] = Util.lookup(100) * 7 + 1;
        indices[7] = Util.lookup(102) * 11;
        indices[8] = Util.lookup(18) * 9;

        StringBuilder keyBuilder = new StringBuilder(100);
        int i = 0;
        while (true) {
            if (i >= 9) break;
            char ch = c[indices[i]];
            keyBuilder.append(ch);
            i = i + 1;
        }
        return keyBuilder.toString();
    }

    /**
     * Same scheme, with 10 slots. This is the longest key here, and the loop bound is 10 to match.
     */
    private static String makeLastSyncKey() {
        int[] indices = new int[100];
        char[] c = Util.charTable();

        indices[0] = Util.lookup(99) * 6 + 2;
        indices[1] = Util.lookup(60) * 8 + 1;
        indices[2] = Util.lookup(48) * 9 - 1;
        indices[3] = Util.lookup(60) * 8 + 1;
        indices[4] = Util.lookup(18) * 9;
        indices[5] = Util.lookup(48) * 9 - 1;
        indices[6] = Util.lookup(99) * 6 + 2;
        indices[7] = Util.lookup(48) * 9 - 1;
        indices[8] = Util.lookup(99) * 6 + 2;
        indices[9] = Util.lookup(48) * 9 - 1;

        StringBuilder keyBuilder = new StringBuilder(100);
        int i = 0;
        while (true) {
            if (i >= 10) break;
            char ch = c[indices[i]];
            keyBuilder.append(ch);
            i = i + 1;
        }
        return keyBuilder.toString();
    }

    /**
     * Same scheme, with 9 slots. The two final slots use the same expression, so the key ends in a
     * doubled character.
     */
    private static String makeFlagRKey() {
        int[] indices = new int[100];
        char[] c = Util.charTable();

        indices[0] = Util.lookup(48) * 9 - 1;
        indices[1] = Util.lookup(60) * 8 + 1;
        indices[2] = Util.lookup(18) * 9;
        indices[3] = Util.lookup(48) * 9 - 1;
        indices[4] = Util.lookup(99) * 6 + 2;
        indices[5] = Util.lookup(100) * 7 + 1;
        indices[6] = Util.lookup(102) * 11;
        indices[7] = Util.lookup(18) * 9;
        indices[8] = Util.lookup(18) * 9;

        StringBuilder keyBuilder = new StringBuilder(100);
        int i = 0;
        while (true) {
            if (i >= 9) break;
            char ch = c[indices[i]];
            keyBuilder.append(ch);
            i = i + 1;
        }
        return keyBuilder.toString();
    }

    /**
     * Nothing caches the device ID. getDeviceId reads the file each time and returns null until
     * this method has stored a value.
     */
    static void setDeviceId(Context context, String value) {
        SharedPreferences prefs = context.getSharedPreferences(prefsFile, Context.MODE_PRIVATE);
        prefs.edit()
                .putString(deviceId, value)
                .apply();
    }

    /**
     * Builds a seven-character key from PrefNames.alphabet. Each index is a NumericHelper or
     * IndexHelper result plus a fixed offset, and every call to those helpers starts from a fresh
     * NumericHelper.seed().
     */
    private static String makeDeviceIdKey() {
        char[] chars = PrefNames.alphabet;
        StringBuilder sb = new StringBuilder();
        sb.append(chars[NumericHelper.shift(NumericHelper.seed()) + 1]);
        sb.append(chars[NumericHelper.shift(NumericHelper.seed()) + 17]);
        sb.append(chars[IndexHelper.index(NumericHelper.seed()) + 5]);
        sb.append(chars[NumericHelper.shift(NumericHelper.seed()) + 17]);
        sb.append(chars[NumericHelper.shift(NumericHelper.seed()) + 1]);
        sb.append(chars[NumericHelper.shift(NumericHelper.seed()) + 17]);
        sb.append(chars[IndexHelper.index(NumericHelper.seed()) + 5]);
        return sb.toString();
    }

    /**
     * Builds a six-character key from PrefNames.alphabet using the same helper-plus-offset
     * indexing as makeDeviceIdKey.
     */
    private static String makeTimestampKey() {
        char[] chars = PrefNames.alphabet;
        StringBuilder sb = new StringBuilder();
        sb.append(chars[NumericHelper.shift(NumericHelper.seed()) + 7]);
        sb.append(chars[IndexHelper.index(NumericHelper.seed())]);
        sb.append(chars[NumericHelper.shift(NumericHelper.seed()) + 18]);
        sb.append(chars[NumericHelper.pair(NumericHelper.seed(), NumericHelper.seed()) + 26]);
        // Java evaluates * and / left to right on integers here. Since 25 is a multiple of 5, x *
        // 25 / 5 equals x * 5 barring overflow, and that is added to the reduce result.
        sb.append(chars[NumericHelper.reduce(NumericHelper.seed()) + NumericHelper.scale((float) NumericHelper.seed(), NumericHelper.seed()) * 25 / 5]);
        sb.append(chars[IndexHelper.index(NumericHelper.seed()) + 51]);
        return sb.toString();
    }

    /**
     * Builds the six-character lock key. It mixes pair, shift and index results with the offsets
     * 22, 17, 1 and 5.
     */
    private static String makeLockKey() {
        char[] chars = PrefNames.alphabet;
        StringBuilder sb = new StringBuilder();
        sb.append(chars[NumericHelper.pair(NumericHelper.seed(), NumericHelper.seed()) + 22]);
        sb.append(chars[NumericHelper.shift(NumericHelper.seed()) + 17]);
        sb.append(chars[IndexHelper.index(NumericHelper.seed())]);
        sb.append(chars[NumericHelper.shift(NumericHelper.seed()) + 1]);
        sb.append(chars[IndexHelper.index(NumericHelper.seed()) + 5]);
        sb.append(chars[IndexHelper.index(NumericHelper.seed())]);
        return sb.toString();
    }

    /**
     * The cache is updated after apply(), so isPaired returns the new value without reading the
     * file again.
     */
    static void setPaired(Context context, boolean value) {
        SharedPreferences prefs = context.getSharedPreferences(prefsFile, Context.MODE_PRIVATE);
        prefs.edit()
                .putBoolean(pairedKey, value)
                .apply();
        flagM = value ? 1 : 0;
    }

    /**
     * The first character uses the same composite expression as the fifth character of the
     * timestamp key.
     */
    private static String makeAddressKey() {
        char[] chars = PrefNames.alphabet;
        StringBuilder sb = new StringBuilder();
        sb.append(chars[NumericHelper.reduce(NumericHelper.seed()) + NumericHelper.scale((float) NumericHelper.seed(), NumericHelper.seed()) * 25 / 5]);
        sb.append(chars[IndexHelper.index(NumericHelper.seed())]);
        sb.append(chars[NumericHelper.shift(NumericHelper.seed()) + 7]);
        sb.append(chars[NumericHelper.shift(NumericHelper.seed()) + 8]);
        sb.append(chars[IndexHelper.index(NumericHelper.seed()) + 17]);
        sb.append(chars[NumericHelper.pair(NumericHelper.seed(), NumericHelper.seed()) + 33]);
        return sb.toString();
    }

    private static String levelAKey;

    /**
     * The last five expressions repeat those of makeAddressKey. Only the first character, which
     * uses reduce plus 25, differs.
     */
    private static String makeLevelAKey() {
        char[] chars = PrefNames.alphabet;
        StringBuilder sb = new StringBuilder();
        sb.append(chars[NumericHelper.reduce(NumericHelper.seed()) + 25]);
        sb.append(chars[IndexHelper.index(NumericHelper.seed())]);
        sb.append(chars[NumericHelper.shift(NumericHelper.seed()) + 7]);
        sb.append(chars[NumericHelper.shift(NumericHelper.seed()) + 8]);
        sb.append(chars[IndexHelper.index(NumericHelper.seed()) + 17]);
        sb.append(chars[NumericHelper.pair(NumericHelper.seed(), NumericHelper.seed()) + 33]);
        return sb.toString();
    }

    /**
     * Filled by loadLevelA and returned by getLevelA. This class never writes levelAKey to the
     * file.
     */
    private static int levelA;

    private static String levelBKey;

    /**
     * Builds the six-character levelB key. The last character combines three seed values through
     * fold.
     */
    private static String makeLevelBKey() {
        char[] chars = PrefNames.alphabet;
        StringBuilder sb = new StringBuilder();
        sb.append(chars[NumericHelper.reduce(NumericHelper.seed()) + 16]);
        sb.append(chars[NumericHelper.shift(NumericHelper.seed()) + 7]);
        sb.append(chars[IndexHelper.index(NumericHelper.seed())]);
        sb.append(chars[NumericHelper.pair(NumericHelper.seed(), NumericHelper.seed()) + 33]);
        sb.append(chars[NumericHelper.shift(NumericHelper.seed()) + 8]);
        sb.append(chars[NumericHelper.fold(NumericHelper.seed(), NumericHelper.seed(), NumericHelper.seed()) + 30]);
        return sb.toString();
    }

    private static int levelB;

    /**
     * Filled only by makeFlagRKey inside initialize, and used by loadFlagR and setFlagR.
     */
    private static String flagRKey;

    /**
     * Caches flagRKey. It stays false until loadFlagR or setFlagR is called, because initialize
     * does not load it.
     */
    private static boolean flagD;

    private static String taptapEnabledKey;

    /**
     * Builds the six-character key for the taptap on/off setting, using shift, index, fold and
     * pair results.
     */
    private static String makeTaptapEnabledKey() {
        char[] chars = PrefNames.alphabet;
        StringBuilder sb = new StringBuilder();
        sb.append(chars[NumericHelper.shift(NumericHelper.seed()) + 21]);
        sb.append(chars[NumericHelper.shift(NumericHelper.seed()) + 47]);
        sb.append(chars[IndexHelper.index(NumericHelper.seed())]);
        sb.append(chars[NumericHelper.fold(NumericHelper.seed(), NumericHelper.seed(), NumericHelper.seed()) + 43]);
        sb.append(chars[NumericHelper.pair(NumericHelper.seed(), NumericHelper.seed()) + 23]);
        sb.append(chars[NumericHelper.shift(NumericHelper.seed()) + 9]);
        return sb.toString();
    }

    /**
     * Filled by loadTaptapEnabled and setTaptapEnabled. isTaptapEnabled returns it without
     * touching the file.
     */
    private static boolean taptapEnabled;

    private static String sensitivityKey;

    /**
     * Builds the sensitivity key. It differs from makeFlagVKey only in the first offset: 39 here
     * against 12 there.
     */
    private static String makeSensitivityKey() {
        char[] chars = PrefNames.alphabet;
        StringBuilder sb = new StringBuilder();
        sb.append(chars[NumericHelper.scale((float) NumericHelper.seed(), NumericHelper.seed()) + 39]);
        sb.append(chars[NumericHelper.fold(NumericHelper.seed(), NumericHelper.seed(), NumericHelper.seed()) + 54]);
        sb.append(chars[IndexHelper.index(NumericHelper.seed())]);
        sb.append(chars[NumericHelper.pair(NumericHelper.seed(), NumericHelper.seed()) + 41]);
        sb.append(chars[NumericHelper.shift(NumericHelper.seed()) + 10]);
        sb.append(chars[NumericHelper.shift(NumericHelper.seed()) + 1]);
        return sb.toString();
    }

    /**
     * Builds the six-character key read by isFlagT and written by setFlagT.
     */
    private static String makeFlagTKey() {
        char[] chars = PrefNames.alphabet;
        StringBuilder sb = new StringBuilder();
        sb.append(chars[NumericHelper.fold(NumericHelper.seed(), NumericHelper.seed(), NumericHelper.seed()) + 44]);
        sb.append(chars[NumericHelper.scale((float) NumericHelper.seed(), NumericHelper.seed()) + 44]);
        sb.append(chars[IndexHelper.index(NumericHelper.seed())]);
        sb.append(chars[NumericHelper.shift(NumericHelper.seed()) + 3]);
        sb.append(chars[NumericHelper.shift(NumericHelper.seed()) + 14]);
        sb.append(chars[NumericHelper.pair(NumericHelper.seed(), NumericHelper.seed()) + 29]);
        return sb.toString();
    }

    /**
     * Holds the value stored under flagUKey. Only loadFlagU and setFlagU touch it.
     */
    private static boolean flagE;

    /**
     * Same Util.charTable() scheme as makeTokenKey, written with a while (i < 9) condition instead
     * of a break. It has 9 filled slots.
     */
    private static String makeFlagUKey() {
        int[] indices = new int[100];
        char[] c = Util.charTable();

        indices[0] = Util.lookup(99) * 6 + 2;
        indices[1] = Util.lookup(60) * 8 + 1;
        indices[2] = Util.lookup(48) * 9 - 1;
        indices[3] = Util.lookup(60) * 8 + 1;
        indices[4] = Util.lookup(60) * 8 + 1;
        indices[5] = Util.lookup(18) * 9;
        indices[6] = Util.lookup(48) * 9 - 1;
        indices[7] = Util.lookup(99) * 6 + 2;
        indices[8] = Util.lookup(99) * 6 + 2;

        StringBuilder keyBuilder = new StringBuilder(100);
        int i = 0;
        while (i < 9) {
            char ch = c[indices[i]];
            keyBuilder.append(ch);
            i++;
        }
        return keyBuilder.toString();
    }

    /**
     * Builds the key shared by isFlagV and setFlagV.
     */
    private static String makeFlagVKey() {
        char[] chars = PrefNames.alphabet;
        StringBuilder sb = new StringBuilder();
        sb.append(chars[NumericHelper.scale((float) NumericHelper.seed(), NumericHelper.seed()) + 12]);
        sb.append(chars[NumericHelper.fold(NumericHelper.seed(), NumericHelper.seed(), NumericHelper.seed()) + 54]);
        sb.append(chars[IndexHelper.index(NumericHelper.seed())]);
        sb.append(chars[NumericHelper.pair(NumericHelper.seed(), NumericHelper.seed()) + 41]);
        sb.append(chars[NumericHelper.shift(NumericHelper.seed()) + 10]);
        sb.append(chars[NumericHelper.shift(NumericHelper.seed()) + 1]);
        return sb.toString();
    }

    /**
     * Reads the file on every call, overwrites the cached field and returns it. If the key is
     * absent, the result is 6.
     */
    private static int loadLevelA(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(prefsFile, Context.MODE_PRIVATE);

        // Default to 6 if not present
        levelA = prefs.getInt(levelAKey, 6);
        return levelA;
    }

    /**
     * Same as loadLevelA but for levelBKey. An absent key also gives 6.
     */
    private static int loadLevelB(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(prefsFile, Context.MODE_PRIVATE);

        // Default to 6 if not present
        levelB = prefs.getInt(levelBKey, 6);
        return levelB;
    }

    /**
     * Refreshes the cached taptapEnabled from the file. A key that has never been written counts
     * as enabled.
     */
    static boolean loadTaptapEnabled(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(prefsFile, Context.MODE_PRIVATE);

        // Default is true
        taptapEnabled = prefs.getBoolean(taptapEnabledKey, true);
        return taptapEnabled;
    }

    /**
     * Reads flagUKey into flagE, with false for an absent key, and returns the refreshed value.
     */
    static boolean loadFlagU(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(prefsFile, Context.MODE_PRIVATE);
        flagE = prefs.getBoolean(flagUKey, false);
        return flagE;
    }

    /**
     * Unlike the other flags, an absent key reads as true here.
     */
    static boolean loadFlagR(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(prefsFile, Context.MODE_PRIVATE);
        flagD = prefs.getBoolean(flagRKey, true);
        return flagD;
    }

    /**
     * The field is set before the write, so readers of flagD see the new value even before apply()
     * reaches disk.
     */
    static void setFlagR(Context context, boolean value) {
        flagD = value;
        SharedPreferences prefs = context.getSharedPreferences(prefsFile, Context.MODE_PRIVATE);
        prefs.edit()
                .putBoolean(flagRKey, value)
                .apply();
    }

    /**
     * Returns the value captured by the last loadLevelA call. This is 0 if initialize has not run.
     */
    static int getLevelA() {
        return levelA;
    }

    static int getLevelB() {
        return levelB;
    }

    static boolean isTaptapEnabled() {
        return taptapEnabled;
    }

    /**
     * Not cached: each call opens the file. An absent key yields 4. setSensitivity only ever
     * stores values from 0 to 9.
     */
    static int getSensitivity(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(prefsFile, Context.MODE_PRIVATE);
        // Default is 4
        return prefs.getInt(sensitivityKey, 4);
    }

    /**
     * Reads the file only while flagF is -1. After the first read, or after any setFlagT call, the
     * cached 0 or 1 is returned.
     */
    static boolean isFlagT(Context context) {
        if (flagF == -1) {
            SharedPreferences prefs = context.getSharedPreferences(prefsFile, Context.MODE_PRIVATE);
            boolean raw = prefs.getBoolean(flagTKey, false);
            flagF = raw ? 1 : 0;
        }
        return flagF == 1;
    }

    /**
     * Same lazy load as isFlagT. The duplicated return in both branches does not change the
     * result.
     */
    static boolean isFlagV(Context context) {
        if (flagG == -1) {
            SharedPreferences prefs = context.getSharedPreferences(prefsFile, Context.MODE_PRIVATE);
            boolean raw = prefs.getBoolean(flagVKey, false);
            flagG = raw ? 1 : 0;
            return flagG == 1;
        } else {
            return flagG == 1;
        }
    }

    /**
     * An absent address comes back as the empty string, while getDeviceId and getSerial return
     * null, so callers must test each one in its own way.
     */
    static String getAddress(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(prefsFile, Context.MODE_PRIVATE);
        return prefs.getString(addressKey, "");
    }

    /**
     * An absent token returns the empty string. setToken can store a value without a
     * caller-supplied Context.
     */
    static String getToken(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(prefsFile, Context.MODE_PRIVATE);
        return prefs.getString(tokenKey, "");
    }

    static String getDeviceId(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(prefsFile, Context.MODE_PRIVATE);
        return prefs.getString(deviceId, null);
    }

    /**
     * Without a stored value, this returns a fixed epoch timestamp string with seven fractional
     * digits. It is stored and returned as text and never parsed here.
     */
    static String getLastSync(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(prefsFile, Context.MODE_PRIVATE);
        return prefs.getString(lastSyncKey, "1970-01-01T00:00:00.0000000Z");
    }

    /**
     * The check and fill of flagM happen under the class lock, so two threads calling this at once
     * read the file at most once.
     */
    static synchronized boolean isPaired(Context context) {
        if (flagM == -1) {
            SharedPreferences prefs = context.getSharedPreferences(prefsFile, Context.MODE_PRIVATE);
            boolean raw = prefs.getBoolean(pairedKey, false);
            flagM = raw ? 1 : 0;
        }
        return flagM == 1;
    }

    static boolean isLockEnabled(Context context) {
        if (flagL == -1) {
            SharedPreferences prefs = context.getSharedPreferences(prefsFile, Context.MODE_PRIVATE);
            boolean raw = prefs.getBoolean(lockKey, false);
            flagL = raw ? 1 : 0;
        }
        return flagL == 1;
    }

    /**
     * An absent key reads as 0, and 0 is cached because only -1 triggers a reload.
     */
    static long getTimestamp(Context context) {
        if (cachedTimestamp == -1) {
            SharedPreferences prefs = context.getSharedPreferences(prefsFile, Context.MODE_PRIVATE);
            cachedTimestamp = prefs.getLong(timestampKey, 0);
        }
        return cachedTimestamp;
    }

    /**
     * This method can only set flagWKey to true, and no method here writes false for it, so once
     * set it stays set.
     */
    static void setFlagW(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(prefsFile, Context.MODE_PRIVATE);
        prefs.edit()
                .putBoolean(flagWKey, true)
                .apply();
        flagH = 1;
    }

    /**
     * Sets flagVKey to true and marks flagG as loaded. No method here clears it.
     */
    static void setFlagV(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(prefsFile, Context.MODE_PRIVATE);
        prefs.edit()
                .putBoolean(flagVKey, true)
                .apply();
        flagG = 1;
    }

    /**
     * Write-once activation flag: stores true and marks flagJ as loaded.
     */
    static void setFlagY(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(prefsFile, Context.MODE_PRIVATE);
        prefs.edit()
                .putBoolean(flagYKey, true)
                .apply();
        flagJ = 1;
    }

    /**
     * A null context falls back to the app context held by ArcBlue.peekInstance(). If that is also
     * null, the token is silently not stored.
     */
    static void setToken(Context context, String value) {
        if (context == null) {
            context = ArcBlue.peekInstance().appContext;
            if (context == null) {
                return;
            }
        }

        SharedPreferences prefs =
                context.getSharedPreferences(prefsFile, Context.MODE_PRIVATE);
        prefs.edit()
                .putString(tokenKey, value)
                .apply();
    }

    /**
     * Uses the same null-context fallback as setToken. A null fallback drops the write without an
     * error.
     */
    static void setAddress(Context context, String value) {
        if (context == null) {
            context = ArcBlue.peekInstance().appContext;
            if (context == null) {
                return;
            }
        }

        SharedPreferences prefs =
                context.getSharedPreferences(prefsFile, Context.MODE_PRIVATE);
        prefs.edit()
                .putString(addressKey, value)
                .apply();
    }

    /**
     * Uses the same fallback. The cache is updated only after the write is queued, so getTimestamp
     * returns value without a read.
     */
    static void setTimestamp(Context context, long value) {
        if (context == null) {
            context = ArcBlue.peekInstance().appContext;
            if (context == null) {
                return;
            }
        }

        SharedPreferences prefs =
                context.getSharedPreferences(prefsFile, Context.MODE_PRIVATE);
        prefs.edit()
                .putLong(timestampKey, value)
                .apply();
        cachedTimestamp = value;
    }

    /**
     * The cache follows the written value, so later isLockEnabled calls skip the file.
     */
    static void setLockEnabled(Context context, boolean value) {
        SharedPreferences prefs = context.getSharedPreferences(prefsFile, Context.MODE_PRIVATE);
        prefs.edit()
                .putBoolean(lockKey, value)
                .apply();
        flagL = value ? 1 : 0;
    }

    /**
     * flagE is set before the write, in the same order as setFlagR.
     */
    static void setFlagU(Context context, boolean value) {
        flagE = value;
        SharedPreferences prefs = context.getSharedPreferences(prefsFile, Context.MODE_PRIVATE);
        prefs.edit()
                .putBoolean(flagUKey, value)
                .apply();
    }

    /**
     * Stored as given, with no cache. getSerial returns null until this has run.
     */
    static void setSerial(Context context, String value) {
        SharedPreferences prefs = context.getSharedPreferences(prefsFile, Context.MODE_PRIVATE);
        prefs.edit()
                .putString(serialKey, value)
                .apply();
    }

    static String getSerial(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(prefsFile, Context.MODE_PRIVATE);
        return prefs.getString(serialKey, null);
    }

    /**
     * Stored as a string without validation. getLastSync returns its fixed default until the first
     * call.
     */
    static void setLastSync(Context context, String value) {
        SharedPreferences prefs = context.getSharedPreferences(prefsFile, Context.MODE_PRIVATE);
        prefs.edit()
                .putString(lastSyncKey, value)
                .apply();
    }

    /**
     * The file and flagF are both updated, so isFlagT never goes back to the file afterwards.
     */
    static void setFlagT(Context context, boolean value) {
        SharedPreferences prefs = context.getSharedPreferences(prefsFile, Context.MODE_PRIVATE);
        prefs.edit()
                .putBoolean(flagTKey, value)
                .apply();
        flagF = value ? 1 : 0;
    }

    /**
     * Clamps the level to the range 0 to 9 before storing. For example, 12 becomes 9 and -3
     * becomes 0.
     */
    static void setSensitivity(Context context, int level) {
        if (level < 0) level = 0;
        if (level > 9) level = 9;

        SharedPreferences prefs = context.getSharedPreferences(prefsFile, Context.MODE_PRIVATE);
        prefs.edit()
                .putInt(sensitivityKey, level)
                .apply();

        // The clamped level is stored first, so a service that is not running picks it up through
        // getSensitivity rather than through this push.
        TaptapService service = TaptapService.getInstance();
        if (service != null && TaptapService.isRunning()) {
            service.onTaptapSensitivity(level);
        }
    }

    /**
     * The cached field changes first, then the file, then a running service is told.
     * isTaptapEnabled reflects the change right away.
     */
    static void setTaptapEnabled(Context context, boolean value) {
        taptapEnabled = value;

        SharedPreferences prefs = context.getSharedPreferences(prefsFile, Context.MODE_PRIVATE);
        prefs.edit()
                .putBoolean(taptapEnabledKey, value)
                .apply();

        TaptapService service = TaptapService.getInstance();
        if (service != null && TaptapService.isRunning()) {
            service.onTaptapEnable(value);
        }
    }

    /**
     * Write-once flag: stores true and sets flagI to 1.
     */
    static void setFlagX(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(prefsFile, Context.MODE_PRIVATE);
        prefs.edit()
                .putBoolean(flagXKey, true)
                .apply();
        flagI = 1;
    }

    /**
     * Lazy load of flagXKey. initialize already warms it, so after startup this normally returns
     * the cache.
     */
    static boolean isFlagX(Context context) {
        if (flagI == -1) {
            SharedPreferences prefs = context.getSharedPreferences(prefsFile, Context.MODE_PRIVATE);
            boolean raw = prefs.getBoolean(flagXKey, false);
            flagI = raw ? 1 : 0;
        }
        return flagI == 1;
    }

    /**
     * Lazy load of flagWKey. It is not warmed by initialize, so the first call reads the file.
     */
    static boolean isFlagW(Context context) {
        if (flagH == -1) {
            SharedPreferences prefs = context.getSharedPreferences(prefsFile, Context.MODE_PRIVATE);
            boolean raw = prefs.getBoolean(flagWKey, false);
            flagH = raw ? 1 : 0;
        }
        return flagH == 1;
    }

    /**
     * These two keys are built when the class loads rather than in initialize. Reads and writes
     * with them still need prefsFile, which initialize sets.
     */
    private static final String nfcEnabledKey = PrefNames.name(16, 7);
    private static final String defaultVcardSeededKey = PrefNames.name(18, 7);

    /**
     * Not cached, so each call opens the file. An absent key means enabled.
     */
    static boolean isNfcEnabled(Context context) {
        return context.getSharedPreferences(prefsFile, Context.MODE_PRIVATE).getBoolean(nfcEnabledKey, true);
    }

    static void setNfcEnabled(Context context, boolean value) {
        context.getSharedPreferences(prefsFile, Context.MODE_PRIVATE).edit().putBoolean(nfcEnabledKey, value).apply();
    }

    /** Activation is the write-once flag Y, which the update job waits for. */
    static void setActivated(Context context, boolean value) {
        // Passing false does nothing, so activation cannot be undone through this method.
        if (value) {
            setFlagY(context);
        }
    }

    /**
     * Not cached. It reads false until setDefaultVcardSeeded(true) has been called.
     */
    static boolean isDefaultVcardSeeded(Context context) {
        return context.getSharedPreferences(prefsFile, Context.MODE_PRIVATE).getBoolean(defaultVcardSeededKey, false);
    }

    static void setDefaultVcardSeeded(Context context, boolean value) {
        context.getSharedPreferences(prefsFile, Context.MODE_PRIVATE).edit().putBoolean(defaultVcardSeededKey, value).apply();
    }

    /**
     * Lazy load of the activation flag. setActivated(true) sets flagJ to 1 directly, so no reload
     * happens afterwards.
     */
    static boolean isFlagY(Context context) {
        if (flagJ == -1) {
            SharedPreferences prefs = context.getSharedPreferences(prefsFile, Context.MODE_PRIVATE);
            boolean raw = prefs.getBoolean(flagYKey, false);
            flagJ = raw ? 1 : 0;
        }
        return flagJ == 1;
    }
}
