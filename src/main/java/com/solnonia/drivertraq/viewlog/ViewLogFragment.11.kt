package com.solnonia.drivertraq.viewlog

import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CompoundButton
import android.widget.ExpandableListView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.TextView
import com.solnonia.drivertraq.dialogs.TimePickerFragment
import com.solnonia.drivertraq.grid.GridView
import com.solnonia.drivertraq.swipe_listview.SwipeAdapter
import com.solnonia.drivertraq.swipe_listview.SwipeLayout
import com.solnonia.hos.duration.TimeUtils
import com.solnonia.model.IDriverHos
import com.solnonia.model.IDriverViolation
import com.solnonia.vtlib.AppResources
import com.solnonia.vtlib.circularprogressbar.DimenUtil
import com.solnonia.vtlib.history.DriverHistoryEditor
import com.solnonia.vtlib.model.IHosContainerChangedListener
import com.solnonia.vtlib.util.BaseFragment
import com.solnonia.vtlib.util.TooltipHelper
import org.joda.time.DateTime
import org.joda.time.LocalDate

// Part of the class ViewLogFragment: some of its state, the row holder for the log's
// list items and the adapter that fills the event list. Members used here but
// declared in other parts of the class:
//   val is24Hour: Boolean
//   val country: Country
//   fun getDriverDailyUtil(): DailyLogManager
//   inner class EventRowHolder(view: View)
//   EventListAdapter: fun bindHosRow(view: View, holder: EventRowHolder, position: Int, hos: IDriverHos, layout: SwipeLayout): View
//   EventListAdapter: class SwipeToggleClickListener(layout: SwipeLayout)
class ViewLogFragment : BaseFragment(), Handler.Callback,
    CompoundButton.OnCheckedChangeListener, TimePickerFragment.TimePickerTargetListener,
    ExpandableListView.OnGroupClickListener, GridView.GridViewListener, IHosContainerChangedListener
{
    private var tooltipHelper: TooltipHelper? = null
    private var radioButton: RadioButton? = null
    private var violations: List<IDriverViolation>? = null
    private var dateTime: DateTime? = null
    private lateinit var editDate: LocalDate
    private var latitude = 0.0
    private var longitude = 0.0
    private var headerTextView: TextView? = null
    private var statusTextView: TextView? = null
    private var summaryTextView: TextView? = null
    private var footerTextView: TextView? = null
    // Handler(this) sends messages to this fragment's handleMessage and runs on the looper of the
    // thread that constructs the fragment.
    private val handler = Handler(this)

    // Caches a row's child views once. Every id must exist in the row layout with the cast type,
    // or construction throws.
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

    // Rows are the hosList entries plus, while selectedIndex >= 0, one extra row placed directly
    // after the selected entry.
    inner class EventListAdapter() : SwipeAdapter() {
        private var container: DriverHistoryEditor? = null

        private val durationFormatter = org.joda.time.format.PeriodFormatterBuilder()
            .appendHours()
            .appendSuffix("h ")
            .printZeroAlways()
            .minimumPrintedDigits(2)
            .appendMinutes()
            .appendSuffix("m")
            .toFormatter()

        private var hosList = mutableListOf<IDriverHos>()
        private var pendingHosList = mutableListOf<IDriverHos>()
        private var selectedHosList = mutableListOf<IDriverHos>()
        /**
         * -1 means nothing is selected and no extra row is shown.
         */
        private var selectedIndex = -1
        private val hosListsByIndex = android.support.v4.util.LongSparseArray<List<IDriverHos>>()

        fun clearHos() {
            hosList.clear()
            notifyDataSetChanged()
        }

        override fun getSwipeLayoutId(position: Int): Int {
            return AppResources.ViewIds.swipe
        }

        override fun createItemView(position: Int, parent: ViewGroup?): View {
            var holder: EventRowHolder
            val view: View

            val currentFocus = activity.currentFocus
            currentFocus?.clearFocus()

            val li = LayoutInflater.from(activity)
            // With a null parent, the root's layout params from the XML are not applied.
            view = li.inflate(AppResources.Layout.log_listview_item_layout, null)

            val swipe = view.findViewById(getSwipeLayoutId(position)) as SwipeLayout

            // A negative position gets a bare row with no holder, click listener or bound data.
            if (position < 0) {
                return view
            }

            swipe.setOnClickListener(SwipeToggleClickListener(swipe))

            holder = EventRowHolder(view)
            // The holder is stored in the tag so later code can reach the row's views without
            // looking them up again.
            view.tag = holder

            val item = getItem(position)

            // The extra row's item is an Int index, so it is bound from hosList[index] as a
            // cycle-reset row.
            val result = if (item is IDriverHos) {
                bindHosRow(view, holder, position, item, swipe)
            }
            else {
                val hosIndex = item as Int
                bindHosRow(view, holder, hosList[hosIndex], position)
            }

            return result
        }

        /**
         * Returns an IDriverHos for normal rows and the Int selectedIndex for the extra row. With
         * selectedIndex 2 and five entries, positions 0-2 give hosList[0..2], position 3 gives 2,
         * and positions 4-5 give hosList[3..4].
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

        override fun getCount(): Int {
            // Matches getItem: one more row than hosList only while an entry is selected.
            val extraRow = if (selectedIndex < 0) 0 else 1
            return hosList.size + extraRow
        }

        /**
         * Builds the cycle-reset variant: the normal layout, violations and every action button
         * are hidden.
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

            // The status is shown upper-cased, as used or not used, depending on hos.isUsed.
            holder.cycleResetStatusView.text = if (hos.isUsed) getString(AppResources.StringResources.used).toUpperCase() else getString(AppResources.StringResources.not_used).toUpperCase()
            holder.cycleResetTimestampView.text = TimeUtils.formatShortTime(hos.calc.timestamp, is24Hour)

            // The limit comes from the daily record for editDate, not from the event's own
            // timestamp. editDate must be set before any row is bound, or this read throws.
            val driverDaily = driverDailyUtil.getDriverDaily(editDate)
            val hours = driverDaily.getDriveLimits(country).getCycleResetLimit(driverDaily).standardHours
            holder.cycleHoursView.text = hours.toString()
            holder.cycleTextView.text = String.format(getString(AppResources.StringResources.dl_cycle_text), hours)

            return view
        }

        /**
         * True when the text, measured with the view's own paint, needs 150dp or more.
         */
        private fun isTextTooWide(textView: TextView): Boolean {
            val width = textView.width -
                    textView.paddingLeft -
                    textView.paddingRight
            val paint = textView.paint
            val textWidth = paint.measureText(textView.text.toString())
            return textWidth >= DimenUtil.dpToPx(resources, 150f)
        }
    }
}
