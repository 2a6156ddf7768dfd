/*
 * Tracks which list rows have their SwipeLayout open and keeps that state right as row views are
 * recycled. bindSwipeLayout attaches a position-aware swipe listener and a layout listener to each
 * SwipeLayout once, and keeps them in a tag so later bindings only update their position. Swipe
 * callbacks record open rows in openPosition in Single mode or in selectedPositions in Multiple
 * mode. The layout listener reapplies that recorded state on each layout, and in Single mode
 * opening one layout closes every other tracked layout.
 */
package com.solnonia.drivertraq.swipe_listview;

import android.view.View;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.WeakHashMap;

public class SwipeItemManager {

	protected SwipeAdapterInterface adapter;

	public final int invalidPosition = -1;
	private SwipeModes.ChoiceMode mode = SwipeModes.ChoiceMode.Single;
	protected int openPosition = invalidPosition;
	protected Set<Integer> selectedPositions = new HashSet();
	/**
	 * Weak-keyed, so layouts the list drops are not held here; closeOthers walks whichever are
	 * still referenced.
	 */
	protected Set<SwipeLayout> openLayouts = Collections.newSetFromMap(new WeakHashMap<SwipeLayout, Boolean>());

	public SwipeItemManager(SwipeAdapterInterface adapter) {
		if (adapter == null) {
			throw new IllegalArgumentException("SwipeAdapterInterface can not be null");
		} else {
			this.adapter = adapter;
		}
	}

	/**
	 * Each mode reads a different field, so switching discards all recorded open state.
	 */
	public void setMode(SwipeModes.ChoiceMode mode) {
		this.mode = mode;
		this.selectedPositions.clear();
		this.openLayouts.clear();
		this.openPosition = invalidPosition;
	}

	public void bindSwipeLayout(View convertView, int position) {
		int resId = this.adapter.getSwipeLayoutId(position);
		SwipeLayout sl = (SwipeLayout)convertView.findViewById(resId);
		if (sl == null) {
			throw new IllegalStateException("can not find SwipeLayout in target view");
		} else if (sl.getTag(resId) == null) {
			SwipeStateListener lis = new SwipeStateListener(position);
			PositionSwipeListener swl = new PositionSwipeListener(position);
			sl.addSwipeListener(swl);
			sl.addOnLayoutListener(lis);
			sl.setTag(resId, new SwipeHolder(position, swl, lis));
			this.openLayouts.add(sl);
		} else {
			// Recycled view: the existing listeners are pointed at the new position, so open state
			// is recorded and restored for the row now shown.
			SwipeHolder sh = (SwipeHolder)sl.getTag(resId);
			sh.swipeListener.setPosition(position);
			sh.tapListener.setPosition(position);
			sh.position = position;
		}
	}

	public void closeOthers(SwipeLayout sl) {
		for (SwipeLayout layout : this.openLayouts) {
			if (layout != sl) {
				layout.close();
			}
		}
	}

	public boolean isOpen(int position) {
		// Single mode compares with the one openPosition, which is -1 when no row is open.
		return this.mode == SwipeModes.ChoiceMode.Multiple?this.selectedPositions.contains(position):this.openPosition == position;
	}

	class SwipeHolder {
		int position;
		PositionSwipeListener swipeListener;
		SwipeStateListener tapListener;

		SwipeHolder(int position, PositionSwipeListener swipeListener, SwipeStateListener tapListener) {
			this.swipeListener = swipeListener;
			this.tapListener = tapListener;
			this.position = position;
		}
	}

	class SwipeStateListener implements SwipeLayout.LayoutListener {
		private int position;

		SwipeStateListener(int position) {
			this.position = position;
		}

		public void setPosition(int position) {
			this.position = position;
		}

		@Override
		public void onLayout(SwipeLayout sl) {
			// Runs on each layout of the row and reapplies the recorded state, so a recycled view
			// does not keep the open or closed look of the row it showed before.
			if (SwipeItemManager.this.isOpen(this.position)) {
				sl.open(false, false);
			} else {
				sl.close(false, false);
			}

		}
	}

	class PositionSwipeListener extends SimpleSwipeListener {
		private int position;

		PositionSwipeListener(int position) {
			this.position = position;
		}

		@Override
		public void onStartOpen(SwipeLayout sl) {
			if (SwipeItemManager.this.mode == SwipeModes.ChoiceMode.Single) {
				SwipeItemManager.this.closeOthers(sl);
			}

		}

		@Override
		public void onOpen(SwipeLayout sl) {
			if (SwipeItemManager.this.mode == SwipeModes.ChoiceMode.Multiple) {
				SwipeItemManager.this.selectedPositions.add(this.position);
			} else {
				// openPosition is assigned after closeOthers, so any onClose those close calls may
				// fire cannot clear the new value.
				SwipeItemManager.this.closeOthers(sl);
				SwipeItemManager.this.openPosition = this.position;
			}

		}

		@Override
		public void onClose(SwipeLayout sl) {
			if (SwipeItemManager.this.mode == SwipeModes.ChoiceMode.Multiple) {
				SwipeItemManager.this.selectedPositions.remove(Integer.valueOf(this.position));
			} else {
				SwipeItemManager.this.openPosition = invalidPosition;
			}

		}

		public void setPosition(int position) {
			this.position = position;
		}
	}
}
