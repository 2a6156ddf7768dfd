/*
 * Holds a connection status period for an asset, with begin and end timestamps and a user id, as a
 * plain mutable bean whose setters return void.
 */
package com.solnonia.vtlib.model.impl;

import com.google.gson.annotations.SerializedName;

import org.joda.time.DateTime;

public class DeviceManagerConnectionStatus extends Model {

    private ConnectionStatus connectionStatus;
    /**
     * Boxed, so it can be null when no value is set, unlike userServerId.
     */
    private Long assetId;
    private DateTime endTimestamp;
    private DateTime beginTimestamp;

    /**
     * Written to and read from JSON as userId; it is a primitive, so it reads 0 when the key is
     * absent.
     */
    @SuppressWarnings("FieldCanBeLocal")
    @SerializedName("userId")
    private long userServerId;

    public ConnectionStatus getConnectionStatus() {
        return connectionStatus;
    }

    public void setConnectionStatus(ConnectionStatus connectionStatus) {
        this.connectionStatus = connectionStatus;
    }

    public long getUserServerId() {
        return userServerId;
    }

    public void setUserServerId(long userServerId) {
        this.userServerId = userServerId;
    }

    public Long getAssetId() {
        return assetId;
    }

    public void setAssetId(Long assetId) {
        this.assetId = assetId;
    }

    public DateTime getEndTimestamp() {
        return endTimestamp;
    }

    public void setEndTimestamp(DateTime endTimestamp) {
        this.endTimestamp = endTimestamp;
    }

    public DateTime getBeginTimestamp() {
        return beginTimestamp;
    }

    public void setBeginTimestamp(DateTime beginTimestamp) {
        this.beginTimestamp = beginTimestamp;
    }
}
