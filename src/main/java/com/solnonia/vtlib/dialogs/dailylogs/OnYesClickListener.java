/*
 * Callback that SendReportDialog runs after dismissing itself from its yes view.
 */
package com.solnonia.vtlib.dialogs.dailylogs;

public interface OnYesClickListener {
    void onYes();
}
