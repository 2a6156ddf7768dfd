/*
 * An immutable latitude/longitude pair read by Gson from the keys "lat" and "lng". It provides a
 * mask-based default constructor, a no-argument constructor giving (0.0, 0.0), and equals and
 * hashCode built on the exact bit patterns of the two doubles.
 */
package com.solnonia.vtlib.poi.place;

import com.google.gson.annotations.SerializedName;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class Location2 {

    /**
     * A missing "lat" or "lng" key leaves the value at 0.0, which looks the same as a real
     * coordinate of zero.
     */
    @SerializedName(value = "lat")
    private final double latitude;

    @SerializedName(value = "lng")
    private final double longitude;

    public final double getLatitude() {
        return this.latitude;
    }

    public final double getLongitude() {
        return this.longitude;
    }

    public Location2(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public String toString() {
        return "Location(latitude=" + this.latitude + ", longitude=" + this.longitude + ")";
    }

    public int hashCode() {
        // Each double's 64-bit pattern is folded to an int by XOR-ing its high and low halves, and
        // the two results are combined with a multiplier of 31.
        long latitudeBits = Double.doubleToLongBits(this.latitude);
        int latitudeHash = (int) (latitudeBits ^ (latitudeBits >>> 32));
        long longitudeBits = Double.doubleToLongBits(this.longitude);
        return (31 * latitudeHash) + ((int) (longitudeBits ^ (longitudeBits >>> 32)));
    }

    public Location2() {
        // Mask 3 sets both bits, so both coordinates become 0.0.
        this(0.0d, 0.0d, 3, null);
    }


    public Location2(double latitude, double longitude, int mask, DefaultConstructorMarker marker) {
        this((mask & 1) != 0 ? 0.0d : latitude, (mask & 2) != 0 ? 0.0d : longitude);
    }

    public boolean equals(Object other) {
        if (this != other) {
            if (!(other instanceof Location2)) {
                return false;
            }
            Location2 location = (Location2) other;
            // Double.compare treats NaN as equal to NaN and 0.0 as different from -0.0. This
            // agrees with the doubleToLongBits hashing.
            if (Double.compare(this.latitude, location.latitude) != 0 ||
                    Double.compare(this.longitude, location.longitude) != 0) {
                return false;
            }

        }
        return true;
    }
}
