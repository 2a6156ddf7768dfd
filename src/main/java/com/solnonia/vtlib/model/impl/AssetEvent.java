package com.solnonia.vtlib.model.impl;

import com.g.a.b.a_2;
import com.g.a.b.i_2;
import com.g.a.b.m;
import com.g.a.b.w;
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
    private i_2 position;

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

    public i_2 getPosition() {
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

    /**
     * Only a w position yields coordinates; with a null or any other position both values stay NaN
     * and a LatLng is still returned.
     */
    public LatLng getLatLng(){
        double lng = Double.NaN;
        double lat = Double.NaN;

        if(getPosition() instanceof w){
            w point = ((w)getPosition());
            // The value from t() goes to longitude and u() to latitude.
            lng = point.t();
            lat = point.u();
        }


        return new LatLng(lat, lng);
    }

    /**
     * Always replaces position with a new value built by m; there is no setter that takes an i_2
     * directly. Returns this so calls can be chained.
     */
    public AssetEvent setLatLng(double latitude, double longitude) {
        a_2 coordinate = new a_2(latitude, longitude);
        m factory = new m();

        position = factory.a(coordinate);
        return this;
    }
}
