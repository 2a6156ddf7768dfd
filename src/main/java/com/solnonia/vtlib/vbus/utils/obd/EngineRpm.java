package com.solnonia.vtlib.vbus.utils.obd;

import com.github.a.a.a.a_2;
import com.github.a.a.c.d_2;

import java.util.Locale;

public class EngineRpm extends a_2 {

    /**
     * Stays -1 until a value has been computed.
     */
    private int rpm = -1;

    public EngineRpm() {
        super("BE 1");
    }

    @Override
    protected void a() {
        // Value 1 is the high byte and value 0 the low byte. Integer division drops the remainder,
        // e.g. [0x1A, 0x0F] gives 3866 / 4 = 966.
        rpm = (a.get(1) * 256 + a.get(0)) / 4;
    }

    @Override
    protected void b() {
        d = d.replaceAll("\\s", "");//removes all [ \t\n\x0B\f\r]
        d = d.replaceAll("(BUS INIT)|(BUSINIT)|(\\.)", "");

        d = d.substring(4);

        if (!d.matches("([0-9A-F])+")) {
            throw new d_2(d);
        }

        // read one byte (two hex digits) per value
        a.clear();
        int begin = 0;
        int end = 2;
        // A trailing odd hex digit is never read, because end would pass the length.
        while (end <= d.length()) {
            a.add(Integer.decode("0x" + d.substring(begin, end)));
            begin = end;
            end += 2;
        }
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
        return "VBUS_ENG_RPM";
    }

}
