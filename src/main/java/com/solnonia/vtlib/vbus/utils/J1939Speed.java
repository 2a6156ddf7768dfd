/*
 * Pairs each constant with a bus bit rate in bits per second, read through getBitRate.
 */
package com.solnonia.vtlib.vbus.utils;

public enum J1939Speed {
    J1939_11(250000),
    J1939_15(500000);

    private int bitRate;

    J1939Speed(int bitRate)
    {
        this.bitRate = bitRate;
    }

    public int getBitRate()
    {
        return bitRate;
    }
}
