/*
 * Mutable record of one diagnostic reading for an asset. It holds mobile and ELD time strings,
 * user, asset and account ids, a VIN, two fuel values, bus type, error codes, direction, version,
 * two integer flags, coordinates, a location and an OS version. Every field has a plain getter and
 * setter and no other logic.
 */
package com.solnonia.vtlib.model.impl;

public final class AssetDTCModel extends Model {

    // Mobile time
    private String mobileTime;

    // ELD time
    private String eldTime;

    /**
     * Every value is a boxed type, so a setter can store null, but each starts non-null: ids and
     * most numbers at 0 and text as empty. The two time strings have no initializer and start
     * null.
     */
    private Long userId = 0L;
    private Long assetId = 0L;
    private Long accountId = 0L;
    private String vin = "";
    private Double fuelFirst = 0.0;
    private Double fuelSecond = 0.0;
    private String busType = "";
    private String errCodes = "";
    /**
     * Direction and version start at -1, unlike the other numbers, which start at 0.
     */
    private Integer direction = -1;
    private Integer version = -1;
    /**
     * milOn and gpsLocked are Integers starting at 0, and nothing here limits them to 0 and 1.
     */
    private Integer milOn = 0;
    /**
     * Coordinates default to 0.0 and location to empty text until set.
     */
    private Double longitude = 0.0;
    private Double latitude = 0.0;
    private String location = "";
    private Integer gpsLocked = 0;
    private String osVersion = "";

    /**
     * Getters and setters are final in a final class and do no checks. A setter given null stores
     * null, and unboxing that value later throws NullPointerException.
     */
    public final String getMobileTime() {
        return mobileTime;
    }

    public final void setMobileTime(String mobileTime) {
        this.mobileTime = mobileTime;
    }

    public final String getEldTime() {
        return eldTime;
    }

    public final void setEldTime(String eldTime) {
        this.eldTime = eldTime;
    }

    public final void setUserId(Long userId) {
        this.userId = userId;
    }

    public final Long getUserId() {
        return userId;
    }

    public final void setAssetId(Long assetId) {
        this.assetId = assetId;
    }

    public final Long getAssetId() {
        return assetId;
    }

    public final void setAccountId(Long accountId) {
        this.accountId = accountId;
    }

    public final Long getAccountId() {
        return accountId;
    }

    public final void setVin(String vin) {
        this.vin = vin;
    }

    public final String getVin() {
        return vin;
    }

    public final void setFuelFirst(Double fuelFirst) {
        this.fuelFirst = fuelFirst;
    }

    public final Double getFuelFirst() {
        return fuelFirst;
    }

    public final void setFuelSecond(Double fuelSecond) {
        this.fuelSecond = fuelSecond;
    }

    public final Double getFuelSecond() {
        return fuelSecond;
    }

    public final void setBusType(String busType) {
        this.busType = busType;
    }

    public final String getBusType() {
        return busType;
    }

    public final void setErrCodes(String errCodes) {
        this.errCodes = errCodes;
    }

    public final String getErrCodes() {
        return errCodes;
    }

    public final void setDirection(Integer direction) {
        this.direction = direction;
    }

    public final Integer getDirection() {
        return direction;
    }

    public final void setVersion(Integer version) {
        this.version = version;
    }

    public final Integer getVersion() {
        return version;
    }

    public final void setMilOn(Integer milOn) {
        this.milOn = milOn;
    }

    public final Integer getMilOn() {
        return milOn;
    }

    public final void setLongitude(Double longitude) {
        this.longitude = longitude;
    }

    public final Double getLongitude() {
        return longitude;
    }

    public final void setLatitude(Double latitude) {
        this.latitude = latitude;
    }

    public final Double getLatitude() {
        return latitude;
    }

    public final void setLocation(String location) {
        this.location = location;
    }

    public final String getLocation() {
        return location;
    }

    public final void setGpsLocked(Integer gpsLocked) {
        this.gpsLocked = gpsLocked;
    }

    public final Integer getGpsLocked() {
        return gpsLocked;
    }

    public final void setOsVersion(String osVersion) {
        this.osVersion = osVersion;
    }

    public final String getOsVersion() {
        return osVersion;
    }
}
