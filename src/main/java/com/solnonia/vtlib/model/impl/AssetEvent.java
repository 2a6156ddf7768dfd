/*
 * Holds one asset event record (asset, fact, zone and timing fields) behind chained setters that
 * return this, with its position kept as a JTS Geometry. getLatLng turns that geometry into a
 * Google Maps LatLng, and setLatLng replaces it with a new point; the other accessors only read or
 * write their own field.
 */
package com.solnonia.vtlib.model.impl;

import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.Point;
import com.google.android.gms.maps.model.LatLng;

import java.io.Serializable;

import org.joda.time.DateTime;

@SuppressWarnings("unused")
@Deprecated
public class AssetEvent extends Model implements Serializable
{
    private long assetId;
    private String assetName;
    private long factId;
    private String type;
    private DateTime date;
    private String name;
    private long deviceId;
    private long zoneId;
    private String zoneName;
    private String zoneDir;
    /**
     * Only setLatLng writes this field, so it stays null until then; getLatLng treats null like
     * any geometry that is not a Point.
     */
    private Geometry position;

    public long getAssetId() {
        return assetId;
    }

    public AssetEvent setAssetId(long assetId) {
        this.assetId = assetId;
        return this;
    }

    public String getAssetName() {
        return assetName;
    }

    public AssetEvent setAssetName(String assetName) {
        this.assetName = assetName;
        return this;
    }

    public DateTime getDate() {
        return date;
    }

    public AssetEvent setDate(DateTime date) {
        this.date = date;
        return this;
    }

    public long getFactId() {
        return factId;
    }

    public AssetEvent setFactId(long factId) {
        this.factId = factId;
        return this;
    }

    public String getName() {
        return name;
    }

    public AssetEvent setName(String name) {
        this.name = name;
        return this;
    }

    public Geometry getPosition() {
        return position;
    }

    public String getType() {
        return type;
    }

    public AssetEvent setType(String type) {
        this.type = type;
        return this;
    }

    public long getZoneId() {
        return zoneId;
    }

    public AssetEvent setZoneId(long zoneId) {
        this.zoneId = zoneId;
        return this;
    }

    public String getZoneName() {
        return zoneName;
    }

    public AssetEvent setZoneName(String zoneName) {
        this.zoneName = zoneName;
        return this;
    }

    public String getZoneDir() {
        return zoneDir;
    }

    public AssetEvent setZoneDir(String zoneDir) {
        this.zoneDir = zoneDir;
        return this;
    }

    public LatLng getLatLng(){
        // Both start as NaN so that a null position, or a geometry other than a Point, still
        // yields a LatLng with NaN coordinates instead of throwing.
        double lng = Double.NaN;
        double lat = Double.NaN;

        if(getPosition() instanceof Point){
            Point point = ((Point)getPosition());
            // The value from getX() goes to longitude and getY() to latitude.
            lng = point.getX();
            lat = point.getY();
        }


        return new LatLng(lat, lng);
    }

    /**
     * Always replaces position with a new value built by GeometryFactory; there is no setter that takes a Geometry
     * directly. Returns this so calls can be chained.
     */
    public AssetEvent setLatLng(double latitude, double longitude) {
        Coordinate coordinate = new Coordinate(latitude, longitude);
        // A fresh factory builds the point on each call and only the field reference is swapped,
        // so a Geometry already handed out by getPosition keeps its old coordinates.
        GeometryFactory factory = new GeometryFactory();

        position = factory.createPoint(coordinate);
        return this;
    }
}
