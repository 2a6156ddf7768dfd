/*
 * An immutable address value, filled by Gson from JSON with the keys "address", "state",
 * "country", "exit", "highway", "city" and "zip". Besides getters it provides a default-argument
 * constructor driven by a bit mask, a no-argument constructor that leaves every field null, and
 * value-based equals and hashCode over all seven fields. Any field may be null when its key is
 * missing from the JSON, so callers must check before use.
 */
package com.solnonia.vtlib.poi.place;

import com.google.gson.annotations.SerializedName;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class Address2 {


    @SerializedName(value = "address")
    private final String address;

    @SerializedName(value = "state")
    private final String state;

    @SerializedName(value = "country")
    private final String country;

    @SerializedName(value = "exit")
    private final String exit;

    @SerializedName(value = "highway")
    private final String highway;

    @SerializedName(value = "city")
    private final String city;

    /**
     * The JSON key is "zip", not "zipCode". Renaming this field does not change what Gson reads,
     * but editing the annotation does.
     */
    @SerializedName(value = "zip")
    private final String zipCode;

    /**
     * All seven values are stored as given, and null is accepted for each of them.
     */
    public Address2(String address, String state, String country, String exit, String highway, String city, String zipCode) {
        this.address = address;
        this.state = state;
        this.country = country;
        this.exit = exit;
        this.highway = highway;
        this.city = city;
        this.zipCode = zipCode;
    }

    public final String getAddress() {
        return this.address;
    }

    public final String getState() {
        return this.state;
    }

    public final String getCountry() {
        return this.country;
    }

    public final String getExit() {
        return this.exit;
    }

    public final String getHighway() {
        return this.highway;
    }

    public final String getCity() {
        return this.city;
    }

    public final String getZipCode() {
        return this.zipCode;
    }

    public Address2(String address, String state, String country, String exit, String highway, String city, String zipCode, int mask, DefaultConstructorMarker marker) {
        // Each set bit replaces its argument with null: 1 address, 2 state, 4 country, 8 exit, 16
        // highway, 32 city, 64 zipCode. For example, mask 65 clears address and zipCode and keeps
        // the rest.
        this((mask & 1) != 0 ? null : address, (mask & 2) != 0 ? null : state, (mask & 4) != 0 ? null : country, (mask & 8) != 0 ? null : exit, (mask & 16) != 0 ? null : highway, (mask & 32) != 0 ? null : city, (mask & 64) != 0 ? null : zipCode);
    }

    public Address2() {
        // Mask 127 sets all seven bits, so every field is null.
        this(null, null, null, null, null, null, null, 127, null);
    }

    public String toString() {
        // The printed label is "Address(", not the class name.
        return "Address(address=" + this.address + ", state=" + this.state + ", country=" +
                this.country + ", exit=" + this.exit + ", highway=" + this.highway + ", city=" +
                this.city + ", zipCode=" + this.zipCode + ")";
    }

    /**
     * The fields are folded in declaration order with a multiplier of 31, and a null field counts
     * as 0, so an all-null instance hashes to 0.
     */
    public int hashCode() {
        String address = this.address;
        int zipCodeHash = 0;
        int hashCode = (address != null ? address.hashCode() : 0) * 31;
        String state = this.state;
        int hashCode2 = (hashCode + (state != null ? state.hashCode() : 0)) * 31;
        String country = this.country;
        int hashCode3 = (hashCode2 + (country != null ? country.hashCode() : 0)) * 31;
        String exit = this.exit;
        int hashCode4 = (hashCode3 + (exit != null ? exit.hashCode() : 0)) * 31;
        String highway = this.highway;
        int hashCode5 = (hashCode4 + (highway != null ? highway.hashCode() : 0)) * 31;
        String city = this.city;
        int hashCode6 = (hashCode5 + (city != null ? city.hashCode() : 0)) * 31;
        String zipCode = this.zipCode;
        if (zipCode != null) {
            zipCodeHash = zipCode.hashCode();
        }
        return hashCode6 + zipCodeHash;
    }

    public boolean equals(Object obj) {
        if (this != obj) {
            if (!(obj instanceof Address2)) {
                return false;
            }
            Address2 that = (Address2) obj;
            // All seven fields are compared null-safely, so two instances with the same fields
            // null are equal, which matches hashCode.
            if (!Intrinsics.areEqual(this.address, that.address) ||
                    !Intrinsics.areEqual(this.state, that.state) ||
                    !Intrinsics.areEqual(this.country, that.country) ||
                    !Intrinsics.areEqual(this.exit, that.exit) ||
                    !Intrinsics.areEqual(this.highway, that.highway) ||
                    !Intrinsics.areEqual(this.city, that.city) ||
                    !Intrinsics.areEqual(this.zipCode, that.zipCode)) {
                return false;
            }
        }
        return true;
    }
}
