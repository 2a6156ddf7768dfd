package com.solnonia.vtlib.google_map;

import com.solnonia.vtlib.poi.place.PlaceCategory;

/**
 * Plain mutable holder. Every field but version starts null, so callers must handle unset values.
 * version starts at -1, not 0, until setVersion is called.
 */
public final class SyncState {

    private Integer index;
    private Long timestamp;
    private PlaceCategory session;
    private Double ratio;
    private int version = -1;

    public final Integer getIndex() {
        return this.index;
    }

    public final void setIndex(Integer value) {
        this.index = value;
    }

    public final void setTimestamp(Long value) {
        this.timestamp = value;
    }

    public final Long getTimestamp() {
        return this.timestamp;
    }

    public final void setSession(PlaceCategory value) {
        this.session = value;
    }

    public final PlaceCategory getSession() {
        return this.session;
    }

    public final void setVersion(int value) {
        this.version = value;
    }

    public final int getVersion() {
        return this.version;
    }

    public final void setRatio(Double value) {
        this.ratio = value;
    }

    public final Double getRatio() {
        return this.ratio;
    }
}
