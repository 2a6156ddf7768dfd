package com.solnonia.vtlib.vbus.utils.obd;

import com.github.a.a.a.a_2;
import com.github.a.a.c.d_2;

import java.util.Locale;

public class VehicleSpeed extends a_2 {

    private double kph = 0;

    public VehicleSpeed() {
        super("54 1");
    }

    @Override
    protected void a() {
        // Only value 0 is used, e.g. 100 * 0.805 = 80.5 km/h.
        kph = a.get(0) * 0.805;
    }

    @Override
    protected void b() {
        d = d.replaceAll("\\s", "");//removes all [ \t\n\x0B\f\r]
        d = d.replaceAll("(BUS INIT)|(BUSINIT)|(\\.)", "");

        // A cleaned reply shorter than four characters makes substring throw.
        d = d.substring(4);

        // An empty remainder or lowercase hex fails this check.
        if (!d.matches("([0-9A-F])+")) {
            throw new d_2(d);
        }

        // read one byte (two hex digits) per value
        a.clear();
        int begin = 0;
        int end = 2;
        while (end <= d.length()) {
            a.add(Integer.decode("0x" + d.substring(begin, end)));
            begin = end;
            end += 2;
        }
    }

    @Override
    public String e() {
        if (c) {
            // When c is set, both outputs are in mph, e.g. 80.5 km/h shows as "50.02 mph". f()
            // does not round.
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
        // The key keeps the KPH name even when the value is in mph.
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
