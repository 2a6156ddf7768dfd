/*
 * A single-flag amenity record read by Gson from the "overnight_parking" key. It offers a
 * mask-based default constructor and a no-argument constructor that yields false, plus value-based
 * equals, hashCode and toString.
 */
package com.solnonia.vtlib.poi.place;

import com.google.gson.annotations.SerializedName;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class Amenities {

    /**
     * A missing key leaves the primitive at false.
     */
    @SerializedName(value = "overnight_parking")
    private final boolean overnightParking;


    public Amenities(boolean overnightParking) {
        this.overnightParking = overnightParking;
    }

    public final boolean getOvernightParking() {
        return this.overnightParking;
    }


    public Amenities() {
        // Mask 1 forces the flag to false, whatever value is passed here.
        this(false,1, null);
    }

    public String toString() {
        return "Amenities(overnightParking=" + this.overnightParking + ")";
    }

    public int hashCode() {
        // The hash is 1 for true and 0 for false, which is consistent with equals.
        return this.overnightParking ? 1 : 0;
    }


    public Amenities(boolean overnightParking, int mask, DefaultConstructorMarker marker) {
        this((mask & 1) != 0 ? false : overnightParking);

    }

    public boolean equals(Object other) {
        if (this != other) {
            if (!(other instanceof Amenities)) {
                return false;
            }
            Amenities amenities = (Amenities) other;
            // The two booleans are boxed and compared by value, which makes this the same as
            // comparing them with ==.
            if (!Intrinsics.areEqual(this.overnightParking, amenities.overnightParking)) {
                return false;
            }
        }
        return true;
    }

}
