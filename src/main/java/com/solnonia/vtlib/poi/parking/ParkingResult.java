/*
 * An immutable parking record for one place: a mid, an integer status, the place id and two
 * timestamp strings, all kept as received. ParkingManager builds these from JSON and caches them
 * in lists per place. equals, hashCode and toString cover all five fields, so records with
 * identical values compare equal.
 */
package com.solnonia.vtlib.poi.parking;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class ParkingResult {

    public final int getStatus() {
        return this.status;
    }

    public final String getUpdatedAt() {
        return this.updatedAt;
    }

    private final String mid;
    private final int status;
    private final long placeId;
    private final String createdAt;
    private final String updatedAt;

    /**
     * Values are stored as given. The timestamps are whatever text the server sent, and they are
     * "null" when the field was missing.
     */
    public ParkingResult(String mid, int status, long placeId, String createdAt, String updatedAt) {
        this.mid = mid;
        this.status = status;
        this.placeId = placeId;
        this.createdAt = createdAt;
        this.updatedAt = updatedAt;
    }


    /**
     * Each set bit in mask swaps the matching argument for its default: 1 mid, 2 status, 4 placeId,
     * 8 createdAt, 16 updatedAt.
     */
    public ParkingResult(String mid, int status, long placeId, String createdAt, String updatedAt, int mask,
                         DefaultConstructorMarker marker) {
        // Each masked field is replaced with null or zero. For example, mask 6 keeps mid,
        // createdAt and updatedAt but sets status to 0 and placeId to 0L.
        this((mask & 1) != 0 ? null : mid, (mask & 2) == 0 ? status : 0, (mask & 4) == 0 ? placeId : 0L,
                (mask & 8) != 0 ? null : createdAt, (mask & 16) != 0 ? null : updatedAt);
    }

    public ParkingResult() {
        // Mask 31 has all five bits set, so every argument passed here is ignored and the result
        // is null, 0, 0L, null, null.
        this(null, 0, 0, null, null, 31, null);
    }

    /**
     * All five fields must match. The strings are compared null-safely with Intrinsics.areEqual
     * and the numbers with ==.
     */
    public boolean equals(Object other) {
        if (this != other) {
            if (!(other instanceof ParkingResult)) {
                return false;
            }
            ParkingResult parkingResult = (ParkingResult) other;
            if (!Intrinsics.areEqual(this.mid, parkingResult.mid) || this.status != parkingResult.status
                    || this.placeId != parkingResult.placeId ||
                    !Intrinsics.areEqual(this.createdAt, parkingResult.createdAt) ||
                    !Intrinsics.areEqual(this.updatedAt, parkingResult.updatedAt)) {
                return false;
            }
        }
        return true;
    }

    public int hashCode() {
        String mid = this.mid;
        int updatedAtHash = 0;
        // The chain folds each field in turn with a multiplier of 31. placeId is folded by XOR-ing
        // its high and low 32 bits; for example, 1L<<32 becomes (1L<<32)^1, which casts to 1.
        int hashCode = (((((mid != null ? mid.hashCode() : 0) * 31) + this.status) * 31) + ((int) (this.placeId ^
                (this.placeId >>> 32)))) * 31;
        String createdAt = this.createdAt;
        int hashCode2 = (hashCode + (createdAt != null ? createdAt.hashCode() : 0)) * 31;
        String updatedAt = this.updatedAt;
        if (updatedAt != null) {
            updatedAtHash = updatedAt.hashCode();
        }
        return hashCode2 + updatedAtHash;
    }

    public String toString() {
        return "ParkingResult(mid=" + this.mid + ", status=" + this.status + ", placeId=" + this.placeId +
                ", createdAt=" + this.createdAt + ", updatedAt=" + this.updatedAt + ")";
    }
}
