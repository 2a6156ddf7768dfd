/*
 * Carries one asset status snapshot (position, engine hours, odometer and event time) for Gson,
 * with two fields renamed on the wire and chained setters that return this.
 */
package com.solnonia.vtlib.model.impl;

import com.google.gson.annotations.SerializedName;

import org.joda.time.DateTime;
import org.joda.time.Duration;

@SuppressWarnings("unused")
public class AssetStatus extends Model {

    /**
     * Read and written under the JSON key assetId; being a Long, it stays null when the key is
     * absent.
     */
    @SerializedName("assetId")
    private Long vehicleAssetId;

    /**
     * Serialized under the key userId; as a primitive it reads 0 when unset.
     */
    @SerializedName("userId")
    private long userServerId;

    /**
     * Boxed so it stays null until setLatitude is called; the setter takes a primitive, so it
     * cannot put null back.
     */
    @SuppressWarnings("FieldCanBeLocal")
    private Double latitude;

    @SuppressWarnings("FieldCanBeLocal")
    private Double longitude;

    /**
     * Starts as a zero-length Duration rather than null, unlike the odometer, which stays null
     * until set.
     */
    private Duration totalEngineHours = new Duration(0L);
    private Double totalOdometerKm;
    private DateTime eventTime;

    public DateTime getEventTime() {
        return eventTime;
    }

    public AssetStatus setEventTime(DateTime eventTime) {
        this.eventTime = eventTime;
        return this;
    }

    public Double getLatitude() {
        return latitude;
    }

    public AssetStatus setLatitude(double latitude) {
        this.latitude = latitude;
        return this;
    }

    public Double getLongitude() {
        return longitude;
    }

    public AssetStatus setLongitude(double longitude) {
        this.longitude = longitude;
        return this;
    }

    public Duration getTotalEngineHours() {
        return totalEngineHours;
    }

    public AssetStatus setTotalEngineHours(Duration totalEngineHours) {
        this.totalEngineHours = totalEngineHours;
        return this;
    }

    public Double getTotalOdometerKm() {
        return totalOdometerKm;
    }

    public AssetStatus setTotalOdometerKm(double totalOdometerKm) {
        this.totalOdometerKm = totalOdometerKm;
        return this;
    }

    public long getUserServerId() {
        return userServerId;
    }

    public AssetStatus setUserServerId(long userServerId) {
        this.userServerId = userServerId;
        return this;
    }

    public Long getVehicleAssetId() {
        return vehicleAssetId;
    }

    public AssetStatus setVehicleAssetId(Long vehicleAssetId) {
        this.vehicleAssetId = vehicleAssetId;
        return this;
    }
}
