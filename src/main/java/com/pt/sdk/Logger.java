package com.pt.sdk;

/**
 * Logging abstraction: receives every SDK log line (see TLog), level as in android.util.Log.
 */
public interface Logger {
    void log(int level, String tag, String msg, Throwable t);
}
