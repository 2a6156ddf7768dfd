package com.solnonia.vtlib.util.logging;

import com.e.a.d_2;
import com.e.a.e_2;

public class AppLogger {
    /**
     * Passing false still runs the whole chain, only with NONE in place of FULL.
     */
    public static void enableHttpLogging(boolean enable) {
        e_2
                .a("LogHttpInfo")
                .a()
                .a(enable ? d_2.FULL : d_2.NONE)
                .a(2);
    }

    public static void logDebug(String message) {
        e_2.a(message, new Object[0]);
    }

    public static void logError(String message, Throwable e) {
        e_2.a(e, message);
    }
}
