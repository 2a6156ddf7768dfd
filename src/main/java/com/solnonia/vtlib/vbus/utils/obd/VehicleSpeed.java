/*
 * Parses a single-byte speed reply with the same text cleanup as the OBD engine RPM command and
 * scales it by 0.805 to get km/h; useImperialUnits switches the getters and unit to mph.
 */
package com.solnonia.vtlib.vbus.utils.obd;

import com.github.pires.obd.commands.ObdCommand;
import com.github.pires.obd.exceptions.NonNumericResponseException;

import java.util.Locale;

public class VehicleSpeed extends ObdCommand {

    private double kph = 0;

    public VehicleSpeed() {
        super("54 1");
    }

    @Override
    protected void performCalculations() {
        // Only the first byte is used: a raw 100 gives 80.5 km/h, and any further bytes are
        // ignored.
        kph = buffer.get(0) * 0.805;
    }

    @Override
    protected void fillBuffer() {
        rawData = rawData.replaceAll("\\s", "");//removes all [ \t\n\x0B\f\r]
        rawData = rawData.replaceAll("(BUS INIT)|(BUSINIT)|(\\.)", "");

        // The first four characters of the cleaned reply are skipped before decoding.
        rawData = rawData.substring(4);

        // Fails for lowercase hex or when nothing is left after the skipped prefix.
        if (!rawData.matches("([0-9A-F])+")) {
            throw new NonNumericResponseException(rawData);
        }

        // read one byte (two hex digits) per value
        buffer.clear();
        int begin = 0;
        int end = 2;
        // Each pair of hex digits becomes a value from 0 to 255; an odd final digit is dropped.
        while (end <= rawData.length()) {
            buffer.add(Integer.decode("0x" + rawData.substring(begin, end)));
            begin = end;
            end += 2;
        }
    }

    @Override
    public String getFormattedResult() {
        if (useImperialUnits) {
            // When useImperialUnits is set, both outputs are in mph, e.g. 80.5 km/h shows as "50.02 mph".
            // getMph() does not round.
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
        // Narrowed to float, so getCalculatedResult in imperial mode prints float precision.
        return Double.valueOf(kph * 0.621371192).floatValue();
    }

    @Override
    public String getResultUnit() {
        return useImperialUnits ? " mph" : " km/h";
    }
}
