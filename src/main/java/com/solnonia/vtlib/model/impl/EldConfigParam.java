/*
 * Stores one configuration parameter whose key and label are fixed at construction, while its
 * value can be replaced later with setValue on the same object.
 */
package com.solnonia.vtlib.model.impl;

/**
 * Key, display label and value of a configuration parameter.
 */
public class EldConfigParam {

    /**
     * Key strings for the known ELD device and connection parameters; all share the "__eld_"
     * prefix and can be passed as the key argument of the constructor.
     */
    public static final String ELD_DEVICE = "__eld_device";
    public static final String ELD_CONNECTION_TYPE = "__eld_connection_type";
    public static final String ELD_DEVICE_DESCRIPTION = "__eld_device_description";
    public static final String ELD_DEVICE_NAME = "__eld_device_name";
    public static final String ELD_CONFIGURE_WHEN_CONNECTED = "__eld_configure_when_connected";
    public static final String ELD_DEVICE_MANUFACTURER = "__eld_device_manufacturer";
    public static final String ELD_PASSWORD = "__eld_password";
    public static final String ELD_WIFI_AP_SSID = "__eld_wifi_ap_ssid";
    public static final String ELD_WIFI_SSID = "__eld_wifi_ssid";
    public static final String ELD_WIFI_AP_PASSWORD = "__eld_wifi_ap_password";
    public static final String ELD_MAC_ADDRESS = "__eld_mac_address";
    public static final String ELD_PIN = "__eld_pin";

    private final String key;
    private final String label;
    /**
     * Not final, unlike key and label, because setValue replaces it in place.
     */
    private String value;

    public EldConfigParam(String key, String label, String value) {
        this.key = key;
        this.label = label;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public String getLabel() {
        return label;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
