/*
 * Holds one recent parking record from last_parking_info, mapped by Gson from mid, status,
 * place_id, created_at and updated_at. Every field has a getter, and equality compares all five.
 * status is a boxed Integer, so it can be null when the JSON sets it to null. placeId is a
 * primitive long and cannot be null.
 */
package com.solnonia.vtlib.google_map.reviewpark;

import com.google.gson.annotations.SerializedName;

import java.util.Objects;

public final class ParkingResult {
    @SerializedName("mid")
    private final String mid;
    @SerializedName("status")
    private final Integer status;
    @SerializedName("place_id")
    private final long placeId;
    @SerializedName("created_at")
    private final String createdAt;
    @SerializedName("updated_at")
    private final String updatedAt;

    public ParkingResult(String mid, Integer status, long placeId, String createdAt, String updatedAt) {
        this.mid = mid;
        this.status = status;
        this.placeId = placeId;
        this.createdAt = createdAt;
        this.updatedAt = updatedAt;
    }

    public ParkingResult() {
        // Defaults are status 0, placeId -1 and null strings, so a record without place_id reads
        // as -1 rather than 0.
        this(null, 0, -1L, null, null);
    }

    public final String getMid() {
        return mid;
    }

    public final Integer getStatus() {
        return status;
    }

    public final long getPlaceId() {
        return placeId;
    }

    public final String getCreatedAt() {
        return createdAt;
    }

    public final String getUpdatedAt() {
        return updatedAt;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ParkingResult)) {
            return false;
        }
        ParkingResult other = (ParkingResult) o;
        return Objects.equals(mid, other.mid) && Objects.equals(status, other.status) && placeId == other.placeId
                && Objects.equals(createdAt, other.createdAt) && Objects.equals(updatedAt, other.updatedAt);
    }

    @Override
    public int hashCode() {
        // Chains the usual multiply-by-31 steps field by field. placeId is folded from 64 to 32
        // bits by xoring in its upper half. All-null fields with placeId 0 give 0.
        int result = (mid != null ? mid.hashCode() : 0) * 31;
        result = (result + (status != null ? status.hashCode() : 0)) * 31;
        result = ((result + (int) (placeId ^ placeId >>> 32)) * 31 + (createdAt != null ? createdAt.hashCode() : 0)) * 31;
        return result + (updatedAt != null ? updatedAt.hashCode() : 0);
    }

    @Override
    public String toString() {
        return "Results(mid=" + mid + ", status=" + status + ", placeId=" + placeId + ", createdAt=" + createdAt + ", updatedAt=" + updatedAt + ")";
    }
}
