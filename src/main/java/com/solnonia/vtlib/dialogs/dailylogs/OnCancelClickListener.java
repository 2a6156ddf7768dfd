/*
 * Callback that SendReportDialog runs after dismissing itself from its cancel view.
 */
package com.solnonia.vtlib.dialogs.dailylogs;

public interface OnCancelClickListener {
    void onCancel();
}
