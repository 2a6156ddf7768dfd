/*
 * Describes recent parking records nested in the review reply under last_parking_info: a "before"
 * string, a limit and a list of ParkingResult entries. Only the list has a getter; before and
 * limit take part just in equals, hashCode and toString.
 */
package com.solnonia.vtlib.google_map.reviewpark;

import com.google.gson.annotations.SerializedName;

import java.util.List;
import java.util.Objects;

public final class LastParkingInfo {
    @SerializedName("before")
    private final String before;
    @SerializedName("limit")
    private final int limit;
    @SerializedName("results")
    private final List<ParkingResult> results;

    public LastParkingInfo(String before, int limit, List<ParkingResult> results) {
        this.before = before;
        this.limit = limit;
        this.results = results;
    }

    /**
     * Because Gson can build through this no-arg form, a reply lacking "limit" reads as 3, and a
     * missing string or list stays null.
     */
    public LastParkingInfo() {
        this(null, 3, null);
    }

    public final List<ParkingResult> getResults() {
        return results;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof LastParkingInfo)) {
            return false;
        }
        LastParkingInfo other = (LastParkingInfo) o;
        return Objects.equals(before, other.before) && limit == other.limit && Objects.equals(results, other.results);
    }

    @Override
    public int hashCode() {
        // Example: null before, limit 3 and null results give (0*31+3)*31+0 = 93.
        int result = ((before != null ? before.hashCode() : 0) * 31 + limit) * 31;
        return result + (results != null ? results.hashCode() : 0);
    }

    @Override
    public String toString() {
        return "LastParkingInfo(before=" + before + ", limit=" + limit + ", results=" + results + ")";
    }
}
