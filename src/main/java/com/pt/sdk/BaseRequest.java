package com.pt.sdk;

/**
 * A request frame: sent by the app (Get..., Set..., StartDiags, FileTransferStart) or by the
 * tracker (events, diagnostic dump chunks, file transfer end, SPN data). Each request type "Rxx" is
 * answered by the status type "Sxx" (RequestStatusMap).
 */
public class BaseRequest extends ControlFrame {

    public enum Type {
        EVENT("RE"),
        GET_DEVICE_INFO("RDI"),
        GET_DEVICE_STATUS("RST"),
        GET_DTC("RDT"),
        SET_SYSTEM_VAR("RSV"),
        SET_SPN_EVENT_DEF("RSD"),
        SPN_DATA_EVENT("RSE"),
        START_DIAGS("RDS"),
        DIAGS_DUMP("RDD"),
        FT_START("RFS"),
        FT_END("RFE");

        final String mValue;

        Type(String value) {
            mValue = value;
        }

        public String value() {
            return mValue;
        }
    }

    /**
     * Field names; the constant's name is the key written in the frame.
     */
    public enum Key {
        SEQ, EVENT, DATE, GEOLOC, ODO, VELO, ENG_HOURS, RPM, LIVE_EVENT, OBD2, ENGINE_AGE,
        PAYLOAD, fus, SPN, VALUE, SEN, SPN_DEF, FILE_TYPE, FILE_NAME, FILE_SIZE
    }

    public BaseRequest(Type type) {
        super(type.value());
    }

    public BaseRequest(ControlFrame frame) {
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
}
