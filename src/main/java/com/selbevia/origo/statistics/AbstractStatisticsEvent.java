/*
 * Base class for statistics events: the event type is fixed at construction, and getMetrics
 * returns an immutable empty map unless a subclass overrides it.
 */
package com.selbevia.origo.statistics;

import java.util.Collections;
import java.util.Map;

/**
 * A statistics event of one type; it has no metrics unless a subclass gives some.
 */
public abstract class AbstractStatisticsEvent implements StatisticsEvent {
    private final EventType eventType;

    protected AbstractStatisticsEvent(EventType eventType) {
        this.eventType = eventType;
    }

    @Override
    public EventType getEventType() {
        return eventType;
    }

    @Override
    public Map<String, Number> getMetrics() {
        return Collections.emptyMap();
    }
}
