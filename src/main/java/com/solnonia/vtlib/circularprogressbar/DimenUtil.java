package com.solnonia.vtlib.circularprogressbar;

import android.content.res.Resources;
import android.util.TypedValue;

public final class DimenUtil {
    private DimenUtil() {
    }

    /** Density-independent pixels to pixels for the given resources' display. */
    public static float dpToPx(Resources resources, float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, resources.getDisplayMetrics());
    }
}
