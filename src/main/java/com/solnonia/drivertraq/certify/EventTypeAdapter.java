/*
 * Spinner adapter for duty event types tied to one daily log. Both the closed view and the
 * drop-down show localized labels, but only the drop-down greys out entries that isEnabled
 * rejects. On the current log, the rejected entry is the driver's present status unless an
 * agriculture exception, personal conveyance or yard moves applies. The session is fetched once at
 * construction and asked for the live status on every isEnabled call.
 */
package com.solnonia.drivertraq.certify;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.solnonia.model.IDriverDaily;
import com.solnonia.model.IDriverHos;
import com.solnonia.model.impl.EventType;
import com.solnonia.vtlib.app.VtApplication;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.util.DeviceUtils;

import java.util.List;

public class EventTypeAdapter extends ArrayAdapter {

    private int layoutResource;
    private int textViewResId;
    private List<EventType> eventTypes;
    private IUserSession session;
    private IDriverDaily daily;

    public EventTypeAdapter(Context context, int resource, int textViewResourceId, List<EventType> objects,
                            IDriverDaily daily) {
        super(context, resource, textViewResourceId, objects);
        // Kept as a typed list so getEventType and getItem can return EventType without casting
        // the raw adapter items.
        eventTypes = objects;
        layoutResource = resource;
        textViewResId = textViewResourceId;
        com.solnonia.vtlib.app.SessionManager globalState = VtApplication.getComponent(context);
        session = globalState.getUserSession();
        this.daily = daily;
    }

    public EventType getEventType(int position) {
        return eventTypes.get(position);
    }

    @Override
    public Object getItem(int position) {
        return getEventType(position);
    }

    @Override
    public boolean isEnabled(int position) {
        // On today's log the driver's current status is disabled unless today has an agriculture
        // exception or the driver is in personal conveyance or yard moves. Every other entry, and
        // every entry on other days, stays enabled.
        if (daily.isCurrentLog()) {
            IDriverHos todayHos = session.getHosAlgorithm().getDriverHos();
            if (session.getHosAlgorithm().getDriverHos().getEventType() == getEventType(position)
                    && !todayHos.isAgricultureException()) {
                if (todayHos.isPersonalConveyance() || todayHos.isYardMoves()) {
                    return true;
                } else {
                    return false;
                }
            }
        }

        return true;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // The superclass builds the drop-down row from the constructor's layout; only its text and
        // enabled appearance are replaced here.
        View view = super.getDropDownView(position, convertView, parent);
        TextView textView = (TextView) view.findViewById(textViewResId);
        textView.setText(DeviceUtils.getLocalizedText(getContext(), getEventType(position).getLabelKey(), getEventType(position).getLabel()));
        textView.setEnabled(isEnabled(position));

        return view;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses a recycled row when one is given and inflates the layout otherwise. Unlike the
        // drop-down, this view is never greyed out.
        View view = convertView;
        if (view == null) {
            LayoutInflater vi = LayoutInflater.from(getContext());
            view = vi.inflate(layoutResource, parent, false);
        }
        TextView textView = (TextView) view.findViewById(textViewResId);
        textView.setText(DeviceUtils.getLocalizedText(getContext(), getEventType(position).getLabelKey(), getEventType(position).getLabel()));

        return view;
    }
}
