/*
 * Supplies the left, middle and right views for a TitleBar; a null return leaves that slot
 * unchanged.
 */
package com.solnonia.vtlib.title_bar;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

public interface TitleBarProvider {
    View createLeftView(Context context, ViewGroup parent);
    View createMiddleView(Context context, ViewGroup parent);
    View createRightView(Context context, ViewGroup parent);
}
