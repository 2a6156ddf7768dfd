/*
 * One named, indexed area of an inspection form, holding its checklist points and a count of how
 * many are done. The count is not derived from the points; the caller keeps it through
 * setCompletedPointsCount, and isAllPointsCompleted compares it with the point count.
 */
package com.solnonia.vtlib.model.impl;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class DvirArea extends Model {

    private long dvirFormId;
    private int index;
    private String name;
    /**
     * Gson writes and reads this list under the JSON key "points".
     */
    @SerializedName(value = "points")
    private List<DvirPoint> dvirPoints;
    /**
     * Left out of JSON only when Gson honours Expose annotations; it is otherwise serialized like
     * any field.
     */
    @Expose(deserialize = false, serialize = false)
    private int completedPointsCount;

    public DvirArea() {
        dvirPoints = new ArrayList<DvirPoint>();
        completedPointsCount = 0;
    }

    public long getDvirFormId() {
        return dvirFormId;
    }

    public DvirArea setDvirFormId(long dvirFormId) {
        this.dvirFormId = dvirFormId;
        return this;
    }

    public int getIndex() {
        return index;
    }

    public DvirArea setIndex(int index) {
        this.index = index;
        return this;
    }

    public String getName() {
        return name;
    }

    public DvirArea setName(String name) {
        this.name = name;
        return this;
    }

    /**
     * Appends every given point to the current list; a null argument throws NullPointerException
     * from addAll.
     */
    public DvirArea addDvirPoints(List<DvirPoint> dp) {
        dvirPoints.addAll(dp);
        return this;
    }

    public List<DvirPoint> getDvirPoints() {
        return dvirPoints;
    }

    public DvirArea setDvirPoints(List<DvirPoint> dvirPoints) {
        this.dvirPoints = dvirPoints;
        return this;
    }

    public DvirArea setCompletedPointsCount(int count) {
        completedPointsCount = count;
        return this;
    }

    public int getCompletedPointsCount() {
        return completedPointsCount;
    }

    /**
     * True only on an exact match: 5 points with a count of 5 gives true, a count of 3 gives
     * false, and an empty list with count 0 gives true. Adding points later does not update the
     * count.
     */
    public boolean isAllPointsCompleted() {
        return dvirPoints.size() == completedPointsCount;
    }
}
