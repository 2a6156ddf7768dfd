package com.solnonia.vtlib.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.TextView;

import com.solnonia.vtlib.AppResources;

public class SelectorTextView extends TextView {

    /**
     * Static, so it is shared by every instance. Each constructor overwrites it, and when the
     * attribute is absent the current shared value is kept.
     */
    public static float pressAlpha = 0.5f;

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

        pressAlpha = array.getFloat(AppResources.Styleable.TextAlpha_text_press_alpha, pressAlpha);

        array.recycle();
    }

    @Override
    public void setPressed(boolean pressed) {
        super.setPressed(pressed);
        // Pressed state uses the shared pressAlpha, and release always restores 1.0.
        setAlpha(pressed ? pressAlpha : 1.0f);
    }
}
