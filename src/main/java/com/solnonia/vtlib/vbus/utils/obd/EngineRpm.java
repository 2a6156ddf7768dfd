/*
 * Parses its own reply instead of using the library's default parsing: fillBuffer cleans the raw
 * text into a list of byte values, then performCalculations turns the first two into an RPM.
 */
package com.solnonia.vtlib.vbus.utils.obd;

import com.github.pires.obd.commands.ObdCommand;
import com.github.pires.obd.exceptions.NonNumericResponseException;

import java.util.Locale;

public class EngineRpm extends ObdCommand {

    private int rpm = -1;

    public EngineRpm() {
        super("BE 1");
    }

    @Override
    protected void performCalculations() {
        // Byte 1 is the high byte and the sum is divided by 4 in integer math: bytes 0x40 and 0x1F
        // give (31*256+64)/4 = 2000.
        rpm = (buffer.get(1) * 256 + buffer.get(0)) / 4;
    }

    @Override
    protected void fillBuffer() {
        rawData = rawData.replaceAll("\\s", "");//removes all [ \t\n\x0B\f\r]
        rawData = rawData.replaceAll("(BUS INIT)|(BUSINIT)|(\\.)", "");

        // The first four characters left after cleanup are dropped; only the rest is treated as
        // data bytes.
        rawData = rawData.substring(4);

        // Lowercase digits, or an empty remainder, fail this check and raise
        // NonNumericResponseException.
        if (!rawData.matches("([0-9A-F])+")) {
            throw new NonNumericResponseException(rawData);
        }

        // read one byte (two hex digits) per value
        buffer.clear();
        int begin = 0;
        int end = 2;
        // A trailing odd digit is ignored, since a pair is read only while end still fits in the
        // string.
        while (end <= rawData.length()) {
            buffer.add(Integer.decode("0x" + rawData.substring(begin, end)));
            begin = end;
            end += 2;
        }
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
