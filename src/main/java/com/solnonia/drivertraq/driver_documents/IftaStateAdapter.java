/*
 * Shows IftaState values as the state name followed by the enum constant's name in parentheses.
 * The closed view is right-aligned; drop-down rows set no gravity of their own. One layout id
 * serves both views. setDropDownViewResource overwrites that id instead of keeping a separate one,
 * so after the call both views inflate the new layout.
 */
package com.solnonia.drivertraq.driver_documents;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.solnonia.model.impl.IftaState;

public class IftaStateAdapter extends ArrayAdapter<IftaState> {

    private int layoutResId;

    public IftaStateAdapter(final Context context, final int layoutResourceId, final IftaState[] objects) {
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
        IftaState unit = getItem(position);
        TextView textView = (TextView) convertView;
        // A null item leaves the reused view's text as it was.
        if (unit != null) textView.setText(unit.getStateName() + " (" + unit.name() + ")");
        if (isRightJustified) textView.setGravity(Gravity.RIGHT);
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
