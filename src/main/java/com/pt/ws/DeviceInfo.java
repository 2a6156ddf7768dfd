package com.pt.ws;

/**
 * What the tracker told about itself on sync.
 */
public class DeviceInfo {
    public final String product;
    public final String VIN;
    public final String SN;
    /** main (application) firmware version */
    public final VersionInfo mvi;
    /** BLE firmware version */
    public final VersionInfo bvi;

    public DeviceInfo(String product, String vin, String sn, VersionInfo mvi, VersionInfo bvi) {
        this.product = product;
        this.VIN = vin;
        this.SN = sn;
        this.mvi = mvi;
        this.bvi = bvi;
    }
}
