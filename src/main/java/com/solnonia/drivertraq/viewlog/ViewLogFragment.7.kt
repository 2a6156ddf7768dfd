package com.solnonia.drivertraq.viewlog

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.os.Handler
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.widget.ArrayAdapter
import android.widget.CheckBox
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
import android.widget.Toast
import com.github.clans.fab.FloatingActionButton
import com.github.clans.fab.FloatingActionMenu
import com.solnonia.drivertraq.dialogs.HistoryChangeDialog
import com.solnonia.drivertraq.dialogs.TimePickerFragment
import com.solnonia.drivertraq.dialogs.UncertifyLogDialog
import com.solnonia.drivertraq.grid.GridView
import com.solnonia.model.IDriverDaily
import com.solnonia.model.IDriverHos
import com.solnonia.model.IDriverViolation
import com.solnonia.model.impl.EventType
import com.solnonia.model.impl.OdometerUnits
import com.solnonia.model.impl.RegulationMode
import com.solnonia.vtlib.AppResources
import com.solnonia.vtlib.history.DriverHistoryEditor
import com.solnonia.vtlib.model.IHosContainerChangedListener
import com.solnonia.vtlib.util.BaseFragment
import com.solnonia.vtlib.util.HosHistoryUtils
import com.solnonia.vtlib.util.TooltipHelper
import com.solnonia.vtlib.util.ViolationCircleRenderer
import com.solnonia.vtlib.util.DeviceUtils as VtUtils
import com.solnonia.vtlib.views.time_picker.BasePickerView
import com.solnonia.vtlib.views.time_picker.ConfirmDialog
import com.solnonia.vtlib.views.time_picker.TimePickerBuilder
import com.solnonia.vtlib.views.time_picker.TimePickerDialogListener
import com.solnonia.vtlib.views.time_picker.TimePickerLayoutListener
import com.solnonia.vtlib.views.time_picker.TimePickerView
import org.joda.time.DateTime
import org.joda.time.LocalDate

/**
 * Shows a driver's daily log and lets the driver edit its duty status events.
 */
class ViewLogFragment : BaseFragment(), Handler.Callback, CompoundButton.OnCheckedChangeListener,
    ExpandableListView.OnGroupClickListener, TimePickerFragment.TimePickerTargetListener,
    GridView.GridViewListener, IHosContainerChangedListener {

    private lateinit var previousDayButton: ImageButton
    private lateinit var nextDayButton: ImageButton
    private var isRefreshing: Boolean = false
    private lateinit var tooltipHelper: TooltipHelper
    private lateinit var violationCircleRenderer: ViolationCircleRenderer
    private lateinit var editCheckBox: CheckBox
    private lateinit var titleText: TextView
    private lateinit var hosList: List<IDriverHos>
    private lateinit var startTimeText: TextView
    private lateinit var endTimeText: TextView
    private lateinit var reasonSpinner: Spinner
    private lateinit var durationText: TextView
    private lateinit var reasonTipText: TextView
    private lateinit var editEventLocationEt: EditText
    private lateinit var editLayout: View
    private lateinit var annotationSpinner: Spinner
    private lateinit var statusRadioGroup: RadioGroup
    private lateinit var offDutyRb: RadioButton
    private lateinit var sleeperRb: RadioButton
    private lateinit var drivingRb: RadioButton
    private lateinit var onDutyRb: RadioButton
    private lateinit var puRb: RadioButton
    private var editOdometer: Double = 0.0
    private var editEngineHours: Int = 0
    private var selectedHos: IDriverHos? = null
    private var isYardMoves: Boolean = false
    private var isPersonalUse: Boolean = false
    private var editingHos: IDriverHos? = null
    private lateinit var regulationMode: RegulationMode
    private lateinit var fabMenuButton: FloatingActionMenu
    private lateinit var createCurrentHistoryButton: FloatingActionButton
    private lateinit var ymRb: RadioButton
    private lateinit var waitingAtWellRb: RadioButton
    private lateinit var startHandleView: View
    private lateinit var endHandleView: View
    private lateinit var startLocationEdit: EditText
    private lateinit var endLocationEdit: EditText
    private lateinit var startOdometerEdit: EditText
    private lateinit var endOdometerEdit: EditText
    private var isHandlesShown: Boolean = false
    private var startPicker: TimePickerView? = null
    private var endPicker: TimePickerView? = null
    private var dialog: Dialog? = null
    private lateinit var violations: List<IDriverViolation>
    private lateinit var beginTime: DateTime
    private lateinit var endTime: DateTime
    private lateinit var editDate: LocalDate
    private lateinit var dateText: TextView
    private lateinit var totalText: TextView
    private lateinit var editLogExpandableAdapter: ExpandableHosAdapter
    private lateinit var editPanel: LinearLayout
    private lateinit var buttonPanel: LinearLayout
    private lateinit var listView: ListView
    /**
     * Marked volatile so that a handle time written on one thread is visible to the loader thread.
     */
    @Volatile
    private var leftHandleTime: DateTime? = null
    @Volatile
    private var rightHandleTime: DateTime? = null
    private var editNote: String? = null
    private var editLocation: String? = null
    private var startDatePicker: TimePickerLayoutListener? = null
    private var endDatePicker: TimePickerLayoutListener? = null

    private fun showStartTimePicker(initHour: Int, initMinute: Int) {
        // Editable auto events cannot have their times changed from the picker.
        if (isEditableAutoEvent(editingHos)) {
            return
        }

        // While an existing event is being edited, a time tap asks whether to insert a past state
        // instead of opening the picker.
        if (editingHos != null) {
            showInsertPastStateDialog()
        } else {
            startPicker = null
            startPicker = TimePickerBuilder(activity).setLayoutRes(
                    AppResources.Layout.pickerview_custom_time, startDatePicker).setContentTextSize(18)
                    .setLineSpacingMultiplier(2.0f).setCyclic(false)
                    .setDividerColor(resources.getColor(AppResources.ColorIds.list_view_divider))
                    .setTextColorOut(resources.getColor(AppResources.ColorIds.dvir_afb9c2_day_7a8b99_night))
                    .setTextColorCenter(resources.getColor(AppResources.ColorIds.dvir_4c5c6c_day_afb9c2_night))
                    .setHour(initHour)
                    .setMinute(initMinute)
                    .setOnDismissListener(object : TimePickerDialogListener {
                        override fun onDismiss(picker: BasePickerView) {
                            // Clearing the reference on dismiss means a later call builds a fresh
                            // picker.
                            startPicker = null
                        }
                    }).build()
            startPicker?.show()
        }
    }

    private fun showEndTimePicker(win: Int, lin: Int) {
        if (isEditableAutoEvent(editingHos)) {
            return
        }

        if (editingHos != null) {
            showInsertPastStateDialog()
        } else {
            endPicker = null
            endPicker = TimePickerBuilder(activity).setLayoutRes(
                    AppResources.Layout.pickerview_custom_time, endDatePicker).setContentTextSize(18)
                    .setLineSpacingMultiplier(2.0f).setCyclic(false)
                    .setDividerColor(resources.getColor(AppResources.ColorIds.list_view_divider))
                    .setTextColorOut(resources.getColor(AppResources.ColorIds.dvir_afb9c2_day_7a8b99_night))
                    .setTextColorCenter(resources.getColor(AppResources.ColorIds.dvir_4c5c6c_day_afb9c2_night))
                    .setHour(win)
                    .setMinute(lin)
                    .setOnDismissListener(object : TimePickerDialogListener {
                        override fun onDismiss(picker: BasePickerView) {
                            endPicker = null
                        }
                    }).build()
            endPicker?.show()
        }
    }

    /**
     * Fills the odometer and location fields off the UI thread.
     */
    fun startAsyncLoad() {
        Thread(Runnable {
            // The fragment may already be detached when this runs, so a missing activity ends the
            // work quietly. The fill is posted to the UI thread because it writes to views.
            val hostActivity = activity ?: return@Runnable
            hostActivity.runOnUiThread { fillOdometerAndLocation() }
        }).start()
    }

    /**
     * Load the odometer value and location of the events at the left and right handles.
     */
    fun fillOdometerAndLocation() {
        val startIndex = HosHistoryUtils.findIndexForTime(hosList, leftHandleTime)
        val startH: IDriverHos? = if (startIndex != -1) hosList[startIndex] else null

        // For the end handle, the next valid event after the handle time is preferred. If there is
        // none, the event that contains the handle time is used.
        var endIndex = HosHistoryUtils.findNextValidIndexAfter(hosList, rightHandleTime, true)
        if (endIndex == -1) {
            endIndex = HosHistoryUtils.findIndexForTime(hosList, rightHandleTime)
        }
        val endH: IDriverHos? = if (endIndex != -1) hosList[endIndex] else null

        if (startH != null) {
            // Odometer values are held in kilometers. They are converted to the user's unit and
            // rounded to one decimal place before display.
            startOdometerEdit.setText("" + VtUtils.round(1,
                    VtUtils.convertDistance(startH.odometer, OdometerUnits.KILOMETERS, userPrefs.odometerUnits)))

            startLocationEdit.setText(startH.location)
        } else {
            // When no event is found, the fields show an empty location and a zero odometer, so
            // values from an earlier selection do not linger.
            startLocationEdit.setText("")
            startOdometerEdit.setText("0")
        }

        if (endH != null) {
            endOdometerEdit.setText("" + VtUtils.round(1,
                    VtUtils.convertDistance(endH.odometer, OdometerUnits.KILOMETERS, userPrefs.odometerUnits)))
            endLocationEdit.setText(endH.location)
        } else {
            endLocationEdit.setText("")
            endOdometerEdit.setText("0")
        }
    }

    /**
     * Create a watcher that shows the tip while the edit view holds text.
     */
    fun createTipWatcher(tip: TextView, editText: View): TextWatcher {
        return TextChangeHighlightWatcher(editText, tip)
    }

    /**
     * Create a watcher that shows a warning when the text holds a character outside ASCII.
     */
    fun createWarningWatcher(tip: TextView, editText: View, warnText: View): TextWatcher {
        return AsciiValidationWatcher(tip, warnText, editText)
    }

    /**
     * Shows the warning view while the text holds a character outside ASCII.
     */
    private class AsciiValidationWatcher(private val mTipView: TextView, private val mWarnView: View, private val mHlView: View) : TextWatcher {
        override fun afterTextChanged(s: Editable) {

        }

        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

        }

        override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {
            var existWarning = false

            for (i in 0..charSequence.length - 1) {
                // Any character code above 127 is outside ASCII. One such character is enough to
                // show the warning, so the loop stops there. Empty text shows the tip and no
                // warning.
                if (charSequence[i].toInt() > 127) {
                    existWarning = true
                    break
                }
            }
            // The activated state drives the highlight of the edit view and tracks whether the
            // warning is shown.
            mHlView.isActivated = existWarning
            if (existWarning) {
                mTipView.visibility = View.GONE
                mWarnView.visibility = View.VISIBLE
            } else {
                mTipView.visibility = View.VISIBLE
                mWarnView.visibility = View.GONE
            }
        }

    }

    /**
     * Highlights the edit view and shows the tip while the text is not empty.
     */
    private class TextChangeHighlightWatcher(private val mHlView: View, private val mTipView: View) : TextWatcher {

        override fun afterTextChanged(s: Editable) {

        }

        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

        }

        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            // Empty text clears the highlight and hides the tip.
            val hasText = s.isNotEmpty()
            mHlView.isActivated = hasText
            mTipView.visibility = if (hasText) View.VISIBLE else View.GONE
        }
    }

    /**
     * An edit has been started for that issue of inserting.
     *
     * Ask the user if they want to do this.
     */
    private fun showInsertPastStateDialog() {
        // Keeps a second confirm dialog from stacking on top of one that is already showing.
        if (dialog != null && dialog!!.isShowing) {
            return
        }

        dialog = ConfirmDialog.Builder(activity).setNegativeText("Cancel").setPositiveText("Yes").setIconRes(0).setListener(object: ConfirmDialog.Listener{
            override fun onNegative() {
                dialog?.dismiss()
                dialog = null
            }

            override fun onPositive() {
                dialog?.dismiss()
                // Accepting drops the current edit and starts a new one on the same day with
                // default handles.
                var daily = hosAlg.getDaily(editDate)
                applyDaily(daily)
                dialog = null

            }

        }).setContentView(LayoutInflater.from(activity).inflate(AppResources.Layout.insert_past_state_dialog_layout, null)).build()

        dialog?.setCancelable(true)
        dialog?.show()
    }

    private fun updateReasonSpinner() {
        val reasonList: MutableList<String>
        // Auto events offer only the "incorrect status selected" reason.
        if (isEditableAutoEvent(editingHos)){
            reasonList = mutableListOf(getString(AppResources.StringResources.incorrect_status_selected))
        }
        else{
            reasonList = buildReasonList()
        }
        // The placeholder is inserted at position 0, so every reason's spinner position is one
        // higher than its place in the built list.
        reasonList.add(0, getString(AppResources.StringResources.no_reason_selected))
        val reasonSpinnerListUptDteAdapter = ArrayAdapter(activity, AppResources.Layout.view_log_reason_spinner_item,
                reasonList)
        reasonSpinner.adapter = reasonSpinnerListUptDteAdapter
        val hos = editingHos
        if (hos != null)
        reasonSpinner.setSelection(reasonList.indexOf(hos.editReason))
    }

    private fun buildReasonList(): MutableList<String> {
        val tempList = acctPropUtils.editReasons.filter {
            it.isEnabled
        }.map { it.description }.toMutableList()

        return tempList
    }

    override fun onGroupClick(parent: ExpandableListView, v: View, groupPosition: Int, id: Long): Boolean {
        val group = editLogExpandableAdapter.getGroup(groupPosition)
        // Only an event group starts an edit on that event. Any other group starts an edit with no
        // event.
        val hos = if (group is IDriverHos) {
            selectedHos = group
            selectedHos
        } else {
            null
        }
        startEdition(hos)
        // Returning true marks the click as handled, so the list does not expand or collapse the
        // group on its own.
        return true
    }

    override fun onResume() {
        super.onResume()
        refreshViews()
        startListening()
        hosContainer.addListener(this)
        // Reapplies the stored handle range once the views are rebuilt and listeners are attached.
        // onPause removes the same listeners.
        setHandleRange(isHandlesShown, leftHandleTime, rightHandleTime)
    }

    override fun onPause() {
        super.onPause()
        stopListening()
        hosContainer.removeListener(this)
    }

    /**
     * Leaves the edit mode when the log list is hidden.
     *
     * @return true if the back press was handled.
     */
    fun handleBack(): Boolean {
        // A hidden list means edit mode is showing. In that case back leaves the edit and is
        // consumed instead of passed on.
        if (listView.visibility == View.GONE) {
            editingHos = null
            startEdition(null)
            setHandleRange(false, leftHandleTime, rightHandleTime)
            refreshViews()
            return true
        }
        return false
    }

    private fun checkStatusRadio() {
        val button = when (getEventType()) {
            EventType.OffDuty -> offDutyRb
            EventType.Sleeper -> sleeperRb
            EventType.Driving -> drivingRb
            EventType.OnDuty -> onDutyRb
            EventType.YardMoves -> ymRb
            EventType.PersonalUse -> puRb
            else -> waitingAtWellRb
        }
        statusRadioGroup.check(button.id)
        // The personal use and yard moves flags override the radio picked from the event type.
        // Yard moves is checked last, so it wins when both flags are set.
        if (isPersonalUse) {
            statusRadioGroup.check(puRb.id)
        }
        if (isYardMoves) {
            statusRadioGroup.check(ymRb.id)
        }
    }

    private fun showUncertifyDialog() {
        UncertifyLogDialog.newInstance(editDate).show(activity.fragmentManager, "ConfirmUncertifyDialog")
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val messageId: Int
        if (requestCode == EXCEPTION_REQUEST_CODE) {
            // An exception result shows its toast only on RESULT_OK. Any request code other than
            // these two returns without a toast.
            if (resultCode != Activity.RESULT_OK) {
                return
            }
            messageId = AppResources.StringResources.alert_exception_saved
        } else {
            if (requestCode != DELETE_EVENT_REQUEST_CODE || resultCode != Activity.RESULT_OK) {
                return
            }
            // A missing intent or extra yields -1 as the event id.
            val eventId = data?.getLongExtra(EXTRA_EVENT_ID, -1L) ?: -1L
            DriverHistoryEditor(userSession).deleteEvent(eventId)
            messageId = AppResources.StringResources.deleted_event
        }
        Toast.makeText(activity, getString(messageId), Toast.LENGTH_LONG).show()
    }

    /**
     * Starts a new edit on the given daily and moves the left and right handles
     * to their default placement.
     *
     * @param daily the daily to move the handles to.
     */
    private fun applyDaily(daily: IDriverDaily) {
        editingHos = null
        startEdition(null)
        // Off duty takes precedence over on duty when both defaults are set. With neither set,
        // Driving is used.
        val type = if (userPrefs.isDefaultOffDuty) {
            EventType.OffDuty
        } else {
            if (userPrefs.isDefaultOnDuty) EventType.OnDuty else EventType.Driving
        }
        setEventType(type)
        // Clears the values entered for any earlier edit, so the new edit starts blank.
        editLocation = ""
        editNote = ""
        editOdometer = 0.0
        editEngineHours = 0
        if (daily.isToday) {
            // Split the part of the day that has passed into thirds.
            val now = DateTime.now()
            // Splits the time elapsed today into thirds so both handles fall inside the part of
            // the day that has passed. At 09:00, 9 h = 32,400,000 ms gives a third of 10,800,000
            // ms, so the handles go to 03:00 and 06:00. A full day is 86,400,000 ms, so the
            // converted value stays well within Int range.
            val difference = ((now.millis - daily.toStartOfDay().millis) / 3).toInt()
            val leftHandleTs = daily.toStartOfDay().plusMillis(difference)
            setHandleRange(true, leftHandleTs, leftHandleTs.plusMillis(difference))
        } else {
            // Past days have no "now", so the handles use a fixed 08:00 to 16:00 window from the
            // start of that day.
            setHandleRange(true, daily.toStartOfDay().plusHours(8), daily.toStartOfDay().plusHours(16))
        }
        refreshViews()
    }

    private fun showHistoryChangeDialog() {
        HistoryChangeDialog.newInstance(editDate, null).show(fragmentManager, "HistoryChangeDialog")
    }

    private fun refreshViews() {
        val daily = hosAlg.getDaily(editDate)
        updateBeginEndTimes(daily)
        // Only events inside the begin and end window that apply to the current regulation mode
        // are shown in the header and list.
        val list = HosHistoryUtils.filterHistoryForRegulation(hosList, beginTime, endTime, regulationMode)
        bindLogHeader(regulationMode, daily, list)
        // The grid is redrawn only while the handles are shown.
        if (isHandlesShown) {
            refreshGrid()
        }
        VtUtils.hideKeyboard(editEventLocationEt)
        updateFabVisibility(daily)
        updateViolations()
        updateExceptions()
        updateArrowButtons()
        showCoDrivers(daily)
        refreshEditLogList(list)
        updateEditButtons()
        startAsyncLoad()
        updateCertifyState()
    }

    private fun updateFabVisibility(daily: IDriverDaily) {
        if (daily.isToday) {
            // INVISIBLE keeps the button's layout space, while GONE on past days removes it from
            // the layout.
            createCurrentHistoryButton.visibility = if (fabMenuButton.b()) View.VISIBLE else View.INVISIBLE
            return
        }
        createCurrentHistoryButton.visibility = View.GONE
    }

    private fun updateBeginEndTimes(daily: IDriverDaily) {
        beginTime = daily.toStartOfDay()
        // Only an open daily for today ends at the current moment. Closed or past dailies cover a
        // full day from their start.
        endTime = if (!daily.isClosed && daily.isToday) {
            DateTime.now()
        } else {
            beginTime.plusDays(1)
        }
    }
}
