/*
 * Represents one timestamped record for an asset: account name, asset id, external device id,
 * event time, a JTS geometry for the position and a free map of string fields such as altitude,
 * heading and speed. The GPS constructor fills the position and fields from a raw reading; other
 * code writes the map through putField, putAllFields or IFields.setField and reads it through an
 * unmodifiable view. isGpsInvalid combines a check of the coordinates with an "__invalidGPS" field
 * flag.
 */
package com.solnonia.vtlib.model.impl;

import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.Point;
import com.google.android.gms.maps.model.LatLng;
import com.solnonia.model.IFields;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.joda.time.DateTime;

public class Fact extends Model implements IFields, Serializable {

    private long assetId;
    private String accountName;
    private Geometry position;
    private String externalDeviceId;
    private DateTime eventTime;
    private Map<String, String> fields = new HashMap<String, String>();

    public Fact() {
        super();
    }

    /**
     * Creates a fact from a GPS reading.
     *
     * @param speedMetPS speed in metres per second, stored in km/h
     */
    public Fact(String accountName,
                String deviceId,
                double latitude,
                double longitude,
                double altitudeM,
                float speedMetPS,
                float heading,
                DateTime eventTime) {
        this.accountName = accountName;
        // The device id passed in is not kept here; it goes into the "deviceType" field below.
        this.externalDeviceId = "";
        this.eventTime = eventTime;

        Coordinate point = new Coordinate(latitude, longitude);
        GeometryFactory factory = new GeometryFactory();
        this.position = factory.createPoint(point);

        fields.put("altitude", String.valueOf(altitudeM));
        fields.put("deviceType", deviceId);
        fields.put("heading", String.valueOf(heading));
        // Converts metres per second to km/h: a reading of 10 m/s is stored as "36.0".
        fields.put("speed", String.valueOf(speedMetPS * 3.6));

    }

    public long getAssetId() {
        return assetId;
    }

    public Fact setAssetId(long assetId) {
        this.assetId = assetId;
        return this;
    }

    public String getAccountName() {
        return accountName;
    }

    public Fact setAccountName(String accountName) {
        this.accountName = accountName;
        return this;
    }

    public Geometry getPosition() {
        return position;
    }

    public String getExternalDeviceId() {
        return externalDeviceId;
    }

    public Fact setExternalDeviceId(String externalDeviceId) {
        this.externalDeviceId = externalDeviceId;
        return this;
    }

    public DateTime getEventTime() {
        return eventTime;
    }

    public Fact setEventTime(DateTime eventTime) {
        this.eventTime = eventTime;
        return this;
    }

    @Override
    public IFields setField(String key, String value) {
        return putField(key, value);
    }

    @Override
    public Map<String, String> getFieldMap() {
        // Returns a read-only view, not a copy: later puts show through it, and writes must go
        // through putField, putAllFields or setField.
        return Collections.unmodifiableMap(fields);
    }

    public Fact putAllFields(Map<String, String> fields) {
        this.fields.putAll(fields);
        return this;
    }

    public Fact putField(String key, String value) {
        this.fields.put(key, value);
        return this;
    }

    /**
     * Whether the Fact has invalid location data.
     */
    public boolean isGpsInvalid() {
        // True when isPlaceholderLocation is true or the "__invalidGPS" field is exactly "true";
        // any other text, or no such field, counts as valid.
        return isPlaceholderLocation() ||
                "true".equals(getFieldMap().get("__invalidGPS"));
    }

    /**
     * Whether either coordinate of the location is the placeholder value 0 or 1.
     */
    public boolean isPlaceholderLocation() {
        // When the position is not a Point both coordinates are NaN, and since NaN equals nothing
        // this returns false; for a LatLng of (1, 45) the first latitude check already returns
        // true.
        LatLng latLng = getLatLng();
        return latLng.latitude == 0 || latLng.latitude == 1 || latLng.longitude == 0 || latLng.longitude == 1;
    }

    public LatLng getLatLng() {
        double lat = Double.NaN;
        double lng = Double.NaN;

        // A null or non-point position falls through and yields a LatLng of NaN, NaN; for a point,
        // longitude is taken from x and latitude from y.
        if (getPosition() instanceof Point) {
            Point pos = (Point) getPosition();
            lng = pos.getX();
            lat = pos.getY();
        }

        return new LatLng(lat, lng);
    }

    public Fact setLocation(double lat, double lng) {
        Coordinate gp = new Coordinate(lat, lng);
        GeometryFactory factory = new GeometryFactory();
        position = factory.createPoint(gp);

        return this;
    }
}
