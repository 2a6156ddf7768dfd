package com.solnonia.vtlib.model.lytx;

/**
 * One JSON message line from the Lytx SV2 device; only messages carrying HOS data have hos set.
 */
public class MsgContainer {

    private Hos hos;

    public Hos getHos() {
        return hos;
    }
}
