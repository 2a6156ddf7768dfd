/*
 * A mutable-field place record with id, address parts, coordinates, rating, title, two category
 * codes and an overnight-parking flag. ParkingManager and PlaceParkingSender send its id, and
 * getFullAddress and getParkingType derive display values from it. The class also has a mask-based
 * default constructor, a no-argument constructor that zeroes everything, and equals, hashCode and
 * toString over all fifteen fields.
 */
package com.solnonia.vtlib.poi.place;

import android.text.TextUtils;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class Place {

    /**
     * The fields carry no serialization annotations, so any JSON binding uses these field names
     * directly.
     */
    private long id;
    private String address;
    private String city;
    private String state;
    private String country;
    private String highway;
    private String exit;
    private double latitude;
    private double longitude;

    public final double getLatitude() {
        return this.latitude;
    }

    public final double getLongitude() {
        return this.longitude;
    }

    private double rating;
    private String zipCode;
    private String title;
    private int tid;
    private int sid;

    public final long getId() {
        return this.id;
    }


    public final double getRating() {
        return this.rating;
    }

    public final String getTitle() {
        return this.title;
    }

    private boolean overNightParking;

    public final PlaceCategory getParkingType() {
        // The category is looked up by the (tid, sid) pair together. Changing either code changes
        // the result.
        return PlaceCategory.lookup.find(this.tid, this.sid);
    }

    /**
     * Only city, state, highway and exit are included, in that order; address, country and zip are
     * left out. For example, city "Reno", state "NV", highway "80" and an empty exit give "Reno,
     * NV, Hwy 80".
     */
    public final String getFullAddress() {
        StringBuilder sb = new StringBuilder();
        if (!TextUtils.isEmpty(this.city)) {
            sb.append(this.city);
            sb.append(", ");
        }
        if (!TextUtils.isEmpty(this.state)) {
            sb.append(this.state);
            sb.append(", ");
        }
        if (!TextUtils.isEmpty(this.highway)) {
            sb.append("Hwy ");
            sb.append(this.highway);
            sb.append(", ");
        }
        if (!TextUtils.isEmpty(this.exit)) {
            sb.append("Exit ");
            sb.append(this.exit);
            sb.append(", ");
        }
        // This strips the last ", ". When every part is empty the builder has length 0, nothing is
        // deleted, and the result is "".
        if (sb.length() >= ", ".length()) {
            sb.delete(sb.length() - ", ".length(), sb.length());
        }
        String sb2 = sb.toString();
        Intrinsics.checkExpressionValueIsNotNull(sb2, "sb.toString()");
        return sb2;
    }

    /**
     * Every value is stored as given. Nothing here checks the coordinates, rating or codes.
     */
    public Place(long id, String address, String city, String state, String country, String highway, String exit, double latitude, double longitude, double rating, String zipCode, String title, int tid, int sid, boolean overNightParking) {
        this.id = id;
        this.address = address;
        this.city = city;
        this.state = state;
        this.country = country;
        this.highway = highway;
        this.exit = exit;
        this.latitude = latitude;
        this.longitude = longitude;
        this.rating = rating;
        this.zipCode = zipCode;
        this.title = title;
        this.tid = tid;
        this.sid = sid;
        this.overNightParking = overNightParking;
    }


    public Place() {
        // 32767 has all fifteen bits set, so every argument is ignored and every field is zero,
        // null or false.
        this(0, null, null, null, null, null, null, 0.0d, 0.0d, 0.0d, null, null, 0, 0, false, 32767, null);

    }

    public String toString() {
        return "Place(id=" + this.id + ", address=" + this.address + ", city=" + this.city +
                ", state=" + this.state + ", country=" + this.country + ", highway=" + this.highway +
                ", exit=" + this.exit + ", latitude=" + this.latitude + ", longitude=" + this.longitude +
                ", rating=" + this.rating + ", zipCode=" + this.zipCode + ", title=" + this.title +
                ", tid=" + this.tid + ", sid=" + this.sid + ", overNightParking=" + this.overNightParking + ")";
    }



    public Place(long id, String address, String city, String state, String country, String highway, String exit, double latitude, double longitude, double rating, String zipCode, String title, int tid, int sid, boolean overNightParking, int mask, DefaultConstructorMarker marker) {
        // The bits follow parameter order: 1 id, 2 address, 4 city, 8 state, 16 country, 32
        // highway, 64 exit, 128 latitude, 256 longitude, 512 rating, 1024 zipCode, 2048 title,
        // 4096 tid, 8192 sid, 16384 overNightParking.
        this((mask & 1) != 0 ? 0 : id, (mask & 2) != 0 ? null : address, (mask & 4) != 0 ? null : city, (mask & 8) != 0 ? null : state, (mask & 16) != 0 ? null : country, (mask & 32) != 0 ? null : highway, (mask & 64) != 0 ? null : exit, (mask & 128) != 0 ? 0.0d : latitude, (mask & 256) != 0 ? 0.0d : longitude, (mask & 512) != 0 ? 0.0d : rating, (mask & 1024) != 0 ? null : zipCode, (mask & 2048) != 0 ? null : title, (mask & 4096) != 0 ? 0 : tid, (mask & 8192) != 0 ? 0 : sid, (mask & 16384) != 0 ? false : overNightParking);
    }

    public boolean equals(Object other) {
        if (this != other) {
            if (!(other instanceof Place)) {
                return false;
            }
            Place place = (Place) other;
            // All fifteen fields must match. The doubles are compared with Double.compare, so NaN
            // equals NaN and 0.0 differs from -0.0, which matches the bit-based hashing below.
            if (this.id != place.id ||
                    !Intrinsics.areEqual(this.address, place.address) ||
                    !Intrinsics.areEqual(this.city, place.city) ||
                    !Intrinsics.areEqual(this.state, place.state) ||
                    !Intrinsics.areEqual(this.country, place.country) ||
                    !Intrinsics.areEqual(this.highway, place.highway) ||
                    !Intrinsics.areEqual(this.exit, place.exit) ||
                    Double.compare(this.latitude, place.latitude) != 0 ||
                    Double.compare(this.longitude, place.longitude) != 0 ||
                    Double.compare(this.rating, place.rating) != 0 ||
                    !Intrinsics.areEqual(this.zipCode, place.zipCode) ||
                    !Intrinsics.areEqual(this.title, place.title) ||
                    this.tid != place.tid ||
                    this.sid != place.sid ||
                    !Intrinsics.areEqual(this.overNightParking, place.overNightParking)) {
                return false;
            }

        }

        return true;
    }


    public int hashCode() {
        // The fields are folded in declaration order with a multiplier of 31. A null string counts
        // as 0, and the flag counts as 1 or 0.
        long id = this.id;
        int idHash = (int) (id ^ (id >>> 32));
        String address = this.address;
        int titleHash = 0;
        int hashCode = (idHash * 31) + (address != null ? address.hashCode() : 0);
        String city = this.city;
        int hashCode2 = ((hashCode * 31) + (city != null ? city.hashCode() : 0)) * 31;

        hashCode2 = (hashCode2 + (this.state != null ? state.hashCode() : 0)) * 31;
        String country = this.country;
        int hashCode3 = ((hashCode2 + (country != null ? country.hashCode() : 0)) * 31) + (this.highway != null ? highway.hashCode() : 0);
        String exit = this.exit;
        hashCode3 = ((hashCode3 * 31) + (exit != null ? exit.hashCode() : 0)) * 31;

        // Each double is hashed by XOR-ing the high and low halves of its raw bit pattern, the
        // same way Location2 hashes its coordinates.
        long latitudeBits = Double.doubleToLongBits(this.latitude);
        long longitudeBits = Double.doubleToLongBits(this.longitude);
        long ratingBits = Double.doubleToLongBits(this.rating);
        int hashCode4 = ((((hashCode3 + (int) (latitudeBits ^ (latitudeBits >>> 32))) * 31)
                + (int) (longitudeBits ^ (longitudeBits >>> 32))) * 31
                + (int) (ratingBits ^ (ratingBits >>> 32))) * 31;
        int hashCode5 = (hashCode4 + (this.zipCode != null ? zipCode.hashCode() : 0)) * 31;
        if (this.title != null) {
            titleHash = title.hashCode();
        }
        int flag = this.overNightParking ? 1 : 0;
        return ((((((hashCode5 + titleHash) * 31) + this.tid) * 31) + this.sid) * 31) + flag;


    }


}
