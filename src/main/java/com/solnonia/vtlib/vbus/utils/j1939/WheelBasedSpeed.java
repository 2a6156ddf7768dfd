package com.solnonia.vtlib.vbus.utils.j1939;

import com.github.a.a.a.a_2;

import java.util.Locale;

public class WheelBasedSpeed extends a_2 {

    private double kph = 0;

    public WheelBasedSpeed() {
        super("00FEF1 1");
    }

    @Override
    protected void a() {
        // Value 2 is high and value 1 low, scaled by 1/256. For example, 0x00, 0x19 gives 6400 /
        // 256 = 25.0 km/h, or 15.53 mph.
        kph = (a.get(2) * 256 + a.get(1)) * 0.00390625;
    }

    @Override
    public String e() {
        if (c) {
            return String.format(Locale.US, "%.2f%s", getMph(), g());
        }
        return String.format(Locale.US, "%.2f%s", kph, g());
    }

    @Override
    public String f() {
        if (c) {
            return String.valueOf(getMph());
        }
        return String.valueOf(kph);
    }

    @Override
    public String h() {
        // Same key as VehicleSpeed, kept even when c selects mph.
        return "VBUS_VEHICLE_SPEED_KPH";
    }

    public float getMph() {
        return Double.valueOf(kph * 0.621371192).floatValue();
    }

    @Override
    public String g() {
        return c ? " mph" : " km/h";
    }
}
