/*
 * Sets a text view's tooltip through TooltipCompat, which shows it on long press or hover.
 */
package com.solnonia.vtlib.util;

import android.support.v7.widget.TooltipCompat;
import android.widget.TextView;

/** Long-press tooltips on text views. */
public class TooltipHelper {

    public void setTooltip(TextView view, CharSequence text) {
        TooltipCompat.setTooltipText(view, text);
    }
}
