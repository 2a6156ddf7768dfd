/*
 * Top level of the parking status reply. Gson fills it from a JSON object whose "results" key
 * holds another object, which ParkingStatusResultList unwraps. Equality and hash follow the single
 * field, with null hashing to 0.
 */
package com.solnonia.vtlib.google_map.parkingstatus;

import com.google.gson.annotations.SerializedName;

import java.util.Objects;

public final class ParkingStatusResponse {
    @SerializedName("results")
    private final ParkingStatusResultList results;

    public ParkingStatusResponse(ParkingStatusResultList results) {
        this.results = results;
    }

    /**
     * Leaves results null when the JSON has no such key.
     */
    public ParkingStatusResponse() {
        this(null);
    }

    public final ParkingStatusResultList getResults() {
        return results;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ParkingStatusResponse)) {
            return false;
        }
        ParkingStatusResponse other = (ParkingStatusResponse) o;
        return Objects.equals(results, other.results);
    }

    @Override
    public int hashCode() {
        return results != null ? results.hashCode() : 0;
    }

    @Override
    public String toString() {
        return "ParkingStatusResponse(results=" + results + ")";
    }
}
