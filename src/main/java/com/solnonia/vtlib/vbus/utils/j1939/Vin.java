package com.solnonia.vtlib.vbus.utils.j1939;

import com.github.a.a.a.a_2;
import com.github.a.a.c.d_2;

public class Vin extends a_2 {

    private String vin = "";

    public Vin() {
        super("00FEEC 3");
    }

    @Override
    protected void a() {
        StringBuilder strBuilder = new StringBuilder();
        for (int val : a) {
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
    protected void b() {
        d = d.substring(3);
        d = d.replaceAll("0[1-3]:", "");

        if (!d.matches("([0-9A-F])+")) {
            throw new d_2(d);
        }

        // read one byte (two hex digits) per value, skipping 0xFF padding
        int begin = 0;
        int end = 2;
        a.clear();
        while (end <= d.length()) {
            String bitString = "0x" + d.substring(begin, end);
            begin = end;
            end += 2;

            if (bitString.equals("0xFF")) {
                continue;
            }

            a.add(Integer.decode(bitString));
        }
    }

    @Override
    public String e() {
        return vin;
    }

    @Override
    public String f() {
        return vin;
    }

    @Override
    public String h() {
        return "VBUS_VIN";
    }
}
