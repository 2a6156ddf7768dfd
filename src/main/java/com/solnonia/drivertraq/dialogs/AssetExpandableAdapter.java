/*
 * Feeds an expandable list whose group headers and child rows come from fixed string arrays, and
 * styles each child row by the selection flag of the matching asset. Child rows under group 0 read
 * firstGroupAssets, rows under any other group read secondGroupAssets, and both are indexed by the
 * same child position as childNames. updateAssets swaps in new asset lists and asks the list to
 * redraw, while the name arrays stay as they were given to the constructor. A tap on a group's
 * check icon goes to the supplied listener, which finds the group position and expanded state in a
 * map stored as the icon's tag.
 */
package com.solnonia.drivertraq.dialogs;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solnonia.model.IAsset;
import com.solnonia.vtlib.AppResources;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AssetExpandableAdapter extends BaseExpandableListAdapter {

    private String[] groupNames;
    /**
     * Row g holds the child labels for group g, so getChildrenCount and getChild need one row per
     * entry of groupNames.
     */
    private String[][] childNames;
    private Context context;
    private List<IAsset> firstGroupAssets;
    private List<IAsset> secondGroupAssets;
    private List<String> secondGroupLabels;
    private List<String> firstGroupLabels;
    /**
     * When true, group 0's header text uses the cancel color instead of the normal group text
     * color.
     */
    private boolean highlightFirstGroup;

    /**
     * One listener shared by the check icon of every group header; it tells groups apart only
     * through the icon's tag map.
     */
    View.OnClickListener groupClickListener;

    public AssetExpandableAdapter(String[] groupNames, String[][] childNames, Context context
            ,List<IAsset> firstGroupAssets, List<IAsset> secondGroupAssets, List<String> firstGroupLabels, List<String> secondGroupLabels, View.OnClickListener groupClickListener, boolean highlightFirstGroup) {

        this.groupNames = groupNames;
        this.childNames = childNames;
        this.context = context;
        this.firstGroupAssets = firstGroupAssets;
        this.secondGroupAssets = secondGroupAssets;
        this.firstGroupLabels = firstGroupLabels;
        this.secondGroupLabels = secondGroupLabels;
        this.groupClickListener = groupClickListener;
        this.highlightFirstGroup = highlightFirstGroup;


    }

    public AssetExpandableAdapter() {
    }

    /**
     * Replaces both asset lists and calls notifyDataSetChanged so visible child rows re-read
     * selection flags; childNames is untouched, so each new list must still be at least as long as
     * its matching childNames row.
     */
    public void updateAssets(List<IAsset> firstGroupAssets, List<IAsset> secondGroupAssets)
    {
        this.firstGroupAssets = firstGroupAssets;
        this.secondGroupAssets = secondGroupAssets;
        notifyDataSetChanged();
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
        // Ids are plain positions, so child ids repeat across groups (child 0 of every group gets
        // id 0).
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded,
                             View convertView, ViewGroup parent) {

        GroupViewHolder holder;

        // Inflates only when there is no recycled view; the holder stored in the tag saves the
        // findViewById lookups on later binds.
        if(convertView == null)
        {
            convertView = LayoutInflater.from(context).inflate(AppResources.Layout.estate_dialog_list_group_item, null);
            holder = new GroupViewHolder();

            holder.label = (TextView) convertView.findViewById(AppResources.ViewIds.menu_text);
            holder.checkIcon = (ImageView) convertView.findViewById(AppResources.ViewIds.menu_checked);
            holder.arrowIcon = (ImageView) convertView.findViewById(AppResources.ViewIds.button_down);

            convertView.setTag(holder);
        }
        else
            holder  = (GroupViewHolder)convertView.getTag();

        String group = groupNames[groupPosition];
        holder.label.setText(group);

        // A fresh map on each bind, because a recycled header may now belong to another group; for
        // example, the icon of a collapsed second group carries {groupPosition=1,
        // isExpanded=false}.
        Map<String, Object> viewTag = new HashMap<String, Object>();
        viewTag.put("groupPosition", groupPosition);
        viewTag.put("isExpanded", isExpanded);

        holder.checkIcon.setTag(viewTag);
        holder.checkIcon.setOnClickListener(groupClickListener);


        // Resetting to the down arrow first keeps a recycled header from an expanded group from
        // still showing the up arrow.
        holder.arrowIcon.setBackgroundResource(AppResources.DrawableIds.buttondown_black);

        if(isExpanded)
           holder.arrowIcon.setBackgroundResource(AppResources.DrawableIds.buttonup_black);

        // Both branches set a color so a recycled header that once showed the highlighted group 0
        // gets the normal color back.
        if (groupPosition == 0 && highlightFirstGroup) {
            holder.label.setTextColor(convertView.getResources().getColor(AppResources.ColorIds.switch_equipment_cancel_color));
        } else {
            holder.label.setTextColor(convertView.getResources().getColor(AppResources.ColorIds.expand_list_group_text_color));
        }

        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition,
                             boolean isLastChild, View convertView, ViewGroup parent) {

        ChildViewHolder holder;

        if(convertView == null)
        {
            convertView = LayoutInflater.from(context).inflate(AppResources.Layout.switch_equipment_dialog_list_item, null);
            holder = new ChildViewHolder();

            holder.label = (TextView) convertView.findViewById(AppResources.ViewIds.menu_text);
            holder.layout = (LinearLayout) convertView.findViewById(AppResources.ViewIds.menu_list_item);

            convertView.setTag(holder);

        }
        else
            holder  = (ChildViewHolder)convertView.getTag();


        String child = childNames[groupPosition][childPosition];

        holder.label.setText(child);

        // Mark selected assets with their own background
        if (groupPosition == 0) {
            // get(childPosition) throws IndexOutOfBoundsException if firstGroupAssets is shorter
            // than this group's childNames row; each branch sets both the selected state and the
            // background so recycled rows drop the previous row's look.
            if (!firstGroupAssets.get(childPosition).isSelected()) {

                holder.label.setSelected(false);
                holder.label.setBackgroundResource(AppResources.ColorIds.EquipmentChildColor);
            } else {
                holder.label.setSelected(true);
                holder.label.setBackgroundResource((AppResources.DrawableIds.switch_equipment_corner_background));
            }
        } else {
            // Any group index other than 0, including 2 or higher, is looked up in
            // secondGroupAssets.
            if (!secondGroupAssets.get(childPosition).isSelected()) {

                holder.label.setSelected(false);
                holder.label.setBackgroundResource(AppResources.ColorIds.EquipmentChildColor);
            } else {
                holder.label.setSelected(true);
                holder.label.setBackgroundResource((AppResources.DrawableIds.switch_equipment_corner_background));
            }
        }

        return convertView;
    }

    /**
     * Caches the child row's view lookups in the row's tag.
     */
    class ChildViewHolder
    {
        TextView label;
        LinearLayout layout;
    }

    class GroupViewHolder
    {
        TextView label;
        ImageView checkIcon;
        ImageView arrowIcon;
    }

}
