/*
 * Reports a change of UI state together with its time stamp.
 */
package com.solnonia.vtlib.poi.callback;

import com.solnonia.vtlib.poi.enums.CurrentUIType;

public interface TimedStateCallback {
    void onStateChanged(long timeStamp, CurrentUIType state);
}
