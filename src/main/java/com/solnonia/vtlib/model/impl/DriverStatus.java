/*
 * Immutable snapshot of a driver's current status, meant for JSON transfer. It holds position and
 * speed, power state, remaining break, cycle, drive and shift time, the next violation and
 * gain-time details, and the device software versions. Values are collected in the nested Builder
 * and copied into final fields by the private constructor, so build() is the only way to create
 * one. Changing the Builder afterwards does not alter an instance already built. Gson annotations
 * rename the two server-id fields in JSON.
 */
package com.solnonia.vtlib.model.impl;

import com.google.gson.annotations.SerializedName;
import com.solnonia.model.impl.EventType;
import com.solnonia.model.impl.GpsSource;

import org.joda.time.DateTime;
import org.joda.time.Duration;

public class DriverStatus extends Model {
    /**
     * Gson writes and reads this under the JSON key "accountId".
     */
    @SerializedName(value="accountId")
    private final long accountServerId;
    /**
     * Boxed so it can be null, unlike the primitive account and user ids, which default to 0 when
     * the Builder never sets them.
     */
    private final Long assetId;
    /**
     * The four available durations are stored exactly as given; nothing here checks their sign or
     * how they relate to one another.
     */
    private final Duration availableBreak;
    private final Duration availableCycle;
    private final Duration availableDrive;
    private final Duration availableShift;
    private final DateTime eventTime;
    private final EventType eventType;
    /**
     * The three gain-time values (an amount, an instant and a string) are independent fields; no
     * rule links them, so any may be set without the others.
     */
    private final Duration gainTimeHowMuch;
    private final DateTime gainTimeWhen;
    private final String gainTimeWhich;
    private final double latitude;
    private final double longitude;
    private final String location;
    private final String mobileOSVersion;
    /**
     * Carried as plain text with its own timestamp, not as an IDriverViolation object.
     */
    private final String nextViolation;
    private final DateTime nextViolationTimestamp;
    private final String softwareVersion;
    private final double speedKm;
    /**
     * Gson writes and reads this under the JSON key "userId".
     */
    @SerializedName(value="userId")
    private final long userServerId;
    private final boolean vehiclePowerOn;
    private final GpsSource gpsSource;

    /**
     * Copies every Builder field one to one. Joda DateTime and Duration references are shared,
     * which works because those types are immutable.
     */
    private DriverStatus(Builder builder) {
        this.accountServerId = builder.accountServerId;
        this.assetId = builder.assetId;
        this.availableBreak = builder.availableBreak;
        this.availableCycle = builder.availableCycle;
        this.availableDrive = builder.availableDrive;
        this.availableShift = builder.availableShift;
        this.eventTime = builder.eventTime;
        this.eventType = builder.eventType;
        this.gainTimeHowMuch = builder.gainTimeHowMuch;
        this.gainTimeWhen = builder.gainTimeWhen;
        this.gainTimeWhich = builder.gainTimeWhich;
        this.latitude = builder.latitude;
        this.longitude = builder.longitude;
        this.location = builder.location;
        this.mobileOSVersion = builder.mobileOSVersion;
        this.nextViolation = builder.nextViolation;
        this.nextViolationTimestamp = builder.nextViolationTimestamp;
        this.softwareVersion = builder.softwareVersion;
        this.speedKm = builder.speedKm;
        this.userServerId = builder.userServerId;
        this.vehiclePowerOn = builder.vehiclePowerOn;
        this.gpsSource = builder.gpsSource;
    }

    /**
     * Each setter returns the same builder for chaining. Fields never set keep Java defaults (0,
     * 0.0, false, null) and are copied as such. One builder can be reused: each build() makes a
     * new DriverStatus from the values it holds at that moment.
     */
    public static class Builder {
        private long accountServerId;
        private Long assetId;
        private Duration availableBreak;
        private Duration availableCycle;
        private Duration availableDrive;
        private Duration availableShift;
        private DateTime eventTime;
        private EventType eventType;
        private Duration gainTimeHowMuch;
        private DateTime gainTimeWhen;
        private String gainTimeWhich;
        private double latitude;
        private double longitude;
        private String location;
        private String mobileOSVersion;
        private String nextViolation;
        private DateTime nextViolationTimestamp;
        private String softwareVersion;
        private double speedKm;
        private long userServerId;
        private boolean vehiclePowerOn;
        private GpsSource gpsSource;

        public Builder accountServerId(long accountServerId) {
            this.accountServerId = accountServerId;
            return this;
        }

        public Builder assetId(Long assetId) {
            this.assetId = assetId;
            return this;
        }

        public Builder availableBreak(Duration availableBreak) {
            this.availableBreak = availableBreak;
            return this;
        }

        public Builder availableCycle(Duration availableCycle) {
            this.availableCycle = availableCycle;
            return this;
        }

        public Builder availableDrive(Duration availableDrive) {
            this.availableDrive = availableDrive;
            return this;
        }

        public Builder availableShift(Duration availableShift) {
            this.availableShift = availableShift;
            return this;
        }

        public Builder eventTime(DateTime eventTime) {
            this.eventTime = eventTime;
            return this;
        }

        public Builder eventType(EventType eventType) {
            this.eventType = eventType;
            return this;
        }

        public Builder gainTimeHowMuch(Duration gainTimeHowMuch) {
            this.gainTimeHowMuch = gainTimeHowMuch;
            return this;
        }

        public Builder gainTimeWhen(DateTime gainTimeWhen) {
            this.gainTimeWhen = gainTimeWhen;
            return this;
        }

        public Builder gainTimeWhich(String gainTimeWhich) {
            this.gainTimeWhich = gainTimeWhich;
            return this;
        }

        public Builder latitude(double latitude) {
            this.latitude = latitude;
            return this;
        }

        public Builder longitude(double longitude) {
            this.longitude = longitude;
            return this;
        }

        public Builder location(String location) {
            this.location = location;
            return this;
        }

        public Builder mobileOSVersion(String mobileOSVersion) {
            this.mobileOSVersion = mobileOSVersion;
            return this;
        }

        public Builder nextViolation(String nextViolation) {
            this.nextViolation = nextViolation;
            return this;
        }

        public Builder nextViolationTimestamp(DateTime nextViolationTimestamp) {
            this.nextViolationTimestamp = nextViolationTimestamp;
            return this;
        }

        public Builder softwareVersion(String softwareVersion) {
            this.softwareVersion = softwareVersion;
            return this;
        }

        /**
         * Takes a boxed Double and unboxes it into the double field, so passing null throws
         * NullPointerException.
         */
        public Builder speedKm(Double d) {
            this.speedKm = d;
            return this;
        }

        public Builder userServerId(long userServerId) {
            this.userServerId = userServerId;
            return this;
        }

        public Builder vehiclePowerOn(boolean vehiclePowerOn) {
            this.vehiclePowerOn = vehiclePowerOn;
            return this;
        }

        public Builder gpsSource(GpsSource gpsSource) {
            this.gpsSource = gpsSource;
            return this;
        }

        /**
         * No validation happens here; a field left unset simply arrives as null or zero.
         */
        public DriverStatus build() {
            return new DriverStatus(this);
        }

    }
}
