package com.solnonia.vtlib.title_bar;

import android.app.Activity;
import android.graphics.Color;
import android.view.WindowManager;

/**
 * Paints the status bar: the color darkened by a translucent black of the given alpha (0 keeps the
 * color as it is; the two-argument form darkens by the default alpha).
 */
public class StatusBarColorUtils {
    private static final int DEFAULT_ALPHA = 112;

    public static void setColor(Activity activity, int color) {
        setColor(activity, color, DEFAULT_ALPHA);
    }

    public static void setColor(Activity activity, int color, int alpha) {
        float a = 1 - alpha / 255f;
        int darkened = Color.argb(255, (int) (Color.red(color) * a + 0.5), (int) (Color.green(color) * a + 0.5),
                (int) (Color.blue(color) * a + 0.5));
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        activity.getWindow().setStatusBarColor(darkened);
    }
}
