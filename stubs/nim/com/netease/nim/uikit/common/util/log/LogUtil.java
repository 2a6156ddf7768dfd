/* Stand-in for the NetEase NIM chat SDK (not served by Maven Central): keeps the IM login and messages in memory. */
package com.netease.nim.uikit.common.util.log;

import android.util.Log;

public class LogUtil {
    public static void i(String tag, String message) {
        Log.i(tag, message);
    }
}
