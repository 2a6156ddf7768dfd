package com.solnonia.vtlib.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.TextView;

import com.solnonia.vtlib.AppResources;

public class SelectorTextView extends TextView {

    /**
     * Static, so it is shared by every instance. It is the default used when the
     * attribute is absent.
     */
    public static float pressAlpha = 0.5f;

    private float mPressAlpha = pressAlpha;

    public SelectorTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SelectorTextView(Context context) {
        this(context,null);
    }

    public SelectorTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Load attributes
        final TypedArray array = context.getTheme().obtainStyledAttributes(
                attrs, AppResources.Styleable.TextAlpha, defStyleAttr, 0);

        mPressAlpha = array.getFloat(AppResources.Styleable.TextAlpha_text_press_alpha, pressAlpha);

        array.recycle();
    }

    @Override
    public void setPressed(boolean pressed) {
        super.setPressed(pressed);
        // Pressed state uses this instance's press alpha, and release always restores 1.0.
        setAlpha(pressed ? mPressAlpha : 1.0f);
    }
}
