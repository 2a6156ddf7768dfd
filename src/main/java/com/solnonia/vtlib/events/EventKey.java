package com.solnonia.vtlib.events;

public final class EventKey {
    private final String eventType;

    public EventKey(String eventType) {
        this.eventType = eventType;
    }

    public final String getEventType() {
        return this.eventType;
    }

    /**
     * Single Companion instance; its private constructor bars construction outside EventKey.
     */
    public static final Companion Companion = new Companion();

    public static final class Companion {
        private Companion() {
        }
    }
}
