/*
 * Represents a job site as a mutable bean with chained setters: address parts, a full address
 * string, name, note, image and a JTS point location, plus a free map of string fields exposed
 * through IFields. The location is set only from a latitude and longitude pair and read back
 * through getLatitude and getLongitude, which return 0.0 until a location is set.
 */
package com.solnonia.vtlib.model.impl;

import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.Point;
import com.solnonia.model.IFields;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class JobSite extends Model implements IFields, Serializable {

    private String street, city, state, postalCode, country, image, name, note;
    private Geometry location;
    private Map<String, String> fields = new HashMap<String, String>();
    private String fullAddress;

    public String getStreet() {
        return street;
    }

    public JobSite setStreet(String street) {
        this.street = street;
        return this;
    }

    public String getCity() {
        return city;
    }

    public JobSite setCity(String city) {
        this.city = city;
        return this;
    }

    public String getState() {
        return state;
    }

    public JobSite setState(String state) {
        this.state = state;
        return this;
    }

    public String getPostalCode() {
        return postalCode;
    }

    public JobSite setPostalCode(String postalCode) {
        this.postalCode = postalCode;
        return this;
    }

    public String getCountry() {
        return country;
    }

    public JobSite setCountry(String country) {
        this.country = country;
        return this;
    }

    @Override
    public IFields setField(String key, String value) {
        return putField(key, value);
    }

    @Override
    public Map<String, String> getFieldMap() {
        // A read-only view of the live map; writes go through putField, setField or setFields.
        return Collections.unmodifiableMap(fields);
    }


    public JobSite setFields(Map<String, String> fields) {
        // Without this check, passing the map this object already holds would clear it and then
        // copy nothing back. A null argument leaves the map empty; any other map replaces all
        // entries as a copy, not a shared reference.
        if (this.fields == fields) {
            return this;
        }
        this.fields.clear();
        if (fields != null) {
            this.fields.putAll(fields);
        }
        return this;
    }

    public JobSite putField(String key, String value) {
        this.fields.put(key, value);
        return this;
    }

    public String getImage() {
        return image;
    }

    public JobSite setImage(String image) {
        this.image = image;
        return this;
    }

    /**
     * Latitude is stored as x and longitude as y; the getters below read them back the same way,
     * and their cast to Point holds because only this method assigns location.
     */
    public JobSite setLocation(double lat, double lng) {
        Coordinate gp = new Coordinate(lat, lng);
        GeometryFactory factory = new GeometryFactory();
        this.location = factory.createPoint(gp);
        return this;
    }

    public double getLongitude() {
        return this.location != null ? ((Point) location).getY() : 0.0;
    }

    public double getLatitude() {
        return this.location != null ? ((Point) location).getX() : 0.0;
    }

    public String getName() {
        return name;
    }

    public JobSite setName(String name) {
        this.name = name;
        return this;
    }

    public String getNote() {
        return note;
    }

    public JobSite setNote(String note) {
        this.note = note;
        return this;
    }

    public String getFullAddress() {
        return fullAddress;
    }

    public JobSite setFullAddress(String fullAddress) {
        this.fullAddress = fullAddress;
        return this;
    }
}
