/*
 * Gson-mapped record of one weight result, read from the id, status and updated_at JSON keys; any
 * of its three values may be null. Equality, hashing and the text form all use all three fields.
 */
package com.solnonia.vtlib.google_map.weights;

import com.google.gson.annotations.SerializedName;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class Result {
    @SerializedName("id")
    private final Long resultId;
    @SerializedName("status")
    private final String status;
    @SerializedName("updated_at")
    private final String updatedAt;

    public Result(Long resultId, String status, String updatedAt) {
        this.resultId = resultId;
        this.status = status;
        this.updatedAt = updatedAt;
    }

    /**
     * Every argument whose bit is set in mask is replaced by null.
     */
    public Result(Long resultId, String status, String updatedAt, int mask, DefaultConstructorMarker marker) {
        // For example, mask 5 sets bits 1 and 4, so resultId and updatedAt become null while
        // status is kept.
        this((mask & 1) != 0 ? null : resultId, (mask & 2) != 0 ? null : status, (mask & 4) != 0 ? null : updatedAt);
    }

    public Result() {
        // Mask 7 sets all three bits, so every field starts null.
        this(null, null, null, 7, null);
    }

    public final Long getResultId() {
        return this.resultId;
    }

    public final String getStatus() {
        return this.status;
    }

    public boolean equals(Object obj) {
        if (this != obj) {
            if (obj instanceof Result) {
                Result result = (Result) obj;
                // Intrinsics.areEqual treats two nulls as equal, so two empty results compare
                // equal.
                if (Intrinsics.areEqual(this.resultId, result.resultId) && Intrinsics.areEqual(this.status, result.status) && Intrinsics.areEqual(this.updatedAt, result.updatedAt)) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    public int hashCode() {
        Long resultId = this.resultId;
        int updatedAtHash = 0;
        // The fields combine as (id*31 + status)*31 + updatedAt, with 0 for each null field; all
        // three null gives 0.
        int hashCode = (resultId != null ? resultId.hashCode() : 0) * 31;
        String status = this.status;
        hashCode = (hashCode + (status != null ? status.hashCode() : 0)) * 31;
        String updatedAt = this.updatedAt;
        if (updatedAt != null) {
            updatedAtHash = updatedAt.hashCode();
        }
        return hashCode + updatedAtHash;
    }

    public String toString() {
        return "Result(id=" + this.resultId + ", status=" + this.status + ", updated_at=" + this.updatedAt + ")";
    }
}
