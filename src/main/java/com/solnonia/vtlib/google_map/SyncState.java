package com.solnonia.vtlib.google_map;

import com.solnonia.vtlib.poi.place.PlaceCategory;

/**
 * Plain mutable holder. Every field but markerType starts null, so callers must handle unset
 * values. markerType starts at -1, not 0, until setMarkerType is called.
 */
public final class SyncState {

    private Integer index;
    private Long placeId;
    private PlaceCategory parkingType;
    private Double price;
    private int markerType = -1;

    public final Integer getIndex() {
        return this.index;
    }

    public final void setIndex(Integer value) {
        this.index = value;
    }

    public final void setPlaceId(Long value) {
        this.placeId = value;
    }

    public final Long getPlaceId() {
        return this.placeId;
    }

    public final void setParkingType(PlaceCategory value) {
        this.parkingType = value;
    }

    public final PlaceCategory getParkingType() {
        return this.parkingType;
    }

    public final void setMarkerType(int value) {
        this.markerType = value;
    }

    public final int getMarkerType() {
        return this.markerType;
    }

    public final void setPrice(Double value) {
        this.price = value;
    }

    public final Double getPrice() {
        return this.price;
    }
}
