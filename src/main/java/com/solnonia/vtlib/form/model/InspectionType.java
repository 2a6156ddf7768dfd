package com.solnonia.vtlib.form.model;

import android.content.Context;

import com.solnonia.vtlib.R;

/**
 * Kind of inspection a DVIR records. Stored and sent by name().
 */
public enum InspectionType {

    PRE_TRIP(R.string.dvir_label_pre_trip),
    POST_TRIP(R.string.dvir_label_post_trip),
    AD_HOC(R.string.dvir_label_ad_hoc);

    private final int labelRes;

    InspectionType(int labelRes) {
        this.labelRes = labelRes;
    }

    public String getLabel(Context context) {
        return context.getString(labelRes);
    }
}
