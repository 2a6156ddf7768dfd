package com.solnonia.vtlib.vbus.utils.pairing;

/**
 * Reads a device's configuration QR code: "key=value" fields separated by ';' or new lines, of
 * which "serial" and "model" are used. Unknown fields are ignored; missing ones stay null.
 */
public class QrConfigParser {
    private String serial;
    private String model;

    public static QrConfigParser parse(String content) {
        QrConfigParser p = new QrConfigParser();
        if (content != null) {
            for (String field : content.split("[;\\r\\n]+")) {
                int eq = field.indexOf('=');
                if (eq <= 0) {
                    continue;
                }
                String key = field.substring(0, eq).trim().toLowerCase();
                String value = field.substring(eq + 1).trim();
                if (key.equals("serial")) {
                    p.serial = value;
                } else if (key.equals("model")) {
                    p.model = value;
                }
            }
        }
        return p;
    }

    public String getSerial() {
        return serial;
    }

    public String getModel() {
        return model;
    }
}
