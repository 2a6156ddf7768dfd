/*
 * Text view that centres its left compound drawable together with its text, in the same way as
 * DrawableCenterButtonView. It also dims itself to pressAlpha while pressed. pressAlpha is read
 * from the TextAlpha attribute when the view is built from XML.
 */
package com.solnonia.drivertraq.main;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

import com.solnonia.vtlib.R;

public class DrawableCenterTextView extends AppCompatTextView {
    /**
     * Static, so the last view built with attributes sets it for every
     * instance.
     */
    public static float pressAlpha = 0.5f;

    public DrawableCenterTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // defStyle is passed as the default style attribute, so a themed text_press_alpha can
        // apply.
        TypedArray array = context.getTheme().obtainStyledAttributes(attrs, R.styleable.TextAlpha, defStyle, 0);
        // Keeps the current shared value when the attribute is absent.
        pressAlpha = array.getFloat(R.styleable.TextAlpha_text_press_alpha, pressAlpha);
        array.recycle();
    }

    public DrawableCenterTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray array = context.getTheme().obtainStyledAttributes(attrs, R.styleable.TextAlpha, 0, 0);
        pressAlpha = array.getFloat(R.styleable.TextAlpha_text_press_alpha, pressAlpha);
        array.recycle();
    }

    public DrawableCenterTextView(Context context) {
        // This constructor leaves pressAlpha at whatever value it last held.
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
                float dawable_textWidth = textWidth +drawablePadding + drawableWidth;

                // The canvas moves right by half the unused width. For example, 200px of width
                // with 120px of content shifts it 40px.
                canvas.translate((getWidth() - dawable_textWidth)/2, 0);
            }
        }

        super.onDraw(canvas);
    }

    @Override
    public void setPressed(boolean pressed) {
        super.setPressed(pressed);

        // Alpha returns to fully opaque on release.
        setAlpha(pressed ? pressAlpha : 1f);
    }
}
