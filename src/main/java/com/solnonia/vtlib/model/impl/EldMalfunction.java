/*
 * Represents an immutable malfunction record: vehicle asset, user, event type, description, begin
 * and end time and a driver-history UUID, plus the bookkeeping fields inherited from Model.
 * Instances come only from Builder, either fresh or copied from an existing record, and a change
 * is made by copying into a Builder, calling its setters and then build(). The constructor pushes
 * the builder's id, version, server id, change date and rest state into Model through its setters,
 * then copies the rest into this class's final fields.
 */
package com.solnonia.vtlib.model.impl;

import com.google.gson.annotations.SerializedName;
import com.solnonia.model.impl.EventType;
import com.solnonia.model.impl.RestState;

import java.util.UUID;

import org.joda.time.DateTime;

public class EldMalfunction extends Model {

    /**
     * Gson reads and writes this field under the JSON name "assetId".
     */
    @SerializedName("assetId")
    private final long vehicleAssetId;
    private final DateTime beginTimestamp;
    private final String description;
    private final UUID driverHistoryUUID;
    private final EventType eventType;
    private final DateTime endTimestamp;
    /**
     * Gson reads and writes this field under the JSON name "userId".
     */
    @SerializedName("userId")
    private final long userServerId;

    /**
     * A private no-argument constructor built from a default Builder; Gson uses a no-argument
     * constructor when one exists, so a parsed record starts from the Builder defaults before the
     * JSON values are set.
     */
    private EldMalfunction() {
        this(new Builder());
    }

    private EldMalfunction(Builder builder) {
        setLocalId(builder.id);
        setVersionNum(builder.versionNum);
        setServerId(builder.serverId);
        setLastChangedDate(builder.lastChangedDate);
        setRestState(builder.restState);
        
        this.beginTimestamp = builder.beginTimestamp;
        this.description = builder.description;
        this.driverHistoryUUID = builder.driverHistoryUuid;
        this.eventType = builder.eventType;
        this.endTimestamp = builder.endTimestamp;
        this.userServerId = builder.userServerId;
        this.vehicleAssetId = builder.vehicleAssetId;
    }

    public long getVehicleAssetId() {
        return vehicleAssetId;
    }

    public DateTime getBeginTimestamp() {
        return beginTimestamp;
    }

    public String getDescription() {
        return description;
    }

    public UUID getDriverHistoryUuid() {
        return driverHistoryUUID;
    }

    public DateTime getEndTimestamp() {
        return endTimestamp;
    }

    public EventType getEventType() {
        return eventType;
    }

    public long getUserServerId() {
        return userServerId;
    }

    public static class Builder {

        /**
         * Defaults match Model's: version 1, change date at epoch millisecond 0, rest state NONE,
         * and id and server id 0, so a record built without these setters carries the same values
         * as a freshly constructed Model.
         */
        private long versionNum = 1;
        private long id;
        private DateTime lastChangedDate = new DateTime(0);
        private long serverId;
        private RestState restState = RestState.NONE;
        private long vehicleAssetId;
        private DateTime beginTimestamp;
        private String description;
        private UUID driverHistoryUuid;
        private EventType eventType;
        private DateTime endTimestamp;
        private long userServerId;

        public Builder() {
        }

        /**
         * Copies every field of an existing record, including the Model fields, so calling a few
         * setters and then build() yields a changed copy while the original stays as it was.
         */
        public Builder(EldMalfunction eldMalfunction) {
            id = eldMalfunction.getLocalId();
            versionNum = eldMalfunction.getVersionNum();
            serverId = eldMalfunction.getServerId();
            lastChangedDate = eldMalfunction.getLastChangedDate();
            restState = eldMalfunction.getRestStateValue();
            beginTimestamp = eldMalfunction.beginTimestamp;
            description = eldMalfunction.description;
            driverHistoryUuid = eldMalfunction.driverHistoryUUID;
            eventType = eldMalfunction.eventType;
            endTimestamp = eldMalfunction.endTimestamp;
            userServerId = eldMalfunction.userServerId;
            vehicleAssetId = eldMalfunction.vehicleAssetId;
        }

        /**
         * Each call makes a new record from the builder's current state, so one builder can
         * produce several records.
         */
        public EldMalfunction build() {
            return new EldMalfunction(this);
        }

        public Builder setId(long id) {
            this.id = id;
            return this;
        }

        public Builder setVersionNum(long versionNum) {
            this.versionNum = versionNum;
            return this;
        }

        public Builder setServerId(long serverId) {
            this.serverId = serverId;
            return this;
        }

        public Builder setLastChangedDate(DateTime lastChangedDate) {
            this.lastChangedDate = lastChangedDate;
            return this;
        }

        public Builder setRestState(RestState restState) {
            this.restState = restState;
            return this;
        }

        public Builder setBeginTimestamp(DateTime beginTimestamp) {
            this.beginTimestamp = beginTimestamp;
            return this;
        }

        public Builder setDescription(String description) {
            this.description = description;
            return this;
        }

        public Builder setDriverHistoryUuid(UUID driverHistoryUuid) {
            this.driverHistoryUuid = driverHistoryUuid;
            return this;
        }

        public Builder setEventType(EventType eventType) {
            this.eventType = eventType;
            return this;
        }

        public Builder setEndTimestamp(DateTime endTimestamp) {
            this.endTimestamp = endTimestamp;
            return this;
        }

        public Builder setUserServerId(long userServerId) {
            this.userServerId = userServerId;
            return this;
        }

        public Builder setVehicleAssetId(long vehicleAssetId) {
            this.vehicleAssetId = vehicleAssetId;
            return this;
        }
    }
}
