package com.solnonia.vtlib.form.model;

import android.content.Context;

import com.solnonia.vtlib.R;

/**
 * Who performs a DVIR inspection. Stored and sent by name().
 */
public enum InspectorType {

    DRIVER(R.string.dvir_label_driver),
    MECHANIC(R.string.dvir_label_mechanic),
    OTHER(R.string.dvir_label_other);

    private final int labelRes;

    InspectorType(int labelRes) {
        this.labelRes = labelRes;
    }

    public String getLabel(Context context) {
        return context.getString(labelRes);
    }
}
