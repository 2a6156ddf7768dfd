/*
 * Reads a four-byte little-endian distance from reply bytes 4 to 7 and multiplies it by 0.125 to
 * get kilometres; the inherited useImperialUnits flag switches the result getters and the unit
 * suffix to miles.
 */
package com.solnonia.vtlib.vbus.utils.j1939;

import com.github.pires.obd.commands.ObdCommand;

import java.util.Locale;

public class Odometer extends ObdCommand {

    private double km = 0;

    public Odometer() {
        super("00FEE0 1");
    }

    @Override
    protected void performCalculations() {
        // A raw count of 1000000 becomes 125000.0 km.
        km = (buffer.get(7) * 256 * 256 * 256 +
                buffer.get(6) * 256 * 256 +
                buffer.get(5) * 256 +
                buffer.get(4)) * 0.125;
    }

    @Override
    public String getFormattedResult() {
        if (useImperialUnits) {
            // %.0f rounds to whole units, so 125000 km shows as "77671 miles" when useImperialUnits is set.
            return String.format(Locale.US, "%.0f%s", getMiles(), getResultUnit());
        }
        return String.format(Locale.US, "%.0f%s", km, getResultUnit());
    }

    @Override
    public String getCalculatedResult() {
        if (useImperialUnits) {
            return String.valueOf(getMiles());
        }
        return String.valueOf(km);
    }

    @Override
    public String getName() {
        return "VBUS_ODOMETER_KM";
    }

    public float getMiles() {
        // Converts on each call and narrows to float, so miles can lose precision that the double
        // km keeps.
        return Double.valueOf(km * 0.621371192).floatValue();
    }

    @Override
    public String getResultUnit() {
        return useImperialUnits ? " miles" : " km";
    }

}
