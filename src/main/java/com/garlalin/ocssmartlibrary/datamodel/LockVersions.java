/*
 * Keeps a fixed nine-byte copy of the version data and formats each three-byte group as dotted
 * unsigned numbers.
 */
package com.garlalin.ocssmartlibrary.datamodel;

import com.garlalin.ocssmartlibrary.utils.BinaryHelper;

/**
 * Firmware, hardware and boot versions a lock reports, three bytes each.
 */
public class LockVersions {
    private final byte[] versions = new byte[9];

    public LockVersions(byte[] data) {
        // Shorter data leaves zeros, so a missing version reads 0.0.0. Bytes beyond the ninth are
        // ignored.
        System.arraycopy(data, 0, versions, 0, Math.min(data.length, versions.length));
    }

    private String version(int offset) {
        // Example: the bytes {1, 2, 0xFF} give 1.2.255.
        return BinaryHelper.from1ByteToInt(versions[offset]) + "."
                + BinaryHelper.from1ByteToInt(versions[offset + 1]) + "."
                + BinaryHelper.from1ByteToInt(versions[offset + 2]);
    }

    public String getFwVersion() {
        return version(0);
    }

    public String getHwVersion() {
        return version(3);
    }

    public String getBootVersion() {
        return version(6);
    }
}
