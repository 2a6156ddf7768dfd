/*
 * Holds one inspection point of a DVIR form area as a mutable bean whose setters return the same
 * instance, so a point can be built in one chained expression and then serialized by Gson. It
 * carries the point's place in its area (area id and index), its type, recorded value and time,
 * severity, repair outcome with order number and comment, a free comment, a custom flag and
 * attached media. RepairedStatus pairs each repair outcome with an Android string resource, so the
 * label is looked up in the app's resources rather than held as fixed text.
 */
package com.solnonia.vtlib.model.impl;

import android.content.Context;

import com.google.gson.annotations.SerializedName;
import com.solnonia.vtlib.AppResources;
import com.solnonia.vtlib.form.model.DvirPointType;
import com.solnonia.vtlib.media.Media;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;

public class DvirPoint extends Model {

    private long dvirAreaId;
    private int index;
    private String name;
    private DvirPointType type;
    private String value;
    private DateTime timestamp;
    private DvirPointSeverity severity;
    /**
     * Gson reads and writes this field under the JSON name "repaired"; it stays null until a
     * repair outcome is set.
     */
    @SerializedName("repaired")
    private RepairedStatus repairedStatus;
    private String repairOrderNumber;
    private String repairComment;
    private String comment;
    /** "true" for a point the driver added to a form area, sent as "custom". */
    private String custom;
    /**
     * Starts as an empty ArrayList so addMedia works on a fresh point; setMedia swaps in the
     * caller's list, after which addMedia writes into that list, so it must then be non-null and
     * modifiable.
     */
    private List<Media> media = new ArrayList<Media>();

    public String getComment() {
        return comment;
    }

    public DvirPoint setComment(String comment) {
        this.comment = comment;
        return this;
    }

    public DvirPoint setCustom(String custom) {
        this.custom = custom;
        return this;
    }

    public long getDvirAreaId() {
        return dvirAreaId;
    }

    public DvirPoint setDvirAreaId(long dvirAreaId) {
        this.dvirAreaId = dvirAreaId;
        return this;
    }

    public int getIndex() {
        return index;
    }

    public DvirPoint setIndex(int index) {
        this.index = index;
        return this;
    }

    public String getName() {
        return name;
    }

    public DvirPoint setName(String name) {
        this.name = name;
        return this;
    }

    public DvirPointType getType() {
        return type;
    }

    public DvirPoint setType(DvirPointType type) {
        this.type = type;
        return this;
    }

    public String getValue() {
        return value;
    }

    public DvirPoint setValue(String value) {
        this.value = value;
        return this;
    }

    public DateTime getTimestamp() {
        return timestamp;
    }

    public DvirPoint setTimestamp(DateTime timestamp) {
        this.timestamp = timestamp;
        return this;
    }

    public DvirPointSeverity getSeverity() {
        return severity;
    }

    public DvirPoint setSeverity(DvirPointSeverity severity) {
        this.severity = severity;
        return this;
    }

    public RepairedStatus getRepairedStatus() {
        return repairedStatus;
    }

    public DvirPoint setRepairedStatus(RepairedStatus repairedStatus) {
        this.repairedStatus = repairedStatus;
        return this;
    }

    public String getRepairOrderNumber() {
        return repairOrderNumber;
    }

    public DvirPoint setRepairOrderNumber(String repairOrderNumber) {
        this.repairOrderNumber = repairOrderNumber;
        return this;
    }

    public String getRepairComment() {
        return repairComment;
    }

    public DvirPoint setRepairComment(String repairComment) {
        this.repairComment = repairComment;
        return this;
    }

    public DvirPoint addMedia(Media media) {
        this.media.add(media);
        return this;
    }

    /**
     * Returns the live list, not a copy, so changes made by the caller change this point.
     */
    public List<Media> getMedia() {
        return media;
    }

    public DvirPoint setMedia(List<Media> media) {
        this.media = media;
        return this;
    }

    /**
     * Each constant keeps the id of its display string; getLabel resolves it against a Context
     * now, while getLabelResource hands the raw id to code that resolves it later.
     */
    public enum RepairedStatus {
        REPAIRS_MADE(AppResources.StringResources.repaired_made),
        REPAIRS_NOT_NEEDED(AppResources.StringResources.repaired_not_needed);

        private int mLabelResource;

        RepairedStatus(int labelResource) {
            mLabelResource = labelResource;
        }

        public int getLabelResource() {
            return mLabelResource;
        }

        public String getLabel(Context context) {
            return context.getString(mLabelResource);
        }
    }
}
