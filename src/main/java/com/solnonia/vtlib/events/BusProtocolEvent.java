package com.solnonia.vtlib.events;

/**
 * Posted (sticky) when the tracker reports its trouble codes: the vehicle bus protocol
 * (e.g. "J1939", "J1708", "OBD2"), the codes joined with commas, the protocol version and the
 * malfunction indicator (1 on, 0 off).
 */
public class BusProtocolEvent {

    private final String protocol;
    private final String errCodes;
    private final int version;
    private final int milOn;

    public BusProtocolEvent(String protocol, String errCodes, int version, int milOn) {
        this.protocol = protocol;
        this.errCodes = errCodes;
        this.version = version;
        this.milOn = milOn;
    }

    public String getProtocol() {
        return protocol;
    }

    public String getErrCodes() {
        return errCodes;
    }

    public int getVersion() {
        return version;
    }

    public int getMilOn() {
        return milOn;
    }
}
