/*
 * Reads a firmware file into memory, then uploads it one packet at a time through the node's
 * UploadFeature, where each write's acknowledgement callback triggers the next packet.
 * startUploadService checks the node and the file, builds the START packet and hands off to an
 * Upload. Upload's next method walks an offset through the file: below the file's length it sends
 * DATA, at the length it sends END, and past it it reports the finish. Callers see every outcome
 * only as a local broadcast, so a receiver must be registered with getServiceActionFilter before
 * the upload starts.
 */
package com.garlalin.ocssmartlibrary.ble.STM32WB.fwUpgrade;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.SystemClock;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.garlalin.ocssmartlibrary.ble.BlueSTSDK.Feature;
import com.garlalin.ocssmartlibrary.ble.BlueSTSDK.Node;
import com.garlalin.ocssmartlibrary.ocsSmartManager.FwUpdateUtils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Arrays;

/**
 * Uploads a firmware file to a lock's OTA node and reports progress, finish and error as local
 * broadcasts on getServiceActionFilter(). The upload characteristic takes packets one at a time,
 * each written once the one before is acknowledged: START (process, flash address), DATA (a
 * piece of the file), END (the file's version, which the lock reports once it runs it).
 */
public class FwUpgradeService {
    public static final String ACTION_UPLOAD_PROGRESS = "com.garlalin.ocssmartlibrary.fwUpgrade.UPLOAD_PROGRESS";
    public static final String ACTION_UPLOAD_FINISHED = "com.garlalin.ocssmartlibrary.fwUpgrade.UPLOAD_FINISHED";
    public static final String ACTION_UPLOAD_ERROR = "com.garlalin.ocssmartlibrary.fwUpgrade.UPLOAD_ERROR";
    /**
     * Progress carries a long byte count, upload time a float in seconds, and error a message
     * string. UploadOtaFileActionReceiver reads them with those same types.
     */
    public static final String EXTRA_PROGRESS_BYTES = "progressBytes";
    public static final String EXTRA_UPLOAD_TIME = "uploadTime";
    public static final String EXTRA_ERROR_MESSAGE = "errorMessage";

    public static final byte PACKET_START = 0x01;
    public static final byte PACKET_DATA = 0x02;
    public static final byte PACKET_END = 0x03;
    /** File bytes per DATA packet: an MTU of 250 less the ATT header and the packet type. */
    private static final int CHUNK_SIZE = 246;
    /** Processes that upload the wireless stack (alone, or second after the application). */
    private static final int PROCESS_STACK = 1;
    private static final int PROCESS_STACK_SECOND = 10;

    /** The OTA node's upload characteristic. */
    public static class UploadFeature extends Feature {
        public UploadFeature(Node node) {
            super("FwUploadFeature", node);
        }

        /**
         * Returns whatever Feature.writeData reports, and Upload treats false as the end of the
         * upload.
         */
        boolean write(byte[] packet, Runnable onWritten) {
            return writeData(packet, onWritten);
        }
    }

    public static IntentFilter getServiceActionFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_UPLOAD_PROGRESS);
        filter.addAction(ACTION_UPLOAD_FINISHED);
        filter.addAction(ACTION_UPLOAD_ERROR);
        return filter;
    }

    public static void startUploadService(Context context, Node node, Uri file, int process, long address) {
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(context);
        UploadFeature feature = node == null ? null : node.getFeature(UploadFeature.class);
        byte[] bytes = read(context, file);
        if (feature == null || bytes == null) {
            broadcasts.sendBroadcast(new Intent(ACTION_UPLOAD_ERROR).putExtra(EXTRA_ERROR_MESSAGE,
                    feature == null ? "the node has no upload characteristic" : "the file cannot be read"));
            return;
        }
        FwUpdateUtils.FirmwareVersionInfo versions = FwUpdateUtils.FirmwareVersionInfo.getSharedInstance();
        // The END packet carries the wireless version for stack processes and the application
        // version otherwise, both read from the shared FirmwareVersionInfo. The chosen version
        // must hold at least three bytes.
        byte[] version = process == PROCESS_STACK || process == PROCESS_STACK_SECOND ? versions.wirelessVersion : versions.appVersion;
        // The address goes out as three big-endian bytes and higher bits are dropped: 0x08007000
        // gives {0x00, 0x70, 0x00}.
        byte[] start = {PACKET_START, (byte) process, (byte) (address >> 16), (byte) (address >> 8), (byte) address};
        // Offset 0 makes the first acknowledgement start sending DATA from the file's first byte.
        new Upload(feature, broadcasts, bytes, version).send(start, 0);
    }

    private static byte[] read(Context context, Uri file) {
        try (InputStream in = context.getContentResolver().openInputStream(file)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            // InputStream.read returns -1 at the end of the stream, which ends the loop.
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
            return out.toByteArray();
        } catch (Exception e) {
            // Any failure while opening or reading yields null, which the caller reports as an
            // unreadable file.
            return null;
        }
    }

    /** One file on its way: each packet goes once the previous one is acknowledged. */
    private static final class Upload {
        private final UploadFeature feature;
        private final LocalBroadcastManager broadcasts;
        private final byte[] bytes;
        private final byte[] version;
        /**
         * Set when the Upload is built, just before START, so the reported time covers the whole
         * exchange. Elapsed real time is not moved by wall-clock changes.
         */
        private final long startedAt = SystemClock.elapsedRealtime();

        Upload(UploadFeature feature, LocalBroadcastManager broadcasts, byte[] bytes, byte[] version) {
            this.feature = feature;
            this.broadcasts = broadcasts;
            this.bytes = bytes;
            this.version = version;
        }

        /** Writes the packet; once acknowledged, the file from offset follows. */
        void send(byte[] packet, int offset) {
            // When a write cannot be issued the callback never runs, so the upload stops here
            // after the error broadcast.
            if (!feature.write(packet, () -> next(offset))) {
                broadcasts.sendBroadcast(new Intent(ACTION_UPLOAD_ERROR).putExtra(EXTRA_ERROR_MESSAGE, "the upload was cut off"));
            }
        }

        /**
         * Worked example with a 500-byte file: START is sent, then next(0) sends bytes 0-245, and
         * next(246) reports 246 and sends bytes 246-491. next(492) reports 492 and sends the last
         * 8 bytes, next(500) reports 500 and sends END, and next(501) broadcasts the finish. An
         * empty file goes from START straight to END.
         */
        private void next(int offset) {
            if (offset > 0 && offset <= bytes.length) {
                broadcasts.sendBroadcast(new Intent(ACTION_UPLOAD_PROGRESS).putExtra(EXTRA_PROGRESS_BYTES, (long) offset));
            }
            if (offset < bytes.length) {
                int end = Math.min(bytes.length, offset + CHUNK_SIZE);
                // One extra byte at the front holds the packet type, and the last piece may be
                // shorter than CHUNK_SIZE.
                byte[] packet = new byte[end - offset + 1];
                packet[0] = PACKET_DATA;
                System.arraycopy(bytes, offset, packet, 1, end - offset);
                send(packet, end);
            } else if (offset == bytes.length) {
                // Four bytes: the packet type followed by the first three version bytes.
                byte[] end = Arrays.copyOf(new byte[]{PACKET_END}, 4);
                System.arraycopy(version, 0, end, 1, 3);
                // offset + 1 lies past the file, so END's acknowledgement reaches the finish
                // branch and is not counted as progress.
                send(end, offset + 1);
            } else {
                float seconds = (SystemClock.elapsedRealtime() - startedAt) / 1000f;
                broadcasts.sendBroadcast(new Intent(ACTION_UPLOAD_FINISHED).putExtra(EXTRA_UPLOAD_TIME, seconds));
            }
        }
    }
}
