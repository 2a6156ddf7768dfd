/*
 * Mutable record whose fields are filled in through setters and rendered by toString as one
 * newline-terminated line of six pipe-separated fields. Equality and hashing depend only on the
 * version passed to the constructor, so two records with the same version are equal even when
 * every other field differs.
 */
package com.solnonia.vtlib.services.service_logs.model;

import com.google.gson.annotations.SerializedName;

import kotlin.jvm.internal.Intrinsics;

/**
 * One pipe-delimited record. The defaults are an empty driver id, asset server id -1 and record
 * type 4.
 */
public final class LogRecord {
    private final String version;
    private String driverId = "";
    /**
     * Gson reads and writes this field under the JSON key "timestamp", not under its field name.
     */
    @SerializedName("timestamp")
    private long assetServerId = -1;
    private String comment = "";
    private int recordType = 4;
    private String remark = "";

    public LogRecord(String version) {
        this.version = version;
    }

    public final void setDriverId(String driverId) {
        this.driverId = driverId;
    }

    public final void setAssetServerId(long assetServerId) {
        this.assetServerId = assetServerId;
    }

    public final String getComment() {
        return this.comment;
    }

    public final void setComment(String comment) {
        this.comment = comment;
    }

    public final void setRecordType(int recordType) {
        this.recordType = recordType;
    }

    public final int getRecordType() {
        return this.recordType;
    }

    public final void setRemark(String remark) {
        this.remark = remark;
    }


    @Override
    public String toString() {
        // Field values are joined in declaration order; with version "v" and all defaults the
        // result is "v||-1||4|" followed by a newline.
        return version + '|' + driverId + '|' + assetServerId + '|' + comment + '|' + recordType + '|' + remark + "\n";
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof LogRecord)) return false;

        LogRecord that = (LogRecord) obj;
        // Intrinsics.areEqual is a null-safe equals, so two records built with a null version are
        // equal, matching the hash of 0 below.
        return Intrinsics.areEqual(this.version, that.version);
    }

    @Override
    public int hashCode() {
        return version != null ? version.hashCode() : 0;
    }
}
