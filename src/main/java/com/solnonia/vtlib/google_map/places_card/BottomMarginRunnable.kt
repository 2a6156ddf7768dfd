/*
 * Run later as a posted task, it sets the pager's bottom margin to sideMargin dp in pixels; the
 * pager's parent must be a LinearLayout.
 */
package com.solnonia.vtlib.google_map.places_card

import android.support.v4.view.ViewPager
import android.widget.LinearLayout
import com.solnonia.vtlib.util.DeviceUtils

class BottomMarginRunnable(private val viewPager: ViewPager) : Runnable {
    override fun run() {
        val layoutParams = viewPager.layoutParams as LinearLayout.LayoutParams
        layoutParams.bottomMargin =
            DeviceUtils.dpToPx(PlacesCardController.sideMargin)
        viewPager.layoutParams = layoutParams
    }
}
