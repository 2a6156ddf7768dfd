/*
 * Callback that DailyLogsNumberDialog runs when OK is tapped, before it dismisses itself.
 */
package com.solnonia.vtlib.dialogs.dailylogs;

public interface OnOkClickListener {
    void onOk();
}
