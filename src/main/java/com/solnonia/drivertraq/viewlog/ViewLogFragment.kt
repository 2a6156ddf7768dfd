/*
 * Drives one log day from data to screen and back. onCreate reads the date argument and the full
 * history; refreshViews derives beginTime and endTime from that day's daily, filters the history,
 * and rebinds the header, grid, event list and editor, and the handler repeats this every 60
 * seconds while resumed. Edits run applyDaily or onHosItemClick, then applyRange and
 * onRangeChanged for the handle times, then saveEdits, which validates and calls submitNewEvent or
 * submitChange to write events. Handle times, editingHos, selectedHos, mEventType and the PU/YM
 * flags are the state these steps share.
 */
package com.solnonia.drivertraq.viewlog

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.support.v4.app.Fragment
import android.support.v4.app.NotificationManagerCompat
import android.support.v4.content.ContextCompat
import android.support.v4.util.LongSparseArray
import android.text.Editable
import android.text.Html
import android.text.SpannableStringBuilder
import android.text.TextUtils
import android.text.TextWatcher
import android.text.format.DateFormat
import android.util.Log
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.View.GONE
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.AbsListView
import android.widget.ArrayAdapter
import android.widget.BaseExpandableListAdapter
import android.widget.Button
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
import android.widget.TimePicker
import android.widget.Toast
import com.github.clans.fab.FloatingActionButton
import com.github.clans.fab.FloatingActionMenu
import com.solnonia.drivertraq.certify.ClickDebounce
import com.solnonia.drivertraq.certify.SingleClickListener
import com.solnonia.drivertraq.dialogs.AddRemarkDialog
import com.solnonia.drivertraq.dialogs.EditAnnotationDialog
import com.solnonia.drivertraq.dialogs.ExceptionDialogFragment
import com.solnonia.drivertraq.dialogs.HistoryChangeDialog
import com.solnonia.drivertraq.dialogs.NotificationPermissionDialog
import com.solnonia.drivertraq.dialogs.TimePickerFragment
import com.solnonia.drivertraq.dialogs.UncertifyLogDialog
import com.solnonia.drivertraq.grid.GridToggle
import com.solnonia.drivertraq.grid.GridView
import com.solnonia.drivertraq.swipe_listview.SwipeAdapter
import com.solnonia.drivertraq.swipe_listview.SwipeLayout
import com.solnonia.drivertraq.swipe_listview.SwipeModes
import com.solnonia.hos.duration.TimeUtils
import com.solnonia.hos.BaseHosAlgorithm
import com.solnonia.hos.util.DrivingIntervals
import com.solnonia.hos.util.HosExceptionChecks
import com.solnonia.model.IDriverCalc
import com.solnonia.model.IDriverDaily
import com.solnonia.model.IDriverHistory
import com.solnonia.model.IDriverHos
import com.solnonia.model.IDriverViolation
import com.solnonia.model.impl.Country
import com.solnonia.model.impl.EventType
import com.solnonia.model.impl.GpsSource
import com.solnonia.model.impl.HosException
import com.solnonia.model.impl.OdometerUnits
import com.solnonia.model.impl.RecordOrigin
import com.solnonia.model.impl.RecordStatus
import com.solnonia.model.impl.RegulationMode
import com.solnonia.model.impl.RestState
import com.solnonia.vtlib.AppResources
import com.solnonia.vtlib.R
import com.solnonia.vtlib.app.VtApplication
import com.solnonia.vtlib.events.VbusDataHolder as VbusChangedEvent
import com.solnonia.vtlib.circularprogressbar.DimenUtil
import com.solnonia.vtlib.dialogs.ConfirmDialog
import com.solnonia.vtlib.dialogs.ErrorDialog
import com.solnonia.vtlib.driverevents.DriverEvent
import com.solnonia.vtlib.driverevents.ClearPersonalUseEvent
import com.solnonia.vtlib.driverevents.ClearYardMovesEvent
import com.solnonia.vtlib.driverevents.PersonalUseEvent
import com.solnonia.vtlib.driverevents.ReasonCodeEvent
import com.solnonia.vtlib.driverevents.YardMovesEvent
import com.solnonia.vtlib.form.perform.ActionCallback
import com.solnonia.vtlib.history.DriverHistoryEditor
import com.solnonia.vtlib.model.IHosAlgorithm
import com.solnonia.vtlib.model.IHosContainerChangedListener
import com.solnonia.vtlib.model.IUserSession
import com.solnonia.vtlib.model.impl.DriverHistory
import com.solnonia.vtlib.model.impl.VbusData
import com.solnonia.vtlib.preferences.AppPreferences
import com.solnonia.vtlib.provider.adapters.DriverCalcCache
import com.solnonia.vtlib.services.service_logs.LogRecord
import com.solnonia.vtlib.util.DeviceUtils as AppUtils
import com.solnonia.vtlib.util.BaseFragment
import com.solnonia.vtlib.util.DailyLogManager
import com.solnonia.vtlib.util.DeviceUtils
import com.solnonia.vtlib.util.VtActivity.FONT_SIZE_BIG
import com.solnonia.vtlib.util.HasAutoDrivingDialog
import com.solnonia.vtlib.util.HosHistoryUtils.Companion as HosHistoryUtils
import com.solnonia.vtlib.util.LogReportUtils
import com.solnonia.vtlib.util.SharedPreferencesUtil
import com.solnonia.vtlib.util.TooltipHelper
import com.solnonia.vtlib.util.ViolationCircleRenderer
import com.solnonia.vtlib.util.DeviceUtils as VtUtils
import com.solnonia.vtlib.views.time_picker.BasePickerView
import com.solnonia.vtlib.views.time_picker.TimePickerBuilder
import com.solnonia.vtlib.views.time_picker.TimePickerDialogListener
import com.solnonia.vtlib.views.time_picker.TimePickerLayoutListener
import com.solnonia.vtlib.views.time_picker.TimePickerView
import java.util.Locale
import java.util.SortedSet
import kotlin.properties.Delegates
import kotlin.properties.ObservableProperty
import kotlin.reflect.KProperty
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.joda.time.DateTime
import org.joda.time.Duration
import org.joda.time.Interval
import org.joda.time.LocalDate
import org.joda.time.format.PeriodFormatter
import org.joda.time.format.PeriodFormatterBuilder

/**
 * Day log screen: shows one date's duty grid, its event list and header, and hosts the in-place
 * editors for an event's times, status, locations, odometers and notes.
 * Shows a driver's daily log and lets the driver edit its duty status events.
 * Shows one day's log, from beginTime to endTime, as a list of duty events with a swipe menu for
 * each row.
 * Fragment showing a driver's log for one day. It listens for HOS container changes, group clicks,
 * time picks and grid events. The day comes from the date argument set in newInstance.
 * Implements Handler.Callback so the handler field can route its messages to this fragment.
 */
@Suppress("TooManyFunctions", "TooManyWeightedMethods")
class ViewLogFragment : BaseFragment(),
    Handler.Callback,
    CompoundButton.OnCheckedChangeListener,
    ExpandableListView.OnGroupClickListener,
    TimePickerFragment.TimePickerTargetListener,
    GridView.GridViewListener,
    IHosContainerChangedListener {

    /**
     * Property delegate that calls gridView.setEditEventType with every assigned value, null
     * included, after the change. gridView is lateinit, so an assignment before onCreateView has
     * bound it throws UninitializedPropertyAccessException.
     */
    inner class EditEventTypeObserver(
        initialValue: EventType?
    ) : ObservableProperty<EventType?>(initialValue) {

        override fun afterChange(property: KProperty<*>, oldValue: EventType?, newValue: EventType?) {
            gridView.setEditEventType(newValue)
        }

    }

    /**
     * Marks a required field as filled or missing. Any text gives container the neutral border and
     * hides errorText; an empty sequence gives the red border and shows errorText.
     * createTipWatcher passes the odometer tip as errorText, so the tip appears when the field is
     * emptied and disappears while it holds text.
     */
    internal class TextChangeHighlightWatcher(
        private val container: View,
        private val errorText: TextView
    ) : TextWatcher {

        override fun onTextChanged(sequence: CharSequence?, start: Int, before: Int, count: Int) {

            if ((sequence?.length ?: 0) > 0) {
                container.setBackgroundResource(AppResources.DrawableIds.border_raduis_4c5c6a)
                errorText.visibility = View.INVISIBLE
            } else if (sequence != null && sequence.isEmpty()) {
                container.setBackgroundResource(AppResources.DrawableIds.border_raduis_f2654d)
                errorText.visibility = View.VISIBLE
            }

        }

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
        override fun afterTextChanged(s: Editable?) {}

    }

    /**
     * Combines a required-field check and an ASCII check on one field. hintView shows only while
     * the text is empty. asciiErrorView shows whenever AppUtils.isAscii rejects the text. The
     * background is chosen last, and the ASCII error takes precedence. createWarningWatcher maps
     * its arguments as hintView = tip, asciiErrorView = warnText and fieldBackground = editText.
     * So the location tips follow emptiness, and the warning TextViews that hasLocationWarning
     * reads follow the ASCII test.
     */
    internal class AsciiValidationWatcher(
        private val hintView: TextView,
        private val asciiErrorView: View,
        private val fieldBackground: View
    ) : TextWatcher {

        override fun onTextChanged(sequence: CharSequence?, start: Int, before: Int, count: Int) {
            val length = sequence?.length ?: 0
            if (length > 0) {
                hintView.visibility = View.INVISIBLE
            } else if (sequence != null && sequence.isEmpty()) {
                hintView.visibility = View.VISIBLE
            }

            if (AppUtils.isAscii(sequence)) {
                asciiErrorView.visibility = View.GONE
            } else {
                asciiErrorView.visibility = View.VISIBLE
            }

            // Order matters: a non-ASCII value gets the error style even when it is not empty.
            // Otherwise a value such as "Main St" gets the neutral border and an empty field gets
            // the red one.
            val background = when {
                !AppUtils.isAscii(sequence) -> AppResources.DrawableIds.edit_text_error_background_style
                length > 0 ->  AppResources.DrawableIds.border_raduis_4c5c6a
                else -> AppResources.DrawableIds.border_raduis_f2654d
            }

            fieldBackground.setBackgroundResource(background)
    }

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
        override fun afterTextChanged(s: Editable?) {}

    }

    /**
     * Tapping a swipe row opens or closes its menu with animation, chosen from the current
     * openStatus, after stopping any animation the layout is running.
     */
    class SwipeToggleClickListener(private val layout: SwipeLayout) : View.OnClickListener {

        override fun onClick(v: View) {
            layout.clearAnimations()

            if (layout.openStatus == SwipeLayout.SwipeStatus.Open) {
                layout.close(true)
            } else {
                layout.open(true)
            }

        }

    }

    /**
     * Transparent divider with a fixed intrinsic width. LinearLayout, and so RadioGroup, sizes its
     * divider from getIntrinsicWidth, which is how getOdometerValue spaces the status radio
     * buttons evenly.
     */
    private class FixedWidthColorDrawable(private val width: Int, color: Int) : ColorDrawable(color) {
        override fun getIntrinsicWidth() = width
    }

    /**
     * Worker that dutyChangeListener runs on its own thread. Off the UI thread it reads the
     * vehicle asset and that asset's service log records between beginTime and endTime, then posts
     * OdometerTextRunnable to the UI thread to write the fields. Without an asset, or once the
     * fragment is detached and activity is null, nothing is written.
     */
    inner class ViewLogOdometerLoader : Runnable {

        override fun run() {

            // Get asset mobileId
            val assetId = userPreferences.getVehicleAssetId()
            val asset = applicationComponent.getAssetDbHelper().findById(assetId)
            if (asset != null) {
                val mobileId = asset.serverId
                // beginTime and endTime are @Volatile, so this worker thread sees the values the
                // UI thread last set in updateBeginEndTimes.
                val serviceLogs = LogReportUtils.getServiceLogs(mobileId, beginTime, endTime)

                activity?.runOnUiThread(OdometerTextRunnable(serviceLogs))
            }
        }

        /**
         * Runs on the UI thread with the records fetched above. The first record supplies the
         * start odometer and location, and the last one supplies the end values and the
         * coordinates. Odometers are converted from kilometres to the user's units and passed
         * through AppUtils.round(1, …).
         */
        inner class OdometerTextRunnable(private val odometerList: List<LogRecord>?) : Runnable {

            override fun run() {
                if (odometerList != null && odometerList.size > 0) {
                    startOdometerEdit.setText(AppUtils.round(1, AppUtils.convertDistance(odometerList[0].getOdometer(), OdometerUnits.KILOMETERS, userPreferences.getOdometerUnits())).toString())
                    endOdometerEdit.setText(AppUtils.round(1, AppUtils.convertDistance(odometerList[odometerList.size - 1].getOdometer(), OdometerUnits.KILOMETERS, userPreferences.getOdometerUnits())).toString())
                    startLocationEdit.setText(odometerList[0].getZone())
                    endLocationEdit.setText(odometerList[odometerList.size - 1].getZone())

                    // The last record's location is read as "latitude,longitude": "45.1,-75.2"
                    // gives 45.1 and -75.2, and a value without a comma is skipped. If the
                    // longitude part fails to parse, latitude has already been replaced and
                    // longitude keeps its old value.
                    val lanLongStr=odometerList[odometerList.size - 1].getLocation().split(",")
                    if(lanLongStr.size>1) {
                        val lat=lanLongStr[0]
                        val lon=lanLongStr[1]
                        try {
                            latitude = lat.toDouble()
                            longitude = lon.toDouble()
                        } catch (e:Exception){}
                    }

                    // Records that look unusable fall back to the history. A start or end odometer
                    // under 0.1, or equal start and end values such as 1523.4 and 1523.4, make
                    // fillOdometerAndLocation overwrite all four fields from the events at the
                    // handles.
                    if ((odometerList[0].getOdometer() < 0.1) ||
                        (odometerList[odometerList.size - 1].getOdometer() < 0.1) ||
                        (odometerList[0].getOdometer() == odometerList[odometerList.size - 1].getOdometer())) {
                        fillOdometerAndLocation()
                    }
                } else {
                    // A null or empty record list takes the same history fallback.
                    fillOdometerAndLocation()
                }
            }

        }

    }


    /**
     * Delegates.notNull: reading before the first assignment throws IllegalStateException.
     */
    private var editEventType: EventType by Delegates.notNull()

    private lateinit var gridView: GridView
    private lateinit var leftArrowButton: ImageButton
    private lateinit var nextButton: ImageButton
    private lateinit var dateFormatHelper: TooltipHelper
    private lateinit var checkBox: CheckBox
    /**
     * Full history from hosAlgorithm.allDriverHos. It is loaded in onCreate and replaced by
     * onAlgorithmChanged and after a co-driver reassignment. Indexes from indexAtOrBefore point
     * into this list, not into the filtered day list the adapters show.
     */
    private lateinit var hosList: List<IDriverHos>
    private lateinit var dateText: TextView
    private lateinit var rightHandleTimeTextView: TextView
    private lateinit var dateText2: TextView
    private lateinit var commentEdit: EditText

    private lateinit var reassignDrivingTimeLayout: View
    private lateinit var reasonSpinner2: Spinner

    private lateinit var commentEditText: EditText
    private lateinit var noteWarningTextView: TextView
    private lateinit var statusRadioGroup: RadioGroup
    private lateinit var offDutyRb: RadioButton
    private lateinit var sleeperRb: RadioButton
    private lateinit var drivingRb: RadioButton
    private lateinit var onDutyRb: RadioButton
    private lateinit var firstDivider: View
    private lateinit var containerView: View
    private lateinit var editLocationLayout: LinearLayout
    private lateinit var editOdoLayout: LinearLayout
    private lateinit var editOdometerLayout: LinearLayout
    private lateinit var startLocationEdit: EditText
    private lateinit var endLocationEdit: EditText
    private lateinit var startOdometerEdit: EditText
    private lateinit var endOdometerEdit: EditText
    private lateinit var endLocationWarningTextView: TextView
    private lateinit var startLocationWarningTextView: TextView
    private lateinit var startLocationTip: TextView
    private lateinit var endLocationTip: TextView
    private lateinit var startOdometerTip: TextView
    private lateinit var endOdometerTip: TextView
    private lateinit var startOdoLayout: LinearLayout
    private lateinit var endOdoLayout: LinearLayout

    private lateinit var cycleText: TextView
    private var currentStatus: String? = null
    /**
     * True while the grid handles are in edit mode. Only applyRange sets it. refreshEditor reads
     * it to swap the event list for the editor panel.
     */
    private var isEditing : Boolean = false

    @Volatile
    private var currentResolutionStartTime: DateTime? = null

    @Volatile
    private var currentResolutionEndTime: DateTime? = null

    /**
     * Odometer of the changed event in kilometres. onHosItemClick takes physicalOdometerKm when it
     * is non-zero, else odometerKm. applyRange shows it in user units and saveEdits reads it back.
     * In saveEdits, 0.0 stands for an empty or unparsable field and blocks saving a change.
     */
    private var defaultOdometer: Double = 0.0

    /**
     * Position in reassignCoDriversSpinner. Entry 0 is the no-co-driver label, so position n
     * refers to coDriverUsernames[n - 1] of the edited event. applyRange resets it to 0 when the
     * spinner has fewer entries.
     */
    private var selectedPosition: Int = 0
    /**
     * Event highlighted in the lists and the one submitChange rewrites. It is cleared when the day
     * changes, after a save or cancel, and by the shared tail of editDateListener.
     */
    private var selectedHos: IDriverHos? = null
    override fun getSelectedHos(): IDriverHos? = selectedHos
    private var _startOdometer: Double = 0.0
    private var _endOdometer: Double = 0.0
    private var defaultLocation: String? = null
    private var onSaveInProgress : Boolean = false
    private var onDeleteInProgress : Boolean = false


    private var _editingHos: IDriverHos? = null


    private var isShow: Boolean = false

    private lateinit var calcDbHelper: DriverCalcCache
    private lateinit var devicePrefs: AppPreferences
    private lateinit var regulationMode_: RegulationMode


    private lateinit var createPastHistoryButton: FloatingActionButton
    private lateinit var createRemarkButton: FloatingActionButton
    private lateinit var createCurrentHistoryButton: FloatingActionButton
    private lateinit var createExceptionButton: FloatingActionButton



    /**
     * Insert-past-state confirmation. It stays non-null while shown, so another tap on a handle
     * time does not open a second one.
     */
    private var dialog: Dialog? = null


    /**
     * Messages posted to this handler are delivered to this fragment's handleMessage on the thread
     * that made it.
     */
    // Handler(this) sends messages to this fragment's handleMessage and runs on the looper of the
    // thread that constructs the fragment.
    private val handler = Handler(this)


    private var driveHours: Double = 0.0
    private var dutyHours: Double = 0.0


    private lateinit var coDriversTV: TextView

    private lateinit var editLogDateTV: TextView
    private lateinit var cycleStatusTv: TextView

    private lateinit var startHour: TextView

    private lateinit var adapter: ExpandableHosAdapter
    /**
     * Adapter of listView; refreshEditLogList reloads it on every refreshViews.
     */
    private lateinit var editLogListAdapter: EventListAdapter

    private lateinit var centerLayout: LinearLayout
    private lateinit var containerThree: LinearLayout

    private lateinit var expandableList: ExpandableListView

    /**
     * Main event list. refreshEditor hides it while editing, and handleBack uses that visibility
     * as its edit-mode test.
     */
    private lateinit var listView: ListView


    /**
     * The request codes must stay distinct, and none of them may reuse DEFAULT_MODE's 0.
     */


    private lateinit var prevDayButton: ImageButton
    private lateinit var nextDayButton: ImageButton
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
    private lateinit var historyAdapter: EventListAdapter
    private lateinit var headerLayout: LinearLayout
    private lateinit var editLayout: LinearLayout
    private lateinit var violationLayout: LinearLayout
    private lateinit var remarksLayout: LinearLayout
    private lateinit var historyListView: ListView

    /**
     * Range of the shown day, set in updateBeginEndTimes: the daily's start, and either now for
     * the current uncertified day or the start plus one day. The submit methods and the row
     * binders use this range, not the handle times.
     */
    @Volatile private var beginTime: DateTime = DateTime.now()
    @Volatile private var endTime: DateTime   = DateTime.now()
    /**
     * Start location of a new event, copied from startLocationEdit by validateFields.
     */
    private var startLocation = ""
    private val uneditableEventTypes = setOf(EventType.Driving, EventType.Inter, EventType.Login, EventType.Logout,
            EventType.PowerOff, EventType.PowerOffRP, EventType.PowerOn, EventType.PowerOnRP)
    /**
     * Delegates.observable fires on every assignment, including one that keeps the same value. So
     * gridView.setEditEventType also runs when the radio id is unmatched.
     */
    private var mEventType: EventType by Delegates.observable(EventType.Driving) { _, _, newValue -> gridView.setEditEventType(newValue) }
    /**
     * Latitude for events written while inserting. OdometerTextRunnable may parse it from a
     * service log record. submitNewEvent sets it to 1001.0, but only after updateHosTimes has used
     * the previous value.
     */
    private var latitude           = 0.0

    /**
     * Day navigation for both arrows. A click moves editDate, leaves edit mode and reloads through
     * refreshViews, which recomputes beginTime and endTime for the new date. The left arrow has no
     * bound here; updateArrowButtons disables it once the oldest allowed day is shown.
     */
    private val dayArrowClickListener = object : SingleClickListener() {
        override fun onSingleClick(view: View) {
            when (view.id) {
                R.id.viewLogLeftArrowIB -> {
                    editDate = editDate.minusDays(1)
                    selectedHos = null
                    editingHos = null
                    // With edit false, onRangeChanged stores no handle times, so the range passed
                    // here only positions the grid handles until refreshViews redraws.
                    applyRange(false, beginTime, endTime)
                }
                R.id.viewLogRightArrowIB -> {
                    editDate = editDate.plusDays(1)
                    // Never move past the current day
                    if (editDate.isAfter(hosAlgorithm.getLogDate(DateTime.now()))) {
                        editDate = hosAlgorithm.getLogDate(DateTime.now())
                    } else {
                        selectedHos = null
                        editingHos = null
                        applyRange(false, beginTime, endTime)
                        gridView.setShowHandles(false)
                    }
                }
            }
            // Both arrows collapse the menu and reload the log for the new editDate.
            fabMenuButton.close(true)
            refreshViews()
        }
    }

    /**
     * Wires the buttons of the custom start picker layout. Finish reads pickedTime at tap time,
     * using 0 for a missing hour or minute, and hands it to updateHandleTimes for the left handle.
     * The handlers read startPicker when tapped, after build() has assigned it.
     */
    private var startDatePicker: TimePickerLayoutListener = object : TimePickerLayoutListener {
        override fun customLayout(popupView: View) {
            val closeBtn: TextView = popupView.findViewById(R.id.iv_cancel) as TextView
            val saveBtn: TextView = popupView.findViewById(R.id.tv_finish) as TextView
            closeBtn.setOnClickListener { startPicker?.dismiss() }
            saveBtn.setOnClickListener {
                val timePicker = startPicker?.pickedTime
                val hour = timePicker?.hour ?: 0
                val minute = timePicker?.minute ?: 0
                updateHandleTimes(true, hour, minute)
                startPicker?.dismiss()
            }
        }
    }
    /**
     * Same wiring for the end picker, applied to the right handle.
     */
    private var endDatePicker: TimePickerLayoutListener = object : TimePickerLayoutListener {
        override fun customLayout(popupView: View) {
            val closeBtn: TextView = popupView.findViewById(R.id.iv_cancel) as TextView
            val saveBtn: TextView = popupView.findViewById(R.id.tv_finish) as TextView
            closeBtn.setOnClickListener { endPicker?.dismiss() }
            saveBtn.setOnClickListener {
                val timePicker = endPicker?.pickedTime
                val hour = timePicker?.hour ?: 0
                val minute = timePicker?.minute ?: 0
                updateHandleTimes(false, hour, minute)
                endPicker?.dismiss()
            }
        }
    }

    /**
     * Any change of scroll state clears focus from whichever view of the activity holds it, such
     * as an EditText in the list header.
     */
    private var scrollListener: AbsListView.OnScrollListener = object : AbsListView.OnScrollListener {
        override fun onScrollStateChanged(view: AbsListView, scrollState: Int) {
            val view = activity.currentFocus
            if (view != null)
                view.clearFocus()
        }

        override fun onScroll(view: AbsListView, firstVisibleItem: Int, visibleItemCount: Int, totalItemCount: Int) { }
    }

    /**
     * Handles the floating menu buttons and the two header icons. Clicks inside the debounce
     * window are dropped. On a certified day every button opens the uncertify dialog and the menu
     * stays open. Otherwise the menu closes and the view id picks the action.
     */
    private val fabClickListener = object : View.OnClickListener {
        override fun onClick(v: View) {
            if (ClickDebounce.isDebounced()) return

            val hosDaily = hosAlgorithm.getDailyForDate(editDate)

            if (hosDaily.isCertified) {
                showUncertifyDialog()
                return
            }

            fabMenuButton.close(false)
            when (v.id) {
                R.id.fabChangeCurrentDutyButton -> {
                    showHistoryChangeDialog()
                }
                R.id.fabCreateDutyButton, R.id.newEventBt -> {
                    // Both ids start an insert on the grid with default handles and the default
                    // event type.
                    applyDaily(hosDaily)
                }
                R.id.fabRemarkButton -> {
                    val dlg = AddRemarkDialog.newInstance(editDate, -1L)
                    dlg.show(activity.fragmentManager, null)
                }
                R.id.fabExceptionButton, R.id.launchExceptionsDialogBtn -> {
                    val dlg = ExceptionDialogFragment.newInstance(getString(R.string.add_exception), editDate)
                    // The dialog reports back to this fragment under REQUEST_ADD_EXCEPTION.
                    dlg.setTargetFragment(this@ViewLogFragment, REQUEST_ADD_EXCEPTION)
                    dlg.show(activity.fragmentManager, "AddException")
                }
            }
        }
    }

    /**
     * Maps the checked status button to mEventType; ids not listed keep the current value. Each
     * change also hides the location and violation sections and starts ViewLogOdometerLoader on a
     * new thread to refill the start and end odometer and location fields. Programmatic checks
     * from checkStatusRadio trigger this too whenever they change the checked id.
     */
    private val dutyChangeListener = object : RadioGroup.OnCheckedChangeListener {
        override fun onCheckedChanged(group: RadioGroup?, checkedId: Int) {
            editLocationLayout.visibility = View.GONE
            violationsWrapperLL.visibility = View.GONE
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

            Thread(ViewLogOdometerLoader()).start()
        }
    }

    /**
     * Editor buttons. Every action except a failed save then clears selectedHos, leaves edit mode
     * and refreshes the day. A save that returns false keeps the editor open with its error
     * markings.
     */
    private val editDateListener = object : View.OnClickListener {
        override fun onClick(v: View) {
            when (v.id) {
                R.id.editHistoryDeActivateBtn -> deactivateEvent()
                R.id.editHistoryReActivateBtn -> reactivateEvent()
                R.id.editHistoryDeleteBtn -> deleteEvent()
                R.id.editHistoryCancelBtn -> cancelEventEdit()
                R.id.editHistorySaveBtn -> {
                    if (!saveEdits()) return
                }
            }

            selectedHos = null
            applyRange(false, beginTime, endTime)
            refreshViews()
        }

        // Deactivates the selected event and the run of active events after it that share the type
        // of the event in effect at beginTime. The run stops at the first active event of another
        // type, and inactive events in between are skipped. Example, with a Driving event at
        // beginTime: Driving B (selected), Driving C, inactive OnDuty, Driving D, OnDuty E
        // deactivates B, C and D. When selectedHos is null or not in the list, indexOf gives -1
        // and the walk starts at index 0.
        private fun deactivateEvent() {
            val idx = BaseHosAlgorithm.indexAtOrBefore(hosList, beginTime)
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

        // A null event is ignored. Each call creates a DriverHistoryEditor for the current
        // session.
        private fun markEventInactive(hos: IDriverHos?) {
            hos?.let {
                DriverHistoryEditor(userSession).deactivateHistory(hos)
            }
        }

        // Writes and shows the toast only when an event is selected.
        private fun reactivateEvent() {
            selectedHos?.let {
                DriverHistoryEditor(userSession).activateHistory(it)
                Toast.makeText(appContext, getString(R.string.alert_event_made_active), Toast.LENGTH_SHORT).show()
            }
        }

        // Walks the same run as deactivateEvent, but marks each event inactive by its localId
        // through markHosInactiveById.
        private fun deleteEvent() {
            val idx = BaseHosAlgorithm.indexAtOrBefore(hosList, beginTime)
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
                DriverHistoryEditor(userSession).markHosInactiveById(hos.localId)
            }
        }

        // Clears the selection and leaves edit mode; the shared tail of onClick then repeats the
        // same steps.
        private fun cancelEventEdit() {
            selectedHos = null
            applyRange(false, beginTime, endTime)
            refreshViews()
        }

        // Writes a change to an existing event. A VbusDataHolder sticky event must already have
        // been posted: getStickyEvent returns null otherwise, and reading vbusData then throws.
        // idx is the event in effect at beginTime. updateHosTimes first writes any PU/YM start and
        // clear events the change needs.
        fun submitChange() {
            val vbusData = EventBus.getDefault().getStickyEvent(VbusChangedEvent::class.java).vbusData
            val idx = BaseHosAlgorithm.indexAtOrBefore(hosList, beginTime)
            val hos = hosList[idx]

            updateHosTimes(idx, vbusData)

            // When the event in effect at beginTime is another event of the chosen type, the
            // selected one is deactivated instead of rewritten.
            if (hos !== selectedHos && hos.eventType == mEventType) {
                markEventInactive(selectedHos)
            } else {
                // selectedHos must be set here; the !! throws if a change is submitted without a
                // selection.
                val editedHos = selectedHos!!
                val codriverIds     = editedHos.coDriverUserIds
                val codriverNames   = editedHos.coDriverUsernames
                var coDriverDriverId= editedHos.userServerId
                var driverName      = editedHos.username
                var recordStatus    = editedHos.recordStatus
                // Driving time is reassigned when a co-driver is picked
                val toCoDriver      = selectedPosition > 0 && mEventType == EventType.Driving

                // Reassigning driving: the current driver goes to the front of both co-driver
                // lists, and the entry at selectedPosition is removed and becomes the driver.
                // Example: driver D with co-drivers [A, B] and position 2 gives [D, A, B]; B is
                // removed, so B drives and [D, A] are the co-drivers. The record status becomes
                // InactiveChangeRequested.
                if (toCoDriver) {
                    codriverIds.add(0, coDriverDriverId)
                    codriverNames.add(0, driverName)
                    val firstCodriverId = (codriverIds).removeAt(selectedPosition)
                    coDriverDriverId = firstCodriverId
                    driverName = (codriverNames).removeAt(selectedPosition)
                    recordStatus = RecordStatus.InactiveChangeRequested
                }

                // The rewritten event gets beginTime as its event time and editOdometer for both
                // odometer values. The reason is the spinner's text, which is the no-reason label
                // when nothing was picked.
                modifyEvent(editedHos, appContext, userSession, mEventType,
                        reasonSpinner.selectedItem.toString(), editLocation, editNote,
                        beginTime, editOdometer, editOdometer, coDriverDriverId, driverName, codriverIds, codriverNames, recordStatus)

                // After a reassignment, a DriverEvent records the co-driver's name and the current
                // time, and hosList is reloaded so the loop below sees the rewritten history.
                if (toCoDriver) {
                    val coDriverName = applicationComponent.userUtil.getUserDisplayName(coDriverDriverId)
                    val formattedTime = TimeUtils.formatShortTime(DateTime.now(), false)
                    val notes = "Assigned driving time to Co-driver $coDriverName at $formattedTime."
                    val adminEvent = DriverEvent(userSession, vbusData, notes, beginTime)
                    adminEvent.logDriverEvent()

                    hosList = hosAlgorithm.allDriverHos
                }
            }

            // Trims later events against endTime. By operator precedence, an event is skipped when
            // it is inactive and not a PU, YM or clear event, or when it is the selected event.
            // Events that lie within endTime are deactivated. The first one running past endTime
            // is deactivated if it has the edited type; otherwise it is moved to start at endTime
            // with its other fields kept, and the method returns. An event starting at or after
            // endTime also ends the walk.
            for (ii in idx + 1..hosList.size - 1) {
                val event = hosList[ii]
                if (!event.isActive
                        && event.eventType != EventType.PersonalUse
                        && event.eventType != EventType.ClearPU
                        && event.eventType != EventType.YardMoves
                        && event.eventType != EventType.ClearYM
                        || event === selectedHos)
                    continue

                if (event.eventTime.isBefore(endTime) && !event.endTimestamp.isAfter(endTime)) {
                    markEventInactive(event)
                } else if (event.endTimestamp.isAfter(endTime)) {
                    if (event.eventType == mEventType) {
                        markEventInactive(event)
                    } else {
                        event.physicalOdometerKm
                        val shiftEndOdometer = event.physicalOdometerKm
                        modifyEvent(event, appContext, userSession, event.eventType,
                                event.editReasonCode, event.location, event.note, endTime, event.odometerKm,
                                shiftEndOdometer, event.userServerId, event.username, event.coDriverUserIds, event.coDriverUsernames, event.recordStatus)
                    }
                    return
                } else if (!event.eventTime.isBefore(endTime)) {
                    return
                }
            }
        }

        // Inserts a new event between beginTime and endTime. Inserting PU or YM inside an event of
        // the same special kind that runs past endTime writes nothing. Otherwise updateHosTimes
        // writes the PU/YM start and clear events. The new status is then created unless the
        // previous event already has that type and neither PU/YM flag is set.
        fun submitNewEvent() {
            val vbusData = EventBus.getDefault().getStickyEvent(VbusChangedEvent::class.java).vbusData
            val idx = BaseHosAlgorithm.indexAtOrBefore(hosList, beginTime)
            val prevHistory = hosList[idx]

            if (prevHistory.isYardMoves && prevHistory.endTimestamp.isAfter(endTime) && isYardMoves) return
            if (prevHistory.isPersonalConveyance && prevHistory.endTimestamp.isAfter(endTime) && isPersonalUse) return

            updateHosTimes(idx, vbusData)
            // updateHosTimes has already used the previous coordinates; every event written below
            // gets 1001.0 for both.
            latitude = 1001.0
            longitude = 1001.0

            if (prevHistory.eventType != mEventType || isPersonalUse || isYardMoves) {
                createEvent(appContext, userSession, vbusData, mEventType, reasonSpinner.selectedItem.toString(),
                        startLocation, editNote, beginTime, startOdometer, latitude, longitude)
            }

            // When the previous event ends by endTime, later events are trimmed. Those strictly
            // inside the range are deactivated. The first one spanning endTime is deactivated, its
            // PU/YM state is resumed, and it is recreated from endTime. An event ending exactly at
            // endTime matches none of the tests and is left as it is. The method returns after
            // this walk.
            if (!prevHistory.endTimestamp.isAfter(endTime)) {
                for (ii in idx + 1..hosList.size - 1) {
                    val event = hosList[ii]
                    if (!event.isActive
                            && event.eventType != EventType.PersonalUse
                            && event.eventType != EventType.ClearPU
                            && event.eventType != EventType.YardMoves
                            && event.eventType != EventType.ClearYM)
                        continue

                    if (event.eventTime.isAfter(beginTime) && event.endTimestamp.isBefore(endTime)) {
                        markEventInactive(event)
                    } else if (event.eventTime.isBefore(endTime) && event.endTimestamp.isAfter(endTime)) {
                        markEventInactive(event)
                        resumeSpecialDriving(event, vbusData)
                        createEvent(appContext, userSession, vbusData, event.eventType, event.editReasonCode,
                                endLocation, event.note, endTime, endOdometer, latitude, longitude)
                        return
                    } else if (!event.eventTime.isBefore(endTime)) {
                        return
                    }
                }
                return
            }

            // The previous event runs past endTime, so its status is logged again at endTime and
            // resumes after the inserted one.
            createEvent(appContext, userSession, vbusData, prevHistory.eventType, prevHistory.editReasonCode,
                    endLocation, prevHistory.note, endTime, endOdometer, latitude, longitude)
        }

        // Restarts personal use or yard moves at endTime for an event cut by the insert, using
        // endLocation and endOdometer. Nothing is written when the event ends by endTime.
        private fun resumeSpecialDriving(hos: IDriverHos, vbusData: VbusData) {
            if (hos.endTimestamp.isAfter(endTime)) {
                if (hos.isPersonalConveyance) {
                    PersonalUseEvent(userSession, vbusData, endTime, endLocation, editNote, false,
                            reasonSpinner.selectedItem.toString(), GpsSource.EITHER_DEVICE, latitude, longitude,
                            endOdometer, endOdometer, vbusData.odometerKm, "").logDriverEvent()
                }
                if (hos.isYardMoves) {
                    YardMovesEvent(userSession, vbusData, endTime, endLocation, editNote, false,
                            reasonSpinner.selectedItem.toString(), GpsSource.EITHER_DEVICE, latitude, longitude,
                            endOdometer, endOdometer, vbusData.odometerKm, "").logDriverEvent()
                }
            }
        }

        // Writes the PU/YM boundary events for a change or an insert, based on the event at idx
        // and the isPersonalUse and isYardMoves flags that saveEdits sets. In order: PU or YM is
        // cleared at beginTime when the old event had it and the new one does not. When the new
        // event has it, it is started at beginTime unless the old event already had it, and it is
        // always cleared at endTime. Finally, an old PU or YM event that runs past endTime is
        // restarted at endTime.
        private fun updateHosTimes(idx: Int, vbusData: VbusData) {
            val hos = hosList[idx]
            // Used only in the change branches; inserts always pass GpsSource.EITHER_DEVICE.
            val gpsSource: GpsSource = hos.gpsSource ?: GpsSource.EITHER_DEVICE
            if (hos.isPersonalConveyance && !isPersonalUse) {
                // Every pair below picks its data the same way. With a selected event it uses
                // editLocation, editNote, the old event's coordinates and editOdometer. When
                // inserting it uses startLocation or endLocation, the fragment's latitude and
                // longitude, and startOdometer or endOdometer.
                if (selectedHos != null) {
                    ClearPersonalUseEvent(userSession, vbusData, beginTime, editLocation, editNote, false,
                            reasonSpinner.selectedItem.toString(), gpsSource, hos.latitude, hos.longitude,
                            editOdometer, editOdometer, vbusData.odometerKm, "", 0.0).logDriverEvent()
                } else {
                    ClearPersonalUseEvent(userSession, vbusData, beginTime, startLocation, editNote, false,
                            reasonSpinner.selectedItem.toString(), GpsSource.EITHER_DEVICE, latitude, longitude,
                            startOdometer, startOdometer, vbusData.odometerKm, "", 0.0).logDriverEvent()
                }
            }

            if (hos.isYardMoves && !isYardMoves) {
                if (selectedHos != null) {
                    ClearYardMovesEvent(userSession, vbusData, beginTime, editLocation, editNote, false,
                            reasonSpinner.selectedItem.toString(), gpsSource, hos.latitude, hos.longitude,
                            editOdometer, editOdometer, vbusData.odometerKm, "", 0.0).logDriverEvent()
                } else {
                    ClearYardMovesEvent(userSession, vbusData, beginTime, startLocation, editNote, false,
                            reasonSpinner.selectedItem.toString(), GpsSource.EITHER_DEVICE, latitude, longitude,
                            startOdometer, startOdometer, vbusData.odometerKm, "", 0.0).logDriverEvent()
                }
            }

            if (isPersonalUse) {
                if (!hos.isPersonalConveyance) {
                    if (selectedHos != null) {
                        PersonalUseEvent(userSession, vbusData, beginTime, editLocation, editNote, false,
                                reasonSpinner.selectedItem.toString(), gpsSource, hos.latitude, hos.longitude,
                                editOdometer, editOdometer, vbusData.odometerKm, "", 0.0).logDriverEvent()
                    } else {
                        PersonalUseEvent(userSession, vbusData, beginTime, startLocation, editNote, false,
                                reasonSpinner.selectedItem.toString(), GpsSource.EITHER_DEVICE, latitude, longitude,
                                startOdometer, startOdometer, vbusData.odometerKm, "", 0.0).logDriverEvent()
                    }
                }

                // The clear at endTime is written even when the old event was already PU, which
                // closes the PU block at the end of the range.
                if (selectedHos != null) {
                    ClearPersonalUseEvent(userSession, vbusData, endTime, editLocation, editNote, false,
                            reasonSpinner.selectedItem.toString(), gpsSource, hos.latitude, hos.longitude,
                            editOdometer, editOdometer, vbusData.odometerKm, "", 0.0).logDriverEvent()
                } else {
                    ClearPersonalUseEvent(userSession, vbusData, endTime, startLocation, editNote, false,
                            reasonSpinner.selectedItem.toString(), GpsSource.EITHER_DEVICE, latitude, longitude,
                            endOdometer, endOdometer, vbusData.odometerKm, "", 0.0).logDriverEvent()
                }
            }

            if (isYardMoves) {
                if (!hos.isYardMoves) {
                    if (selectedHos != null) {
                        YardMovesEvent(userSession, vbusData, beginTime, editLocation, editNote, false,
                                reasonSpinner.selectedItem.toString(), gpsSource, hos.latitude, hos.longitude,
                                editOdometer, editOdometer, vbusData.odometerKm, "", 0.0).logDriverEvent()
                    } else {
                        YardMovesEvent(userSession, vbusData, beginTime, startLocation, editNote, false,
                                reasonSpinner.selectedItem.toString(), GpsSource.EITHER_DEVICE, latitude, longitude,
                                startOdometer, startOdometer, vbusData.odometerKm, "", 0.0).logDriverEvent()
                    }
                }

                if (selectedHos != null) {
                    ClearYardMovesEvent(userSession, vbusData, endTime, editLocation, editNote, false,
                            reasonSpinner.selectedItem.toString(), gpsSource, hos.latitude, hos.longitude,
                            editOdometer, editOdometer, vbusData.odometerKm, "", 0.0).logDriverEvent()
                } else {
                    ClearYardMovesEvent(userSession, vbusData, endTime, startLocation, editNote, false,
                            reasonSpinner.selectedItem.toString(), GpsSource.EITHER_DEVICE, latitude, longitude,
                            endOdometer, endOdometer, vbusData.odometerKm, "", 0.0).logDriverEvent()
                }
            }

            if (hos.endTimestamp.isAfter(endTime)) {
                if (hos.isPersonalConveyance) {
                    if (selectedHos != null) {
                        PersonalUseEvent(userSession, vbusData, endTime, editLocation, editNote, false,
                                reasonSpinner.selectedItem.toString(), gpsSource, hos.latitude, hos.longitude,
                                editOdometer, editOdometer, vbusData.odometerKm, "", 0.0).logDriverEvent()
                    } else {
                        PersonalUseEvent(userSession, vbusData, endTime, endLocation, editNote, false,
                                reasonSpinner.selectedItem.toString(), GpsSource.EITHER_DEVICE, latitude, longitude,
                                endOdometer, endOdometer, vbusData.odometerKm, "", 0.0).logDriverEvent()
                    }
                }

                if (hos.isYardMoves) {
                    if (selectedHos != null) {
                        YardMovesEvent(userSession, vbusData, endTime, editLocation, editNote, false,
                                reasonSpinner.selectedItem.toString(), gpsSource, hos.latitude, hos.longitude,
                                editOdometer, editOdometer, vbusData.odometerKm, "", 0.0).logDriverEvent()
                    } else {
                        YardMovesEvent(userSession, vbusData, endTime, endLocation, editNote, false,
                                reasonSpinner.selectedItem.toString(), GpsSource.EITHER_DEVICE, latitude, longitude,
                                endOdometer, endOdometer, vbusData.odometerKm, "", 0.0).logDriverEvent()
                    }
                }
            }
        }
    }

    private var prevButton: ImageButton? = null
    private var devicePrefsEnabled: Boolean = false


    private lateinit var editEventOdometerTv: TextView

    private lateinit var editEventOdometerUnitTV: TextView
    private lateinit var editEventLocationEt: EditText
    private lateinit var reassignCoDriversSpinner: Spinner
    private lateinit var editEventNotesEt: EditText
    private lateinit var noteWarningTv: TextView

    private var hasChanges: Boolean = false

    private var startOdometer: Double = 0.0
    private var endOdometer: Double = 0.0
    private var isSaving = false
    private var isDeleting = false
    /**
     * Host callback that refreshEditor tells whether editing is on and whether it is an insert.
     */
    private var performListener: ActionCallback? = null
    /**
     * Event being changed, or null while inserting or not editing. refreshEditor, saveEdits and
     * the pickers branch on it. refreshGrid clears it when the daily's rest state is DIRTY.
     */
    private var editingHos: IDriverHos? = null

    /**
     * Regulation mode of the current asset, or ELD when there is none. It gates the ELD note rule
     * in saveEdits, the header icons and the row markings.
     */
    private lateinit var regulationMode: RegulationMode


    private lateinit var fabMenuButton: FloatingActionMenu


    private lateinit var endLocationWarningTv: TextView
    private lateinit var startLocationWarningTv: TextView
    private lateinit var startOdolabel: TextView
    private lateinit var endOdoLabel: TextView
    private lateinit var editEventLocationWarningTv: TextView


    /**
     * Log date on screen. The arrows move it one day at a time, and every daily lookup uses it.
     */
    private lateinit var editDate: LocalDate
    private lateinit var country: Country


    /**
     * Start handle time, shared with the pickers and validateFields. onRangeChanged stores it only
     * in edit mode.
     */
    @Volatile
    private var leftHandleTime: DateTime = DateTime.now()

    /**
     * End handle time; both of its writers cap it so it is never after now.
     */
    @Volatile
    private var rightHandleTime: DateTime = DateTime.now()


    /**
     * Location and note of the event being changed. onHosItemClick loads them and saveEdits reads
     * them back from the fields; applyDaily empties them for an insert.
     */
    private var editLocation: String = ""
    private var editNote: String = ""

    /**
     * End location of an insert, copied from endLocationEdit by validateFields.
     */
    private var endLocation: String = ""


    /**
     * Registers the host's ActionCallback; refreshEditor calls it after each editor change.
     */
    fun setPerformListener(click: ActionCallback) {
        this.performListener = click
    }

    /**
     * Enters or leaves edit mode. It moves the grid handles, refills the editor fields from
     * editLocation and editNote with the cursor at the end, rebuilds the co-driver spinner and
     * shows defaultOdometer in user units. It then calls onRangeChanged with checkChanges false,
     * so the new range is stored without being treated as a discarded edit.
     */
    private fun applyRange(edit: Boolean, start: DateTime, end: DateTime) {
        isEditing = edit
        gridView.setHandles(isEditing, start, end)

        val hos = editingHos
        if (hos != null && regulationMode != RegulationMode.AOBRD) {
            // The status comparison has no effect
            hos.recordStatus == RecordStatus.Active
        }

        editEventLocationEt.setText(editLocation)
        editEventNotesEt.setText(editNote)
        editEventNotesEt.setSelection(editEventNotesEt.text.length)
        val noSelectedCoDriver = getString(AppResources.StringResources.scd_no_driver)
        var coDriverNames: MutableList<String> = mutableListOf(noSelectedCoDriver)

        // The spinner holds the no-driver entry first. The edited event's co-driver names follow
        // only when its co-driver id list is not empty, so with no edited event it holds that
        // single entry.
        if (editingHos?.coDriverUserIds?.isNotEmpty() == true) {
            editingHos?.coDriverUsernames?.let { codrivers -> coDriverNames.addAll(codrivers) }
        }
        reassignCoDriversSpinner.adapter = ArrayAdapter(activity, AppResources.Layout.view_log_reason_spinner_item, coDriverNames)
        if (selectedPosition >= reassignCoDriversSpinner.count) {
            selectedPosition = 0
        }
        reassignCoDriversSpinner.setSelection(selectedPosition)
        val units = userPreferences.odometerUnits
        val distDbUnits = DeviceUtils.convertDistance(defaultOdometer, OdometerUnits.KILOMETERS, units)
        // Shown in whole units, rounded half up, so a converted 1234.5 displays as "1235";
        // Locale.US fixes the digit characters whatever the device locale.
        editEventOdometerTv.text = String.format(Locale.US, "%.0f", distDbUnits)
        editEventOdometerUnitTV.text = units.label
        startOdolabel.text = units.label
        endOdoLabel.text = units.label

        onRangeChanged(isEditing, start, end, false)
    }

    /**
     * Pairs with the EventBus registration in onCreate. With retainInstance set, onCreate and
     * onDestroy run once for the retained fragment, so the registration spans configuration
     * changes.
     */
    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    /**
     * Updates the handle range. While an entry is being edited, a checked change to a different
     * range discards the edits instead.
     *
     * @param edit if in edit mode.
     * @param leftHandleTs the start time of range.
     * @param rightHandleTs the end time of range.
     * @param checkChanges true if the range is compared against the edited entry's range.
     */
    override fun onRangeChanged(edit: Boolean, leftHandleTs: DateTime, rightHandleTs: DateTime, checkChanges: Boolean) {
        // Example: while changing an event whose handles are 08:00 to 10:00, a checked range of
        // 08:00 to 09:30 leaves edit mode through handleBack, and nothing is stored.
        if (editingHos != null && checkChanges && (!leftHandleTime.isEqual(leftHandleTs) || !rightHandleTime.isEqual(rightHandleTs))) {
            handleBack()
            return
        }

        // Only edit mode stores the new handle times; outside it the call changes nothing.
        if (edit) {
            leftHandleTime = leftHandleTs
            rightHandleTime = rightHandleTs

            // A right handle at 23:00 reported at 14:30 is stored as 14:30.
            if (rightHandleTime.isAfterNow) {
                rightHandleTime = DateTime.now()
            }

            // Refreshes the duration and handle labels and the status buttons for the stored
            // range.
            getOdometerValue()
        }
    }

    /**
     * Delivered on the main thread. An enabled toggle refills the start and end odometer and
     * location fields; a disabled one does nothing.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(odometerEvent: GridToggle) {
        if (odometerEvent.isEnabled) {
            startAsyncLoad()
        }
    }

    /**
     * The receiving activity must read the extras under these exact keys; the LocalDate travels as
     * a Serializable.
     */
    fun openDetails(totalMilesToday: String) {
        val intent = Intent(activity, ViewLogDetailsActivity::class.java)
        intent.putExtra("viewDate", editDate)
        intent.putExtra("totalMilesToday", totalMilesToday)
        startActivity(intent)
    }


    /**
     * Allows a driving reassignment only when the chosen co-driver has a session, looked up by the
     * name at coDriverUsernames[selectedPosition - 1]. Otherwise it shows an error dialog and
     * returns false. Without an edited event the name looked up is the empty string. Any other
     * event type, or position 0, passes.
     */
    private fun validateReassign(): Boolean {
        if (selectedPosition > 0 && mEventType == EventType.Driving) {
            val reassignedCodriverName = editingHos?.coDriverUsernames?.get(selectedPosition - 1) ?: ""

            val codriver = appState.findSessionByUser(reassignedCodriverName)
            if (codriver != null) {
                return true
            }
            ErrorDialog.newInstance(getString(AppResources.StringResources.reassign_driving_time_codriver_not_login)).show(fragmentManager, null)
            return false
        }

        return true
    }


    /**
     * @brief Check if any location or note warning is currently being displayed
     * @return True if a warning is being displayed, false otherwise
     */
    private fun hasLocationWarning(): Boolean {
        // startLocationWarningTv and endLocationWarningTv are driven by AsciiValidationWatcher and
        // appear for non-ASCII text; the other two come from DeviceUtils.createWatcher.
        if (startLocationWarningTv.getVisibility() == View.VISIBLE ||
            endLocationWarningTv.getVisibility() == View.VISIBLE
            || (editEventLocationWarningTv.visibility == View.VISIBLE) ||
            noteWarningTv.getVisibility() == View.VISIBLE) {
            return true
        } else
            return false
    }

    /**
     * Saves and refreshes the HOS editor.
     */
    fun saveEdits(): Boolean {
        // Any visible warning stops the save before any field is read.
        if (hasLocationWarning())
            return false

        // Only an insert gets the full odometer and location validation; validateFields returns
        // true at once for a change.
        val isAdd = editingHos == null

        if (!validateFields(isAdd)) {
            return false
        }

        // An insert whose range contains active automatic driving is refused, and
        // HasAutoDrivingDialog is started instead. It is started from the application context,
        // which requires FLAG_ACTIVITY_NEW_TASK.
        if (hasAutoDrivingBetweenHandles && editingHos == null) {
            val mainApp = VtApplication.getInstance()
            val context = mainApp.applicationContext
            val hasAutoDrivingIntent = Intent(context, HasAutoDrivingDialog::class.java)
            hasAutoDrivingIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            val mainApp1 = VtApplication.getInstance()
            mainApp1.applicationContext.startActivity(hasAutoDrivingIntent)
            return false
        } else {

            editNote = editEventNotesEt.text.toString().trim()
            // ELD requires a note of at least four characters after trimming; "ok " trims to "ok"
            // and fails. The note field is then outlined in red and focused.
            if (regulationMode == RegulationMode.ELD && editNote.length < 4) {
                Toast.makeText(appContext, getString(AppResources.StringResources.es_error_message_annotation_empty), Toast.LENGTH_LONG).show()
                editEventNotesEt.setBackgroundResource(AppResources.DrawableIds.border_raduis_f2654d)
                editEventNotesEt.requestFocus()
                return false
            }
            editLocation = editEventLocationEt.text.toString().trim()
            try {
                // The field is in the user's units and stored in kilometres. Text that is not a
                // number becomes 0.0.
                defaultOdometer = DeviceUtils.convertDistanceToKm(editEventOdometerTv.text.toString().toDouble(), userPreferences.odometerUnits)
            } catch (ex: NumberFormatException) {
                defaultOdometer = 0.0
            }

            // selectedPosition is read from the spinner just before validateReassign uses it.
            selectedPosition = reassignCoDriversSpinner.selectedItemPosition
            if (!validateReassign()) {
                return false
            }

            // PU and YM are saved as OffDuty and OnDuty, with these flags keeping the special
            // category for updateHosTimes, submitNewEvent and checkStatusRadio. Reassigning
            // mEventType also updates the grid through its observer.
            isPersonalUse = false
            isYardMoves = false


            if (mEventType === EventType.PersonalUse) {
                isPersonalUse = true
            }

            if (mEventType === EventType.YardMoves) {
                isYardMoves = true
            }

            mEventType = (if (mEventType === EventType.PersonalUse)
                EventType.OffDuty
            else if (mEventType === EventType.YardMoves)
                EventType.OnDuty
            else
                mEventType)

            // A change needs a location and a non-zero odometer; these two checks do not apply to
            // inserts.
            if ((editingHos != null && TextUtils.isEmpty(editLocation))) {
                editEventLocationEt.setBackgroundResource(AppResources.DrawableIds.border_raduis_f2654d)
                Toast.makeText(activity, resources.getString(
                        AppResources.StringResources.require_ments_enter_toast), Toast.LENGTH_LONG).show()
                return false
            } else if (editingHos != null && defaultOdometer == 0.0) {
                    editOdoLayout.setBackgroundResource(AppResources.DrawableIds.border_raduis_f2654d)
                Toast.makeText(activity, resources.getString(
                        AppResources.StringResources.require_ments_enter_toast), Toast.LENGTH_LONG).show()
                return false
            } else {

                // After the write, edit mode ends and the editor is reset. Returning true lets
                // editDateListener clear the selection and refresh the day.
                if (editingHos == null) {
                    editDateListener.submitNewEvent()
                } else {
                    editDateListener.submitChange()
                }
                editingHos = null
                applyRange(false, leftHandleTime, rightHandleTime)
                refreshEditor()
                return true
            }
        }
    }


    private lateinit var readOnlyLabel: TextView
    private var is24TimeFormat: Boolean = false


    /**
     * True when the index range from the left handle's event to the right handle's event, both
     * ends included, holds an active automatic driving event that is neither driver-edited nor a
     * cycle reset. The right index is clamped into the list and the left index to at least 0. With
     * an empty list the right index ends at -1, nothing is scanned and the result is false.
     */
    private val hasAutoDrivingBetweenHandles: Boolean
        get() {
            var leftHosIdx = HosHistoryUtils.findLastIndexBefore(hosList, leftHandleTime!!)
            var rightHosIdx = HosHistoryUtils.findLastIndexBefore(hosList, rightHandleTime!!)
            if (leftHosIdx < 0) leftHosIdx = 0
            if (rightHosIdx < 0) rightHosIdx = 0
            if (rightHosIdx >= hosList.size) rightHosIdx = hosList.size - 1

            if (leftHosIdx <= rightHosIdx) {
                for (i in leftHosIdx..rightHosIdx) {
                    val hos = hosList[i]
                    if (hos.eventType == EventType.Driving && hos.recordOrigin == RecordOrigin.Auto
                            && hos.recordStatus == RecordStatus.Active && !hos.driverEdit && !hos.useCycleReset) {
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

        if (!setErrors) return true
        var validStartOdometer: Boolean
        // Every error marking is reset first, so only the failures of this run stay visible.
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
        // Neighbour odometers in kilometres: each entry's odometerKm or, when that is 0.0,
        // LogReportUtils.calculateDistance of its distanceLastGpsKm, passed through roundTo(1, …).
        // Without a neighbour the value is 0.0. startTip and endTip are the same values in user
        // units and are used only in messages and the equality test.
        val oldstartTip = if (leftBeforeHos != null) DeviceUtils.roundTo(1, if (leftBeforeHos.odometerKm != 0.0) leftBeforeHos.odometerKm else LogReportUtils.calculateDistance(leftBeforeHos.distanceLastGpsKm)) else 0.0
        var startTip = 0.0
        startTip = if (leftBeforeHos != null) DeviceUtils.roundTo(1, DeviceUtils.convertToUnits(oldstartTip, OdometerUnits.KILOMETERS, userPreferences.odometerUnits)) else 0.0

        val oldEndTip = if (rightAfterHos != null) DeviceUtils.roundTo(1, if (rightAfterHos.odometerKm != 0.0) rightAfterHos.odometerKm else LogReportUtils.calculateDistance(rightAfterHos.distanceLastGpsKm)) else 0.0
        var endTip = 0.0
        if (rightAfterHos != null) {
            endTip = DeviceUtils.roundTo(1, DeviceUtils.convertToUnits(oldEndTip, OdometerUnits.KILOMETERS, userPreferences.odometerUnits))
        }


        // trim { it <= ' ' } strips spaces and control characters at both ends, like String.trim.
        defaultLocation = startLocationEdit.text.toString().trim { it <= ' ' }
        startLocation = defaultLocation ?: ""

        endLocation = endLocationEdit.text.toString().trim { it <= ' ' }

        // Unparsable text becomes 0.0, which passes the negative check below.
        try {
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

        // Negative values are marked but do not stop the checks that follow.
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
            // Equal neighbour readings mean no distance between them, so each entry must lie
            // within 1 of its neighbour. With both neighbours at 1000.0, a start of 1001.5 fails.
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


        // Location checks run only when the odometer checks have not already returned. Both empty
        // fields are marked, and they share one toast.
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
        if (TextUtils.isEmpty(defaultLocation) || TextUtils.isEmpty(endLocation)) {
            Toast.makeText(activity, resources.getString(AppResources.StringResources.require_fields_toast), Toast.LENGTH_LONG).show()
        }

        return validStartOdometer
    }

    override fun onTargetTimeSet(resId: Int, view: TimePicker?, hourOfDay: Int, minute: Int) {
        // Any request id other than REQUEST_START_TIME is treated as the end time.
        val isStart = (resId == REQUEST_START_TIME)

        updateHandleTimes(isStart, hourOfDay, minute)
    }

    /**
     * Sets one handle to the picked time on its current date and clamps it to the grid's end, then
     * moves the other handle so left never passes right. Example: handles 09:00 to 10:00 and a
     * start pick of 11:30 give 11:30 to 11:30. The right handle is then capped at now, and
     * onRangeChanged is called with checkChanges true.
     */
    private fun updateHandleTimes(isStart: Boolean, hourOfDay: Int, minute: Int) {
        if (isStart) {
            leftHandleTime = leftHandleTime!!.withTime(hourOfDay, minute, 0, 0)
            leftHandleTime = TimeUtils.earlierOf(gridView.endTime, leftHandleTime!!)
            rightHandleTime = TimeUtils.laterOf(rightHandleTime!!, leftHandleTime!!)
        } else {
            rightHandleTime = rightHandleTime!!.withTime(hourOfDay, minute, 0, 0)
            rightHandleTime = TimeUtils.earlierOf(gridView.endTime, rightHandleTime!!)
            leftHandleTime = TimeUtils.earlierOf(rightHandleTime!!, leftHandleTime!!)
        }

        if (rightHandleTime!!.isAfterNow) rightHandleTime = DateTime.now()

        onRangeChanged(isEditing, leftHandleTime!!, rightHandleTime!!, true)
    }

    /**
     * Keeps the keyboard hidden when the screen opens and resizes the window when the keyboard
     * appears, so the editor fields stay above it.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        activity.window?.setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN or
                        WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The retained instance keeps its fields, including handle times and editingHos, across
        // configuration changes; onCreateView still rebuilds every view.
        retainInstance = true

        EventBus.getDefault().register(this)

        // Dependencies are taken from the application component once per retained instance.
        calcDbHelper = getApplicationComponent().driverCalcCache
        devicePrefs = getApplicationComponent().devicePrefs
        // The asset's own regulation mode wins; without a current asset the screen behaves as ELD.
        regulationMode = if (getApplicationComponent().sessionManager.currentAsset == null) RegulationMode.ELD else getApplicationComponent().sessionManager.currentAsset.regulationModeValue

        // The dateArg argument must be present. An empty string selects the current day as
        // hosAlgorithm computes it; anything else is parsed as a LocalDate.
        val str = arguments.getSerializable(dateArg) as String
        // LocalDate.parse reads the ISO yyyy-MM-dd text that newInstance writes with
        // LocalDate.toString.
        editDate = if (TextUtils.isEmpty(str)) hosAlgorithm.getLogDate(DateTime.now()) else LocalDate.parse(str)
        country = userPreferences.country
        hosList = hosAlgorithm.allDriverHos

        dateFormatHelper = TooltipHelper()
        // Cached once. isEditableAutoEvent and onHosItemClick read this copy, while the row
        // binders ask devicePrefs each time they bind.
        devicePrefsEnabled = devicePrefs.isEnabled()

        // Read once per instance; a later change to the device's 24-hour setting shows only in a
        // new instance.
        is24TimeFormat = DateFormat.is24HourFormat(appContext)
    }


    private lateinit var leftArrowIB: ImageButton
    private lateinit var rightArrowIB: ImageButton
    private lateinit var showAllEventsCB: CheckBox


    /**
     * Returns the same single-click listener for both arrows; onSingleClick tells them apart by
     * view id.
     */
    private val arrowClickListener: View.OnClickListener get() = dayArrowClickListener


    private lateinit var leftHandleTv: TextView
    private lateinit var rightHandleTv: TextView




    /**
     * Inflates the screen and the list header, binds every view field, and attaches listeners and
     * watchers. It then fills the reason spinner and starts the first odometer load. The header is
     * inflated without a parent because addHeaderView adds it to listView.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view: View = inflater.inflate(R.layout.fragment_view_log, container, false)
        val headerView: View = inflater.inflate(R.layout.fragment_view_log_header, null)

        cycleTV = view.findViewById(R.id.cycleTV) as TextView
        editLogDateTV = view.findViewById(R.id.viewLogDateTV) as TextView
        leftArrowIB = view.findViewById(R.id.viewLogLeftArrowIB) as ImageButton
        rightArrowIB = view.findViewById(R.id.viewLogRightArrowIB) as ImageButton
        startHour = view.findViewById(R.id.startHourTV) as TextView
        coDriversTV = headerView.findViewById(R.id.tvCoDrivers) as TextView
        cycleStatusTv = headerView.findViewById(R.id.tvExceptionLbl) as TextView
        exceptionsTV = headerView.findViewById(R.id.tvException) as TextView
        violationTV = headerView.findViewById(R.id.tvViolation) as TextView
        offDutyDeferralTv = headerView.findViewById(R.id.tvOffDutyDeferral) as TextView

        val newEventBtn = headerView.findViewById(R.id.newEventBt) as ImageView
        val btnExceptions = headerView.findViewById(R.id.launchExceptionsDialogBtn) as ImageView

        // The header icons share fabClickListener with the menu, so the debounce and certification
        // checks apply to them too.
        newEventBtn.setOnClickListener(fabClickListener)
        btnExceptions.setOnClickListener(fabClickListener)

        // INVISIBLE rather than GONE keeps the header layout fixed. The new-event icon is hidden
        // under ELD, and the exceptions icon shows only outside ELD.
        newEventBtn.visibility = if (regulationMode == RegulationMode.ELD) View.INVISIBLE else View.VISIBLE
        btnExceptions.visibility = if (regulationMode != RegulationMode.ELD) View.VISIBLE else View.INVISIBLE

        createCurrentHistoryButton = view.findViewById(R.id.fabChangeCurrentDutyButton) as com.github.clans.fab.FloatingActionButton
        createPastHistoryButton = view.findViewById(R.id.fabCreateDutyButton) as com.github.clans.fab.FloatingActionButton
        createRemarkButton = view.findViewById(R.id.fabRemarkButton) as com.github.clans.fab.FloatingActionButton
        createExceptionButton = view.findViewById(R.id.fabExceptionButton) as com.github.clans.fab.FloatingActionButton
        fabMenuButton = view.findViewById(R.id.fabMenu) as FloatingActionMenu

        createCurrentHistoryButton.setOnClickListener(fabClickListener)
        createPastHistoryButton.setOnClickListener(fabClickListener)
        createRemarkButton.setOnClickListener(fabClickListener)
        createExceptionButton.setOnClickListener(fabClickListener)
        // A touch outside closes the open menu.
        fabMenuButton.setClosedOnTouchOutside(true)

        val hosAlgorithm = hosAlgorithm
        val daily = hosAlgorithm.getDailyForDate(editDate)
        // fabMenuButton and createCurrentHistoryButton are bound just above, as
        // updateFabVisibility reads both.
        updateFabVisibility(daily)

        leftArrowIB.setOnClickListener(arrowClickListener)
        rightArrowIB.setOnClickListener(arrowClickListener)

        gridView = view.findViewById(R.id.gridView) as GridView
        gridView.setGridViewListener(this)

        editEventsOnGridLL = view.findViewById(R.id.editEventsOnGridLL) as LinearLayout
        containerThree = headerView.findViewById(R.id.logsViewLL) as LinearLayout
        violationsWrapperLL = headerView.findViewById(R.id.llViolationsWrapper) as LinearLayout
        centerLayout = headerView.findViewById(R.id.llExceptions) as LinearLayout

        dlViolationCircle = ViolationCircleRenderer()

        expandableList = view.findViewById(R.id.list) as ExpandableListView
        listView = view.findViewById(R.id.listView) as ListView

        listView.dividerHeight = 2
        listView.isClickable = true

        // The header is added before the adapter is set, an order that older Android ListView
        // versions require.
        listView.addHeaderView(headerView)

        listView.setOnScrollListener(scrollListener)
        editLogListAdapter = EventListAdapter()
        editLogListAdapter.setMode(SwipeModes.ChoiceMode.Single)
        listView.adapter = editLogListAdapter

        showAllEventsCB = view.findViewById(R.id.showAllEvents) as CheckBox
        // The stored preference is applied before the listener is attached, so restoring it does
        // not run onCheckedChanged and its refresh.
        showAllEventsCB.isChecked = userPreferences.getShowAllEvents()
        showAllEventsCB.setOnCheckedChangeListener(this)

        puYmLegendView = view.findViewById(R.id.puYmLegendTv) as TextView
        leftHandleTv = view.findViewById(R.id.editOnGridLeftHandleTimeTv) as TextView
        rightHandleTv = view.findViewById(R.id.editOnGridRightHandleTimeTv) as TextView
        durationHandleTv = view.findViewById(R.id.editOnGridDurationHandleEt) as TextView
        editEventLocationEt = view.findViewById(R.id.editEventLocationEt) as EditText
        editEventLocationWarningTv = view.findViewById(R.id.editEventLocationWarningTv) as TextView
        editLocationLayout = view.findViewById(R.id.edit_location_layout) as LinearLayout
        editOdoLayout = view.findViewById(R.id.edit_odo_layout) as LinearLayout
        // Location and notes get the DeviceUtils watchers whose warning views hasLocationWarning
        // checks.
        editEventLocationEt.addTextChangedListener(DeviceUtils.createWatcher(editEventLocationEt, false, editEventLocationWarningTv))

        reassignDrivingTimeLayout = view.findViewById(R.id.reassign_driving_time_layout)
        // The help icon explains driving-time reassignment in an ErrorDialog.
        view.findViewById<View>(R.id.reassign_driving_time_help).setOnClickListener {
            showReassignDrivingHelp()
        }
        reassignCoDriversSpinner = view.findViewById(R.id.reassign_co_drivers) as Spinner

        editEventNotesEt = view.findViewById(R.id.editEventNotesEt) as EditText
        noteWarningTv = view.findViewById(R.id.noteWarningTv) as TextView
        editEventNotesEt.addTextChangedListener(DeviceUtils.createWatcher(editEventNotesEt, true, noteWarningTv))

        reasonSpinner = view.findViewById(R.id.historyChangeReasonSp) as Spinner
        editEventOdometerTv = view.findViewById(R.id.editEventOdometerEt) as TextView
        // The odometer watcher reports on editOdoLayout and has no warning view.
        editEventOdometerTv.addTextChangedListener(DeviceUtils.createWatcher(editOdoLayout, false, null))
        editEventOdometerUnitTV = view.findViewById(R.id.editEventOdometerUnitTV) as TextView

        statusRadioGroup = view.findViewById(R.id.statusRadioGroup) as RadioGroup
        offDutyRb = view.findViewById(R.id.offDutyEventCv) as RadioButton
        onDutyRb = view.findViewById(R.id.onDutyEventCv) as RadioButton
        sleeperRb = view.findViewById(R.id.sleeperEventCv) as RadioButton
        drivingRb = view.findViewById(R.id.drivingEventCv) as RadioButton
        waitingAtWellRb = view.findViewById(R.id.waitingAtWellEventCv) as RadioButton
        puRb = view.findViewById(R.id.puEventCv) as RadioButton
        ymRb = view.findViewById(R.id.ymEventCv) as RadioButton

        firstDivider = view.findViewById(R.id.time_switch)

        containerView = view.findViewById(R.id.start_time_layout)

        insertPassStateLayout = view.findViewById(R.id.insert_pass_layout) as LinearLayout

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
        startOdolabel = view.findViewById(R.id.start_odo_label) as TextView
        endOdoLabel = view.findViewById(R.id.end_odo_label) as TextView

        // Argument order matters: the tip is passed as the hint and the warning TextView as the
        // ASCII error view. The odometer watchers colour the layout around each field.
        startLocationEdit.addTextChangedListener(createWarningWatcher(startLocationTip, startLocationEdit, startLocationWarningTv))
        endLocationEdit.addTextChangedListener(createWarningWatcher(endLocationTip, endLocationEdit, endLocationWarningTv))
        startOdometerEdit.addTextChangedListener(createTipWatcher(startOdometerTip, startOdoLayout))
        endOdometerEdit.addTextChangedListener(createTipWatcher(endOdometerTip, endOdoLayout))

        leftHandleTv.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View) {
                // leftHandleTime is read when the handle is tapped, not when the listener is
                // created, so the picker opens at the current start of the selection.
                showStartTimePicker(leftHandleTime.hourOfDay, leftHandleTime.minuteOfHour)
            }

        })

        rightHandleTv.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // Same for rightHandleTime: the picker shows the end handle time as of the tap.
                showEndTimePicker(rightHandleTime.hourOfDay, rightHandleTime.minuteOfHour)
            }

        })

        statusRadioGroup.setOnCheckedChangeListener(dutyChangeListener)

        view.findViewById<View>(R.id.editHistoryCancelBtn).setOnClickListener(editDateListener)
        view.findViewById<View>(R.id.editHistorySaveBtn).setOnClickListener(editDateListener)

        // The reason list depends on editingHos, so onHosItemClick rebuilds it when an event is
        // opened.
        updateReasonSpinner()
        startAsyncLoad()
        return view
    }


    private lateinit var previousDayButton: ImageButton
    private var isRefreshing: Boolean = false
    private lateinit var violationCircleRenderer: ViolationCircleRenderer
    private lateinit var editCheckBox: CheckBox
    private lateinit var titleText: TextView
    private lateinit var startTimeText: TextView
    private lateinit var endTimeText: TextView
    private lateinit var durationText: TextView
    private lateinit var reasonTipText: TextView
    private lateinit var annotationSpinner: Spinner
    private lateinit var puRb: RadioButton
    /**
     * Odometer that submitChange and the change branches of updateHosTimes pass to rewritten
     * events; applyDaily resets it to 0.0.
     */
    private var editOdometer: Double = 0.0
    private var editEngineHours: Int = 0
    /**
     * Set by saveEdits from the chosen type before PU and YM are stored as OffDuty and OnDuty;
     * read by updateHosTimes, submitNewEvent and checkStatusRadio.
     */
    private var isYardMoves: Boolean = false
    private var isPersonalUse: Boolean = false
    private lateinit var ymRb: RadioButton
    private lateinit var waitingAtWellRb: RadioButton
    private lateinit var startHandleView: View
    private lateinit var endHandleView: View
    private var isHandlesShown: Boolean = false
    /**
     * Open pickers, assigned when built and cleared by their dismiss listeners.
     */
    private var startPicker: TimePickerView? = null
    private var endPicker: TimePickerView? = null
    private lateinit var totalText: TextView
    private lateinit var editLogExpandableAdapter: ExpandableHosAdapter
    private lateinit var editPanel: LinearLayout
    private lateinit var buttonPanel: LinearLayout

    /**
     * An automatic drive event under change cannot have its times picked. Any other change opens
     * the insert-past-state dialog, which offers to switch to a new insert. Only an insert gets
     * the picker; it opens at the given time, and startPicker is cleared when it is dismissed.
     */
    private fun showStartTimePicker(initHour: Int, initMinute: Int) {
        if (isEditableAutoEvent(editingHos)) {
            return
        }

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
                            startPicker = null
                        }
                    }).build()
            startPicker?.show()
        }
    }

    /**
     * Same rules for the end handle; win and lin are the hour and minute the picker opens at.
     */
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
        // The background thread only posts back to the UI thread, where fillOdometerAndLocation
        // does all its work, after the UI work already queued, such as the rest of onCreateView.
        // Nothing is posted once the fragment has no activity.
        Thread(Runnable {
            val hostActivity = activity ?: return@Runnable
            hostActivity.runOnUiThread { fillOdometerAndLocation() }
        }).start()
    }

    /**
     * Load the odometer value and location of the events at the left and right handles.
     */
    fun fillOdometerAndLocation() {
        // Start fields come from the event in effect at the left handle. End fields come from the
        // next valid event after the right handle or, when there is none, from the event in effect
        // at the right handle. Odometers are shown in user units through round(1, …). A missing
        // event gives an empty location and "0".
        val startIndex = BaseHosAlgorithm.indexAtOrBefore(hosList, leftHandleTime)
        val startH: IDriverHos? = if (startIndex != -1) hosList[startIndex] else null

        var endIndex = HosHistoryUtils.findNextValidIndexAfter(hosList, rightHandleTime, true)
        if (endIndex == -1) {
            endIndex = BaseHosAlgorithm.indexAtOrBefore(hosList, rightHandleTime)
        }
        val endH: IDriverHos? = if (endIndex != -1) hosList[endIndex] else null

        if (startH != null) {
            startOdometerEdit.setText("" + VtUtils.round(1,
                    VtUtils.convertDistance(startH.odometerKm, OdometerUnits.KILOMETERS, userPreferences.odometerUnits)))

            startLocationEdit.setText(startH.location)
        } else {
            startLocationEdit.setText("")
            startOdometerEdit.setText("0")
        }

        if (endH != null) {
            endOdometerEdit.setText("" + VtUtils.round(1,
                    VtUtils.convertDistance(endH.odometerKm, OdometerUnits.KILOMETERS, userPreferences.odometerUnits)))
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
        // The tip shows when the field is emptied and hides once it holds text; the border of the
        // given view follows the same rule.
        return TextChangeHighlightWatcher(editText, tip)
    }

    /**
     * Create a watcher that shows a warning when the text holds a character outside ASCII.
     */
    fun createWarningWatcher(tip: TextView, editText: View, warnText: View): TextWatcher {
        // Arguments are reordered for AsciiValidationWatcher: tip becomes the hint, warnText the
        // ASCII error view, and editText the view whose background changes.
        return AsciiValidationWatcher(tip, warnText, editText)
    }


    /**
     * An edit has been started for that issue of inserting.
     *
     * Ask the user if they want to do this.
     */
    private fun showInsertPastStateDialog() {
        // Does nothing while the dialog is already shown. Yes dismisses it and starts an insert on
        // the day with default handles through applyDaily; Cancel only dismisses. Both paths clear
        // the field so the next tap can show the dialog again.
        if (dialog != null && dialog!!.isShowing) {
            return
        }

        dialog = com.solnonia.vtlib.views.time_picker.ConfirmDialog.Builder(activity).setNegativeText("Cancel").setPositiveText("Yes").setTitleResId(0).setListener(object: com.solnonia.vtlib.views.time_picker.ConfirmDialog.Listener{
            override fun onNegativeClick() {
                dialog?.dismiss()
                dialog = null
            }

            override fun onPositiveClick() {
                dialog?.dismiss()
                var daily = hosAlgorithm.getDailyForDate(editDate)
                applyDaily(daily)
                dialog = null

            }

        }).setView(LayoutInflater.from(activity).inflate(AppResources.Layout.insert_past_state_dialog_layout, null)).build()

        dialog?.setCancelable(true)
        dialog?.show()
    }

    /**
     * An automatic drive event offers only the incorrect-status reason; otherwise the enabled
     * account edit reasons are listed. The no-reason label is always first, and an edited event's
     * stored reason is preselected by its index in this list.
     */
    private fun updateReasonSpinner() {
        val reasonList: MutableList<String>
        if (isEditableAutoEvent(editingHos)){
            reasonList = mutableListOf(getString(AppResources.StringResources.incorrect_status_selected))
        }
        else{
            reasonList = buildReasonList()
        }
        reasonList.add(0, getString(AppResources.StringResources.no_reason_selected))
        val reasonSpinnerListUptDteAdapter = ArrayAdapter(activity, AppResources.Layout.view_log_reason_spinner_item,
                reasonList)
        reasonSpinner.adapter = reasonSpinnerListUptDteAdapter
        val hos = editingHos
        if (hos != null)
        reasonSpinner.setSelection(reasonList.indexOf(hos.editReasonCode))
    }

    private fun buildReasonList(): MutableList<String> {
        val tempList = acctPropUtils.getEditReasons().filter {
            it.isEnabled
        }.map { it.name }.toMutableList()

        return tempList
    }

    /**
     * Groups are events or the summary row's Int index. Only an event becomes the selection and is
     * opened; anything else closes the editor. Returning true consumes the click, so the list's
     * own expand and collapse do not run.
     */
    override fun onGroupClick(parent: ExpandableListView, v: View, groupPosition: Int, id: Long): Boolean {
        val group = editLogExpandableAdapter.getGroup(groupPosition)
        val hos = if (group is IDriverHos) {
            selectedHos = group
            selectedHos
        } else {
            null
        }
        startEdition(hos)
        return true
    }

    /**
     * Refreshes at once, starts the 60-second refresh loop, listens for history changes and
     * reapplies the stored handle range. onPause undoes the loop and the listener.
     */
    override fun onResume() {
        super.onResume()
        refreshViews()
        scheduleRefresh()
        hosContainer.addListener(this)
        applyRange(isHandlesShown, leftHandleTime, rightHandleTime)
    }

    override fun onPause() {
        super.onPause()
        cancelRefresh()
        hosContainer.removeListener(this)
    }

    /**
     * Leaves the edit mode when the log list is hidden.
     *
     * @return true if the back press was handled.
     */
    fun handleBack(): Boolean {
        // The list is hidden only while editing, so its GONE state is the edit-mode test.
        if (listView.visibility == View.GONE) {
            editingHos = null
            startEdition(null)
            applyRange(false, leftHandleTime, rightHandleTime)
            refreshViews()
            return true
        }
        return false
    }

    private fun startEdition(hos: IDriverHos?) {
        editingHos = hos
        refreshEditor()
    }

    /**
     * Types without their own button fall to waitingAtWellRb. The PU and YM flags override that
     * choice because saveEdits stores those categories as OffDuty and OnDuty. Each check that
     * changes the checked id runs dutyChangeListener.
     */
    private fun checkStatusRadio() {
        val button = when (mEventType) {
            EventType.OffDuty -> offDutyRb
            EventType.Sleeper -> sleeperRb
            EventType.Driving -> drivingRb
            EventType.OnDuty -> onDutyRb
            EventType.YardMoves -> ymRb
            EventType.PersonalUse -> puRb
            else -> waitingAtWellRb
        }
        statusRadioGroup.check(button.id)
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

    /**
     * An added exception only shows a toast. A confirmed delete marks the event inactive by the id
     * under EXTRA_EVENT_TAG, or -1 when the data carries none. Cancelled results and other request
     * codes are ignored.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val messageId: Int
        if (requestCode == REQUEST_ADD_EXCEPTION) {
            if (resultCode != Activity.RESULT_OK) {
                return
            }
            messageId = AppResources.StringResources.alert_exception_saved
        } else {
            if (requestCode != REQUEST_DELETE_EVENT || resultCode != Activity.RESULT_OK) {
                return
            }
            val eventId = data?.getLongExtra(EXTRA_EVENT_TAG, -1L) ?: -1L
            DriverHistoryEditor(userSession).markHosInactiveById(eventId)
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
        // Starts an insert: clears the edit target, resets the fields, picks the default type from
        // preferences (OffDuty first, then OnDuty, otherwise Driving) and places the handles.
        editingHos = null
        startEdition(null)
        val type = if (userPreferences.isDefaultOffDuty) {
            EventType.OffDuty
        } else {
            if (userPreferences.isDefaultOnDuty) EventType.OnDuty else EventType.Driving
        }
        mEventType = type
        editLocation = ""
        editNote = ""
        editOdometer = 0.0
        editEngineHours = 0
        if (daily.isCurrentLog) {
            // Split the part of the day that has passed into thirds.
            val now = DateTime.now()
            // Example: a day starting at 00:00 viewed at 12:00 gives a third of 4 hours, so the
            // handles land at 04:00 and 08:00. The elapsed part of the current day fits in an Int
            // of milliseconds.
            val difference = ((now.millis - daily.startDateTime.millis) / 3).toInt()
            val leftHandleTs = daily.startDateTime.plusMillis(difference)
            applyRange(true, leftHandleTs, leftHandleTs.plusMillis(difference))
        } else {
            // A past day gets handles 8 and 16 hours after its start.
            applyRange(true, daily.startDateTime.plusHours(8), daily.startDateTime.plusHours(16))
        }
        refreshViews()
    }

    private fun showHistoryChangeDialog() {
        HistoryChangeDialog.createNewEvent(editDate, null).show(fragmentManager, "HistoryChangeDialog")
    }

    /**
     * Order matters. beginTime and endTime are recomputed first because the filtered list, the
     * header and the violation range read them. The editor comes after the grid because
     * refreshGrid may clear editingHos. The async load comes last so it refills the odometer and
     * location fields.
     */
    private fun refreshViews() {
        val daily = hosAlgorithm.getDailyForDate(editDate)
        updateBeginEndTimes(daily)
        val list = HosHistoryUtils.filterHistoryForRegulation(hosList, beginTime, endTime, regulationMode)
        bindLogHeader(regulationMode, daily, list)
        // The grid is redrawn once its view is bound.
        if (::gridView.isInitialized) {
            refreshGrid()
        }
        VtUtils.hideKeyboard(editEventLocationEt)
        updateFabVisibility(daily)
        updateViolations()
        updateExceptions()
        updateArrowButtons()
        showCoDrivers(daily)
        refreshEditLogList(list)
        refreshEditor()
        startAsyncLoad()
    }

    /**
     * On the current day the change-current-duty button follows the menu's open state; on any
     * other day it is removed.
     */
    private fun updateFabVisibility(daily: IDriverDaily) {
        if (daily.isCurrentLog) {
            createCurrentHistoryButton.visibility = if (fabMenuButton.isOpened) View.VISIBLE else View.INVISIBLE
            return
        }
        createCurrentHistoryButton.visibility = View.GONE
    }

    private fun updateBeginEndTimes(daily: IDriverDaily) {
        beginTime = daily.startDateTime
        // The current day ends now only while it is uncertified; a certified or past day spans its
        // start plus one day.
        endTime = if (!daily.isCertified && daily.isCurrentLog) {
            DateTime.now()
        } else {
            beginTime.plusDays(1)
        }
    }


    private lateinit var durationHandleTv: TextView
    private lateinit var insertPassStateLayout: LinearLayout


    private lateinit var cycleTV: TextView


    private lateinit var puYmLegendView: TextView
    private lateinit var offDutyDeferralTv: TextView

    private lateinit var editEventsOnGridLL: LinearLayout

    /**
     * Refreshes the duration label, the handle time labels and the status buttons for the current
     * range; it reads no odometer. The duration text is split as hours:minutes: 2:30 shows "2h
     * 30m", 0:45 shows "45m", 3:00 shows "3h ", and 0:00 keeps the formatter's own text.
     */
    private fun getOdometerValue() {
        val duration = Interval(leftHandleTime, rightHandleTime).toDuration()
        var durTime = TimeUtils.formatDurationHoursMinutes(duration)
        val durationArray = durTime.split(":")
        val durationHour = durationArray[0].toInt()
        val durationMinute = durationArray[1].toInt()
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

        // An automatic drive event keeps only the driving choice and, when enabled, personal use;
        // off duty, sleeper, on duty and yard moves are hidden.
        val eventEnabled = isEditableAutoEvent(editingHos)
        val yardMovesRadioGroup = listOf(offDutyRb, sleeperRb, onDutyRb)
        for (view in yardMovesRadioGroup) {
            view.visibility = if (eventEnabled) View.GONE else View.VISIBLE
        }

        // Personal use needs both the account setting and the user preference. Yard moves needs
        // its own pair of settings and no automatic drive event.
        val bPU = if (acctPropUtils.isPersonalConveyanceShown) userPreferences.showPersonalConveyance else false //Personal use support

        val bPM = acctPropUtils.isYardMovesShown && userPreferences.showYardMoves //Yard moves support
        puRb.visibility = if (bPU) View.VISIBLE else View.GONE
        ymRb.visibility = if (bPM && !eventEnabled) View.VISIBLE else View.GONE

        val optionRgs = listOf(offDutyRb, sleeperRb, drivingRb, onDutyRb, puRb, ymRb)
        var visibleRgs = 0
        for (rg in optionRgs) {
            if (rg.visibility == View.VISIBLE) {
                visibleRgs++
            }
        }

        // With one visible choice or none, the whole group is hidden.
        statusRadioGroup.visibility = if (visibleRgs > 1) View.VISIBLE else View.GONE

        val widthDp = DeviceUtils.getScreenSize(activity)[0]  //Screen width, used to spread the status radio buttons evenly
        val totalRadioGroupWidth = widthDp - resources.getDimensionPixelOffset(R.dimen.dp_10) * 2

        // The usable width is split into count + 1 gaps after the buttons' own widths, except that
        // two buttons are spaced as if there were six. Example with width 1080, dp_10 = 30 and
        // dp_30 = 90: four buttons give (1020 - 360) / 5 = 132, and two give (1020 - 540) / 7 = 68
        // after integer division.
        val visbleRgCount = if (visibleRgs == 2) 6 else visibleRgs
        val radioButtonWidth = resources.getDimensionPixelSize(R.dimen.dp_30)
        val dividerDrawableWid = (totalRadioGroupWidth - radioButtonWidth * visbleRgCount) / (visbleRgCount + 1)
        statusRadioGroup.setDividerDrawable(FixedWidthColorDrawable(dividerDrawableWid, Color.TRANSPARENT))

        checkStatusRadio()
    }

    /**
     * Fills the header from the filtered day list passed as hosList, which hides the field of the
     * same name. Violations are those in [beginTime, endTime). The off-duty deferral line names
     * day 1 when this day allows deferral, day 2 when the day before does, and is hidden
     * otherwise.
     */
    private fun bindLogHeader(mode: RegulationMode, daily: IDriverDaily, hosList: List<IDriverHos>) {
        allViolations = HosHistoryUtils.getViolationsInInterval(hosList, Interval(beginTime, endTime))
        editLogDateTV.text = TimeUtils.formatDate(editDate)
        val lblStartHour = resources.getString(R.string.dl_start_hour_default)
        val formatter = if (is24TimeFormat)
            getString(R.string.dl_start_hour_24hours_format)
        else
            getString(R.string.dl_start_hour_format)
        // The cycle shown is the daily's cycle for the algorithm's country; the start hour uses
        // the 24-hour pattern when the device is set to it.
        val crr = daily.getCycle(hosAlgorithm.country)
        cycleTV.text = crr.name
        startHour.text = String.format(lblStartHour, beginTime.toString(formatter))

        val yesterday = hosAlgorithm.getDailyForDate(editDate.minusDays(1))

        if (daily.canOffDutyDeferral != null) {
            offDutyDeferralTv.visibility = View.VISIBLE
            offDutyDeferralTv.text = String.format(resources.getString(R.string.dl_off_duty_deferral), getString(R.string.day_1))
        } else if (yesterday.canOffDutyDeferral != null) {
            offDutyDeferralTv.visibility = View.VISIBLE
            offDutyDeferralTv.text = String.format(resources.getString(R.string.dl_off_duty_deferral), getString(R.string.day_2))
        } else {
            offDutyDeferralTv.visibility = View.GONE
        }

        puYmLegendView.visibility = View.GONE
        // The legend shows only when buildLegend returns text.
        val sDlTip = applicationComponent.deviceUtils.buildLegend(hosList)
        if (sDlTip != null) {
            puYmLegendView.visibility = View.VISIBLE
            puYmLegendView.text = sDlTip
        }
    }


    private fun formatTimeLabel(time: DateTime): SpannableStringBuilder {
        // Midnight maps to 12, so 00:05 shows "12:05 AM"; is24TimeFormat is not consulted here.
        val textHour = (if (time.hourOfDay % 12 == 0) 12 else time.hourOfDay % 12).toString()
        val textMin: String = if (time.minuteOfHour < 10)
            "0" + time.minuteOfHour
        else
            time.minuteOfHour.toString()

        // Minutes are zero-padded and the hour is an unpadded 12-hour value. The suffix is PM
        // from noon on, so 14:07 shows "2:07 PM" and 12:30 shows "12:30 PM".
        if (time.hourOfDay >= 12) {
            val text = SpannableStringBuilder(textHour + ":" + textMin + " PM")
            return text
        } else {
            val text = SpannableStringBuilder(textHour + ":" + textMin + " AM")
            return text
        }
    }

    /**
     * Resets the odometer and location markings and text, then reloads the fields from the history
     * through startAsyncLoad.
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

    /**
     * Switches the editor between change mode (editingHos set) and insert mode. A change hides the
     * insert fields, locks both handle labels, detaches the grid listener so handle moves no
     * longer reach this fragment, and reloads the odometer and location fields. An insert
     * reattaches the grid listener and unlocks the handles. setFieldEditable's second argument
     * means locked: true disables the field.
     */
    private fun refreshEditor() {
        editEventsOnGridLL.visibility = if (isEditing) View.VISIBLE else View.GONE

        fabMenuButton.visibility =  if (isEditing) View.GONE else  View.VISIBLE
        if (editingHos != null) {
            insertPassStateLayout.visibility = View.GONE
            editLocationLayout.visibility = View.VISIBLE
            editOdoLayout.visibility = View.VISIBLE
            setHandleLocked(leftHandleTv, true)
            setHandleLocked(rightHandleTv, true)
            // An automatic drive event has its location and odometer locked and offers co-driver
            // reassignment only for Driving; any other change leaves both fields open.
            if (isEditableAutoEvent(editingHos)) {
                setFieldEditable(editEventLocationEt, true)
                setFieldEditable(editEventOdometerTv, true)
                if(mEventType == EventType.Driving)
                    reassignDrivingTimeLayout.visibility = View.VISIBLE
                else
                    reassignDrivingTimeLayout.visibility = View.GONE
            } else {
                setFieldEditable(editEventLocationEt, false)
                setFieldEditable(editEventOdometerTv, false)
                reassignDrivingTimeLayout.visibility = View.GONE
            }
            gridView.setGridViewListener(null)
            // In change mode, a tap on the grid rechecks the reassignment and shows its error
            // dialog when the co-driver has no session.
            gridView.setOnClickListener {
                if (!validateReassign()) {
                    hasLocationWarning()
                }
            }

            clearLocationInputs()

        } else {
            insertPassStateLayout.visibility = View.VISIBLE
            startLocationEdit.requestFocus()

            editLocationLayout.visibility = View.GONE
            editOdoLayout.visibility = View.GONE
            setHandleLocked(leftHandleTv, false)
            setHandleLocked(rightHandleTv, false)
            setFieldEditable(editEventLocationEt, false)
            setFieldEditable(editEventOdometerTv, false)
            reassignDrivingTimeLayout.visibility = View.GONE
            gridView.setGridViewListener(this)
            gridView.setOnClickListener(null)
        }
        performListener?.onClick(isEditing, editingHos == null)
        // The list stays hidden for the whole edit; handleBack relies on this.
        listView.visibility = if (isEditing) View.GONE else View.VISIBLE
    }

    /**
     * Locked shows the lock icon at the start and the dimmer colour; unlocked removes all compound
     * drawables and restores the normal colour.
     */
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

    private fun setFieldEditable(tv: TextView, locked: Boolean) {
        setHandleLocked(tv, locked)
        tv.setEnabled(!locked)
    }

    /**
     * The right arrow is disabled on today's log date. The left arrow is disabled once editDate is
     * before today minus (N - 1) days, where N is from getShiftHours. With N = 8 the arrow still
     * works at seven days back, so the oldest reachable day is eight days back.
     */
    private fun updateArrowButtons() {
        val daily = hosAlgorithm.getDailyForDate(editDate)
        val shiftstartHours = DailyLogManager.getShiftHours(daily, hosAlgorithm.country)

        val isToDay = editDate.isEqual(hosAlgorithm.toLogDate(DateTime.now()))

        rightArrowIB.isEnabled = !isToDay
        leftArrowIB.isEnabled = !editDate.isBefore(hosAlgorithm.toLogDate(DateTime.now()).minusDays(shiftstartHours - 1))
    }

    /**
     * setDaily returns the grid, so invalidate is chained; a DIRTY rest state drops the edit
     * target.
     */
    private fun refreshGrid() {
        val daily = hosAlgorithm.getDailyForDate(editDate)
        gridView
            .setDaily(daily)
            .invalidate()
        if (daily.restStateValue == RestState.DIRTY)
            editingHos = null
    }

    private fun refreshEditLogList(hosList: List<IDriverHos>) {
        editLogListAdapter.clearHos()
        editLogListAdapter.setData(hosList)
    }


    private lateinit var violationsWrapperLL: LinearLayout
    private lateinit var detailsLL: LinearLayout


    /**
     * Set by bindLogHeader and read by updateViolations, which refreshViews calls afterwards;
     * reading it before the first refreshViews throws.
     */
    private lateinit var allViolations: List<IDriverViolation>


    /**
     * A null or blank co-driver name shows the same default text used when there are no
     * violations.
     */
    private fun showCoDrivers(daily: IDriverDaily) {
        if (daily.coDriverName?.trim()?.isNotEmpty() == true) {
            coDriversTV.text = daily.coDriverName
        } else {
            coDriversTV.text = resources.getString(AppResources.StringResources.dl_violation_default)
        }
    }

    /**
     * An empty violation list shows the default text; showViolations draws the list either way.
     */
    private fun updateViolations() {
        violationTV.text = ""
        if (allViolations.isEmpty()) {
            violationTV.text = resources.getString(
                AppResources.StringResources.dl_violation_default
            )
        }
        showViolations(allViolations, violationsWrapperLL)
    }

    /**
     * A USA user sees the exceptions without the Canadian ones, and any other country the
     * exceptions without the USA ones. A count shows as a badge; no exceptions shows "None" on a
     * transparent background.
     */
    private fun updateExceptions() {
        val daily = hosAlgorithm.getDailyForDate(editDate)
        val exceptions = if (country == Country.USA) {
            HosException.withoutCanExceptions(daily.exceptions)
        } else {
            HosException.withoutUsaExceptions(daily.exceptions)
        }
        exceptionsTV.visibility = View.VISIBLE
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

    /**
     * Pending refresh messages are removed first, so repeated onResume calls keep a single
     * 60-second loop.
     */
    private fun scheduleRefresh() {
        handler.removeMessages(refreshWhat)
        handler.sendEmptyMessageDelayed(refreshWhat, REFRESH_DELAY_MS.millis)
    }

    /**
     * Removes every message and callback of this handler, which stops the loop.
     */
    private fun cancelRefresh() {
        handler.removeCallbacksAndMessages(null)
    }

    /**
     * Refreshes and re-posts itself, so the screen updates every 60 seconds until cancelRefresh.
     * Returning false lets Handler also run its own handleMessage, which does nothing for a plain
     * Handler.
     */
    override fun handleMessage(message: Message): Boolean {
        ViewLogFragment@ refreshViews()
        handler.sendEmptyMessageDelayed(refreshWhat, REFRESH_DELAY_MS.millis)
        return false
    }

    /**
     * Joda Interval is half-open, so a violation at beginTime is kept and one at endTime is
     * dropped.
     */
    fun getViolationsInRange(list: SortedSet<IDriverViolation>): List<IDriverViolation> {
        val result: MutableList<IDriverViolation> = mutableListOf()
        val interval = Interval(beginTime, endTime)
        for (driverViolation: IDriverViolation in list) {
            if (interval.contains(driverViolation.occurredAt)) {
                result.add(driverViolation)
            }
        }
        return result
    }

    /**
     * Created in onCreateView; draws violation circles into a layout for both the header and the
     * rows.
     */
    private lateinit var dlViolationCircle: ViolationCircleRenderer
    private lateinit var violationTV: TextView
    private lateinit var exceptionsTV: TextView


    /**
     * Replaces the history with the algorithm's new list and redraws. This listener is registered
     * in onResume and removed in onPause.
     */
    override fun onAlgorithmChanged(hosAlg: IHosAlgorithm) {
        hosList = hosAlg.hosList
        ViewLogFragment@ refreshViews()
    }

    private fun showViolations(listViolations: List<IDriverViolation>, layout: LinearLayout) {
        dlViolationCircle.showViolations(listViolations, layout)
    }

    /**
     * Routes a tap on an event. Non-duty records open the annotation dialog when device
     * preferences are disabled. Duty statuses open the grid editor when all events are shown.
     * Remarks open the remark dialog, and anything else opens HistoryChangeDialog.
     */
    private fun onHosItemClick(history: IDriverHos, hos: IDriverHos?) {
        if (!devicePrefsEnabled && history.eventType.isNonDutyRecordType) {
            EditAnnotationDialog.newInstance(history.localId).show(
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
            userPreferences.showAllEvents
        ) {
            editingHos = history
            selectedHos = history
            selectedEventType = history.eventType
            editLocation = history.location
            editNote = history.note
            // The physical odometer wins when non-zero: an event with odometerKm 512.0 and
            // physicalOdometerKm 515.3 is edited as 515.3.
            defaultOdometer = history.odometerKm
            if (history.physicalOdometerKm != 0.0) {
                defaultOdometer = history.physicalOdometerKm
            }
            selectedPosition = 0

            // PU/YM: the edit range ends at the next clear event if it lies before endTime
            if (history.eventType == EventType.PersonalUse ||
                history.eventType == EventType.YardMoves
            ) {
                // The range ends at the first matching clear event when it comes before endTime,
                // otherwise at endTime.
                val clearType = if (history.eventType == EventType.PersonalUse) EventType.ClearPU else EventType.ClearYM
                val hisNext = HosHistoryUtils.findFirstEventAfter(hosList, history.eventTime, false, clearType)
                val begin: DateTime
                val end: DateTime
                if (hisNext != null && hisNext.eventTime.isBefore(endTime)) {
                    begin = TimeUtils.parseIsoDateTime(history.eventTime)
                    end = TimeUtils.parseIsoDateTime(hisNext.eventTime)
                } else {
                    begin = TimeUtils.parseIsoDateTime(history.eventTime)
                    end = endTime
                }
                applyRange(true, begin, end)
            } else {
                // Determine beginTime and endTime
                val begin = TimeUtils.parseIsoDateTime(history.eventTime)
                val end = TimeUtils.parseIsoDateTime(history.endTimestamp)
                applyRange(true, begin, end)
            }

            // refreshViews runs refreshEditor for the new target. The reason spinner is rebuilt
            // after it because its contents depend on editingHos.
            refreshViews()
            updateReasonSpinner()
        } else if (history.eventType == EventType.Remark) {
            AddRemarkDialog.newInstance(editDate, history.localId).show(activity.fragmentManager, null)
        } else {
            HistoryChangeDialog.createModifyEvent(editDate, history.localId).show(
                fragmentManager,
                "HistoryChangeDialog"
            )
        }
    }

    /**
     * True for type values 1 and 3; isDrivingCategory applies the same test.
     */
    private fun isDriveType(eventType: EventType): Boolean {
        return eventType.type == 1 || eventType.type == 3
    }

    /**
     * True for an automatic drive-type event other than OnDuty while device preferences are
     * disabled; null gives false. When it is true, callers lock the handle pickers, restrict the
     * reasons and hide most status buttons.
     */
    private fun isEditableAutoEvent(history: IDriverHos?): Boolean {
        if (!devicePrefsEnabled && history != null &&
            history.recordOrigin == RecordOrigin.Auto &&
            history.eventType != EventType.OnDuty && isDriveType(history.eventType)
        ) {
            return true
        }
        return false
    }

    private var selectedEventType: EventType by Delegates.notNull()

    /**
     * Only the show-all checkbox is handled: the choice is stored and the day is redrawn. The
     * stored value also decides whether onHosItemClick opens the grid editor.
     */
    override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
        when (buttonView.id) {
            showAllEventsCB.id -> {
                userPreferences.showAllEvents = isChecked
                ViewLogFragment@ refreshViews()
            }
        }
    }

    /**
     * Filter for EventListAdapter.setData: only events with type 1 or 3 reach the list.
     */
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

    /**
     * Asks for notification permission only when notifications are off for the app.
     */
    private fun checkNotificationsEnabled() {
        if (!NotificationManagerCompat.from(activity).areNotificationsEnabled()) {
            NotificationPermissionDialog().show(fragmentManager, null)
        }
    }

    private fun updateEditPanel() {}

    override fun onHosSelected(hos: IDriverHos) {}


    /**
     * Grouped list of events. Groups are the events plus, when insertedIndex is 0 or more, one
     * summary row placed right after that index and represented by the Int itself. A group's
     * children are the inactive edits stored in childrenById under the event's localId.
     */
    private inner class ExpandableHosAdapter : BaseExpandableListAdapter() {

        private val inflater = LayoutInflater.from(appContext)
        private lateinit var hosList: List<IDriverHos>
        private lateinit var childHosList: List<IDriverHos>
        private lateinit var childrenById: LongSparseArray<List<IDriverHos>>
        private val durationFormatter: PeriodFormatter = (PeriodFormatterBuilder()).minimumPrintedDigits(1).printZeroAlways()
                .appendHours()
                .appendSeparator(":")
                .minimumPrintedDigits(2)
                .printZeroAlways()
                .appendMinutes()
                .appendSuffix("m")
                .toFormatter()
        private var insertedIndex = 0

        /**
         * Toggles one group and swaps the expand and collapse buttons to match its new state.
         */
        private inner class GroupToggleListener(private val groupPosition: Int, private val holder: LogRowHolder) : View.OnClickListener {
            override fun onClick(v: View) {
                if (expandableList.isGroupExpanded(groupPosition)) {
                    expandableList.collapseGroup(groupPosition)
                    holder.expandEditHistoryBtn.visibility = View.VISIBLE
                    holder.collapseEditHistoryBtn.visibility = GONE
                } else {
                    expandableList.expandGroup(groupPosition)
                    holder.expandEditHistoryBtn.visibility = GONE
                    holder.collapseEditHistoryBtn.visibility = View.VISIBLE
                }
            }
        }

        override fun isChildSelectable(groupPosition: Int, childPosition: Int): Boolean {
            return false
        }

        override fun hasStableIds(): Boolean {
            return false
        }

        /**
         * Binds an inactive edit into a recycled or new row; null is returned when the group has
         * no child at that position.
         */
        override fun getChildView(groupPosition: Int, childPosition: Int, isLastChild: Boolean, convertView: View?, parent: ViewGroup): View? {
            val hos = getChildHos(groupPosition, childPosition)

            var rowView = convertView

            if (hos != null) {
                val holder: LogRowHolder

                if (rowView == null) {
                    rowView = inflater.inflate(R.layout.list_row_view_log, null)
                    holder = LogRowHolder(rowView)

                    // The holder is kept in the row's tag for reuse.
                    rowView.tag = holder
                } else {
                    holder = rowView.tag as LogRowHolder
                }

                return bindInactiveEventRow(rowView, holder, groupPosition, hos)
            }
            return null
        }

        override fun getChild(groupPosition: Int, childPosition: Int): Any? {
            return getChildHos(groupPosition, childPosition)
        }

        /**
         * The group must be an event: at the summary position the group is an Int and the cast
         * throws ClassCastException. A group without children gives null.
         */
        fun getChildHos(groupPosition: Int, childPosition: Int): IDriverHos? {
            val hos = getGroup(groupPosition) as IDriverHos
            val children = childrenById[hos.localId]

            return children?.get(childPosition)
        }

        override fun getChildrenCount(groupPosition: Int): Int {
            val hos = getGroup(groupPosition) as IDriverHos
            val children = childrenById[hos.localId]

            return children?.size ?: 0
        }

        override fun getChildId(groupPosition: Int, childPosition: Int): Long {
            return childPosition.toLong()
        }

        /**
         * Example: 5 events with insertedIndex 2 give 6 groups.
         */
        override fun getGroupCount(): Int {
            return hosList.size + if (insertedIndex < 0) 0 else 1
        }

        /**
         * Ids after the summary shift by one. With insertedIndex 2, positions 0 to 2 keep ids 0 to
         * 2 and positions 3 to 5 get ids 4 to 6, so no two groups share an id.
         */
        override fun getGroupId(groupPosition: Int): Long {
            return if (insertedIndex < 0 || groupPosition <= insertedIndex) {
                groupPosition.toLong()
            } else groupPosition + 1.toLong()
        }

        /**
         * With insertedIndex 2, positions 0 to 2 are events 0 to 2, position 3 is the Int 2, and
         * positions 4 and 5 are events 3 and 4.
         */
        override fun getGroup(groupPosition: Int): Any? {
            if (insertedIndex < 0 || groupPosition <= insertedIndex) {
                return hosList[groupPosition]
            } else {
                // The summary row right after insertedIndex is represented by the index itself
                return if (groupPosition == insertedIndex + 1) {
                    insertedIndex
                } else hosList[groupPosition - 1]
            }
        }

        /**
         * A convertView without a holder tag is inflated again. Events bind as event rows, and the
         * Int binds as the summary row for that event.
         */
        override fun getGroupView(groupPosition: Int, isExpanded: Boolean, convertView: View?, parent: ViewGroup): View {
            var rowView = convertView

            val holder: LogRowHolder

            if (rowView == null || rowView.tag == null) {
                rowView = inflater.inflate(R.layout.list_row_view_log, parent, false)
                holder = LogRowHolder(rowView)

                rowView.tag = holder
            } else {
                holder = rowView.tag as LogRowHolder
            }

            val itemData = getGroup(groupPosition)
            if (itemData is IDriverHos) {
                rowView = bindEventRow(rowView, holder, groupPosition, itemData)
            } else {
                rowView = bindSummaryRow(rowView, holder, hosList[itemData as Int])
            }

            return rowView
        }

        /**
         * Restores the normal typeface and clears the strike-through flag on each text field,
         * leaving the other paint flags as they are.
         */
        private fun clearStrikethrough(holder: LogRowHolder) {
            holder.beginTimeTV.setTypeface(null, Typeface.NORMAL)
            holder.beginTimeTV.paintFlags = holder.beginTimeTV.paintFlags and Paint.STRIKE_THRU_TEXT_FLAG.inv()

            holder.durationTV.setTypeface(null, Typeface.NORMAL)
            holder.durationTV.paintFlags = holder.durationTV.paintFlags and Paint.STRIKE_THRU_TEXT_FLAG.inv()

            holder.dutyTV.setTypeface(null, Typeface.NORMAL)
            holder.dutyTV.paintFlags = holder.dutyTV.paintFlags and Paint.STRIKE_THRU_TEXT_FLAG.inv()

            holder.locationTV.setTypeface(null, Typeface.NORMAL)
            holder.locationTV.paintFlags = holder.locationTV.paintFlags and Paint.STRIKE_THRU_TEXT_FLAG.inv()

            holder.notesTV.setTypeface(null, Typeface.NORMAL)
            holder.notesTV.paintFlags = holder.notesTV.paintFlags and Paint.STRIKE_THRU_TEXT_FLAG.inv()
        }

        /**
         * Italic plus strike-through on the same five fields.
         */
        private fun applyStrikethrough(holder: LogRowHolder) {
            holder.beginTimeTV.setTypeface(null, Typeface.ITALIC)
            holder.beginTimeTV.paintFlags = holder.beginTimeTV.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG

            holder.durationTV.setTypeface(null, Typeface.ITALIC)
            holder.durationTV.paintFlags = holder.durationTV.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG

            holder.dutyTV.setTypeface(null, Typeface.ITALIC)
            holder.dutyTV.paintFlags = holder.dutyTV.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG

            holder.locationTV.setTypeface(null, Typeface.ITALIC)
            holder.locationTV.paintFlags = holder.locationTV.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG

            holder.notesTV.setTypeface(null, Typeface.ITALIC)
            holder.notesTV.paintFlags = holder.notesTV.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
        }

        /**
         * Binds an event row: times clipped to the day, duration, label with ELD markings,
         * strike-through for records that are not active, location, notes, violations within the
         * day, and the edit, delete and history buttons.
         */
        private fun bindEventRow(rowView: View, holder: LogRowHolder,
                                 position: Int, hos: IDriverHos): View {
            holder.nonCycleResetLl.setVisibility(View.VISIBLE)
            holder.cycleResetLl.setVisibility(GONE)

            val hosIndex = childHosList.indexOf(hos)
            // A row number of 0 means the event is not in childHosList, since indexOf returns -1.
            holder.rowNumTV.text = (hosIndex + 1).toString()

            var beginTime = hos.eventTime
            if (beginTime.isBefore(this@ViewLogFragment.beginTime)) {
                beginTime = this@ViewLogFragment.beginTime
            }

            var endTime = hos.endTimestamp
            if (endTime.isAfter(this@ViewLogFragment.endTime)) {
                endTime = this@ViewLogFragment.endTime
            }

            holder.beginTimeTV.text = TimeUtils.formatShortTime(beginTime, is24TimeFormat)

            // A zero duration to the end leaves the cell blank. Otherwise exempt driving time is
            // left out of the shown duration, and 1 hour 5 minutes prints as "1:05m".
            if (hos.calculateDurationToEnd().isEqual(Duration.ZERO)) {
                holder.durationTV.text = ""
            } else {
                val duration = DrivingIntervals.excludeExemptDuration(hos, Interval(beginTime, endTime))

                holder.durationTV.text = durationFormatter.print(duration.toPeriod())
            }

            val daily = hosAlgorithm.getDailyForDate(editDate)

            val active = hos.recordStatus == RecordStatus.Active
            var dutyText = DeviceUtils.getEventLabel(appContext, hos.eventType.labelKey, hos.eventType.label)

            if (dutyText == "OnDuty ND") {
                dutyText = "OnDuty"
            }

            // Under ELD, an active, driver-edited ELD record gets a blue asterisk, and a record
            // that is not active gets a "/status" suffix; Html.fromHtml renders the font tag.
            if (RegulationMode.ELD == regulationMode) {
                val edited = if (hos.regulationMode == RegulationMode.ELD && hos.driverEdit && active)
                    "<font color='#0000EE'>*</font>"
                else
                    ""
                val status = if (active) "" else "/" + hos.recordStatus.label
                dutyText = edited + dutyText + status
            }

            holder.dutyTV.text = Html.fromHtml(dutyText)

            if (hos.recordStatus == RecordStatus.Active) {
                clearStrikethrough(holder)
            } else {
                applyStrikethrough(holder)
            }

            holder.locationTV.text = hos.location
            holder.notesTV.text = hos.note

            val driverDaily = hosAlgorithm.getDriverDaily(this@ViewLogFragment.beginTime)
            val algorithm = hosAlgorithm
            val country = algorithm.country
            val shiftHours = DailyLogManager.getShiftHours(driverDaily, country)

            // Delete appears only while device preferences are enabled, checked each time the row
            // binds.
            holder.deleteEventsButton.setVisibility(if (devicePrefs.isEnabled()) View.VISIBLE else GONE)

            val calc = hos.calc

            showViolations(getViolationsInRange(calc.violations), holder.violationsWrapperLl)

            // Buttons are hidden for an event at epoch time 0 or one that ended more than
            // getShiftHours days before the day starts.
            val hideButtons = hos.eventTime.isEqual(DateTime(0L)) || hos.endTimestamp.isBefore(daily.startDateTime.minusDays(shiftHours))

            val isPendingCancelOrRejected = hos.recordStatus == RecordStatus.InactiveChangeRejected || hos.recordStatus == RecordStatus.InactiveChangeRequested

            val cannotEdit = !active && hos.recordOrigin == RecordOrigin.Auto

            // Non-duty records label the button as a note, all others as an event.
            holder.editEventButton.text = getString(if (hos.eventType.isNonDutyRecordType) R.string.dl_note else R.string.dl_event)
            holder.editEventButton.setVisibility(if (hideButtons) View.INVISIBLE else View.VISIBLE)
            // Editing is disabled on a certified day, for an inactive automatic record, and while
            // a change is requested or was rejected.
            holder.editEventButton.setEnabled(!(daily.isCertified || cannotEdit || isPendingCancelOrRejected))

            holder.nonCycleResetLl.setEnabled(!daily.isCertified)

            holder.editEventButton.setOnClickListener(object : View.OnClickListener {
                override fun onClick(p0: View?) {
                    // The event's own log date is checked as well, since a row can belong to an
                    // earlier certified day.
                    if (!ClickDebounce.isDebounced()) {
                        val localDate = hos.eventTime.toLocalDate()
                        val daily = hosAlgorithm.getDailyForDate(localDate)

                        if (daily.isCertified) {
                            val args = Bundle()
                            args.putString("message", resources.getString(R.string.uncertify_log_message_previous_day))

                            val dialog = UncertifyLogDialog.newInstance(localDate, args)
                            dialog.show(fragmentManager, "ConfirmUncertifyDialog")
                        } else if (hos.eventType == EventType.YardMoves || hos.eventType == EventType.PersonalUse) {
                            // For PU and YM, the adapter's event list is searched, from the row's
                            // group position onward, for the first active event, which is passed
                            // as nextHos.
                            var nextHos: IDriverHos? = null
                            var i = position + 1

                            val size = hosList.size

                            while (i < size) {
                                val hos = hosList[i]
                                if (hos.isStatusActive) {
                                    nextHos = hos
                                    break
                                }
                                i++
                            }

                            onHosItemClick(hos, nextHos)
                        } else {
                            onHosItemClick(hos, null)
                        }
                    }
                }
            })

            holder.deleteEventsButton.setOnClickListener(object : View.OnClickListener {
                override fun onClick(p0: View?) {
                    if (!ClickDebounce.isDebounced()) {
                        val args = Bundle()
                        // The event id goes in the dialog arguments. The answer comes back to this
                        // fragment under REQUEST_DELETE_EVENT.
                        args.putSerializable(EXTRA_EVENT_TAG, hos.localId)

                        val dialog = ConfirmDialog.newInstance(getString(R.string.delete_event), getString(R.string.delete_event_message), args)
                        dialog.setTargetFragment(this@ViewLogFragment, REQUEST_DELETE_EVENT)
                        dialog.show(activity.fragmentManager, null)
                    }
                }
            })

            // History buttons stay INVISIBLE rather than GONE when there are no inactive edits, so
            // the row keeps its layout.
            val children = childrenById[hos.localId]
            val hasChildren = children != null && !children.isEmpty()

            if (hasChildren) {
                holder.editHistoryLl.setVisibility(View.VISIBLE)
            } else {
                holder.editHistoryLl.setVisibility(View.INVISIBLE)
            }

            holder.expandEditHistoryBtn.setOnClickListener(GroupToggleListener(position, holder))
            holder.collapseEditHistoryBtn.setOnClickListener(GroupToggleListener(position, holder))

            // The highlight compares identity with selectedHos.
            rowView.setBackgroundResource(if (selectedHos === hos) R.drawable.list_view_selected else R.drawable.list_view_odd_row)

            return rowView
        }

        /**
         * Child rows always get the strike-through style. Violations come from the cached calc for
         * the history id, or an empty list when none is cached. The edit, expand and delete
         * buttons are hidden.
         */
        private fun bindInactiveEventRow(rowView: View, holder: LogRowHolder,
                                         position: Int, hos: IDriverHos): View {
            holder.nonCycleResetLl.setVisibility(View.VISIBLE)
            holder.cycleResetLl.setVisibility(GONE)

            val time = hos.eventTime

            holder.beginTimeTV.text = TimeUtils.formatShortTime(time, is24TimeFormat)

            val active = hos.recordStatus == RecordStatus.Active
            val dutyText = DeviceUtils.getEventLabel(appContext, hos.eventType.labelKey, hos.eventType.label)
            val status = if (active) "" else "/" + hos.recordStatus.label
            holder.dutyTV.text = Html.fromHtml(dutyText + status)

            if (hos.driverEdit) {
                applyStrikethrough(holder)
            } else {
                applyStrikethrough(holder)
            }

            holder.locationTV.text = hos.location
            holder.notesTV.text = hos.note

            val driverCalc: IDriverCalc? = calcDbHelper.findByHistoryId(hos.localId)

            val violations = if (driverCalc != null) ArrayList(driverCalc.violations) else emptyList<IDriverViolation>()

            showViolations(violations, holder.violationsWrapperLl)

            holder.editEventButton.visibility = View.INVISIBLE
            holder.expandEditHistoryBtn.visibility = GONE
            holder.deleteEventsButton.visibility = GONE

            return rowView
        }

        /**
         * Summary row for an event's cycle reset: used or not used in upper case, its reset time,
         * and the standard restart hours from the day's drive limits.
         */
        private fun bindSummaryRow(rowView: View, holder: LogRowHolder, hos: IDriverHos): View {
            holder.nonCycleResetLl.setVisibility(GONE)
            holder.cycleResetLl.setVisibility(View.VISIBLE)

            rowView.setBackgroundColor(ContextCompat.getColor(appContext, R.color.AliceBlue))

            holder.cycleResetStatusTV.text = (if (hos.useCycleReset) getString(R.string.used) else getString(R.string.not_used)).uppercase()
            holder.cycleResetTimestampTV.text = TimeUtils.formatShortTime(hos.calc.cycleResetTimestamp, is24TimeFormat)


            val driverDaily = hosAlgorithm.getDailyForDate(editDate)
            val driveLimits = driverDaily.getDriveLimits(country)

            val cycleResetLimit = driveLimits.getRestartLimitFor(driverDaily)
            val standardHours = cycleResetLimit.standardHours

            holder.cycleHoursTV.setText(standardHours.toString())
            holder.cycleTextTV.text = String.format(getString(R.string.dl_cycle_text), standardHours)

            return rowView
        }
    }
    private var radioButton: RadioButton? = null
    private var dateTime: DateTime? = null
    /**
     * Longitude paired with latitude for inserted events; it has the same writers.
     */
    private var longitude = 0.0
    private var headerTextView: TextView? = null
    private var statusTextView: TextView? = null
    private var summaryTextView: TextView? = null
    private var footerTextView: TextView? = null

    /**
     * Looks up every row view once; the holder travels in the row's tag so recycled rows skip
     * findViewById.
     */
    private class LogRowHolder(row: View) {
        val rowNumTV = row.findViewById(AppResources.ViewIds.listViewRowNumTV) as TextView
        val beginTimeTV = row.findViewById(AppResources.ViewIds.listViewBeginTimeTV) as TextView
        val durationTV = row.findViewById(AppResources.ViewIds.listViewDurationTV) as TextView
        val dutyTV = row.findViewById(AppResources.ViewIds.listViewDutyTV) as TextView
        val locationTV = row.findViewById(AppResources.ViewIds.listViewLocationTV) as TextView
        val notesTV = row.findViewById(AppResources.ViewIds.listViewNotesTV) as TextView
        private val violationsTV = row.findViewById(AppResources.ViewIds.listViewViolationsTV) as TextView
        val deleteEventsButton = row.findViewById(AppResources.ViewIds.deleteEventsBtn) as Button
        val editEventButton = row.findViewById(AppResources.ViewIds.editEventsBtn) as Button
        private val editCycleResetBtn = row.findViewById(AppResources.ViewIds.editCycleResetBtn) as Button
        val editHistoryLl = row.findViewById(AppResources.ViewIds.llEditHistory) as LinearLayout
        val expandEditHistoryBtn = row.findViewById(AppResources.ViewIds.expandEditHistoryBtn) as Button
        val collapseEditHistoryBtn = row.findViewById(AppResources.ViewIds.collapseEditHistoryBtn) as Button
        val violationsWrapperLl = row.findViewById(AppResources.ViewIds.llViolationsWrapper) as LinearLayout
        val nonCycleResetLl = row.findViewById(AppResources.ViewIds.listViewNonCycleResetLL) as LinearLayout
        val cycleResetLl = row.findViewById(AppResources.ViewIds.listViewCycleResetLL) as LinearLayout

        private val cycleResetRowNumTV = row.findViewById(AppResources.ViewIds.tvCycleResetRowNum) as TextView
        val cycleResetStatusTV = row.findViewById(AppResources.ViewIds.tvCycleResetStatus) as TextView
        val cycleResetTimestampTV = row.findViewById(AppResources.ViewIds.tvCycleResetTimestamp) as TextView
        val cycleHoursTV = row.findViewById(AppResources.ViewIds.tvCycleHours) as TextView
        val cycleTextTV = row.findViewById(AppResources.ViewIds.tvCycleText) as TextView
    }


    private var titleTv: TextView? = null
    private var leftRadioButton: RadioButton? = null
    private var rightRadioButton: RadioButton? = null
    private var headerView: View? = null
    private var footerView: View? = null
    private var totalHours: Double = 0.0
    private var availableHours: Double = 0.0
    private var expandableHosAdapter: ExpandableHosAdapter? = null
    private var containerTwo: LinearLayout? = null

    /**
     * Swipe list of the day's events. setData keeps the driving-category events, finds where the
     * cycle-reset summary goes and collects inactive edits, then filters out clear events and
     * PU/YM companion records. getCount and getItem insert the summary row after selectedIndex,
     * and createItemView inflates and binds a new row for each position.
     */
    inner class EventListAdapter : SwipeAdapter() {

        /**
         * Editor for the debug toggle, created on each click before it is used.
         */
        private var container: DriverHistoryEditor? = null
        /**
         * Prints 1 hour 5 minutes as "1h 05m"; minutes always take two digits.
         */
        private val durationFormatter: PeriodFormatter = PeriodFormatterBuilder().appendHours().appendSuffix("h ").printZeroAlways().minimumPrintedDigits(2).appendMinutes().appendSuffix("m").toFormatter()
        private var hosList: MutableList<IDriverHos> = ArrayList()
        private var selectedHosList: MutableList<IDriverHos> = ArrayList()
        /**
         * Position after which the cycle-reset summary row appears; -1 means there is no summary
         * row.
         */
        private var selectedIndex: Int = -1
        /**
         * Inactive edits per event localId, filled by setData under ELD.
         */
        private val hosListsByIndex: LongSparseArray<List<IDriverHos>> = LongSparseArray()

        /**
         * Binds one event row and its swipe menu; the shown range is clipped to beginTime and
         * endTime.
         */
        private fun bindRow(view: View, holder: EventRowHolder, position: Int, hos: IDriverHos, swipeLayout: SwipeLayout): View {
            val record = hos.history

            // Events with type code 6 can be switched between active and inactive from the swipe menu
            if (record.eventType.code == 6) {
                holder.debugButton.visibility = View.VISIBLE
                holder.debugButton.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View) {
                        // The toggle writes through a fresh editor and then closes the swipe menu.
                        container = DriverHistoryEditor(userSession)
                        if (hos.recordStatus === RecordStatus.Active) {
                            deactivateHos(hos)
                        } else {
                            activateHos(hos)
                        }
                        swipeLayout.close()
                    }
                })
            } else {
                holder.debugButton.visibility = View.GONE
            }

            holder.nonCycleResetLayout.visibility = View.VISIBLE
            holder.cycleResetLayout.visibility = View.GONE

            holder.violationsWrapper.visibility = View.VISIBLE
            // Init swipe as Pulling Mode.
            holder.swipeLayout.setShowMode(SwipeLayout.ShowMode.PullOut)

            // Add drag edge.
            holder.swipeLayout.addDrag(SwipeLayout.DragEdge.Right, holder.bottomWrapper)

            var shownStart = hos.eventTime
            if (shownStart.isBefore(beginTime)) {
                shownStart = beginTime
            }
            var shownEnd = hos.endTimestamp
            // PU and YM rows end at the next matching clear event when it comes before endTime,
            // otherwise at endTime, the same rule as the edit range in onHosItemClick.
            if (hos.eventType === EventType.YardMoves || hos.eventType === EventType.PersonalUse) {
                val clearType = if (hos.eventType === EventType.YardMoves) EventType.ClearYM else EventType.ClearPU
                val clearEvent = HosHistoryUtils.findFirstEventAfter(this@ViewLogFragment.hosList, hos.eventTime, false, clearType)
                if (clearEvent != null && clearEvent.eventTime.isBefore(endTime)) {
                    shownEnd = clearEvent.eventTime
                } else {
                    shownEnd = endTime
                }
            }

            if (shownEnd.isAfter(endTime)) {
                shownEnd = endTime
            }

            holder.beginTimeView.text = TimeUtils.formatTimeOfDay(shownStart)
            // PU and YM always show a duration; other events show one only when their duration to
            // the end is non-zero.
            if (hos.eventType === EventType.PersonalUse || hos.eventType === EventType.YardMoves || !hos.calculateDurationToEnd().isEqual(Duration.ZERO)) {
                val duration = DrivingIntervals.excludeExemptDuration(hos, Interval(shownStart, shownEnd))
                holder.durationView.text = durationFormatter.print(duration.toPeriod())
                holder.durationLine.visibility = View.VISIBLE
            } else {
                holder.durationView.text = ""
                holder.durationLine.visibility = View.GONE
            }

            val dailyLog = hosAlgorithm.getDailyForDate(editDate)
            val isStatusActive = hos.recordStatus === RecordStatus.Active
            var duty = DeviceUtils.getEventLabel(appContext, hos.eventType.labelKey, hos.eventType.label)
            hos.eventType.type
            duty = DeviceUtils.wrapLabel(duty)
            if (RegulationMode.ELD == regulationMode) {
                // Under ELD, a white asterisk marks an active ELD record that has a violation.
                val violationMark = if (hos.regulationMode == RegulationMode.ELD && hos.hasViolation() && isStatusActive) "<font color='#FFFFFF'>*</font>" else ""
                val status = if (isStatusActive) "" else "/" + hos.recordStatus.label
                duty = violationMark + duty + status
            }
            holder.dutyView.setTextColor(resources.getColor(R.color.white))
            holder.dutyView.paint.isFakeBoldText = false
            holder.dutyView.text = Html.fromHtml(duty)
            // With the big font setting, the duty text size is divided by FONT_SIZE_BIG.
            if (SharedPreferencesUtil.getFloat("global font size", 1f) == FONT_SIZE_BIG) {
                holder.dutyView.setTextSize(TypedValue.COMPLEX_UNIT_PX, holder.dutyView.textSize / FONT_SIZE_BIG.toFloat())
            }

            // Background by type: driving, on duty, PU/YM and their clear events, and everything
            // else.
            holder.dutyView.background = resources.getDrawable(
                    if (hos.history.eventType === EventType.Driving) {
                        R.drawable.pending_request_driving_background
                    } else if (hos.history.eventType === EventType.OnDuty) {
                        R.drawable.pending_request_on_duty_background
                    } else if (hos.history.eventType === EventType.PersonalUse
                            || hos.history.eventType === EventType.YardMoves
                            || hos.history.eventType === EventType.ClearPU
                            || hos.history.eventType === EventType.ClearYM) {
                        R.drawable.pending_request_pu_ym_background
                    } else {
                        R.drawable.pending_request_off_background
                    })

            if (hos.recordStatus === RecordStatus.Active) {
                setNormalStyle(holder)
            } else {
                setStrikeThroughStyle(holder)
            }

            holder.locationView.text = hos.location
            holder.bottomLocationView.text = "" + hos.location

            // A location measured at 150 dp or wider moves to the second location layout; no
            // location hides both location views and the title row.
            if (hos.location != null && hos.location != "") {
                val wide = isTextTooWide(holder.locationView)
                if (wide) {
                    holder.locationLayout2.visibility = View.VISIBLE
                    holder.locationView.visibility = View.GONE
                } else {
                    holder.locationView.visibility = View.VISIBLE
                    holder.locationLayout2.visibility = View.GONE
                }
                holder.titleLayout.visibility = View.VISIBLE
            } else {
                holder.locationView.visibility = View.GONE
                holder.locationLayout2.visibility = View.GONE
                holder.titleLayout.visibility = View.GONE
            }

            if (hos.note != null && hos.note != "") {
                holder.notesView.visibility = View.VISIBLE
            } else {
                // Without notes, the bottom location gets a 12 dp bottom margin instead.
                holder.notesView.visibility = View.GONE
                val params = holder.bottomLocationView.layoutParams as LinearLayout.LayoutParams
                params.setMargins(0, 0, 0, DimenUtil.dpToPx(resources, 12f).toInt())
                holder.bottomLocationView.layoutParams = params
            }

            holder.notesView.text = "" + hos.note

            val shiftHours = DailyLogManager.getShiftHours(
                    hosAlgorithm.getDriverDaily(beginTime),
                    hosAlgorithm.country
            )

            // Reads devicePrefs.isEnabled() at bind time, unlike devicePrefsEnabled, which
            // onCreate caches.
            if (devicePrefs.isEnabled()) {
                holder.deleteButton.visibility = View.VISIBLE
            } else {
                holder.deleteButton.visibility = View.GONE
            }

            val violations = hos.calc.violations
            val violationList = getViolationsInRange(violations)
            showViolations(violationList, holder.violationsWrapper)

            // Same hiding rule as the grouped list: epoch time 0, or an end more than
            // getShiftHours days before the day starts.
            val inCertifiedLog = (hos.eventTime.isEqual(DateTime(0L))
                    || hos.endTimestamp.isBefore(dailyLog.startDateTime.minusDays(shiftHours)))

            val disableForMisMatchLog = hos.recordStatus == RecordStatus.InactiveChangeRejected || hos.recordStatus == RecordStatus.InactiveChangeRequested
            val disableForAutoLog = !isStatusActive && hos.recordOrigin == RecordOrigin.Auto

            holder.editButton.text = getString(if (!hos.eventType.isNonDutyRecordType) R.string.dl_event else R.string.dl_note)

            holder.editButton.visibility = if (!inCertifiedLog) View.VISIBLE else View.INVISIBLE
            // Unlike the grouped list, a certified day does not disable the button; tapping it
            // opens the uncertify dialog instead.
            holder.editButton.isEnabled = !disableForAutoLog && !disableForMisMatchLog

            // The row container is disabled on a certified day.
            holder.nonCycleResetLayout.isEnabled = !dailyLog.isCertified

            // A certified day is handled without the debounce check. Otherwise the event's own
            // date decides between the uncertify dialog and the editor.
            holder.editButton.setOnClickListener {
                if (dailyLog.isCertified) {
                    showUncertifyDialog()
                } else {
                    if (!ClickDebounce.isDebounced()) {
                        val logDate = hos.eventTime.toLocalDate()
                        val daily = hosAlgorithm.getDailyForDate(logDate)

                        if (daily.isCertified) {
                            val args = Bundle()
                            args.putString("message", resources.getString(R.string.uncertify_log_message_previous_day))
                            val uncertifyLogDialog = UncertifyLogDialog.newInstance(logDate, args)
                            uncertifyLogDialog.show(fragmentManager, "ConfirmUncertifyDialog")
                        } else {
                            if (hos.eventType !== EventType.YardMoves
                                    && hos.eventType !== EventType.PersonalUse) {
                                onHosItemClick(hos, null)
                            } else {
                                var nextHos: IDriverHos? = null

                                // The search stops at the first Driving event; nextHos stays null
                                // when none follows.
                                for (i in position + 1 until hosList.size) {
                                    val currEvent = hosList[i]
                                    if (currEvent.eventType == EventType.Driving) {
                                        nextHos = currEvent
                                        break
                                    }
                                }

                                onHosItemClick(hos, nextHos)
                            }
                        }
                    }
                }
            }

            holder.deleteButton.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    if (!ClickDebounce.isDebounced()) {
                        val data = Bundle()
                        // The event is identified by its localId. The answer comes back to
                        // this fragment under REQUEST_DELETE_EVENT.
                        data.putSerializable(EXTRA_EVENT_TAG, hos.localId)
                        val dialog = ConfirmDialog.newInstance(
                                getString(R.string.delete_event),
                                getString(R.string.delete_event_message),
                                data
                        )
                        dialog.setTargetFragment(this@ViewLogFragment, REQUEST_DELETE_EVENT)
                        dialog.show(activity.fragmentManager, null)
                    }
                }
            })

            if (getSelectedHos() === hos) {
                view.setBackgroundResource(R.drawable.list_view_selected)
            } else {
                view.setBackgroundResource(R.drawable.list_view_odd_row)
            }
            return view
        }

        private fun setNormalStyle(holder: EventRowHolder) {
            val beginTimeView = holder.beginTimeView
            beginTimeView.setTypeface(null, Typeface.NORMAL)
            beginTimeView.paintFlags = beginTimeView.paintFlags and Paint.STRIKE_THRU_TEXT_FLAG.inv()
            val durationView = holder.durationView
            durationView.setTypeface(null, Typeface.NORMAL)
            durationView.paintFlags = durationView.paintFlags and Paint.STRIKE_THRU_TEXT_FLAG.inv()
            val dutyView = holder.dutyView
            dutyView.setTypeface(null, Typeface.NORMAL)
            dutyView.paintFlags = dutyView.paintFlags and Paint.STRIKE_THRU_TEXT_FLAG.inv()
            val locationView = holder.locationView
            locationView.setTypeface(null, Typeface.NORMAL)
            locationView.paintFlags = locationView.paintFlags and Paint.STRIKE_THRU_TEXT_FLAG.inv()
            val notesView = holder.notesView
            notesView.setTypeface(null, Typeface.NORMAL)
            notesView.paintFlags = notesView.paintFlags and Paint.STRIKE_THRU_TEXT_FLAG.inv()
        }

        /**
         * Changes the font style to italic strike through
         *
         * @param holder the row holder
         */
        private fun setStrikeThroughStyle(holder: EventRowHolder) {
            val beginTimeView = holder.beginTimeView
            beginTimeView.setTypeface(null, Typeface.ITALIC)
            beginTimeView.paintFlags = beginTimeView.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
            val durationView = holder.durationView
            durationView.setTypeface(null, Typeface.ITALIC)
            durationView.paintFlags = durationView.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
            val dutyView = holder.dutyView
            dutyView.setTypeface(null, Typeface.ITALIC)
            dutyView.paintFlags = dutyView.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
            val locationView = holder.locationView
            locationView.setTypeface(null, Typeface.ITALIC)
            locationView.paintFlags = locationView.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
            val notesView = holder.notesView
            notesView.setTypeface(null, Typeface.ITALIC)
            notesView.paintFlags = notesView.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
        }

        /**
         * Rebuilds the adapter data from the day's filtered history. Active driving-category
         * events are kept. Inactive ones with a changed, requested or rejected status are kept
         * only when HosHistoryUtils.findLatestActiveEdit finds no active edit for them. Other
         * statuses are logged and dropped.
         */
        fun setData(drawHistoryList: List<IDriverHos>) {

            val algorithm = userSession.hosAlgorithm

            this.hosList = ArrayList()
            this.selectedHosList = ArrayList()

            for (h in drawHistoryList) {

                if (h.recordStatus !== RecordStatus.Active) {
                    if (HosHistoryUtils.findLatestActiveEdit(algorithm, h) == null) {
                        selectedHosList.add(h)
                    }
                } else {
                    selectedHosList.add(h)
                }

                if (isDrivingCategory(h.eventType)) {

                    when (h.recordStatus) {

                        RecordStatus.Active ->

                            hosList.add(h)

                        RecordStatus.InactiveChanged, RecordStatus.InactiveChangeRequested, RecordStatus.InactiveChangeRejected -> {
                            if (HosHistoryUtils.findLatestActiveEdit(algorithm, h) == null) {
                                this.hosList.add(h)
                            }
                        }

                        else ->

                            Log.w(TAG, "Unknown record status")
                    }
                }
            }

            // The last event whose cycle reset falls in [beginTime, endTime) wins; null timestamps
            // are skipped.
            selectedIndex = -1
            for (i in hosList.indices) {
                val hos = hosList[i]
                val eventTime = hos.calc.cycleResetTimestamp
                if (eventTime != null) {
                    val eventInterval = Interval(beginTime, endTime)
                    if (eventInterval.contains(eventTime)) {
                        selectedIndex = i
                    }
                }
            }

            // keep the inactive edits of each ELD event, keyed by the event
            if (RegulationMode.ELD == regulationMode) {
                for (index in hosList.indices) {

                    val hos = hosList[index]

                    // AOBRD events never get an inactive-edit list.
                    if (RegulationMode.AOBRD !== hos.regulationMode) {

                        val listToKeep = HosHistoryUtils.getInactiveEdits(algorithm, hos)

                        if (!listToKeep.isEmpty()) {
                            // Keyed by localId, not by position, so the lists survive reordering
                            // and filtering of hosList.
                            hosListsByIndex.put(hos.localId, listToKeep)
                        }
                    }
                }
            }

            // Companion records are removed last, then the list is redrawn.
            filterHosList()
            notifyDataSetChanged()

        }

        /**
         * Drops ClearYM and ClearPU events, as well as OnDuty records flagged as yard moves and
         * OffDuty records flagged as personal conveyance.
         */
        private fun filterHosList() {
            val filteredHosList = ArrayList<IDriverHos>()
            for (i in hosList.indices) {
                val hos = hosList[i]
                if (hos.eventType !== EventType.ClearYM
                        && hos.eventType !== EventType.ClearPU
                        && !(hos.eventType === EventType.OnDuty && hos.isYardMoves)
                        && !(hos.eventType === EventType.OffDuty && hos.isPersonalConveyance)) {
                    filteredHosList.add(hos)
                }
            }

            hosList.clear()
            hosList.addAll(filteredHosList)
        }

        /**
         * With container still null the write is skipped, but the toast still appears.
         */
        private fun deactivateHos(hos: IDriverHos) {
            container?.deactivateHistory(hos)
            Toast.makeText(activity, getString(R.string.alert_event_made_inactive), Toast.LENGTH_SHORT).show()
        }

        private fun activateHos(hos: IDriverHos) {
            container?.activateHistory(hos)
            Toast.makeText(activity, getString(R.string.alert_event_made_active), Toast.LENGTH_SHORT).show()
        }

        override fun bindItemView(position: Int, convertView: View?) {

        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }


        private var pendingHosList = mutableListOf<IDriverHos>()

        /**
         * Empties the list at once; refreshEditLogList calls setData right after.
         */
        fun clearHos() {
            hosList.clear()
            notifyDataSetChanged()
        }

        override fun getSwipeLayoutId(position: Int): Int {
            return AppResources.ViewIds.swipe
        }

        /**
         * Every call inflates a new row, so nothing is recycled. Focus is cleared first. An event
         * binds through bindRow, and the summary Int binds through bindHosRow with the event at
         * that index.
         */
        override fun createItemView(position: Int, parent: ViewGroup?): View {
            var holder: EventRowHolder
            val view: View

            val currentFocus = activity.currentFocus
            currentFocus?.clearFocus()

            val layoutInflater = LayoutInflater.from(activity)
            view = layoutInflater.inflate(AppResources.Layout.log_listview_item_layout, null)

            val swipe = view.findViewById(getSwipeLayoutId(position)) as SwipeLayout

            // A negative position returns the bare inflated row without a holder.
            if (position < 0) {
                return view
            }

            swipe.setOnClickListener(SwipeToggleClickListener(swipe))

            holder = EventRowHolder(view)
            view.tag = holder

            val item = getItem(position)

            val result = if (item is IDriverHos) {
                bindRow(view, holder, position, item, swipe)
            }
            else {
                val hosIndex = item as Int
                bindHosRow(view, holder, hosList[hosIndex], position)
            }

            return result
        }

        /**
         * Maps list positions around the summary row. With selectedIndex 2 and five events,
         * positions 0 to 2 are events 0 to 2, position 3 is the Int 2, and positions 4 and 5 are
         * events 3 and 4. Without a summary row, positions map directly.
         */
        override fun getItem(rawPosition: Int): Any {
            val index = if (selectedIndex < 0 &&
                    rawPosition < hosList.size &&
                    rawPosition >= 0) {
                rawPosition
            } else {
                if (rawPosition <= selectedIndex && rawPosition < hosList.size) {
                    rawPosition
                } else if (rawPosition == selectedIndex + 1) {
                    return selectedIndex
                } else {
                    rawPosition - 1
                }
            }

            return hosList[index]
        }

        /**
         * One extra row while a summary exists.
         */
        override fun getCount(): Int {
            val extraRow = if (selectedIndex < 0) 0 else 1
            return hosList.size + extraRow
        }

        /**
         * Summary row: hides the event parts and all buttons, and shows the cycle-reset status,
         * its time and the standard restart hours for the day.
         */
        private fun bindHosRow(view: View, holder: EventRowHolder, hos: IDriverHos, position: Int): View {
            holder.nonCycleResetLayout.visibility = View.GONE
            holder.cycleResetLayout.visibility = View.VISIBLE
            holder.violationsWrapper.visibility = View.GONE
            holder.bottomWrapper.visibility = View.GONE
            holder.deleteButton.visibility = View.GONE
            holder.debugButton.visibility = View.GONE
            holder.editButton.visibility = View.GONE

            holder.swipeLayout.showMode = SwipeLayout.ShowMode.PullOut
            holder.swipeLayout.addDrag(SwipeLayout.DragEdge.Right, holder.bottomWrapper)

            // The status is shown upper-cased, as used or not used, depending on hos.useCycleReset.
            holder.cycleResetStatusView.text = if (hos.useCycleReset) getString(AppResources.StringResources.used).uppercase() else getString(AppResources.StringResources.not_used).uppercase()
            holder.cycleResetTimestampView.text = TimeUtils.formatShortTime(hos.calc.cycleResetTimestamp, is24TimeFormat)

            val driverDaily = hosAlgorithm.getDailyForDate(editDate)
            val hours = driverDaily.getDriveLimits(country).getRestartLimitFor(driverDaily).standardHours
            holder.cycleHoursView.text = hours.toString()
            holder.cycleTextView.text = String.format(getString(AppResources.StringResources.dl_cycle_text), hours)

            return view
        }

        /**
         * Compares the measured text width with a fixed 150 dp; the view's own width does not
         * enter the result.
         */
        private fun isTextTooWide(textView: TextView): Boolean {
            val width = textView.width -
                    textView.paddingLeft -
                    textView.paddingRight
            val paint = textView.paint
            val textWidth = paint.measureText(textView.text.toString())
            return textWidth >= DimenUtil.dpToPx(resources, 150f)
        }
        /**
         * Views of one swipe row, looked up once when the row is created.
         */
        inner class EventRowHolder(row: View) {
            internal val beginTimeView: TextView = row.findViewById(AppResources.ViewIds.listViewBeginTimeTV)
            internal val durationView: TextView = row.findViewById(AppResources.ViewIds.listViewDurationTV)
            internal val dutyView: TextView = row.findViewById(AppResources.ViewIds.listViewDutyTV)
            internal val locationView: TextView = row.findViewById(AppResources.ViewIds.listViewLocationTV)
            internal val bottomLocationView: TextView = row.findViewById(AppResources.ViewIds.listBottomLocationTV)
            internal val notesView: TextView = row.findViewById(AppResources.ViewIds.listViewNotesTV)
            internal val violationsView: TextView = row.findViewById(AppResources.ViewIds.listViewViolationsTV)
            internal val violationsWrapper: LinearLayout = row.findViewById(AppResources.ViewIds.llViolationsWrapper)
            internal val nonCycleResetLayout: LinearLayout = row.findViewById(AppResources.ViewIds.listViewNonCycleResetLL)
            internal val locationLayout2: LinearLayout = row.findViewById(AppResources.ViewIds.llLocation2)
            internal val cycleResetLayout: LinearLayout = row.findViewById(AppResources.ViewIds.listViewCycleResetLL)
            internal val cycleResetRowNumView: TextView = row.findViewById(AppResources.ViewIds.tvCycleResetRowNum)
            internal val cycleResetStatusView: TextView = row.findViewById(AppResources.ViewIds.tvCycleResetStatus)
            internal val cycleResetTimestampView: TextView = row.findViewById(AppResources.ViewIds.tvCycleResetTimestamp)
            internal val cycleHoursView: TextView = row.findViewById(AppResources.ViewIds.tvCycleHours)
            internal val cycleTextView: TextView = row.findViewById(AppResources.ViewIds.tvCycleText)
            internal val editButton: TextView = row.findViewById(AppResources.ViewIds.editbtn)
            internal val swipeLayout: SwipeLayout = row.findViewById(AppResources.ViewIds.swipe)
            internal val bottomWrapper: LinearLayout = row.findViewById(AppResources.ViewIds.bottom_wrapper)
            internal val deleteButton: TextView = row.findViewById(AppResources.ViewIds.deletebtn)
            internal val debugButton: TextView = row.findViewById(AppResources.ViewIds.debugbtn)
            internal val durationLine: View = row.findViewById(AppResources.ViewIds.line_duration)
            internal val locationLine: View = row.findViewById(AppResources.ViewIds.line_location)
            internal val titleLayout: LinearLayout = row.findViewById(AppResources.ViewIds.ll_title)
        }
    }


    /**
     * Keys, request codes and the event writers that the submit methods share.
     */
    companion object {
        private const val EXTRA_VIEW_DATE = "d"
        private const val EXTRA_DRIVER_NAME = "viewDate"
        /**
         * Bundle key carrying the localId to delete, shared by both delete buttons and
         * onActivityResult.
         */
        private const val EXTRA_EVENT_TAG = "history_to_delete"
        /**
         * REQUEST_ADD_EXCEPTION and REQUEST_DELETE_EVENT route dialog results in onActivityResult;
         * REQUEST_START_TIME selects the left handle in onTargetTimeSet.
         */
        private const val REQUEST_ADD_EXCEPTION = 1
        private const val REQUEST_DELETE_EVENT = 2
        private const val REQUEST_START_TIME = 3
        private const val MODE_4 = 4
        private const val DEFAULT_MODE = 0
        private const val TAG = "ViewLogFragment"

        private val MIN_DURATION = Duration.standardMinutes(1)
        /**
         * Period of the handler's refresh loop.
         */
        private val REFRESH_DELAY_MS = Duration.standardSeconds(60)
        /**
         * Message code of the refresh loop; scheduleRefresh removes pending messages by it.
         */
        private const val refreshWhat = 0


        private val eventTypeArg = "eventType"

        /**
         * Argument key written by newInstance and read in onCreate.
         */
        private val dateArg = "date"

        private val countryArg = "country"

        private val cycleArg = 1

        private val logArg = 2

        private val hosArg = 3

        private val eventDuration: Duration = Duration.ZERO

        private val indexArg = 4

        /**
         * Creates a new driver event from the given values and tells the user about it.
         */
        private fun createEvent(
            context: Context,
            session: IUserSession,
            vbus: VbusData,
            eventType: EventType,
            reasonCode: String,
            location: String,
            note: String,
            logTime: DateTime,
            vbusOdometerKm: Double,
            latitude: Double,
            longitude: Double
        ) {

            // The toast is shown before the event is logged.
            Toast.makeText(context, context.getString(AppResources.StringResources.alert_created_new_event), Toast.LENGTH_SHORT).show()
            // An unknown ECU odometer is sent as 0.0.
            val ecuOdometerKm = if (vbus.ecuOdometerKM != null) vbus.ecuOdometerKM else 0.0

            // The same vbusOdometerKm fills both odometer arguments; logDriverEvent writes the
            // event for the session.
            ReasonCodeEvent(
                session,
                vbus,
                true,
                eventType,
                location,
                GpsSource.EITHER_DEVICE,
                latitude,
                longitude,
                note,
                reasonCode,
                vbusOdometerKm,
                "ECU",
                vbusOdometerKm,
                ecuOdometerKm,
                logTime,
                0.0
            ).logDriverEvent()
        }

        /**
         * Rewrites an existing record. The builder starts from hos, which must be an
         * IDriverHistory or the cast throws. It sets the given fields, marks the record
         * driver-edited and sets the vbus odometer to 0.0. DriverHistoryEditor.replaceHistory
         * stores it, then a toast confirms.
         */
        private fun modifyEvent(
                        hos: IDriverHos,
                        context: Context,
                        session: IUserSession,
                        eventType: EventType,
                        reasonCode: String,
                        location: String,
                        note: String,
                        logTime: DateTime,
                        vbusOdometerKm: Double,
                        physicalOdometerKm: Double,
                        userServerId: Long,
                        username: String,
                        coDriverUserIds: List<Long>,
                        coDriverUserNames: List<String>,
                        recordStatus: RecordStatus
              )
        {

            val historyBuilder = DriverHistory.Builder(hos as IDriverHistory)
                    .setEditReasonCode(reasonCode)
                    .setEventTime(logTime)
                    .setEventType(eventType)
                    .setDriverEdited(true)
                    .setLocation(location)
                    .setNote(note)
                    .setOdometerKm(vbusOdometerKm)
                    .setVbusOdometerKm(0.0)
                    .setPhysicalOdometerKm(physicalOdometerKm)
                    .setUserServerId(userServerId)
                    .setUsername(username)
                    .setCoDriverUserIds(coDriverUserIds)
                    .setCoDriverUsernames(coDriverUserNames)
                    .setRecordStatus(recordStatus)

            val historyEditor = DriverHistoryEditor(session)
            historyEditor.replaceHistory(historyBuilder.build())
            Toast.makeText(context, context.getString(AppResources.StringResources.alert_modified_exiting_event), Toast.LENGTH_SHORT).show()

        }

        /**
         * A null date stores the empty string, which onCreate turns into today's log date; any
         * other date is stored as ISO text from LocalDate.toString.
         */
        fun newInstance(date: LocalDate?): ViewLogFragment {
            val frag = ViewLogFragment()

            val args = Bundle()
            args.putSerializable(dateArg, date?.toString() ?: "")
            frag.arguments = args
            return frag
        }

        /**
         * When the daily is short haul exempt, driving changes to on-duty, while
         * waiting at site and sleeper change to off-duty.
         *
         * @return The adjusted event type.
         */
        fun adjustEventType(
            daily: IDriverDaily,
            country: Country,
            eventType: EventType
        ): EventType {
            // Example: on a short-haul exempt day, Driving comes back as OnDuty and Sleeper as
            // OffDuty. OnDuty and OffDuty, and every type on a day that is not exempt, are
            // returned unchanged.
            var rv = eventType
            if (HosExceptionChecks.isShortHaulExempt(daily, country)) {
                if (eventType == EventType.Driving) {
                    rv = EventType.OnDuty
                } else if (eventType == EventType.WaitingAtSite || eventType == EventType.Sleeper) {
                    rv = EventType.OffDuty
                }
            }
            return rv
        }
    }
}
