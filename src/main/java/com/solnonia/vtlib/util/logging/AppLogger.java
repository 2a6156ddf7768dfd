/*
 * Static wrappers around the Logger library: enableHttpLogging sets its tag, level and method
 * count, while logDebug and logError pass messages straight to it.
 */
package com.solnonia.vtlib.util.logging;

import com.orhanobut.logger.LogLevel;
import com.orhanobut.logger.Logger;

public class AppLogger {
    public static void enableHttpLogging(boolean enable) {
        Logger
                .init("LogHttpInfo")
                .hideThreadInfo()
                .logLevel(enable ? LogLevel.FULL : LogLevel.NONE)
                .methodCount(2);
    }

    public static void logDebug(String message) {
        Logger.d(message, new Object[0]);
    }

    public static void logError(String message, Throwable e) {
        Logger.e(e, message);
    }
}
