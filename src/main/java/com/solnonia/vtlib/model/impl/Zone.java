/*
 * Model of a geographic zone with a title, description and a JTS geometry for its shape. A center
 * point with a radius and distance units can also describe it. Units default to meters until
 * setUnits is called, and the field map and tag collection start as empty containers rather than
 * null.
 */
package com.solnonia.vtlib.model.impl;

import org.locationtech.jts.geom.Geometry;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public class Zone extends Model {

    public enum Units {
        feet,
        kilometers,
        miles,
        meters,
    }

    private String title;
    private String description;
    private Geometry shape;
    private Geometry center;
    private Double radius;
    /**
     * Radius is stored without conversion, so it must be read together with these units.
     */
    private Units units = Units.meters;
    private Map<String, String> fields = new HashMap<String, String>();
    private Collection<ZoneTag> zoneTags = new HashSet<ZoneTag>();

    public String getTitle() {
        return title;
    }

    public Zone setTitle(String title) {
        this.title = title;
        return this;
    }

    public Zone setDescription(String description) {
        this.description = description;
        return this;
    }

    public Geometry getShape() {
        return shape;
    }

    public Zone setShape(Geometry shape) {
        this.shape = shape;
        return this;
    }

    public Geometry getCenter() {
        return center;
    }

    public void setCenter(Geometry center) {
        this.center = center;
    }

    public Double getRadius() {
        return radius;
    }

    public void setRadius(Double radius) {
        this.radius = radius;
    }

    public Units getUnits() {
        return units;
    }

    public void setUnits(Units units) {
        this.units = units;
    }

}
