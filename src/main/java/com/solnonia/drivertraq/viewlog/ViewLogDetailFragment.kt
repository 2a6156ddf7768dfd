/*
 * Shows one day's driver duty log as a read-only screen and turns it into one image. The screen
 * has a header with the day's driver, vehicle, carrier, cycle and duty grid, an expandable list of
 * duty records, and a footer with legends and the signature. onCreate reads the day and settings
 * from the arguments and app components, onCreateView builds the views and calls refreshViews, and
 * refreshViews fills them, filters the history to the day's range and feeds the adapter. The range
 * held in beginTime and endTime is shared by the header, the adapter, the violation filter and the
 * capture, so updateTimeRange must run before them. Algorithm-change callbacks and handler
 * messages repeat the refresh, and each refresh re-renders the header, group rows and footer into
 * a bitmap that is shown and saved as a JPEG.
 */
package com.solnonia.drivertraq.viewlog

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Typeface
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.support.v4.content.ContextCompat
import android.text.Html
import android.text.TextUtils
import android.text.format.DateFormat
import android.util.DisplayMetrics
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.BaseExpandableListAdapter
import android.widget.ExpandableListView
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.solnonia.drivertraq.grid.GridView
import com.solnonia.drivertraq.log_review.RoadsideInspectionFragment
import com.solnonia.drivertraq.log_review.photoActivity
import com.solnonia.hos.duration.TimeUtils
import com.solnonia.hos.util.DrivingIntervals
import com.solnonia.model.IDriverDaily
import com.solnonia.model.IDriverHos
import com.solnonia.model.IDriverViolation
import com.solnonia.model.impl.Country
import com.solnonia.model.impl.HosException
import com.solnonia.model.impl.OdometerUnits
import com.solnonia.model.impl.RecordOrigin
import com.solnonia.model.impl.RecordStatus
import com.solnonia.model.impl.RegulationMode
import com.solnonia.vtlib.R
import com.solnonia.vtlib.model.IHosAlgorithm
import com.solnonia.vtlib.model.IHosContainerChangedListener
import com.solnonia.vtlib.circularprogressbar.DimenUtil
import com.solnonia.vtlib.media.BitmapScaler
import com.solnonia.vtlib.model.impl.DriverDailyDocument
import com.solnonia.vtlib.preferences.AppPreferences
import com.solnonia.vtlib.provider.adapters.DriverCalcCache
import com.solnonia.vtlib.util.BaseFragment
import com.solnonia.vtlib.util.DailyLogManager
import com.solnonia.vtlib.util.DeviceUtils
import com.solnonia.vtlib.util.HosHistoryUtils.Companion as HosHistoryUtils
import com.solnonia.vtlib.util.TooltipHelper

import org.joda.time.DateTime
import org.joda.time.Duration
import org.joda.time.Interval
import org.joda.time.LocalDate

import java.util.EnumSet
import java.util.SortedSet

/**
 * Acts as its own Handler callback for timed refreshes, as the group-click listener of its list
 * and as a listener for HOS algorithm changes.
 */
class ViewLogDetailFragment : BaseFragment(), Handler.Callback, ExpandableListView.OnGroupClickListener,
        IHosContainerChangedListener {

    /**
     * Start of the shown log day. updateTimeRange sets it on each refresh, and the header, adapter
     * and violation filter read it, so it must be set before any of them.
     */
    private lateinit var beginTime: DateTime
    /**
     * End of the range: one day after beginTime for a certified or past log, or the current time
     * for today's open log.
     */
    private lateinit var endTime: DateTime
    private lateinit var violations: List<IDriverViolation>
    private lateinit var editDate: LocalDate
    private lateinit var country: Country
    private lateinit var editLogExpandableAdapter: EditLogExpandableAdapter
    private lateinit var expandableList: ExpandableListView
    private lateinit var historyEditLegendsLL: LinearLayout
    private var devicePrefFlag: Boolean = false
    private lateinit var toolTipText: TooltipHelper
    private lateinit var hosList: List<IDriverHos>
    /**
     * bindHosRow compares it by identity to choose the highlighted background.
     */
    private var selectedHos: IDriverHos? = null
    private var is24Hour: Boolean = false
    private lateinit var driverCalcDbHelper: DriverCalcCache
    private lateinit var devicePrefs: AppPreferences
    private lateinit var regulationMode: RegulationMode
    private lateinit var gridView: GridView
    private lateinit var startHourTV: TextView
    private lateinit var cycleTV: TextView
    private lateinit var signatureIV: ImageView
    private lateinit var driverTv: TextView
    private lateinit var driverIdTv: TextView
    private lateinit var coDriverTv: TextView
    private lateinit var distanceTv: TextView
    private lateinit var carrierTv: TextView
    private lateinit var shippingTv: TextView
    private lateinit var vehicleTv: TextView
    private lateinit var trailerIdTV: TextView
    private lateinit var mainOfficeAddressTv: TextView
    private lateinit var exceptionTv: TextView
    private lateinit var mBitmap: Bitmap
    private lateinit var detailRoot: FrameLayout
    private lateinit var headerView: View
    private lateinit var footerView: View
    private lateinit var tvDate: TextView
    private lateinit var image: ImageView
    private lateinit var listViewParent: FrameLayout
    private var signature: String? = null
    /**
     * Passed in through newInstance and shown unchanged in the distance field.
     */
    private var totalMilesToday: String = ""

    /**
     * Delivers messages to this fragment's handleMessage, which posts the next one itself.
     */
    private val handler = Handler(this)

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Resizes the window for the soft keyboard and keeps the keyboard hidden on entry.
        activity.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE or
                WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Keeps this instance, and so its fields, across configuration changes of the activity.
        retainInstance = true

        driverCalcDbHelper = applicationComponent.driverCalcCache
        devicePrefs = applicationComponent.preferencesManager
        // Falls back to ELD rules when no asset is in the session. The mode decides the legend,
        // the edit markers and whether child rows are built.
        regulationMode = if (applicationComponent.sessionManager.currentAsset == null) {
            RegulationMode.ELD
        } else applicationComponent.sessionManager.currentAsset.regulationModeValue
        // An empty string means no date, as newInstance writes it for a null date. In that case
        // the log date that contains the current time is used; otherwise the ISO text is parsed.
        val serializable = arguments.getSerializable(VIEW_DATE_KEY) as String
        totalMilesToday = arguments.getString(TOTAL_MILES_TODAY_KEY)
        val date = if (TextUtils.isEmpty(serializable)) hosAlgorithm.getLogDate(DateTime.now()) else LocalDate.parse(serializable)
        editDate = date
        country = userPreferences.country
        hosList = hosAlgorithm.allDriverHos
        toolTipText = TooltipHelper()
        devicePrefFlag = devicePrefs.isEnabled
        // Read once here, so a change of the system clock format shows only after the fragment is
        // created again.
        is24Hour = DateFormat.is24HourFormat(appContext)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_view_log_details, container, false)

        // Header and footer are inflated without a parent so they can be added to the list and
        // also captured on their own into the bitmap.
        headerView = inflater.inflate(R.layout.fragment_view_log_detail_header, null)
        footerView = inflater.inflate(R.layout.fragment_view_log_bottom, null)
        historyEditLegendsLL = footerView.findViewById(R.id.historyEditLegendsLL)

        expandableList = view.findViewById(R.id.list)
        image = view.findViewById(R.id.image)
        listViewParent = view.findViewById(R.id.list_view_parent)

        expandableList.dividerHeight = 2
        expandableList.setGroupIndicator(null)
        expandableList.isClickable = true
        // Header and footer scroll together with the list rows.
        expandableList.addFooterView(footerView)
        expandableList.addHeaderView(headerView)
        editLogExpandableAdapter = EditLogExpandableAdapter(activity)
        expandableList.setAdapter(editLogExpandableAdapter)
        for (i in 0 until editLogExpandableAdapter.groupCount) {
            expandableList.expandGroup(i)
        }
        expandableList.setOnGroupClickListener(this)

        gridView = headerView.findViewById(R.id.gridView)
        startHourTV = headerView.findViewById(R.id.startHourTV)
        cycleTV = headerView.findViewById(R.id.cycleTV)

        signatureIV = footerView.findViewById(R.id.settingsSignatureIV)
        driverTv = headerView.findViewById(R.id.driverTv)
        driverIdTv = headerView.findViewById(R.id.driverIdTv)
        coDriverTv = headerView.findViewById(R.id.coDriverTv)
        distanceTv = headerView.findViewById(R.id.distanceTv)
        carrierTv = headerView.findViewById(R.id.carrierTv)
        shippingTv = headerView.findViewById(R.id.shippingTv)
        vehicleTv = headerView.findViewById(R.id.vehicleTv)
        trailerIdTV = headerView.findViewById(R.id.trailerIdTV)
        mainOfficeAddressTv = headerView.findViewById(R.id.mainOfficeAddressTv)
        exceptionTv = headerView.findViewById(R.id.exceptionTv)
        detailRoot = view.findViewById(R.id.detail_root)
        tvDate = view.findViewById(R.id.tv_date)

        // Both the container and the image open photoActivity.
        detailRoot.setOnClickListener { openPhoto() }
        image.setOnClickListener { openPhoto() }

        // Fills the views at once, so the delayed bitmap capture is scheduled from the view's
        // first creation.
        refreshViews()
        return view
    }

    /**
     * Every group tap opens the photo screen. Returning true consumes the click, so groups neither
     * collapse nor expand.
     */
    override fun onGroupClick(parent: ExpandableListView, v: View, groupPosition: Int, id: Long): Boolean {
        editLogExpandableAdapter.getGroup(groupPosition)
        openPhoto()
        return true
    }

    /**
     * The signature bitmap is rebuilt from the stored signature text on each refresh.
     */
    private fun updateSignature() {
        signature = userPreferences.driverSignature
        signatureIV.setImageBitmap(DeviceUtils.signatureBitmap(signature))
    }

    /**
     * Rebuilds every view from the daily log for editDate. The time range is set first because the
     * start hour, the history filter, the violations and the adapter rows all read it. The
     * shipping field is filled later by a worker thread, and the bitmap capture runs 300 ms later,
     * once the list has laid out the new data.
     */
    private fun refreshViews() {
        val daily = hosAlgorithm.getDailyForDate(editDate)
        updateSignature()
        updateTimeRange(daily)

        // INVISIBLE rather than GONE keeps the footer at the same height whether or not the day is
        // certified.
        signatureIV.visibility = if (daily.isCertified) View.VISIBLE else View.INVISIBLE

        val coDriver = daily.coDriverName
        // A name made only of blanks or control characters counts as no co-driver and shows the
        // default text.
        coDriverTv.text = if (coDriver != null && !TextUtils.isEmpty(coDriver.trim { it <= ' ' })) {
            coDriver
        } else {
            resources.getString(R.string.dl_violation_default)
        }
        driverTv.text = daily.driverName
        driverIdTv.text = daily.userName
        distanceTv.text = totalMilesToday
        carrierTv.text = daily.carrier

        // Collect the reference numbers of documents changed on the shown day
        Thread(Runnable {
            // Runs off the main thread because it queries the document cache. Each reference is
            // followed by two spaces, so references A1 and B2 give "A1  B2  ".
            var documents: String = ""
            val dbDoc = applicationComponent.driverDailyDocumentCache.findAllByUser(daily.userServerId) as List<DriverDailyDocument>
            for (d in dbDoc) {
                // Matching both day of year and year compares calendar dates only; the time of day
                // of the change is ignored.
                if (d.lastChangedDate != null && d.lastChangedDate.dayOfYear == editDate.dayOfYear && d.lastChangedDate.year == editDate.year) {
                    documents += "${d.referenceNumber}  "
                }
            }
            // Back on the UI thread, the text is set only while the fragment is still attached.
            // activity may already be null by then.
            activity?.runOnUiThread { if (isAdded) shippingTv.text = documents }
        }).start()

        val equipmentUtil = applicationComponent.equipmentUtil
        // The primary asset's name wins; otherwise the daily's vehicle id is used, or empty when
        // that is empty too.
        val asset = when {
            equipmentUtil.getPrimaryAsset(userSession) != null -> equipmentUtil.getPrimaryAsset(userSession).name

            equipmentUtil.getPrimaryAsset(userSession) == null -> {
                val eventAsset = daily.vehicleId
                if (!eventAsset.isEmpty()) daily.vehicleId else ""
            }
            else -> ""
        }

        vehicleTv.text = asset

        // Trailer names are joined with a comma and a space, such as "T1, T2". An empty list gives
        // empty text.
        val asJoined = daily.attachedTrailerNames.toTypedArray()
        trailerIdTV.text = TextUtils.join(", ", asJoined)
        mainOfficeAddressTv.text = daily.mainOfficeAddress
        // When there are no exceptions, the view keeps whatever text it already had.
        if (daily.exceptions.isNotEmpty()) {
            exceptionTv.text = daily.exceptions.toString()
        }
        tvDate.text = TimeUtils.formatDate(daily.logDate)

        // The grid is given the new daily and invalidated so it redraws the duty chart.
        gridView.setDaily(daily).invalidate()

        val startHourString = resources.getString(R.string.dl_start_hour_default)
        val startOfDayFormat = getString(if (is24Hour) R.string.dl_start_hour_24hours_format else R.string.dl_start_hour_format)
        val cycle = daily.getCycle(hosAlgorithm.country)
        cycleTV.text = cycle.name
        // The start-hour pattern follows the 12- or 24-hour setting read in onCreate.
        startHourTV.text = String.format(startHourString, beginTime.toString(startOfDayFormat))

        // Only records for the current regulation mode within the range reach the legend, the
        // violations and the adapter.
        val drawHistoryList = HosHistoryUtils.filterHistoryForRegulation(hosList, beginTime, endTime, regulationMode)
        updateLegendsAndViolations(regulationMode, daily, drawHistoryList)
        updateAdapterData(drawHistoryList)
        showExceptions()

        // The delay lets the list lay out its rows so their width is known before capture. The
        // check skips the capture when the fragment was detached or its view destroyed in the
        // meantime.
        Handler().postDelayed(Runnable {
            if (!isAdded || view == null) return@Runnable
            mBitmap = captureExpandableList(expandableList)
            // A capture above the first byte limit is scaled by BitmapScaler before saving. The
            // scaled copy is shown only when it is within the second limit; otherwise the full
            // bitmap is shown.
            if (mBitmap!!.byteCount > 10485760) {
                val scaledBitmap = BitmapScaler.scale(mBitmap!!, 2)
                RoadsideInspectionFragment.saveBitmapAsJpeg(scaledBitmap, activity.filesDir.path, "driver_log")
                if (scaledBitmap.byteCount <= 5242880) {
                    image.setImageBitmap(scaledBitmap)
                    image.scaleType = ImageView.ScaleType.FIT_XY
                } else {
                    image.setImageBitmap(mBitmap)
                }
            } else {
                image.setImageBitmap(mBitmap)
                RoadsideInspectionFragment.saveBitmapAsJpeg(mBitmap!!, activity.filesDir.path, "driver_log")
            }
            listViewParent.removeViewAt(0)
        }, 300)
    }

    /**
     * Starts photoActivity with an intent that carries no extras.
     */
    fun openPhoto() {
        val intent = Intent()
        intent.setClass(activity, photoActivity::class.java)
        startActivity(intent)
    }

    /**
     * Draws a view at its measured size into an RGB_565 bitmap. An unmeasured view gives a 1 by 1
     * bitmap, because createBitmap rejects a zero width or height.
     */
    fun captureView(view: View): Bitmap {
        var width = view.measuredWidth
        var height = view.measuredHeight

        if (width <= 0 || height <= 0) {
            width = 1
            height = 1
        }

        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565)

        val canvas = Canvas(bitmap)
        view.draw(canvas)

        return bitmap
    }


    /**
     * Renders each group row through the adapter instead of reading the list's children, so rows
     * scrolled off screen are captured too; child rows are not drawn. Each row is measured at the
     * list's width with free height, laid out and cached, and the caches are drawn top to bottom.
     * For example, rows of 120 and 80 px give a 200 px tall body. stackBitmaps then puts the
     * header above and the footer below.
     */
    fun captureExpandableList(view: View): Bitmap {
        val listView = expandableList
        val adapter = editLogExpandableAdapter

        val groupCount = adapter.groupCount

        val bitmaps = ArrayList<Bitmap>()
        var totalHeight = 0
        for (i in 0 until groupCount) {
            val groupView = adapter.getGroupView(i, false, null, listView)

            groupView.measure(View.MeasureSpec.makeMeasureSpec(listView.width, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))

            groupView.layout(0, 0, groupView.measuredWidth, groupView.measuredHeight)

            groupView.isDrawingCacheEnabled = true
            groupView.buildDrawingCache()
            groupView.setBackgroundColor(resources.getColor(R.color.roadside_inspection_start_cardview_bg_color))

            bitmaps.add(groupView.drawingCache)
            totalHeight += groupView.measuredHeight
        }

        // At least 1 px tall, so a list with no groups still yields a valid bitmap.
        val bitmap = Bitmap.createBitmap(listView.measuredWidth, Math.max(totalHeight, 1), Bitmap.Config.RGB_565)
        val canvas = Canvas(bitmap)

        var iHeight = 0f
        val paint = Paint()
        for (b in bitmaps) {
            canvas.drawBitmap(b, 0f, iHeight, paint)
            iHeight += b.height.toFloat()
            // Each row cache is recycled as soon as it is drawn, so it must not be used after this
            // loop.
            b.recycle()
        }

        // A footer not yet laid out would capture as 1 by 1, so it is first measured at the
        // display width and 200 dp high.
        if (footerView.height <= 0) {
            val displayMetrics = DisplayMetrics()
            activity.windowManager.defaultDisplay.getMetrics(displayMetrics)
            measureView(footerView, displayMetrics.widthPixels, DimenUtil.dpToPx(resources, 200f).toInt())
        }
        val header = captureView(headerView)
        var fullBitmap = stackBitmaps(header, bitmap)
        val footer = captureView(footerView)
        fullBitmap = stackBitmaps(fullBitmap, footer)
        return fullBitmap
    }

    /**
     * Places second below first. The width is the wider of the two and the height is their sum:
     * 1080x400 over 1000x900 gives 1080x1300, with second drawn from y 400.
     */
    fun stackBitmaps(first: Bitmap, second: Bitmap): Bitmap {
        val width = Math.max(first.width, second.width)
        val height = first.height + second.height

        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565)
        val canvas = Canvas(bitmap)
        canvas.drawBitmap(first, 0f, 0f, null)
        canvas.drawBitmap(second, 0f, 0f + first.height, null)

        return bitmap
    }

    /**
     * Lays out v at the given width less 29 dp and the given height, measures both sizes exactly,
     * then lays out again at the measured size so that drawing uses it.
     */
    fun measureView(v: View, width: Int, height: Int) {
        val w = (width - DimenUtil.dpToPx(resources, 29f)).toInt()
        v.layout(0, 0, w, height)
        v.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY))
        v.layout(0, 0, v.measuredWidth, v.measuredHeight)
    }

    /**
     * For a certified or past log the range is one full day from the start. For today's
     * uncertified log it ends now, so a start at 00:00 read at 14:30 gives 00:00 to 14:30.
     */
    private fun updateTimeRange(daily: IDriverDaily) {
        beginTime = daily.startDateTime
        endTime = if (daily.isCertified || !daily.isCurrentLog) beginTime.plusDays(1) else DateTime.now()
    }

    /**
     * Legends show only in ELD mode. Violations come from the filtered history within the current
     * range.
     */
    private fun updateLegendsAndViolations(regulationMode: RegulationMode, daily: IDriverDaily, drawHistoryList: List<IDriverHos>) {
        historyEditLegendsLL.visibility = if (regulationMode == RegulationMode.ELD) View.VISIBLE else View.GONE
        violations = HosHistoryUtils.getViolationsInInterval(drawHistoryList, Interval(beginTime, endTime))
    }

    private fun updateAdapterData(drawHistoryList: List<IDriverHos>) {
        editLogExpandableAdapter.setHosList(drawHistoryList)
    }

    /**
     * Keeps only the exceptions for the user's country, using withoutCanExceptions for USA and
     * withoutUsaExceptions otherwise. It then builds a TextView with a tooltip for each exception,
     * with a comma view before every one but the first.
     */
    private fun showExceptions() {
        val daily = hosAlgorithm.getDailyForDate(editDate)
        val exceptionSet: EnumSet<HosException>
        exceptionSet = if (country == Country.USA) HosException.withoutCanExceptions(daily.exceptions)
        else HosException.withoutUsaExceptions(daily.exceptions)
        val layout = LinearLayout(activity)
        layout.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        layout.orientation = LinearLayout.HORIZONTAL
        val deviceWidth = activity.resources.displayMetrics.widthPixels

        var isFirst = true
        for (ex in exceptionSet) {
            var excName = TextView(activity)
            if (!isFirst) {
                val commaText = "," //For adding comma between exception texts
                val commaTv = TextView(activity)
                commaTv.text = commaText
                commaTv.measure(0, 0)
                val commaTvWidth = commaTv.measuredWidth
                layout.addView(commaTv)
            }
            val excNameString = DeviceUtils.localizedEventText(appContext, ex.summaryKey, ex.summary)
            val description = DeviceUtils.localizedEventText(appContext, ex.descriptionKey, ex.description)
            excName!!.text = excNameString
            //Set margin for each TextView.
            val lp = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
            lp.setMargins(5, 0, 0, 0)
            excName!!.layoutParams = lp
            excName!!.gravity = Gravity.CENTER
            // The tooltip holds the exception's localized description.
            toolTipText.setTooltip(excName!!, description)
            excName!!.measure(0, 0) //you have to specify this because this TextView is not in your Activity

            val measuredwidth = excName!!.measuredWidth


            isFirst = false
        }
    }

    /**
     * Feeds the log list. Groups are the active records plus, when a record's cycle reset falls in
     * range, one extra reset row after that record. Children are the inactive edits of a group's
     * record, kept in hosChildMap under its localId. setHosList must run before the list reads
     * counts, because it rebuilds both lists and the reset index.
     */
    private inner class EditLogExpandableAdapter(context: Context) : BaseExpandableListAdapter() {

        /**
         * Records shown as group rows, in the order of the filtered history.
         */
        private var activeHosList: MutableList<IDriverHos>
        /**
         * Used only to number rows in bindHosRow.
         */
        private var inactiveHosList: MutableList<IDriverHos>
        /**
         * Index in activeHosList of the record followed by the cycle reset row, or -1 when there
         * is none.
         */
        private var selectedIndex: Int = -1
        private val inflater: LayoutInflater
        private val hosChildMap: android.support.v4.util.LongSparseArray<List<IDriverHos>>

        /**
         * Prints hours with the suffix "h " and two-digit minutes with the suffix "m", so 2 h 5
         * min prints as "2h 05m" and 3 h 0 min as "3h 00m".
         */
        private val formatter: org.joda.time.format.PeriodFormatter

        init {

            activeHosList = ArrayList()
            inactiveHosList = ArrayList()
            inflater = LayoutInflater.from(context)
            hosChildMap = android.support.v4.util.LongSparseArray()
            this.formatter = org.joda.time.format.PeriodFormatterBuilder()
                    .appendHours()
                    .appendSuffix("h ")
                    .printZeroAlways()
                    .minimumPrintedDigits(2)
                    .appendMinutes()
                    .appendSuffix("m")
                    .toFormatter()
        }

        override fun getChild(groupPosition: Int, childPosition: Int): Any? {
            return getHosChild(groupPosition, childPosition)
        }

        /**
         * An active record goes into both lists. A non-active record goes into inactiveHosList
         * only when findLatestActiveEdit finds no active edit for it. It becomes a group only
         * when, in addition, its status is one of the three Inactive change statuses. Other
         * statuses are logged and never become groups.
         */
        fun setHosList(drawHistoryList: List<IDriverHos>) {
            val algorithm = userSession.hosAlgorithm
            activeHosList = ArrayList()
            inactiveHosList = ArrayList()
            for (hos in drawHistoryList) {

                if (hos.recordStatus != RecordStatus.Active) {
                    val latestActiveEdit = HosHistoryUtils.findLatestActiveEdit(algorithm, hos)
                    if (latestActiveEdit == null) {
                        inactiveHosList.add(hos)
                    }
                } else {
                    inactiveHosList.add(hos)
                }

                when (hos.recordStatus) {
                    RecordStatus.InactiveChangeRequested, RecordStatus.InactiveChanged, RecordStatus.InactiveChangeRejected -> {
                        val latestActiveEdit = HosHistoryUtils.findLatestActiveEdit(algorithm, hos)
                        if (latestActiveEdit == null) {
                            activeHosList.add(hos)
                        }
                    }
                    RecordStatus.Active -> activeHosList.add(hos)
                    else -> Log.w(LOG_TAG, "Unknown record status")
                }


            }


            // If several records have a cycle reset within the range, the last one wins: resets at
            // indices 1 and 4 leave selectedIndex at 4.
            selectedIndex = -1
            for (i in activeHosList.indices) {
                val calc = activeHosList[i].calc
                val createTime = calc.cycleResetTimestamp
                if (createTime != null && Interval(beginTime, endTime).contains(createTime)) {
                    selectedIndex = i
                }
            }

            // Child rows are gathered only in ELD mode and only for records not in AOBRD mode.
            // Records without inactive edits get no entry, so they show no children.
            if (RegulationMode.ELD == regulationMode) {
                for (i in activeHosList.indices) {
                    val hos = activeHosList[i]
                    if (RegulationMode.AOBRD != hos.regulationMode) {
                        val inactiveEdits = HosHistoryUtils.getInactiveEdits(algorithm, hos)
                        if (!inactiveEdits.isEmpty()) {
                            hosChildMap.put(hos.localId, inactiveEdits)
                        }
                    }
                }
            }

            notifyDataSetChanged()
        }

        /**
         * Turns a row into the cycle reset row. It hides the record part, colors the row, and
         * shows whether the record used its reset, the reset time, and the whole hours of the
         * restart limit for the country; a limit of 10 h 30 m shows 10. daily is the record placed
         * before the reset row.
         */
        private fun bindCycleReset(convertView: View, holder: Holder, daily: IDriverHos?): View {
            holder.nonCycleResetLL.visibility = View.GONE
            holder.cycleResetLL.visibility = View.VISIBLE
            convertView.setBackgroundColor(ContextCompat.getColor(appContext, R.color.logCycleColor))
            var status = getString(if (daily!!.useCycleReset) R.string.used else R.string.not_used)
            status = status.uppercase()
            holder.cycleResetStatus.text = status
            holder.cycleResetTimestamp.text = TimeUtils.formatShortTime(daily.calc.cycleResetTimestamp, is24Hour)

            val dailyNew = hosAlgorithm.getDailyForDate(editDate)

            val driveLimits = dailyNew.getDriveLimits(country)
            val cycleResetLimit = driveLimits.getRestartLimitFor(dailyNew)
            val cycleResetHours = cycleResetLimit.standardHours

            holder.cycleHoursTv.text = cycleResetHours.toString()
            holder.cycleTextTv.text = String.format(getString(R.string.dl_cycle_text), cycleResetHours)
            return convertView
        }

        /**
         * Binds a record's group row. Start and end are clamped to the fragment's range, so a
         * record that began the day before shows the day's start time, and its duration counts
         * only the part inside the range.
         */
        private fun bindHosRow(convertView: View, holder: Holder, groupPosition: Int, hos: IDriverHos): View {
            holder.nonCycleResetLL.visibility = View.VISIBLE
            holder.cycleResetLL.visibility = View.GONE
            holder.violationsWrapper.visibility = View.VISIBLE

            // The number is the record's one-based place in inactiveHosList; a record absent from
            // that list shows 0.
            holder.rowNumTv.text = (inactiveHosList.indexOf(hos) + 1).toString()

            var beginTime = hos.eventTime
            if (beginTime.isBefore(this@ViewLogDetailFragment.beginTime)) {
                beginTime = this@ViewLogDetailFragment.beginTime
            }

            var endTime = hos.endTimestamp
            if (endTime.isAfter(this@ViewLogDetailFragment.endTime)) {
                endTime = this@ViewLogDetailFragment.endTime
            }

            holder.beginTimeTv.text = TimeUtils.formatShortTime(beginTime, is24Hour)


            // A record with zero duration to its end shows a blank duration. Otherwise exempt
            // driving time is taken out of the clamped interval before printing.
            if (hos.calculateDurationToEnd().isEqual(Duration.ZERO)) {
                holder.durationTv.text = ""
            } else {
                val excludedExemptIntervals = DrivingIntervals.excludeExemptDuration(hos, Interval(beginTime, endTime)).toPeriod()
                holder.durationTv.text = formatter.print(excludedExemptIntervals)
            }


            val daily = hosAlgorithm.getDailyForDate(editDate)
            val isActive = hos.recordStatus == RecordStatus.Active
            var hosString = DeviceUtils.localizedEventText(appContext, hos.eventType.labelKey, hos.eventType.label)

            // The localized label "OnDuty ND" is shortened for display.
            if (hosString == "OnDuty ND") {
                hosString = "OnDuty"
            }

            // In ELD mode, an active ELD record edited by the driver gets a colored asterisk in
            // front, and a non-active record gets a slash and its status label after.
            // Html.fromHtml renders the font tag.
            if (RegulationMode.ELD == regulationMode) {
                val mapFlag = hos.regulationMode === RegulationMode.ELD && hos.driverEdit && isActive
                val editString = if (mapFlag) "<font color='#0000EE'>*</font>" else ""
                val inactiveString = if (isActive) "" else "/${hos.recordStatus!!.label}"
                hosString = editString + hosString + inactiveString
            }

            holder.dutyTv.text = Html.fromHtml(hosString)

            if (DeviceUtils.hasOdometer(hos)) {
                val odo: Double
                val units = OdometerUnits.KILOMETERS

                // The record's own odometer is used when positive, otherwise vbusOdometerKm. Both
                // are kilometres, converted to the user's unit and printed with one decimal, so
                // 12345.67 becomes 12345.7.
                odo = if (hos.odometerKm > 0)
                    DeviceUtils.convertDistance(hos.odometerKm, units, userPreferences.odometerUnits)
                else
                    DeviceUtils.convertDistance(hos.vbusOdometerKm, units, userPreferences.odometerUnits)

                holder.odometerTv.text = String.format("%.1f", odo)
            } else if (!hos.isPersonalConveyance) {
                holder.odometerTv.text = "--"
            }

            if (hos.recordStatus == RecordStatus.Active) {
                applyActiveStyle(holder)
            } else {
                applyInactiveStyle(holder)
            }

            holder.locationTv.text = hos.location
            holder.notesTv.text = hos.note

            val dailyNew = hosAlgorithm.getDriverDaily(this@ViewLogDetailFragment.beginTime)
            val shiftHours = DailyLogManager.getShiftHours(dailyNew, hosAlgorithm.country)

            val violations = hos.calc.violations

            val violationsString = StringBuilder()
            // Only violations inside the range are listed, by rule name, joined by commas with no
            // spaces.
            val filteredViolations = filterViolationsInRange(violations)
            for (j in filteredViolations.indices) {
                violationsString.append(filteredViolations[j].ruleName)
                if (j < filteredViolations.size - 1) {
                    violationsString.append(",")
                }
            }

            holder.violationsLabelTv.text = violationsString.toString()

            if (!hos.eventTime.isEqual(DateTime(0L))) {
                hos.endTimestamp.isBefore(daily.startDateTime.minusDays(shiftHours))
            }

            if (hos.recordStatus == RecordStatus.InactiveChangeRejected) {
            } else if (hos.recordStatus == RecordStatus.InactiveChangeRequested) {
            }

            val auto = !isActive && hos.recordOrigin == RecordOrigin.Auto
            // Rows of a certified day are disabled.
            holder.nonCycleResetLL.isEnabled = !daily.isCertified


            hosChildMap.get(hos.localId)

            // Compared by identity, so an equal but separate object is not highlighted.
            if (selectedHos === hos) {
                convertView.setBackgroundResource(R.drawable.list_view_selected)
            } else {
                convertView.setBackgroundResource(R.drawable.list_view_odd_row)
            }

            return convertView
        }

        /**
         * Normal, unstruck text and a visible row number mark an active record. This undoes
         * applyInactiveStyle on a reused row.
         */
        private fun applyActiveStyle(holder: Holder) {
            listOf(holder.beginTimeTv, holder.durationTv, holder.dutyTv, holder.locationTv, holder.notesTv).forEach {
                it.setTypeface(null, Typeface.NORMAL)
                it.paintFlags = it.paintFlags and Paint.STRIKE_THRU_TEXT_FLAG.inv()
            }
            holder.rowNumTv.visibility = View.VISIBLE
        }

        /**
         * Italic, struck-through text; the row number is hidden but keeps its space.
         */
        private fun applyInactiveStyle(holder: Holder) {
            listOf(holder.beginTimeTv, holder.durationTv, holder.dutyTv, holder.locationTv, holder.notesTv).forEach {
                it.setTypeface(null, Typeface.ITALIC)
                it.paintFlags = it.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
            }
            holder.rowNumTv.visibility = View.INVISIBLE
        }

        /**
         * Binds an inactive-edit child row. The start time is not clamped, a non-active status
         * follows the label after a slash, and the row always gets the inactive style.
         */
        private fun bindChildDetail(convertView: View, holder: Holder, position: Int, hos: IDriverHos): View {

            holder.nonCycleResetLL.visibility = View.VISIBLE
            holder.cycleResetLL.visibility = View.GONE

            val beginTime = hos.eventTime
            holder.beginTimeTv.text = TimeUtils.formatShortTime(beginTime, is24Hour)

            val isActive = hos.recordStatus == RecordStatus.Active
            val hosString = DeviceUtils.localizedEventText(appContext, hos.eventType.labelKey, hos.eventType.label)
            val inactiveString = if (isActive) "" else "/${hos.recordStatus!!.label}"
            holder.dutyTv.text = Html.fromHtml(hosString + inactiveString)

            if (hos.driverEdit) {

                applyInactiveStyle(holder)
            } else {
                applyInactiveStyle(holder)
            }

            holder.locationTv.text = hos.location
            holder.notesTv.text = hos.note


            val drivderCalc = driverCalcDbHelper.findByHistoryId(hos.localId)
            var mViolations: List<Any> = emptyList()
            if (drivderCalc != null) {
                mViolations = ArrayList(drivderCalc.violations)
            }

            return convertView
        }

        /**
         * Looks up the children through the group record's localId and returns null when that
         * record has no entry.
         */
        fun getHosChild(groupPosition: Int, childPosition: Int): IDriverHos? {
            val driverHos = getGroup(groupPosition) as IDriverHos
            val inactiveEdits = hosChildMap.get(driverHos.localId)
            return inactiveEdits?.get(childPosition)
        }

        /**
         * Child ids are plain positions, in line with hasStableIds returning false.
         */
        override fun getChildId(groupPosition: Int, childPosition: Int): Long {
            return childPosition.toLong()
        }

        /**
         * Returns null when there is no child at that place. A reused view carries its Holder in
         * its tag.
         */
        override fun getChildView(groupPosition: Int, childPosition: Int, isLastChild: Boolean, convertView: View?, parent: ViewGroup): View? {
            val hos = getHosChild(groupPosition, childPosition)
            if (hos != null) {
                var rowView = convertView
                val holder: Holder
                if (rowView == null) {
                    rowView = inflater.inflate(R.layout.log_detail_list_child_item, null)
                    holder = Holder(rowView)
                    rowView!!.tag = holder
                } else {
                    holder = rowView.tag as Holder
                }
                rowView = bindChildDetail(rowView, holder, groupPosition, hos)
                return rowView
            }
            return null
        }

        /**
         * A group with no entry in hosChildMap has zero children.
         */
        override fun getChildrenCount(groupPosition: Int): Int {
            val driverHos = getGroup(groupPosition) as IDriverHos
            val inactiveEdits = hosChildMap.get(driverHos.localId)
            Log.d("logdebug", "" + inactiveEdits?.size)
            return inactiveEdits?.size ?: 0
        }

        // The cycle reset row sits right after the selected index and is returned as that index
        override fun getGroup(groupPosition: Int): Any {
            // With three records and selectedIndex 1, positions 0 and 1 give records 0 and 1,
            // position 2 gives the Int 1, and position 3 gives record 2.
            if (selectedIndex < 0 || groupPosition <= selectedIndex) {
                return activeHosList[groupPosition]
            } else if (groupPosition == selectedIndex + 1) {
                return selectedIndex
            }
            return activeHosList[groupPosition - 1]
        }

        /**
         * Adds one group for the reset row when selectedIndex is set, so three records give four
         * groups.
         */
        override fun getGroupCount(): Int {
            return activeHosList.size + if (selectedIndex < 0) 0 else 1
        }

        /**
         * Ids after the selected index are shifted by one, so positions 2 and 3 in the example
         * above get ids 3 and 4.
         */
        override fun getGroupId(groupPosition: Int): Long {
            if (selectedIndex < 0 || groupPosition <= selectedIndex) {
                return groupPosition.toLong()
            }
            return (groupPosition + 1).toLong()
        }

        /**
         * Reuses a row only if it holds a Holder. An Int group is bound as the reset row for the
         * record at that index. captureExpandableList calls this with no convertView, so a capture
         * always inflates fresh rows.
         */
        override fun getGroupView(groupPosition: Int, isExpanded: Boolean, convertView: View?, parent: ViewGroup): View {
            var rowView = convertView
            val holder: Holder
            if (rowView == null || rowView.tag == null) {
                rowView = inflater.inflate(R.layout.log_detail_list_item, parent, false)
                holder = Holder(rowView)
                rowView!!.tag = holder
            } else {
                holder = rowView.tag as Holder
            }
            val target = getGroup(groupPosition)
            if (target is IDriverHos) {
                rowView = bindHosRow(rowView, holder, groupPosition, target)
            } else {
                rowView = bindCycleReset(rowView, holder, activeHosList[target as Int])
            }
            return rowView
        }

        override fun hasStableIds(): Boolean {
            return false
        }

        override fun isChildSelectable(groupPosition: Int, childPosition: Int): Boolean {
            return false
        }

    }

    /**
     * Looks up a row's views once. violationsTv and violationsLabelTv name the same view. Group
     * and child layouts both go through this class, so each must contain every id here, or the
     * non-null property fails on creation.
     */
    private class Holder(row: View) {
        val rowNumTv: TextView = row.findViewById(R.id.listViewRowNumTV)
        val beginTimeTv: TextView = row.findViewById(R.id.listViewBeginTimeTV)
        val durationTv: TextView = row.findViewById(R.id.listViewDurationTV)
        val dutyTv: TextView = row.findViewById(R.id.listViewDutyTV)
        val locationTv: TextView = row.findViewById(R.id.listViewLocationTV)
        val notesTv: TextView = row.findViewById(R.id.listViewNotesTV)
        val violationsTv: TextView = row.findViewById(R.id.listViewViolationsTV)
        val violationsWrapper: LinearLayout = row.findViewById(R.id.llViolationsWrapper);

        val nonCycleResetLL: LinearLayout = row.findViewById(R.id.listViewNonCycleResetLL)
        val violationsLabelTv: TextView = row.findViewById(R.id.listViewViolationsTV)

        //Cycle reset views
        val cycleResetLL: LinearLayout = row.findViewById(R.id.listViewCycleResetLL)
        val cycleResetRowNum: TextView = row.findViewById(R.id.tvCycleResetRowNum)
        val cycleResetStatus: TextView = row.findViewById(R.id.tvCycleResetStatus)
        val cycleResetTimestamp: TextView = row.findViewById(R.id.tvCycleResetTimestamp)
        val cycleHoursTv: TextView = row.findViewById(R.id.tvCycleHours)
        val cycleTextTv: TextView = row.findViewById(R.id.tvCycleText)

        val odometerTv: TextView = row.findViewById(R.id.odometerTv)
    }

    fun isReadOnly(): Boolean {
        return false
    }

    /**
     * Each message refreshes the views and posts the next MSG_REFRESH after REFRESH_DELAY, so once
     * started the refresh repeats. Returning false lets the Handler also run its own handling.
     */
    override fun handleMessage(msg: Message): Boolean {
        refreshViews()
        handler.sendEmptyMessageDelayed(MSG_REFRESH, REFRESH_DELAY.millis)
        return false
    }

    /**
     * Joda intervals include the start and exclude the end, so a violation exactly at endTime is
     * left out; the input order is kept.
     */
    fun filterViolationsInRange(list: SortedSet<IDriverViolation>): List<IDriverViolation> {
        val range = Interval(beginTime, endTime)
        val filteredViolations = ArrayList<IDriverViolation>()
        for (violation in list) {
            val occurredAt = violation.occurredAt
            if (range.contains(occurredAt)) {
                filteredViolations.add(violation)
            }
        }

        return filteredViolations
    }

    /**
     * Takes the new algorithm's full history before refreshing, so the filter runs on current
     * records.
     */
    override fun onAlgorithmChanged(hosAlg: IHosAlgorithm) {
        hosList = hosAlg.allDriverHos
        refreshViews()
    }

    companion object {
        /**
         * Argument keys shared by newInstance and onCreate.
         */
        private val VIEW_DATE_KEY = "viewDate"
        private val TOTAL_MILES_TODAY_KEY = "totalMilesToday"
        private val LOG_TAG = "b"

        private val MSG_REFRESH = 0
        /**
         * Interval between timed refreshes in handleMessage.
         */
        private val REFRESH_DELAY = Duration.standardMinutes(1)

        /**
         * A null date is stored as an empty string, which onCreate reads as the current log day.
         */
        fun newInstance(date: LocalDate?, totalMilesToday: String): ViewLogDetailFragment {

            val fragment = ViewLogDetailFragment()
            val args = Bundle()
            val dateString = date?.toString() ?: ""
            args.putSerializable(VIEW_DATE_KEY, dateString)
            args.putString(TOTAL_MILES_TODAY_KEY, totalMilesToday)
            fragment.arguments = args
            return fragment
        }
    }
}
