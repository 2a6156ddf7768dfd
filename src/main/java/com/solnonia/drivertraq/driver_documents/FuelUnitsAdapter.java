/*
 * Shows FuelUnits values as their labels. The closed view is left-aligned; drop-down rows set no
 * gravity of their own. One layout id serves both views. setDropDownViewResource overwrites that
 * id instead of keeping a separate drop-down layout, so after the call both views inflate the new
 * layout.
 */
package com.solnonia.drivertraq.driver_documents;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.solnonia.vtlib.model.impl.FuelUnits;

public class FuelUnitsAdapter extends ArrayAdapter<FuelUnits> {

    private int layoutResId;

    public FuelUnitsAdapter(final Context context, final int layoutResourceId, final FuelUnits[] objects) {
        super(context, layoutResourceId, objects);
        layoutResId = layoutResourceId;
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        return getViewInternal(position, convertView, parent, layoutResId, true);
    }

    private View getViewInternal(final int position, View convertView, final ViewGroup parent, final int layoutResId,
                                 final boolean isRightJustified) {
        // Inflates only when no view is handed back for reuse. The layout's root must be a
        // TextView for the cast below.
        if (convertView == null) convertView = LayoutInflater.from(getContext()).inflate(layoutResId, parent, false);
        FuelUnits unit = getItem(position);
        TextView textView = (TextView) convertView;
        // A null item leaves the reused view's text as it was.
        if (unit != null) textView.setText(unit.getLabel());
        if (isRightJustified) textView.setGravity(Gravity.LEFT);
        return convertView;
    }

    @Override
    public View getDropDownView(final int position, final View convertView, final ViewGroup parent) {
        return getViewInternal(position, convertView, parent, layoutResId, false);
    }

    @Override
    public void setDropDownViewResource(final int layoutResourceId) {
        layoutResId = layoutResourceId;
    }
}
