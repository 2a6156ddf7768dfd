package com.solnonia.vtlib.util;

/**
 * The vehicle-bus error dialog shown for Bluetooth LE connection failures.
 */
public class BleErrorDialogActivity extends VbusErrorDialogActivity {
}
