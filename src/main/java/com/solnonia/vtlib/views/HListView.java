/*
 * Lays out every item of a ListAdapter in one horizontal row inside a scroll view, and rebuilds
 * the whole row whenever the adapter reports a change. The selection index survives rebuilds, so
 * the item at that position is marked selected again each time. Views are not recycled: fill calls
 * getView with a null convertView for every position.
 */
package com.solnonia.vtlib.views;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

/** A horizontal list: the adapter's views side by side in a HorizontalScrollView. */
public class HListView extends HorizontalScrollView {
    /**
     * The scroll view's single child; all item views are placed in it.
     */
    private final LinearLayout row;
    private ListAdapter adapter;
    /**
     * -1 means no selection; a position past the current count marks nothing.
     */
    private int selection = -1;
    /**
     * A change and an invalidation both rebuild from scratch.
     */
    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            fill();
        }

        @Override
        public void onInvalidated() {
            fill();
        }
    };

    public HListView(Context context) {
        this(context, null);
    }

    public HListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        row = new LinearLayout(context);
        row.setOrientation(LinearLayout.HORIZONTAL);
        // A HorizontalScrollView takes only one direct child, so items go into row and not into
        // this view.
        addView(row);
    }

    public ListAdapter getAdapter() {
        return adapter;
    }

    public void setAdapter(ListAdapter adapter) {
        // Unregistering the old adapter first keeps its later changes from rebuilding this row;
        // setAdapter(null) just clears the row.
        if (this.adapter != null) this.adapter.unregisterDataSetObserver(observer);
        this.adapter = adapter;
        if (adapter != null) adapter.registerDataSetObserver(observer);
        fill();
    }

    private void fill() {
        row.removeAllViews();
        if (adapter == null) return;
        for (int i = 0; i < adapter.getCount(); i++) {
            // A null convertView asks for a fresh view for every item on every fill.
            View child = adapter.getView(i, null, row);
            child.setSelected(i == selection);
            row.addView(child);
        }
    }

    /** Marks the item at position selected and scrolls it into view. */
    public void setSelection(int position) {
        selection = position;
        // Existing children are updated in place, without a rebuild.
        for (int i = 0; i < row.getChildCount(); i++) row.getChildAt(i).setSelected(i == position);
        if (position >= 0 && position < row.getChildCount()) {
            final View child = row.getChildAt(position);
            // Posted so the scroll uses the child's left edge after any pending layout; with items
            // 100 px wide, position 3 scrolls to x 300.
            post(() -> smoothScrollTo(child.getLeft(), 0));
        }
    }
}
