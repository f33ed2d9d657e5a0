/*
 * Five rows by two columns: DEFAULT_PROFILE[3][1], which is -60, is the ARC1S value at 50 cm. Util
 * falls back to this table when stored thresholds cannot be read.
 */
package com.evrivo.developmentkit;

/**
 * Thresholds for a phone model with no table of its own: rows 10, 20, 30, 50 and 100 cm, columns
 * ARCS and ARC1S, in the shape of DeviceProfiles' tables.
 */
final class ThresholdDefaults {
    static final int[][] DEFAULT_PROFILE = {{-45, -50}, {-47, -52}, {-49, -55}, {-53, -60}, {-62, -70}};

    private ThresholdDefaults() {
    }
}
