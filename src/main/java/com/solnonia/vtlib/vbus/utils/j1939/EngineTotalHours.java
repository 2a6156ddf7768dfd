/*
 * Decodes a four-byte little-endian counter from reply bytes 0 to 3 and scales it by 0.05, so a
 * raw value of 20000 yields 1000.0; both result getters return the same unformatted text.
 */
package com.solnonia.vtlib.vbus.utils.j1939;

import com.github.pires.obd.commands.ObdCommand;

public class EngineTotalHours extends ObdCommand {

    private double totalHours = 0.0;

    public EngineTotalHours() {
        super("00FEE5 1");
    }

    @Override
    protected void performCalculations() {
        totalHours = (buffer.get(3) * 256 * 256 * 256 +
                buffer.get(2) * 256 * 256 +
                buffer.get(1) * 256 +
                buffer.get(0)) * 0.05;
    }

    @Override
    public String getFormattedResult() {
        return String.valueOf(totalHours);
    }

    @Override
    public String getCalculatedResult() {
        return String.valueOf(totalHours);
    }

    @Override
    public String getName() {
        return "VBUS_ENG_TOTAL_HOURS";
    }

}
