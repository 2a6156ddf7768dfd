package com.solnonia.drivertraq.main

import android.app.Activity
import android.app.Dialog
import android.content.ContentResolver
import android.content.DialogInterface
import android.content.Intent
import android.database.ContentObserver
import android.media.RingtoneManager
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.support.percent.PercentRelativeLayout
import android.support.v4.app.NotificationCompat
import android.support.v4.app.NotificationManagerCompat
import android.support.v4.content.LocalBroadcastManager
import android.support.v7.widget.AppCompatTextView
import android.text.TextUtils
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import com.solnonia.drivertraq.certify.EventTypeAdapter
import com.solnonia.drivertraq.dialogs.HistoryChangeDialog
import com.solnonia.drivertraq.dialogs.EquipmentSwitchDialog
import com.solnonia.drivertraq.dialogs.UncertifyLogDialog
import com.solnonia.drivertraq.dvir.SelectDvirFormActivity
import com.solnonia.drivertraq.equipment.manage.EquipmentActivity
import com.solnonia.drivertraq.timeramine.TimeRemainActivity
import com.solnonia.hos_integration.driverlogs.DriverLogsCardActivity
import com.solnonia.hos.duration.TimeUtils
import com.solnonia.hos.util.HosExceptionChecks
import com.solnonia.model.IAsset
import com.solnonia.model.IDriverDaily
import com.solnonia.model.IDriverHistory
import com.solnonia.model.impl.AssetType
import com.solnonia.model.impl.EventType
import com.solnonia.model.impl.GpsSource
import com.solnonia.model.impl.RegulationMode
import com.solnonia.model.impl.TriSpan
import com.solnonia.vtlib.R
import com.solnonia.vtlib.analytics.EventReporter.INSTANCE as EventReporter
import com.solnonia.vtlib.dialogs.ConfirmDialog
import com.solnonia.vtlib.dialogs.ErrorDialog
import com.solnonia.vtlib.dialogs.ErrorMessageDialog
import com.solnonia.vtlib.driverevents.HazMatBreakEndEvent
import com.solnonia.vtlib.driverevents.HazMatBreakStartEvent
import com.solnonia.vtlib.driverevents.BreakTimeEvent
import com.solnonia.vtlib.driverevents.OnDutyEvent
import com.solnonia.vtlib.driverevents.ReasonCodeEvent
import com.solnonia.vtlib.events.FlagWrapper
import com.solnonia.vtlib.events.VbusDataHolder
import com.solnonia.vtlib.logging.DebugLogWriter
import com.solnonia.vtlib.model.IHosAlgorithm
import com.solnonia.vtlib.model.IHosContainerChangedListener
import com.solnonia.vtlib.model.IUserSession
import com.solnonia.vtlib.provider.VtContract
import com.solnonia.vtlib.sync.model.SyncType
import com.solnonia.vtlib.sync.syncadapter.SyncManager
import com.solnonia.vtlib.util.AppVersionUtil
import com.solnonia.vtlib.util.AssetManager
import com.solnonia.vtlib.util.BaseFragment
import com.solnonia.vtlib.util.DailyLogManager
import com.solnonia.vtlib.util.EmailSender
import com.solnonia.vtlib.util.FileUtils2 as FileUriUtil
import com.solnonia.vtlib.util.HosHistoryUtils.Companion as HosHistoryUtils
import com.solnonia.vtlib.util.MenuConfig
import com.solnonia.vtlib.util.OdometerUtil
import com.solnonia.vtlib.util.SharedPreferencesUtil
import com.solnonia.vtlib.util.SnackbarBuilder
import com.solnonia.vtlib.util.UserPermissionChecker
import com.solnonia.vtlib.util.VtActivity
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.joda.time.DateTime
import org.joda.time.Duration
import org.joda.time.LocalDate
import org.joda.time.LocalTime

/**
 * One instance serves as its own timer callback, click listener, spinner listener, history dialog
 * listener and HOS container listener, so every interaction on the dashboard comes back to the
 * methods below. The class is open so that promptEquipmentSwitch can be overridden.
 */
open class MainDashboardFragment : BaseFragment(), Handler.Callback, View.OnClickListener,
    AdapterView.OnItemSelectedListener, HistoryChangeDialog.HistoryChangeListener,
    IHosContainerChangedListener {
    /**
     * Set in onAttach from the application context and used with non-null assertions in onResume
     * and onPause, so onAttach must run before either of them.
     */
    private var resolver: ContentResolver? = null
    /**
     * The Handler() with no argument binds to the Looper of the thread that constructs the
     * fragment, and onChange runs on that thread. Each of the three URIs registered in onResume
     * has its own branch below.
     */
    private val observer = object : ContentObserver(Handler()) {
        override fun onChange(selfChange: Boolean, uri: Uri?) {
            // A user table change recomputes enableEldFeatures and redraws. A logged-in-user
            // change only reloads userSessions and returns without a redraw. An account property
            // change reloads the button configuration for the current orientation and redraws. Any
            // other URI, null included, is ignored.
            if (uri == VtContract.User2.CONTENT_URI) {
                enableEldFeatures = userUtils!!.isDriverPreference(userPreferences)
            } else if (uri == VtContract.LoggedInUser.CONTENT_URI) {
                userSessions = ArrayList(appState.loggedInSessions)
                return
            } else if (uri == VtContract.AccountProperty2.CONTENT_URI) {
                hosConfiguredButtons = acctPropUtils.getButtonConfiguration(appContext.resources.configuration.orientation)
            } else {
                return
            }

            updateDashboard()
        }

        // The single-argument callback forwards a null URI, which falls into the final else above
        // and does nothing.
        override fun onChange(selfChange: Boolean) {
            onChange(selfChange, null)
        }
    }
    private var driverNameTV: TextView? = null
    private var trailerIdTV: TextView? = null
    private var vehicleIdTV: TextView? = null
    private var endBreakBtn: TextView? = null
    private var startBreakBtn: TextView? = null
    private var timeRemainingTV: TextView? = null
    private var historySpinner: Spinner? = null
    private var historyAdapter: EventTypeAdapter? = null
    private var hosLogsBtn: DrawableCenterButtonView? = null
    private var hosDvirBtn: DrawableCenterButtonView? = null
    private var hosShiftBtn: DrawableCenterButtonView? = null
    private var tvOff: TextView? = null
    private var tvSleep: TextView? = null
    private var tvDvir: TextView? = null
    private var tvOd: TextView? = null
    private var tvStatus: TextView? = null
    private var alertUncertifyLog: AppCompatTextView? = null
    private var vehicleTrailerBtn: LinearLayout? = null

    private var ivUp: ImageView? = null
    private var llStatus: LinearLayout? = null
    private var llClock: LinearLayout? = null
    private var ivDown: ImageView? = null
    private var percentRelativelayout: PercentRelativeLayout? = null
    /**
     * The odometer fields are written only by the automatic co-driver OnDuty event in
     * updateDashboard. A null reading leaves the earlier value in place, which starts at 0.0, and
     * that value is then used in the logged event.
     */
    private var odometerKm: Double = 0.0
    private var physicalOdometerKm: Double = 0.0
    private var vbusOdometerKm: Double = 0.0
    private var odometerKmFromLocal: Double = 0.0
    private var odometerKmFromEld: Double = 0.0
    /**
     * Gates most of the screen. When false, onClick rejects every click with an error dialog, the
     * equipment views are disabled and vehicle and trailers show "N/A". It is recomputed in
     * onCreateView and by the content observer.
     */
    private var enableEldFeatures: Boolean = false
    private var switchEquipmentDialog: EquipmentSwitchDialog? = null
    private var trailerSpinnerItems: ArrayList<IAsset>? = null
    private var vehicleSpinnerItems: ArrayList<IAsset>? = null
    private var userUtils: UserPermissionChecker? = null
    private var syncHelper: SyncManager? = null
    /**
     * These tags let fragment lookups find a dialog that is already showing. selectStatus and
     * updateWaitingAtSiteEntry read the first two, and promptEquipmentSwitch reads the third.
     */
    private val HISTORY_CHANGE_DIALOG_TAG = "HistoryChangeDialog"
    private val CONFIRM_UNCERTIFY_DIALOG_TAG = "ConfirmUncertifyDialog"
    private val SELECT_VEHICLE_TAG = "selectVehicleTag"
    /**
     * Spinner entries in order OffDuty, Sleeper, Driving (online sessions only) and OnDuty, filled
     * once in onCreate. updateWaitingAtSiteEntry may add or remove WaitingAtSite through the
     * adapter.
     */
    private val eventTypeValues = ArrayList<EventType>()
    /**
     * The spinner position last set in code or last handled. onItemSelected ignores a callback for
     * this same position, so a setSelection made in code does not open a status dialog. The
     * starting value of -1 matches no position.
     */
    private var hackForSpinnerPos = -1
    private var clock: DashboardClockView? = null
    private var driverDailyUtil: DailyLogManager? = null
    private var equipmentUtil: AssetManager? = null
    /**
     * Set to true the first time the automatic co-driver OnDuty event is logged and never set back
     * in this class, so that event is logged at most once per fragment instance.
     */
    private var singletonLock: Boolean = false
    private var userSessions: List<IUserSession> = ArrayList()
    private var hosConfiguredButtons: MenuConfig? = null
    private var send_email: TextView? = null
    private var hasShowed: Boolean = false

    /**
     * Delivers the timer messages below to handleMessage on the Looper of the thread that
     * constructs the fragment.
     */
    private val timerHandler = Handler(this)
    private val TAG = javaClass.getSimpleName()
    /**
     * The break timer ticks every second, and the dashboard refresh runs every 60 seconds.
     */
    private val breakRefreshInterval = Duration.standardSeconds(1)
    private val refreshDelay = Duration.standardSeconds(60)
    /**
     * The two message ids are 1 and 0, so removeMessages and hasMessages can tell the refresh
     * timer from the break timer.
     */
    private val TIMER_UPDATE_MESSAGE_ID = 1
    /**
     * Request codes passed with setTargetFragment so that dialog results come back to
     * onActivityResult. REQUEST_CODE_ADD_EXCEPTION keeps its default of 0 and is the first code
     * compared there.
     */
    private val REQUEST_CODE_ADD_REMARKS = 1
    private val REQUEST_CODE_CONFIRM_SEND_LOGS = 2
    private val REQUEST_CODE_CREATE_HISTORY = 3
    private val REQUEST_CODE_END_BREAK = 4
    private val REQUEST_CODE_MANAGE_TRUCK = 5
    private val REQUEST_CODE_SHIPPING_DOCS = 6
    private val REQUEST_CODE_START_BREAK = 7
    private var REQUEST_CODE_ADD_EXCEPTION: Int = 0
    private var BREAK_TIMER_UPDATE_MESSAGE_ID: Int = 0
    /**
     * Names handed to the equipment switch dialog. updateDashboard rebuilds both lists on each
     * refresh; vehiclesValues then holds one entry with the full, untruncated power unit name.
     */
    private var vehiclesValues = ArrayList<String>()
    private var trailersValues = ArrayList<String>()
    /**
     * Recomputed on each refresh. It is true when ELD features are off or the power unit name is
     * blank, and it makes the equipment switch dialog non-cancelable.
     */
    private var canotDismissDialog = false
    private var totalEquipmentCount: Int = 0
    private var sb: String = ""
    private var vehicle: String = ""
    private var trailer: String = ""
    /**
     * Returns true only for BACK, which marks that key as consumed for any dialog this listener is
     * attached to.
     */
    private val OnKeyEvent = DialogInterface.OnKeyListener { _, keyCode, _ -> keyCode == KeyEvent.KEYCODE_BACK }

    /**
     * retainInstance keeps this instance across configuration changes, so fields such as
     * singletonLock and hackForSpinnerPos survive a rotation, and onCreate and onDestroy run only
     * once for the instance.
     */
    override fun onAttach(activity: Activity?) {
        super.onAttach(activity)
        this.retainInstance = true
        AppVersionUtil.checkVersion()
        resolver = this.appContext.contentResolver
    }

    /**
     * Because the instance is retained, this runs once, so eventTypeValues is not filled twice and
     * the EventBus registration here is matched by the single call in onDestroy.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        eventTypeValues.add(EventType.OffDuty)
        eventTypeValues.add(EventType.Sleeper)

        // Offline sessions get no Driving entry in the spinner, which matches tvDvir being hidden
        // in onCreateView.
        if (userSession.isOnline) {
            eventTypeValues.add(EventType.Driving)
        }

        eventTypeValues.add(EventType.OnDuty)
        driverDailyUtil = applicationComponent.driverDailyUtil
        equipmentUtil = applicationComponent.equipmentUtil
        userUtils = applicationComponent.userUtil
        syncHelper = applicationComponent.syncHelper
        // The asset count is taken once at creation for the session's set ids and is not refreshed
        // later.
        totalEquipmentCount = equipmentUtil!!.countAssets(userSession.setIds)
        EventBus.getDefault().register(this)
    }

    /**
     * Replaces vehiclesValues with the single vehicle text now on screen, which may be the
     * shortened form ending in "...", and stores it under "vehiclesValues". vehicleIdTV must
     * already be bound.
     */
    override fun onSaveInstanceState(outState: Bundle?) {
        vehiclesValues.clear()
        vehiclesValues.add(vehicleIdTV!!.text.toString())

        outState?.putStringArrayList("vehiclesValues", vehiclesValues)
    }

    /**
     * Needs userUtils from onCreate. It binds the views, loads the button configuration for the
     * current orientation, sets up the spinner and wires this fragment as the click listener.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val indashView = inflater.inflate(R.layout.main_dash_board_layout, container, false)

        enableEldFeatures = userUtils!!.isDriverPreference(userPreferences)
        hosConfiguredButtons = acctPropUtils.getButtonConfiguration(appContext.resources.configuration.orientation)

        driverNameTV = indashView.findViewById(R.id.driverNameTV) as TextView?
        vehicleIdTV = indashView.findViewById(R.id.truckIdTV) as TextView?
        timeRemainingTV = indashView.findViewById(R.id.timeRemainingTV) as TextView?
        trailerIdTV = indashView.findViewById(R.id.trailerIdTV) as TextView?
        endBreakBtn = indashView.findViewById(R.id.endBreakBtn) as TextView?
        startBreakBtn = indashView.findViewById(R.id.startBreakBtn) as TextView?
        historySpinner = indashView.findViewById(R.id.dutyHistorySp) as Spinner?

        percentRelativelayout = indashView.findViewById(R.id.percent_rl) as PercentRelativeLayout?
        hosLogsBtn = indashView.findViewById(R.id.hos_logs_button) as DrawableCenterButtonView?
        hosShiftBtn = indashView.findViewById(R.id.hos_shift_button) as DrawableCenterButtonView?
        hosDvirBtn = indashView.findViewById(R.id.hos_dvir_button) as DrawableCenterButtonView?


        tvOff = indashView.findViewById(R.id.tv_off) as TextView?
        tvSleep = indashView.findViewById(R.id.tv_sleep) as TextView?
        tvDvir = indashView.findViewById(R.id.tv_dvir) as TextView?
        tvOd = indashView.findViewById(R.id.tv_od) as TextView?
        ivUp = indashView.findViewById(R.id.iv_up) as ImageView?

        llStatus = indashView.findViewById(R.id.ll_status) as LinearLayout?
        llClock = indashView.findViewById(R.id.ll_clock) as LinearLayout?

        ivDown = indashView.findViewById(R.id.iv_down) as ImageView?
        tvStatus = indashView.findViewById(R.id.tv_status) as TextView?

        clock = indashView.findViewById(R.id.clock) as DashboardClockView?


        vehicleTrailerBtn = indashView.findViewById(R.id.vehicleTrailerBtn) as LinearLayout

        alertUncertifyLog = indashView.findViewById(R.id.alertUncertifyLog) as AppCompatTextView?

        send_email = indashView.findViewById(R.id.send_email) as TextView?


        userSessions = ArrayList(appState.loggedInSessions)

        // The spinner's item listener is not attached here; updateWaitingAtSiteEntry attaches it
        // after making its own selection.
        setupHistorySpinner()

        endBreakBtn!!.setOnClickListener(this)
        startBreakBtn!!.setOnClickListener(this)
        hosLogsBtn!!.setOnClickListener(this)
        hosShiftBtn!!.setOnClickListener(this)
        hosDvirBtn!!.setOnClickListener(this)
        tvOff!!.setOnClickListener(this)
        tvDvir!!.setOnClickListener(this)
        tvSleep!!.setOnClickListener(this)
        tvOd!!.setOnClickListener(this)

        ivUp!!.setOnClickListener(this)
        ivDown!!.setOnClickListener(this)
        llStatus!!.setOnClickListener(this)
        llClock!!.setOnClickListener(this)
        tvStatus!!.setOnClickListener(this)
        vehicleTrailerBtn!!.setOnClickListener(this)

        trailerSpinnerItems = ArrayList()
        vehicleSpinnerItems = ArrayList()

        // Without ELD features the equipment views and the down arrow are disabled. Other views
        // still deliver clicks, which onClick then rejects.
        if (!enableEldFeatures) {
            ivDown!!.setEnabled(false)
            trailerIdTV!!.setEnabled(false)
            vehicleIdTV!!.setEnabled(false)
        }

        // tvDvir is the Driving status button (see onClick), so offline sessions cannot pick
        // Driving from the buttons either.
        if (!userSession.isOnline) {
            tvDvir!!.setVisibility(View.GONE)
        }

        // The smaller time-remaining text is applied only when the stored global font size equals
        // FONT_SIZE_BIG; the default read here is 1.0f.
        val fontSize = SharedPreferencesUtil.getFloat("global font size", 1.0f)
        if (fontSize == VtActivity.FONT_SIZE_BIG) adjustTimeRemainingTextSize()

        return indashView

    }

    /**
     * Divides the current pixel size by the system font scale and sets it back in raw pixels, so
     * no further scaling is applied. For example, 48 px at a font scale of 1.5 becomes 32 px.
     */
    private fun adjustTimeRemainingTextSize() {
        val textSize = timeRemainingTV!!.getTextSize()
        val configuration = this.resources.configuration
        val scaleFont = textSize / configuration.fontScale
        timeRemainingTV!!.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleFont)
    }

    /**
     * Undoes the EventBus registration from onCreate; with a retained instance this runs only when
     * the fragment is finally destroyed.
     */
    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    /**
     * Picks the branch by request code. Branches that set stringId fall through to the toast at
     * the end; the others return on their own. Unknown codes go to the superclass. The daily for
     * now is read first because the break and shipping document branches use it.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        var stringId: Int
        val d = hosAlgorithm.getDriverDaily(DateTime.now())
        if (requestCode == REQUEST_CODE_ADD_EXCEPTION) {
            if (resultCode == Activity.RESULT_OK) {
                stringId = R.string.alert_exception_saved
            } else {
                return
            }
        } else if (requestCode == REQUEST_CODE_ADD_REMARKS) {
            if (resultCode == Activity.RESULT_OK) {
                stringId = R.string.alert_remark_added
            } else {
                return
            }
        } else if (requestCode == REQUEST_CODE_CONFIRM_SEND_LOGS) {
            if (resultCode == Activity.RESULT_OK) {
                // The uncertified dailies from today back through the shift window are emailed
                // with the user preferences. No toast is shown either way.
                val logs = uncertifiedDailyLogs

                driverDailyUtil!!.emailLogs(this.userPreferences, logs)

            }
            return
        } else if (requestCode == REQUEST_CODE_END_BREAK) {
            if (resultCode == Activity.RESULT_OK) {
                // A HazMat attendance break is closed with its own end event. Any other break ends
                // through setDutyStatus(OnDuty), which opens the uncertify or history change
                // dialog instead of logging at once. No toast follows.
                if (HosExceptionChecks.hasHazMatAttendanceBreak(d)) {
                    val vbusData = EventBus.getDefault().getStickyEvent(VbusDataHolder::class.java).vbusData
                    HazMatBreakEndEvent(userSession, vbusData, DateTime.now()).logDriverEvent()
                } else {
                    setDutyStatus(EventType.OnDuty)
                }
            }
            return
        } else if (requestCode == REQUEST_CODE_MANAGE_TRUCK) {
            // Only a result code of -3 from the equipment switch dialog opens EquipmentActivity;
            // every other result is ignored.
            if (resultCode == -3) {
                val intent = Intent(activity, EquipmentActivity::class.java)
                startActivity(intent)

            }
            return
        } else if (requestCode == REQUEST_CODE_SHIPPING_DOCS) {
            if (resultCode == Activity.RESULT_OK) {
                // The intent extras must be present. The values go to preferences and to today's
                // daily, the daily is saved and synced, a preference sync is requested, and the
                // updated daily is copied to each linked session.
                val manifestNumber = intent!!.getStringExtra("manifestNumber")
                val shipperCommodity = intent.getStringExtra("shipperCommodity")

                userPreferences.setShipmentDocsManifest(manifestNumber)
                userPreferences.setShippingDocsShipperCommodity(shipperCommodity)

                d.shippingDocsManifestNo = manifestNumber
                d.shippingDocsShipperCommodity = shipperCommodity

                driverDailyUtil!!.saveDailyAndSync(userSession, d)

                syncHelper!!.requestUserPreferenceSync(SyncType.INCREMENTAL_SYNC, userSession)

                for (session in userSession.linkedSessions) {
                    driverDailyUtil!!.copyDailyToSession(userSession, session, d)
                }

                stringId = R.string.alert_shipping_docs_saved
            } else {
                return
            }
        } else if (requestCode == REQUEST_CODE_START_BREAK) {
            if (resultCode == Activity.RESULT_OK) {

                // The same sticky bus data is needed as in updateDashboard.
                val vbusData = EventBus.getDefault().getStickyEvent(VbusDataHolder::class.java).vbusData

                // For a HazMat attendance break an OnDuty event is logged first, but only when the
                // last duty is not already OnDuty; then the HazMat break start is logged. Any
                // other break logs a plain break time event.
                if (HosExceptionChecks.hasHazMatAttendanceBreak(d)) {
                    val previousHos = hosAlgorithm.lastHosDuty
                    if (previousHos.eventType !== EventType.OnDuty) {
                        OnDutyEvent(userSession, vbusData, "Switch Driver to OnDuty ND", DateTime.now()).logDriverEvent()
                    }
                    HazMatBreakStartEvent(userSession, vbusData, DateTime.now()).logDriverEvent()
                } else {
                    BreakTimeEvent(userSession, vbusData, DateTime.now()).logDriverEvent()
                }

                stringId = R.string.alert_break_time_started
            } else {
                return
            }
        } else {
            super.onActivityResult(requestCode, resultCode, intent)
            return
        }

        Toast.makeText(this@MainDashboardFragment.activity, getString(stringId), Toast.LENGTH_LONG).show()
    }

    /**
     * The adapter gets today's daily by log date, which may differ from the calendar date,
     * together with the shared event type list. It is centered with separate row and drop-down
     * layouts.
     */
    private fun setupHistorySpinner() {
        val currentDate = hosAlgorithm.getLogDate(DateTime.now())
        val d = hosAlgorithm.getDailyForDate(currentDate)

        historyAdapter = EventTypeAdapter(activity,
                R.layout.driver_history_spinner_squares_row,
                R.id.driverStatus,
                eventTypeValues, d)
        historyAdapter!!.setDropDownViewResource(R.layout.driver_history_spinner_dropdown_row)
        historySpinner!!.adapter = historyAdapter
        historySpinner!!.gravity = Gravity.CENTER
    }

    override fun onNothingSelected(parent: AdapterView<*>?) {
        TODO("not implemented")
    }

    /**
     * A repeat of hackForSpinnerPos is ignored unless personal conveyance or yard moves is active.
     * Those modes display as OffDuty or OnDuty, so picking the same shown row can still be a real
     * change. selectStatus is called with isNewEvent true, which can only open the uncertify
     * dialog.
     */
    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        val eventType = historyAdapter!!.getEventType(position)
        val dh = hosAlgorithm.driverHos

        if (hackForSpinnerPos == position && !dh.isPersonalConveyance && !dh.isYardMoves) {
            return
        }
        Log.d("dashboard", "onItemSelected")
        selectStatus(eventType, true)
        hackForSpinnerPos = position
    }

    /**
     * When change is cancelled from dialog, revert the spinner to the current status
     */
    override fun onChangeCancelled() {
        val previousHos = hosAlgorithm.lastHosDuty
        val eventType = resolveDisplayedEventType(previousHos.eventType)

        // The position is stored before setSelection, so the spinner callback that follows is
        // ignored by onItemSelected. The false argument turns off the selection animation.
        hackForSpinnerPos = historyAdapter!!.getPosition(eventType)
        historySpinner!!.setSelection(hackForSpinnerPos, false)
    }

    /**
     * Moves the spinner to the type chosen in the dialog and records it first, so onItemSelected
     * does not treat it as a new selection.
     */
    override fun onEventTypeSelected(eventType: EventType) {
        hackForSpinnerPos = historyAdapter!!.getPosition(eventType)
        historySpinner!!.setSelection(hackForSpinnerPos, false)
    }

    /**
     * Each message posts its next copy before doing its work, so both timers keep running until
     * stopTimers or cancelBreakTimer removes them. Returning false lets the Handler's own
     * handleMessage run too.
     */
    override fun handleMessage(msg: Message): Boolean {
        val msgId = msg.what
        if (msgId == TIMER_UPDATE_MESSAGE_ID) {
            timerHandler.sendEmptyMessageDelayed(TIMER_UPDATE_MESSAGE_ID, refreshDelay.millis)
            updateDashboard()
        } else if (msgId == BREAK_TIMER_UPDATE_MESSAGE_ID) {
            timerHandler.sendEmptyMessageDelayed(BREAK_TIMER_UPDATE_MESSAGE_ID, breakRefreshInterval.millis)
            onBreakTimerTick()
        }

        return false
    }

    override fun onClick(v: View) {
        // Every click, including the debug email view, is rejected with an error dialog while ELD
        // features are off.
        if (!enableEldFeatures) {
            val dialog = ErrorMessageDialog.newInstance("")
            dialog.show(fragmentManager, "accountUnableDialog")
            return
        }
        val id = v.id
        if (id == R.id.hos_dvir_button) {
            EventReporter.reportDvirClicked()
            openDvirForm()
        } else if (id == R.id.hos_shift_button) {
            EventReporter.reportShiftClicked()
            openTimeRemainActivity()
        } else if (id == R.id.hos_logs_button) {
            EventReporter.reportLogsClicked()
            val intent = Intent(activity, DriverLogsCardActivity::class.java)
            startActivity(intent)
        } else if (id == R.id.tv_off) {
            changeDutyStatus(EventType.OffDuty)
            tvOff!!.setBackgroundResource(R.drawable.dash_board_status_background)
            tvSleep!!.background = null
            tvDvir!!.background = null
            tvOd!!.background = null
            tvOff!!.setTextColor(resources.getColor(R.color.common_33_ffffff))
            tvSleep!!.setTextColor(resources.getColor(R.color.common_color_ffffff))
            tvDvir!!.setTextColor(resources.getColor(R.color.common_color_ffffff))
            tvOd!!.setTextColor(resources.getColor(R.color.common_color_ffffff))
        } else if (id == R.id.tv_sleep) {
            changeDutyStatus(EventType.Sleeper)
            tvOff!!.background = null
            tvSleep!!.setBackgroundResource(R.drawable.dash_board_status_background)
            tvDvir!!.background = null
            tvOd!!.background = null
            tvOff!!.setTextColor(resources.getColor(R.color.common_color_ffffff))
            tvSleep!!.setTextColor(resources.getColor(R.color.common_33_ffffff))
            tvDvir!!.setTextColor(resources.getColor(R.color.common_color_ffffff))
            tvOd!!.setTextColor(resources.getColor(R.color.common_color_ffffff))
        } else if (id == R.id.tv_dvir) {
            changeDutyStatus(EventType.Driving)
            tvOff!!.background = null
            tvSleep!!.background = null
            tvDvir!!.setBackgroundResource(R.drawable.dash_board_status_background)
            tvOd!!.background = null
            tvOff!!.setTextColor(resources.getColor(R.color.common_color_ffffff))
            tvSleep!!.setTextColor(resources.getColor(R.color.common_color_ffffff))
            tvDvir!!.setTextColor(resources.getColor(R.color.common_33_ffffff))
            tvOd!!.setTextColor(resources.getColor(R.color.common_color_ffffff))
        } else if (id == R.id.tv_od) {
            changeDutyStatus(EventType.OnDuty)
            tvOff!!.background = null
            tvSleep!!.background = null
            tvDvir!!.background = null
            tvOd!!.setBackgroundResource(R.drawable.dash_board_status_background)
            tvOff!!.setTextColor(resources.getColor(R.color.common_color_ffffff))
            tvSleep!!.setTextColor(resources.getColor(R.color.common_color_ffffff))
            tvDvir!!.setTextColor(resources.getColor(R.color.common_color_ffffff))
            tvOd!!.setTextColor(resources.getColor(R.color.common_33_ffffff))
        } else if (id == R.id.tv_status) {
            EventReporter.reportStatusClicked()
            val previousHos = hosAlgorithm.lastHosDuty
            val eventType = previousHos.eventType
            changeDutyStatus(eventType)
        } else if (id == R.id.iv_up) {
            EventReporter.reportStatusClicked()
            val previousHos = hosAlgorithm.lastHosDuty
            val eventType = previousHos.eventType
            changeDutyStatus(eventType)
        } else if (id == R.id.send_email) {
            val files = ArrayList<Uri>()

            val emailSender = applicationComponent.emailSender

            val mainFile = DebugLogWriter.getPrefixedLogFile("IOSIx_")

            if (mainFile != null) {
                val vbusFile = DebugLogWriter.getPrefixedLogFile("Vbus_data_")
                if (vbusFile != null) {
                    val fileZip_json = DebugLogWriter.zipLogFolder()
                    files.add(FileUriUtil.getFileUri(appContext, mainFile))
                    files.add(FileUriUtil.getFileUri(appContext, vbusFile))
                    if (fileZip_json != null) {
                        files.add(FileUriUtil.getFileUri(appContext, fileZip_json))
                    }
                    val emails = arrayOf("developer1@mail.example", "developer2@mail.example", "developer3@mail.example")

                    emailSender.sendEmail(emails, null, "Debug Log", "Debug Log", EmailSender.plainTextMimeType, files)
                }
            }

        } else if (id == R.id.iv_down) {

            val previousHos = hosAlgorithm.lastHosDuty
            val eventType = previousHos.eventType
            changeDutyStatus(eventType)
        } else if (id == R.id.endBreakBtn) {

            // When break time is still left, for example 10 minutes, a "break not complete" line
            // is put before the confirmation text. The target fragment sends the answer to
            // onActivityResult with REQUEST_CODE_END_BREAK.
            val span = hosAlgorithm.calcBreakTime(DateTime.now())
            var msg = getString(R.string.confirm_end_break_message)
            if (span.left.isLongerThan(Duration.ZERO)) {
                msg = getString(R.string.break_not_complete) + "\n" + msg
            }

            val dialog = ConfirmDialog.newInstance(
                    getString(R.string.end_break),
                    msg,
                    getString(R.string.yes), getString(R.string.no), null
            )

            dialog.setTargetFragment(this, REQUEST_CODE_END_BREAK)
            dialog.show(fragmentManager, TAG)
        } else if (id == R.id.startBreakBtn) {
            // A confirmed start arrives in onActivityResult with REQUEST_CODE_START_BREAK, where
            // the break events are logged.
            EventReporter.reportStartBreakClicked()
            val dialog = ConfirmDialog.newInstance(
                    getString(R.string.confirm_start_break_title),
                    getString(R.string.confirm_start_break_message),
                    getString(R.string.yes), getString(R.string.no), null
            )

            dialog.setTargetFragment(this, REQUEST_CODE_START_BREAK)
            dialog.show(fragmentManager, TAG)
        } else if (id == R.id.vehicleTrailerBtn) {
            if (enableEldFeatures) {
                // Equipment cannot be switched while the last duty record is Driving.
                if (isDriving()) {

                    val dialog = ErrorDialog.newInstance(getString(R.string.switch_equipment_on_driving))
                    dialog.show(fragmentManager, null)
                    return
                }
                // Trailer names come from today's daily and the vehicle name from the primary
                // asset, if there is one, before the dialog opens.
                val d = hosAlgorithm.getDriverDaily(DateTime.now())
                val asset = equipmentUtil!!.getPrimaryAsset(userSession)
                trailersValues.clear()
                vehiclesValues.clear()
                if (enableEldFeatures) {
                    if (!d.attachedTrailerNames.isEmpty()) trailersValues.addAll(d.attachedTrailerNames)
                }
                if (asset != null) {
                    vehiclesValues.add(asset.name)
                }
                showEquipmentDialog(trailersValues)
            }
        }
    }

    /**
     * Lets other components open the equipment dialog by posting SwitchEquipmentEvent. It is
     * delivered on the main thread and uses trailersValues as last built, without rebuilding it.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun showSwitchEquipmentDialog(event: SwitchEquipmentEvent) {
        showEquipmentDialog(trailersValues)
    }

    /**
     * Marker classes with no data. Posting an instance on the default EventBus calls the matching
     * subscriber of a registered dashboard.
     */
    class SwitchEquipmentEvent

    class UncertifiedLogsEvent

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun refreshUncertifiedLogsEvent(event: UncertifiedLogsEvent) {
        updateUncertifiedLogsAlert()
    }

    /**
     * Keys on the enum name. It highlights one of the four buttons and sets hackForSpinnerPos to a
     * fixed position: OffDuty 0, Sleeper 1, Driving 2, OnDuty 3. Any other name, WaitingAtSite
     * included, leaves everything as it is.
     */
    private fun updateStatusButtons(eventType: String) {
        when (eventType) {
            "OffDuty" -> {
                tvOff!!.setBackgroundResource(R.drawable.dash_board_status_background)
                tvSleep!!.background = null
                tvDvir!!.background = null
                tvOd!!.background = null
                tvOff!!.setTextColor(resources.getColor(R.color.common_33_ffffff))
                tvSleep!!.setTextColor(resources.getColor(R.color.common_color_ffffff))
                tvDvir!!.setTextColor(resources.getColor(R.color.common_color_ffffff))
                tvOd!!.setTextColor(resources.getColor(R.color.common_color_ffffff))
                hackForSpinnerPos = 0
            }
            "Sleeper" -> {
                tvOff!!.background = null
                tvSleep!!.setBackgroundResource(R.drawable.dash_board_status_background)
                tvDvir!!.background = null
                tvOd!!.background = null
                tvOff!!.setTextColor(resources.getColor(R.color.common_color_ffffff))
                tvSleep!!.setTextColor(resources.getColor(R.color.common_33_ffffff))
                tvDvir!!.setTextColor(resources.getColor(R.color.common_color_ffffff))
                tvOd!!.setTextColor(resources.getColor(R.color.common_color_ffffff))
                hackForSpinnerPos = 1
            }
            "Driving" -> {
                tvOff!!.background = null
                tvSleep!!.background = null
                tvDvir!!.setBackgroundResource(R.drawable.dash_board_status_background)
                tvOd!!.background = null
                tvOff!!.setTextColor(resources.getColor(R.color.common_color_ffffff))
                tvSleep!!.setTextColor(resources.getColor(R.color.common_color_ffffff))
                tvDvir!!.setTextColor(resources.getColor(R.color.common_33_ffffff))
                tvOd!!.setTextColor(resources.getColor(R.color.common_color_ffffff))
                hackForSpinnerPos = 2
            }
            "OnDuty" -> {
                tvOff!!.background = null
                tvSleep!!.background = null
                tvDvir!!.background = null
                tvOd!!.setBackgroundResource(R.drawable.dash_board_status_background)
                tvOff!!.setTextColor(resources.getColor(R.color.common_color_ffffff))
                tvSleep!!.setTextColor(resources.getColor(R.color.common_color_ffffff))
                tvDvir!!.setTextColor(resources.getColor(R.color.common_color_ffffff))
                tvOd!!.setTextColor(resources.getColor(R.color.common_33_ffffff))
                hackForSpinnerPos = 3
            }
        }
    }

    /**
     * Hands the type to setDutyStatus, so a button tap ends in selectStatus with isNewEvent false,
     * which can open the history change dialog.
     */
    private fun changeDutyStatus(eventType: EventType) {
        val dh = hosAlgorithm.driverHos

        val es = eventType.code

        setDutyStatus(eventType)
    }

    /**
     * A certified daily for now leads to the uncertify dialog instead of the DVIR form.
     */
    private fun openDvirForm() {
        val d = hosAlgorithm.getDriverDaily(DateTime.now())
        if (d.isCertified) {
            showConfirmUncertifyDialog()
        } else {
            val i = Intent(activity, SelectDvirFormActivity::class.java)
            startActivity(i)
        }
    }

    private fun openTimeRemainActivity() {
        val i = Intent(activity, TimeRemainActivity::class.java)
        startActivity(i)
    }


    /**
     * The central refresh. In order it fills the driver, vehicle and trailer texts, may log the
     * automatic co-driver OnDuty event, resolves the shown status, and then updates the time
     * remaining, the status views, the break controls and the menu buttons.
     */
    private fun updateDashboard() {
        val now = DateTime.now()
        val d = hosAlgorithm.getDriverDaily(now)
        var driverName = userUtils!!.getUserDisplayName(userPreferences.userServerId)

        // Falls back to the daily's driver name when the display name for the user's server id is
        // empty.
        if (driverName.isEmpty()) driverName = d.driverName
        var powerUnit: String
        var trailers: String
        // Fallback order: "N/A" without ELD features, then the selected vehicle's name, then the
        // daily's vehicleId, then an empty string.
        powerUnit = when {
            !enableEldFeatures -> {
                "N/A"
            }
            else -> {
                if (equipmentUtil!!.getPrimaryAsset(userSession) != null) {
                    equipmentUtil!!.getPrimaryAsset(userSession).name
                } else if (equipmentUtil!!.getPrimaryAsset(userSession) == null) {
                    if (!d.vehicleId.isEmpty()) d.vehicleId else ""
                } else {
                    ""
                }
            }
        }

        // canotDismissDialog is true when ELD is off, or when ELD is on and the power unit name is
        // blank after trimming, such as "   ".
        canotDismissDialog = false
        if (enableEldFeatures) {
            if (powerUnit.trim().isEmpty()) {
                canotDismissDialog = true
            }
        }
        if (!enableEldFeatures) {
            canotDismissDialog = true
        }

        // Both lists are emptied so that each refresh rebuilds them from the same daily.
        vehiclesValues.clear()
        trailersValues.clear()

        // Trailers show "N/A" without ELD, the "none" string when no trailer is attached, and
        // otherwise one name per line; for example, T1 and T2 show as "T1\nT2". trailersValues is
        // filled only when ELD features are on.
        trailers = when {
            !enableEldFeatures -> {
                "N/A"
            }else -> {if (d.attachedTrailerNames.isEmpty()) {
                appContext.resources.getString(R.string.none)
            } else {
                TextUtils.join("\n", d.attachedTrailerNames.toTypedArray())
            }
            }
        }

        if (enableEldFeatures) {
            if (!d.attachedTrailerNames.isEmpty()) trailersValues.addAll(d.attachedTrailerNames)
        }

        // Names over 20 characters are cut to 19 plus "...". A 25-character name shows as 22
        // characters, while vehiclesValues keeps the full name.
        if (powerUnit.length > 20) {
            vehicle = powerUnit.substring(0, 19) + "..."
        } else {
            vehicle = powerUnit
        }

        vehicleIdTV!!.text = vehicle
        trailerIdTV!!.text = trailers
        driverNameTV!!.text = driverName
        vehiclesValues.add(powerUnit)

        var previousHos = hosAlgorithm.lastHosDuty
        var es = previousHos.eventType
        var dh = hosAlgorithm.lastHosDuty

        if (!userSession.isOnline && es === EventType.Driving && !singletonLock) {
            // a co-driver session cannot stay in Driving; log an automatic switch to OnDuty once
            singletonLock = true
            // A sticky VbusDataHolder must already have been posted. getStickyEvent returns
            // null when none exists.
            val vbusData = EventBus.getDefault().getStickyEvent(VbusDataHolder::class.java).vbusData
            // The location comes from appState.eitherDeviceGps, and its address text depends on
            // the personal conveyance preference.
            val eitherDevice = appState.eitherDeviceGps
            val lat = eitherDevice.latitude
            val lon = eitherDevice.longitude
            val address = eitherDevice.getLocationString(userPreferences.personalConveyance)
            val localTime = LocalTime.now()
            // The timestamp joins the current log date, which may differ from the calendar date,
            // with the current local time.
            val dateTime = hosAlgorithm.getLogDate(DateTime.now()).toDateTime(localTime)
            if (vbusData.odometerKm != null) {
                odometerKm = vbusData.odometerKm
                physicalOdometerKm = OdometerUtil.handleOdometerKM(odometerKm)
            }

            if (vbusData.ecuOdometerKM != null) {

                vbusOdometerKm = vbusData.ecuOdometerKM
            }

            // Logged as an OnDuty reason code event with the either-device GPS source, "ECU" as
            // the odometer source and the three odometer values kept above.
            ReasonCodeEvent(userSession, vbusData, false, EventType.OnDuty, "", GpsSource.EITHER_DEVICE,
                    lat, lon, address, "Co-driver " + userUtils!!.getUserDisplayName(userPreferences.userServerId) + " switches to OnDuty automatically", odometerKm, "ECU",
                    physicalOdometerKm, vbusOdometerKm, dateTime).logDriverEvent()
        }
        // Personal conveyance and yard moves are mapped to their shown status before the time,
        // spinner and break views are drawn. updateHosButtons later calls updateBreakUi again when
        // ELD features are on.
        es = resolveDisplayedEventType(es)
        updateTimeRemaining(now, d, es)

        updateWaitingAtSiteEntry(d, es)
        updateBreakUi(now)
        updateHosButtons()

    }

    /**
     * Personal conveyance shows as OffDuty and yard moves as OnDuty. When both flags are set,
     * personal conveyance wins.
     */
    private fun resolveDisplayedEventType(es: EventType): EventType {
        val isPersonalConveyance = hosAlgorithm.driverHos.isPersonalConveyance
        val isYardMoves = hosAlgorithm.driverHos.isYardMoves
        if (isPersonalConveyance) {
            return EventType.OffDuty
        } else if (isYardMoves) {
            return EventType.OnDuty
        }
        return es
    }

    /**
     * Buttons are found by tag under the activity's content view, with the menu item keys as tags;
     * a key with no matching view is skipped. A button is enabled only when its action allows it
     * and ELD features are on. Each one also gets this fragment as its click listener and its
     * configured label.
     */
    private fun updateHosButtons() {
        val root = activity.findViewById<View>(android.R.id.content)
        val dashboardMenu = hosConfiguredButtons!!.dashboardMenu
        val menuItems = dashboardMenu.items
        for ((key, hosButtonModel) in menuItems) {

            val btn: Button = root.findViewWithTag<Button>(key) ?: continue

            val action = hosButtonModel.action

            btn.text = hosButtonModel.getLabel(appContext)
            btn.setOnClickListener(this)
            btn.isEnabled = this.isHosButtonEnabled(action) && enableEldFeatures
            this.updateHosButtonVisibility(action, btn)
        }


        // The end break button and the spinner follow enableEldFeatures directly. Start break is
        // disabled and grayed without ELD; with ELD it gets white text and then updateBreakUi
        // decides its enabled state.
        endBreakBtn!!.isEnabled = enableEldFeatures
        historySpinner!!.isEnabled = enableEldFeatures

        if (enableEldFeatures) {
            startBreakBtn!!.setTextColor(resources.getColor(R.color.common_color_ffffff))
            updateBreakUi(DateTime.now())
        } else {
            startBreakBtn!!.setTextColor(resources.getColor(R.color.start_break_text_color))
            startBreakBtn!!.isEnabled = false
        }

    }

    /**
     * Document and DVIR buttons are shown or removed according to the account properties. The data
     * transfer button is relabeled only when the selected vehicle runs in AOBRD mode. Other
     * actions, and a null action, leave the button as it is.
     */
    private fun updateHosButtonVisibility(action: MenuConfig.MenuAction?, btn: Button) {
        if (action == null) {
            return
        }
        var visibility: Int
        when (action) {
            MenuConfig.MenuAction.DOCUMENT -> {
                if (acctPropUtils.isDocumentsShown) {
                    visibility = View.VISIBLE
                } else {
                    visibility = View.GONE
                }
                btn.visibility = visibility
            }
            MenuConfig.MenuAction.DVIR -> {
                if (acctPropUtils.isDvirShown) {
                    visibility = View.VISIBLE
                } else {
                    visibility = View.GONE
                }
                btn.visibility = visibility
            }
            MenuConfig.MenuAction.DATA_TRANSFER -> if (RegulationMode.AOBRD == appState.selectedVehicle.regulationModeValue) {
                btn.setText(R.string.ri_email_logs_btn)
            }
            else -> {
            }
        }
    }

    /**
     * Logging on or switching a co-driver depends on team driving being enabled. A null action is
     * disabled, and every other action is enabled.
     */
    private fun isHosButtonEnabled(action: MenuConfig.MenuAction?): Boolean {
        if (action == null) {
            return false
        }
        when (action) {

            MenuConfig.MenuAction.LOGON_CODRIVER, MenuConfig.MenuAction.SWITCH_CODRIVER -> return acctPropUtils.isTeamDrivingEnabled
            else -> return true
        }

    }

    /**
     * Starts with start break shown and end break hidden. While a break is covered, it swaps the
     * buttons and shows the remaining break time on the text and the clock, in seconds. Otherwise
     * start break is disabled for OffDuty, Sleeper and WaitingAtSite, checked after the personal
     * conveyance and yard moves mapping, and enabled for other types.
     */
    private fun updateBreakUi(now: DateTime) {
        var timeRemaining = hosAlgorithm.calcBreakTime(now).left
        val previousHos = hosAlgorithm.lastHosDuty
        var eventType = previousHos.eventType

        eventType = resolveDisplayedEventType(eventType)

        startBreakBtn!!.visibility = View.VISIBLE
        endBreakBtn!!.visibility = View.GONE

        if (HosHistoryUtils.isBreakCovered(hosAlgorithm)) {
            var sd = TimeUtils.formatDuration(timeRemaining, true)
            // The first three characters of the formatted duration are dropped before it is shown.
            sd = sd.substring(3)
            timeRemainingTV!!.text = sd
            clock!!.setProgress(timeRemaining.standardSeconds, hosAlgorithm.calcBreakTime(now).limit.standardSeconds)
            // hide the clock once less than 1/120 of the break limit remains
            if (1.0 / 120 >= timeRemaining.standardSeconds.toDouble() / (hosAlgorithm.calcBreakTime(now).limit.standardSeconds + 0.0)) {
                // With a 30-minute limit of 1800 s, 1800 / 120 = 15, so the clock hides at 15 s or
                // less remaining and comes back above that.
                if (clock!!.visibility == View.VISIBLE) {
                    clock!!.visibility = View.GONE
                }
            } else {
                if (clock!!.visibility == View.GONE) {
                    clock!!.visibility = View.VISIBLE
                }
            }
            endBreakBtn!!.visibility = View.VISIBLE
            startBreakBtn!!.visibility = View.GONE

        } else if (eventType == EventType.OffDuty || eventType == EventType.Sleeper ||
                eventType == EventType.WaitingAtSite) {
            startBreakBtn!!.isEnabled = false
        } else {
            startBreakBtn!!.isEnabled = true
        }

        // Only the disabled color is set here; the enabled white color comes from
        // updateHosButtons. While a break is covered, the enabled state is left as it was.
        if (!startBreakBtn!!.isEnabled) {
            startBreakBtn!!.setTextColor(resources.getColor(R.color.start_break_text_color))
        }
    }

    /**
     * Shows the shortest of four spans. An on-duty-til-break span exists only when a rest break is
     * required; otherwise it is MAX_DURATION and does not win. On ties, the first match in the
     * order on-duty, shift drive, shift duty, cycle duty picks the title and the limit.
     */
    private fun updateTimeRemaining(now: DateTime, d: IDriverDaily, eventType: EventType) {

        var timeRemaining: Duration = TimeUtils.MAX_DURATION
        // The thresholds are tested in order, and the first one longer than timeRemaining picks
        // the color. For example, 45 min is red, 2 h 30 min is not shorter than 1 h but is shorter
        // than 3 h and so is amber, and MAX_DURATION is not shorter than itself, so the green
        // default stays.
        val intervals = arrayOf(Duration.standardHours(1), Duration.standardHours(3), TimeUtils.MAX_DURATION)
        val colors = intArrayOf(R.color.time_remaining_material_red, R.color.time_remaining_material_amber, R.color.time_remaining_material_green)
        val drawables = intArrayOf(R.drawable.stateful_time_remaining_red, R.drawable.stateful_time_remaining_amber, R.drawable.stateful_time_remaining_green)
        var colorId: Int = R.color.time_remaining_material_green
        var drawableId: Int = R.drawable.stateful_time_remaining_green

        var onDutyTimeTilBreak: Duration = TimeUtils.MAX_DURATION

        // The break span counts only when the country's rules require a rest break for this daily.
        if (HosExceptionChecks.requiresRestBreak(hosAlgorithm.country, d)) {
            onDutyTimeTilBreak = hosAlgorithm.getBreakDriveSpan(now).left
        }

        val shiftDriveTimeRemaining = hosAlgorithm.getShiftDriveSpan(now, d).left
        val shiftDutyTimeRemaining = hosAlgorithm.getShiftElapsedSpan(now, d).left
        val cycleDutyTimeRemaining = hosAlgorithm.getCycleDutySpan(now, d).left
        val limit = hosAlgorithm.getShiftDriveSpan(now, d).limit

        timeRemaining = TimeUtils.shorterOf(onDutyTimeTilBreak, shiftDriveTimeRemaining, shiftDutyTimeRemaining, cycleDutyTimeRemaining)

        var cycleTitle = ""
        // limitDuration is the whole span of the winning rule, and its limit scales the clock
        // below.
        val limitDuration: TriSpan
        if (timeRemaining.isEqual(onDutyTimeTilBreak)) {
            cycleTitle = getString(R.string.on_duty_time_til_break)
            limitDuration = hosAlgorithm.getBreakDriveSpan(now)
        } else if (timeRemaining.isEqual(shiftDriveTimeRemaining)) {
            cycleTitle = getString(R.string.drive_time_in_shift)
            limitDuration = hosAlgorithm.getShiftDriveSpan(now, d)
        } else if (timeRemaining.isEqual(shiftDutyTimeRemaining)) {
            cycleTitle = getString(R.string.duty_time_in_shift)
            limitDuration = hosAlgorithm.getShiftElapsedSpan(now, d)
        } else {
            cycleTitle = getString(R.string.duty_time_in_cycle)
            limitDuration = hosAlgorithm.getCycleDutySpan(now, d)
        }

        // Select a color to code the indicator

        var selectedColor = R.color.time_remaining_material_green
        var selectedDrawable = R.drawable.stateful_time_remaining_green

        val hasExemption = HosExceptionChecks.hasAnyExemption(d, hosAlgorithm.country)
        val lastHos = hosAlgorithm.driverHos
        // An exemption, or an OffDuty, personal, Sleeper or WaitingAtSite status, or a HazMat
        // break record, grays the indicator and forces the shown time to zero. A zero time then
        // gives a ratio of 0, so the clock hides.
        if (hasExemption) {
            selectedColor = R.color.time_remaining_material_stopped
            selectedDrawable = R.drawable.stateful_time_remaining_gray
            timeRemaining = Duration.ZERO
        } else {
            if (eventType.isOffDutyOrPersonal ||
                    eventType === EventType.Sleeper ||
                    eventType === EventType.WaitingAtSite || HosHistoryUtils.isHazMatBreakRecord(lastHos)) {
                selectedColor = R.color.time_remaining_material_stopped
                selectedDrawable = R.drawable.stateful_time_remaining_gray
                timeRemaining = Duration.ZERO
            } else {
                for (i in intervals.indices) {
                    if (timeRemaining.isShorterThan(intervals[i])) {
                        colorId = colors[i]
                        drawableId = drawables[i]
                        break
                    }
                }
            }
        }

        HosHistoryUtils.isBreakCovered(hosAlgorithm)

        timeRemainingTV!!.text = TimeUtils.formatDurationHoursMinutes(timeRemaining)
        // Here progress is in minutes, while the break UI uses seconds. With an 11-hour limit of
        // 660 min, 660 / 120 = 5.5, so the clock hides at 5 minutes or less remaining.
        clock!!.setProgress(timeRemaining.standardMinutes, limitDuration.limit.standardMinutes)
        if (1.0 / 120 >= timeRemaining.standardMinutes.toDouble() / (limitDuration.limit.standardMinutes + 0.0)) {
            if (clock!!.visibility == View.VISIBLE) {
                clock!!.visibility = View.GONE
            }
        } else {
            if (clock!!.visibility == View.GONE) {
                clock!!.visibility = View.VISIBLE
            }
        }
    }


    /**
     * Adds or removes the Waiting At Site entry and syncs the status views with the current event type.
     */
    fun updateWaitingAtSiteEntry(d: IDriverDaily, es: EventType) {
        // WaitingAtSite is offered for US oil-field 70-hour dailies or while it is the current
        // status. It is added only when it is missing, so it never appears twice, and it is
        // removed otherwise.
        if (HosExceptionChecks.isOilFieldUs70(d) || es === EventType.WaitingAtSite) {
            if (historyAdapter!!.getPosition(EventType.WaitingAtSite) < 0) {
                historyAdapter!!.add(EventType.WaitingAtSite)
            }
        } else {
            historyAdapter!!.remove(EventType.WaitingAtSite)
        }
        val index = historyAdapter!!.getPosition(es)

        val activity = activity
        // The spinner, the status label and the buttons are left alone while the history change
        // dialog is present.
        val tag = activity.fragmentManager.findFragmentByTag(HISTORY_CHANGE_DIALOG_TAG)
        if (tag == null) {
            // hackForSpinnerPos is recorded before setSelection, so the resulting callback is not
            // treated as a user choice.
            hackForSpinnerPos = index
            historySpinner!!.setSelection(index, false)
            if (es.name == EventType.OffDuty.label)
                startBreakBtn!!.isEnabled = false

            // The label shows "PC" or "Yard Moves" for those modes, even though the spinner shows
            // the mapped OffDuty or OnDuty position.
            val s: String
            if (hosAlgorithm.driverHos.isPersonalConveyance) {
                s = "PC"
            } else if (hosAlgorithm.driverHos.isYardMoves) {
                s = "Yard Moves"
            } else {
                s = es.name

            }

            tvStatus!!.text = s
            updateStatusButtons(es.name)

        }
        // The listener is attached again on every refresh, after the selection made in code above.
        // The adapter is notified so that WaitingAtSite additions or removals appear.
        historySpinner!!.setOnItemSelectedListener(this)
        historyAdapter!!.notifyDataSetChanged()
    }

    /**
     * A snackbar suggests logging out when the new record is OffDuty, is later than the last duty
     * record, and no break is covered.
     */
    override fun onHistoryChanged(dialog: Dialog, history: IDriverHistory, daily: IDriverDaily) {
        val lastHistory = hosAlgorithm.lastHosDuty
        val shouldNotify = lastHistory.eventTime.isBefore(history.eventTime) &&
                history.eventType == EventType.OffDuty

        if (shouldNotify && !HosHistoryUtils.isBreakCovered(hosAlgorithm)) {
            val msg = getString(R.string.alert_logout_if_shift_complete)
            SnackbarBuilder(activity, percentRelativelayout, msg).show()
        }
    }

    /**
     * Checks today and the sd days before it, inclusive, and keeps the dailies that are not
     * certified. For example, sd = 2 checks three dailies. A negative sd returns an empty list.
     */
    private val uncertifiedDailyLogs: List<IDriverDaily>
        get() {
            val logs = ArrayList<IDriverDaily>()
            val now = DateTime.now()
            val currentDate = hosAlgorithm.getLogDate(now)
            val currentDaily = hosAlgorithm.getDailyForDate(currentDate)
            val sd = DailyLogManager.getShiftHours(currentDaily, userPreferences.country)

            if (sd >= 0) {
                for (i in 0..sd) {
                    val date = currentDate.minusDays(i)
                    val d = hosAlgorithm.getDailyForDate(date)
                    if (!d.isCertified) {
                        logs.add(d)
                    }
                }
            }

            return logs
        }

    /**
     * isNewEvent false sends the request down the history change dialog path of selectStatus.
     */
    private fun setDutyStatus(eventType: EventType) {
        selectStatus(eventType, false)
    }

    /**
     * Does nothing without an activity or while either status dialog is showing. A certified
     * daily for today always asks to uncertify first. With isNewEvent true the history change
     * dialog is never opened.
     */
    private fun selectStatus(eventType: EventType, isNewEvent: Boolean) {
        if (activity != null) {
            val fm = activity.fragmentManager

            val changeDutyStatusDialogFragment = fm.findFragmentByTag(HISTORY_CHANGE_DIALOG_TAG)

            if (changeDutyStatusDialogFragment == null) {
                val confirmDialogFragment = activity.fragmentManager.findFragmentByTag(CONFIRM_UNCERTIFY_DIALOG_TAG)
                if (confirmDialogFragment != null) {
                    return
                }

                val currentDate = hosAlgorithm.getLogDate(DateTime.now())
                val d = hosAlgorithm.getDailyForDate(currentDate)
                if (d.isCertified) {
                    showConfirmUncertifyDialog()
                } else if (!isNewEvent) {
                    showHistoryChangeDialog(currentDate, eventType)
                }
            }
        }
    }

    /**
     * Opens the new-event dialog for the given date and type. The result targets
     * REQUEST_CODE_CREATE_HISTORY, the dialog's tag lets selectStatus and updateWaitingAtSiteEntry
     * detect it, and the status row is swapped for the clock row.
     */
    private fun showHistoryChangeDialog(currentDate: LocalDate, eventType: EventType) {

        val df = HistoryChangeDialog.createNewEvent(currentDate, eventType)
        df.setTargetFragment(this, REQUEST_CODE_CREATE_HISTORY)
        df.show(activity.fragmentManager, HISTORY_CHANGE_DIALOG_TAG)
        llStatus!!.setVisibility(View.GONE)
        llClock!!.setVisibility(View.VISIBLE)
    }

    /**
     * Uses the current log date. Its tag lets selectStatus ignore further status requests while it
     * is showing.
     */
    private fun showConfirmUncertifyDialog() {
        val currentDate = hosAlgorithm.getLogDate(DateTime.now())

        val df = UncertifyLogDialog.newInstance(currentDate)
        df.show(activity.fragmentManager, CONFIRM_UNCERTIFY_DIALOG_TAG)
    }

    /**
     * Prompts only when ELD features are on, the switch equipment preference is set, the
     * SELECT_VEHICLE_TAG fragment is absent and the driver is not driving. Even then it prompts
     * only when there is no primary asset, or when that asset has a deletion time, in which case a
     * toast names the deleted asset first.
     */
    protected open fun promptEquipmentSwitch() {
        if (!enableEldFeatures) {
            return
        }

        if (!userPreferences.isSwitchEquipmentPrompt) {
            return
        }

        if (fragmentManager.findFragmentByTag(SELECT_VEHICLE_TAG) != null) {
            return
        }

        if (isDriving()) {
            return
        }

        val asset = equipmentUtil!!.getPrimaryAsset(userSession)

        if (asset == null || asset.deletedAt != null) {
            if (asset != null && asset.deletedAt != null) {
                val warning = getString(R.string.warning_switch_equipment_due_equipment_deleted)
                Toast.makeText(activity, String.format(warning, asset.name), Toast.LENGTH_LONG).show()
            }
            trailersValues.clear()
            val now = DateTime.now()
            val d = hosAlgorithm.getDriverDaily(now)
            if (enableEldFeatures) {
                if (!d.attachedTrailerNames.isEmpty()) trailersValues.addAll(d.attachedTrailerNames)
            }
            showEquipmentDialog(trailersValues)
        }
    }

    /**
     * vehiclesSelect is not filled anywhere in this class, so showEquipmentSelection receives it
     * empty and falls back to vehiclesValues.
     */
    private fun showEquipmentDialog(trailers: ArrayList<String>) {
        showEquipmentSelection(trailers, vehiclesSelect)
    }

    private val vehiclesSelect = ArrayList<String>()

    /**
     * Reloads all assets for the session's set ids into the reused buffer and splits them into
     * vehicle and trailer lists; assets with a null type are skipped and other types ignored. The
     * result returns to onActivityResult as REQUEST_CODE_MANAGE_TRUCK, where -3 opens the
     * equipment screen.
     */
    private fun showEquipmentSelection(trailers: ArrayList<String>, vehicles: ArrayList<String>?) {
        tempEquipments.clear()
        tempEquipments.addAll(equipmentUtil!!.findAssetsByIdArray(userSession.setIds))
        hasShowed = true

        vehicleSpinnerItems?.clear()
        trailerSpinnerItems?.clear()
        for (asset in tempEquipments) {
            var assetType = asset.assetType ?: continue
            when (assetType) {
                AssetType.Trailer -> trailerSpinnerItems?.add(asset)
                AssetType.Vehicle -> vehicleSpinnerItems?.add(asset)
                else -> {
                }
            }
        }

        val dialog: EquipmentSwitchDialog
        if (vehicles != null && vehicles.size > 0) {
            dialog = EquipmentSwitchDialog.newInstance(vehicleSpinnerItems, trailerSpinnerItems, vehicles, trailers, canotDismissDialog, true)
        } else {
            dialog = EquipmentSwitchDialog.newInstance(vehicleSpinnerItems, trailerSpinnerItems, vehiclesValues, trailers, canotDismissDialog, true)
        }
        switchEquipmentDialog = dialog

        // The dialog cannot be cancelled while canotDismissDialog is set, that is, without ELD or
        // without a power unit name.
        if (canotDismissDialog) {
            dialog.isCancelable = false
        } else {
            dialog.isCancelable = true
        }
        switchEquipmentDialog!!.setTargetFragment(this, REQUEST_CODE_MANAGE_TRUCK)
        dialog.show(fragmentManager, "truckPathELDDialogFragment")
    }

    /**
     * A buffer reused by showEquipmentSelection and cleared on every call.
     */
    private val tempEquipments = ArrayList<IAsset>()
    private val batchQueryLimit = 250

    /**
     * True only when a last duty record exists and its type is Driving.
     */
    private fun isDriving(): Boolean {

        val currHist = hosAlgorithm.lastHosDuty
        return currHist != null && currHist.eventType == EventType.Driving
    }

    /**
     * Starts the timers, listens to the HOS container and the three provider URIs, then refreshes
     * and may prompt for equipment. Each registration is undone in onPause.
     */
    override fun onResume() {
        super.onResume()
        scheduleRefreshTimer()
        hosContainer.addListener(this)
        resolver!!.registerContentObserver(VtContract.User2.CONTENT_URI, false, observer)
        resolver!!.registerContentObserver(VtContract.LoggedInUser.CONTENT_URI, false, observer)
        resolver!!.registerContentObserver(VtContract.AccountProperty2.CONTENT_URI, false, observer)

        updateDashboard()
        promptEquipmentSwitch()
    }

    /**
     * Any FlagWrapper posted on the default bus triggers a full refresh on the main thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: FlagWrapper) {
        updateDashboard()
    }

    override fun onPause() {
        super.onPause()
        // Removes every pending message of both timers, so nothing refreshes while paused.
        stopTimers()
        hosContainer.removeListener(this@MainDashboardFragment)
        resolver!!.unregisterContentObserver(observer)
    }

    private fun scheduleBreakTimer() {
        // Pending messages of this id are removed first, so at most one break tick is queued at a
        // time.
        timerHandler.removeMessages(BREAK_TIMER_UPDATE_MESSAGE_ID)
        timerHandler.sendEmptyMessageDelayed(BREAK_TIMER_UPDATE_MESSAGE_ID, breakRefreshInterval.millis)
    }

    private fun cancelBreakTimer() {
        timerHandler.removeMessages(BREAK_TIMER_UPDATE_MESSAGE_ID)
    }

    /**
     * Replaces any pending refresh with one due in 60 s, and also starts the one-second break
     * timer when a break is covered at resume time.
     */
    private fun scheduleRefreshTimer() {
        timerHandler.removeMessages(TIMER_UPDATE_MESSAGE_ID)
        timerHandler.sendEmptyMessageDelayed(TIMER_UPDATE_MESSAGE_ID, refreshDelay.millis)

        if (HosHistoryUtils.isBreakCovered(hosAlgorithm)) {
            scheduleBreakTimer()
        }
    }

    private fun stopTimers() {
        timerHandler.removeCallbacksAndMessages(null)
    }

    /**
     * After a refresh, it reconciles the break timer with the new algorithm: a running timer stops
     * once the break is no longer covered, and a covered break with no pending tick starts one.
     */
    override fun onAlgorithmChanged(hosAlg: IHosAlgorithm) {
        updateDashboard()
        val breakIsCovered = HosHistoryUtils.isBreakCovered(hosAlg)
        // the break timer is ticking while the break is no longer covered: stop it
        if (timerHandler.hasMessages(BREAK_TIMER_UPDATE_MESSAGE_ID) && !breakIsCovered) {
            cancelBreakTimer()
            val now = DateTime.now()
            updateBreakUi(now)
        }


        if (breakIsCovered && !timerHandler.hasMessages(BREAK_TIMER_UPDATE_MESSAGE_ID)) {
            scheduleBreakTimer()

        }
        // For online sessions, every algorithm change whose last duty is not Driving sends a local
        // STOP_ON_DUTY_CHAIN_SUBSCRIPTION broadcast, even when one was already sent.
        if (userSession.isOnline) {
            val dh = hosAlg.lastHosDuty
            val es = dh.eventType
            if (es != EventType.Driving) {
                val intent = Intent("STOP_ON_DUTY_CHAIN_SUBSCRIPTION")
                LocalBroadcastManager.getInstance(appContext).sendBroadcast(intent)
            }
        }
    }

    /**
     * Uses now truncated to whole seconds. While break time is left and the break is still covered
     * it only redraws. Otherwise it updates the driver HOS, removes the tick that handleMessage
     * has already posted again, and shows the break-over notification.
     */
    private fun onBreakTimerTick() {
        val now = TimeUtils.truncateToSecond(DateTime.now())
        updateBreakUi(now)
        val driveSpanTimeRemaining = hosAlgorithm.calcBreakTime(now).left
        val previousHos = hosAlgorithm.lastHosDuty
        if (driveSpanTimeRemaining.isLongerThan(Duration.ZERO) && HosHistoryUtils.isBreakCovered(hosAlgorithm)) {
            return
        } else {
            hosAlgorithm.updateDriverHos(now, previousHos)
            cancelBreakTimer()
            showBreakOverNotification()
        }
    }

    /**
     * Posted on the "vt_alert_channel" channel with the default notification sound. Because the id
     * is always 0, a newer break-over notification replaces an earlier one.
     */
    private fun showBreakOverNotification() {
        val ringtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)

        val notifyBuilder = NotificationCompat.Builder(activity, "vt_alert_channel")
                .setSmallIcon(R.drawable.vt_alert)
                .setContentTitle(getString(R.string.alert_break_over_title))
                .setContentText(getString(R.string.alert_break_over_message))
                .setSound(ringtoneUri)

        val notificationManager = NotificationManagerCompat.from(activity)
        notificationManager.notify(0, notifyBuilder.build())
    }


    /**
     * The uncertified log alert is recomputed each time the fragment starts, and again whenever an
     * UncertifiedLogsEvent is posted.
     */
    override fun onStart() {
        super.onStart()

        updateUncertifiedLogsAlert()
    }


    /**
     * Scans the previous cycle days, skipping today. For example, cycleDays of 8 checks days 7
     * down to 1. A day is counted only when it has recent duty records and is not a certified
     * log without edits after certification.
     */
    private fun updateUncertifiedLogsAlert() {

        val now = DateTime.now()
        val d = hosAlgorithm.getDriverDaily(now)
        val country = hosAlgorithm.country
        val limits = d.getDriveLimits(country)
        val cycleDays = limits.cycleDays
        val currentDate = hosAlgorithm.getLogDate(now)
        var totalUncertifiedLogs = 0
        var curDate: LocalDate
        var curDaily: IDriverDaily

        // skip today.
        for (day in cycleDays.days - 1 downTo 1) {
            curDate = currentDate.minusDays(day)
            curDaily = hosAlgorithm.getDailyForDate(curDate)

            if (curDaily.isCertified && !DailyLogManager.hasEditsAfterCertification(hosAlgorithm, curDaily)) {
                continue
            }

            if (DailyLogManager.hasRecentDutyRecords(hosAlgorithm.allDriverHos, curDaily)) {
                totalUncertifiedLogs++
            }
        }

        // The count is stored even when it is zero, so readers of "total_uncertified_logs" see the
        // latest scan.
        SharedPreferencesUtil.putInt("total_uncertified_logs", totalUncertifiedLogs)

        if (totalUncertifiedLogs > 0) {
            alertUncertifyLog!!.visibility = View.VISIBLE
            // A plural or singular string is chosen by the count and formatted with it; for
            // example, 3 uses the plural string with 3 in it.
            val message =
                    if (totalUncertifiedLogs > 1) R.string.alert_unidentified_logs else R.string.alert_unidentified_log
            alertUncertifyLog!!.text = getString(message, totalUncertifiedLogs)
        } else {
            alertUncertifyLog!!.visibility = View.GONE
        }
    }

}
