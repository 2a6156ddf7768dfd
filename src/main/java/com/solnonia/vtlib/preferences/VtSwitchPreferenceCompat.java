/*
 * A switch preference that, after the support library binds its row, sets the title and summary
 * text colours and sizes from app resources. The four constructors only forward to the matching
 * superclass constructors, so the preference can be inflated from XML like the stock switch.
 */
package com.solnonia.vtlib.preferences;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v7.preference.PreferenceViewHolder;
import android.support.v7.preference.SwitchPreferenceCompat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

import com.solnonia.vtlib.AppResources;

public class VtSwitchPreferenceCompat extends SwitchPreferenceCompat {
    @SuppressLint("NewApi")
    public VtSwitchPreferenceCompat(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public VtSwitchPreferenceCompat(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public VtSwitchPreferenceCompat(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VtSwitchPreferenceCompat(Context context) {
        super(context);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);

        // The bound layout may lack these standard ids. The null checks then skip styling for that
        // view.
        TextView titleTV = (TextView) holder.findViewById(android.R.id.title);
        TextView summaryTV = (TextView) holder.findViewById(android.R.id.summary);

        if (titleTV != null) {
            titleTV.setTextColor(getContext().getResources().getColor(AppResources.Colors.dvir_4c5c6c_day_afb9c2_night));
            // getDimension already returns pixels, so using COMPLEX_UNIT_PX stops the size from
            // being scaled a second time.
            titleTV.setTextSize(TypedValue.COMPLEX_UNIT_PX, getContext().getResources().getDimension(AppResources.Dimens.TextSize_16));
        }
        if (summaryTV != null) {
            summaryTV.setTextColor(getContext().getResources().getColor(AppResources.Colors.setting_gray44_day_7a8b99_night));
            summaryTV.setTextSize(TypedValue.COMPLEX_UNIT_PX, getContext().getResources().getDimension(AppResources.Dimens.namee_add_codriver_size));
        }
    }
}
