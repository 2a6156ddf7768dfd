package com.solnonia.vtlib.vbus.utils.wva;

/**
 * A failed device configuration step. Recoverable failures may be retried as they are.
 */
public class VbusConfigException extends Exception {
    private final boolean recoverable;

    public VbusConfigException(String message, boolean recoverable) {
        super(message);
        this.recoverable = recoverable;
    }

    public boolean isRecoverable() {
        return recoverable;
    }
}
