/*
 * Holds the settings Node reads when it connects: a cache refresh flag, Android's autoConnect
 * flag, and a map from characteristic UUID to the Feature classes to build for it. A builder
 * collects them and build freezes them into an option.
 */
package com.garlalin.ocssmartlibrary.ble.BlueSTSDK.Utils;

import com.garlalin.ocssmartlibrary.ble.BlueSTSDK.Feature;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * How a node connects: whether it refreshes the GATT cache, whether Android reconnects by itself,
 * and which feature classes stand behind which characteristics.
 */
public class ConnectionOption {
    private final boolean resetCache;
    private final boolean enableAutoConnect;
    private final Map<UUID, List<Class<? extends Feature>>> featureMap;

    private ConnectionOption(ConnectionOptionBuilder builder) {
        resetCache = builder.resetCache;
        enableAutoConnect = builder.enableAutoConnect;
        // Copies the builder's map, so later builder calls don't change a built option; the lists
        // inside are shared with the builder's caller.
        featureMap = new HashMap<>(builder.featureMap);
    }

    public static ConnectionOptionBuilder builder() {
        return new ConnectionOptionBuilder();
    }

    public boolean isResetCache() {
        return resetCache;
    }

    public boolean isEnableAutoConnect() {
        return enableAutoConnect;
    }

    public Map<UUID, List<Class<? extends Feature>>> getFeatureMap() {
        // Returns the live map; Node looks up each discovered characteristic's UUID here.
        return featureMap;
    }

    public static class ConnectionOptionBuilder {
        /**
         * Both flags stay false unless set.
         */
        private boolean resetCache = false;
        private boolean enableAutoConnect = false;
        private final Map<UUID, List<Class<? extends Feature>>> featureMap = new HashMap<>();

        public ConnectionOptionBuilder resetCache(boolean reset) {
            resetCache = reset;
            return this;
        }

        public ConnectionOptionBuilder enableAutoConnect(boolean autoConnect) {
            enableAutoConnect = autoConnect;
            return this;
        }

        /** Adds the mapping to any set before. */
        public ConnectionOptionBuilder setFeatureMap(Map<UUID, List<Class<? extends Feature>>> map) {
            // putAll means a UUID given again replaces its earlier list rather than merging with
            // it.
            featureMap.putAll(map);
            return this;
        }

        public ConnectionOption build() {
            return new ConnectionOption(this);
        }
    }
}
