package com.solnonia.vtlib.util;

/** Odometer readings from the vehicle bus, kept to the tenth of a kilometre that the logs show. */
public class OdometerUtil {

    public static double handleOdometerKM(double odometerKm) {
        return Math.round(odometerKm * 10) / 10.0;
    }
}
