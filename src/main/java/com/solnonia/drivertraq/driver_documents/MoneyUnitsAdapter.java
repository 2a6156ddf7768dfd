/*
 * Shows MoneyUnits values by label in a spinner-style adapter over a fixed array. Closed and
 * drop-down rows are both built by the same bindView.
 */
package com.solnonia.drivertraq.driver_documents;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.solnonia.vtlib.model.impl.MoneyUnits;

public class MoneyUnitsAdapter extends ArrayAdapter<MoneyUnits> {

    private int layoutResource;

    public MoneyUnitsAdapter(Context context, int resource, MoneyUnits[] items) {
        super(context, resource, items);
        this.layoutResource = resource;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return bindView(position, convertView, parent, layoutResource, true);
    }

    /**
     * The layout's root must be a TextView; only the closed view is forced to left gravity.
     */
    private View bindView(int position, View convertView, ViewGroup parent, int layoutResource, boolean leftAligned) {

        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            convertView = inflater.inflate(layoutResource, parent, false);
        }

        MoneyUnits item = getItem(position);
        TextView text = (TextView) convertView;

        if (item != null) {
            text.setText(item.getLabel());
        }

        if (leftAligned) {
            text.setGravity(Gravity.LEFT);
        }

        return convertView;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return bindView(position, convertView, parent, layoutResource, false);
    }

    /**
     * Replaces the one layout used for both closed and drop-down rows, rather than setting a
     * separate drop-down layout. Only views inflated after the call use the new layout.
     */
    @Override
    public void setDropDownViewResource(int resource) {
        this.layoutResource = resource;
    }
}
