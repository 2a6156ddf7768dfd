package com.solnonia.drivertraq.dvir;

import com.solnonia.vtlib.model.impl.DvirPoint;

import java.util.List;

import org.joda.time.DateTime;

/**
 * Read-only view of one DVIR report, created only through DvirReportBuilder. The fields are final,
 * but the points list is the same object the builder held, not a copy.
 */
public class DvirReport {
    private final DateTime date;
    private final long id;
    private final String driverName;
    private final String vehicleName;
    private final String location;
    private final String remarks;
    private final List<DvirPoint> points;

    public DvirReport(final DvirReportBuilder builder) {
        date = builder.date;
        id = builder.id;
        points = builder.points;
        driverName = builder.driverName;
        vehicleName = builder.vehicleName;
        location = builder.location;
        remarks = builder.remarks;
    }

    public DateTime getDate() {
        return date;
    }

    public long getId() {
        return id;
    }

    public String getDriverName() {
        return driverName;
    }

    public String getVehicleName() {
        return vehicleName;
    }

    public String getLocation() {
        return location;
    }

    public String getRemarks() {
        return remarks;
    }

    public List<DvirPoint> getPoints() {
        return points;
    }

    /**
     * Fields never set stay null, and id stays 0. Each build() makes a new report, and reports
     * built from one builder share its points list.
     */
    static public class DvirReportBuilder {
        private DateTime date;
        private long id;
        private String driverName;
        private String vehicleName;
        private String location;
        private String remarks;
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

        public DvirReportBuilder setDriverName(final String value) {
            driverName = value;
            return this;
        }

        public DvirReportBuilder setVehicleName(final String value) {
            vehicleName = value;
            return this;
        }

        public DvirReportBuilder setLocation(final String value) {
            location = value;
            return this;
        }

        public DvirReportBuilder setRemarks(final String value) {
            remarks = value;
            return this;
        }

        public DvirReport build() {
            return new DvirReport(this);
        }
    }
}
