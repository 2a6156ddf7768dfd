/*
 * Carries one location event as a mutable bean: account, user id and name, asset id and VIN, event
 * time, latitude, longitude and a location string, plus speed, direction, accuracy, GPS source,
 * IFTA state, regulation mode, odometer and distanceLastGpsKm in kilometres, a type, a live flag
 * and a note. Most setters return the same instance for chaining, but setSpeed, setType, setIsLive
 * and setDirection return void and so must end a chain.
 */
package com.solnonia.vtlib.model.impl;

import org.joda.time.DateTime;

public class LocationEventDataModel extends Model {

    private static final String TAG = LocationEventDataModel.class.getSimpleName();

    private long accountId;
    private String username;
    private long userId;
    private double latitude;
    private double longitude;
    private String location;
    private String vin;
    private DateTime eventTime;
    /**
     * Kilometre values are stored exactly as given; no unit conversion happens in this class, so
     * callers must pass kilometres.
     */
    private double distanceLastGpsKm;
    private long assetId;
    private String note;
    private String gpsSource;
    private String iftaState;
    private double physicalOdometerKm;
    private String regulationMode;
    private double speed;
    private String type;
    private int isLive;
    /**
     * isLive, direction and accuracy are plain ints with no range checks here; whatever number the
     * caller passes is kept.
     */
    private int direction;
    private int accuracy;

    /**
     * Every chained setter replaces its field and returns this; none validates its argument.
     */
    public LocationEventDataModel setUserId(long userId) {
        this.userId = userId;
        return this;
    }

    public LocationEventDataModel setNote(String note) {
        this.note = note;
        return this;
    }

    public String getNote() {
        return note;
    }

    public long getUserId() {
        return userId;
    }

    public LocationEventDataModel setAccountId(long accountId) {
        this.accountId = accountId;
        return this;
    }

    public long getAccountId() {
        return accountId;
    }

    public LocationEventDataModel setUsername(String username) {
        this.username = username;
        return this;
    }

    public String getUsername() {
        return username;
    }

    public LocationEventDataModel setLatitude(double latitude) {
        this.latitude = latitude;
        return this;
    }

    public double getLatitude() {
        return latitude;
    }

    public LocationEventDataModel setLongitude(double longitude) {
        this.longitude = longitude;
        return this;
    }

    public double getLongitude() {
        return longitude;
    }

    public LocationEventDataModel setLocation(String location) {
        this.location = location;
        return this;
    }

    public String getLocation() {
        return location;
    }

    public LocationEventDataModel setVin(String vin) {
        this.vin = vin;
        return this;
    }

    public String getVin() {
        return vin;
    }

    /**
     * The event time is kept as the given Joda DateTime, zone included; it is not normalized here.
     */
    public LocationEventDataModel setEventTime(DateTime eventTime) {
        this.eventTime = eventTime;
        return this;
    }

    public DateTime getEventTime() {
        return eventTime;
    }

    public LocationEventDataModel setDistanceLastGpsKm(double distanceLastGpsKm) {
        this.distanceLastGpsKm = distanceLastGpsKm;
        return this;
    }

    public double getDistanceLastGpsKm() {
        return distanceLastGpsKm;
    }

    public LocationEventDataModel setAssetId(long assetId) {
        this.assetId = assetId;
        return this;
    }

    public long getAssetId() {
        return assetId;
    }

    public LocationEventDataModel setGpsSource(String gpsSource) {
        this.gpsSource = gpsSource;
        return this;
    }

    public String getGpsSource() {
        return gpsSource;
    }

    public LocationEventDataModel setIftaState(String iftaState) {
        this.iftaState = iftaState;
        return this;
    }

    public String getIftaState() {
        return iftaState;
    }

    public LocationEventDataModel setPhysicalOdometerKm(double physicalOdometerKm) {
        this.physicalOdometerKm = physicalOdometerKm;
        return this;
    }

    public double getPhysicalOdometerKm() {
        return physicalOdometerKm;
    }

    /** The bus's physical odometer; an unknown (null) reading leaves the stored value. */
    public LocationEventDataModel setOdometer(Double odometerKm) {
        // For example, a stored 1200.5 km stays 1200.5 after setOdometer(null) and becomes 1250.0
        // after setOdometer(1250.0); the Double is unboxed only after the null check.
        if (odometerKm != null) physicalOdometerKm = odometerKm;
        return this;
    }

    /** Fix accuracy in metres; not stored in the location event table. */
    public LocationEventDataModel setAccuracy(int accuracy) {
        this.accuracy = accuracy;
        return this;
    }

    public LocationEventDataModel setRegulationMode(String regulationMode) {
        this.regulationMode = regulationMode;
        return this;
    }

    public String getRegulationMode() {
        return regulationMode;
    }

    public double getSpeed() {
        return speed;
    }

    public void setSpeed(double speed) {
        this.speed = speed;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * isLive is an int rather than a boolean; getIsLive returns whatever number was set, with no
     * mapping to true or false.
     */
    public int getIsLive() {
        return isLive;
    }

    public void setIsLive(int isLive) {
        this.isLive = isLive;
    }

    public int getDirection() {
        return direction;
    }

    public void setDirection(int direction) {
        this.direction = direction;
    }
}
