package com.solnonia.drivertraq.viewlog

import android.app.Dialog
import android.os.Handler
import android.view.View
import android.widget.AbsListView
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.ExpandableListView
import android.widget.ImageButton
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
import com.solnonia.model.IDriverHos
import com.solnonia.model.IDriverViolation
import com.solnonia.model.impl.Country
import com.solnonia.model.impl.EventType
import com.solnonia.model.impl.RegulationMode
import com.solnonia.vtlib.form.perform.ActionCallback
import com.solnonia.vtlib.model.IHosContainerChangedListener
import com.solnonia.vtlib.preferences.AppPreferences
import com.solnonia.vtlib.provider.adapters.DriverCalcCache
import com.solnonia.vtlib.util.BaseFragment
import com.solnonia.vtlib.util.TooltipHelper
import com.solnonia.vtlib.util.ViolationCircleRenderer
import com.solnonia.vtlib.views.time_picker.TimePickerDialogB
import com.solnonia.vtlib.views.time_picker.TimePickerLayoutListener
import kotlin.properties.Delegates
import org.joda.time.DateTime
import org.joda.time.Duration
import org.joda.time.LocalDate

/**
 * Implements Handler.Callback so the handler field can route its messages to this fragment.
 */
class ViewLogFragment : BaseFragment(), Handler.Callback, CompoundButton.OnCheckedChangeListener,
    ExpandableListView.OnGroupClickListener, TimePickerFragment.TimePickerTargetListener,
    GridView.GridViewListener, IHosContainerChangedListener {

    /**
     * Delegates.notNull has no default, so reading this before the first assignment throws
     * IllegalStateException.
     */
    private var editEventType: EventType by Delegates.notNull()

    /**
     * Every lateinit below throws UninitializedPropertyAccessException if read before it is
     * assigned.
     */
    private lateinit var gridView: GridView
    private lateinit var leftArrowButton: ImageButton
    private lateinit var nextButton: ImageButton
    private var devicePrefsEnabled = false
    private lateinit var dateSelector: ViolationCircleRenderer
    private lateinit var dateFormatHelper: TooltipHelper
    private lateinit var checkBox: CheckBox
    private lateinit var dateView: TextView
    private lateinit var hosList: List<IDriverHos>
    private lateinit var dateText: TextView
    private lateinit var rightHandleTimeTextView: TextView
    private lateinit var durationHandleTextView: TextView
    private lateinit var eventTypeSpinner: Spinner
    private lateinit var dateText2: TextView
    private lateinit var editEventOdometerUnitTextView: TextView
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
    private lateinit var personalUseRb: RadioButton
    private lateinit var radioSix: RadioButton
    private lateinit var radioSeven: RadioButton
    private lateinit var firstDivider: View
    private lateinit var containerView: View
    private lateinit var firstLayout: LinearLayout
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

    private lateinit var startOdoLabelTextView: TextView
    private lateinit var endOdoLabelTextView: TextView
    private lateinit var cycleText: TextView
    private var currentStatus: String? = null
    private var isEditing : Boolean = false

    /**
     * Volatile so a write on one thread is seen by reads on another. The start and end times are
     * separate fields, so a reader can see a new start with the old end.
     */
    @Volatile
    private var currentResolutionStartTime: DateTime? = null

    @Volatile
    private var currentResolutionEndTime: DateTime? = null

    /**
     * Zero until a real reading is assigned, so zero cannot tell "not set" apart from a true zero
     * reading.
     */
    private var defaultOdometer: Double = 0.0

    private var selectedPosition: Int = 0
    private var selectedHos: IDriverHos? = null
    /**
     * Zero until assigned, like the default odometer.
     */
    private var _startOdometer: Double = 0.0
    private var _endOdometer: Double = 0.0
    private var endLocation: String? = null
    private var defaultLocation: String? = null
    private var editLocation: String? = null
    /**
     * Plain fields, not volatile like the resolution times, so they carry no cross-thread
     * visibility promise.
     */
    private var onSaveInProgress : Boolean = false
    private var onDeleteInProgress : Boolean = false

    private lateinit var performListener: ActionCallback

    private var _editingHos: IDriverHos? = null

    private val allowedEventTypes: Set<EventType>

    private var isShow: Boolean = false

    private lateinit var calcDbHelper: DriverCalcCache
    private lateinit var devicePrefs: AppPreferences
    private lateinit var regulationMode_: RegulationMode


    private lateinit var fabMenu: FloatingActionMenu
    private lateinit var createPastHistoryButton: FloatingActionButton
    private lateinit var createRemarkButton: FloatingActionButton
    private lateinit var createCurrentHistoryButton: FloatingActionButton
    private lateinit var createExceptionButton: FloatingActionButton

    private val arrowClickListener: ArrowClickListener
    private val editDateListener: EditHistoryClickListener
    private val dutyChangeListener: RadioGroup.OnCheckedChangeListener
    private val fabClickListener: View.OnClickListener
    private lateinit var scrollListener: AbsListView.OnScrollListener

    /**
     * Nullable because the pickers exist only while shown and may be dropped afterwards. Check for
     * null before use.
     */
    private  var startPicker: TimePickerDialogB? = null
    private  var endPicker: TimePickerDialogB? = null
    private lateinit var startDatePicker: TimePickerLayoutListener
    private lateinit var endDatePicker: TimePickerLayoutListener

    /**
     * Null when no dialog has been created.
     */
    private var dialog: Dialog? = null
    private var violations: List<IDriverViolation>? = null

    private var beginTime: DateTime? = null
    private var endTime: DateTime? = null
    private var editDate: LocalDate? = null

    /**
     * Handler(Callback) binds to the Looper of the thread that builds the fragment. Building it on
     * a thread without a Looper throws.
     */
    private val handler = Handler(this)


    /**
     * Hours are held as fractional doubles, so 90 minutes is 1.5.
     */
    private var driveHours: Double = 0.0
    private var dutyHours: Double = 0.0

    private var country: Country? = null



    private lateinit var coDriversTV: TextView

    private lateinit var cycleHoursTv: TextView
    private lateinit var editLogDateTV: TextView
    private lateinit var cycleStatusTv: TextView

    private lateinit var dateTv: TextView
    private lateinit var locationView: TextView
    private lateinit var titleThreeText: TextView
    private lateinit var startHour: TextView

    private lateinit var adapter: ExpandableHosAdapter
    private lateinit var editLogListAdapter: EventListAdapter

    private lateinit var  containerOne: LinearLayout
    private lateinit var centerLayout: LinearLayout
    private lateinit var containerThree: LinearLayout
    private lateinit var bottomLayout: LinearLayout

    private lateinit var expandableList: ExpandableListView

    private lateinit var listView: ListView


    /**
     * The mode values must stay distinct, and none of MODE_1 to MODE_4 may reuse DEFAULT_MODE's 0.
     */
    companion object {
        private const val EXTRA_VIEW_DATE = "d"
        private const val EXTRA_DRIVER_NAME = "viewDate"
        private const val EXTRA_EVENT_TAG = "history_to_delete"
        private const val MODE_1 = 1
        private const val MODE_2 = 2
        private const val MODE_3 = 3
        private const val MODE_4 = 4
        private const val DEFAULT_MODE = 0

        /**
         * One minute is the smallest duration this fragment works with.
         */
        private val MIN_DURATION = Duration.standardMinutes(1)
    }

}
