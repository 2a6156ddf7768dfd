/*
 * Makes the grid measure its height against a very large AT_MOST limit instead of the parent's, so
 * it reports the full height of all its rows.
 */
package com.solnonia.vtlib.util;

import android.content.Context;
import android.widget.GridView;

public class FixedHeightGridView extends GridView {

    public FixedHeightGridView(Context context) {
        super(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The size is shifted right by two because MeasureSpec stores the mode in the top two
        // bits.
        heightMeasureSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2,
                MeasureSpec.AT_MOST);

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
