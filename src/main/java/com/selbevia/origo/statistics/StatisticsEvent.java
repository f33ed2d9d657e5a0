/*
 * The contract for a statistics event: its type, whose enum has the single value KEY_REVOKED, and
 * its named numeric metrics.
 */
package com.selbevia.origo.statistics;

import java.util.Map;

/**
 * An event counted in the usage statistics, with its metrics.
 */
public interface StatisticsEvent {
    enum EventType {
        KEY_REVOKED
    }

    EventType getEventType();

    Map<String, Number> getMetrics();
}
