/*
 * Builds the RPM from reply bytes 3 (low) and 4 (high), divided by 8 in integer math: bytes 128
 * and 62 give (62*256+128)/8 = 2000, shown as "2000 RPM".
 */
package com.solnonia.vtlib.vbus.utils.j1939;

import com.github.pires.obd.commands.ObdCommand;

import java.util.Locale;

public class J1939EngineRpm extends ObdCommand {

    /**
     * Stays -1 until a reply has been parsed.
     */
    private int rpm = -1;

    public J1939EngineRpm() {
        super("00F004 1");
    }

    @Override
    protected void performCalculations() {
        rpm = (buffer.get(4) * 256 + buffer.get(3)) / 8;
    }

    @Override
    public String getFormattedResult() {
        return String.format(Locale.US, "%d%s", rpm, getResultUnit());
    }

    @Override
    public String getCalculatedResult() {
        return String.valueOf(rpm);
    }

    @Override
    public String getResultUnit() {
        return " RPM";
    }

    @Override
    public String getName() {
        return "VBUS_ENG_RPM";
    }

}
