/*
 * Read-only record of a past inspection form: areas, equipment, inspection and inspector types,
 * start time, status and user. It has only getters and an empty constructor. An instance created
 * with that constructor therefore returns null for its objects and 0 for both ids.
 */
package com.solnonia.vtlib.model.impl;

import com.solnonia.vtlib.form.model.DvirStatus;
import com.solnonia.vtlib.form.model.InspectionType;
import com.solnonia.vtlib.form.model.InspectorType;

import java.util.List;

import org.joda.time.DateTime;

public class DvirFormHistory extends Model {

    private List<DvirArea> areas;
    private long equipmentId;
    private InspectionType inspectionType;
    private InspectorType inspectorType;
    private DateTime startTime;
    private DvirStatus status;
    private long userId;

    public DvirFormHistory() {
    }

    public InspectionType getInspectionType() {
        return inspectionType;
    }

    public InspectorType getInspectorType() {
        return inspectorType;
    }

    public long getUserId() {
        return userId;
    }

    public DateTime getStartTime() {
        return startTime;
    }

    public long getEquipmentId() {
        return equipmentId;
    }

    public List<DvirArea> getAreas() {
        return areas;
    }

    public DvirStatus getStatus() {
        return status;
    }
}
