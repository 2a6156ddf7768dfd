/*
 * Plain holder for one GPS fix: lock flag, satellite count, position, speed, heading, dop and age,
 * all primitives that read 0 until set. Only heading and dop have getters; the other fields are
 * written through setters and read back only through toString.
 */
package com.solnonia.vtlib.model.impl;

public class VbusGpsInfo {

    /**
     * An int here, while VbusData keeps a boolean of the same name.
     */
    private int isLocked;
    private int sataliteCount;
    private double latitude;
    private double longtitude;
    private int speed;
    private int heading;
    private double dop;
    private int gpsAge;

    public void setIsLocked(int isLocked) {
        this.isLocked = isLocked;
    }

    public void setSataliteCount(int sataliteCount) {
        this.sataliteCount = sataliteCount;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setLongtitude(double longtitude) {
        this.longtitude = longtitude;
    }

    public void setSpeed(int speed) {
        this.speed = speed;
    }

    public int getHeading() {
        return heading;
    }

    public void setHeading(int heading) {
        this.heading = heading;
    }

    public double getDop() {
        return dop;
    }

    public void setDop(double dop) {
        this.dop = dop;
    }

    public void setGpsAge(int gpsAge) {
        this.gpsAge = gpsAge;
    }

    @Override
    public String toString() {
        return "VbusGpsInfo{" +
                "isLocked=" + isLocked +
                ", sataliteCount=" + sataliteCount +
                ", latitude=" + latitude +
                ", longtitude=" + longtitude +
                ", speed=" + speed +
                ", heading=" + heading +
                ", dop=" + dop +
                ", gpsAge=" + gpsAge +
                '}';
    }
}
