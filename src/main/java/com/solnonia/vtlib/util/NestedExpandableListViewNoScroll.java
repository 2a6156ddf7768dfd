package com.solnonia.vtlib.util;

import android.content.Context;
import android.util.AttributeSet;

/** A full-height expandable list that never scrolls itself. */
public class NestedExpandableListViewNoScroll extends NestedExpandableListView {

    public NestedExpandableListViewNoScroll(Context context, AttributeSet attrs) {
        super(context, attrs);
        setVerticalScrollBarEnabled(false);
    }
}
