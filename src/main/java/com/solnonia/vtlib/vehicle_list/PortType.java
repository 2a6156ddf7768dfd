/*
 * Lists the three port types; rows store and compare the label string, such as "PIN9", in
 * portType.
 */
package com.solnonia.vtlib.vehicle_list;

public enum PortType {

    PIN6(1, "PIN6"),
    PIN9(2, "PIN9"),
    OBD2(3, "OBD2");

    private int code;
    private String label;

    PortType(int code, String label) {
        this.label = label;
        this.code = code;
    }

    public String getLabel() {
        return label;
    }
}
