/*
 * Top-level Gson wrapper for the place-history reply. It holds the object under the result_history
 * key and compares and hashes by that object alone.
 */
package com.solnonia.vtlib.google_map.placehistory;

import com.google.gson.annotations.SerializedName;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class ResultHistoryResponse {

    public ResultHistoryResponse() {
        // The mask 1 sets the only bit, so resultHistory starts as null.
        this(null, 1, null);
    }

    public ResultHistoryResponse(ResultHistory resultHistory) {
        this.resultHistory = resultHistory;
    }

    // Default-argument constructor: a set bit of the mask replaces the argument with its default
    public ResultHistoryResponse(ResultHistory resultHistory, int mask, DefaultConstructorMarker marker) {
        this((mask & 1) != 0 ? null : resultHistory);
    }

    public final ResultHistory getResultHistory() {
        return this.resultHistory;
    }

    /**
     * If the reply has no result_history key, the field stays null, so callers must null-check
     * getResultHistory.
     */
    @SerializedName("result_history")
    private final ResultHistory resultHistory;

    @Override
    public boolean equals(Object other) {
        if (this != other) {
            return (other instanceof ResultHistoryResponse) && Intrinsics.areEqual(this.resultHistory, ((ResultHistoryResponse) other).resultHistory);
        } else {
            return true;
        }
    }

    @Override
    public int hashCode() {
        ResultHistory resultHistory = this.resultHistory;
        return resultHistory != null ? resultHistory.hashCode() : 0;
    }

    @Override
    public String toString() {
        return "ResultHistoryResponse(result_history=" + this.resultHistory + ")";
    }
}
