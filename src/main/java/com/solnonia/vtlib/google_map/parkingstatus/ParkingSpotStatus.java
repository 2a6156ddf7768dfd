/*
 * Holds one parking spot's status as Gson maps it from the JSON keys id, status and updated_at,
 * with value equality over all three fields. Instances are the list elements of
 * ParkingStatusResultList. Callers read them through the id and status getters, while updatedAt
 * appears only in equals, hashCode and toString.
 */
package com.solnonia.vtlib.google_map.parkingstatus;

import com.google.gson.annotations.SerializedName;

import java.util.Objects;

public final class ParkingSpotStatus {
    @SerializedName("id")
    private final long id;
    @SerializedName("status")
    private final String status;
    @SerializedName("updated_at")
    private final String updatedAt;

    public ParkingSpotStatus(long id, String status, String updatedAt) {
        this.id = id;
        this.status = status;
        this.updatedAt = updatedAt;
    }

    /**
     * Gson can build through this no-arg form, so a key absent from the JSON leaves id at 0 and
     * the strings null.
     */
    public ParkingSpotStatus() {
        this(0L, null, null);
    }

    public final long getId() {
        return id;
    }

    public final String getStatus() {
        return status;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ParkingSpotStatus)) {
            return false;
        }
        ParkingSpotStatus other = (ParkingSpotStatus) o;
        return id == other.id && Objects.equals(status, other.status) && Objects.equals(updatedAt, other.updatedAt);
    }

    @Override
    public int hashCode() {
        // The shift folds the long's upper 32 bits into the int; id 5 with null strings gives
        // (5*31+0)*31+0 = 4805.
        int result = ((int) (id ^ id >>> 32) * 31 + (status != null ? status.hashCode() : 0)) * 31;
        return result + (updatedAt != null ? updatedAt.hashCode() : 0);
    }

    @Override
    public String toString() {
        return "Status(id=" + id + ", status=" + status + ", updated_at=" + updatedAt + ")";
    }
}
