/*
 * isDebounced returns true for any call within 500 ms of the last accepted one, and only accepted
 * calls reset the shared static timestamp; for example, with one accepted at 1000 ms, a call at
 * 1300 is rejected and one at 1600 is accepted.
 */
package com.solnonia.drivertraq.certify;

import android.os.SystemClock;

/**
 * Utility function that provides getting of immediate duplicated clicks on buttons.
 */

public class ClickDebounce {
    private static long lastClickTime = 0;
    private static final long MIN_CLICK_INTERVAL = 500;

    public static Boolean isDebounced() {
        Boolean result;

        if (SystemClock.elapsedRealtime() - lastClickTime < MIN_CLICK_INTERVAL) {
            result = true;
        } else {
            result = false;
            lastClickTime = SystemClock.elapsedRealtime();
        }

        return result;
    }
}
