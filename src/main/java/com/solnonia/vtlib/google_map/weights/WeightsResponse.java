/*
 * Gson target for a weights reply, holding one Results object under the results key.
 * WeightsRepository parses reply bodies into this type and keeps the latest one.
 */
package com.solnonia.vtlib.google_map.weights;

import com.google.gson.annotations.SerializedName;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class WeightsResponse {
    @SerializedName("results")
    private final Results results;

    public WeightsResponse(Results results) {
        this.results = results;
    }

    /**
     * The results are replaced by null when bit 1 of mask is set.
     */
    public WeightsResponse(Results results, int mask, DefaultConstructorMarker marker) {
        this((mask & 1) != 0 ? null : results);
    }

    public WeightsResponse() {
        // Mask 1 nulls the field, so an instance built with no arguments has null results.
        this(null, 1, null);
    }

    public final Results getResults() {
        return this.results;
    }

    public boolean equals(Object obj) {
        if (this != obj) {
            if (!(obj instanceof WeightsResponse) || !Intrinsics.areEqual(this.results, ((WeightsResponse) obj).results)) {
                return false;
            }
        }
        return true;
    }

    public int hashCode() {
        Results results = this.results;
        // A null Results hashes to 0, which agrees with equality treating two null values as
        // equal.
        return results != null ? results.hashCode() : 0;
    }

    public String toString() {
        return "WeightsResponse(results=" + this.results + ")";
    }
}
