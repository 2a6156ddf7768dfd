/*
 * Shows a non-cancellable notice with up to two sections, unidentified driving segments on the
 * active vehicle and uncertified days of the current cycle, plus their summed driving time. Counts
 * start from the fragment arguments, then each resume and each change at the driver history URI
 * starts a LoadDriveSummaryTask that computes them on a worker thread and posts Messages to
 * uiHandler. uiHandler updates the views, keeps the divider visible only while both sections show,
 * and can dismiss the dialog. bindViews must run in onCreateDialog before any message arrives,
 * because the handler writes to lateinit views.
 */
package com.solnonia.drivertraq.dialogs

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.ContentResolver
import android.database.ContentObserver
import android.graphics.Typeface
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.support.constraint.ConstraintLayout
import android.support.v4.content.ContextCompat
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.solnonia.hvat.main_activity_drawer.CountHolder
import com.solnonia.model.IDriverHistory
import com.solnonia.model.impl.EventType
import com.solnonia.vtlib.R
import com.solnonia.vtlib.injection.AppComponent
import com.solnonia.vtlib.provider.VtContract
import com.solnonia.vtlib.util.DeviceUtils
import com.solnonia.vtlib.util.DailyLogManager
import com.solnonia.vtlib.vbus.utils.VbusDataCache
import java.util.ArrayList
import java.util.concurrent.Executors
import org.greenrobot.eventbus.EventBus
import org.joda.time.DateTime
import org.joda.time.Interval

class HomeNotificationDialog : BaseDialogFragment() {
    private var resolver: ContentResolver? = null
    /**
     * Seeded from the arguments in onCreate and then overwritten by each count message; bindViews
     * and the handler use both to hide sections and the divider.
     */
    var unidentifiedCount: Int = 0
    var uncertifiedCount: Int = 0

    /**
     * The no-argument Handler binds to the Looper of the thread that constructs the fragment, so
     * all view updates run there; the task holds this object, so messages can still arrive after
     * onDestroy.
     */
    private var uiHandler: Handler? = Handler(Handler.Callback { msg ->
        if (this@HomeNotificationDialog.uiHandler == null) return@Callback false
        // The colour is read through tvCancel's context, so this needs bindViews to have run.
        val fcs = ForegroundColorSpan(ContextCompat.getColor(tvCancel.context, R.color.dialog_bold_text_color))
        val sstyle = StyleSpan(Typeface.BOLD)

        when (msg.what) {
            UNIDENTIFIED_COUNT_PROGRESS -> {
                unidentifiedCount = msg.obj as Int
                if (unidentifiedCount > 0)
                    // Hiding either section also hides the divider; the check after the when shows
                    // it again only when both counts are positive.
                    layoutUnidentifiedDriving.visibility = View.VISIBLE
                else {
                    layoutUnidentifiedDriving.visibility = View.GONE
                    divider.visibility = View.GONE
                }

                // Fragment resources are only reachable while the fragment is attached, so the
                // text is left as it was when detached.
                if (isAdded) {
                    val text = String.format(resources.getString(R.string.total_unidentified_events), unidentifiedCount)
                    val ssb = SpannableString(text)
                    // The span starts at the fixed character offset 27 and runs to the end of the
                    // formatted text; setSpan throws if the text is ever shorter than 27
                    // characters.
                    ssb.setSpan(fcs, 27, ssb.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
                    ssb.setSpan(sstyle, 27, ssb.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
                    tvTotal.text = ssb
                }
            }
            UNCERTIFIED_COUNT_PROGRESS -> {
                uncertifiedCount = msg.obj as Int
                if (uncertifiedCount > 0)
                    layoutCertifyingLogs.visibility = View.VISIBLE
                else {
                    layoutCertifyingLogs.visibility = View.GONE
                    divider.visibility = View.GONE
                }

                if (isAdded) {
                    val text = String.format(resources.getString(R.string.you_have_x_uncertified_logs), uncertifiedCount)
                    val ssb = SpannableString(text)
                    // Both ends are fixed: with a 30-character text the span covers offsets 9 to
                    // 13, leaving the last 17 characters unstyled.
                    ssb.setSpan(fcs, 9, ssb.length - 17, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
                    ssb.setSpan(sstyle, 9, ssb.length - 17, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
                    tvYouHave.text = ssb
                }
            }

            DRIVING_TIME_PROGRESS -> {
                // A String built by the task: the formatted duration with every colon replaced by
                // a space.
                val tempTime = msg.obj
                if (isAdded) {
                    val text = String.format(resources.getString(R.string.driving_time), tempTime)
                    val ssb = SpannableString(text)
                    ssb.setSpan(fcs, 22, ssb.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
                    ssb.setSpan(sstyle, 22, ssb.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
                    tvDrivingTime.text = ssb
                }
            }
            // Sent by the task only when it finds no driving time and no uncertified day.
            CLOSE_DIALOG -> dismiss()
        }

        if (unidentifiedCount > 0 && uncertifiedCount > 0) {
            divider.visibility = View.VISIBLE
        }
        // Returning false lets the Handler's own handleMessage run as well.
        false
    })

    /**
     * Registered with notifyForDescendants true, so changes under child URIs also call onChange.
     */
    private val logObserver = object : ContentObserver(Handler()) {
        override fun onChange(selfChange: Boolean, uri: Uri) {
            // Only the exact base URI triggers a reload; a change reported on a descendant URI is
            // ignored.
            if (uri == VtContract.DriverHistory2.CONTENT_URI)
                loadCounts()
        }

        // The one-argument callback has no URI, so it is treated as a change to the base URI.
        override fun onChange(selfChange: Boolean) {
            onChange(selfChange, VtContract.DriverHistory2.CONTENT_URI)
        }
    }

    /**
     * Holds at most one running load; loadCounts cancels the old one before starting another.
     */
    private var loadTask: LoadDriveSummaryTask? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Both default to 0 when a key is absent; arguments are read with no null check, so
        // newInstance is the way to create this dialog.
        unidentifiedCount = arguments.getInt(ARGS_UNIDENTIFIED_DRIVINGS, 0)
        uncertifiedCount = arguments.getInt(ARGS_UNCERTIFIED_LOGS, 0)
    }

    override fun onAttach(activity: Activity) {
        super.onAttach(activity)
        resolver = this.appContext.contentResolver
    }

    override fun onResume() {
        super.onResume()
        // Observing only between resume and pause; the load here picks up any change missed while
        // paused.
        resolver?.registerContentObserver(VtContract.DriverHistory2.CONTENT_URI, true, logObserver)
        loadCounts()
    }

    override fun onPause() {
        super.onPause()
        resolver?.unregisterContentObserver(logObserver)
    }

    /**
     * With back and outside touches disabled, the dialog closes only through tvCancel or a
     * CLOSE_DIALOG message.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val fragmentActivity = activity
        val dialogView = fragmentActivity.layoutInflater.inflate(R.layout.dialog_home_notification, null)
        val dialog = AlertDialog.Builder(fragmentActivity)
                .setView(dialogView)
                .setCancelable(false)
                .create()
        dialog.setCanceledOnTouchOutside(false)
        // Views are bound here, before onStart and onResume, so they exist before the first load
        // posts results.
        bindViews(dialogView)
        return dialog
    }

    override fun onStart() {
        super.onStart()

        if (isAdded) {
            // Fixed width from the dimension resource, height wrapping the content.
            val width = resources.getDimensionPixelSize(R.dimen.default_dialog_width)
            dialog.window!!.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT)
        }
    }

    override fun onDestroy() {
        super.onDestroy()

        // Clears queued messages and nulls the field so the check in the handler rejects later
        // ones; the task is then cancelled with interrupt.
        uiHandler?.removeCallbacksAndMessages(null)
        uiHandler = null

        loadTask?.cancel(true)
        loadTask = null
    }

    private fun loadCounts() {
        loadTask?.cancel(true)
        loadTask = null
        loadTask = LoadDriveSummaryTask()
        // Parameter order must match the casts in doInBackground: handler, component, userServerId.
        loadTask!!.executeOnExecutor(Executors.newCachedThreadPool(), uiHandler, applicationComponent, userPreferences.userServerId)
    }

    /**
     * A nested class rather than inner, so it keeps no reference to the fragment and gets
     * everything through params.
     */
    class LoadDriveSummaryTask : AsyncTask<Any, Void, Boolean>() {
        override fun doInBackground(vararg params: Any?): Boolean? {
            // A null parameter ends the task with false and no messages, leaving the views as they
            // are.
            val uiHandler = params[0] as Handler? ?: return false
            val appComponent = params[1] as AppComponent? ?: return false
            val userServerId = params[2] as Long? ?: return false

            // Without a foreground session, HOS container or algorithm nothing is posted, so the
            // dialog keeps its argument counts.
            val hosAlgorithm = appComponent.applicationState.foregroundSession?.hosContainer?.algorithm
                    ?: return false

            val driverDaily = hosAlgorithm.getDriverDaily(DateTime.now())
            val hosLimits = driverDaily.getDriveLimits(hosAlgorithm.country)
            val cycleDays = hosLimits.cycleDays
            // Days before today in the cycle: an 8-day cycle gives 7, checking today minus 7
            // through today minus 1; a cycle of 1 day or less skips the loop and counts 0.
            var cycleDaysCount = cycleDays.days - 1
            var uncertifiedCount = 0
            val date = hosAlgorithm.toLogDate(DateTime.now())
            // Walk the previous days of the cycle, oldest first
            while (cycleDaysCount >= 1) {
                // The only cancellation checkpoint; once past the loop, the task runs to the end
                // and posts all its messages.
                if (this.isCancelled)
                    return false

                val dailyToProcess = hosAlgorithm.getDailyForDate(date.minusDays(cycleDaysCount))

                // A day counts if it is uncertified or edited after certification, and only when
                // hasRecentDutyRecords also returns true for it.
                if (!dailyToProcess.isCertified || DailyLogManager.hasEditsAfterCertification(hosAlgorithm, dailyToProcess)) {
                    if (DailyLogManager.hasRecentDutyRecords(hosAlgorithm.allDriverHos, dailyToProcess)) {
                        uncertifiedCount++
                    }
                }

                // Stops at 1 so today, offset 0, is never examined.
                if (cycleDaysCount == 1)
                    break
                cycleDaysCount--
            }

            // Posted before the driving scan, so the uncertified section updates first.
            val msgUncertifiedCount = Message.obtain()
            msgUncertifiedCount.what = UNCERTIFIED_COUNT_PROGRESS
            msgUncertifiedCount.obj = uncertifiedCount
            uiHandler.sendMessage(msgUncertifiedCount)

            // Also posts the unidentified count as a side effect.
            val drivingMillis = this.computeDrivingDuration(appComponent, userServerId, uiHandler)
            val tempTime = DeviceUtils.formatDuration(drivingMillis).replace(":", " ")
            val msg = Message.obtain()
            msg.what = DRIVING_TIME_PROGRESS
            msg.obj = tempTime
            uiHandler.sendMessage(msg)

            // Only driving time and the uncertified count decide closing; a positive unidentified
            // count whose pairs sum to 0 ms still closes the dialog.
            if (drivingMillis < 1 && uncertifiedCount < 1) {
                uiHandler.sendEmptyMessage(CLOSE_DIALOG)
            }

            return true
        }

        private fun computeDrivingDuration(appComponent: AppComponent, userServerId: Long, uiHandler: Handler): Long {
            val hosAlgorithm = appComponent.applicationState?.accountSession?.hosAlgorithm
            val accountUserServerId = appComponent.applicationState?.accountSession?.preferences?.userServerId
            val activeVehicleId = appComponent.devicePrefs.activeVehicleId

            if (activeVehicleId != null) {
                // The active vehicle is set on the asset manager before its history is queried.
                appComponent.assetManager.setActiveVehicle(activeVehicleId)
            }

            val unidentifiedDrivings = ArrayList<IDriverHistory>()

            if (activeVehicleId != null) {
                var unidentifiedHistory = appComponent.driverHistoryDao.findDrivingEvents(activeVehicleId, appComponent.applicationState, true)

                if (unidentifiedHistory.size > 0) {
                    // The filter uses the foreground session's user id.
                    unidentifiedHistory = DeviceUtils.filterHistory(unidentifiedHistory, appComponent.applicationState.foregroundSession.preferences.userServerId, true)
                }

                val result = ArrayList<IDriverHistory>()

                // Pair each Driving event with the OffDuty event right before it
                var i = 0
                // Stopping at size minus 1 keeps index i + 1 in range; an empty list gives -1 and
                // skips the loop.
                val n = unidentifiedHistory.size - 1
                while (i < n) {
                    // Only the event at i is checked against the asset connect time; the Driving
                    // event at i + 1 is not.
                    if (!unidentifiedHistory[i].eventTime.isAfter(VbusDataCache.getAssetConnectTime())) {
                        if (unidentifiedHistory[i].eventType == EventType.OffDuty && unidentifiedHistory[i + 1].eventType == EventType.Driving) {
                            val drivingEvent = unidentifiedHistory[i + 1]
                            // Each match adds Driving, then OffDuty, so result alternates with
                            // Driving at even indexes; [OffDuty, Driving, OffDuty] gives one pair.
                            result.add(drivingEvent)
                            result.add(unidentifiedHistory[i])
                        }
                    }
                    i++
                }
                unidentifiedDrivings.addAll(result)
            }

            val countMsg = Message.obtain()
            countMsg.what = UNIDENTIFIED_COUNT_PROGRESS
            // Each pair holds two entries, so half the size is the number of segments.
            countMsg.obj = unidentifiedDrivings.size / 2
            uiHandler.sendMessage(countMsg)

            // Posted from this worker thread; subscribers run according to their own thread mode.
            EventBus.getDefault().post(CountHolder(-1))

            return when (unidentifiedDrivings.size) {
                0 -> 0
                else -> {
                    var total = 0L
                    var i = 0
                    val size = unidentifiedDrivings.size
                    while (i < size) {
                        // Even indexes hold Driving entries and their OffDuty partner is always at
                        // i + 1, since result grows two at a time.
                        if (i % 2 == 0) {
                            val iStart = unidentifiedDrivings[i]
                            val iEnd = unidentifiedDrivings[i + 1]
                            // Driving at 10:00 and OffDuty at 10:45 add 2,700,000 ms; Joda's
                            // Interval throws if the OffDuty time is earlier than the Driving
                            // time.
                            total += Interval(iStart.eventTime, iEnd.eventTime).toDurationMillis()
                        }
                        i++
                    }
                    total
                }
            }
        }
    }

    private fun bindViews(view: View?) {


        view?.let {
            tvCancel = view.findViewById(R.id.tv_cancel)
            tvCancel.setOnClickListener { dismiss() }

            tvTotal = view.findViewById(R.id.tv_total_unidentified)
            tvDrivingTime = view.findViewById(R.id.tv_driving_time)
            tvYouHave = view.findViewById(R.id.tv_you_have_uncertified_logs)

            layoutUnidentifiedDriving = view.findViewById(R.id.layout_unidentified_driving)
            layoutCertifyingLogs = view.findViewById(R.id.layout_certifying_logs)
            divider = view.findViewById(R.id.divider)

            // The reload starts as the suggestions dialog opens; later edits reach this dialog
            // through logObserver while it stays resumed.
            layoutUnidentifiedDriving.setOnClickListener {
                HistorySuggestionsDialog.newInstance().show(fragmentManager, HistorySuggestionsDialog::class.java.simpleName)
                loadCounts()
            }
            layoutCertifyingLogs.setOnClickListener { UncertifiedLogsDialog.newInstance().show(fragmentManager, "UncertifiedLogsDialog") }
        }

        // Same visibility rules as the handler, applied to the argument counts before any load
        // finishes.
        if (unidentifiedCount < 1) {
            layoutUnidentifiedDriving.visibility = View.GONE
            divider.visibility = View.GONE
        }

        if (uncertifiedCount < 1) {
            layoutCertifyingLogs.visibility = View.GONE
            divider.visibility = View.GONE
        }

        if (unidentifiedCount > 0 && uncertifiedCount > 0) {
            divider.visibility = View.VISIBLE
        }
    }

    /**
     * Assigned only in bindViews; reading any of these earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var tvCancel: TextView
    private lateinit var layoutUnidentifiedDriving: ConstraintLayout
    private lateinit var layoutCertifyingLogs: ConstraintLayout
    private lateinit var tvTotal: TextView
    private lateinit var tvDrivingTime: TextView
    private lateinit var tvYouHave: TextView
    private lateinit var divider: View

    companion object {
        private const val ARGS_UNIDENTIFIED_DRIVINGS = "unIdentifiedDrivings"
        private const val ARGS_UNCERTIFIED_LOGS = "unCertifiedLogs"

        /**
         * Message codes routed by the handler's when; each must stay distinct.
         */
        private const val UNIDENTIFIED_COUNT_PROGRESS = 1000
        private const val DRIVING_TIME_PROGRESS = 1001
        private const val UNCERTIFIED_COUNT_PROGRESS = 1002
        private const val CLOSE_DIALOG = 1003

        fun newInstance(unidentifiedDrivings: Int, uncertifiedLogs: Int): HomeNotificationDialog {
            val args = Bundle()
            args.putInt(ARGS_UNIDENTIFIED_DRIVINGS, unidentifiedDrivings)
            args.putInt(ARGS_UNCERTIFIED_LOGS, uncertifiedLogs)
            val dialog = HomeNotificationDialog()
            dialog.arguments = args
            return dialog
        }
    }
}
