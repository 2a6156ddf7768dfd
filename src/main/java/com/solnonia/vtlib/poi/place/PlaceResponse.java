/*
 * The Gson model for a place query result: the "more_available" flag and the "results" list of
 * PlaceResult. It adds a mask-based default constructor, a no-argument constructor giving false
 * and a null list, and equals and hashCode that defer to the list's own element-wise comparison.
 */
package com.solnonia.vtlib.poi.place;

import com.google.gson.annotations.SerializedName;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import java.util.List;

public final class PlaceResponse {

    @SerializedName("more_available")
    private final boolean moreAvailable;
    /**
     * The list may be null when the key is absent, so callers must check before iterating.
     */
    @SerializedName("results")
    private final List<PlaceResult> results;

    public PlaceResponse(boolean moreAvailable, List<PlaceResult> results) {
        this.moreAvailable = moreAvailable;
        this.results = results;
    }


    public final boolean isMoreAvailable() {
        return this.moreAvailable;
    }

    public final List<PlaceResult> getResults() {
        return this.results;
    }


    public PlaceResponse(boolean moreAvailable, List results, int mask, DefaultConstructorMarker marker) {
        // Bit 1 forces moreAvailable to false, and bit 2 forces the list to null.
        this((mask & 1) != 0 ? false : moreAvailable, (mask & 2) != 0 ? null : results);
    }

    public PlaceResponse() {
        this(false, null, 3, null);
    }

    public String toString() {
        return "PlaceResponse(moreAvailable=" + this.moreAvailable + ", results=" + this.results + ")";
    }

    public int hashCode() {
        int flag = this.moreAvailable ? 1 : 0;

        List<PlaceResult> list = this.results;
        // The flag contributes 31 when true and 0 when false. The list's hash depends on each
        // PlaceResult's hashCode.
        return (((flag != 0 ? 1 : 0) * 31) + (list != null ? list.hashCode() : 0));
    }

    public boolean equals(Object other) {
        if (this != other) {
            if (!(other instanceof PlaceResponse)) {
                return false;
            }
            PlaceResponse placeResponse = (PlaceResponse) other;
            // The lists are compared with List.equals, element by element through
            // PlaceResult.equals, and two null lists count as equal.
            if (!Intrinsics.areEqual(this.moreAvailable, placeResponse.moreAvailable) ||
                    !Intrinsics.areEqual(this.results, placeResponse.results)) {
                return false;
            }
        }
        return true;
    }
}
