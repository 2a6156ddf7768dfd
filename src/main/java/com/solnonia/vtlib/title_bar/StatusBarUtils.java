/*
 * Sets the status bar color and switches its icons between dark and light, first through two
 * vendor window extensions reached by reflection and then through the platform flag on API 23 and
 * later. applyDarkStatusBar stops at the first method that reports success, and setStatusBarColor
 * uses that result to pick a StatusBarColorUtils.setColor overload.
 */
package com.solnonia.vtlib.title_bar;

import android.app.Activity;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class StatusBarUtils {

    public static void setStatusBarColor(Activity activity, int statusColor, boolean dark) {
        // When applyDarkStatusBar reports success, the three-argument overload is called with 0 as
        // its last argument; otherwise the two-argument one is used.
        boolean isDeviceSupport = applyDarkStatusBar(activity, dark);
        if (isDeviceSupport) {
            StatusBarColorUtils.setColor(activity, statusColor, 0);
            return;
        }

        StatusBarColorUtils.setColor(activity, statusColor);
    }

    public static boolean applyDarkStatusBar(Activity activity, boolean dark) {
        // Once one method returns true, the later ones are not tried. On API 23 and later the last
        // one always returns true, so false comes only from older devices where both vendor
        // methods fail.
        return applyMiuiDarkMode(activity, dark)
                || applyMeizuDarkMode(activity, dark)
                || applyMarshmallowDarkMode(activity, dark);
    }

    public static boolean applyMiuiDarkMode(Activity activity, boolean dark) {
        Window window = activity.getWindow();
        if (window != null) {
            Class<? extends Window> clazz = window.getClass();
            try {
                // Every lookup here goes by name, and a missing class, field or method throws into
                // the catch, which turns it into false.
                Class<?> layoutParams = Class.forName("android.view.MiuiWindowManager$LayoutParams");
                Field field = layoutParams.getField("EXTRA_FLAG_STATUS_BAR_DARK_MODE");
                int darkModeFlag = field.getInt(layoutParams);
                Method setExtraFlags = clazz.getMethod("setExtraFlags", int.class, int.class);

                // The flag is always the second argument and is the first only when dark:
                // dark=true passes (flag, flag), dark=false passes (0, flag).
                setExtraFlags.invoke(window, dark ? darkModeFlag : 0, darkModeFlag);
                return true;
            } catch (Exception ignored) { }
        }

        return false;
    }

    public static boolean applyMeizuDarkMode(Activity activity, boolean dark) {
        try {
            Window window = activity.getWindow();
            if (window != null) {
                WindowManager.LayoutParams lp = window.getAttributes();
                Field darkFlag = WindowManager.LayoutParams.class
                        .getDeclaredField("MEIZU_FLAG_DARK_STATUS_BAR_ICON");
                Field meizuFlags = WindowManager.LayoutParams.class
                        .getDeclaredField("meizuFlags");

                darkFlag.setAccessible(true);
                meizuFlags.setAccessible(true);

                int darkFlagValue = darkFlag.getInt(null);
                int flags = meizuFlags.getInt(lp);
                // Only the dark bit changes. With flags 0b0100 and a dark bit of 0b0001, dark
                // gives 0b0101, and clearing from 0b0101 gives back 0b0100.
                if (dark) {
                    flags |= darkFlagValue;
                } else {
                    flags &= ~darkFlagValue;
                }

                meizuFlags.setInt(lp, flags);
                window.setAttributes(lp);

                return true;
            }
        } catch (Exception ignored) { }
        return false;
    }

    public static boolean applyMarshmallowDarkMode(Activity activity, boolean dark) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Either call replaces the whole system UI visibility value with this single flag.
            if (dark) activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            else activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
            return true;
        }
        return false;
    }
}
