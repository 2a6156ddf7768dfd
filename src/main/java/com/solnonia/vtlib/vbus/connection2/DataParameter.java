/*
 * Lists the vehicle values a device can report, with static helpers that test a set for one of
 * them.
 */
package com.solnonia.vtlib.vbus.connection2;

import java.util.Set;

/**
 * Data types that can be collected from a vehicle bus device.
 */
public enum DataParameter {
    ENGINE_HOURS,
    ODOMETER,
    RPM,
    VEHICLE_SPEED,
    VIN;

    /**
     * Each has* method is a plain contains check on the given set; a null set throws
     * NullPointerException.
     */
    public static boolean hasEngineHours(Set<DataParameter> dataSet) {
        return dataSet.contains(ENGINE_HOURS);
    }

    public static boolean hasOdometer(Set<DataParameter> dataSet) {
        return dataSet.contains(ODOMETER);
    }

    public static boolean hasRpm(Set<DataParameter> dataSet) {
        return dataSet.contains(RPM);
    }

    public static boolean hasVehicleSpeed(Set<DataParameter> dataSet) {
        return dataSet.contains(VEHICLE_SPEED);
    }

    public static boolean hasVin(Set<DataParameter> dataSet) {
        return dataSet.contains(VIN);
    }
}
