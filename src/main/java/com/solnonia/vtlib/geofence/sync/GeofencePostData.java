/*
 * Carries one geofence event to upload: user, asset and geofence ids plus event type and date
 * text. GeofenceUploader turns each instance into a JSON object for the POST body, or into a CSV
 * line for the cache file when the upload does not go through. Equality covers all five fields,
 * and two null strings count as equal.
 */
package com.solnonia.vtlib.geofence.sync;

import java.util.Objects;

public final class GeofencePostData {
    private final long userId;
    private final long assetId;
    private final long geofenceId;
    private final String eventType;
    private final String eventDate;

    public final long getUserId() {
        return this.userId;
    }

    public final long getAssetId() {
        return this.assetId;
    }

    public final long getGeofenceId() {
        return this.geofenceId;
    }

    public final String getEventType() {
        return this.eventType;
    }

    public final String getEventDate() {
        return this.eventDate;
    }

    @Override
    public boolean equals(Object obj) {
        if(GeofencePostData.this != obj) {
            if(obj instanceof GeofencePostData) {
                GeofencePostData other = (GeofencePostData)obj;
                if(this.userId == other.userId && this.assetId == other.assetId && this.geofenceId == other.geofenceId && Objects.equals(this.eventType, other.eventType) && Objects.equals(this.eventDate, other.eventDate)) {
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
        // This is an unrolled form of the usual 31-multiplier chain,
        // ((((u*31+a)*31+g)*31+type)*31+date), where each long is folded as high XOR low 32 bits
        // and a null string counts 0. For example, userId 1 with the other ids 0 and both strings
        // null gives 31^4 = 923521.
        long value = this.userId;

        int userHash = (int)(value ^ value >>> 32);
        value = this.assetId;

        int result = (userHash * 31 + (int)(value ^ value >>> 32)) * 31;
        value = this.geofenceId;

        result = (result + (int)(value ^ value >>> 32)) * 31;
        String text = this.eventType;

        int combined = (result + (text != null?text.hashCode():0)) * 31;
        text = this.eventDate;

        return combined + (text != null?text.hashCode():0);
    }

    @Override
    public String toString() {
        return "GeofencePostData(userId=" + this.userId + ", assetId=" + this.assetId + ", geofenceId=" + this.geofenceId + ", eventType=" + this.eventType + ", eventDate=" + this.eventDate + ")";
    }

    public GeofencePostData(long userId, long assetId, long geofenceId, String eventType, String eventDate) {
        this.userId = userId;
        this.assetId = assetId;
        this.geofenceId = geofenceId;
        this.eventType = eventType;
        this.eventDate = eventDate;
    }
}
