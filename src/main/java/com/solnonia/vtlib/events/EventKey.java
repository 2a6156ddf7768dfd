/*
 * Wraps an event type string fixed at construction; the constructor does no check, so null is kept
 * as given.
 */
package com.solnonia.vtlib.events;

public final class EventKey {
    private final String eventType;

    public EventKey(String eventType) {
        this.eventType = eventType;
    }

    public final String getEventType() {
        return this.eventType;
    }
}
