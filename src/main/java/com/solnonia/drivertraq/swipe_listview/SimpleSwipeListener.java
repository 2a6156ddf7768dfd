/*
 * No-op implementation of every SwipeLayout.SwipeListener callback, so a subclass overrides only
 * the events it needs, as PositionSwipeListener does with start-open, open and close.
 */
package com.solnonia.drivertraq.swipe_listview;

public class SimpleSwipeListener implements SwipeLayout.SwipeListener {

	@Override
	public void onClose(SwipeLayout layout) {

	}

	@Override
	public void onUpdate(SwipeLayout layout, int leftOffset, int topOffset) {

	}

	@Override
	public void onStartOpen(SwipeLayout layout) {

	}

	@Override
	public void onOpen(SwipeLayout layout) {

	}

	@Override
	public void onHandRelease(SwipeLayout layout, float xvel, float yvel) {
	}
	@Override
	public void onStartClose(SwipeLayout layout) {
	}
}
