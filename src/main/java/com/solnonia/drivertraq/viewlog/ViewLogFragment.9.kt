package com.solnonia.drivertraq.viewlog

import android.os.Handler
import android.os.Message
import android.support.v4.app.NotificationManagerCompat
import android.view.View
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.ExpandableListView
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import com.solnonia.hos.duration.JodaUtil
import com.solnonia.drivertraq.dialogs.AddRemarkDialog
import com.solnonia.drivertraq.dialogs.EditAnnotationDialog
import com.solnonia.drivertraq.dialogs.HistoryChangeDialog
import com.solnonia.drivertraq.dialogs.NotificationPermissionDialog
import com.solnonia.drivertraq.dialogs.TimePickerFragment
import com.solnonia.drivertraq.grid.GridView
import com.solnonia.model.IDriverDaily
import com.solnonia.model.IDriverHos
import com.solnonia.model.IDriverViolation
import com.solnonia.model.impl.Country
import com.solnonia.model.impl.EventType
import com.solnonia.model.impl.HosException
import com.solnonia.model.impl.RecordOrigin
import com.solnonia.vtlib.AppResources
import com.solnonia.vtlib.dialogs.ErrorDialog
import com.solnonia.vtlib.model.IHosAlgorithm
import com.solnonia.vtlib.model.IHosContainerChangedListener
import com.solnonia.vtlib.util.BaseFragment
import com.solnonia.vtlib.util.HosHistoryUtils
import com.solnonia.vtlib.util.ViolationCircleRenderer
import java.util.SortedSet
import kotlin.properties.Delegates
import org.joda.time.DateTime
import org.joda.time.Interval
import org.joda.time.LocalDate

@Suppress("TooManyFunctions", "TooManyWeightedMethods")
class ViewLogFragment : BaseFragment(),
    Handler.Callback,
    CompoundButton.OnCheckedChangeListener,
    ExpandableListView.OnGroupClickListener,
    TimePickerFragment.TimePickerTargetListener,
    GridView.GridViewListener,
    IHosContainerChangedListener {

    /**
     * Built during field initialisation, so it uses that thread's Looper and dispatches to
     * handleMessage.
     */
    private val handler = Handler(this)

    private lateinit var commentEditText: EditText
    private lateinit var startLocationEdit: EditText

    private lateinit var showAllEventsCB: CheckBox
    private lateinit var violationsWrapperLL: LinearLayout
    private lateinit var detailsLL: LinearLayout

    private lateinit var beginTime: DateTime
    private lateinit var endTime: DateTime

    private lateinit var noteWarningTextView: TextView
    private lateinit var editEventOdometerUnitTextView: TextView

    private var editingHos: IDriverHos? = null
    private var selectedPosition: Int = 0
    private lateinit var reasonSpinner: Spinner

    private lateinit var editDate: LocalDate

    private lateinit var editNote: String
    private lateinit var editLocation: String
    private var defaultOdometer: Double = 0.0

    private lateinit var hosList: List<IDriverHos>
    private lateinit var allViolations: List<IDriverViolation>

    private lateinit var commentEdit: EditText

    private var devicePrefsEnabled: Boolean = false

    private lateinit var country: Country

    private fun showCoDrivers(daily: IDriverDaily) {
        // A null or whitespace-only name shows the default text. A non-blank name is shown
        // untrimmed.
        if (daily.coDriverName?.trim()?.isNotEmpty() == true) {
            coDriversTV.text = daily.coDriverName
        } else {
            coDriversTV.text = resources.getString(AppResources.StringResources.dl_violation_default)
        }
    }

    private fun updateViolations() {
        violationTV.text = ""
        // showViolations still runs on an empty list, so the wrapper layout is refreshed either
        // way.
        if (allViolations.isEmpty()) {
            violationTV.text = resources.getString(
                AppResources.StringResources.dl_violation_default
            )
        }
        showViolations(allViolations, violationsWrapperLL)
    }

    private fun updateExceptions() {
        val daily = hosAlgorithm.getDailyForDate(editDate)
        // Any country other than USA uses the Canadian exception set.
        val exceptions = if (country == Country.USA) {
            HosException.usaExceptions(daily.exceptions)
        } else {
            HosException.canExceptions(daily.exceptions)
        }
        exceptionsTV.visibility = View.VISIBLE
        // A non-zero count is drawn on a blue circle. Zero shows "None" on a transparent
        // background.
        if (exceptions.size > 0) {
            exceptionsTV.text = "" + exceptions.size
            exceptionsTV.setBackgroundResource(AppResources.DrawableIds.view_log_blue_circle_bg)
            exceptionsTV.setTextColor(resources.getColor(AppResources.ColorIds.white))
        } else {
            exceptionsTV.text = "None"
            exceptionsTV.setBackgroundResource(AppResources.ColorIds.transparent)
            exceptionsTV.setTextColor(resources.getColor(AppResources.ColorIds.view_log_title_color))
        }
    }

    private fun scheduleRefresh() {
        // Drop any pending refresh first so repeated calls leave exactly one delayed message
        // queued instead of stacking several.
        handler.removeMessages(refreshWhat)
        handler.sendEmptyMessageDelayed(refreshWhat, REFRESH_DELAY_MS.millis)
    }

    private fun cancelRefresh() {
        // A null token removes every message and callback, including the self-reposting refresh,
        // so the loop stops.
        handler.removeCallbacksAndMessages(null)
    }

    override fun handleMessage(message: Message): Boolean {
        ViewLogFragment@ getNotesText()
        // Each refresh posts the next one, so refreshing repeats every REFRESH_DELAY_MS until
        // cancelRefresh clears the queue.
        handler.sendEmptyMessageDelayed(refreshWhat, REFRESH_DELAY_MS.millis)
        return false
    }

    fun getViolationsInRange(list: SortedSet<IDriverViolation>): List<IDriverViolation> {
        val result: MutableList<IDriverViolation> = mutableListOf()
        // Interval includes beginTime and excludes endTime, so a violation occurring exactly at
        // endTime is left out. It throws if endTime is before beginTime.
        val interval = Interval(beginTime, endTime)
        // Iterating the sorted set keeps the result in the set's order. An empty set gives an
        // empty list.
        for (driverViolation: IDriverViolation in list) {
            if (interval.contains(driverViolation.occurredAt)) {
                result.add(driverViolation)
            }
        }
        return result
    }

    private lateinit var dateView: TextView
    private lateinit var nextButton: ImageButton
    private lateinit var dlViolationCircle: ViolationCircleRenderer
    private lateinit var dateText2: TextView
    private lateinit var violationTV: TextView
    private lateinit var coDriversTV: TextView
    private lateinit var exceptionsTV: TextView

    private lateinit var reassignDrivingTimeLayout: View

    override fun onAlgorithmChanged(hosAlg: IHosAlgorithm) {
        // hosList must follow the current algorithm, because the clear-event search in
        // onHosItemClick reads it.
        hosList = hosAlg.hosList
        ViewLogFragment@ getNotesText()
    }

    private fun showViolations(listViolations: List<IDriverViolation>, layout: LinearLayout) {
        dlViolationCircle.showViolations(listViolations, layout)
    }

    private fun onHosItemClick(history: IDriverHos, hos: IDriverHos) {
        // Checked first: while device prefs are disabled, a non-duty record always opens the
        // annotation dialog, even when showAllEvents is on.
        if (!devicePrefsEnabled && history.eventType.isNonDutyRecordType) {
            EditAnnotationDialog.newInstance(history.createdAt).show(
                fragmentManager,
                "AnnotateEvent"
            )
        } else if ((history.eventType == EventType.OffDuty ||
            history.eventType == EventType.Sleeper ||
            history.eventType == EventType.Driving ||
            history.eventType == EventType.OnDuty ||
            history.eventType == EventType.WaitingAtSite ||
            history.eventType == EventType.PersonalUse ||
            history.eventType == EventType.YardMoves) &&
            userPrefs.showAllEvents
        ) {
            // Duty-status events become editable in place only while showAllEvents is on.
            // Otherwise they fall through to the other dialogs.
            editingHos = history
            selectedEventType = history.eventType
            editLocation = history.location
            editNote = history.note
            defaultOdometer = history.odometer
            // A corrected odometer of 0.0 counts as no correction, so the recorded odometer is
            // kept.
            if (history.correctedOdometer != 0.0) {
                defaultOdometer = history.correctedOdometer
            }
            selectedPosition = 0

            // PU/YM: the edit range ends at the next clear event if it lies before endTime
            if (history.eventType == EventType.PersonalUse ||
                history.eventType == EventType.YardMoves
            ) {
                // Each special status is closed only by its own clear type: PU by ClearPU, YM by
                // ClearYM.
                val clearType = if (history.eventType == EventType.PersonalUse) EventType.ClearPU else EventType.ClearYM
                val hisNext = HosHistoryUtils.findFirstEventAfter(hosList, history.eventTime, false, clearType)
                val begin: DateTime
                val end: DateTime
                // With no matching clear event, or one at or after endTime, the range is capped at
                // endTime. Example: PU at 10:00 and ClearPU at 12:00 give handles 10:00–12:00.
                // Without a ClearPU the handles run 10:00–endTime.
                if (hisNext != null && hisNext.eventTime.isBefore(endTime)) {
                    begin = JodaUtil.formatZ(history.eventTime)
                    end = JodaUtil.formatZ(hisNext.eventTime)
                } else {
                    begin = JodaUtil.formatZ(history.eventTime)
                    end = endTime
                }
                setHandles(true, begin, end)
            } else {
                // Determine beginTime and endTime
                val begin = JodaUtil.formatZ(history.eventTime)
                // Other duty statuses span from their own event time to their endTimestamp.
                val end = JodaUtil.formatZ(history.endTimestamp)
                setHandles(true, begin, end)
            }

            getNotesText()
            updateReasonSpinner()
        } else if (history.eventType == EventType.Remark) {
            AddRemarkDialog.newInstance(editDate, history.createdAt).show(activity.fragmentManager, null)
        } else {
            HistoryChangeDialog.createModifyEvent(editDate, history.createdAt).show(
                fragmentManager,
                "HistoryChangeDialog"
            )
        }
    }

    private fun isDriveType(eventType: EventType): Boolean {
        return eventType.type == 1 || eventType.type == 3
    }

    private fun isEditableAutoEvent(history: IDriverHos?): Boolean {
        // A null history, a manual origin, or enabled device prefs all give false.
        if (!devicePrefsEnabled && history != null &&
            history.origin == RecordOrigin.Auto &&
            history.eventType != EventType.OnDuty && isDriveType(history.eventType)
        ) {
            return true
        }
        return false
    }

    /**
     * Reading this before onHosItemClick first assigns it throws IllegalStateException.
     */
    private var selectedEventType: EventType by Delegates.notNull()

    override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
        when (buttonView.id) {
            showAllEventsCB.id -> {
                // The preference is stored before the notes refresh, so the refresh sees the new
                // value.
                userPrefs.showAllEvents = isChecked
                ViewLogFragment@ getNotesText()
            }
        }
    }

    private fun isDrivingCategory(eventType: EventType): Boolean {
        val type = eventType.type
        return type == 1 || type == 3
    }

    private fun showReassignDrivingHelp() {
        ErrorDialog.newInstance(
            getString(AppResources.StringResources.rdt_dialog_title),
            getString(AppResources.StringResources.reassign_driving_time_help_msg)
        ).show(fragmentManager, null)
    }

    private fun checkNotificationsEnabled() {
        // The prompt appears only when notifications are currently disabled for the app.
        if (!NotificationManagerCompat.from(activity).areNotificationsEnabled()) {
            NotificationPermissionDialog().show(fragmentManager, null)
        }
    }

    private fun updateEditPanel() {}

    override fun onHosSelected(hos: IDriverHos) {}
}
