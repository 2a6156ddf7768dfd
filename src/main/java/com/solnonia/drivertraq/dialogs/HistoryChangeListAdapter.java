/*
 * Feeds an ExpandableListView with string group titles and string children. The children form a
 * jagged array whose row index matches the group's position in the title list. Group and child
 * views are recycled: each new view stores a holder of its child views in its tag, and later binds
 * read the holder back instead of searching again. Group titles longer than 55 characters are
 * shortened before display.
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

import com.solnonia.vtlib.AppResources;

import java.util.List;

/**
 * Custom adapter for displaying an expandable list of items
 *
 */
public class HistoryChangeListAdapter extends BaseExpandableListAdapter {

	/**
	 * Can be replaced through setGroups, unlike childItems.
	 */
	private List<String> groupTitles;
	/**
	 * Row i holds the children of group i, so there must be at least as many rows as groups.
	 */
	private String[][] childItems;
	private Context context;

	class GroupViewHolder {
		TextView title;
		ImageView arrow;
	 }

	 class ChildViewHolder {
		 TextView label;
		 LinearLayout container;
	 }

	public HistoryChangeListAdapter(List<String> groups, String[][] children, Context context) {
		super();
		this.groupTitles = groups;
		this.childItems = children;
		this.context = context;
	}

	@Override
	public int getGroupCount() {
		return groupTitles.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// A missing row index throws, and a null row throws on length, so each group needs a
		// non-null row, even if it is empty.
		return childItems[groupPosition].length;
	}

	@Override
	public Object getGroup(int groupPosition) {
		return groupTitles.get(groupPosition);
	}

    /**
     * Method to replace the current list of groups (allows caller to simply refresh the list and resubmit)
     * @param groups new groups to assign to adapter
     */
    public void setGroups( List<String> groups ) {
        // Only the titles change, so the new list must still line up by index with the existing
        // child rows.
        this.groupTitles = groups;
        this.notifyDataSetChanged();
    }

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return childItems[groupPosition][childPosition];
	}

	@Override
	public long getGroupId(int groupPosition) {
		// Ids are positions, so child ids repeat in every group (the first child of each group is
		// 0).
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
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {

		View view = convertView;
		GroupViewHolder viewHolder;

		if (view == null) {
			LayoutInflater inflater = LayoutInflater.from(context);
			// Inflated without a parent. The tag set below is what lets a recycled view skip this
			// branch.
			view = inflater.inflate(AppResources.Layout.history_change_list_group_item, null);

			viewHolder = new GroupViewHolder();
			viewHolder.title = (TextView) view.findViewById(AppResources.ViewIds.menu_text);
			viewHolder.arrow = (ImageView)view.findViewById(AppResources.ViewIds.button_down);
			view.setTag(viewHolder);

		} else {
			// A recycled view always carries the holder set when it was first inflated.
			viewHolder = (GroupViewHolder) view.getTag();
		}

		// Trim text if too large and append ...
		String originalText = groupTitles.get(groupPosition);
		// A 60-character title shows as its first 54 characters plus "...", 57 in all. A title of
		// exactly 55 characters is shown unchanged.
		String text = (originalText.length() > 55)? originalText.substring(0,54) + "..." : originalText;
		viewHolder.title.setText(text);

		// Reset to the down arrow on every bind, because a recycled view may still show the up
		// arrow of an expanded group.
		viewHolder.arrow.setBackgroundResource(AppResources.DrawableIds.buttondown_black);

		if (isExpanded)
			viewHolder.arrow.setBackgroundResource(AppResources.DrawableIds.buttonup_black);


		return view;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {

		View view = convertView;
		ChildViewHolder viewHolder;

		if (view == null) {

			LayoutInflater inflater = LayoutInflater.from(context);
			view = inflater.inflate(AppResources.Layout.estate_dialog_list_item, null);

			viewHolder = new ChildViewHolder();
			viewHolder.label = (TextView)view.findViewById(AppResources.ViewIds.menu_text);
			viewHolder.container = (LinearLayout)view.findViewById(AppResources.ViewIds.menu_list_item);
			view.setTag(viewHolder);

		} else {
			viewHolder = (ChildViewHolder) view.getTag();
		}

		// Only the label is bound. The child text is shown as it is, without shortening.
		String text = childItems[groupPosition][childPosition];
		viewHolder.label.setText(text);

		return view;
	}

}
