/*
 * Gson-mapped page of place history. It holds a before marker, a limit and the list of
 * PlaceHistoryEntry items, and all three fields take part in equality, hashing and the text form.
 */
package com.solnonia.vtlib.google_map.placehistory;

import com.google.gson.annotations.SerializedName;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import java.util.List;

public final class ResultHistory {

    public ResultHistory() {
        // The mask 7 sets all three bits, so before and results become null and limit becomes 0.
        this(null, 0, null, 7, null);
    }

    public ResultHistory(String before, int limit, List<PlaceHistoryEntry> results) {
        this.before = before;
        this.limit = limit;
        this.results = results;
    }

    // Default-argument constructor: each set bit of the mask replaces that argument with its default
    public ResultHistory(String before, int limit, List results, int mask, DefaultConstructorMarker marker) {
        // Example: mask 4 keeps before and limit and sets results to null.
        this((mask & 1) != 0 ? null : before, (mask & 2) != 0 ? 0 : limit, (mask & 4) != 0 ? null : results);
    }

    public final List<PlaceHistoryEntry> getResults() {
        return this.results;
    }

    /**
     * Only results has a getter; before and limit are still used by equals, hashCode and toString.
     */
    @SerializedName("before")
    private final String before;
    @SerializedName("results")
    private final List<PlaceHistoryEntry> results;
    @SerializedName("limit")
    private final int limit;

    @Override
    public boolean equals(Object other) {
        boolean isEqual = false;
        if (this != other) {
            if (other instanceof ResultHistory) {
                ResultHistory resultHistory = (ResultHistory) other;
                if (Intrinsics.areEqual(this.before, resultHistory.before)) {
                    // List equality compares the elements in order using PlaceHistoryEntry.equals.
                    if ((this.limit == resultHistory.limit ? 1 : 0) != 0 && Intrinsics.areEqual(this.results, resultHistory.results)) {
                        isEqual = true;
                    }
                }
            }
            return isEqual;
        }
        return true;
    }

    @Override
    public int hashCode() {
        String before = this.before;
        int hashCode = (((before != null ? before.hashCode() : 0) * 31) + this.limit) * 31;
        List<PlaceHistoryEntry> list = this.results;
        return hashCode + (list != null ? list.hashCode() : 0);
    }

    @Override
    public String toString() {
        return "ResultHistory(before=" + this.before + ", limit=" + this.limit + ", results=" + this.results + ")";
    }
}
