package com.solnonia.drivertraq.viewlog

import android.graphics.Paint
import android.graphics.Typeface
import android.os.Bundle
import android.os.Handler
import android.support.v4.util.LongSparseArray
import android.text.Html
import android.util.Log
import android.util.TypedValue
import android.view.View
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.ExpandableListView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.TextView
import android.widget.Toast
import com.solnonia.drivertraq.certify.ClickDebounce
import com.solnonia.drivertraq.dialogs.TimePickerFragment
import com.solnonia.drivertraq.dialogs.UncertifyLogDialog
import com.solnonia.drivertraq.grid.GridView
import com.solnonia.drivertraq.swipe_listview.SwipeAdapter
import com.solnonia.drivertraq.swipe_listview.SwipeLayout
import com.solnonia.hos.duration.TimeUtils
import com.solnonia.hos.util.DrivingIntervals
import com.solnonia.model.IDriverHos
import com.solnonia.model.IDriverViolation
import com.solnonia.model.impl.EventType
import com.solnonia.model.impl.RecordOrigin
import com.solnonia.model.impl.RecordStatus
import com.solnonia.model.impl.RegulationMode
import com.solnonia.vtlib.R
import com.solnonia.vtlib.circularprogressbar.DimenUtil
import com.solnonia.vtlib.dialogs.ConfirmDialog
import com.solnonia.vtlib.history.DriverHistoryEditor
import com.solnonia.vtlib.model.IHosContainerChangedListener
import com.solnonia.vtlib.util.BaseFragment
import com.solnonia.vtlib.util.DailyLogManager
import com.solnonia.vtlib.util.DeviceUtils
import com.solnonia.vtlib.util.VtActivity.FONT_SIZE_BIG
import com.solnonia.vtlib.util.HosHistoryUtils
import com.solnonia.vtlib.util.LogViewHelper
import com.solnonia.vtlib.util.SharedPreferencesUtil
import org.joda.time.DateTime
import org.joda.time.Duration
import org.joda.time.Interval
import org.joda.time.format.PeriodFormatter
import org.joda.time.format.PeriodFormatterBuilder

/**
 * Shows one day's log, from beginTime to endTime, as a list of duty events with a swipe menu for
 * each row.
 */
class ViewLogFragment : BaseFragment(), Handler.Callback, CompoundButton.OnCheckedChangeListener, ExpandableListView.OnGroupClickListener, TimePickerFragment.TimePickerTargetListener, GridView.GridViewListener, IHosContainerChangedListener {

    private var logViewHelper: LogViewHelper? = null
    private var titleTv: TextView? = null
    private var leftRadioButton: RadioButton? = null
    private var rightRadioButton: RadioButton? = null
    private var headerView: View? = null
    private var footerView: View? = null
    private var commentEditText: EditText? = null
    private var violations: List<IDriverViolation>? = null
    private lateinit var beginTime: DateTime
    private lateinit var endTime: DateTime
    private var totalHours: Double = 0.0
    private var availableHours: Double = 0.0
    private var cycleHoursTv: TextView? = null
    private var cycleStatusTv: TextView? = null
    private var dateTv: TextView? = null
    private var locationView: TextView? = null
    private var expandableHosAdapter: ExpandableHosAdapter? = null
    private var centerLayout: LinearLayout? = null
    private var containerTwo: LinearLayout? = null
    private var containerThree: LinearLayout? = null
    private val handler = Handler(this)

    /**
     * Adapter for the event rows of the viewed day. Each row's swipe menu has edit, delete and,
     * for some events, an active/inactive toggle.
     */
    inner class EventListAdapter : SwipeAdapter() {

        private var container: DriverHistoryEditor? = null
        // Prints hours with an "h " suffix and minutes with at least two digits, so 65 minutes
        // prints as "1h 05m".
        private val durationFormatter: PeriodFormatter = PeriodFormatterBuilder().appendHours().appendSuffix("h ").printZeroAlways().minimumPrintedDigits(2).appendMinutes().appendSuffix("m").toFormatter()
        private var hosList: MutableList<IDriverHos> = ArrayList()
        private var selectedHosList: MutableList<IDriverHos> = ArrayList()
        private var selectedIndex: Int = -1
        private val hosListsByIndex: LongSparseArray<List<IDriverHos>> = LongSparseArray()

        // Fills one recycled row for hos. Every view whose state depends on the event is set on
        // both branches, so a reused row never keeps the previous event's state.
        private fun bindRow(view: View, holder: EventRowHolder, position: Int, hos: IDriverHos, swipeLayout: SwipeLayout): View {
            val record = hos.history

            // Events with type code 6 can be switched between active and inactive from the swipe menu
            if (record.eventType.code == 6) {
                holder.statusToggleButton.visibility = View.VISIBLE
                holder.statusToggleButton.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View) {
                        // A fresh editor is made before each toggle, since deactivateHos and
                        // activateHos do nothing while container is null.
                        container = DriverHistoryEditor(userSession)
                        if (hos.status === RecordStatus.Active) {
                            deactivateHos(hos)
                        } else {
                            activateHos(hos)
                        }
                        swipeLayout.close()
                    }
                })
            } else {
                holder.statusToggleButton.visibility = View.GONE
            }

            holder.nonCycleResetLayout.visibility = View.VISIBLE
            holder.cycleResetLayout.visibility = View.GONE

            holder.violationsWrapper.visibility = View.VISIBLE
            // Init swipe as Pulling Mode.
            holder.swipeLayout.setShowMode(SwipeLayout.ShowMode.PullOut)

            // Add drag edge.
            holder.swipeLayout.addDrawer(SwipeLayout.Edge.Right, holder.bottomWrapper)

            // The shown span is clamped to the viewed day. For example, an event that began at
            // 22:00 the previous day is shown from the day's start.
            var time1 = hos.beginningTime
            if (time1.isBefore(beginTime)) {
                time1 = beginTime
            }
            var time2 = hos.endingTime
            // A yard-move or personal-use period runs until its matching clear event. If no clear
            // event starts before endTime, it runs to the end of the day.
            if (hos.eventType === EventType.YardMoves || hos.eventType === EventType.PersonalUse) {
                val clearType = if (hos.eventType === EventType.YardMoves) EventType.ClearYM else EventType.ClearPU
                val h1 = HosHistoryUtils.findFirstEventAfter(allHosList, hos.beginningTime, false, clearType)
                if (h1 != null && h1.beginningTime.isBefore(endTime)) {
                    time2 = h1.beginningTime
                } else {
                    time2 = endTime
                }
            }

            if (time2.isAfter(endTime)) {
                time2 = endTime
            }

            holder.beginTimeView.text = TimeUtils.formatTimeOfDay(time1)
            // Yard-move and personal-use rows always get a duration, even when their own duration
            // is zero, because their span comes from the clear event.
            if (hos.eventType === EventType.PersonalUse || hos.eventType === EventType.YardMoves || !hos.duration.isEqual(Duration.ZERO)) {
                // Exempt time is removed from the clamped interval before the duration is printed.
                val duration = DrivingIntervals.excludeExemptDuration(hos, Interval(time1, time2))
                holder.durationView.text = durationFormatter.print(duration.toPeriod())
                holder.durationLine.visibility = View.VISIBLE
            } else {
                holder.durationView.text = ""
                holder.durationLine.visibility = View.GONE
            }

            val dailyLog = hosAlgorithm.getDailyForDate(logDate)
            val isStatusActive = hos.status === RecordStatus.Active
            var duty = DeviceUtils.formatEventLabel(appContext, hos.eventType.labelKey, hos.eventType.label)
            hos.eventType.type
            duty = DeviceUtils.wrapLabel(duty)
            if (RegulationMode.ELD == regulationMode) {
                // In ELD mode an asterisk marks an active ELD event that has a violation. An
                // inactive event gets "/" and its status short label appended.
                val hosE = if (hos.regulationMode == RegulationMode.ELD && hos.hasViolation() && isStatusActive) "<font color='#FFFFFF'>*</font>" else ""
                val status = if (isStatusActive) "" else "/" + hos.status.shortLabel
                duty = hosE + duty + status
            }
            holder.dutyView.setTextColor(resources.getColor(R.color.white))
            val p = holder.dutyView.paint
            p.isFakeBoldText = false
            // Parsed as HTML because the label may hold the font tag added above.
            holder.dutyView.text = Html.fromHtml(duty)
            if (SharedPreferencesUtil.getFloat2("global font size", 1f) == FONT_SIZE_BIG) {
                // With the big global font size, the duty text size is divided back by that
                // factor.
                holder.dutyView.setTextSize(TypedValue.COMPLEX_UNIT_PX, holder.dutyView.textSize / FONT_SIZE_BIG.toFloat())
            }

            // The background colour follows the event type of the history record. Any type not
            // listed gets the off-duty background.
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

            if (hos.status === RecordStatus.Active) {
                setNormalStyle(holder)
            } else {
                setStrikeThroughStyle(holder)
            }

            holder.locationView.text = hos.location
            holder.locationLine.text = "" + hos.location

            if (hos.location != null && hos.location != "") {
                // A location too wide for the inline view moves to the second location layout
                // instead.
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

            if (hos.notes != null && hos.notes != "") {
                holder.notesView.visibility = View.VISIBLE
            } else {
                holder.notesView.visibility = View.GONE
                // With no notes, the location line gets a 12dp bottom margin in place of the notes
                // view.
                val params = holder.bottomLocationView.layoutParams as LinearLayout.LayoutParams
                params.setMargins(0, 0, 0, DimenUtil.dpToPx(resources, 12f).toInt())
                holder.bottomLocationView.layoutParams = params
            }

            holder.notesView.text = "" + hos.notes

            val shiftHours = DailyLogManager.getShiftHours(
                    hosAlgorithm.getDriverDaily(beginTime),
                    hosAlgorithm.country
            )

            if (appPreferences.canDeleteEvents()) {
                holder.deleteButton.visibility = View.VISIBLE
            } else {
                holder.deleteButton.visibility = View.GONE
            }

            val violations = hos.calc.otherViolations
            val violationList = getViolationsInRange(violations)
            showViolations(violationList, holder.violationsWrapper)

            // Editing is hidden for an event with a zero (epoch) start. It is also hidden for one
            // that ended before the daily log's start moved back by shiftHours days.
            val inCertifiedLog = (hos.beginningTime.isEqual(DateTime(0L))
                    || hos.endingTime.isBefore(dailyLog.beginningDateTime.minusDays(shiftHours)))

            // Events with a pending or rejected change request cannot be edited. Neither can
            // inactive events recorded automatically.
            val disableForMisMatchLog = hos.status == RecordStatus.InactiveChangeRejected || hos.status == RecordStatus.InactiveChangeRequested
            val disableForAutoLog = !isStatusActive && hos.recordOrigin == RecordOrigin.Auto

            holder.editButton.text = getString(if (!hos.eventType.isNonDutyRecordType) R.string.dl_event else R.string.dl_note)

            // INVISIBLE rather than GONE, so the button keeps its space in the row.
            holder.editButton.visibility = if (!inCertifiedLog) View.VISIBLE else View.INVISIBLE
            holder.editButton.isEnabled = !disableForAutoLog && !disableForMisMatchLog

            holder.nonCycleResetLayout.isEnabled = !dailyLog.isCertified

            holder.editButton.setOnClickListener {
                if (dailyLog.isCertified) {
                    showCertifiedWarning()
                } else {
                    // The debounce keeps a double tap from opening two screens or dialogs.
                    if (!ClickDebounce.isDebounced()) {
                        val logDate = hos.beginningTime.toLocalDate()
                        val daily = hosAlgorithm.getDailyForDate(logDate)

                        // The event's own day can differ from the viewed day. If that day is
                        // certified, the user is asked to uncertify it instead of editing.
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

                                // For yard moves and personal use, the first driving event after
                                // this row is passed along. It is null when none follows.
                                for (i in position + 1 until hosList.size) {
                                    val currEvent = hosList[i]
                                    if (currEvent.isDriving) {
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
                        // The event is identified by its createdAt time. The answer comes back to
                        // this fragment under REQUEST_DELETE_EVENT.
                        data.putSerializable(ARG_EVENT_ID, hos.createdAt)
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

            // Identity comparison: only the exact selected object is highlighted.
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
            // Clearing the strike flag and the italic undoes setStrikeThroughStyle on a recycled
            // row.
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

        // Rebuilds the row list from drawHistoryList and refreshes the view.
        fun setData(drawHistoryList: List<IDriverHos>) {

            val algorithm = userSession.hosAlgorithm

            this.hosList = ArrayList()
            this.selectedHosList = ArrayList()

            for (h in drawHistoryList) {

                // selectedHosList keeps active events. It also keeps inactive events that have no
                // later active edit.
                if (h.status !== RecordStatus.Active) {
                    if (HosHistoryUtils.findLatestActiveEdit(algorithm, h) == null) {
                        selectedHosList.add(h)
                    }
                } else {
                    selectedHosList.add(h)
                }

                if (isDrivingCategory(h.eventType) && h.status === RecordStatus.Active) {

                    when (h.status) {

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

            // selectedIndex ends as the last index whose begin time is inside the day, or -1 if
            // there is none. Interval.contains excludes endTime itself.
            selectedIndex = -1
            for (i in hosList.indices) {
                val hos = hosList[i]
                val eventTime = hos.calc.beginningDateTime
                if (eventTime != null) {
                    // Joda's Interval throws if endTime is before beginTime.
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
                            // Keyed by createdAt, not by position, so the lists survive reordering
                            // and filtering of hosList.
                            hosListsByIndex.put(hos.createdAt, listToKeep)
                        }
                    }
                }
            }

            filterHosList()
            notifyDataSetChanged()

        }

        // Drops clear-marker events, paid on-duty and excluded off-duty events from the rows.
        // Their effect is still seen through the clamped durations above.
        private fun filterHosList() {
            val filteredHosList = ArrayList<IDriverHos>()
            for (i in hosList.indices) {
                val hos = hosList[i]
                if (hos.eventType !== EventType.ClearYM
                        && hos.eventType !== EventType.ClearPU
                        && !(hos.eventType === EventType.OnDuty && hos.isPaidHos)
                        && !(hos.eventType === EventType.OffDuty && hos.isExcludedOffDuty)) {
                    filteredHosList.add(hos)
                }
            }

            // The list is refilled in place, so existing references to hosList stay valid.
            hosList.clear()
            hosList.addAll(filteredHosList)
        }

        private fun deactivateHos(hos: IDriverHos) {
            container?.makeInactive(hos)
            Toast.makeText(activity, getString(R.string.alert_event_made_inactive), Toast.LENGTH_SHORT).show()
        }

        private fun activateHos(hos: IDriverHos) {
            container?.makeActive(hos)
            Toast.makeText(activity, getString(R.string.alert_event_made_active), Toast.LENGTH_SHORT).show()
        }

        override fun bindItemView(position: Int, convertView: View?) {

        }

        // Ids are row positions, so they are not stable across setData calls.
        override fun getItemId(position: Int): Long {
            return position.toLong()
        }
    }
}
