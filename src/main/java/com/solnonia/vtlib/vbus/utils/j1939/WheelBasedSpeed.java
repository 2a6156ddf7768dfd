/*
 * Takes speed from reply bytes 1 (low) and 2 (high) times 0.00390625, which is the same as
 * dividing by 256; useImperialUnits switches the getters and unit to mph.
 */
package com.solnonia.vtlib.vbus.utils.j1939;

import com.github.pires.obd.commands.ObdCommand;

import java.util.Locale;

public class WheelBasedSpeed extends ObdCommand {

    private double kph = 0;

    public WheelBasedSpeed() {
        super("00FEF1 1");
    }

    @Override
    protected void performCalculations() {
        // Bytes 0 and 100 give 25600 / 256 = 100.0 km/h, formatted as "100.00 km/h" or as "62.14
        // mph".
        kph = (buffer.get(2) * 256 + buffer.get(1)) * 0.00390625;
    }

    @Override
    public String getFormattedResult() {
        if (useImperialUnits) {
            return String.format(Locale.US, "%.2f%s", getMph(), getResultUnit());
        }
        return String.format(Locale.US, "%.2f%s", kph, getResultUnit());
    }

    @Override
    public String getCalculatedResult() {
        if (useImperialUnits) {
            return String.valueOf(getMph());
        }
        return String.valueOf(kph);
    }

    @Override
    public String getName() {
        return "VBUS_VEHICLE_SPEED_KPH";
    }

    public float getMph() {
        // Computed on demand from kph, so it always follows the last parse.
        return Double.valueOf(kph * 0.621371192).floatValue();
    }

    @Override
    public String getResultUnit() {
        return useImperialUnits ? " mph" : " km/h";
    }
}
