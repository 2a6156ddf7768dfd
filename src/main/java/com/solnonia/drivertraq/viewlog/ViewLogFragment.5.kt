package com.solnonia.drivertraq.viewlog

import android.os.Bundle
import android.os.Handler
import android.text.TextUtils
import android.text.format.DateFormat
import android.view.View
import android.view.WindowManager
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.ExpandableListView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.TimePicker
import android.widget.Toast
import com.solnonia.drivertraq.dialogs.TimePickerFragment
import com.solnonia.drivertraq.grid.GridView
import com.solnonia.model.IDriverHos
import com.solnonia.model.impl.Country
import com.solnonia.model.impl.EventType
import com.solnonia.model.impl.OdometerUnits
import com.solnonia.model.impl.RecordOrigin
import com.solnonia.model.impl.RecordStatus
import com.solnonia.model.impl.RegulationMode
import com.solnonia.vtlib.AppResources
import com.solnonia.vtlib.model.IHosContainerChangedListener
import com.solnonia.vtlib.preferences.AppPreferences
import com.solnonia.vtlib.provider.adapters.DriverCalcCache
import com.solnonia.vtlib.util.BaseFragment
import com.solnonia.vtlib.util.DeviceUtils
import com.solnonia.vtlib.util.HosHistoryUtils
import com.solnonia.vtlib.util.LogReportUtils
import com.solnonia.vtlib.util.TooltipHelper
import com.solnonia.hos.duration.TimeUtils
import org.greenrobot.eventbus.EventBus
import org.joda.time.DateTime
import org.joda.time.LocalDate

class ViewLogFragment : BaseFragment(), Handler.Callback, CompoundButton.OnCheckedChangeListener, ExpandableListView.OnGroupClickListener, TimePickerFragment.TimePickerTargetListener, GridView.GridViewListener, IHosContainerChangedListener {

    private lateinit var calcDbHelper: DriverCalcCache
    private lateinit var devicePrefs: AppPreferences
    private var defaultLocation: String? = null
    private var endLocation: String? = null

    private lateinit var regulationMode: RegulationMode
    private lateinit var country: Country
    private lateinit var hosList: List<IDriverHos>
    private lateinit var startLocationEdit: EditText
    private lateinit var startLocationTip: TextView
    private lateinit var endLocationEdit: EditText
    private lateinit var endLocationTip: TextView
    private lateinit var startOdometerEdit: EditText
    private lateinit var startOdometerTip: TextView
    private lateinit var endOdometerEdit: EditText
    private lateinit var endOdometerTip: TextView
    private lateinit var readOnlyLabel: TextView
    private var startOdometer: Double = 0.toDouble()
    private var endOdometer: Double = 0.toDouble()
    private lateinit var containerThree: LinearLayout
    private lateinit var gridView: GridView
    private lateinit var startOdoLayout: LinearLayout
    private lateinit var endOdoLayout: LinearLayout
    private lateinit var dateFormatHelper: TooltipHelper
    private var devicePrefsEnabled: Boolean = false
    private var is24TimeFormat: Boolean = false
    private var isEditing: Boolean = false

    private var editDate: LocalDate? = null

    @Volatile
    private var leftHandleTime: DateTime? = null

    @Volatile
    private var rightHandleTime: DateTime? = null

    private val hasAutoDrivingBetweenHandles: Boolean
        get() {
            // Expects both handle times to be set. An index below zero means no entry lies before
            // that handle, so the scan starts from the first entry instead.
            var leftHosIdx = HosHistoryUtils.findLastIndexBefore(hosList, leftHandleTime!!)
            var rightHosIdx = HosHistoryUtils.findLastIndexBefore(hosList, rightHandleTime!!)
            if (leftHosIdx < 0) leftHosIdx = 0
            if (rightHosIdx < 0) rightHosIdx = 0
            // Clamped so that reading hosList[i] stays in range. An empty hosList still leaves the
            // right index at -1, and the scan is then skipped.
            if (rightHosIdx >= hosList.size) rightHosIdx = hosList.size - 1

            if (leftHosIdx <= rightHosIdx) {
                for (i in leftHosIdx..rightHosIdx) {
                    val hos = hosList[i]
                    // Only active automatic driving counts. Entries marked as edits or cycle
                    // resets are ignored.
                    if (hos.eventType == EventType.Driving && hos.origin == RecordOrigin.Auto
                            && hos.recordStatus == RecordStatus.Active && !hos.isEdit && !hos.isCycleReset) {
                        return true
                    }
                }
            }

            return false
        }

    /**
     * Validates all of the fields on the form and sets the error labels on it.
     * @param setErrors When false, nothing is checked and true is returned.
     * @return True if the fields are valid, false otherwise.
     */
    fun validateFields(setErrors: Boolean): Boolean {

        // Every error mark is cleared first, so marks left over from an earlier run disappear when
        // a field becomes valid.
        if (!setErrors) return true
        var validStartOdometer: Boolean
        endOdometerTip.visibility = View.INVISIBLE
        endOdoLayout.setBackgroundResource(AppResources.DrawableIds.border_raduis_4c5c6a)
        startOdometerTip.visibility = View.INVISIBLE
        startOdoLayout.setBackgroundResource(AppResources.DrawableIds.border_raduis_4c5c6a)
        startLocationTip.visibility = View.INVISIBLE
        startLocationEdit.setBackgroundResource(AppResources.DrawableIds.border_raduis_4c5c6a)
        endLocationTip.visibility = View.INVISIBLE
        endLocationEdit.setBackgroundResource(AppResources.DrawableIds.border_raduis_4c5c6a)
        validStartOdometer = true
        var startOdo = 0.0
        var endOdo = 0.0
        // Odometers of the nearest valid entries before the left handle and after the right handle
        val leftBeforeHosIndex = HosHistoryUtils.findLastValidIndexBefore(hosList, leftHandleTime!!)
        val rightAfterHosIndex = HosHistoryUtils.findNextValidIndexAfter(hosList, rightHandleTime!!, true)
        val leftBeforeHos = if (leftBeforeHosIndex != -1) hosList[leftBeforeHosIndex] else null
        val rightAfterHos = if (rightAfterHosIndex != -1) hosList[rightAfterHosIndex] else null
        val oldstartTip = if (leftBeforeHos != null) DeviceUtils.roundTo(1, if (leftBeforeHos.odometer != 0.0) leftBeforeHos.odometer else LogReportUtils.calculateDistance(leftBeforeHos.odometerFallback)) else 0.0
        var startTip = 0.0
        startTip = if (leftBeforeHos != null) DeviceUtils.roundTo(1, DeviceUtils.convertToUnits(oldstartTip, OdometerUnits.KILOMETERS, userPreferences.odometerUnits)) else 0.0

        val oldEndTip = if (rightAfterHos != null) DeviceUtils.roundTo(1, if (rightAfterHos.odometer != 0.0) rightAfterHos.odometer else LogReportUtils.calculateDistance(rightAfterHos.odometerFallback)) else 0.0
        var endTip = 0.0
        if (rightAfterHos != null) {
            endTip = DeviceUtils.roundTo(1, DeviceUtils.convertToUnits(oldEndTip, OdometerUnits.KILOMETERS, userPreferences.odometerUnits))
        }


        defaultLocation = startLocationEdit.text.toString().trim { it <= ' ' }

        endLocation = endLocationEdit.text.toString().trim { it <= ' ' }

        try {
            // Text that does not parse, including an empty field, becomes 0.0. Such a value passes
            // the negative check below.
            startOdo = startOdometerEdit.text.toString().toDouble()
            startOdo = DeviceUtils.convertToUnits(startOdo, userPreferences.odometerUnits)
        } catch (e: NumberFormatException) {
            startOdo = 0.0
        }

        startOdo = DeviceUtils.roundTo(1, startOdo)
        startOdometer = startOdo
        try {
            endOdo = endOdometerEdit.text.toString().toDouble()
            endOdo = DeviceUtils.convertToUnits(endOdo, userPreferences.odometerUnits)
        } catch (e: NumberFormatException) {
            endOdo = 0.0
        }

        endOdo = DeviceUtils.roundTo(1, endOdo)
        endOdometer = endOdo

        // The negative checks do not return, so both odometer fields can be marked in one pass.
        if (startOdometer < 0) {
            startOdometerTip.visibility = View.VISIBLE
            startOdoLayout.setBackgroundResource(AppResources.DrawableIds.border_raduis_f2654d)
            validStartOdometer = false
        }

        if (endOdometer < 0) {
            endOdometerTip.visibility = View.VISIBLE
            endOdoLayout.setBackgroundResource(AppResources.DrawableIds.border_raduis_f2654d)
            validStartOdometer = false
        }
        // Check the entered odometers against those of the neighbouring entries
        if (oldEndTip < oldstartTip || oldEndTip == 0.0 && oldstartTip == 0.0) {
            if (startOdometer < oldstartTip) {
                startOdometerTip.visibility = View.VISIBLE
                startOdoLayout.setBackgroundResource(AppResources.DrawableIds.border_raduis_f2654d)
                validStartOdometer = false
                Toast.makeText(activity, "Please enter odometer greater than$startTip", Toast.LENGTH_LONG).show()
            }
            if (endOdometer < startOdometer) {
                endOdometerTip.visibility = View.VISIBLE
                endOdoLayout.setBackgroundResource(AppResources.DrawableIds.border_raduis_f2654d)
                validStartOdometer = false
                Toast.makeText(activity, "Error: End odometer must be greater than Start odometer", Toast.LENGTH_LONG).show()
            }
        } else {
            // When both neighbours round to the same reading, no distance was driven between them.
            // Each entry must then be within 1 of its neighbour's value.
            if (endTip == startTip) {
                if (Math.abs(startOdometer - oldstartTip) > 1) {
                    Toast.makeText(activity, "Please enter the correct odometer:$startTip", Toast.LENGTH_LONG).show()
                    startOdometerTip.visibility = View.VISIBLE
                    startOdoLayout.setBackgroundResource(AppResources.DrawableIds.border_raduis_f2654d)
                    validStartOdometer = false
                    return validStartOdometer
                }
                if (Math.abs(endOdometer - oldEndTip) > 1) {
                    Toast.makeText(activity, "Please enter the correct odometer:$startTip", Toast.LENGTH_LONG).show()
                    endOdometerTip.visibility = View.VISIBLE
                    endOdoLayout.setBackgroundResource(AppResources.DrawableIds.border_raduis_f2654d)
                    validStartOdometer = false
                    return validStartOdometer
                }
            }
            // Otherwise the entries must lie inside the neighbours' range. For example, with
            // neighbours at 1200.0 and 1250.0, a start of 1190 or an end of 1260 is rejected, and
            // 1210 to 1240 passes. Each failure returns at once, so the location fields are left
            // unmarked.
            if (startOdometer < oldstartTip) {
                startOdometerTip.visibility = View.VISIBLE
                startOdoLayout.setBackgroundResource(AppResources.DrawableIds.border_raduis_f2654d)
                validStartOdometer = false
                Toast.makeText(activity, "Please enter odometers ranged from" + startTip + "to" + endTip, Toast.LENGTH_LONG).show()
                return validStartOdometer
            }
            if (endOdometer > oldEndTip) {
                endOdometerTip.visibility = View.VISIBLE
                endOdoLayout.setBackgroundResource(AppResources.DrawableIds.border_raduis_f2654d)
                validStartOdometer = false
                Toast.makeText(activity, "Please enter odometers ranged from" + startTip + "to" + endTip, Toast.LENGTH_LONG).show()
                return validStartOdometer
            }
            if (endOdometer < startOdometer) {
                endOdometerTip.visibility = View.VISIBLE
                endOdoLayout.setBackgroundResource(AppResources.DrawableIds.border_raduis_f2654d)
                validStartOdometer = false
                Toast.makeText(activity, "Error: End odometer must be greater than Start odometer", Toast.LENGTH_LONG).show()
                return validStartOdometer
            }
        }


        // Trimming removes every character up to ' ', so a location made only of spaces or control
        // characters counts as empty.
        if (TextUtils.isEmpty(defaultLocation)) {
            startLocationTip.visibility = View.VISIBLE
            startLocationEdit.setBackgroundResource(AppResources.DrawableIds.border_raduis_f2654d)
            validStartOdometer = false
        }

        if (TextUtils.isEmpty(endLocation)) {
            endLocationTip.visibility = View.VISIBLE
            endLocationEdit.setBackgroundResource(AppResources.DrawableIds.border_raduis_f2654d)
            validStartOdometer = false
        }
        // One toast covers either or both missing locations.
        if (TextUtils.isEmpty(defaultLocation) || TextUtils.isEmpty(endLocation)) {
            Toast.makeText(activity, resources.getString(AppResources.StringResources.require_fields_toast), Toast.LENGTH_LONG).show()
        }

        return validStartOdometer
    }

    override fun onTargetTimeSet(resId: Int, view: TimePicker?, hourOfDay: Int, minute: Int) {
        // Any request id other than startTimeRequest is treated as the end time.
        val isStart = (resId == startTimeRequest)

        updateHandleTimes(isStart, hourOfDay, minute)
    }

    private fun updateHandleTimes(isStart: Boolean, hourOfDay: Int, minute: Int) {
        if (isStart) {
            // withTime keeps the handle's date and sets only hour and minute. The handle is then
            // limited to the grid's end, and the other handle is moved so that left never comes
            // after right.
            leftHandleTime = leftHandleTime!!.withTime(hourOfDay, minute, 0, 0)
            leftHandleTime = TimeUtils.earlierOf(gridView.endTime, leftHandleTime!!)
            rightHandleTime = TimeUtils.laterOf(rightHandleTime!!, leftHandleTime!!)
        } else {
            rightHandleTime = rightHandleTime!!.withTime(hourOfDay, minute, 0, 0)
            rightHandleTime = TimeUtils.earlierOf(gridView.endTime, rightHandleTime!!)
            leftHandleTime = TimeUtils.earlierOf(rightHandleTime!!, leftHandleTime!!)
        }

        // The right handle is never left in the future.
        if (rightHandleTime!!.isAfterNow) rightHandleTime = DateTime.now()

        onRangeChanged(isEditing, leftHandleTime!!, rightHandleTime!!)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // The keyboard starts hidden, and the window resizes rather than covering the fields when
        // it opens.
        activity.window?.setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN or
                        WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The retained instance keeps the handle times and parsed values across configuration
        // changes.
        retainInstance = true

        EventBus.getDefault().register(this)

        calcDbHelper = getApplicationComponent().driverCalcDbHelper
        devicePrefs = getApplicationComponent().devicePrefs
        // ELD is used when no current asset is set.
        regulationMode = if (getApplicationComponent().appSettings.currentAsset == null) RegulationMode.ELD else getApplicationComponent().appSettings.currentAsset.regulationModeValue

        // The editDateKey argument must be present. An empty string selects the current day as
        // hosAlgorithm computes it; anything else is parsed as a LocalDate.
        val str = arguments.getSerializable(editDateKey) as String
        editDate = if (TextUtils.isEmpty(str)) hosAlgorithm.toLocalDate(DateTime.now()) else LocalDate.parse(str)
        country = userPreferences.country
        // The entry list is read once here. The range and validation checks run against this list.
        hosList = hosAlgorithm.allDriverHos

        dateFormatHelper = TooltipHelper()
        devicePrefsEnabled = devicePrefs.isEnabled()

        // This follows the device's 12/24-hour setting.
        is24TimeFormat = DateFormat.is24HourFormat(appContext)
    }

}
