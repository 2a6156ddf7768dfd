package com.solnonia.vtlib.vbus.utils.pairing;

/**
 * How a Wi-Fi Direct (WPS) device is paired: by PIN or by pressing its button.
 */
public enum PairingMode {
    PIN_MODE, PUSH_BUTTON_MODE
}
