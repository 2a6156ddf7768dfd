/*
 * One vertex of a geofence polygon, held as a latitude/longitude pair. equals uses Double.compare,
 * so NaN equals NaN and 0.0 differs from -0.0. This matches hashCode, which works on the raw bits
 * from doubleToLongBits, so equal points hash alike.
 */
package com.solnonia.vtlib.geofence.sync;

import com.google.gson.annotations.SerializedName;

public final class GeofencePoint {
    @SerializedName("lat")
    private final double lat;
    @SerializedName("lng")
    private final double lng;

    public final double getLat() {
        return this.lat;
    }

    public final double getLng() {
        return this.lng;
    }

    @Override
    public boolean equals( Object obj) {
        if(this != obj) {
            if(obj instanceof GeofencePoint) {
                GeofencePoint other = (GeofencePoint)obj;
                if(Double.compare(this.lat, other.lat) == 0 && Double.compare(this.lng, other.lng) == 0) {
                    return true;
                }
            }

            return false;
        } else {
            return true;
        }
    }

    @Override
    public int hashCode() {
        long bits = Double.doubleToLongBits(this.lat);
        int latHash = (int)(bits ^ bits >>> 32);
        bits = Double.doubleToLongBits(this.lng);
        // The hash is the folded lat bits times 31 plus the folded lng bits, so swapping lat and
        // lng generally changes it.
        return latHash * 31 + (int)(bits ^ bits >>> 32);
    }

    @Override
    public String toString() {
        return "PointList(lat=" + this.lat + ", lng=" + this.lng + ")";
    }

    public GeofencePoint(double lat, double lng) {
        this.lat = lat;
        this.lng = lng;
    }
}
