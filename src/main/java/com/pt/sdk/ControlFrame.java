package com.pt.sdk;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One text control frame of the UART link: '$', the frame type, then KEY=value fields, all
 * separated by ',' and ended by '\r', e.g. "$RE,SEQ=7,EVENT=8,ODO=1200.5\r". A value may itself
 * hold commas (GEOLOC, DTC): a piece without '=' belongs to the value before it. Types starting
 * with 'R' are requests, types starting with 'S' are statuses.
 */
public class ControlFrame {

    public final String mType;
    protected final LinkedHashMap<String, String> mKV = new LinkedHashMap<>();

    protected ControlFrame(ControlFrame frame) {
        mType = frame.mType;
        mKV.putAll(frame.mKV);
    }

    /**
     * Parses the text of a frame, with or without its leading '$' and trailing '\r'; a bare type
     * gives an empty frame of that type.
     */
    public ControlFrame(CharSequence text) {
        String s = text.toString().trim();
        if (s.startsWith("$")) {
            s = s.substring(1);
        }
        String[] bits = s.split(",", -1);
        mType = bits[0];
        String key = null;
        for (int i = 1; i < bits.length; i++) {
            int eq = bits[i].indexOf('=');
            if (eq > 0) {
                key = bits[i].substring(0, eq);
                mKV.put(key, bits[i].substring(eq + 1));
            } else if (key != null) {
                mKV.put(key, mKV.get(key) + "," + bits[i]);
            }
        }
    }

    protected void put(String key, String value) {
        mKV.put(key, value);
    }

    public Map<String, String> getKV() {
        return mKV;
    }

    public byte[] toBytes() {
        return (toString() + "\r").getBytes(StandardCharsets.US_ASCII);
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder("$").append(mType);
        for (Map.Entry<String, String> e : mKV.entrySet()) {
            b.append(',').append(e.getKey()).append('=').append(e.getValue());
        }
        return b.toString();
    }
}
