package com.solnonia.vtlib.vbus.utils.wva;

/**
 * Progress of WvaSetupTask: each step's status text, then either success or the failure.
 */
public interface VbusConfigCallback {
    void onStatusChanged(String status);

    void onConfigured();

    void onConfigureFailed(Throwable e);
}
