package com.solnonia.drivertraq.swipe_listview;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

/**
 * List items must contain a {@link com.solnonia.drivertraq.swipe_listview.SwipeLayout} whose id is returned by
 * {@link #getSwipeLayoutId(int)}.
 */
public abstract class SwipeAdapter extends BaseAdapter implements SwipeAdapterInterface {

	/**
	 * The manager receives this adapter so it can look up each row's SwipeLayout id through
	 * getSwipeLayoutId.
	 */
	protected SwipeItemManager itemManager = new SwipeItemManager(this);

	/**
	 * This method is final so every row passes through swipe binding. Subclasses supply views
	 * through createItemView and bindItemView instead. A new view is created on every call and
	 * convertView is not passed on.
	 */
	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		View v = createItemView(position, parent);
		// Binding comes before bindItemView, so the layout already carries its position listeners
		// when the row is filled.
		itemManager.bindSwipeLayout(v, position);
		bindItemView(position, v);
		return v;
	}

	/**
	 * Switching modes resets all open-state tracking in the manager.
	 */
	public void setMode(SwipeModes.ChoiceMode mode) {
		itemManager.setMode(mode);
	}

	/**
	 * Creates the item view; the swipe binding is done by getView.
	 */
	public abstract View createItemView(int position, ViewGroup parent);

	/**
	 * Fills the created item view with the data for the given position.
	 */
	public abstract void bindItemView(int position, View convertView);

}
