package com.solnonia.drivertraq.viewlog

import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.ExpandableListView
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.Spinner
import android.widget.TextView
import com.github.clans.fab.FloatingActionButton
import com.github.clans.fab.FloatingActionMenu
import com.solnonia.drivertraq.dialogs.TimePickerFragment
import com.solnonia.drivertraq.grid.GridView
import com.solnonia.drivertraq.swipe_listview.SwipeModes
import com.solnonia.model.IDriverViolation
import com.solnonia.vtlib.R
import com.solnonia.vtlib.model.IHosContainerChangedListener
import com.solnonia.vtlib.util.BaseFragment
import com.solnonia.vtlib.util.DeviceUtils
import com.solnonia.vtlib.util.ViolationCircleRenderer
import org.joda.time.LocalDate

/**
 * Day log screen: shows one date's duty grid, its event list and header, and hosts the in-place
 * editors for an event's times, status, locations, odometers and notes.
 */
class ViewLogFragment : BaseFragment(), Handler.Callback, CompoundButton.OnCheckedChangeListener,
    ExpandableListView.OnGroupClickListener,
    TimePickerFragment.TimePickerTargetListener, GridView.GridViewListener, IHosContainerChangedListener {

    private lateinit var gridView: GridView

    private lateinit var cycleHoursTv: TextView
    private lateinit var editLogDateTV: TextView
    private lateinit var leftArrowIB: ImageButton
    private lateinit var rightArrowIB: ImageButton
    private lateinit var coDriversTV: TextView
    private lateinit var cycleStatusTv: TextView
    private lateinit var locationView: TextView
    private lateinit var dateTv: TextView
    private lateinit var titleThreeText: TextView
    private lateinit var startHour: TextView
    private lateinit var showAllEventsCB: CheckBox

    private lateinit var dateSelector: ViolationCircleRenderer
    private lateinit var editDate: LocalDate
    private lateinit var editLogListAdapter: EventListAdapter
    private lateinit var violations: List<IDriverViolation>

    private lateinit var createPastHistoryButton: FloatingActionButton
    private lateinit var createCurrentHistoryButton: FloatingActionButton
    private lateinit var createRemarkButton: FloatingActionButton
    private lateinit var createExceptionButton: FloatingActionButton
    private lateinit var fabMenuButton: FloatingActionMenu

    private lateinit var scrollListener: AbsListView.OnScrollListener
    private lateinit var arrowClickListener: View.OnClickListener
    private lateinit var fabClickListener: View.OnClickListener

    private lateinit var containerOne: LinearLayout
    private lateinit var containerThree: LinearLayout
    private lateinit var bottomLayout: LinearLayout
    private lateinit var centerLayout: LinearLayout

    private lateinit var expandableList: ExpandableListView
    private lateinit var listView: ListView
    private lateinit var dateView: TextView
    private lateinit var leftHandleTv: TextView
    private lateinit var rightHandleTv: TextView

    private lateinit var editDateListener: View.OnClickListener
    private lateinit var editEventLocationEt: EditText
    private lateinit var editEventLocationWarningTv: TextView
    private lateinit var editOdoLayout: LinearLayout

    private lateinit var editEventNotesEt: EditText
    private lateinit var noteWarningTv: TextView
    private lateinit var reassignDrivingTimeLayout: View
    private lateinit var reassignCoDrivers: Spinner
    private lateinit var durationHandleTextView: TextView
    private lateinit var eventTypeSpinner: Spinner
    private lateinit var editLocationLayout: LinearLayout

    private lateinit var editEventOdometerTv: TextView
    private lateinit var editEventOdometerUnitTextView: TextView

    private lateinit var statusRadioGroup: RadioGroup
    private lateinit var offDutyRb: RadioButton
    private lateinit var sleeperRb: RadioButton
    private lateinit var drivingRb : RadioButton
    private lateinit var onDutyRb: RadioButton
    private lateinit var personalUseRb : RadioButton
    private lateinit var radioSix: RadioButton
    private lateinit var radioSeven: RadioButton

    private lateinit var dutyChangeListener: RadioGroup.OnCheckedChangeListener

    private lateinit var firstDivider : View

    private lateinit var containerView : View

    private lateinit var firstLayout : LinearLayout

    private lateinit var editOdometerLayout : LinearLayout

    private lateinit var startLocationEdit : EditText
    private lateinit var endLocationEdit : EditText
    private lateinit var startOdometerEdit : EditText
    private lateinit var endOdometerEdit : EditText
    private lateinit var endLocationWarningTv: TextView
    private lateinit var startLocationWarningTv: TextView
    private lateinit var startLocationTip : TextView
    private lateinit var endLocationTip : TextView
    private lateinit var startOdometerTip : TextView
    private lateinit var endOdometerTip : TextView
    private lateinit var startOdoLayout : LinearLayout
    private lateinit var endOdoLayout : LinearLayout
    private lateinit var startOdoLabelTextView: TextView
    private lateinit var endOdoLabelTextView: TextView

    /**
     * Binds every view, then populates from the HOS algorithm and starts the async load. The
     * fields editDate, fabClickListener, arrowClickListener, scrollListener, editDateListener and
     * dutyChangeListener are lateinit and read here, so they must be assigned before this runs or
     * it throws UninitializedPropertyAccessException.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view: View = inflater.inflate(R.layout.fragment_view_log, container, false)
        // Inflated with no parent because it only gets attached below as the list's header view.
        val headerView: View = inflater.inflate(R.layout.fragment_view_log_header, null)

        cycleHoursTv = view.findViewById(R.id.cycleTV) as TextView
        editLogDateTV = view.findViewById(R.id.viewLogDateTV) as TextView
        leftArrowIB = view.findViewById(R.id.viewLogLeftArrowIB) as ImageButton
        rightArrowIB = view.findViewById(R.id.viewLogRightArrowIB) as ImageButton
        startHour = view.findViewById(R.id.startHourTV) as TextView
        coDriversTV = headerView.findViewById(R.id.tvCoDrivers) as TextView
        cycleStatusTv = headerView.findViewById(R.id.tvExceptionLbl) as TextView
        dateTv = headerView.findViewById(R.id.tvException) as TextView
        titleThreeText = headerView.findViewById(R.id.tvViolation) as TextView
        locationView = headerView.findViewById(R.id.tvOffDutyDeferral) as TextView

        val newEventBtn = headerView.findViewById(R.id.newEventBt) as ImageView
        val btnExceptions = headerView.findViewById(R.id.launchExceptionsDialogBtn) as ImageView

        newEventBtn.setOnClickListener(fabClickListener)
        btnExceptions.setOnClickListener(fabClickListener)

        // Both header buttons are hidden in ELD mode. INVISIBLE rather than GONE keeps their
        // space, so the header layout does not shift between modes.
        newEventBtn.visibility = if (userPrefs.isEldMode()) View.INVISIBLE else View.VISIBLE
        btnExceptions.visibility = if (!userPrefs.isEldMode()) View.VISIBLE else View.INVISIBLE

        createCurrentHistoryButton = view.findViewById(R.id.fabChangeCurrentDutyButton) as com.github.clans.fab.FloatingActionButton
        createPastHistoryButton = view.findViewById(R.id.fabCreateDutyButton) as com.github.clans.fab.FloatingActionButton
        createRemarkButton = view.findViewById(R.id.fabRemarkButton) as com.github.clans.fab.FloatingActionButton
        createExceptionButton = view.findViewById(R.id.fabExceptionButton) as com.github.clans.fab.FloatingActionButton
        fabMenuButton = view.findViewById(R.id.fabMenu) as FloatingActionMenu

        createCurrentHistoryButton.setOnClickListener(fabClickListener)
        createPastHistoryButton.setOnClickListener(fabClickListener)
        createRemarkButton.setOnClickListener(fabClickListener)
        createExceptionButton.setOnClickListener(fabClickListener)
        fabMenuButton.setClosedOnTouchOutside(true)

        // Which floating buttons show depends on the daily record for the date being viewed, so
        // editDate has to be set already.
        val hosAlgorithm = hosAlg
        val daily = hosAlgorithm.getDaily(editDate)
        updateFabVisibility(daily)

        leftArrowIB.setOnClickListener(arrowClickListener)
        rightArrowIB.setOnClickListener(arrowClickListener)

        gridView = view.findViewById(R.id.gridView) as GridView
        gridView.setGridViewListener(this)

        containerOne = view.findViewById(R.id.editEventsOnGridLL) as LinearLayout
        containerThree = headerView.findViewById(R.id.logsViewLL) as LinearLayout
        bottomLayout = headerView.findViewById(R.id.llViolationsWrapper) as LinearLayout
        centerLayout = headerView.findViewById(R.id.llExceptions) as LinearLayout

        dateSelector = ViolationCircleRenderer()

        expandableList = view.findViewById(R.id.list) as ExpandableListView
        listView = view.findViewById(R.id.listView) as ListView

        // dividerHeight is in pixels, not dp, so the line gets thinner on denser screens.
        listView.dividerHeight = 2
        listView.isClickable = true

        // The header is added before the adapter is set, which older Android versions require. It
        // also occupies position 0, so item positions seen by list callbacks are offset by one
        // from adapter indices.
        listView.addHeaderView(headerView)

        listView.setOnScrollListener(scrollListener)
        editLogListAdapter = EventListAdapter()
        editLogListAdapter.SWIPE_MODE = SwipeModes.ChoiceMode.Single
        listView.adapter = editLogListAdapter

        showAllEventsCB = view.findViewById(R.id.showAllEvents) as CheckBox
        // The saved preference is applied before the listener is attached, so restoring it does
        // not fire onCheckedChanged as if the user had toggled it.
        showAllEventsCB.isChecked = userPrefs.isShowAllEvents()
        showAllEventsCB.setOnCheckedChangeListener(this)

        dateView = view.findViewById(R.id.puYmLegendTv) as TextView
        leftHandleTv = view.findViewById(R.id.editOnGridLeftHandleTimeTv) as TextView
        rightHandleTv = view.findViewById(R.id.editOnGridRightHandleTimeTv) as TextView
        durationHandleTextView = view.findViewById(R.id.editOnGridDurationHandleEt) as TextView
        editEventLocationEt = view.findViewById(R.id.editEventLocationEt) as EditText
        editEventLocationWarningTv = view.findViewById(R.id.editEventLocationWarningTv) as TextView
        editLocationLayout = view.findViewById(R.id.edit_location_layout) as LinearLayout
        editOdoLayout = view.findViewById(R.id.edit_odo_layout) as LinearLayout
        // Location input gets a watcher that reports problems through editEventLocationWarningTv.
        // Notes below use the same helper with the flag set to true.
        editEventLocationEt.addTextChangedListener(DeviceUtils.createWatcher(editEventLocationEt, false, editEventLocationWarningTv))

        reassignDrivingTimeLayout = view.findViewById(R.id.reassign_driving_time_layout)
        view.findViewById(R.id.reassign_driving_time_help).setOnClickListener {
            showReassignDrivingHelp()
        }
        reassignCoDrivers = view.findViewById(R.id.reassign_co_drivers) as Spinner

        editEventNotesEt = view.findViewById(R.id.editEventNotesEt) as EditText
        noteWarningTv = view.findViewById(R.id.noteWarningTv) as TextView
        editEventNotesEt.addTextChangedListener(DeviceUtils.createWatcher(editEventNotesEt, true, noteWarningTv))

        eventTypeSpinner = view.findViewById(R.id.historyChangeReasonSp) as Spinner
        editEventOdometerTv = view.findViewById(R.id.editEventOdometerEt) as TextView
        // The odometer watcher targets the surrounding layout and has no warning view, so any
        // feedback shows on editOdoLayout rather than as text.
        editEventOdometerTv.addTextChangedListener(DeviceUtils.createWatcher(editOdoLayout, false, null))
        editEventOdometerUnitTextView = view.findViewById(R.id.editEventOdometerUnitTV) as TextView

        statusRadioGroup = view.findViewById(R.id.statusRadioGroup) as RadioGroup
        offDutyRb = view.findViewById(R.id.offDutyEventCv) as RadioButton
        onDutyRb = view.findViewById(R.id.onDutyEventCv) as RadioButton
        sleeperRb = view.findViewById(R.id.sleeperEventCv) as RadioButton
        drivingRb = view.findViewById(R.id.drivingEventCv) as RadioButton
        // radioSeven and radioSix are bound to the waiting-at-well and yard-move buttons, in that
        // order. Their names do not follow the id order.
        radioSeven = view.findViewById(R.id.waitingAtWellEventCv) as RadioButton
        personalUseRb = view.findViewById(R.id.puEventCv) as RadioButton
        radioSix = view.findViewById(R.id.ymEventCv) as RadioButton

        firstDivider = view.findViewById(R.id.time_switch)

        containerView = view.findViewById(R.id.start_time_layout)

        firstLayout = view.findViewById(R.id.insert_pass_layout) as LinearLayout

        editOdometerLayout = view.findViewById(R.id.edit_odometer_layout) as LinearLayout

        startLocationEdit = view.findViewById(R.id.start_location_edit) as EditText
        endLocationEdit = view.findViewById(R.id.end_location_edit) as EditText
        startLocationTip = view.findViewById(R.id.start_location) as TextView
        endLocationTip = view.findViewById(R.id.end_location) as TextView
        endLocationWarningTv = view.findViewById(R.id.endLocationWarningTv) as TextView
        startLocationWarningTv = view.findViewById(R.id.startLocationWarningTv) as TextView

        startOdometerEdit = view.findViewById(R.id.start_odo_edit) as EditText
        endOdometerEdit = view.findViewById(R.id.end_odo_edit) as EditText
        startOdometerTip = view.findViewById(R.id.start_odo) as TextView
        endOdometerTip = view.findViewById(R.id.end_odo) as TextView
        startOdoLayout = view.findViewById(R.id.start_odometer_layout) as LinearLayout
        endOdoLayout = view.findViewById(R.id.end_odometer_layout) as LinearLayout
        startOdoLabelTextView = view.findViewById(R.id.start_odo_label) as TextView
        endOdoLabelTextView = view.findViewById(R.id.end_odo_label) as TextView

        // Locations get watchers with a warning view, while odometers below get only a tip watcher
        // on their layout. The two edit pairs are validated differently.
        startLocationEdit.addTextChangedListener(createWarningWatcher(startLocationTip, startLocationEdit, startLocationWarningTv))
        endLocationEdit.addTextChangedListener(createWarningWatcher(endLocationTip, endLocationEdit, endLocationWarningTv))
        startOdometerEdit.addTextChangedListener(createTipWatcher(startOdometerTip, startOdoLayout))
        endOdometerEdit.addTextChangedListener(createTipWatcher(endOdometerTip, endOdoLayout))

        leftHandleTv.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View) {
                // beginTime is read when the handle is tapped, not when the listener is created,
                // so the picker opens at the current start of the selection.
                showStartTimePicker(beginTime.hourOfDay, beginTime.minuteOfHour)
            }

        })

        rightHandleTv.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // Same for endTime: the picker shows the end time as of the tap.
                showEndTimePicker(endTime.hourOfDay, endTime.minuteOfHour)
            }

        })

        // Attached after all radio buttons are bound, so the listener can reach any of them once a
        // status change arrives.
        statusRadioGroup.setOnCheckedChangeListener(dutyChangeListener)

        // Cancel and save share one listener, so it has to tell them apart by the clicked view.
        view.findViewById(R.id.editHistoryCancelBtn).setOnClickListener(editDateListener)
        view.findViewById(R.id.editHistorySaveBtn).setOnClickListener(editDateListener)

        // The reason spinner is filled before the async load starts, so it already has entries
        // when loaded data arrives.
        updateReasonSpinner()
        startAsyncLoad()
        return view
    }

    companion object {

    }
}
