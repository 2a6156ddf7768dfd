package com.solnonia.drivertraq.viewlog

import android.graphics.Color
import android.os.Handler
import android.text.SpannableStringBuilder
import android.view.View
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.ExpandableListView
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.Spinner
import android.widget.TextView
import com.github.clans.fab.FloatingActionMenu
import com.solnonia.drivertraq.dialogs.TimePickerFragment
import com.solnonia.drivertraq.grid.GridView
import com.solnonia.hos.duration.TimeUtils
import com.solnonia.model.IDriverDaily
import com.solnonia.model.IDriverHos
import com.solnonia.model.IDriverViolation
import com.solnonia.model.impl.EventType
import com.solnonia.model.impl.RegulationMode
import com.solnonia.vtlib.R
import com.solnonia.vtlib.form.perform.ActionCallback
import com.solnonia.vtlib.model.IHosContainerChangedListener
import com.solnonia.vtlib.util.BaseFragment
import com.solnonia.vtlib.util.DailyLogManager
import com.solnonia.vtlib.util.DeviceUtils
import com.solnonia.vtlib.util.HosHistoryUtils
import org.joda.time.DateTime
import org.joda.time.Interval
import org.joda.time.LocalDate

class ViewLogFragment : BaseFragment(), IHosContainerChangedListener, Handler.Callback,
        CompoundButton.OnCheckedChangeListener, ExpandableListView.OnGroupClickListener,
        TimePickerFragment.TimePickerTargetListener, GridView.GridViewListener {
    private lateinit var gridView: GridView
    private lateinit var leftArrowIB: ImageButton
    private lateinit var rightArrowIB: ImageButton
    private lateinit var statusRadioGroup: RadioGroup
    private lateinit var onDutyRb: RadioButton
    private lateinit var offDutyRb: RadioButton
    private lateinit var drivingRb: RadioButton
    private lateinit var sleeperRb: RadioButton
    private lateinit var puRb: RadioButton

    private lateinit var ymRb: RadioButton

    private lateinit var eventTypeSpinner: Spinner
    private lateinit var editEventOdometerTv: TextView
    private lateinit var editEventLocationEt: EditText
    private var hasChanges: Boolean = false

    private lateinit var listView: ListView
    private lateinit var reassignDrivingTimeLayout: View

    private var performListener: ActionCallback? = null
    private var editingHos: IDriverHos? = null
    private var isEditing: Boolean = false
    private lateinit var leftHandleTv: TextView
    private lateinit var rightHandleTv: TextView
    private lateinit var durationHandleTv: TextView
    private lateinit var fabMenuButton: FloatingActionMenu
    private lateinit var insertPassStateLayout: LinearLayout
    private lateinit var locationLayout: LinearLayout
    private lateinit var odometerLayout: LinearLayout
    private lateinit var startLocationEdit: EditText
    private lateinit var endLocationEdit: EditText
    private lateinit var startLocationTip: TextView
    private lateinit var endLocationTip: TextView
    private lateinit var startOdometerTip: TextView
    private lateinit var endOdometerTip: TextView
    private lateinit var startOdoLayout: LinearLayout
    private lateinit var endOdoLayout: LinearLayout

    /**
     * Marked volatile so a write on one thread is visible to reads on another.
     */
    @Volatile
    private lateinit var leftHandleTime: DateTime

    @Volatile
    private lateinit var rightHandleTime: DateTime
    private lateinit var violations: List<IDriverViolation>
    private lateinit var beginTime: DateTime
    private lateinit var endTime: DateTime
    private lateinit var editDate: LocalDate

    private lateinit var cycleTV: TextView

    private lateinit var editLogDateTV: TextView

    private lateinit var cycleStatusTv: TextView

    private lateinit var puYmLegendView: TextView
    private lateinit var offDutyDeferralTv: TextView
    private lateinit var startHour: TextView

    private lateinit var editLogListAdapter: EventListAdapter
    private lateinit var editEventsOnGridLL: LinearLayout
    private lateinit var containerThree: LinearLayout
    private lateinit var bottomLayout: LinearLayout

    private fun getOdometerValue() {
        val duration = Interval(leftHandleTime, rightHandleTime).toDuration()
        var durTime = TimeUtils.formatDurationHoursMinutes(duration)
        val durationArray = durTime.split(":")
        val durationHour = durationArray[0].toInt()
        val durationMinute = durationArray[1].toInt()
        // The duration text is expected as "hours:minutes"; both fields are parsed as integers, so
        // a string without a colon or with a non-numeric field throws here. For example, "1:05"
        // becomes "1h 05m", "0:30" becomes "30m", "2:00" becomes "2h " and "0:00" is left
        // unchanged.
        if (durationHour != 0 && durationMinute != 0) {
            durTime = "${durationHour}h ${durationArray[1]}m"
        } else {
            if (durationHour == 0 && durationMinute != 0) {
                durTime = "${durationArray[1]}m"
            } else if (durationHour != 0 && durationMinute == 0) {
                durTime = "${durationHour}h "
            }
        }

        durationHandleTv.text = durTime
        leftHandleTv.text = formatTimeLabel(leftHandleTime)
        rightHandleTv.text = formatTimeLabel(rightHandleTime)

        // When the event being edited is an editable auto event, the off duty, sleeper, on duty
        // and yard moves options are hidden.
        val eventEnabled = isEditableAutoEvent(editingHos)
        val yardMovesRadioGroup = listOf(offDutyRb, sleeperRb, onDutyRb)
        for (view in yardMovesRadioGroup) {
            view.visibility = if (eventEnabled) View.GONE else View.VISIBLE
        }

        // Personal use is offered only when both the account and the user allow it.
        val bPU = if (acctPropUtils.isPersonalUseEnabled()) userPrefs.isPersonalUseAllowed else false //Personal use support

        val bPM = acctPropUtils.isYardMovesEnabled() && userPrefs.isYardMovesAllowed //Yard moves support
        puRb.visibility = if (bPU) View.VISIBLE else View.GONE
        ymRb.visibility = if (bPM && !eventEnabled) View.VISIBLE else View.GONE

        val optionRgs = listOf(offDutyRb, sleeperRb, drivingRb, onDutyRb, puRb, ymRb)
        var visibleRgs = 0
        for (rg in optionRgs) {
            if (rg.visibility == View.VISIBLE) {
                visibleRgs++
            }
        }

        // A group with one visible option offers no choice, so it is hidden.
        statusRadioGroup.visibility = if (visibleRgs > 1) View.VISIBLE else View.GONE

        val widthDp = DeviceUtils.getScreenSize(activity)[0]  //Screen width, used to spread the status radio buttons evenly
        val totalRadioGroupWidth = widthDp - resources.getDimensionPixelOffset(R.dimen.dp_10) * 2

        // With exactly two visible buttons, spacing is computed as if six were shown, so the pair
        // keeps the six-button gap. For example, 700px available with 60px buttons gives (700 -
        // 360) / 7 = 48px per divider.
        val visbleRgCount = if (visibleRgs == 2) 6 else visibleRgs
        val radioButtonWidth = resources.getDimensionPixelSize(R.dimen.dp_30)
        val dividerDrawableWid = (totalRadioGroupWidth - radioButtonWidth * visbleRgCount) / (visbleRgCount + 1)
        statusRadioGroup.setDividerDrawable(FixedWidthColorDrawable(dividerDrawableWid, Color.TRANSPARENT))

        checkStatusRadio()
    }

    private fun bindLogHeader(mode: RegulationMode, daily: IDriverDaily, hosList: List<IDriverHos>) {
        violations = HosHistoryUtils.getViolationsInInterval(hosList, Interval(beginTime, endTime))
        editLogDateTV.text = TimeUtils.formatDate(editDate)
        val lblStartHour = resources.getString(R.string.dl_start_hour_default)
        val formatter = if (hasChanges)
            getString(R.string.dl_start_hour_24hours_format)
        else
            getString(R.string.dl_start_hour_format)
        val crr = daily.getCycle(hosAlg.country)
        cycleTV.text = crr.displayName
        startHour.text = String.format(lblStartHour, beginTime.toString(formatter))

        val yesterday = hosAlg.getDailyForDate(editDate.minusDays(1))

        // Today's deferral takes precedence and is labelled day 1. Yesterday's deferral is shown
        // as day 2 only when today has none.
        if (daily.offDutyDeferral != null) {
            offDutyDeferralTv.visibility = View.VISIBLE
            offDutyDeferralTv.text = String.format(resources.getString(R.string.dl_off_duty_deferral), getString(R.string.day_1))
        } else if (yesterday.offDutyDeferral != null) {
            offDutyDeferralTv.visibility = View.VISIBLE
            offDutyDeferralTv.text = String.format(resources.getString(R.string.dl_off_duty_deferral), getString(R.string.day_2))
        } else {
            offDutyDeferralTv.visibility = View.GONE
        }

        // The legend is hidden first so text from a previously shown day is not left visible when
        // this day has no legend.
        puYmLegendView.visibility = View.GONE
        val sDlTip = appComponent.legendUtils.getPuYmLegend(hosList)
        if (sDlTip != null) {
            puYmLegendView.visibility = View.VISIBLE
            puYmLegendView.text = sDlTip
        }
    }


    private fun formatTimeLabel(time: DateTime): SpannableStringBuilder {
        val textHour = time.hourOfDay.toString()
        val textMin: String = if (time.minuteOfHour < 10)
            "0" + time.minuteOfHour
        else
            time.minuteOfHour.toString()

        // Minutes are zero-padded but the hour is the unpadded hourOfDay value. The suffix is PM
        // only for hours above 12, so 14:07 shows "14:07 PM" and 12:30 shows "12:30 AM".
        if (time.hourOfDay > 12) {
            val text = SpannableStringBuilder(textHour + ":" + textMin + " PM")
            return text
        } else {
            val text = SpannableStringBuilder(textHour + ":" + textMin + " AM")
            return text
        }
    }

    /**
     * Tips become INVISIBLE rather than GONE, so they keep their space and the form does not shift
     * when they reappear. This also starts an async load after resetting the inputs.
     */
    private fun clearLocationInputs() {
        startLocationTip.visibility = View.INVISIBLE
        endLocationTip.visibility = View.INVISIBLE
        startOdometerTip.visibility = View.INVISIBLE
        endOdometerTip.visibility = View.INVISIBLE
        startOdoLayout.setBackgroundResource(R.drawable.border_raduis_4c5c6a)
        endOdoLayout.setBackgroundResource(R.drawable.border_raduis_4c5c6a)
        startLocationEdit.setBackgroundResource(R.drawable.border_raduis_4c5c6a)
        endLocationEdit.setBackgroundResource(R.drawable.border_raduis_4c5c6a)
        startLocationEdit.setText("")
        endLocationEdit.setText("")
        startAsyncLoad()
    }

    private fun isYardMoves() {
        editEventsOnGridLL.visibility = if (isEditing) View.VISIBLE else View.GONE

        fabMenuButton.visibility =  if (isEditing) View.GONE else  View.VISIBLE
        // A non-null editingHos means an existing event is being edited. Its time handles are
        // locked, and grid drags are replaced by a click that runs reassign validation and shows
        // the location warning if it fails.
        if (editingHos != null) {
            insertPassStateLayout.visibility = View.GONE
            locationLayout.visibility = View.VISIBLE
            odometerLayout.visibility = View.VISIBLE
            setHandleLocked(leftHandleTv, true)
            setHandleLocked(rightHandleTv, true)
            if (isEditableAutoEvent(editingHos)) {
                setFieldEditable(editEventLocationEt, true)
                setFieldEditable(editEventOdometerTv, true)
                if(getEventType() == EventType.Driving)
                    reassignDrivingTimeLayout.visibility = View.VISIBLE
                else
                    reassignDrivingTimeLayout.visibility = View.GONE
            } else {
                setFieldEditable(editEventLocationEt, false)
                setFieldEditable(editEventOdometerTv, false)
                reassignDrivingTimeLayout.visibility = View.GONE
            }
            gridView.setGridViewListener(null)
            gridView.setOnClickListener {
                if (!validateReassign(editingHos)) {
                    hasLocationWarning()
                }
            }

            clearLocationInputs()

        } else {
            // With no editingHos a new status is being inserted. The handles are unlocked and this
            // fragment receives grid drag callbacks again.
            insertPassStateLayout.visibility = View.VISIBLE
            startLocationEdit.requestFocus()

            locationLayout.visibility = View.GONE
            odometerLayout.visibility = View.GONE
            setHandleLocked(leftHandleTv, false)
            setHandleLocked(rightHandleTv, false)
            setFieldEditable(editEventLocationEt, false)
            setFieldEditable(editEventOdometerTv, false)
            reassignDrivingTimeLayout.visibility = View.GONE
            gridView.setGridViewListener(this)
            gridView.setOnClickListener(null)
        }
        // The second argument is true only when inserting rather than editing an existing event.
        performListener?.onClick(isEditing, editingHos == null)
        listView.visibility = if (isEditing) View.GONE else View.VISIBLE
    }

    private fun setHandleLocked(tv: TextView, locked: Boolean) {
        if (locked) {
            tv.setCompoundDrawablesWithIntrinsicBounds(
                R.drawable.log_edit_time_lock, 0, 0, 0)
            tv.setTextColor(resources.getColor(R.color.dvir_afb9c2_day_7a8b99_night))
        } else {
            tv.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null)
            tv.setTextColor(resources.getColor(R.color.dvir_4c5c6c_day_afb9c2_night))
        }
    }

    /**
     * The second argument is passed to setHandleLocked unchanged. True shows the lock icon and
     * disables the field, and false clears the icon and enables it.
     */
    private fun setFieldEditable(tv: TextView, locked: Boolean) {
        setHandleLocked(tv, locked)
        tv.setEnabled(!locked)
    }

    private fun updateArrowButtons() {
        val daily = hosAlg.getDailyForDate(editDate)
        val shiftstartHours = DailyLogManager.getShiftHours(daily, hosAlg.country)

        // The right arrow is disabled on today so navigation cannot move past the current day.
        val isToDay = editDate.isEqual(hosAlg.toLocalDate2(DateTime.now()))

        rightArrowIB.isEnabled = !isToDay
        // The left arrow stays enabled down to today minus (shiftstartHours - 1) days. For
        // example, a value of 8 allows today and the 7 days before it.
        leftArrowIB.isEnabled = !editDate.isBefore(hosAlg.toLocalDate2(DateTime.now()).minusDays(shiftstartHours - 1))
    }

    private fun refreshGrid() {
        val daily = hosAlg.getDailyForDate(editDate)
        gridView
            .setDaily(daily)
            .invalidate()
        // A dirty daily clears any pending edit after the grid is redrawn with it.
        if (daily.isDirty)
            clearPendingEdit()
    }

    private fun refreshEditLogList(hosList: List<IDriverHos>) {
        // The adapter is cleared before the new list is set so events from the previous day are
        // not kept.
        editLogListAdapter.clearHos()
        editLogListAdapter.setHosList(hosList)
    }

    companion object
}
