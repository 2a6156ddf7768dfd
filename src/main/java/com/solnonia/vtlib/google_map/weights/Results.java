/*
 * Gson-mapped wrapper for the list under the results JSON key. Its equality, hash and text form
 * all delegate to that list.
 */
package com.solnonia.vtlib.google_map.weights;

import com.google.gson.annotations.SerializedName;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import java.util.List;

public final class Results {
    @SerializedName("results")
    private final List<Result> results;

    public Results(List<Result> results) {
        this.results = results;
    }

    /**
     * The list is replaced by null when bit 1 of mask is set.
     */
    public Results(List<Result> results, int mask, DefaultConstructorMarker marker) {
        this((mask & 1) != 0 ? null : results);
    }

    public Results() {
        // Mask 1 nulls the list, so an instance built with no arguments holds null results.
        this(null, 1, null);
    }

    public final List<Result> getResults() {
        return this.results;
    }

    public boolean equals(Object obj) {
        if (this != obj) {
            if (!(obj instanceof Results) || !Intrinsics.areEqual(this.results, ((Results) obj).results)) {
                return false;
            }
        }
        return true;
    }

    public int hashCode() {
        List list = this.results;
        // A null list hashes to 0, which agrees with equality treating two null lists as equal.
        return list != null ? list.hashCode() : 0;
    }

    public String toString() {
        return "Results(results=" + this.results + ")";
    }
}
