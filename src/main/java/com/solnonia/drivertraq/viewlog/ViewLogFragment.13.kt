package com.solnonia.drivertraq.viewlog

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.widget.CompoundButton
import android.widget.ExpandableListView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import com.solnonia.drivertraq.dialogs.TimePickerFragment
import com.solnonia.drivertraq.grid.GridView
import com.solnonia.drivertraq.swipe_listview.SwipeAdapter
import com.solnonia.drivertraq.swipe_listview.SwipeLayout
import com.solnonia.hos.util.HosExceptionChecks
import com.solnonia.model.IDriverDaily
import com.solnonia.model.IDriverHistory
import com.solnonia.model.IDriverHos
import com.solnonia.model.IDriverViolation
import com.solnonia.model.impl.Country
import com.solnonia.model.impl.EventType
import com.solnonia.model.impl.GpsSource
import com.solnonia.model.impl.RecordStatus
import com.solnonia.vtlib.AppResources
import com.solnonia.vtlib.history.DriverHistoryEditor
import com.solnonia.vtlib.driverevents.ReasonCodeEvent
import com.solnonia.vtlib.model.IHosContainerChangedListener
import com.solnonia.vtlib.model.IUserSession
import com.solnonia.vtlib.model.impl.DriverHistory
import com.solnonia.vtlib.model.impl.VbusData
import com.solnonia.vtlib.util.BaseFragment
import org.joda.time.DateTime
import org.joda.time.Duration
import org.joda.time.LocalDate

/**
 * Fragment showing a driver's log for one day. It listens for HOS container changes, group clicks,
 * time picks and grid events. The day comes from the date argument set in newInstance.
 */
class ViewLogFragment : BaseFragment(), Handler.Callback,
    CompoundButton.OnCheckedChangeListener, ExpandableListView.OnGroupClickListener,
    TimePickerFragment.TimePickerTargetListener, GridView.GridViewListener,
    IHosContainerChangedListener {
    private var dateView: TextView? = null
    private var violations: List<IDriverViolation>? = null
    private var beginTime: DateTime? = null
    private var endTime: DateTime? = null
    private var driveHours = 0.0
    private var dutyHours = 0.0
    private var cycleHoursTv: TextView? = null
    private var cycleStatusTv: TextView? = null
    /**
     * Handler(Callback) binds to the Looper of the thread creating the fragment, and it throws if
     * that thread has none. Messages come back to this fragment's handleMessage.
     */
    private val handler = Handler(this)

    internal inner class EventListAdapter : SwipeAdapter() {
        inner class EventRowHolder(row: View) {
            /**
             * If a layout lacks any of these ids, findViewById returns null into a non-null
             * property, and building the holder fails with a NullPointerException.
             */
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

    companion object {

        private val eventTypeArg = "eventType"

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
            location: String,
            note: String,
            reasonCode: String,
            logTime: DateTime,
            vbusOdometerKm: Double,
            latitude: Double,
            longitude: Double
        ) {

            // The confirmation toast is shown before the event is built and logged.
            Toast.makeText(context, context.getString(AppResources.StringResources.alert_created_new_event), Toast.LENGTH_SHORT).show()
            // A missing ECU odometer reading is logged as 0.0, so this event always carries a
            // number.
            val ecuOdometerKm = if (vbus.ecuOdometerKM != null) vbus.ecuOdometerKM else 0.0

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
         * Replaces an existing driver history record with a copy marked as driver-edited. The copy
         * carries the given reason code, time, type, location, note, odometers, users and record
         * status.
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

            // The cast throws ClassCastException when hos does not also implement IDriverHistory.
            // The vbus odometer is cleared to zero here, while the passed vbusOdometerKm value
            // goes into the general odometer field.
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

            // The edited record goes through the session's history editor rather than being logged
            // as a new event.
            val historyEditor = DriverHistoryEditor(session)
            historyEditor.replaceHistory(historyBuilder.build())
            // This toast only appears once replaceHistory has returned. If that call throws, the
            // user sees nothing.
            Toast.makeText(context, context.getString(AppResources.StringResources.alert_modified_exiting_event), Toast.LENGTH_SHORT).show()

        }

        /**
         * The only argument set here is the date. Country and event type are not put in the
         * bundle.
         */
        fun newInstance(date: LocalDate?): ViewLogFragment {
            val frag = ViewLogFragment()

            val args = Bundle()
            // A null date is stored as an empty string. The date is stored as a String, not a
            // LocalDate, so readers of this argument must parse it and handle the empty case.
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
            // Any type not matched below is returned unchanged, and nothing changes unless the
            // daily is short-haul exempt. For an exempt daily, Driving becomes OnDuty, Sleeper
            // becomes OffDuty, and OffDuty stays OffDuty.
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
