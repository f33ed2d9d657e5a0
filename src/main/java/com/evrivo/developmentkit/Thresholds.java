/*
 * A plain mutable holder with public accessors for the host. Every field starts at 0 until it is
 * set, and no setter checks its value. Util fills it from a five-by-two profile array or a
 * ten-value JSON array, and writes it out in the order ARCS 10..100 cm, then ARC1S.
 */
package com.evrivo.developmentkit;

/**
 * RSSI thresholds of the two reader families (ARCS and ARC1S) at 10, 20, 30, 50 and 100 cm.
 */
public class Thresholds {
    /**
     * In the default profile the nearer distances hold the higher values, such as -45 at 10 cm
     * against -62 at 100 cm for ARCS.
     */
    private int ARCS_10cm;
    private int ARCS_20cm;
    private int ARCS_30cm;
    private int ARCS_50cm;
    private int ARCS_100cm;
    private int ARC1S_10cm;
    private int ARC1S_20cm;
    private int ARC1S_30cm;
    private int ARC1S_50cm;
    private int ARC1S_100cm;

    public int getARCS_10cm() {
        return ARCS_10cm;
    }

    public void setARCS_10cm(int value) {
        ARCS_10cm = value;
    }

    public int getARCS_20cm() {
        return ARCS_20cm;
    }

    public void setARCS_20cm(int value) {
        ARCS_20cm = value;
    }

    public int getARCS_30cm() {
        return ARCS_30cm;
    }

    public void setARCS_30cm(int value) {
        ARCS_30cm = value;
    }

    public int getARCS_50cm() {
        return ARCS_50cm;
    }

    public void setARCS_50cm(int value) {
        ARCS_50cm = value;
    }

    public int getARCS_100cm() {
        return ARCS_100cm;
    }

    public void setARCS_100cm(int value) {
        ARCS_100cm = value;
    }

    public int getARC1S_10cm() {
        return ARC1S_10cm;
    }

    public void setARC1S_10cm(int value) {
        ARC1S_10cm = value;
    }

    public int getARC1S_20cm() {
        return ARC1S_20cm;
    }

    public void setARC1S_20cm(int value) {
        ARC1S_20cm = value;
    }

    public int getARC1S_30cm() {
        return ARC1S_30cm;
    }

    public void setARC1S_30cm(int value) {
        ARC1S_30cm = value;
    }

    public int getARC1S_50cm() {
        return ARC1S_50cm;
    }

    public void setARC1S_50cm(int value) {
        ARC1S_50cm = value;
    }

    public int getARC1S_100cm() {
        return ARC1S_100cm;
    }

    public void setARC1S_100cm(int value) {
        ARC1S_100cm = value;
    }
}
