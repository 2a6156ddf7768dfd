package com.pt.sdk;

/**
 * A status frame: the reply to a request. STATUS holds the result code, 0 for success.
 */
public class BaseStatus extends ControlFrame {

    /**
     * Field names; the constant's name is the key written in the frame.
     */
    public enum Key {
        STATUS, SEQ, EVENT, DATE, GEOLOC, ODO, VELO, ENG_HOURS, RPM, LIVE_EVENT, OBD2, ENGINE_AGE,
        PRODUCT, VIN, SERIAL, MAIN_VI, BLE_VI, DTC
    }

    public BaseStatus(String type, int code) {
        super(type);
        setValue(Key.STATUS, Integer.toString(code));
    }

    public BaseStatus(ControlFrame frame) {
        super(frame);
    }

    public String getValue(Key k) {
        return mKV.get(k.name());
    }

    public boolean containsKey(Key k) {
        return mKV.containsKey(k.name());
    }

    protected void setValue(Key k, String value) {
        mKV.put(k.name(), value);
    }

    /**
     * The STATUS code; a missing or unreadable one counts as -1.
     */
    public int getCode() {
        try {
            return Integer.parseInt(getValue(Key.STATUS));
        } catch (Exception e) {
            return -1;
        }
    }
}
