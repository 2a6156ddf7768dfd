/* Stand-in for the Crashlytics crash reporter (not served by Maven Central): reports go to the log. */
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {
    public static void logException(Throwable throwable) {
        Log.e("Crashlytics", "Reported exception", throwable);
    }
}
