/*
 * Shows a dialog, pinned to the bottom of the screen, that lets the user choose between two sort
 * options: a first option, which sorts by price or by parking status depending on the UI type, and
 * a second option that sorts by distance. `newInstance` stores the starting sort type and the UI
 * type in the fragment arguments, and `onCreate` reads them back. `onCreateDialog` then inflates
 * `contentView` and wires both options, and `onStart` sets the window size from that same view.
 * Each tap recolors both options, passes the chosen sort to `listener` as a one-item list and
 * records the option index with `PoiTracker`.
 */
package com.solnonia.vtlib.poi.dialog

import android.app.AlertDialog
import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.solnonia.drivertraq.dialogs.BaseDialogFragment
import com.solnonia.vtlib.R
import com.solnonia.vtlib.app.ActivityTracker
import com.solnonia.vtlib.poi.PoiListFragment
import com.solnonia.vtlib.poi.animation.SlideAnimator
import com.solnonia.vtlib.poi.callback.PlaceFilterCallback
import com.solnonia.vtlib.poi.enums.CurrentUIType
import com.solnonia.vtlib.poi.tracking.PoiTracker
import com.solnonia.vtlib.util.DeviceUtils

class SortDialogFragment : BaseDialogFragment() {

    /**
     * Callback that receives the chosen sort; it is set from outside through `setListener`, and
     * clicks are silently dropped while it is null.
     */
    private var listener: PlaceFilterCallback? = null

    lateinit var contentView: View
    private lateinit var tvPrices: TextView
    private lateinit var tvDistances: TextView

    /**
     * Sort type that starts out highlighted. Only `PRICES` and `DISTANCES` are checked against it
     * when the highlight is chosen.
     */
    private var sortType: PoiListFragment.SortType = PoiListFragment.SortType.PRICES
    var currentUIType: CurrentUIType = CurrentUIType.FUEL_STATION_MAP
            private set

    companion object {

        /**
         * Use this factory so `onCreate` finds both argument keys; if the fragment is built any
         * other way, `arguments` lacks them and the casts there fail.
         */
        fun newInstance(type: PoiListFragment.SortType, currentUIType: CurrentUIType): SortDialogFragment {
            val fragment = SortDialogFragment()
            val bundle = Bundle()
            bundle.putSerializable("sort_type", type)
            bundle.putSerializable("current_ui_type", currentUIType)
            fragment.arguments = bundle
            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        sortType = arguments.getSerializable("sort_type") as PoiListFragment.SortType
        currentUIType = arguments.getSerializable("current_ui_type") as CurrentUIType
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Assigned here and read again in `onStart`, which runs later, so the lateinit value is
        // set by then.
        contentView = activity.layoutInflater.inflate(R.layout.dialog_sort_by, null)

        val builder = AlertDialog.Builder(activity)
        builder.setView(contentView).setCancelable(true)
        val dialog = builder.create()
        dialog.setCanceledOnTouchOutside(true)

        setupViews(contentView)

        SlideAnimator.instance.slideIn(contentView, null)

        return dialog
    }

    /**
     * Configure view logic and text + click listeners
     */
    private fun setupViews(view: View) {
        tvPrices = view.findViewById(R.id.tv_prices)
        tvDistances = view.findViewById(R.id.tv_distances)

        // The UI type is matched by a substring of its name. Any type whose name has neither
        // substring keeps the label that comes from the layout.
        if(currentUIType.toString().contains("FUEL_STATION")) {
            tvPrices.text = PoiListFragment.SortType.PRICES.label
        } else if(currentUIType.toString().contains("FIND_PARKING")) {
            tvPrices.text = PoiListFragment.SortType.PARKING_STATUS.label
        }

        // The first option is colored as selected before `sortType` is checked. So a sort type
        // other than `PRICES` or `DISTANCES`, such as `PARKING_STATUS`, still leaves this option
        // highlighted.
        tvPrices.setTextColor(ContextCompat.getColor(appContext, R.color.common_color_45adff))
        tvPrices.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                tvDistances.setTextColor(ContextCompat.getColor(appContext, R.color.common_color_4c5c6a))
                tvPrices.setTextColor(ContextCompat.getColor(appContext, R.color.common_color_45adff))

                // Sends the first option matching the UI type. For a UI type that matches neither
                // substring, the list sent is empty.
                listener?.onFilterChanged(ArrayList<PoiListFragment.SortType>().apply {
                    if(currentUIType.toString().contains("FUEL_STATION")) {
                        add(PoiListFragment.SortType.PRICES)
                    } else if(currentUIType.toString().contains("FIND_PARKING")) {
                        add(PoiListFragment.SortType.PARKING_STATUS)
                    }
                })

                // Records index `firstOption` whatever label the first option shows.
                PoiTracker().trackSortByIndex(currentUIType, PoiTracker.companion.firstOption)
            }
        })


        tvDistances.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                tvDistances.setTextColor(ContextCompat.getColor(appContext, R.color.common_color_45adff))
                tvPrices.setTextColor(ContextCompat.getColor(appContext, R.color.common_color_4c5c6a))

                listener?.onFilterChanged(ArrayList<PoiListFragment.SortType>().apply {
                    add(PoiListFragment.SortType.DISTANCES)
                })
                PoiTracker().trackSortByIndex(currentUIType, PoiTracker.companion.secondOption)
            }
        })

        // Sets the starting highlight. For example, `DISTANCES` marks the distance option selected
        // and the price option unselected.
        if (sortType == PoiListFragment.SortType.PRICES) {
            tvDistances.setTextColor(ContextCompat.getColor(appContext, R.color.common_color_4c5c6a))
            tvPrices.setTextColor(ContextCompat.getColor(appContext, R.color.common_color_45adff))
        }

        if (sortType == PoiListFragment.SortType.DISTANCES) {
            tvDistances.setTextColor(ContextCompat.getColor(appContext, R.color.common_color_45adff))
            tvPrices.setTextColor(ContextCompat.getColor(appContext, R.color.common_color_4c5c6a))
        }
    }

    override fun onStart() {
        super.onStart()

        val window = dialog.window
        val wlp = window!!.attributes
        wlp.gravity = Gravity.BOTTOM
        val displaySize = DeviceUtils.getScreenSize(ActivityTracker.INSTANCE.topActivity)
        // In landscape the width uses index 1 of the screen size and otherwise index 0. In both
        // cases it then subtracts 20dp.
        wlp.width = (if (DeviceUtils.isLandscape(ActivityTracker.INSTANCE.topActivity)) displaySize[1] else displaySize[0]) - DeviceUtils.dpToPx(20)
        window.attributes = wlp
        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // The cast needs `contentView` to have margin layout params once it is attached to the
        // dialog; otherwise it throws.
        val params = contentView.layoutParams as ViewGroup.MarginLayoutParams
        params.bottomMargin = DeviceUtils.dpToPx(16)
        contentView.layoutParams = params
    }

    /**
     * The listener lives only in this field and is not stored in the arguments.
     */
    fun setListener(listener: PlaceFilterCallback?) {
        this.listener = listener

    }

    fun getListener(): PlaceFilterCallback? {
        return listener
    }

}
