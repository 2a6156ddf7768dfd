/*
 * Shows the periods a user's device was disconnected on one chosen day, along with their total.
 * The arrow buttons move selectedDate back or forward a day, never past today, and each move calls
 * updateView, which restarts the loader. onCreateLoader queries disconnection rows that overlap a
 * one-day window taken from hosAlgorithm. handleCursor sums each row's clipped time into the
 * header and hands the cursor to the inner adapter, which formats each row's clipped begin, end
 * and duration. selectedDate is shared by the listener, query, total and rows, and is saved as an
 * ISO date string so a recreated view reopens the same day.
 */
package com.solnonia.vtlib.preferences

import android.app.LoaderManager
import android.content.Context
import android.content.CursorLoader
import android.content.Loader
import android.database.Cursor
import android.os.Bundle
import android.text.TextUtils
import android.text.format.DateFormat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CursorAdapter
import android.widget.ImageButton
import android.widget.ListView
import android.widget.TextView
import com.solnonia.drivertraq.certify.SingleClickListener
import com.solnonia.hos.duration.TimeUtils
import com.solnonia.vtlib.R
import com.solnonia.vtlib.model.impl.ConnectionStatus
import com.solnonia.vtlib.provider.VtContract
import com.solnonia.vtlib.util.BaseFragment
import org.joda.time.DateTime
import org.joda.time.Duration
import org.joda.time.LocalDate
import org.joda.time.format.PeriodFormatterBuilder

class VbusConnectivityReviewFragment : BaseFragment(),
    LoaderManager.LoaderCallbacks<Cursor> {

    private lateinit var adapter: DeviceManagerConnectionStatusCursorAdapter
    private lateinit var durationTV: TextView
    private lateinit var editLogDateTV: TextView
    private lateinit var rightArrowIB: ImageButton
    /**
     * Defaults to today in the default time zone.
     */
    private var selectedDate = LocalDate()

    /**
     * Both arrows share this listener; a click from any other view id still reaches updateView and
     * reloads the current day.
     */
    private val clickListener = object : SingleClickListener() {
        override fun onSingleClick(v: View) {
            if (v.id == R.id.viewLogLeftArrowIB) {
                selectedDate = selectedDate.minusDays(1)
            } else if (v.id == R.id.viewLogRightArrowIB) {
                selectedDate = selectedDate.plusDays(1)
                // Clamped so a forward step never selects a future date; stepping forward from
                // today yields today again.
                if (selectedDate.isAfter(LocalDate())) {
                    selectedDate = LocalDate()
                }
            }
            updateView()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // LocalDate.toString gives the yyyy-MM-dd form that the LocalDate(String) constructor in
        // onCreateView parses back.
        outState.putString(dateKey, selectedDate.toString())
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Restored before the views are built, so the first query and date label use the saved
        // day.
        savedInstanceState?.getString(dateKey)?.let { dateKey ->
            selectedDate = LocalDate(dateKey)
        }

        val root = inflater.inflate(R.layout.fragment_vbus_connectivity_review, container, false)

        durationTV = root.findViewById(R.id.viewLogDurationTv)

        // Starts with no cursor; handleCursor swaps one in when the query finishes.
        adapter = DeviceManagerConnectionStatusCursorAdapter(activity, null)
        (root.findViewById<View>(R.id.list) as ListView).adapter = adapter

        editLogDateTV = root.findViewById<TextView>(R.id.viewLogDateTV)
            .apply {
                root.findViewById<View>(R.id.viewLogLeftArrowIB)
                    .setOnClickListener(clickListener)

                rightArrowIB = root.findViewById<ImageButton>(R.id.viewLogRightArrowIB)
                    .apply { setOnClickListener(clickListener) }
            }

        // initLoader registers this fragment as the callbacks, and updateView then restarts the
        // loader so the query is built from the current selectedDate.
        loaderManager.initLoader(loaderId, Bundle(), this)
        updateView()

        return root
    }

    private fun updateView() {
        // Restarting makes onCreateLoader run again and rebuild the selection arguments for the
        // new selectedDate.
        loaderManager.restartLoader(loaderId, Bundle(), this)
        editLogDateTV.text = TimeUtils.formatDate(selectedDate)
        // The right arrow is disabled while today is shown, so forward navigation stops there.
        rightArrowIB.isEnabled = (!selectedDate.isEqual(LocalDate()))
    }

    override fun onCreateLoader(id: Int, args: Bundle): Loader<Cursor>? {
        return if (id == loaderId) {
            // Overlap test: a row counts if it began before the window ends and either ended at or
            // after the window start or has no end yet. The placeholders are filled in order from
            // values below.
            val conditions = arrayOf(
                "connection_status = ?",
                "begin_timestamp < ?",
                "(end_timestamp >= ? OR end_timestamp IS NULL)",
                "user_id = ?"
            )

            // The window starts at the daily record's startDateTime for the date and runs one day
            // from there.
            val daily = hosAlgorithm.getDailyForDate(selectedDate)
            val beginTime = daily.startDateTime
            val endTime = beginTime.plusDays(1)

            // Order must match the placeholders: the window end pairs with begin_timestamp < ? and
            // the window start with end_timestamp >= ?. Both are compared as epoch milliseconds.
            val values = arrayOf(
                ConnectionStatus.DISCONNECTED.name,
                endTime.millis.toString(),
                beginTime.millis.toString(),
                userServerId.toString()
            )

            // Conditions are joined with and, and rows are sorted by begin_timestamp so the list
            // runs in time order.
            CursorLoader(
                activity,
                VtContract.DeviceManagerConnectionStatus2.CONTENT_URI,
                projection, TextUtils.join(" and ", conditions), values,
                "begin_timestamp"
            )
        } else null
    }

    override fun onLoadFinished(loader: Loader<Cursor>, data: Cursor) {
        handleCursor(loader, data)
    }

    fun handleCursor(loader: Loader<Cursor>, cursor: Cursor) {
        var totalDuration = Duration.millis(0)

        // Only the part of each disconnection that falls on the selected day is counted
        val startDay = selectedDate.toDateTimeAtStartOfDay()
        // minus(1) takes off one millisecond, so endSelection is the last instant of the selected
        // day.
        val endSelection = selectedDate.plusDays(1).toDateTimeAtStartOfDay().minus(1)
        // Rewinds to before the first row so the loop visits every row even if the cursor was
        // moved earlier.
        cursor.moveToPosition(-1)
        while (cursor.moveToNext()) {
            var begin = DateTime(cursor.getLong(beginTimestampColumn))
            if (begin.isBefore(startDay)) {
                begin = startDay
            }
            // A null end means the disconnection is still open, so its time is counted up to now,
            // but no later than the end of the selected day.
            var end = if (cursor.isNull(endTimestampColumn)) {
                DateTime()
            } else {
                DateTime(cursor.getLong(endTimestampColumn))
            }
            if (end.isAfter(endSelection)) {
                end = endSelection
            }
            // For example, a row from 22:00 the day before to 01:30 on the selected day is clipped
            // to 00:00–01:30 and adds 90 minutes.
            val duration = Duration(begin, end)
            totalDuration = totalDuration.plus(duration)
        }

        // Hours are omitted when zero, and a zero minutes field prints only when nothing else
        // does. So 5400000 ms prints 1 hour and 30 minutes, exactly two hours prints 2 hours, an
        // empty total prints 0 minutes, and seconds are dropped.
        val durationFormatter = PeriodFormatterBuilder()
            .printZeroNever().appendHours().appendSuffix(" hour", " hours").appendSeparator(" and ")
            .printZeroRarelyFirst().appendMinutes().appendSuffix(" minute", " minutes")
            .toFormatter()
        durationTV.setText("Total Time Disconnected: " + durationFormatter.print(totalDuration.toPeriod()))
        cursor.moveToFirst()
        // swapCursor hands the cursor to the adapter without closing the previous one, which stays
        // with the loader.
        adapter.swapCursor(cursor)
    }

    override fun onLoaderReset(loader: Loader<Cursor>) {
        // changeCursor(null) closes the adapter's current cursor, if any, and empties the list.
        adapter.changeCursor(null)
    }

    private inner class DeviceManagerConnectionStatusCursorAdapter(context: Context, cursor: Cursor?) : CursorAdapter(context, cursor, 0) {

        /**
         * Indexed by cursor position modulo 2, so even rows get the first drawable and odd rows
         * the second.
         */
        private val rowBackgrounds = intArrayOf(R.drawable.list_view_even_row, R.drawable.list_view_odd_row)

        private inner class Holder(v: View) {
            var beginDateView: TextView = v.findViewById(R.id.tv_begin_date)
            var endDateView: TextView = v.findViewById(R.id.tv_end_date)
            var durationView: TextView = v.findViewById(R.id.viewLogDurationTv)
        }

        override fun newView(context: Context, cursor: Cursor, parent: ViewGroup): View {
            return LayoutInflater.from(context).inflate(R.layout.list_row_vbus_connection_status, parent, false)
        }

        override fun bindView(view: View, context: Context, cursor: Cursor) {
            val is24h = DateFormat.is24HourFormat(context)
            val holder: Holder

            if (view.tag == null) {
                holder = Holder(view)
            } else {
                holder = view.tag as Holder
            }

            view.setBackgroundResource(rowBackgrounds[cursor.position % 2])

            // Begin is clipped to the start of the same daily record that sets the query window.
            var begin = DateTime(cursor.getLong(beginTimestampColumn))
            val daily = hosAlgorithm.getDailyForDate(selectedDate)
            if (begin.isBefore(daily.startDateTime)) {
                begin = daily.startDateTime
            }
            var end: DateTime? = if (cursor.isNull(endTimestampColumn)) {
                null
            } else {
                DateTime(cursor.getLong(endTimestampColumn))
            }

            // End is capped 1 ms short of the end of the selected day. With the day starting at
            // 00:00, the cap is 23:59:59.999 that day.
            val endOfDay = daily.startDateTime.plusDays(1).minus(1)
            if (end != null && end.isAfter(endOfDay)) {
                end = endOfDay
            }

            // An open disconnection's duration runs up to now while its end column is left blank.
            val duration = Duration(begin, end ?: DateTime())
            holder.beginDateView.text = TimeUtils.formatTimeWithSeconds(begin, is24h)

            holder.endDateView.text = end?.let { TimeUtils.formatTimeWithSeconds(it, is24h) } ?: ""
            holder.durationView.text = TimeUtils.formatDuration(duration, true)
        }
    }

    companion object {
        /**
         * Bundle key under which selectedDate is saved and restored.
         */
        private val dateKey = "DATE"
        private val loaderId = 1
        private val projection = arrayOf(
            "_id",
            "connection_status",
            "begin_timestamp",
            "end_timestamp"
        )
        /**
         * Indexes into projection: 2 is begin_timestamp and 3 is end_timestamp, so reordering
         * projection means updating these.
         */
        private val beginTimestampColumn = 2
        private val endTimestampColumn = 3

        fun newInstance(): VbusConnectivityReviewFragment {
            val fragment = VbusConnectivityReviewFragment()

            // The arguments bundle is empty; the day comes from saved state or defaults to today.
            val args = Bundle()
            fragment.arguments = args

            return fragment
        }
    }
}
