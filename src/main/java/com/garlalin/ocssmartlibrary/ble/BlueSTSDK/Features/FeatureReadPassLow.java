/*
 * A Feature subclass with no behaviour of its own; Node builds it by reflection through its public
 * Node constructor.
 */
package com.garlalin.ocssmartlibrary.ble.BlueSTSDK.Features;

import com.garlalin.ocssmartlibrary.ble.BlueSTSDK.Feature;
import com.garlalin.ocssmartlibrary.ble.BlueSTSDK.Node;

/**
 * The second half of the lock's session password, read once per connection.
 */
public class FeatureReadPassLow extends Feature {
    public FeatureReadPassLow(Node node) {
        super("FeatureReadCharsL", node);
    }
}
