package com.solnonia.vtlib.vbus.utils.j1939;

import com.github.pires.obd.commands.ObdCommand;
import com.github.pires.obd.exceptions.NonNumericResponseException;

public class Vin extends ObdCommand {

    private String vin = "";

    public Vin() {
        super("00FEEC 3");
    }

    @Override
    protected void performCalculations() {
        StringBuilder strBuilder = new StringBuilder();
        for (int val : buffer) {
            if (val == 42) {
                // skip * characters
                continue;
            }

            strBuilder.append((char) val);
        }

        vin = strBuilder.toString();
        vin = vin.replaceAll("[\u0000-\u001F]", ""); // Removes ASCII control characters
    }

    @Override
    protected void fillBuffer() {
        rawData = rawData.substring(3);
        rawData = rawData.replaceAll("0[1-3]:", "");

        if (!rawData.matches("([0-9A-F])+")) {
            throw new NonNumericResponseException(rawData);
        }

        // read one byte (two hex digits) per value, skipping 0xFF padding
        int begin = 0;
        int end = 2;
        buffer.clear();
        while (end <= rawData.length()) {
            String bitString = "0x" + rawData.substring(begin, end);
            begin = end;
            end += 2;

            if (bitString.equals("0xFF")) {
                continue;
            }

            buffer.add(Integer.decode(bitString));
        }
    }

    @Override
    public String getFormattedResult() {
        return vin;
    }

    @Override
    public String getCalculatedResult() {
        return vin;
    }

    @Override
    public String getName() {
        return "VBUS_VIN";
    }
}
