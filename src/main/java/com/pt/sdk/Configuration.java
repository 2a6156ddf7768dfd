package com.pt.sdk;

import java.util.HashMap;

/**
 * Process-wide SDK properties (TrackerService.setProp), with their defaults.
 */
public class Configuration {
    public static final HashMap<String, String> mStringProps = new HashMap<>();
    public static final HashMap<String, Integer> mIntProps = new HashMap<>();
    public static final HashMap<String, Boolean> mBoolProps = new HashMap<>();

    static {
        // firmware query: the device's own main version unless overridden
        mBoolProps.put("service.override.version", false);
        mStringProps.put("service.user.version", "");
        // web service address
        mStringProps.put("service.scheme", "https");
        mStringProps.put("service.host", "api.fleetdevice.example");
        // pause in ms after each 4 upgrade frames on the older BLE stacks
        mIntProps.put("uart.kk.throttle", 0);
        mIntProps.put("uart.lp.throttle", 0);
    }
}
