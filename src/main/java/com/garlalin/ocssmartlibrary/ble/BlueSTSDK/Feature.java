/*
 * Gives each node capability a name, a parent node and a set of listeners. The node hands every
 * new characteristic value to update, which wraps it in one Sample shared by all listeners. Writes
 * go back through the parent node, which queues them with its other GATT operations.
 */
package com.garlalin.ocssmartlibrary.ble.BlueSTSDK;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * One capability of a node, backed by one GATT characteristic: what the node reads or is
 * notified of reaches the feature's listeners as a Sample; what the feature writes goes to the
 * characteristic.
 */
public abstract class Feature {

    public interface FeatureListener {
        void onUpdate(Feature f, Sample sample);
    }

    /** The bytes of one update, one Number each. */
    public static class Sample {
        public final Number[] data;

        public Sample(byte[] bytes) {
            data = new Number[bytes.length];
            for (int i = 0; i < bytes.length; i++) {
                // Each byte is boxed as a signed Byte, so 0xFF arrives as -1, not 255; data always
                // has the length of bytes, and an empty value gives an empty array.
                data[i] = bytes[i];
            }
        }
    }

    private final String name;
    private final Node parent;
    /**
     * Copy-on-write, so a listener may add or remove listeners from inside onUpdate without
     * breaking the loop in update.
     */
    private final List<FeatureListener> listeners = new CopyOnWriteArrayList<>();

    protected Feature(String name, Node node) {
        this.name = name;
        this.parent = node;
    }

    public String getName() {
        return name;
    }

    public void addFeatureListener(FeatureListener listener) {
        // Null and repeated listeners are ignored, so each listener gets every update once.
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeFeatureListener(FeatureListener listener) {
        listeners.remove(listener);
    }

    /** Called by the node with the characteristic's new value. */
    void update(byte[] value) {
        // One Sample object reaches every listener in turn, so all of them see the same data
        // array.
        Sample sample = new Sample(value);
        for (FeatureListener listener : listeners) {
            listener.onUpdate(this, sample);
        }
    }

    /** Writes to the feature's characteristic; false when the node has no link for it. */
    protected boolean writeData(byte[] data) {
        return writeData(data, null);
    }

    /** The same, with onWritten run once the device has acknowledged the write. */
    protected boolean writeData(byte[] data, Runnable onWritten) {
        // The result is the node's: false when it has no characteristic for this feature or no
        // open link; true means queued, not yet written.
        return parent.writeFeatureData(this, data, onWritten);
    }
}
