/*
 * Supplies the three point severities, from low to high, as rows with an icon and a capitalised
 * label. Two parallel lists hold the severities and their icons at matching indexes. Positions map
 * to severities through getSeverity and back to positions through indexOfSeverity.
 */
package com.solnonia.vtlib.form.perform;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.solnonia.vtlib.AppResources;
import com.solnonia.vtlib.model.impl.DvirPointSeverity;

import java.util.ArrayList;
import java.util.List;

public class DvirSeverityAdapter extends BaseAdapter {

    private Context context;
    private boolean enabled = false;

    /**
     * Icons line up by index with severities, so LOW gets green, MEDIUM amber and HIGH red; the
     * two lists must keep the same length and order.
     */
    private List<Integer> severityIcons = new ArrayList<Integer>() {
        {
            add(AppResources.DrawableIds.ic_alert_green500);
            add(AppResources.DrawableIds.ic_alert_amber500);
            add(AppResources.DrawableIds.ic_alert_red500);
        }
    };

    private List<DvirPointSeverity> severities = new ArrayList<DvirPointSeverity>() {
        {
            add(DvirPointSeverity.LOW);
            add(DvirPointSeverity.MEDIUM);
            add(DvirPointSeverity.HIGH);
        }
    };

    public DvirSeverityAdapter(Context context) {
        this.context = context;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public int getIconResource(int i) {
        return severityIcons.get(i);
    }

    public int indexOfSeverity(DvirPointSeverity severity) {
        // Returns -1 for a severity that is not in the list, such as null.
        return severities.indexOf(severity);
    }

    @Override
    public int getCount() {
        // The count comes from the icon list, which is why that list must match severities in
        // size.
        return severityIcons.size();
    }

    @Override
    public Object getItem(int i) {
        return getSeverity(i);
    }

    public DvirPointSeverity getSeverity(int i) {
        return severities.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Positions double as ids, because the list never changes.
        return i;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup parent) {

        // Recycled rows are reused, and a new row is inflated only when none is passed in.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(AppResources.Layout.insp_severity_list_item, null);
        }

        ImageView icon = (ImageView) convertView.findViewById(AppResources.ViewIds.imageView);
        TextView label = (TextView) convertView.findViewById(AppResources.ViewIds.textView);

        DvirPointSeverity severity = getSeverity(i);

        String severityStr = severity.toString();
        // The label is the severity's text with only its first letter in upper case; for example,
        // MEDIUM becomes Medium.
        String severityFormatted = severityStr.substring(0, 1).toUpperCase() + severityStr
                .substring(1)
                .toLowerCase();

        label.setText(severityFormatted);
        icon.setImageResource(severityIcons.get(i));

        return convertView;
    }
}
