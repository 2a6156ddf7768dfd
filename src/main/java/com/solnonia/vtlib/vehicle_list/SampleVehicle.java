/*
 * Fixed sample vehicles, each pairing a VIN string with a name; pickRandom returns one chosen
 * uniformly, using a new Random on each call.
 */
package com.solnonia.vtlib.vehicle_list;

import java.util.Random;

public enum SampleVehicle {
    VIN_JINXIN("-1GCNKPECXFZ158913", "ALDER"),
    VIN_CHAOYANG("-1N4AL21E77N469459", "BIRCH"),
    VIN_LALA("-1N4AL21E77N469459", "CEDAR");

    private String vin;
    private String name;

    SampleVehicle(String vin, String name) {
        this.vin = vin;
        this.name = name;
    }

    public static SampleVehicle pickRandom() {
        Random random = new Random();
        int index = random.nextInt(SampleVehicle.values().length);
        return SampleVehicle.values()[index];
    }
}
