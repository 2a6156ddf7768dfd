/*
 * Gson-mapped entry of one place-history record. The five fields are read from snake_case JSON
 * keys, and the class offers getters, value equality, a hash and a text form built from all five
 * fields.
 */
package com.solnonia.vtlib.google_map.placehistory;

import com.google.gson.annotations.SerializedName;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class PlaceHistoryEntry {

    public PlaceHistoryEntry() {
        // The mask 31 is binary 11111, which sets all five bits, so every field takes its default:
        // null strings and zero numbers.
        this(null, 0, 0, null, null, 31, null);
    }

    public PlaceHistoryEntry(String mid, int status, long placeId, String createdAt, String updatedAt) {
        this.mid = mid;
        this.status = status;
        this.placeId = placeId;
        this.createdAt = createdAt;
        this.updatedAt = updatedAt;
    }

    // Default-argument constructor: each set bit of the mask replaces that argument with its default
    public PlaceHistoryEntry(String mid, int status, long placeId, String createdAt, String updatedAt, int mask, DefaultConstructorMarker marker) {
        // Example: mask 6 sets bits 2 and 4, so status and placeId become 0 while mid, createdAt
        // and updatedAt keep the passed values.
        this((mask & 1) != 0 ? null : mid, (mask & 2) != 0 ? 0 : status, (mask & 4) != 0 ? 0L : placeId,
                (mask & 8) != 0 ? null : createdAt, (mask & 16) != 0 ? null : updatedAt);
    }

    public final String getMid() {
        return this.mid;
    }

    public final int getStatus() {
        return this.status;
    }

    public final long getPlaceId() {
        return this.placeId;
    }

    public final String getCreatedAt() {
        return this.createdAt;
    }

    public final String getUpdatedAt() {
        return this.updatedAt;
    }

    /**
     * The JSON key names differ from the Java names, so renaming a field is safe but changing a
     * SerializedName value breaks parsing.
     */
    @SerializedName("mid")
    private final String mid;
    @SerializedName("status")
    private final int status;
    @SerializedName("place_id")
    private final long placeId;
    @SerializedName("created_at")
    private final String createdAt;
    @SerializedName("updated_at")
    private final String updatedAt;

    @Override
    public boolean equals(Object other) {
        boolean isEqual = false;
        if (this != other) {
            if (other instanceof PlaceHistoryEntry) {
                PlaceHistoryEntry placeHistoryEntry = (PlaceHistoryEntry) other;
                if (Intrinsics.areEqual(this.mid, placeHistoryEntry.mid)) {
                    if ((this.status == placeHistoryEntry.status ? 1 : 0) != 0) {
                        // String fields are compared with a null-safe check, so two null values
                        // count as equal.
                        if ((this.placeId == placeHistoryEntry.placeId ? 1 : 0) != 0 && Intrinsics.areEqual(this.createdAt, placeHistoryEntry.createdAt) && Intrinsics.areEqual(this.updatedAt, placeHistoryEntry.updatedAt)) {
                            isEqual = true;
                        }
                    }
                }
            }
            return isEqual;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Null strings contribute 0, and placeId is folded to an int by XORing its high 32 bits
        // into its low 32 bits before mixing.
        int result = (((((this.mid != null ? this.mid.hashCode() : 0) * 31) + this.status) * 31) + ((int) (this.placeId ^ (this.placeId >>> 32)))) * 31;
        String text = this.createdAt;
        result = (result + (text != null ? text.hashCode() : 0)) * 31;
        text = this.updatedAt;
        return result + (text != null ? text.hashCode() : 0);
    }

    @Override
    public String toString() {
        // The label and field names printed here follow the JSON keys rather than the class name.
        return "Results(mid=" + this.mid + ", status=" + this.status + ", place_id=" + this.placeId + ", created_at=" + this.createdAt + ", updated_at=" + this.updatedAt + ")";
    }
}
