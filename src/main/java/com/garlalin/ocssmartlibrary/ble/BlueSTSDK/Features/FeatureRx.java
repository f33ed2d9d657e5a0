/*
 * A Feature subclass with no behaviour of its own; Node builds it reflectively through this public
 * Node constructor.
 */
package com.garlalin.ocssmartlibrary.ble.BlueSTSDK.Features;

import com.garlalin.ocssmartlibrary.ble.BlueSTSDK.Feature;
import com.garlalin.ocssmartlibrary.ble.BlueSTSDK.Node;

/**
 * Notifications from the lock: encrypted chunks of its replies.
 */
public class FeatureRx extends Feature {
    public FeatureRx(Node node) {
        super("FeatureRx", node);
    }
}
