package com.solnonia.vtlib.vbus.utils.j1939;

import com.github.a.a.a.a_2;

public class EngineTotalHours extends a_2 {

    private double totalHours = 0.0;

    public EngineTotalHours() {
        super("00FEE5 1");
    }

    @Override
    protected void a() {
        // Values 0 to 3 are little-endian, with value 0 lowest. For example, [0x10, 0x27, 0, 0]
        // gives 10000 * 0.05 = 500.0.
        totalHours = (a.get(3) * 256 * 256 * 256 +
                a.get(2) * 256 * 256 +
                a.get(1) * 256 +
                a.get(0)) * 0.05;
    }

    @Override
    public String e() {
        return String.valueOf(totalHours);
    }

    @Override
    public String f() {
        return String.valueOf(totalHours);
    }

    @Override
    public String h() {
        return "VBUS_ENG_TOTAL_HOURS";
    }

}
