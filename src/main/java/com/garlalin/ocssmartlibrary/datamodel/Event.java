/*
 * Immutable record of one lock event, built by Parser from a reply frame. Callers classify it
 * through getLockType and isSuccessEvent.
 */
package com.garlalin.ocssmartlibrary.datamodel;

import com.garlalin.ocssmartlibrary.OcsLock;
import com.garlalin.ocssmartlibrary.exceptions.IncorrectFrameException;

/**
 * An event a lock reports: what happened (event code), to which lock, when and for which user.
 */
public class Event {
    public static final int EVENT_OPENED = 0x10;
    public static final int EVENT_CLOSED = 0x12;
    /**
     * Held as an int, so a code above 0x7F, such as 0x97, compares as a positive value.
     */
    public static final int EVENT_RELEASED = 0x97;

    private final long timestamp;
    private final String uid;
    private final int uidLength;
    private final int eventCode;
    private final int auxCode;
    private final int lockNumber;
    /**
     * True when the lock knows the user, which decides getLockType.
     */
    private final boolean knownLock;

    public Event(long timestamp, String uid, int uidLength, int eventCode, int auxCode, int lockNumber, boolean knownLock) {
        this.timestamp = timestamp;
        this.uid = uid;
        this.uidLength = uidLength;
        this.eventCode = eventCode;
        this.auxCode = auxCode;
        this.lockNumber = lockNumber;
        this.knownLock = knownLock;
    }

    /**
     * Reads the event that a lock's reply frame carries.
     */
    public static Event getEventFromFrame(String frame) throws IncorrectFrameException {
        // Parser returns null for a frame it cannot read. That becomes IncorrectFrameException, so
        // callers never receive a null event.
        Event event = Parser.getParser().parseEventFromFrame(frame);
        if (event == null) {
            throw new IncorrectFrameException();
        }
        return event;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public int getEventCode() {
        return eventCode;
    }

    public int getLockNumber() {
        return lockNumber;
    }

    /**
     * A lock that knows the user is a dedicated lock; any other is a free lock.
     */
    public int getLockType() {
        return knownLock ? OcsLock.DEDICATED_LOCK : OcsLock.FREE_LOCK;
    }

    /**
     * Opened, closed and released are the events of an operation that went through.
     */
    public boolean isSuccessEvent() {
        // Only the event code decides: every other code counts as unsuccessful, and auxCode is not
        // consulted.
        return eventCode == EVENT_OPENED || eventCode == EVENT_CLOSED || eventCode == EVENT_RELEASED;
    }
}
