package com.solnonia.vtlib.util;

import com.solnonia.vtlib.logging.DebugLogWriter;
import com.solnonia.vtlib.model.impl.ConnectionStatus;

/**
 * Records each vehicle-bus connection state a screen receives, with the place that received it,
 * in the vbus debug log.
 */
public class VvbusLog {
    private static final VvbusLog INSTANCE = new VvbusLog();

    public static VvbusLog getInstance() {
        return INSTANCE;
    }

    public void log(ConnectionStatus status, String source) {
        DebugLogWriter.writeVbusLog(source + ": " + status);
    }
}
