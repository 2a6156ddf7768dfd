/*
 * Inner layer of the parking status reply: the list sits under a second "results" key, so the full
 * JSON shape is {"results":{"results":[...]}}. Equality, hashing and toString delegate to the
 * list, with null hashing to 0.
 */
package com.solnonia.vtlib.google_map.parkingstatus;

import com.google.gson.annotations.SerializedName;

import java.util.List;
import java.util.Objects;

public final class ParkingStatusResultList {
    @SerializedName("results")
    private final List<ParkingSpotStatus> results;

    public ParkingStatusResultList(List<ParkingSpotStatus> results) {
        this.results = results;
    }

    public ParkingStatusResultList() {
        this(null);
    }

    /**
     * Can return null when the JSON had no list, so callers must check before iterating.
     */
    public final List<ParkingSpotStatus> getResults() {
        return results;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ParkingStatusResultList)) {
            return false;
        }
        ParkingStatusResultList other = (ParkingStatusResultList) o;
        return Objects.equals(results, other.results);
    }

    @Override
    public int hashCode() {
        return results != null ? results.hashCode() : 0;
    }

    @Override
    public String toString() {
        return "ParkingStatusResultList(results=" + results + ")";
    }
}
