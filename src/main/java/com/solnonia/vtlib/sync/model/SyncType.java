package com.solnonia.vtlib.sync.model;

import java.util.Locale;

/**
 * The kind of a sync request. Its key travels in sync extras and push messages ("type").
 */
public enum SyncType {
    FULL_SYNC,
    INCREMENTAL_SYNC,
    DELETE_FROM_GCM_MESSAGE;

    public String getKey() {
        return name().toLowerCase(Locale.US);
    }

    /** The type with this key or name; IllegalArgumentException for any other text. */
    public static SyncType fromString(String key) {
        if (key == null) throw new IllegalArgumentException("no sync type");
        return valueOf(key.toUpperCase(Locale.US));
    }
}
