/*
 * Holds one geofence as received from the server: account and creator ids, its own id, descriptive
 * strings and the ordered vertex list. Only id and pointList have getters. The other fields take
 * part only in equals, hashCode and toString, which all cover the same nine fields, so equal
 * objects hash alike.
 */
package com.solnonia.vtlib.geofence.sync;

import com.google.gson.annotations.SerializedName;

import java.util.List;
import java.util.Objects;

public final class GeofenceGetData {
    @SerializedName("accountId")
    private final long accountId;
    @SerializedName("category")
    private final String category;
    @SerializedName("createDate")
    private final String createDate;
    @SerializedName("createUser")
    private final long createUser;
    @SerializedName("id")
    private final long id;
    @SerializedName("location")
    private final String location;
    @SerializedName("name")
    private final String name;
    /**
     * Vertices keep the order of the JSON array. List equality is order-sensitive, so the same
     * points in another order make two geofences unequal.
     */
    @SerializedName("pointList")
    private final List<GeofencePoint> pointList;
    @SerializedName("status")
    private final String status;

    public final long getId() {
        return this.id;
    }

    public final List<GeofencePoint> getPointList() {
        return this.pointList;
    }

    @Override
    public boolean equals(Object obj) {
        if(GeofenceGetData.this != obj) {
            if(obj instanceof GeofenceGetData) {
                GeofenceGetData other = (GeofenceGetData)obj;
                // Objects.equals treats two null strings as equal, while the ids are compared as
                // primitives.
                if(this.accountId == other.accountId && Objects.equals(this.category, other.category) && Objects.equals(this.createDate, other.createDate) && this.createUser == other.createUser && this.id == other.id && Objects.equals(this.location, other.location) && Objects.equals(this.name, other.name) && Objects.equals(this.pointList, other.pointList) && Objects.equals(this.status, other.status)) {
                    return true;
                }
            }

            return false;
        } else {
            return true;
        }
    }

    @Override
    public int hashCode() {
        // Each long folds its high and low 32 bits by XOR, as Long.hashCode does, so accountId
        // 2^32 + 5 gives 1 ^ 5 = 4. Each later field first multiplies the running value by 31, and
        // a null field adds 0.
        int result = (int)(this.accountId ^ this.accountId >>> 32);
        result = result * 31 + (this.category != null?this.category.hashCode():0);
        result = result * 31 + (this.createDate != null?this.createDate.hashCode():0);
        result = result * 31 + (int)(this.createUser ^ this.createUser >>> 32);
        result = result * 31 + (int)(this.id ^ this.id >>> 32);
        result = result * 31 + (this.location != null?this.location.hashCode():0);
        result = result * 31 + (this.name != null?this.name.hashCode():0);
        result = result * 31 + (this.pointList != null?this.pointList.hashCode():0);
        return result * 31 + (this.status != null?this.status.hashCode():0);
    }

    @Override
    public String toString() {
        return "GeofenceGetData(accountId=" + this.accountId + ", category=" + this.category + ", createDate=" + this.createDate + ", createUser=" + this.createUser + ", id=" + this.id + ", location=" + this.location + ", name=" + this.name + ", pointList=" + this.pointList + ", status=" + this.status + ")";
    }

    /**
     * The list reference is stored as given, not copied here.
     */
    public GeofenceGetData( long accountId,  String category,  String createDate, long createUser, long id,  String location,  String name, List<GeofencePoint> pointList, String status) {
        this.accountId = accountId;
        this.category = category;
        this.createDate = createDate;
        this.createUser = createUser;
        this.id = id;
        this.location = location;
        this.name = name;
        this.pointList = pointList;
        this.status = status;
    }
}
