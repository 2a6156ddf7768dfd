/*
 * Button that centres its left compound drawable and its text together as one group. Before
 * default drawing, onDraw shifts the canvas right by half of the width not used by the drawable,
 * padding and text. Only the left drawable slot is checked.
 */
package com.solnonia.drivertraq.main;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatButton;
import android.util.AttributeSet;

public class DrawableCenterButtonView extends AppCompatButton {

    public DrawableCenterButtonView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public DrawableCenterButtonView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DrawableCenterButtonView(Context context) {
        super(context);
    }

    @Override
    protected void onDraw(Canvas canvas) {

        Drawable[] drawables = getCompoundDrawables();
        if (drawables != null) {
            Drawable drawableLeft = drawables[0];
            if (drawableLeft != null) {
                float textWidth = getPaint().measureText(getText().toString());
                float drawablePadding = getCompoundDrawablePadding();
                float drawableWidth = drawableLeft.getIntrinsicWidth();
                float dawable_textWidth = textWidth + drawablePadding + drawableWidth;

                // Example: a 300px button with 100px of text, 8px padding and a 24px drawable has
                // 132px of content, so the canvas shifts 84px.
                canvas.translate((getWidth() - dawable_textWidth) / 2, 0);
            }
        }
        super.onDraw(canvas);
    }

}
