/*
 * Shows a bottom-anchored checkbox list of place categories and reports the chosen categories as a
 * list of SortType values. newInstance stores the starting selection and the UI type in the
 * arguments, and onCreate copies them into selectedPlaces and currentUIType. onCreateDialog binds
 * the views, hides the rows that do not apply to the UI type and ticks the restored boxes.
 * Clicking a row or its checkbox re-syncs the master box and the OK button. The selection is
 * collected once, either by OK or on any other dismissal, then passed to the tracker and to
 * resultListener.
 */
package com.solnonia.vtlib.poi.dialog

import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.LinearLayout
import com.solnonia.drivertraq.dialogs.BaseDialogFragment
import com.solnonia.vtlib.R
import com.solnonia.vtlib.app.ActivityTracker
import com.solnonia.vtlib.poi.PoiActivity
import com.solnonia.vtlib.poi.animation.SlideAnimator
import com.solnonia.vtlib.poi.callback.PlaceFilterCallback
import com.solnonia.vtlib.poi.enums.CurrentUIType
import com.solnonia.vtlib.poi.PoiListFragment.SortType
import com.solnonia.vtlib.poi.tracking.PoiTracker
import com.solnonia.vtlib.util.DeviceUtils

class PlacesFilterDialog : BaseDialogFragment() {

    /**
     * Receives the collected list in collectSelection; while null, only the tracker sees the
     * result.
     */
    private var resultListener: PlaceFilterCallback? = null

    /**
     * Starts as the argument list, which restoreSelection reads. collectSelection then reuses it
     * as the output list, so the listener receives this same object, and onDestroy later clears it
     * and sets it to null.
     */
    private var selectedPlaces: ArrayList<SortType>? = ArrayList()
    /**
     * Set only by the OK button, so the onDismiss that dismiss() triggers does not collect and
     * report a second time.
     */
    private var confirmed = false

    private lateinit var contentView: View
    private lateinit var cbAll: CheckBox
    private lateinit var cbTruckStops: CheckBox
    private lateinit var cbPilot: CheckBox
    private lateinit var cbTA: CheckBox
    private lateinit var cbLoves: CheckBox
    private lateinit var cbKwikTrip: CheckBox
    private lateinit var cbFuel: CheckBox
    private lateinit var cbRestArea: CheckBox
    private lateinit var cbParking: CheckBox
    private lateinit var cbWalmarts: CheckBox
    private lateinit var btOk: Button
    private lateinit var linearAll: LinearLayout
    private lateinit var linearTruckStops: LinearLayout
    private lateinit var linearPilot: LinearLayout
    private lateinit var linearTA: LinearLayout
    private lateinit var linearLoves: LinearLayout
    private lateinit var linearKwikTrip: LinearLayout
    private lateinit var linearFuel: LinearLayout
    private lateinit var linearArea: LinearLayout
    private lateinit var linearParking: LinearLayout
    private lateinit var linearWalmarts: LinearLayout

    /**
     * Replaced in onCreate; its string form decides which rows are shown and which boxes count
     * toward the master box and the OK button.
     */
    private  var currentUIType: CurrentUIType = CurrentUIType.FIND_PARKING_MAP

    fun setResultListener(listener: PlaceFilterCallback?) {
        resultListener = listener
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing or empty list leaves selectedPlaces empty. The UI-type cast on the next line
        // is non-null, so that argument must be present.
        val places:ArrayList<SortType>? = arguments?.getSerializable("check_list") as ArrayList<SortType>?
        currentUIType = arguments?.getSerializable("current_ui_type") as CurrentUIType
        if (!places.isNullOrEmpty()) {
            selectedPlaces!!.addAll(places)
        }
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // Back presses and outside touches also report the boxes as they stand, but only while
        // updateOkButton leaves the dialog cancelable.
        if (!confirmed) {
            collectSelection()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        selectedPlaces!!.clear()
        selectedPlaces = null
    }

    /**
     * Binding happens here, so every lateinit view field is assigned before onStart reads
     * contentView's layout params.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val inflater = activity.layoutInflater
        contentView = inflater.inflate(R.layout.dialog_sort_by_places, null)
        val alertDialog = AlertDialog.Builder(activity)
            .setView(contentView)
            .setCancelable(true)
            .create()
        alertDialog.setCanceledOnTouchOutside(true)
        bindViews(contentView)
        SlideAnimator.instance.slideIn(contentView, null)
        return alertDialog
    }

    private fun bindViews(view: View) {
        cbAll = view.findViewById(R.id.cb_all_places)
        cbTruckStops = view.findViewById(R.id.cb_truck_stops)
        cbPilot = view.findViewById(R.id.cb_pilot)
        cbTA = view.findViewById(R.id.cb_ta)
        cbLoves = view.findViewById(R.id.cb_loves)
        cbKwikTrip = view.findViewById(R.id.cb_kwik_trip)
        cbRestArea = view.findViewById(R.id.cb_rest_area)
        cbFuel = view.findViewById(R.id.cb_fuel)
        cbParking = view.findViewById(R.id.cb_parking)
        cbWalmarts = view.findViewById(R.id.cb_walmarts)
        btOk = view.findViewById(R.id.btn_ok)
        linearAll = view.findViewById(R.id.all_places_linear)
        linearTruckStops = view.findViewById(R.id.truck_stop_linear)
        linearPilot = view.findViewById(R.id.pilot_flying_linear)
        linearTA = view.findViewById(R.id.ta_petro_linear)
        linearLoves = view.findViewById(R.id.loves_ambest_linear)
        linearKwikTrip = view.findViewById(R.id.kuiktrip_kwikstar_linear)
        linearFuel = view.findViewById(R.id.fuel_linear)
        linearArea = view.findViewById(R.id.rest_area_linear)
        linearParking = view.findViewById(R.id.parking_linear)
        linearWalmarts = view.findViewById(R.id.walmarts_linear)

        // Matches any UI type whose string contains FIND_PARKING, such as FIND_PARKING_MAP.
        // Parking screens hide the fuel row, and other screens hide the rest-area, parking and
        // walmarts rows and their dividers.
        if(currentUIType.toString().contains("FIND_PARKING")) {
            linearFuel.visibility = View.GONE
            view.findViewById<View>(R.id.divider_line6).visibility = View.GONE
        } else {
            linearArea.visibility = View.GONE
            linearParking.visibility = View.GONE
            linearWalmarts.visibility = View.GONE
            view.findViewById<View>(R.id.divider_line6).visibility = View.GONE
            view.findViewById<View>(R.id.divider_line7).visibility = View.GONE
            view.findViewById<View>(R.id.divider_line8).visibility = View.GONE
        }

        // confirmed must be set before dismiss(), because dismissing runs onDismiss, which would
        // otherwise collect again.
        btOk.setOnClickListener {
            confirmed = true
            collectSelection()
            dismiss()
        }

        // Clicking the box itself already flips it, so only the other boxes are updated. The row
        // handler below must call toggle first.
        cbAll.setOnClickListener { setAllChecked(cbAll.isChecked) }
        linearAll.setOnClickListener {
            toggle(
                cbAll
            )
            setAllChecked(cbAll.isChecked)
        }
        // Each category pairs a box click, which is already toggled, with a row click that toggles
        // it, then recomputes the master box and the OK button.
        cbTruckStops.setOnClickListener { syncAllCheckBox() }
        linearTruckStops.setOnClickListener {
            toggle(
                cbTruckStops
            )
            syncAllCheckBox()
        }
        cbPilot.setOnClickListener { syncAllCheckBox() }
        linearPilot.setOnClickListener {
            toggle(
                cbPilot
            )
            syncAllCheckBox()
        }
        cbTA.setOnClickListener { syncAllCheckBox() }
        linearTA.setOnClickListener {
            toggle(
                cbTA
            )
            syncAllCheckBox()
        }
        cbLoves.setOnClickListener { syncAllCheckBox() }
        linearLoves.setOnClickListener {
            toggle(
                cbLoves
            )
            syncAllCheckBox()
        }
        cbKwikTrip.setOnClickListener { syncAllCheckBox() }
        linearKwikTrip.setOnClickListener {
            toggle(
                cbKwikTrip
            )
            syncAllCheckBox()
        }
        cbFuel.setOnClickListener { syncAllCheckBox() }
        linearFuel.setOnClickListener {
            toggle(
                cbFuel
            )
            syncAllCheckBox()
        }
        cbRestArea.setOnClickListener { syncAllCheckBox() }
        linearArea.setOnClickListener {
            toggle(
                cbRestArea
            )
            syncAllCheckBox()
        }
        cbParking.setOnClickListener { syncAllCheckBox() }
        linearParking.setOnClickListener {
            toggle(
                cbParking
            )
            syncAllCheckBox()
        }
        cbWalmarts.setOnClickListener { syncAllCheckBox() }
        linearWalmarts.setOnClickListener {
            toggle(
                cbWalmarts
            )
            syncAllCheckBox()
        }

        // Runs after the listeners are attached. Setting isChecked in code does not fire click
        // listeners, so restoring causes no feedback loop.
        restoreSelection()
    }

    /**
     * Only the categories visible for the UI type count. On a parking screen, for example, cbFuel
     * is ignored, so eight ticked parking-side boxes tick the master box.
     */
    private fun syncAllCheckBox() {
        val allChecked = if(currentUIType.toString().contains("FIND_PARKING")) {
            cbTruckStops.isChecked && cbPilot.isChecked && cbTA.isChecked &&
                    cbLoves.isChecked && cbKwikTrip.isChecked && cbRestArea.isChecked &&
                    cbParking.isChecked && cbWalmarts.isChecked
        } else {
            cbTruckStops.isChecked && cbPilot.isChecked && cbTA.isChecked &&
                    cbLoves.isChecked && cbKwikTrip.isChecked && cbFuel.isChecked
        }
        cbAll.isChecked = allChecked
        updateOkButton()
    }

    private fun toggle(checkBox: CheckBox) {
        checkBox.isChecked = !checkBox.isChecked
    }

    /**
     * An ALL_PLACES entry ticks every visible category. Any other entry ticks its own box even if
     * its row is hidden, and collectSelection will report it. The final sync runs even for an
     * empty list, which leaves OK disabled.
     */
    private fun restoreSelection() {
        if (selectedPlaces!!.isNotEmpty()) {
            for (type in selectedPlaces!!) {
                when (type) {
                    SortType.TRUCK_STOPS -> cbTruckStops.isChecked = true
                    SortType.PILOT_FLYING -> cbPilot.isChecked = true
                    SortType.TA_PETRO -> cbTA.isChecked = true
                    SortType.LOVE_AMBEST -> cbLoves.isChecked = true
                    SortType.KWIKTRIP_KWIKSTAR -> cbKwikTrip.isChecked = true
                    SortType.FUEL -> cbFuel.isChecked = true
                    SortType.REST_AREA -> cbRestArea.isChecked = true
                    SortType.PARKING -> cbParking.isChecked = true
                    SortType.WALMARTS -> cbWalmarts.isChecked = true
                    SortType.ALL_PLACES -> setAllChecked(true)
                    else -> {}
                }
            }
        }
        syncAllCheckBox()
    }

    /**
     * Returns early once onDestroy has nulled the list. If the master box is ticked, ALL_PLACES
     * alone stands for the whole set; otherwise each ticked box, hidden or not, is added in a
     * fixed order.
     */
    private fun collectSelection() {
        val selected = selectedPlaces ?: return
        selected.clear()
        if (cbAll.isChecked) {
            selected.add(SortType.ALL_PLACES)
        } else {
            if (cbTruckStops.isChecked) selected.add(SortType.TRUCK_STOPS)
            if (cbPilot.isChecked) selected.add(SortType.PILOT_FLYING)
            if (cbTA.isChecked) selected.add(SortType.TA_PETRO)
            if (cbLoves.isChecked) selected.add(SortType.LOVE_AMBEST)
            if (cbKwikTrip.isChecked) selected.add(SortType.KWIKTRIP_KWIKSTAR)
            if (cbFuel.isChecked) selected.add(SortType.FUEL)
            if (cbRestArea.isChecked) selected.add(SortType.REST_AREA)
            if (cbParking.isChecked) selected.add(SortType.PARKING)
            if (cbWalmarts.isChecked) selected.add(SortType.WALMARTS)
        }
        // Tracking happens only when the top activity is a PoiActivity, whose state is sent along
        // with the selection.
        if (ActivityTracker.INSTANCE.topActivity is PoiActivity) {
            val state = (ActivityTracker.INSTANCE.topActivity as PoiActivity).state
            val tracker = PoiTracker()
            tracker.trackAllPlaces(state, selected)
        }
        if (resultListener != null) {
            resultListener!!.onFilterChanged(selected)
        }
    }

    /**
     * Changes only the category boxes visible for the UI type and leaves cbAll to the caller. For
     * example, setAllChecked(false) on a non-parking screen clears six boxes, including cbFuel.
     */
    private fun setAllChecked(checked: Boolean) {
        cbTruckStops.isChecked = checked
        cbPilot.isChecked = checked
        cbTA.isChecked = checked
        cbLoves.isChecked = checked
        cbKwikTrip.isChecked = checked
        if (currentUIType.toString().contains("FIND_PARKING")) {
            cbRestArea.isChecked = checked
            cbParking.isChecked = checked
            cbWalmarts.isChecked = checked
        } else {
            cbFuel.isChecked = checked
        }
        updateOkButton()
    }

    /**
     * Uses the same visibility split as syncAllCheckBox, but needs only one ticked box rather than
     * all of them.
     */
    private fun updateOkButton() {
        val shouldActivateButton = if(currentUIType.toString().contains("FIND_PARKING")) {
            cbTruckStops.isChecked || cbPilot.isChecked || cbTA.isChecked ||
                    cbLoves.isChecked || cbKwikTrip.isChecked || cbRestArea.isChecked ||
                    cbParking.isChecked || cbWalmarts.isChecked
        } else {
            cbTruckStops.isChecked || cbPilot.isChecked || cbTA.isChecked ||
                    cbLoves.isChecked || cbKwikTrip.isChecked || cbFuel.isChecked
        }

        // With nothing ticked, the button turns gray and stops responding, and the dialog cannot
        // be cancelled. Unticking the last box therefore leaves no way to dismiss the dialog until
        // a box is ticked again.
        if (!shouldActivateButton) {
            btOk.setTextColor(ContextCompat.getColor(btOk.context, R.color.white))
            btOk.setBackgroundResource(R.drawable.bg_gray_radius4)
            btOk.isClickable = false
            isCancelable = false

        } else {
            btOk.setTextColor(ContextCompat.getColor(btOk.context, R.color.common_color_45adff))
            btOk.setBackgroundResource(R.drawable.bg_white_radius4)
            btOk.isClickable = true
            isCancelable = true
        }
    }

    /**
     * Runs after onCreateDialog, so contentView is inflated, and by this point the dialog has
     * given it margin layout params to adjust.
     */
    override fun onStart() {
        super.onStart()
        //adjust dialog size
        val window = dialog!!.window!!
        val lp = window.attributes
        lp.gravity = Gravity.BOTTOM
        val screenSize = DeviceUtils.getScreenSize(ActivityTracker.INSTANCE.topActivity)
        // Phones use the first entry from getScreenSize and tablets use the second, each reduced
        // by 20 dp, as the window width.
        lp.width = if (!DeviceUtils.isTablet(ActivityTracker.INSTANCE.topActivity))
                screenSize[0] - DeviceUtils.dpToPx(20) else screenSize[1] - DeviceUtils.dpToPx(20)
        window.attributes = lp
        // A transparent window background lets the content's own drawable and its 16 dp bottom
        // margin show as a floating card.
        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        val params = contentView.layoutParams as ViewGroup.MarginLayoutParams
        params.bottomMargin = DeviceUtils.dpToPx(16)
        contentView.layoutParams = params
    }

    companion object {
        /**
         * The keys here must match the ones onCreate reads. The UI type is required there, while
         * the check list may be empty.
         */
        fun newInstance(checkList: ArrayList<SortType>, currentUIType: CurrentUIType): PlacesFilterDialog {
            val dialog = PlacesFilterDialog()
            val args = Bundle()
            args.putSerializable("check_list", checkList)
            args.putSerializable("current_ui_type", currentUIType)
            dialog.arguments = args
            return dialog
        }
    }
}
