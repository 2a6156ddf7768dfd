package com.solnonia.vtlib.vbus.utils.j1939;

import com.github.a.a.a.a_2;

import java.util.Locale;

public class Odometer extends a_2 {

    private double km = 0;

    public Odometer() {
        super("00FEE0 1");
    }

    @Override
    protected void a() {
        // Values 4 to 7 are little-endian, with value 4 lowest. For example, 0x40, 0x42, 0x0F,
        // 0x00 gives 1000000 * 0.125 = 125000 km.
        km = (a.get(7) * 256 * 256 * 256 +
                a.get(6) * 256 * 256 +
                a.get(5) * 256 +
                a.get(4)) * 0.125;
    }

    @Override
    public String e() {
        if (c) {
            // %.0f rounds to whole units, so 125000 km shows as "77671 miles" when c is set.
            return String.format(Locale.US, "%.0f%s", getMiles(), g());
        }
        return String.format(Locale.US, "%.0f%s", km, g());
    }

    @Override
    public String f() {
        if (c) {
            return String.valueOf(getMiles());
        }
        return String.valueOf(km);
    }

    @Override
    public String h() {
        return "VBUS_ODOMETER_KM";
    }

    public float getMiles() {
        return Double.valueOf(km * 0.621371192).floatValue();
    }

    @Override
    public String g() {
        return c ? " miles" : " km";
    }

}
