/*
 * Turns stored device strings into a fixed set of device choices, each pairing a display label
 * with a VbusDeviceType. fromNameOrLabel accepts either a constant's name or its label, first
 * rewriting some legacy strings to current labels. It returns NONE for empty or unknown input, so
 * callers never get null. The attached type then decides the editors and the registration id used
 * for that device.
 */
package com.solnonia.vtlib.services.service_vbus;

import android.text.TextUtils;

/**
 * Device names with their labels, each mapped to a device type.
 */
public enum VbusDeviceName {

    ATBS_Interpreter("ATBS_Interpreter", VbusDeviceType.ATBS_INTERPRETER),

    Atlas("Atlas", VbusDeviceType.ATLAS),

    ATrackAX7("ATrackAX7 OBD2", VbusDeviceType.ATRACK_AX7),

    ATrackAU7("ATrackAU7 J1939/J1708", VbusDeviceType.ATRACK_AU7),

    ATrackAx9_J1939("ATrackAX9 J1939", VbusDeviceType.ATRACK_AX9_J1939),

    ATrackAx9_OBD2("ATrackAX9 OBD2", VbusDeviceType.ATRACK_AX9_OBD2),

    ValdeLinLmu4230BT("ValdeLin 4230 Bluetooth", VbusDeviceType.VALDELIN_LMU_4230BT),

    ValdeLinLmu4230BTLE("ValdeLin 4230 Bluetooth LE", VbusDeviceType.VALDELIN_LMU_4230BLE),

    ValdeLinCmfMDT("ValdeLin MDT7 Tablet", VbusDeviceType.VALDELIN_CMF_MDT),

    /**
     * Several names map to one device type, as here with ValdeLinCmfMDT, so the type alone does not
     * identify the name.
     */
    ValdeLinVSeries("ValdeLin V-Series", VbusDeviceType.VALDELIN_CMF_MDT),

    ValdeLinSerial("ValdeLin 4230 Hardwired", VbusDeviceType.VALDELIN_SERIAL),

    /**
     * Shares ATRACK_AX9_J1939 with ATrackAx9_J1939, so both names get the same editors and
     * registration id.
     */
    CartasiteRovrDt9_J1939("ROVR dT9 J1939", VbusDeviceType.ATRACK_AX9_J1939),

    CartasiteRovrDt9_OBD2("ROVR dT9 OBD2", VbusDeviceType.ATRACK_AX9_OBD2),

    DigiWVA("Digi WVA", VbusDeviceType.DIGI_WVA),

    ELM325_J1708("ELM325 (BAFX,...) (J1708)", VbusDeviceType.ELM325_J1708),

    ELM327_J1939("ELM327 (BAFX,...) (J1939)", VbusDeviceType.ELM327_J1939),

    ELM327_OBD2("ELM327 (BAFX,...) (OBDII)", VbusDeviceType.ELM327_OBD2),

    Geometris("Geometris", VbusDeviceType.GEOMETRIS),

    Geotab("Geotab", VbusDeviceType.GEOTAB),

    IOSiX("IOSiX", VbusDeviceType.IOSIX),

    LytxSV2("LytxSV2", VbusDeviceType.LYTX_SV2),

    /**
     * MGNOBD uses the ATBS_INTERPRETER type, while MGNOBDBA below uses PACIFIC_TRACK, even though
     * their names are alike.
     */
    MGNOBD("MGNOBD", VbusDeviceType.ATBS_INTERPRETER),

    MGNOBDBA("MGNOBDBA", VbusDeviceType.PACIFIC_TRACK),

    PacificTrack("Pacific Track", VbusDeviceType.PACIFIC_TRACK),

    Xirgo("Xirgo XT6360", VbusDeviceType.XIRGO),

    /**
     * Returned by fromNameOrLabel both for empty input and for input that matches no constant.
     */
    NONE("None", VbusDeviceType.NONE),
    Simulator("Simulator", VbusDeviceType.SIMULATOR);

    /**
     * Text shown to users; fromNameOrLabel also matches against it.
     */
    private final String label;
    private final VbusDeviceType deviceType;

    VbusDeviceName(String label, VbusDeviceType deviceType) {
        this.label = label;
        this.deviceType = deviceType;
    }

    /**
     * A null or empty value gives NONE. Otherwise the value may go through one legacy rewrite and
     * is then compared with each constant's name() and label. For example, "Cartasite ROVR dT9"
     * becomes "ROVR dT9 J1939", which matches CartasiteRovrDt9_J1939 by its label.
     */
    public static VbusDeviceName fromNameOrLabel(String value) {
        // assuming old label or new name
        if (TextUtils.isEmpty(value)) {
            return NONE;
        }

        // map legacy names to current labels
        if (value.equals("ATrackAU7 J1939")) {
            value = "ATrackAU7 J1939/J1708";
        }
        // "ATrackAx9J1939" has no underscore, so it would not match the constant name
        // ATrackAx9_J1939 without this rewrite.
        if (value.equals("Cartasite ROVR dT9") || value.equals("ATrackAx9J1939") || value.equals("Cartasite ROVR dT9 J1939")) {
            value = "ROVR dT9 J1939";
        }
        if (value.equals("Cartasite ROVR dT9 OBDII") || value.equals("ATrackAx9OBD2") || value.equals("Cartasite ROVR dT9 OBD2")) {
            value = "ROVR dT9 OBD2";
        }
        // A bare ELM327 value is taken to be the J1939 variant, not OBD2.
        if (value.equals("ELM327") || value.equals("ELM327 (BAFX,...)")) {
            value = "ELM327 (BAFX,...) (J1939)";
        }
        if(value.equals("Lytx SV2")) {
            value = "LytxSV2";
        }
        if(value.equals("Mitac MBT 001")) {
            value = "MGNOBD";
        }

        // Constants are checked in declaration order and the first name or label match wins; the
        // comparison is exact and case-sensitive.
        for (VbusDeviceName s : VbusDeviceName.values()) {
            if (s.name().equals(value) || s.getLabel().equals(value))
                return s;
        }

        return VbusDeviceName.NONE;
    }

    public String getLabel() {
        return label;
    }

    public VbusDeviceType getDeviceType() { return deviceType; }
}
