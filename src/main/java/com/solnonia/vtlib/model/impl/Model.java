/*
 * Base class holding the identity and bookkeeping fields shared by the models: a local id, version
 * number, server id, last change time and rest state, reached through IModel getters and setters.
 * When Gson is set to honor @Expose, only serverId is written, under the JSON name "id",
 * lastChangedDate is read but not written, and the other three are skipped both ways. Equality and
 * hashing use these five fields only, so subclass fields never affect them.
 */
package com.solnonia.vtlib.model.impl;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.solnonia.model.IModel;
import com.solnonia.model.impl.RestState;

import java.io.Serializable;

import org.joda.time.DateTime;

public class Model implements IModel, Serializable {

    @Expose(deserialize = false, serialize = false)
    private long id = 0;
    @Expose(deserialize = false, serialize = false)
    private long versionNum = 1;
    @Expose
    @SerializedName("id")
    private long serverId = 0;
    @Expose(serialize = false)
    private DateTime lastChangedDate = new DateTime(0);
    @Expose(deserialize = false, serialize = false)
    private RestState restState = RestState.NONE;

    public Model() {
        super();
    }

    public Model(long id) {
        this.id = id;
    }

    @Override
    public long getLocalId() {
        return this.id;
    }

    @Override
    public void setLocalId(long id) {
        this.id = id;
    }

    @Override
    public DateTime getLastChangedDate() {
        return this.lastChangedDate;
    }

    @Override
    public void setLastChangedDate(DateTime lastChangedDate) {
        this.lastChangedDate = lastChangedDate;
    }

    @Override
    public long getServerId() {
        return this.serverId;
    }

    @Override
    public void setServerId(long serverId) {
        this.serverId = serverId;
    }

    @Override
    public RestState getRestStateValue() {
        return this.restState;
    }

    @Override
    public void setRestState(RestState restState) {
        this.restState = restState;
    }

    @Override
    public long getVersionNum() {
        return this.versionNum;
    }

    @Override
    public void setVersionNum(long versionNum) {
        this.versionNum = versionNum;
    }

    /**
     * This is a custom equals that does the following:
     * - Checks if obj is an instance of Model
     * - Returns true if obj == this
     * - Checks if the id, versionNum, serverId, restState and lastChangedDate are all equal
     *
     * @param obj
     * @return true if obj equals this Model, false otherwise
     */
    @Override
    public boolean equals(Object obj) {

        boolean equal = false;

        if (!(obj instanceof Model)) {
            equal = false;
        } else if (obj == this) {
            equal = true;
        } else {
            // The other object's values are read through its getters; lastChangedDate is compared
            // with Joda's equals, which also checks chronology and zone, while hashCode uses only
            // its millis, so equal objects still share a hash.
            IModel model = (IModel) obj;
            equal = new org.apache.commons.lang3.builder.EqualsBuilder()
                    .append(this.id, model.getLocalId())
                    .append(this.versionNum, model.getVersionNum())
                    .append(this.serverId, model.getServerId())
                    .append(this.restState, model.getRestStateValue())
                    .append(this.lastChangedDate, model.getLastChangedDate())
                    .isEquals();
        }

        return equal;
    }

    /**
     * Hash built from id, versionNum, serverId, restState and lastChangedDate.
     *
     * @return an int reflecting this hash algorithm
     */
    @Override
    public int hashCode() {
        // 17 and 31 are the builder's starting value and multiplier; the fields are appended in
        // the same order as in equals.
        return new org.apache.commons.lang3.builder.HashCodeBuilder(17, 31)
                .append(this.id)
                .append(this.versionNum)
                .append(this.serverId)
                .append(this.restState)
                .append(this.lastChangedDate.getMillis())
                .build();
    }

    @Override
    public boolean isEqualTo(Object other) {
        return true;
    }
}
