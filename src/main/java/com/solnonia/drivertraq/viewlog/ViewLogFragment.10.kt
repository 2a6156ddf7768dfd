package com.solnonia.drivertraq.viewlog

import android.graphics.Paint
import android.graphics.Typeface
import android.os.Bundle
import android.os.Handler
import android.support.v4.content.ContextCompat
import android.support.v4.util.LongSparseArray
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.View.GONE
import android.view.ViewGroup
import android.widget.BaseExpandableListAdapter
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.ExpandableListView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.TextView
import com.solnonia.hos.util.DrivingIntervals
import com.solnonia.hos.duration.TimeUtils
import com.solnonia.drivertraq.certify.ClickDebounce
import com.solnonia.drivertraq.dialogs.TimePickerFragment
import com.solnonia.drivertraq.dialogs.UncertifyLogDialog
import com.solnonia.drivertraq.grid.GridView
import com.solnonia.model.IDriverCalc
import com.solnonia.model.IDriverHos
import com.solnonia.model.IDriverViolation
import com.solnonia.model.impl.EventType
import com.solnonia.model.impl.RecordOrigin
import com.solnonia.model.impl.RecordStatus
import com.solnonia.model.impl.RegulationMode
import com.solnonia.vtlib.R
import com.solnonia.vtlib.dialogs.ConfirmDialog
import com.solnonia.vtlib.model.IHosContainerChangedListener
import com.solnonia.vtlib.util.BaseFragment
import com.solnonia.vtlib.util.DailyLogManager
import com.solnonia.vtlib.util.DeviceUtils
import com.solnonia.vtlib.util.TooltipHelper
import com.solnonia.vtlib.util.ViolationCircleRenderer

import org.joda.time.DateTime
import org.joda.time.Duration
import org.joda.time.Interval
import org.joda.time.format.PeriodFormatter
import org.joda.time.format.PeriodFormatterBuilder

class ViewLogFragment : BaseFragment(), Handler.Callback, CompoundButton.OnCheckedChangeListener, ExpandableListView.OnGroupClickListener, TimePickerFragment.TimePickerTargetListener, GridView.GridViewListener, IHosContainerChangedListener {

    /**
     * Messages posted to this handler are delivered to this fragment's handleMessage on the thread
     * that made it.
     */
    private val handler = Handler(this)

    private lateinit var adapter: ExpandableHosAdapter

    private lateinit var containerOne: LinearLayout
    private lateinit var centerLayout: LinearLayout
    private lateinit var containerThree: LinearLayout

    private lateinit var containerView: View

    private lateinit var startLocationEdit: EditText

    private lateinit var dateTv: TextView
    private lateinit var dateSelector: ViolationCircleRenderer
    private lateinit var dateFormatHelper: TooltipHelper


    private lateinit var locationView: TextView
    private lateinit var rightHandleTimeTextView: TextView

    private lateinit var drivingRb: RadioButton
    private lateinit var offDutyRb: RadioButton
    private lateinit var beginTime: DateTime
    private lateinit var endTime: DateTime

    private var driveHours: Double = 0.0
    private var dutyHours: Double = 0.0

    private lateinit var cycleStatusTv: TextView
    private lateinit var cycleHoursTv: TextView

    private lateinit var violations: List<IDriverViolation>

    /**
     * Groups are the day's events plus an optional cycle-reset summary row. Children are the edit
     * history of each event.
     */
    private inner class ExpandableHosAdapter : BaseExpandableListAdapter() {

        private val inflater = LayoutInflater.from(appContext)
        private lateinit var hosList: List<IDriverHos>
        private lateinit var childHosList: List<IDriverHos>
        private lateinit var childrenById: LongSparseArray<List<IDriverHos>>
        // Hours take at least one digit and minutes two, with zeros always printed, so an empty
        // period prints "0:00m".
        private val durationFormatter: PeriodFormatter = (PeriodFormatterBuilder()).minimumPrintedDigits(1).printZeroAlways()
                .appendHours()
                .appendSeparator(":")
                .minimumPrintedDigits(2)
                .printZeroAlways()
                .appendMinutes()
                .appendSuffix("m")
                .toFormatter()
        // Index into hosList of the event followed by a cycle-reset summary row; any negative
        // value means no summary row is shown.
        private var insertedIndex = 0

        // Holds the group position and row holder it was made with, so the buttons act on that row
        // only.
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

        override fun getChildView(groupPosition: Int, childPosition: Int, isLastChild: Boolean, convertView: View?, parent: ViewGroup): View? {
            val hos = getChildHos(groupPosition, childPosition)

            var rowView = convertView

            if (hos != null) {
                val holder: LogRowHolder

                if (rowView == null) {
                    rowView = inflater.inflate(R.layout.list_row_view_log, null)
                    holder = LogRowHolder(rowView)

                    rowView.tag = holder
                } else {
                    holder = rowView.tag as LogRowHolder
                }

                // Child rows are inactive history records and always take the inactive layout.
                return bindInactiveEventRow(rowView, holder, groupPosition, hos)
            }
            // A null is returned when the group has no child at this position.
            return null
        }

        override fun getChild(groupPosition: Int, childPosition: Int): Any? {
            return getChildHos(groupPosition, childPosition)
        }

        // Children are edit-history records keyed by the group event's id. Returns null when that
        // event has none.
        fun getChildHos(groupPosition: Int, childPosition: Int): IDriverHos? {
            val hos = getGroup(groupPosition) as IDriverHos
            val children = childrenById[hos.id]

            return children?.get(childPosition)
        }

        override fun getChildrenCount(groupPosition: Int): Int {
            val hos = getGroup(groupPosition) as IDriverHos
            val children = childrenById[hos.id]

            // An event with no entry in childrenById has no children.
            return children?.size ?: 0
        }

        override fun getChildId(groupPosition: Int, childPosition: Int): Long {
            return childPosition.toLong()
        }

        override fun getGroupCount(): Int {
            // The summary row, when present, is one extra group on top of the events in hosList.
            return hosList.size + if (insertedIndex < 0) 0 else 1
        }

        override fun getGroupId(groupPosition: Int): Long {
            // With insertedIndex = 2, positions 0 to 2 map to ids 0 to 2 and position 3 maps to id
            // 4.
            return if (insertedIndex < 0 || groupPosition <= insertedIndex) {
                groupPosition.toLong()
            } else groupPosition + 1.toLong()
        }

        override fun getGroup(groupPosition: Int): Any? {
            // Groups after the summary row shift by one. With insertedIndex = 2, position 3 yields
            // the Int 2 (the summary row) and position 4 yields hosList[3].
            if (insertedIndex < 0 || groupPosition <= insertedIndex) {
                return hosList[groupPosition]
            } else {
                // The summary row right after insertedIndex is represented by the index itself
                return if (groupPosition == insertedIndex + 1) {
                    insertedIndex
                } else hosList[groupPosition - 1]
            }
        }

        override fun getGroupView(groupPosition: Int, isExpanded: Boolean, convertView: View?, parent: ViewGroup): View {
            var rowView = convertView

            val holder: LogRowHolder

            // Views without a holder tag are inflated afresh. Inflating against the parent without
            // attaching keeps its layout params.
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
                // A non-event group holds the Int index of the event above it, so the summary is
                // built from that event in hosList.
                rowView = bindSummaryRow(rowView, holder, hosList[itemData as Int])
            }

            return rowView
        }

        // Rows are recycled, so a struck-through view has to be reset before it shows an active
        // event. Only the strike-through bit is cleared and other paint flags are kept.
        private fun clearStrikethrough(holder: LogRowHolder) {
            holder.beginTimeTv.setTypeface(null, Typeface.NORMAL)
            holder.beginTimeTv.paintFlags = holder.beginTimeTv.paintFlags and Paint.STRIKE_THRU_TEXT_FLAG.inv()

            holder.durationTv.setTypeface(null, Typeface.NORMAL)
            holder.durationTv.paintFlags = holder.durationTv.paintFlags and Paint.STRIKE_THRU_TEXT_FLAG.inv()

            holder.dutyTv.setTypeface(null, Typeface.NORMAL)
            holder.dutyTv.paintFlags = holder.dutyTv.paintFlags and Paint.STRIKE_THRU_TEXT_FLAG.inv()

            holder.locationTv.setTypeface(null, Typeface.NORMAL)
            holder.locationTv.paintFlags = holder.locationTv.paintFlags and Paint.STRIKE_THRU_TEXT_FLAG.inv()

            holder.notesTv.setTypeface(null, Typeface.NORMAL)
            holder.notesTv.paintFlags = holder.notesTv.paintFlags and Paint.STRIKE_THRU_TEXT_FLAG.inv()
        }

        private fun applyStrikethrough(holder: LogRowHolder) {
            holder.beginTimeTv.setTypeface(null, Typeface.ITALIC)
            holder.beginTimeTv.paintFlags = holder.beginTimeTv.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG

            holder.durationTv.setTypeface(null, Typeface.ITALIC)
            holder.durationTv.paintFlags = holder.durationTv.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG

            holder.dutyTv.setTypeface(null, Typeface.ITALIC)
            holder.dutyTv.paintFlags = holder.dutyTv.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG

            holder.locationTv.setTypeface(null, Typeface.ITALIC)
            holder.locationTv.paintFlags = holder.locationTv.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG

            holder.notesTv.setTypeface(null, Typeface.ITALIC)
            holder.notesTv.paintFlags = holder.notesTv.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
        }

        private fun bindEventRow(rowView: View, holder: LogRowHolder,
                                 position: Int, hos: IDriverHos): View {
            holder.nonCycleResetLl.setVisibility(View.VISIBLE)
            holder.cycleResetLl.setVisibility(GONE)

            val hosIndex = childHosList.indexOf(hos)
            // The number comes from childHosList, so an event not found there gets -1 and is shown
            // as 0.
            holder.rowNumTv.text = (hosIndex + 1).toString()

            // Clamp the event to this log's day window, so a record crossing the day boundary
            // shows only the part that falls on this day.
            var beginTime = hos.eventTime
            if (beginTime.isBefore(this@ViewLogFragment.beginTime)) {
                beginTime = this@ViewLogFragment.beginTime
            }

            var endTime = hos.endTimestamp
            if (endTime.isAfter(this@ViewLogFragment.endTime)) {
                endTime = this@ViewLogFragment.endTime
            }

            holder.beginTimeTv.text = TimeUtils.formatShortTime(beginTime, is24Hour)

            // Zero-length events show a blank duration. Otherwise the exempt part of the clamped
            // interval is left out, and 1 h 5 min prints as "1:05m".
            if (hos.duration.isEqual(Duration.ZERO)) {
                holder.durationTv.text = ""
            } else {
                val duration = DrivingIntervals.excludeExemptDuration(hos, Interval(beginTime, endTime))

                holder.durationTv.text = durationFormatter.print(duration.toPeriod())
            }

            val daily = hosAlgorithm.getDailyForDate(editDate)

            val active = hos.recordStatus == RecordStatus.Active
            var dutyText = DeviceUtils.getEventLabel(appContext, hos.eventType.labelKey, hos.eventType.label)

            // Label used for on-duty not-driving events.
            if (dutyText == "OnDuty ND") {
                dutyText = "OnDuty"
            }

            // In ELD mode, an edited active ELD record gets a blue asterisk before its label, and
            // a non-active record gets "/" plus its status label after it.
            if (RegulationMode.ELD == regulationMode) {
                val edited = if (hos.regulationMode == RegulationMode.ELD && hos.isEdited && active)
                    "<font color='#0000EE'>*</font>"
                else
                    ""
                val status = if (active) "" else "/" + hos.recordStatus.label
                dutyText = edited + dutyText + status
            }

            // Parsed as HTML so the font tag in the label is drawn instead of shown as text.
            holder.dutyTv.text = Html.fromHtml(dutyText)

            if (hos.recordStatus == RecordStatus.Active) {
                clearStrikethrough(holder)
            } else {
                applyStrikethrough(holder)
            }

            holder.locationTv.text = hos.location
            holder.notesTv.text = hos.notes

            val driverDaily = hosAlgorithm.getDriverDaily(this@ViewLogFragment.beginTime)
            val algorithm = hosAlgorithm
            val country = algorithm.country
            val shiftHours = DailyLogManager.getShiftHours(driverDaily, country)

            holder.deleteEventsBtn.setVisibility(if (appPreferences.canDeleteEvents()) View.VISIBLE else GONE)

            val calc = hos.calc

            // Only violations within this log's range are shown.
            showViolations(getViolationsInRange(calc.violations), holder.violationsWrapperLl)

            // Edit is hidden for events at epoch 0 and for events ending more than shiftHours days
            // before the day start. INVISIBLE keeps the row's layout in place.
            val hideButtons = hos.eventTime.isEqual(DateTime(0L)) || hos.endTimestamp.isBefore(daily.dayStart.minusDays(shiftHours))

            val isPendingCancelOrRejected = hos.recordStatus == RecordStatus.InactiveChangeRejected || hos.recordStatus == RecordStatus.InactiveChangeRequested

            val cannotEdit = !active && hos.recordOrigin == RecordOrigin.Auto

            holder.editEventsBtn.text = getString(if (hos.eventType.isNonDutyRecordType) R.string.dl_note else R.string.dl_event)
            holder.editEventsBtn.setVisibility(if (hideButtons) View.INVISIBLE else View.VISIBLE)
            // Editing is blocked on certified days, on inactive auto-recorded events, and while a
            // change is requested or rejected.
            holder.editEventsBtn.setEnabled(!(daily.isCertified || cannotEdit || isPendingCancelOrRejected))

            holder.nonCycleResetLl.setEnabled(!daily.isCertified)

            // Listeners are set again on every bind because recycled rows would otherwise keep the
            // handlers of an earlier event.
            holder.editEventsBtn.setOnClickListener(object : View.OnClickListener {
                override fun onClick(p0: View?) {
                    if (!ClickDebounce.isDebounced()) {
                        val localDate = hos.eventTime.toLocalDate()
                        // The daily is read again for the event's own date, which may be an
                        // earlier day than the one on screen.
                        val daily = hosAlgorithm.getDailyForDate(localDate)

                        if (daily.isCertified) {
                            val args = Bundle()
                            args.putString("message", resources.getString(R.string.uncertify_log_message_previous_day))

                            val dialog = UncertifyLogDialog.newInstance(localDate, args)
                            dialog.show(fragmentManager, "ConfirmUncertifyDialog")
                        } else if (hos.eventType == EventType.YardMoves || hos.eventType == EventType.PersonalUse) {
                            // Yard moves and personal use are passed along with the next editable
                            // event after this position in hosList, or null when none follows.
                            var nextHos: IDriverHos? = null
                            var i = position + 1

                            val size = hosList.size

                            while (i < size) {
                                val hos = hosList[i]
                                if (hos.isEditable) {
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

            holder.deleteEventsBtn.setOnClickListener(object : View.OnClickListener {
                override fun onClick(p0: View?) {
                    if (!ClickDebounce.isDebounced()) {
                        val args = Bundle()
                        // The event id goes in the dialog arguments. The answer comes back to this
                        // fragment under REQUEST_DELETE_HOS.
                        args.putSerializable(ARG_HOS_ID, hos.id)

                        val dialog = ConfirmDialog.newInstance(getString(R.string.delete_event), getString(R.string.delete_event_message), args)
                        dialog.setTargetFragment(this@ViewLogFragment, REQUEST_DELETE_HOS)
                        dialog.show(activity.fragmentManager, null)
                    }
                }
            })

            val children = childrenById[hos.id]
            val hasChildren = children != null && !children.isEmpty()

            if (hasChildren) {
                // INVISIBLE rather than GONE keeps the columns of rows lined up whether or not
                // they have edit history.
                holder.editHistoryLl.setVisibility(View.VISIBLE)
            } else {
                holder.editHistoryLl.setVisibility(View.INVISIBLE)
            }

            // Both buttons share one toggle. It flips the group's expansion and shows whichever
            // button matches the new state.
            holder.expandEditHistoryBtn.setOnClickListener(GroupToggleListener(position, holder))
            holder.collapseEditHistoryBtn.setOnClickListener(GroupToggleListener(position, holder))

            // The background is set on every bind because a recycled view may last have been a
            // summary row with its own color.
            rowView.setBackgroundResource(if (selectedHos === hos) R.drawable.list_view_selected else R.drawable.list_view_odd_row)

            return rowView
        }

        private fun bindInactiveEventRow(rowView: View, holder: LogRowHolder,
                                         position: Int, hos: IDriverHos): View {
            holder.nonCycleResetLl.setVisibility(View.VISIBLE)
            holder.cycleResetLl.setVisibility(GONE)

            val time = hos.eventTime

            holder.beginTimeTv.text = TimeUtils.formatShortTime(time, is24Hour)

            val active = hos.recordStatus == RecordStatus.Active
            val dutyText = DeviceUtils.getEventLabel(appContext, hos.eventType.labelKey, hos.eventType.label)
            val status = if (active) "" else "/" + hos.recordStatus.label
            holder.dutyTv.text = Html.fromHtml(dutyText + status)

            if (hos.isEdited) {
                applyStrikethrough(holder)
            } else {
                applyStrikethrough(holder)
            }

            holder.locationTv.text = hos.location
            holder.notesTv.text = hos.notes

            // The violations are looked up per record id. A record with no calc shows none.
            val driverCalc: IDriverCalc? = driverCalcDbHelper.getByHosId(hos.id)

            val violations = if (driverCalc != null) ArrayList(driverCalc.violations) else emptyList<IDriverViolation>()

            showViolations(violations, holder.violationsWrapperLl)

            // History rows cannot be edited, deleted or expanded.
            holder.editEventsBtn.visibility = View.INVISIBLE
            holder.expandEditHistoryBtn.visibility = GONE
            holder.deleteEventsBtn.visibility = GONE

            return rowView
        }

        private fun bindSummaryRow(rowView: View, holder: LogRowHolder, hos: IDriverHos): View {
            // The summary row shows the cycle-reset section in place of the event columns.
            holder.nonCycleResetLl.setVisibility(GONE)
            holder.cycleResetLl.setVisibility(View.VISIBLE)

            rowView.setBackgroundColor(ContextCompat.getColor(appContext, R.color.AliceBlue))

            holder.cycleResetStatusTv.text = (if (hos.isUsed) getString(R.string.used) else getString(R.string.not_used)).toUpperCase()
            holder.calcTimeTv.text = TimeUtils.formatShortTime(hos.calc.calcTime, is24Hour)


            val driverDaily = hosAlgorithm.getDailyForDate(editDate)
            val driveLimits = driverDaily.getDriveLimits(country)

            // The cycle-reset limit is taken from the drive limits of the day being edited under
            // the algorithm's country.
            val cycleLimit = driveLimits.getCycleResetLimit(driverDaily)
            val standardHours = cycleLimit.standardHours

            holder.cycleHoursTv.setText(standardHours.toString())
            holder.cycleTextTv.text = String.format(getString(R.string.dl_cycle_text), standardHours)

            return rowView
        }
    }
}
