/*
 * Holds one snapshot of driver, vehicle and position data and turns it into a single
 * pipe-delimited line. Instances are made through the nested LogRecordBuilder, which collects
 * values through chained with-calls and passes itself to the constructor, where each field is
 * copied through its setter. The line that toString produces is what LogFileWriter.saveLogRecord
 * appends to disk.
 */
package com.solnonia.vtlib.services.service_logs;

import org.joda.time.DateTime;

public class LogRecord {

    private long driverId;
    private String assetName;
    private String location;
    private double odometer;
    private double engineHours;
    private DateTime timestamp;
    private String zone;
    private String eventType;
    private String note;
    private double speed;
    private double altitude;
    private int recordType;


    /**
     * Copies all twelve builder fields; any the caller never set keep Java defaults, 0 for numbers
     * and null for the strings and the timestamp.
     */
    public LogRecord(LogRecordBuilder builder) {
        this.setDriverId(builder.driverId);
        this.setAssetName(builder.assetName);
        this.setLocation(builder.location);
        this.setOdometer(builder.odometer);
        this.setEngineHours(builder.engineHours);
        this.setTimestamp(builder.timestamp);
        this.setZone(builder.zone);
        this.setEventType(builder.eventType);
        this.setNote(builder.note);
        this.setSpeed(builder.speed);
        this.setAltitude(builder.altitude);
        this.setRecordType(builder.recordType);
    }

    public void setDriverId(long driverId) {
        this.driverId = driverId;
    }

    public void setAssetName(String assetName) {
        this.assetName = assetName;
    }

    public String getLocation() {
        return this.location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public double getOdometer() {
        return this.odometer;
    }

    public void setOdometer(double odometer) {
        this.odometer = odometer;
    }

    public void setEngineHours(double engineHours) {
        this.engineHours = engineHours;
    }

    public void setTimestamp(DateTime timestamp) {
        this.timestamp = timestamp;
    }

    public String getZone() {
        return this.zone;
    }

    public void setZone(String zone) {
        this.zone = zone;
    }

    public void setEventType(String eventType) {
        this.eventType = eventType;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public void setSpeed(double speed) {
        this.speed = speed;
    }

    public void setAltitude(double altitude) {
        this.altitude = altitude;
    }

    public void setRecordType(int recordType) {
        this.recordType = recordType;
    }

    /**
     * Writes the twelve fields in declaration order, separated by "|", and ends with a newline so
     * appended records stay one per line. Null fields print as the text null and doubles keep a
     * decimal point: driverId 7, odometer 1200 and no note give a line that starts "7|", with
     * "|1200.0|" in the odometer slot and "|null|" in the note slot. Joda prints the timestamp in
     * ISO 8601 form.
     */
    @Override
    public String toString() {
        return driverId + "|" + assetName + "|" + location + "|" + odometer + "|" + engineHours
                + "|" + timestamp + "|" + zone + "|" + eventType + "|" + note + "|" + speed + "|"
                + altitude + "|" + recordType + "\n";
    }

    /**
     * Mutable builder whose with-methods each set one field and return the same builder, so calls
     * chain in any order; a field set twice keeps the last value.
     */
    public static class LogRecordBuilder {
        private long driverId;
        private String assetName;
        private String location;
        private double odometer;
        private double engineHours;
        private DateTime timestamp;
        private String zone;
        private String eventType;
        private String note;
        private double speed;
        private double altitude;
        private int recordType;

        public LogRecordBuilder withDriverId(long driverId) {
            this.driverId = driverId;
            return this;
        }

        public LogRecordBuilder withAssetName(String assetName) {
            this.assetName = assetName;
            return this;
        }

        public LogRecordBuilder withLocation(String location) {
            this.location = location;
            return this;
        }

        public LogRecordBuilder withOdometer(double odometer) {
            this.odometer = odometer;
            return this;
        }

        public LogRecordBuilder withEngineHours(double engineHours) {
            this.engineHours = engineHours;
            return this;
        }

        public LogRecordBuilder withTimestamp(DateTime timestamp) {
            this.timestamp = timestamp;
            return this;
        }

        public LogRecordBuilder withZone(String zone) {
            this.zone = zone;
            return this;
        }

        public LogRecordBuilder withEventType(String eventType) {
            this.eventType = eventType;
            return this;
        }

        public LogRecordBuilder withNote(String note) {
            this.note = note;
            return this;
        }

        public LogRecordBuilder withSpeed(double speed) {
            this.speed = speed;
            return this;
        }

        public LogRecordBuilder withAltitude(double altitude) {
            this.altitude = altitude;
            return this;
        }

        public LogRecordBuilder withRecordType(int recordType) {
            this.recordType = recordType;
            return this;
        }

        /**
         * Each call creates a new LogRecord from the builder's current values, so one builder can
         * produce several records.
         */
        public LogRecord build() {
            return new LogRecord(this);
        }
    }
}
