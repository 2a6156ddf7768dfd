/*
 * Holds one DVIR report in final fields: date, id, equipment name, inspection type, inspector
 * name, status and inspection points. It is created through the nested DvirReportBuilder, whose
 * setters each return the builder for chaining. build passes the builder to the constructor, which
 * copies each field across.
 */
package com.solnonia.drivertraq.dvir;

import com.solnonia.vtlib.model.impl.DvirPoint;

import java.util.List;

import org.joda.time.DateTime;

public class DvirReport {
    private final DateTime date;
    private final long id;
    private final String equipmentName;
    private final String inspectionType;
    private final String inspectorName;
    private final String status;
    private final List<DvirPoint> points;

    public DvirReport(final DvirReportBuilder builder) {
        date = builder.date;
        id = builder.id;
        // The points list is stored by reference, not copied, so later changes to the builder's
        // list show through getPoints.
        points = builder.points;
        equipmentName = builder.equipmentName;
        inspectionType = builder.inspectionType;
        inspectorName = builder.inspectorName;
        status = builder.status;
    }

    public DateTime getDate() {
        return date;
    }

    public long getId() {
        return id;
    }

    public String getEquipmentName() {
        return equipmentName;
    }

    public String getInspectionType() {
        return inspectionType;
    }

    public String getInspectorName() {
        return inspectorName;
    }

    public String getStatus() {
        return status;
    }

    public List<DvirPoint> getPoints() {
        return points;
    }

    /**
     * Fields left unset stay at Java defaults, null for objects and 0 for id, and build does no
     * validation.
     */
    static public class DvirReportBuilder {
        private DateTime date;
        private long id;
        private String equipmentName;
        private String inspectionType;
        private String inspectorName;
        private String status;
        private List<DvirPoint> points;

        public DvirReportBuilder setDate(final DateTime value) {
            date = value;
            return this;
        }

        public DvirReportBuilder setPoints(final List<DvirPoint> value) {
            points = value;
            return this;
        }

        public DvirReportBuilder setId(final long value) {
            id = value;
            return this;
        }

        public DvirReportBuilder setEquipmentName(final String value) {
            equipmentName = value;
            return this;
        }

        public DvirReportBuilder setInspectionType(final String value) {
            inspectionType = value;
            return this;
        }

        public DvirReportBuilder setInspectorName(final String value) {
            inspectorName = value;
            return this;
        }

        public DvirReportBuilder setStatus(final String value) {
            status = value;
            return this;
        }

        /**
         * Can be called more than once; each call makes a new report from the builder's current
         * values, and those reports share one points list.
         */
        public DvirReport build() {
            return new DvirReport(this);
        }
    }
}
