/*
 * Statistics event of type KEY_REVOKED whose metrics are a single-entry map built once per
 * instance, with a key produced by decodeString from static tables and the value -1. The static
 * initializer fills the tables through initTables before any instance or decode exists. The static
 * counters seedA and seedB are updated on each metrics call and map build. Decoding runs under
 * DecoderState.lock because it uses shared static fields of DecoderState as working state.
 */
package com.selbevia.origo.statistics.events;

import android.graphics.Color;
import android.media.AudioTrack;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.ViewConfiguration;

import com.guard.runtime.DecoderState;
import com.selbevia.origo.statistics.AbstractStatisticsEvent;
import com.selbevia.origo.statistics.StatisticsEvent;

import java.util.Collections;
import java.util.Map;

public final class KeyRevokedEvent extends AbstractStatisticsEvent {
    private static int seedA;
    private static short[] shortTable;
    private static int tableOffset;
    private static byte[] byteTable;
    private static int charOffset;
    private static int lengthOffset;
    private static int seedB;

    static {
        seedB = 1;
        initTables();
        TextUtils.lastIndexOf("", '0', 0, 0);
        ViewConfiguration.getWindowTouchSlop();
        Color.alpha(0);
        TextUtils.indexOf("", '0', 0);
        KeyEvent.getDeadChar(0, 0);
        // seedA is still 0 here, so step is 99 and seedB becomes 99.
        int step = seedA + 99;
        seedB = step % 128;
        if ((step % 2 == 0 ? 30 : 43) != 43) {
            int failure = 10 / 0;
        }
    }

    private final Map<String, Number> keyMap;

    public KeyRevokedEvent() {
        super(StatisticsEvent.EventType.KEY_REVOKED);
        // The map is built once per event and the same map object is returned by every getMetrics
        // call.
        this.keyMap = buildKeyMap();
    }

    @Override // com.selbevia.origo.statistics.AbstractStatisticsEvent
    public final Map<String, Number> getMetrics() {
        int step = seedA + 35;
        int wrapped = step % 128;
        seedB = wrapped;
        if (step % 2 != 0) {
            Map<String, Number> map = this.keyMap;
            wrapped += 35;
            seedA = wrapped % 128;
            int parity = wrapped % 2;
            return map;
        }
        ((KeyRevokedEvent) null).superHashCode();
        throw null;
    }

    private static Map<String, Number> buildKeyMap() {
        // With seedA even, both step here and nextStep below are odd, so the map is always
        // returned.
        int step = seedA + 25;
        seedB = step % 128;
        int parity = step % 2;
        // The decode arguments are computed from platform calls combined with constants; together
        // they set where in the table the text starts, its length, the first character, the shift
        // and the XOR key.
        byte xorKey = (byte) (Color.argb(0, 0, 0, 0) - 20);
        int startIndex = (ViewConfiguration.getMaximumFlingVelocity() >> 16) + 1155356572;
        float complexToFloat = TypedValue.complexToFloat(0);
        int lengthSeed = -91 - (complexToFloat > 0.0F ? 1 : complexToFloat == 0.0F ? 0 : -1);
        short shift = (short) (TextUtils.indexOf("", "", 0, 0) - 29);
        float minVolume = AudioTrack.getMinVolume();
        int firstChar = -748448350 + (minVolume > 0.0F ? 1 : minVolume == 0.0F ? 0 : -1);
        Object[] objArr = new Object[1];
        decodeString(xorKey, startIndex, lengthSeed, shift, firstChar, objArr);
        // The decoded text is interned and mapped to -1 in an immutable single-entry map.
        Map<String, Number> map = Collections.singletonMap(((String) objArr[0]).intern(), -1);
        int nextStep = seedA + 107;
        seedB = nextStep % 128;
        if (nextStep % 2 != 0) {
            return map;
        }
        ((KeyRevokedEvent) null).superHashCode();
        throw null;
    }

    // Decodes an obfuscated string from the tables and stores it in out[0].
    private static void decodeString(byte xorKey, int startIndex, int lengthSeed, short shift, int firstChar, Object[] out) {
        String decoded;
        // DecoderState's static fields serve as working variables, so concurrent decodes must be
        // serialized on its lock.
        synchronized (DecoderState.lock) {
            StringBuilder sb = new StringBuilder();
            int offset = lengthOffset;
            int length = lengthSeed + offset;
            // A computed length of exactly -1 means the real length is read from the table entry
            // at startIndex, and the start index then moves past that entry by one.
            boolean lengthInTable = length == -1;
            if (lengthInTable) {
                byte[] bytes = byteTable;
                if (bytes != null) {
                    length = (byte) (bytes[tableOffset + startIndex] + offset);
                } else {
                    length = (short) (shortTable[tableOffset + startIndex] + offset);
                }
            }
            // A length of zero or less leaves the builder empty, so the result is an empty string.
            if (length > 0) {
                // Decoding walks the table backward from the end of the range. Each character
                // after the first is the previous character plus the table entry with shift added
                // and then XORed with xorKey.
                DecoderState.index = startIndex + length - 2 + tableOffset + (lengthInTable ? 1 : 0);
                DecoderState.current = (char) (firstChar + charOffset);
                sb.append(DecoderState.current);
                DecoderState.previous = DecoderState.current;
                DecoderState.counter = 1;
                while (DecoderState.counter < length) {
                    byte[] bytes = byteTable;
                    // The byte table is used whenever it is set, which initTables always does; the
                    // short table is read only when the byte table is null.
                    if (bytes != null) {
                        byte value = bytes[DecoderState.index--];
                        DecoderState.current = (char) (DecoderState.previous + ((byte) (value + shift) ^ xorKey));
                    } else {
                        short value = shortTable[DecoderState.index--];
                        DecoderState.current = (char) (DecoderState.previous + ((short) (value + shift) ^ xorKey));
                    }
                    sb.append(DecoderState.current);
                    DecoderState.previous = DecoderState.current;
                    DecoderState.counter++;
                }
            }
            decoded = sb.toString();
        }
        out[0] = decoded;
    }

    /**
     * Called from the static initializer, so the offsets and the byte table are set before any
     * instance calls decodeString.
     */
    static void initTables() {
        tableOffset = -1155356572;
        lengthOffset = 90;
        charOffset = 748448425;
        byteTable = new byte[]{-81, 7, 50, 7, -3, -52, 104, 21, 19};
    }

    private int superHashCode() {
        return super.hashCode();
    }
}
