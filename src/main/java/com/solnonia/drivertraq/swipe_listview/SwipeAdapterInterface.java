package com.solnonia.drivertraq.swipe_listview;

/**
 * Supplies, per position, the view id of the SwipeLayout inside a row.
 */
public interface SwipeAdapterInterface {

	/**
	 * Return the resource of {@link SwipeLayout}
	 * @param position position of item
	 * @return resource
	 */
	int getSwipeLayoutId(int position);

}
