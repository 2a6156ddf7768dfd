/*
 * Renders a settings list of SettingItem rows in three layouts chosen from each item's actionId: a
 * night-mode slide button row, a switch row bound to stored monitoring preferences, and a
 * clickable header row for every other id. getItemViewType picks the layout, and getView inflates
 * or recycles it. Toggling the switch row reads and writes AppPreferences and posts a FlagHolder
 * event on the default EventBus. Header clicks are forwarded to the OnHeaderClickListener with the
 * item's actionId, and the slide button gets the listener stored by setSwitchListener.
 */
package com.solnonia.vtlib.preferences;

import android.content.Context;
import android.support.v7.widget.SwitchCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.solnonia.vtlib.AppResources;
import com.solnonia.vtlib.app.VtApplication;
import com.solnonia.vtlib.events.FlagHolder;
import com.solnonia.vtlib.views.SlideButton;

import org.greenrobot.eventbus.EventBus;

import java.util.List;

public class PreferenceListAdapter extends ArrayAdapter<SettingItem> {

    /**
     * View type ids must stay within 0 to getViewTypeCount()-1, because ListView indexes its
     * recycle bins by them.
     */
    private int HEADER_TYPE = 0;
    private int NIGHT_MODE_TYPE = 1;
    private int SWITCH_TYPE = 2;
    private AppPreferences userPrefs;

    private LayoutInflater inflater;
    private SlideButton.OnStateChangeListener switchListener;
    private OnHeaderClickListener headerClickListener;

    private static class HeaderViewHolder {
        ImageView icon;
        TextView title;
        TextView summary;
        View container;
    }

    private class SwitchViewHolder {
        View view;
        TextView title;
        TextView summary;
        SwitchCompat switchBtn;

        SwitchViewHolder(View v) {
            view = v;
            title = (TextView) v.findViewById(AppResources.ViewIds.title);
            summary = (TextView) v.findViewById(AppResources.ViewIds.summary);
            switchBtn = (SwitchCompat) v.findViewById(AppResources.ViewIds.switch_btn);
        }

        /**
         * The checked state comes from stored preferences rather than the item, so a recycled row
         * always shows the current real-time alert setting.
         */
        void bind(final SettingItem item) {
            title.setText(item.title);
            summary.setText(item.summary);

            boolean hosMonitoringEnabled = userPrefs.isHosMonitoringEnabled();
            switchBtn.setChecked(hosMonitoringEnabled);

            view.setOnClickListener(v -> {
                // Flips the state shown on the switch, then persists and broadcasts it, so the
                // whole row acts as the toggle.
                boolean enabled = !switchBtn.isChecked();
                switchBtn.setChecked(enabled);
                userPrefs.setHosMonitoringEnabled(enabled);
                // Subscribers learn the new value through the FlagHolder event without holding a
                // reference to this adapter.
                EventBus.getDefault().post(new FlagHolder(enabled));
            });
        }
    }

    /**
     * The listener is attached when a night-mode row is inflated, so it has to be set before that
     * row is first built.
     */
    public void setSwitchListener(SlideButton.OnStateChangeListener listener) {
        switchListener = listener;
    }

    @Override
    public int getViewTypeCount() {
        // Must match the three ids returned by getItemViewType.
        return 3; // Number of different view types
    }

    @Override
    public int getItemViewType(int position) {
        // Request view type for position
        SettingItem item = getItem(position);

        // For example, actionId -1 gives the night-mode row, 11 gives the switch row, and any
        // other value, such as 3, gives a header.
        if (item.actionId == (-1)) {
            // Night mode slide button item
            return NIGHT_MODE_TYPE;
        } else if (item.actionId == (11)) {
            return SWITCH_TYPE;
        }

        // HEADER
        return HEADER_TYPE;
    }

    interface OnHeaderClickListener {
        void onClick(int actionId);
    }

    /**
     * The listener is read at click time, so it can be set after rows are bound. While it is null,
     * clicks do nothing.
     */
    public void setHeaderClickListener(OnHeaderClickListener headerClickListener) {
        this.headerClickListener = headerClickListener;
    }

    public PreferenceListAdapter(Context context, List<SettingItem> actionItems) {
        super(context, 0, actionItems);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        userPrefs = VtApplication.getInstance().getAppComponent().getAppPreferences();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        final SettingItem item = getItem(position);
        int type = getItemViewType(position);

        if (type == NIGHT_MODE_TYPE) {
            // Night-mode rows ignore convertView and are inflated anew on every call.
            v = inflater.inflate(AppResources.Layout.drawer_list_item_pro_night_mode, parent, false);
            // Bind the listener/view to the button in the night mode layout
            ((SlideButton) v.findViewById(AppResources.ViewIds.night_mode_change)).setListener(switchListener);
        } else if (type == SWITCH_TYPE) {

            SwitchViewHolder holder;

            // ListView only hands back a convertView of the same view type, so its tag is known to
            // be a SwitchViewHolder.
            if (convertView == null) {
                v = inflater.inflate(AppResources.Layout.custom_preference_switch_item, parent, false);
                holder = new SwitchViewHolder(v);
                v.setTag(holder);
            } else holder = (SwitchViewHolder) convertView.getTag();

            holder.bind(item);

        } else if (type == HEADER_TYPE) {
            HeaderViewHolder holder;

            if (convertView == null) {
                v = inflater.inflate(AppResources.Layout.custom_preference_header_item, parent, false);
                holder = new HeaderViewHolder();

                holder.icon = (ImageView) v.findViewById(AppResources.ViewIds.icon);
                holder.title = (TextView) v.findViewById(AppResources.ViewIds.title);
                holder.summary = (TextView) v.findViewById(AppResources.ViewIds.summary);
                holder.container = v.findViewById(AppResources.ViewIds.container);

                v.setTag(holder);
            } else {
                holder = (HeaderViewHolder) convertView.getTag();
            }

            // The listener is set again on every bind, so a recycled row reports the actionId of
            // the item it now shows.
            holder.container.setOnClickListener(v1 -> {
                if (headerClickListener != null) {
                    headerClickListener.onClick(item.actionId);
                }
            });

            // The icon is hidden for every header item.
            holder.icon.setVisibility(View.GONE);

            holder.title.setText(item.title);

            String itemSummary = item.summary;
            // An empty or null summary collapses the summary view, so the title takes its space.
            if (!TextUtils.isEmpty(itemSummary)) {
                holder.summary.setVisibility(View.VISIBLE);
                holder.summary.setText(itemSummary);
            } else {
                holder.summary.setVisibility(View.GONE);
            }
        }

        return v;

    }
}
