package com.solnonia.vtlib.form.model;

import android.content.Context;

import com.solnonia.vtlib.R;

/**
 * Progress of a DVIR: a new report is NOT_STARTED, IN_PROGRESS once a point is checked, and
 * CERTIFIED once signed. Stored and sent by name().
 */
public enum DvirStatus {

    NOT_STARTED(R.string.dvir_label_not_started),
    IN_PROGRESS(R.string.dvir_label_in_progress),
    CERTIFIED(R.string.dvir_label_certified);

    private final int labelRes;

    DvirStatus(int labelRes) {
        this.labelRes = labelRes;
    }

    public String getLabel(Context context) {
        return context.getString(labelRes);
    }
}
