package com.solnonia.vtlib.model.impl;

import org.joda.time.DateTime;

/**
 * One recorded trip: while recording, the meters travelled since its start. The tag pairs its
 * start and stop facts. Times not yet known are the epoch, since both are stored as epoch
 * milliseconds.
 */
public class Mileage extends Model {

    private boolean recording;
    private double meters;
    private DateTime startTime = new DateTime(0);
    private DateTime stopTime = new DateTime(0);
    private String tag;

    public boolean isRecording() {
        return recording;
    }

    public void setRecording(boolean recording) {
        this.recording = recording;
    }

    public double getMeters() {
        return meters;
    }

    public void setMeters(double meters) {
        this.meters = meters;
    }

    public DateTime getStartTime() {
        return startTime;
    }

    public void setStartTime(DateTime startTime) {
        this.startTime = startTime;
    }

    public DateTime getStopTime() {
        return stopTime;
    }

    public void setStopTime(DateTime stopTime) {
        this.stopTime = stopTime;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }
}
