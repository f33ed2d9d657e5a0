/*
 * Static helpers shared across the SDK. The only shared state is RANDOM, which every random and
 * scrub helper uses, and TABLE, which is built once at class load and handed out only as copies.
 * Many methods are aliases that delegate to one implementation, so a change in behaviour belongs
 * in that implementation. The byte helpers rely on Arrays.copyOfRange, which zero-fills past the
 * end. Thresholds travel from a profile array to Thresholds to a JSON array and back, falling back
 * to ThresholdDefaults. fetch blocks, so it must run off the main thread.
 */
package com.evrivo.developmentkit;

import android.app.KeyguardManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.PowerManager;
import android.util.Base64;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Locale;

/**
 * Helpers of the card SDK: hex and byte slicing, random values, scrubbing, HTTP, jobs and device
 * state, threshold (de)serialisation, and the character table with its index functions from which
 * the SDK builds its names at run time.
 */
final class Util {
    private static final String TAG = "Util";
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * The letters of ISO 8859-1 in code order (A-Z, a-z, then the accented letters), so that every
     * name built from it is a valid SQL identifier and file name.
     */
    private static final char[] TABLE = buildTable();
    /** Every index function returns this step, which keeps each index the SDK builds in range. */
    private static final int STEP = 4;

    private static char[] buildTable() {
        StringBuilder letters = new StringBuilder();
        // The bound must stay below 0xFFFF: a char counter wraps from 0xFFFF to 0, and the loop
        // would never end.
        for (char c = 'A'; c <= 0xFF; c++) {
            // Character.isLetter drops digits, punctuation and symbols, so only the letters of the
            // range enter the table.
            if (Character.isLetter(c)) {
                letters.append(c);
            }
        }
        return letters.toString().toCharArray();
    }

    private Util() {
    }

    static char[] charTable() {
        // Returns a new copy on each call, so no caller can change the shared table that every
        // run-time name depends on.
        return TABLE.clone();
    }

    /**
     * alphabet, getAlphabet and getCharTable all return this same copy under other names.
     */
    static char[] alphabet() {
        return charTable();
    }

    static char[] getAlphabet() {
        return charTable();
    }

    static char[] getCharTable() {
        return charTable();
    }

    static int indexBase(int key) {
        return STEP;
    }

    static int getFactor(int key) {
        return STEP;
    }

    static int lookup(int key) {
        return STEP;
    }

    static int tableIndex(int key) {
        return STEP;
    }

    static int decodeIndex(int key) {
        return STEP;
    }

    static int indexFactor(int key) {
        return STEP;
    }

    static int charIndex(int key) {
        return STEP;
    }

    // ---- hex and bytes

    static String toHex(byte[] bytes, boolean lowerCase) {
        if (bytes == null) {
            // Null gives an empty string rather than throwing.
            return "";
        }
        StringBuilder builder = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // b & 0xFF turns the signed byte into 0..255, so (byte) -1 prints as FF rather than as
            // a negative number.
            builder.append(String.format(Locale.ROOT, lowerCase ? "%02x" : "%02X", b & 0xFF));
        }
        return builder.toString();
    }

    /**
     * toHexString, bytesToHex and bytesToString all delegate to toHex with the same case flag.
     */
    static String toHexString(byte[] bytes, boolean lowerCase) {
        return toHex(bytes, lowerCase);
    }

    static String bytesToHex(byte[] bytes, boolean lowerCase) {
        return toHex(bytes, lowerCase);
    }

    static String bytesToString(byte[] bytes, boolean lowerCase) {
        return toHex(bytes, lowerCase);
    }

    static String byteToString(byte b) {
        // Always gives two upper-case digits: (byte) 10 gives 0A.
        return toHex(new byte[]{b}, false);
    }

    /** Bytes of a hex string (none for null); characters that are not hex count as 0. */
    static byte[] fromHex(String hex) {
        if (hex == null) {
            return new byte[0];
        }
        // An odd length drops the last character: ABC gives the single byte 0xAB.
        byte[] out = new byte[hex.length() / 2];
        for (int i = 0; i < out.length; i++) {
            int high = Math.max(Character.digit(hex.charAt(2 * i), 16), 0);
            int low = Math.max(Character.digit(hex.charAt(2 * i + 1), 16), 0);
            out[i] = (byte) ((high << 4) | low);
        }
        return out;
    }

    static byte[] fromHexString(String hex) {
        return fromHex(hex);
    }

    static byte[] hexToBytes(String hex) {
        return fromHex(hex);
    }

    static int parseHexInt(String hex) {
        // Throws NumberFormatException for null, for non-hex text and for values above 7FFFFFFF,
        // since the result must fit a signed int.
        return Integer.parseInt(hex, 16);
    }

    /** One byte a character, as a reply carries a raw digest or IV in its text. */
    static byte[] stringToBytes(String text) {
        // Characters above 0xFF cannot be encoded and become '?'; a null text throws.
        return text.getBytes(StandardCharsets.ISO_8859_1);
    }

    static byte[] toBytes(String text) {
        return stringToBytes(text);
    }

    static byte[] toBytes(long value) {
        // Big-endian: 1L gives seven zero bytes, then 01.
        return ByteBuffer.allocate(8).putLong(value).array();
    }

    static byte[] longToBytes(long value) {
        return toBytes(value);
    }

    static byte[] decodeBytes(String base64) {
        // Android's Base64 throws IllegalArgumentException on malformed input.
        return Base64.decode(base64, Base64.DEFAULT);
    }

    static byte[] concat(byte[] first, byte[] second) {
        // Neither array may be null; a 3-byte and a 2-byte array give 5 bytes, with the first
        // array's bytes leading.
        byte[] out = Arrays.copyOf(first, first.length + second.length);
        System.arraycopy(second, 0, out, first.length, second.length);
        return out;
    }

    static byte[] combine(byte[] first, byte[] second) {
        return concat(first, second);
    }

    /** The second array's bytes XORed with the first's (missing bytes of the first count as 0). */
    static byte[] xor(byte[] first, byte[] second) {
        // The length follows the second array: first {0x0F} with second {0xFF, 0x01} gives {0xF0,
        // 0x01}; a null second throws.
        byte[] out = second.clone();
        for (int i = 0; i < out.length && first != null && i < first.length; i++) {
            out[i] ^= first[i];
        }
        return out;
    }

    /** Zero bytes added up to a whole number of 16-byte blocks. */
    static byte[] padToBlock(byte[] bytes) {
        // 17 bytes grow to 32, while 16 and 0 stay as they are, so aligned input gets no extra
        // block.
        return Arrays.copyOf(bytes, (bytes.length + 15) / 16 * 16);
    }

    /** A 16-byte block: the first 8 bytes of the nonce, the first 4 of the key reference, the counter. */
    static byte[] buildBlock(byte[] nonce, byte[] keyReference, int counter) {
        // Short inputs are zero-filled by copyRange, and the counter is big-endian, so counter 1
        // ends the block with 00 00 00 01.
        return concat(concat(copyRange(nonce, 0, 8), copyRange(keyReference, 0, 4)),
                ByteBuffer.allocate(4).putInt(counter).array());
    }

    /** A copy of the bytes. */
    static byte[] convert(byte[] bytes) {
        return bytes.clone();
    }

    /** Bytes from index from up to, not including, index to. */
    static byte[] copyRange(byte[] bytes, int from, int to) {
        // A to past the end zero-fills the copy; a from past the end, or a from greater than to,
        // throws.
        return Arrays.copyOfRange(bytes, from, to);
    }

    static byte[] copyOfRange(byte[] bytes, int from, int to) {
        return copyRange(bytes, from, to);
    }

    /** length bytes from offset. */
    static byte[] subArray(byte[] bytes, int offset, int length) {
        // Reading past the end zero-fills, as in copyRange: offset 2 and length 4 on a 3-byte
        // array give one real byte and three zeros.
        return Arrays.copyOfRange(bytes, offset, offset + length);
    }

    static byte[] subBytes(byte[] bytes, int offset, int length) {
        return subArray(bytes, offset, length);
    }

    static boolean bytesEqual(byte[] first, byte[] second) {
        // Arrays.equals treats two nulls as equal and a single null as unequal.
        return Arrays.equals(first, second);
    }

    static boolean equalBytes(byte[] first, byte[] second) {
        return Arrays.equals(first, second);
    }

    static boolean rangeEquals(byte[] first, int firstOffset, byte[] second, int secondOffset, int length) {
        // Nulls, and ranges that run past either end, give false instead of an exception.
        if (first == null || second == null || first.length < firstOffset + length || second.length < secondOffset + length) {
            return false;
        }
        for (int i = 0; i < length; i++) {
            if (first[firstOffset + i] != second[secondOffset + i]) {
                return false;
            }
        }
        return true;
    }

    static boolean isBitSet(byte value, int bit) {
        // Bit 0 is the lowest: value 0x05 has bits 0 and 2 set.
        return ((value >> bit) & 1) == 1;
    }

    /** XOR of the bytes. */
    static byte checksum(byte[] bytes) {
        // An empty array gives 0; {0x0F, 0xF0} gives 0xFF.
        byte sum = 0;
        for (byte b : bytes) {
            sum ^= b;
        }
        return sum;
    }

    // ---- random values and scrubbing

    static byte randomByte() {
        // nextInt(256) gives 0..255, which the cast maps onto -128..127.
        return (byte) RANDOM.nextInt(256);
    }

    static byte[] randomBytes(int count) {
        // A count of zero gives an empty array; a negative count throws.
        byte[] out = new byte[count];
        RANDOM.nextBytes(out);
        return out;
    }

    /** count random bytes as hex. */
    static String randomHex(int count) {
        // count is in bytes, so the text is twice as long: randomHex(8) gives 16 hex digits, and
        // the two aliases below also take a count of bytes.
        return toHex(randomBytes(count), false);
    }

    static String randomHexString(int count) {
        return randomHex(count);
    }

    static String generateIvString(int count) {
        return randomHex(count);
    }

    /** count random letters and digits. */
    static String randomString(int count) {
        // 62 characters, each picked uniformly by nextInt.
        String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        StringBuilder builder = new StringBuilder(count);
        for (int i = 0; i < count; i++) {
            builder.append(alphabet.charAt(RANDOM.nextInt(alphabet.length())));
        }
        return builder.toString();
    }

    /** Overwrites the bytes with random ones; the caller's reference is spent, so null comes back. */
    static byte[] scrub(byte[] bytes) {
        if (bytes != null) {
            // The bytes are overwritten with random values rather than zeros; callers write x =
            // scrub(x) so that the spent reference is dropped as well.
            RANDOM.nextBytes(bytes);
        }
        return null;
    }

    static void wipe(byte[] bytes) {
        if (bytes != null) {
            Arrays.fill(bytes, (byte) 0);
        }
    }

    /** Strings cannot be overwritten in place; dropping the reference is all that can be done. */
    static void wipe(String text) {
    }

    static void scrubString(String text) {
        wipe(text);
    }

    // ---- text

    static String encodeParam(String value) {
        try {
            // Null encodes as an empty string, and a space becomes +, as form encoding requires.
            return URLEncoder.encode(value == null ? "" : value, "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            // UTF-8 is always available on the platform, so this branch does not run in practice.
            return "";
        }
    }

    /** A key as one line: the armour lines and white space of a PEM block taken out. */
    static String formatKey(String key, boolean keepLineBreaks) {
        if (key == null) {
            return null;
        }
        StringBuilder builder = new StringBuilder();
        // Splits on LF or CRLF: a BEGIN line, two body lines and an END line give the two body
        // lines joined together.
        for (String line : key.split("\\r?\\n")) {
            if (line.startsWith("-----")) {
                continue;
            }
            builder.append(line.trim());
            // With line breaks kept, a newline follows every kept line, the last one included.
            if (keepLineBreaks) {
                builder.append('\n');
            }
        }
        return builder.toString();
    }

    /** Milliseconds from the first time to the second, both "yyyy-MM-dd'T'HH:mm:ss.SSSZ". */
    static long getTimeDifferenceInMillis(String from, String to) {
        // A new formatter is made per call, because SimpleDateFormat holds mutable state and must
        // not be shared across threads.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.ROOT);
        try {
            // The result is negative when to is earlier than from.
            return format.parse(to).getTime() - format.parse(from).getTime();
        } catch (ParseException | NullPointerException e) {
            // A null or unparsable time gives -1.
            return -1;
        }
    }

    static void reportError(Context context, String message) {
        // Only logs at error level under TAG; nothing is shown to the user.
        Log.e(TAG, message);
    }

    // ---- thresholds

    static Thresholds thresholdsFromProfile(int[][] profile) {
        Thresholds thresholds = new Thresholds();
        // The row index is the distance (10, 20, 30, 50, 100 cm); column 0 is ARCS and column 1 is
        // ARC1S. The default profile gives ARCS_10cm -45 and ARC1S_100cm -70.
        thresholds.setARCS_10cm(profile[0][0]);
        thresholds.setARCS_20cm(profile[1][0]);
        thresholds.setARCS_30cm(profile[2][0]);
        thresholds.setARCS_50cm(profile[3][0]);
        thresholds.setARCS_100cm(profile[4][0]);
        thresholds.setARC1S_10cm(profile[0][1]);
        thresholds.setARC1S_20cm(profile[1][1]);
        thresholds.setARC1S_30cm(profile[2][1]);
        thresholds.setARC1S_50cm(profile[3][1]);
        thresholds.setARC1S_100cm(profile[4][1]);
        return thresholds;
    }

    /** The ten values as a JSON array, ARCS 10 to 100 cm, then ARC1S. */
    static String serializeThresholds(Thresholds t) {
        // The order matches deserializeThresholds, so a round trip restores every field.
        return new JSONArray(Arrays.asList(t.getARCS_10cm(), t.getARCS_20cm(), t.getARCS_30cm(), t.getARCS_50cm(),
                t.getARCS_100cm(), t.getARC1S_10cm(), t.getARC1S_20cm(), t.getARC1S_30cm(), t.getARC1S_50cm(),
                t.getARC1S_100cm())).toString();
    }

    static Thresholds deserializeThresholds(String serial) {
        try {
            JSONArray values = new JSONArray(serial);
            int[][] profile = new int[5][2];
            for (int i = 0; i < 10; i++) {
                // i % 5 picks the distance row and i / 5 the family: i = 7 fills row 2, column 1,
                // which is ARC1S_30cm. Entries after the tenth are ignored.
                profile[i % 5][i / 5] = values.getInt(i);
            }
            return thresholdsFromProfile(profile);
        } catch (JSONException | NullPointerException e) {
            // Malformed JSON, a null text, or fewer than ten integer entries all fall back to the
            // defaults.
            return thresholdsFromProfile(ThresholdDefaults.DEFAULT_PROFILE);
        }
    }

    // ---- device and system

    static boolean isScreenOn(Context context) {
        PowerManager power = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // A missing power service counts as the screen being off.
        return power != null && power.isInteractive();
    }

    static boolean isScreenLocked(Context context) {
        KeyguardManager keyguard = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        // A missing keyguard service counts as unlocked.
        return keyguard != null && keyguard.isKeyguardLocked();
    }

    @SuppressWarnings("deprecation")
    static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo still reports the current network; having none means offline.
        android.net.NetworkInfo network = connectivity == null ? null : connectivity.getActiveNetworkInfo();
        return network != null && network.isConnected();
    }

    /** Job 11 is the periodic update and revoke check; the others are the visitor card job. */
    private static ComponentName jobService(Context context, int jobId) {
        return new ComponentName(context, jobId == 11 ? UpdationJobService.class : VisitorHandlerJobService.class);
    }

    static boolean isJobScheduled(Context context, int jobId) {
        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // A job counts as scheduled while the scheduler still holds it as pending.
        return scheduler != null && scheduler.getPendingJob(jobId) != null;
    }

    /** A periodic job. */
    static void scheduleJob(Context context, int jobId, long periodMs) {
        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // Scheduling an id that already exists replaces that job.
        scheduler.schedule(new JobInfo.Builder(jobId, jobService(context, jobId))
                .setPeriodic(periodMs)
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .build());
    }

    /** A one-off job after delayMs; persisted across reboots when asked. */
    static void scheduleJob(Context context, int jobId, boolean persisted, android.os.PersistableBundle extras, long delayMs) {
        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // Persisted jobs need the RECEIVE_BOOT_COMPLETED permission, or schedule throws.
        JobInfo.Builder builder = new JobInfo.Builder(jobId, jobService(context, jobId))
                .setMinimumLatency(delayMs)
                .setPersisted(persisted);
        if (extras != null) {
            builder.setExtras(extras);
        }
        scheduler.schedule(builder.build());
    }

    /** The body of a GET to url, or null when the answer is not HTTP 200 or the request fails. */
    static String fetch(URL url, String scheme, String method, String charset, int readTimeoutMs, int connectTimeoutMs) {
        // The protocol is checked before any connection: an http URL with scheme https returns
        // null at once.
        if (url == null || !scheme.equalsIgnoreCase(url.getProtocol())) {
            return null;
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod(method);
            connection.setReadTimeout(readTimeoutMs);
            connection.setConnectTimeout(connectTimeoutMs);
            // Any other code, 201 and 204 included, counts as a failure.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int read;
                // read returns -1 at the end of the stream, which ends the loop.
                while ((read = in.read(buffer)) > 0) {
                    out.write(buffer, 0, read);
                }
                // An unknown charset name throws and, through the catch below, gives null.
                return out.toString(charset);
            }
        } catch (Exception e) {
            return null;
        } finally {
            if (connection != null) {
                // Runs on every path, the early null returns included.
                connection.disconnect();
            }
        }
    }

    static String httpRequest(URL url, String scheme, String method, String charset, int readTimeoutMs, int connectTimeoutMs) {
        // Same as fetch.
        return fetch(url, scheme, method, charset, readTimeoutMs, connectTimeoutMs);
    }
}
