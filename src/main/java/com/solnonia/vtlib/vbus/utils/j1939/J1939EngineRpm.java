package com.solnonia.vtlib.vbus.utils.j1939;

import com.github.a.a.a.a_2;

import java.util.Locale;

public class J1939EngineRpm extends a_2 {

    private int rpm = -1;

    public J1939EngineRpm() {
        super("00F004 1");
    }

    @Override
    protected void a() {
        // Value 4 is high and value 3 low, e.g. 0x20, 0x4E gives 20000 / 8 = 2500.
        rpm = (a.get(4) * 256 + a.get(3)) / 8;
    }

    @Override
    public String e() {
        return String.format(Locale.US, "%d%s", rpm, g());
    }

    @Override
    public String f() {
        return String.valueOf(rpm);
    }

    @Override
    public String g() {
        return " RPM";
    }

    @Override
    public String h() {
        // Same key as the OBD EngineRpm.
        return "VBUS_ENG_RPM";
    }

}
