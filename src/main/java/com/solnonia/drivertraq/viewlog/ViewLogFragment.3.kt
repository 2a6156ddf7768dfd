package com.solnonia.drivertraq.viewlog

import android.os.Handler
import android.view.View
import android.widget.AbsListView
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
import com.solnonia.hos.duration.TimeUtils
import com.solnonia.drivertraq.dialogs.AddRemarkDialog
import com.solnonia.drivertraq.dialogs.ExceptionDialogFragment
import com.solnonia.drivertraq.dialogs.TimePickerFragment
import com.solnonia.drivertraq.grid.GridView
import com.solnonia.drivertraq.helpers.DoubleTapButtonHelper
import com.solnonia.drivertraq.certify.SingleClickListener
import com.solnonia.model.IDriverHos
import com.solnonia.model.IDriverViolation
import com.solnonia.model.impl.EventType
import com.solnonia.model.impl.GpsSource
import com.solnonia.model.impl.RecordStatus
import com.solnonia.vtlib.R
import com.solnonia.vtlib.bus.VbusChangedEvent
import com.solnonia.vtlib.history.DriverHistoryEditor
import com.solnonia.vtlib.driverevent.DriverEvent
import com.solnonia.vtlib.driverevents.ClearPersonalUseEvent
import com.solnonia.vtlib.driverevents.ClearYardMovesEvent
import com.solnonia.vtlib.driverevents.PersonalUseEvent
import com.solnonia.vtlib.driverevents.YardMovesEvent
import com.solnonia.vtlib.model.IHosContainerChangedListener
import com.solnonia.vtlib.model.impl.VbusData
import com.solnonia.vtlib.util.BaseFragment
import com.solnonia.vtlib.util.HosHistoryUtils
import com.solnonia.vtlib.util.TooltipHelper
import com.solnonia.vtlib.util.ViolationCircleRenderer
import com.solnonia.vtlib.views.time_picker.TimePickerLayoutListener
import org.greenrobot.eventbus.EventBus
import org.joda.time.DateTime
import kotlin.properties.Delegates

class ViewLogFragment : BaseFragment(), Handler.Callback, CompoundButton.OnCheckedChangeListener,
        ExpandableListView.OnGroupClickListener, TimePickerFragment.TimePickerTargetListener,
        GridView.GridViewListener, IHosContainerChangedListener {

    private lateinit var gridView: GridView
    private lateinit var prevDayButton: ImageButton
    private lateinit var nextDayButton: ImageButton
    private var isEditing = false
    private lateinit var violationRenderer: ViolationCircleRenderer
    private lateinit var tooltipHelper: TooltipHelper
    private lateinit var showInactiveCheckBox: CheckBox
    private lateinit var dateTextView: TextView
    private lateinit var offDutyHoursTextView: TextView
    private lateinit var sleeperHoursTextView: TextView
    private lateinit var drivingHoursTextView: TextView
    private lateinit var reasonSpinner: Spinner
    private lateinit var onDutyHoursTextView: TextView
    private lateinit var totalHoursTextView: TextView
    private lateinit var locationEditText: EditText
    private lateinit var editPanel: View
    private lateinit var coDriverSpinner: Spinner
    private lateinit var waitingAtSiteRadio: RadioButton
    private lateinit var personalUseRadio: RadioButton
    private lateinit var yardMovesRadio: RadioButton
    private lateinit var emptyView: View
    private lateinit var noteEditText: EditText
    private lateinit var logStartTime: DateTime
    private lateinit var logEndTime: DateTime
    private lateinit var startTimeTextView: TextView
    private lateinit var endTimeTextView: TextView
    private lateinit var durationTextView: TextView
    private lateinit var locationTextView: TextView
    private lateinit var historyAdapter: HistoryListAdapter
    private lateinit var headerLayout: LinearLayout
    private lateinit var editLayout: LinearLayout
    private lateinit var violationLayout: LinearLayout
    private lateinit var remarksLayout: LinearLayout
    private lateinit var historyListView: ListView
    private val handler = Handler(this)

    @Volatile private var beginTime: DateTime = DateTime.now()
    @Volatile private var endTime: DateTime   = DateTime.now()
    private var editLocation = ""
    private var editNote = ""
    private var startLocation = ""
    private var endLocation = ""
    private val uneditableEventTypes = setOf(EventType.Driving, EventType.Inter, EventType.Login, EventType.Logout,
            EventType.PowerOff, EventType.PowerOffRP, EventType.PowerOn, EventType.PowerOnRP)
    /**
     * Delegates.observable fires on every assignment, including one that keeps the same value. So
     * onEventTypeChanged also runs when the radio id is unmatched.
     */
    private var mEventType: EventType by Delegates.observable(EventType.Driving) { _, _, _ -> onEventTypeChanged() }
    private var latitude           = 0.0
    private lateinit var violations: List<IDriverViolation>
    private lateinit var hosList: List<IDriverHos>

    private val dayArrowClickListener = object : SingleClickListener() {
        override fun onSingleClick(view: View) {
            when (view.id) {
                R.id.viewLogLeftArrowIB -> {
                    mEditDate = mEditDate.minusDays(1)
                    selectedHos = null
                    highlightedHos = null
                    setEditMode(false, beginTime, endTime)
                }
                R.id.viewLogRightArrowIB -> {
                    mEditDate = mEditDate.plusDays(1)
                    // Never move past the current day
                    if (mEditDate.isAfter(hosAlg.toLocalDate(DateTime.now()))) {
                        // When clamped, the selection, edit mode and grid handles stay as they
                        // were; the log is still refreshed below.
                        mEditDate = hosAlg.toLocalDate(DateTime.now())
                    } else {
                        selectedHos = null
                        highlightedHos = null
                        setEditMode(false, beginTime, endTime)
                        gridView.setShowHandles(false)
                    }
                }
            }
            // Both arrows collapse the menu and reload the log for the new mEditDate.
            fabMenu.collapse(true)
            refreshLog()
        }
    }

    private var startDatePicker: TimePickerLayoutListener = object : TimePickerLayoutListener {
        override fun onCustomLayout(popupView: View) {
            val closeBtn: TextView = popupView.findViewById(R.id.iv_cancel) as TextView
            val saveBtn: TextView = popupView.findViewById(R.id.tv_finish) as TextView
            closeBtn.setOnClickListener { startPicker?.dismiss() }
            saveBtn.setOnClickListener {
                val timePicker = startPicker?.selectedTime
                // With no selection the time falls back to 00:00.
                val hour = timePicker?.hour ?: 0
                val minute = timePicker?.minute ?: 0
                // true edits the start time; the end picker passes false.
                updateLegToStartTime(true, hour, minute)
                startPicker?.dismiss()
            }
        }
    }
    private var endDatePicker: TimePickerLayoutListener = object : TimePickerLayoutListener {
        override fun onCustomLayout(popupView: View) {
            val closeBtn: TextView = popupView.findViewById(R.id.iv_cancel) as TextView
            val saveBtn: TextView = popupView.findViewById(R.id.tv_finish) as TextView
            closeBtn.setOnClickListener { endPicker?.dismiss() }
            saveBtn.setOnClickListener {
                val timePicker = endPicker?.selectedTime
                val hour = timePicker?.hour ?: 0
                val minute = timePicker?.minute ?: 0
                updateLegToStartTime(false, hour, minute)
                endPicker?.dismiss()
            }
        }
    }

    private var scrollListener: AbsListView.OnScrollListener = object : AbsListView.OnScrollListener {
        override fun onScrollStateChanged(view: AbsListView, scrollState: Int) {
            // Any scroll state change, including returning to idle, removes focus from whichever
            // view in the activity holds it.
            val view = activity.currentFocus
            if (view != null)
                view.clearFocus()
        }

        override fun onScroll(view: AbsListView, firstVisibleItem: Int, visibleItemCount: Int, totalItemCount: Int) { }
    }

    private val fabClickListener = object : View.OnClickListener {
        override fun onClick(v: View) {
            // A second tap in quick succession is ignored.
            if (DoubleTapButtonHelper.isDoubleClicked()) return

            val hosDaily = hosAlg.getDriverDaily(mEditDate)

            // A certified day sends every menu action to the certified-edit flow before the menu
            // is closed.
            if (hosDaily.isCertified) {
                processCertifiedDateEdit()
                return
            }

            fabMenu.close(false)
            when (v.id) {
                R.id.fabChangeCurrentDutyButton -> {
                    processChangeCurrentDutyStatus()
                }
                R.id.fabCreateDutyButton, R.id.newEventBt -> {
                    processCreateNewDuty(hosDaily)
                }
                R.id.fabRemarkButton -> {
                    val dlg = AddRemarkDialog.newInstance(mEditDate, -1L)
                    dlg.show(activity.fragmentManager, null)
                }
                R.id.fabExceptionButton, R.id.launchExceptionsDialogBtn -> {
                    val dlg = ExceptionDialogFragment.newInstance(getString(R.string.add_exception), mEditDate)
                    // The dialog reports back to this fragment under REQUEST_CODE_ADD_EXCEPTION.
                    dlg.setTargetFragment(this@ViewLogFragment, REQUEST_CODE_ADD_EXCEPTION)
                    dlg.show(activity.fragmentManager, "AddException")
                }
            }
        }
    }

    private val dutyChangeListener = object : RadioGroup.OnCheckedChangeListener {
        override fun onCheckedChanged(group: RadioGroup?, checkedId: Int) {
            // Location input and violations are hidden on every duty change, before the new type
            // is mapped.
            showLocationInput(false)
            setViolationVisibility(false)
            mEventType = when (checkedId) {
                R.id.offDutyEventCv -> EventType.OffDuty
                R.id.sleeperEventCv -> EventType.Sleeper
                R.id.drivingEventCv -> EventType.Driving
                R.id.onDutyEventCv -> EventType.OnDuty
                R.id.waitingAtWellEventCv -> EventType.WaitingAtSite
                R.id.puEventCv -> EventType.PersonalUse
                R.id.ymEventCv -> EventType.YardMoves
                else -> mEventType
            }

            // Runs after the new type is set, so it sees the changed mEventType.
            updateVbusDataOnRadioChecked()
        }
    }

    private val editDateListener = object : View.OnClickListener {
        override fun onClick(v: View) {
            when (v.id) {
                R.id.editHistoryDeActivateBtn -> deactivateEvent()
                R.id.editHistoryReActivateBtn -> reactivateEvent()
                R.id.editHistoryDeleteBtn -> deleteEvent()
                R.id.editHistoryCancelBtn -> cancelEventEdit()
                R.id.editHistorySaveBtn -> {
                    // A failed validation returns early and leaves edit mode open. Every other
                    // button falls through to leave edit mode and refresh.
                    if (!validateInputs()) return
                }
            }

            selectedHos = null
            setEditMode(false, beginTime, endTime)
            refreshLog()
        }

        private fun deactivateEvent() {
            // The run to remove is keyed on the type of the event found at beginTime. After the
            // selected event, every later active event of that type is deactivated until an active
            // event of another type is met. Inactive events neither stop the run nor are touched.
            // If selectedHos is null or not in the list, indexOf gives -1 and the scan starts from
            // the first event.
            val idx = HosHistoryUtils.indexOfHosAt(hosList, beginTime)
            val currentEvent = hosList[idx]
            markEventInactive(selectedHos)

            var last = hosList.indexOf(selectedHos)
            while (++last < hosList.size) {
                val event = hosList[last]
                if (!event.isActive) continue
                if (event.eventType != currentEvent.eventType) break
                markEventInactive(event)
            }

            Toast.makeText(appContext, getString(R.string.alert_event_made_inactive), Toast.LENGTH_SHORT).show()
        }

        private fun markEventInactive(hos: IDriverHos?) {
            hos?.let {
                DriverHistoryEditor(userSession).deactivate(hos)
            }
        }

        private fun reactivateEvent() {
            selectedHos?.let {
                DriverHistoryEditor(userSession).reactivate(it)
                Toast.makeText(appContext, getString(R.string.alert_event_made_active), Toast.LENGTH_SHORT).show()
            }
        }

        private fun deleteEvent() {
            // Follows the same run rule as deactivation, but the events are deleted by id.
            val idx = HosHistoryUtils.indexOfHosAt(hosList, beginTime)
            val currentEvent = hosList[idx]
            deleteHistory(selectedHos)

            var last = hosList.indexOf(selectedHos)
            while (++last < hosList.size) {
                val event = hosList[last]
                if (!event.isActive) continue

                if (event.eventType != currentEvent.eventType) break

                deleteHistory(event)
            }

            Toast.makeText(appContext, getString(R.string.alert_event_made_inactive), Toast.LENGTH_SHORT).show()
        }

        private fun deleteHistory(hos: IDriverHos?) {
            hos?.let {
                DriverHistoryEditor(userSession).delete(hos.id)
            }
        }

        private fun cancelEventEdit() {
            selectedHos = null
            setEditMode(false, beginTime, endTime)
            refreshLog()
        }

        fun submitChange() {
            // Requires a sticky VbusChangedEvent to have been posted; getStickyEvent returns null
            // otherwise.
            val vbusData = EventBus.getDefault().getStickyEvent(VbusChangedEvent::class.java).vbusData
            val idx = HosHistoryUtils.indexOfHosAt(hosList, beginTime)
            val hos = hosList[idx]

            updateHosTimes(idx, vbusData)

            // The event found at beginTime may be a different, earlier one that already has the
            // chosen type. In that case it already covers the span, so the edited event is
            // deactivated instead of rewritten.
            if (hos !== selectedHos && hos.eventType == mEventType) {
                markEventInactive(selectedHos)
            } else {
                val editedHos = selectedHos!!
                val codriverIds     = editedHos.coDriverIds
                val codriverNames   = editedHos.coDriverNames
                var coDriverDriverId= editedHos.driverId
                var driverName      = editedHos.driverName
                var recordStatus    = editedHos.recordStatus
                // Driving time is reassigned when a co-driver is picked
                val toCoDriver      = coDriverSelectedPos > 0 && mEventType == EventType.Driving

                if (toCoDriver) {
                    codriverIds.add(0, coDriverDriverId)
                    codriverNames.add(0, driverName)
                    val firstCodriverId = (codriverIds).removeAt(coDriverSelectedPos)
                    coDriverDriverId = firstCodriverId
                    driverName = (codriverNames).removeAt(coDriverSelectedPos)
                    recordStatus = RecordStatus.InactiveChangeRequested
                }

                modifyEvent(selectedHos, appContext, userSession, mEventType,
                        reasonSpinner.selectedItem.toString(), editLocation, editNote,
                        beginTime, editOdometer, editOdometer, coDriverDriverId, driverName, codriverIds, codriverNames, recordStatus)

                if (toCoDriver) {
                    val coDriverName = appComponent.userUtils().getName(coDriverDriverId)
                    // The admin note records the current wall-clock time, while the event itself
                    // is placed at beginTime.
                    val formattedTime = TimeUtils.formatTime(DateTime.now(), false)
                    val notes = "Assigned driving time to Co-driver $coDriverName at $formattedTime."
                    val adminEvent = DriverEvent(userSession, vbusData, notes, beginTime)
                    adminEvent.execute()

                    instantiateEditedHos()
                }
            }

            // Walks the events after idx in list order and stops at the first one that needs no
            // further change.
            for (ii in idx + 1..hosList.size - 1) {
                val event = hosList[ii]
                // && binds tighter than ||, so the selected event is always skipped. Other
                // inactive events are skipped unless they are personal-use or yard-move start or
                // clear events.
                if (!event.isActive
                        && event.eventType != EventType.PersonalUse
                        && event.eventType != EventType.ClearPU
                        && event.eventType != EventType.YardMoves
                        && event.eventType != EventType.ClearYM
                        || event === selectedHos)
                    continue

                // An event that starts inside the edited span and ends by endTime is swallowed
                // whole.
                if (event.startTime.isBefore(endTime) && !event.endTime.isAfter(endTime)) {
                    markEventInactive(event)
                } else if (event.endTime.isAfter(endTime)) {
                    if (event.eventType == mEventType) {
                        markEventInactive(event)
                    } else {
                        event.endOdometer
                        val shiftEndOdometer = event.endOdometer
                        modifyEvent(event, appContext, userSession, event.eventType,
                                event.editReasonCode, event.location, event.note, endTime, event.startOdometer,
                                shiftEndOdometer, event.driverId, event.driverName, event.coDriverIds, event.coDriverNames, event.recordStatus)
                    }
                    return
                } else if (!event.startTime.isBefore(endTime)) {
                    return
                }
            }
        }

        fun submitNewEvent() {
            val vbusData = EventBus.getDefault().getStickyEvent(VbusChangedEvent::class.java).vbusData
            val idx = HosHistoryUtils.indexOfHosAt(hosList, beginTime)
            val prevHistory = hosList[idx]

            // A new event is dropped when it falls inside an ongoing yard-move or personal-use
            // period that outlasts it and the driver is in that same mode.
            if (prevHistory.isYardMoves && prevHistory.endTime.isAfter(endTime) && mDriverHasYm) return
            if (prevHistory.isPersonalUse && prevHistory.endTime.isAfter(endTime) && mDriverHasPu) return

            updateHosTimes(idx, vbusData)
            latitude = 1001.0
            longitude = 1001.0

            // No duty event is written when the status at beginTime already matches, unless a
            // special-driving mode is on.
            if (prevHistory.eventType != mEventType || mDriverHasPu || mDriverHasYm) {
                createEvent(appContext, userSession, vbusData, mEventType, reasonSpinner.selectedItem.toString(),
                        startLocation, editNote, beginTime, startOdometer, latitude, longitude)
            }

            // If the prior event ends by endTime, later events overlapping the new span are
            // trimmed. Otherwise the prior status resumes at endTime below.
            if (!prevHistory.endTime.isAfter(endTime)) {
                for (ii in idx + 1..hosList.size - 1) {
                    val event = hosList[ii]
                    if (!event.isActive
                            && event.eventType != EventType.PersonalUse
                            && event.eventType != EventType.ClearPU
                            && event.eventType != EventType.YardMoves
                            && event.eventType != EventType.ClearYM)
                        continue

                    // Events lying strictly inside the new span are deactivated.
                    if (event.startTime.isAfter(beginTime) && event.endTime.isBefore(endTime)) {
                        markEventInactive(event)
                    } else if (event.startTime.isBefore(endTime) && event.endTime.isAfter(endTime)) {
                        markEventInactive(event)
                        resumeSpecialDriving(event, vbusData)
                        createEvent(appContext, userSession, vbusData, event.eventType, event.editReasonCode,
                                endLocation, event.note, endTime, endOdometer, latitude, longitude)
                        return
                    } else if (!event.startTime.isBefore(endTime)) {
                        return
                    }
                }
                return
            }

            // The prior event outlasts the new one, so its type and note resume at endTime.
            createEvent(appContext, userSession, vbusData, prevHistory.eventType, "reason",
                    endLocation, prevHistory.note, endTime, endOdometer, latitude, longitude)
        }

        private fun resumeSpecialDriving(hos: IDriverHos, vbusData: VbusData) {
            if (hos.endTime.isAfter(endTime)) {
                if (hos.isPersonalUse) {
                    PersonalUseEvent(userSession, vbusData, endTime, endLocation, editNote, false,
                            reasonSpinner.selectedItem.toString(), GpsSource.EITHER_DEVICE, latitude, longitude,
                            endOdometer, endOdometer, vbusData.odometerKm, "").execute()
                }
                if (hos.isYardMoves) {
                    YardMovesEvent(userSession, vbusData, endTime, endLocation, editNote, false,
                            reasonSpinner.selectedItem.toString(), GpsSource.EITHER_DEVICE, latitude, longitude,
                            endOdometer, endOdometer, vbusData.odometerKm, "").execute()
                }
            }
        }

        // Writes the personal-use and yard-move markers around [beginTime, endTime]. Both submit
        // paths call it before the duty event itself is written. With an event selected, location,
        // odometer, GPS source and coordinates come from the edit fields and that event. For a new
        // event they come from the start or end fields, the fragment's own coordinates and
        // EITHER_DEVICE.
        private fun updateHosTimes(idx: Int, vbusData: VbusData) {
            val hos = hosList[idx]
            // A null GPS source on the event falls back to EITHER_DEVICE.
            val gpsSource: GpsSource = hos.gpsSource ?: GpsSource.EITHER_DEVICE
            // The span begins inside personal use while the driver is not in that mode, so
            // personal use is cleared at beginTime.
            if (hos.isPersonalUse && !mDriverHasPu) {
                if (selectedHos != null) {
                    ClearPersonalUseEvent(userSession, vbusData, beginTime, editLocation, editNote, false,
                            reasonSpinner.selectedItem.toString(), gpsSource, hos.latitude, hos.longitude,
                            editOdometer, editOdometer, vbusData.odometerKm, "", 0.0).execute()
                } else {
                    ClearPersonalUseEvent(userSession, vbusData, beginTime, startLocation, editNote, false,
                            reasonSpinner.selectedItem.toString(), GpsSource.EITHER_DEVICE, latitude, longitude,
                            startOdometer, startOdometer, vbusData.odometerKm, "", 0.0).execute()
                }
            }

            if (hos.isYardMoves && !mDriverHasYm) {
                if (selectedHos != null) {
                    ClearYardMovesEvent(userSession, vbusData, beginTime, editLocation, editNote, false,
                            reasonSpinner.selectedItem.toString(), gpsSource, hos.latitude, hos.longitude,
                            editOdometer, editOdometer, vbusData.odometerKm, "", 0.0).execute()
                } else {
                    ClearYardMovesEvent(userSession, vbusData, beginTime, startLocation, editNote, false,
                            reasonSpinner.selectedItem.toString(), GpsSource.EITHER_DEVICE, latitude, longitude,
                            startOdometer, startOdometer, vbusData.odometerKm, "", 0.0).execute()
                }
            }

            // In personal-use mode the span is opened as personal use, unless it already is, and
            // closed again at endTime.
            if (mDriverHasPu) {
                if (!hos.isPersonalUse) {
                    if (selectedHos != null) {
                        PersonalUseEvent(userSession, vbusData, beginTime, editLocation, editNote, false,
                                reasonSpinner.selectedItem.toString(), gpsSource, hos.latitude, hos.longitude,
                                editOdometer, editOdometer, vbusData.odometerKm, "", 0.0).execute()
                    } else {
                        PersonalUseEvent(userSession, vbusData, beginTime, startLocation, editNote, false,
                                reasonSpinner.selectedItem.toString(), GpsSource.EITHER_DEVICE, latitude, longitude,
                                startOdometer, startOdometer, vbusData.odometerKm, "", 0.0).execute()
                    }
                }

                if (selectedHos != null) {
                    ClearPersonalUseEvent(userSession, vbusData, endTime, editLocation, editNote, false,
                            reasonSpinner.selectedItem.toString(), gpsSource, hos.latitude, hos.longitude,
                            editOdometer, editOdometer, vbusData.odometerKm, "", 0.0).execute()
                } else {
                    ClearPersonalUseEvent(userSession, vbusData, endTime, startLocation, editNote, false,
                            reasonSpinner.selectedItem.toString(), GpsSource.EITHER_DEVICE, latitude, longitude,
                            endOdometer, endOdometer, vbusData.odometerKm, "", 0.0).execute()
                }
            }

            if (mDriverHasYm) {
                if (!hos.isYardMoves) {
                    if (selectedHos != null) {
                        YardMovesEvent(userSession, vbusData, beginTime, editLocation, editNote, false,
                                reasonSpinner.selectedItem.toString(), gpsSource, hos.latitude, hos.longitude,
                                editOdometer, editOdometer, vbusData.odometerKm, "", 0.0).execute()
                    } else {
                        YardMovesEvent(userSession, vbusData, beginTime, startLocation, editNote, false,
                                reasonSpinner.selectedItem.toString(), GpsSource.EITHER_DEVICE, latitude, longitude,
                                startOdometer, startOdometer, vbusData.odometerKm, "", 0.0).execute()
                    }
                }

                if (selectedHos != null) {
                    ClearYardMovesEvent(userSession, vbusData, endTime, editLocation, editNote, false,
                            reasonSpinner.selectedItem.toString(), gpsSource, hos.latitude, hos.longitude,
                            editOdometer, editOdometer, vbusData.odometerKm, "", 0.0).execute()
                } else {
                    ClearYardMovesEvent(userSession, vbusData, endTime, startLocation, editNote, false,
                            reasonSpinner.selectedItem.toString(), GpsSource.EITHER_DEVICE, latitude, longitude,
                            endOdometer, endOdometer, vbusData.odometerKm, "", 0.0).execute()
                }
            }

            // When the event at beginTime continues past endTime, its personal-use or yard-move
            // state is reopened at endTime, so the remainder keeps that mode.
            if (hos.endTime.isAfter(endTime)) {
                if (hos.isPersonalUse) {
                    if (selectedHos != null) {
                        PersonalUseEvent(userSession, vbusData, endTime, editLocation, editNote, false,
                                reasonSpinner.selectedItem.toString(), gpsSource, hos.latitude, hos.longitude,
                                editOdometer, editOdometer, vbusData.odometerKm, "", 0.0).execute()
                    } else {
                        PersonalUseEvent(userSession, vbusData, endTime, endLocation, editNote, false,
                                reasonSpinner.selectedItem.toString(), GpsSource.EITHER_DEVICE, latitude, longitude,
                                endOdometer, endOdometer, vbusData.odometerKm, "", 0.0).execute()
                    }
                }

                if (hos.isYardMoves) {
                    if (selectedHos != null) {
                        YardMovesEvent(userSession, vbusData, endTime, editLocation, editNote, false,
                                reasonSpinner.selectedItem.toString(), gpsSource, hos.latitude, hos.longitude,
                                editOdometer, editOdometer, vbusData.odometerKm, "", 0.0).execute()
                    } else {
                        YardMovesEvent(userSession, vbusData, endTime, endLocation, editNote, false,
                                reasonSpinner.selectedItem.toString(), GpsSource.EITHER_DEVICE, latitude, longitude,
                                endOdometer, endOdometer, vbusData.odometerKm, "", 0.0).execute()
                    }
                }
            }
        }
    }
}
