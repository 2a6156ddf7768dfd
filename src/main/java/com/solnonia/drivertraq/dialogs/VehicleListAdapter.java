/*
 * Feeds an expandable list of vehicle groups and their entries. Group titles come from a
 * one-dimensional name array, and each group's entries come from the matching row of a
 * two-dimensional array. getGroupView and getChildView reuse recycled views through holder objects
 * kept in the view tag, set the text, and then apply day or night colors on API 26 and above.
 * Group rendering sets the nightMode field by checking the heading text color in the surrounding
 * window. Child rendering only reads that field, so children follow whatever the latest group
 * render found. Clicks on a group's check icon go to the listener supplied by the caller.
 */
package com.solnonia.drivertraq.dialogs;

import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.support.v7.app.AppCompatDelegate;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solnonia.model.IAsset;
import com.solnonia.vtlib.AppResources.ColorIds;
import com.solnonia.vtlib.AppResources.DrawableIds;
import com.solnonia.vtlib.AppResources.Layout;
import com.solnonia.vtlib.AppResources.ViewIds;
import com.solnonia.vtlib.util.NestedExpandableListView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VehicleListAdapter extends BaseExpandableListAdapter {

    private String[] groupNames;
    /**
     * Row g holds the entry names of group g, so a row must exist for each index of groupNames;
     * each row's length is that group's child count.
     */
    private String[][] childNames;
    private Context context;
    private List<IAsset> vehicleList;
    private List<IAsset> secondaryVehicleList;
    private List<String> groupKeys;
    private List<String> childKeys;
    /**
     * Written in getGroupView and read by both color helpers under MODE_NIGHT_AUTO; it stays false
     * until the first group is bound.
     */
    private boolean nightMode;
    /**
     * One listener shared by every group's check icon; it tells groups apart through the map
     * stored in the icon's tag.
     */
    View.OnClickListener checkClickListener;

    public VehicleListAdapter(String[] groups,
                              String[][] children,
                              Context context,
                              List<IAsset> vehicleList,
                              List<IAsset> secondaryVehicleList,
                              List<String> groupKeys,
                              List<String> childKeys,
                              View.OnClickListener checkClickListener) {
        this.groupNames = groups;
        this.childNames = children;
        this.context = context;
        this.vehicleList = vehicleList;
        this.secondaryVehicleList = secondaryVehicleList;
        this.groupKeys = groupKeys;
        this.childKeys = childKeys;
        this.checkClickListener = checkClickListener;
    }

    @Override
    public int getGroupCount() {
        return groupNames.length;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return childNames[groupPosition].length;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return groupNames[groupPosition];
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return childNames[groupPosition][childPosition];
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Child ids are positions within their own group, so children of different groups share
        // ids such as 0.
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }


    @Override
    public View getGroupView(
            int groupPosition,
            boolean isExpanded,
            View convertView,
            ViewGroup parent) {

        GroupViewHolder holder;
        // Inflates only when there is no view to recycle; the holder is cached in the tag so each
        // view's lookups happen once.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(
                    Layout.estate_dialog_list_group_item, null);

            holder = new GroupViewHolder();
            holder.title = (TextView) convertView.findViewById(
                    ViewIds.menu_text);

            holder.checkIcon = (ImageView) convertView
                    .findViewById(ViewIds.menu_checked);

            holder.arrowIcon = (ImageView) convertView
                    .findViewById(ViewIds.button_down);

            convertView.setTag(holder);

        } else {
            holder = (GroupViewHolder) convertView.getTag();
        }
        String name = groupNames[groupPosition];

        holder.title.setText(name);
        // A fresh map on each bind makes a recycled icon carry this group's position and expanded
        // state, not those of the group it last showed.
        Map<String, Object> map = new HashMap<>();
        map.put("groupPosition", groupPosition);
        map.put("isExpanded", isExpanded);
        holder.checkIcon.setTag(map);
        holder.checkIcon.setOnClickListener(checkClickListener);

        // Resets to the down arrow first, because a recycled view may still show the up arrow from
        // an expanded group.
        holder.arrowIcon.setBackgroundResource(DrawableIds.buttondown_black);
        if (isExpanded) {
            holder.arrowIcon.setBackgroundResource(DrawableIds.buttonup_black);
        }

        // Recomputed on every group bind, just before the color helper that reads it.
        nightMode = isDarkTheme(parent);

        applyGroupColors(convertView);

        return convertView;
    }

    private boolean isDarkTheme(ViewGroup parent) {
        // Casts the parent to NestedExpandableListView and finds the title in its root view. The
        // parent must be that type and the root must contain tv_select_vehicle_title.
        int currentListTextColorHeading =
                ((TextView) ((NestedExpandableListView) parent).getRootView()
                        .findViewById(ViewIds.tv_select_vehicle_title)).getCurrentTextColor();
        // Dark theme when the heading's current text color equals this fixed color int; any other
        // color counts as light.
        if (currentListTextColorHeading == -8746087)
            return true;
        else
            return false;
    }

    private void applyGroupColors(View convertView) {
        // Below API 26, group rows keep the colors from their layout.
        if (Build.VERSION.SDK_INT < 26 /*Build.VERSION_CODES.O*/) {
            return;
        }
        // Oreo styles
        VehicleListAdapter.GroupViewHolder tags = (VehicleListAdapter.GroupViewHolder) convertView.getTag();
        int mode = AppCompatDelegate.getDefaultNightMode();
        switch (mode) {
            // Any mode other than MODE_NIGHT_NO and MODE_NIGHT_AUTO, MODE_NIGHT_YES among them,
            // gets the dark background and light text.
            default:
                convertView.setBackgroundColor(context.getResources().getColor(ColorIds.common_color_293035));
                tags.title.setTextColor(context.getResources().getColor(ColorIds.common_color_afb9c2));
                break;
            case AppCompatDelegate.MODE_NIGHT_NO:
                convertView.setBackgroundColor(context.getResources().getColor(ColorIds.white));
                tags.title.setTextColor(context.getResources().getColor(ColorIds.common_color_4c5c6a));
                break;
            // In auto mode the choice falls to the nightMode detected from the heading color.
            case AppCompatDelegate.MODE_NIGHT_AUTO:
                if (nightMode) {
                    convertView.setBackgroundColor(context.getResources().getColor(ColorIds.common_color_293035));
                    tags.title.setTextColor(context.getResources().getColor(ColorIds.common_color_afb9c2));
                } else {
                    convertView.setBackgroundColor(context.getResources().getColor(ColorIds.white));
                    tags.title.setTextColor(context.getResources().getColor(ColorIds.common_color_4c5c6a));
                }
                break;
        }
    }

    @Override
    public View getChildView(
            int groupPosition,
            int childPosition,
            boolean isExpanded,
            View convertView,
            ViewGroup parent) {

        ChildViewHolder holder;

        // Same recycling pattern as the group view, with the holder kept in the tag.
        if (convertView == null) {

            convertView = LayoutInflater.from(context).inflate(
                    Layout.estate_dialog_list_item, null);
            holder = new ChildViewHolder();
            holder.label = (TextView)
                    convertView.findViewById(ViewIds.menu_text);

            holder.container = (LinearLayout) convertView.findViewById(
                    ViewIds.menu_list_item);

            convertView.setTag(holder);

        } else {
            holder = (ChildViewHolder) convertView.getTag();
        }

        String name = childNames[groupPosition][childPosition];
        holder.label.setText(name);
        // Uses the nightMode left by the latest getGroupView call, not a fresh check.
        applyChildBackground(convertView);
        return convertView;
    }

    private void applyChildBackground(View convertView) {
        // Below API 26, child rows keep their layout's background.
        if (Build.VERSION.SDK_INT < 26 /*Build.VERSION_CODES.O*/) {
            return;
        }
        int mode = AppCompatDelegate.getDefaultNightMode();
        Resources resources;
        switch (mode) {
            // Modes other than MODE_NIGHT_NO and MODE_NIGHT_AUTO get the night selector drawable.
            default:
                resources = context.getResources();
                convertView.setBackground(resources.getDrawable(DrawableIds.selector_select_vehicle_item_night_bg));
                break;
            case AppCompatDelegate.MODE_NIGHT_NO:
                resources = context.getResources();
                convertView.setBackground(resources.getDrawable(DrawableIds.selector_select_vehicle_item_day_bg));
                break;
            // Auto mode picks the night or day selector from the detected nightMode.
            case AppCompatDelegate.MODE_NIGHT_AUTO:
                if (nightMode) {
                    resources = context.getResources();
                    convertView.setBackground(resources.getDrawable(DrawableIds.selector_select_vehicle_item_night_bg));
                } else {
                    resources = context.getResources();
                    convertView.setBackground(resources.getDrawable(DrawableIds.selector_select_vehicle_item_day_bg));
                }

                break;
        }
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /**
     * Cached lookups for a child row, stored in the row's tag.
     */
    class ChildViewHolder {
        TextView label;
        LinearLayout container;
    }

    /**
     * Cached lookups for a group row, stored in the row's tag and read back by applyGroupColors.
     */
    class GroupViewHolder {
        TextView title;
        ImageView checkIcon;
        ImageView arrowIcon;
    }
}
