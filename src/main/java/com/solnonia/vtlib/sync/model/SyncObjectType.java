package com.solnonia.vtlib.sync.model;

import java.util.Locale;

/**
 * The entity a sync request covers; ALL covers every one. Its key travels in sync extras and push
 * messages ("objectType").
 */
public enum SyncObjectType {
    ALL,
    ACCOUNT_PROPERTY,
    ASSET,
    ASSET_EVENT,
    DRIVER_CALC,
    DRIVER_DAILY,
    DRIVER_DAILY_DOCUMENT,
    DRIVER_HISTORY,
    DRIVER_VIOLATION,
    DVIR,
    DVIR_FORM_RECORD,
    DVIR_FORM_TEMPLATE,
    ELD_MALFUNCTION,
    JOB_SITE,
    MILEAGE,
    USER,
    USER_PREFERENCE,
    VBUS_DATA,
    WORK_ORDER,
    ZONE;

    public String getKey() {
        return name().toLowerCase(Locale.US);
    }

    /** The type with this key or name, or null when there is none. */
    public static SyncObjectType fromString(String key) {
        for (SyncObjectType t : values()) {
            if (t.getKey().equalsIgnoreCase(key)) return t;
        }
        return null;
    }
}
