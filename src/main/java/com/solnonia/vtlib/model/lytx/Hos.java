package com.solnonia.vtlib.model.lytx;

import org.joda.time.DateTime;

/**
 * Vehicle values of a Lytx SV2 HOS message; a value the message leaves out is null.
 */
public class Hos {

    private DateTime timestamp;
    private Double rpm;
    private Double engineHours;
    private String vin;
    private Double speed;
    private Double odometer;

    public DateTime getTimestamp() {
        return timestamp;
    }

    public Double getRpm() {
        return rpm;
    }

    public Double getEngineHours() {
        return engineHours;
    }

    public String getVin() {
        return vin;
    }

    /**
     * Speed in km/h.
     */
    public Double getSpeed() {
        return speed;
    }

    /**
     * Odometer in km.
     */
    public Double getOdometer() {
        return odometer;
    }
}
