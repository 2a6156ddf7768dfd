/*
 * Each public method fixes an Android log level and passes its tag, message and optional throwable
 * to one private method. That method writes the line to logcat and then hands the same four
 * arguments to the Logger it gets from TrackerService.
 */
package com.pt;

import android.util.Log;

import com.pt.sdk.Logger;
import com.pt.sdk.TrackerService;

/**
 * SDK log: every line goes to logcat, and to the Logger set on TrackerService when there is one.
 */
public class TLog {

    private static void log(int level, String tag, String msg, Throwable t) {
        // Logcat gets the stack trace appended after a newline, while the Logger receives message
        // and throwable separately and formats the trace itself.
        Log.println(level, tag, t == null ? msg : msg + '\n' + Log.getStackTraceString(t));
        // The Logger is fetched on every call, so a change of Logger takes effect from the next
        // line.
        Logger l = TrackerService.getInstance().getLogger();
        if (l != null) {
            l.log(level, tag, msg, t);
        }
    }

    public static void v(String tag, String msg) {
        log(Log.VERBOSE, tag, msg, null);
    }

    public static void d(String tag, String msg) {
        log(Log.DEBUG, tag, msg, null);
    }

    public static void i(String tag, String msg) {
        log(Log.INFO, tag, msg, null);
    }

    public static void w(String tag, String msg) {
        log(Log.WARN, tag, msg, null);
    }

    public static void w(String tag, String msg, Throwable t) {
        log(Log.WARN, tag, msg, t);
    }

    public static void e(String tag, String msg) {
        log(Log.ERROR, tag, msg, null);
    }

    public static void e(String tag, String msg, Throwable t) {
        log(Log.ERROR, tag, msg, t);
    }
}
