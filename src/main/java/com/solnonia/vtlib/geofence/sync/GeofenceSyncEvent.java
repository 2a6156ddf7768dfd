/*
 * FetchCallback posts this message with true after a geofence list is parsed.
 */
package com.solnonia.vtlib.geofence.sync;

public final class GeofenceSyncEvent {
    public final boolean getSuccess() {
            return success;
    }

    private final boolean success;

    public GeofenceSyncEvent(boolean success) {
        this.success = success;
    }
}
