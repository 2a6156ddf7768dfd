/*
 * Image view that gives touch feedback by dropping to half opacity while pressed and returning to
 * full opacity once the pressed state clears.
 */
package com.solnonia.vtlib.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class SelectorImageView extends ImageView {

    public SelectorImageView(Context context) {
        this(context, null);
    }

    public SelectorImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SelectorImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setPressed(boolean pressed) {
        super.setPressed(pressed);
        setAlpha(pressed ? 0.5f : 1.0f);
    }
}
