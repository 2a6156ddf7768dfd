package com.solnonia.drivertraq.viewlog

import android.app.Dialog
import android.content.Intent
import android.os.Handler
import android.text.TextUtils
import android.view.View
import android.widget.ArrayAdapter
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.ExpandableListView
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import com.github.clans.fab.FloatingActionMenu
import com.solnonia.drivertraq.dialogs.TimePickerFragment
import com.solnonia.drivertraq.grid.GridToggle
import com.solnonia.drivertraq.grid.GridView
import com.solnonia.model.IDriverHos
import com.solnonia.model.IDriverViolation
import com.solnonia.model.impl.Country
import com.solnonia.model.impl.EventType
import com.solnonia.model.impl.OdometerUnits
import com.solnonia.model.impl.RecordStatus
import com.solnonia.model.impl.RegulationMode
import com.solnonia.vtlib.AppResources
import com.solnonia.vtlib.app.VtApplication
import com.solnonia.vtlib.dialogs.ErrorDialog
import com.solnonia.vtlib.form.perform.ActionCallback
import com.solnonia.vtlib.model.IHosContainerChangedListener
import com.solnonia.vtlib.preferences.AppPreferences
import com.solnonia.vtlib.provider.adapters.DriverCalcCache
import com.solnonia.vtlib.util.BaseFragment
import com.solnonia.vtlib.util.DeviceUtils
import com.solnonia.vtlib.util.HasAutoDrivingDialog
import com.solnonia.vtlib.util.TooltipHelper
import com.solnonia.vtlib.util.ViolationCircleRenderer
import com.solnonia.vtlib.views.time_picker.TimePickerDialogB

import java.util.Locale

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.joda.time.DateTime
import org.joda.time.LocalDate

class ViewLogFragment : BaseFragment(), Handler.Callback, CompoundButton.OnCheckedChangeListener, ExpandableListView.OnGroupClickListener, TimePickerFragment.TimePickerTargetListener, GridView.GridViewListener, IHosContainerChangedListener {

    private lateinit var gridView: GridView
    private var prevButton: ImageButton? = null
    private var nextButton: ImageButton? = null
    private var devicePrefsEnabled: Boolean = false
    private var dateSelector: ViolationCircleRenderer? = null
    private var dateFormatHelper: TooltipHelper? = null
    private var checkBox: CheckBox? = null


    private var dateView: TextView? = null

    private lateinit var hosList: List<IDriverHos>

    private var dateText: TextView? = null
    private var rightHandleTimeTextView: TextView? = null
    private var durationHandleTextView: TextView? = null
    private lateinit var reasonSpinner: Spinner
    private lateinit var editEventOdometerTv: TextView

    private lateinit var editEventOdometerUnitTV: TextView
    private lateinit var editEventLocationEt: EditText
    private var reassignDrivingTimeLayout: View? = null
    private lateinit var reassignCoDriversSpinner: Spinner
    private lateinit var editEventNotesEt: EditText
    private lateinit var noteWarningTv: TextView

    private var currentHos: IDriverHos? = null
    private var hasChanges: Boolean = false

    private var startOdometer: Double = 0.0
    private var endOdometer: Double = 0.0
    private var isSaving = false
    private var isDeleting = false
    private var performListener: ActionCallback? = null
    private var editingHos: IDriverHos? = null

    private lateinit var driverCalcDbHelper: DriverCalcCache
    private lateinit var devicePrefs: AppPreferences
    private lateinit var regulationMode: RegulationMode


    private lateinit var fabMenuButton: FloatingActionMenu
    private var containerView: View? = null

    private lateinit var editOdoLayout: LinearLayout
    private lateinit var startLocationEdit: EditText
    private lateinit var endLocationEdit: EditText
    private lateinit var startOdometerEdit: EditText
    private lateinit var endOdometerEdit: EditText

    private lateinit var endLocationWarningTv: TextView
    private lateinit var startLocationWarningTv: TextView
    private lateinit var startOdolabel: TextView
    private lateinit var endOdoLabel: TextView
    private lateinit var editEventLocationWarningTv: TextView

    private var isEditing: Boolean = false

    private var startPicker: TimePickerDialogB? = null
    private var endPicker: TimePickerDialogB? = null
    private var dialog: Dialog? = null
    private lateinit var violations: List<IDriverViolation>
    private lateinit var beginTime: DateTime
    private lateinit var endTime: DateTime
    private lateinit var editDate: LocalDate
    private var driveHours: Double = 0.0
    private var dutyHours: Double = 0.0
    private lateinit var country: Country
    private var cycleHoursTv: TextView? = null
    private var cycleStatusTv: TextView? = null

    private var dateTv: TextView? = null
    private var locationView: TextView? = null
    private var adapter: ExpandableHosAdapter? = null
    private var containerOne: LinearLayout? = null
    private var centerLayout: LinearLayout? = null
    private var containerThree: LinearLayout? = null

    private var bottomLayout: LinearLayout? = null

    private lateinit var expandableList: ExpandableListView
    private var listView: ListView? = null

    private val handler = Handler(this)

    @Volatile
    private var leftHandleTime: DateTime = DateTime.now()

    @Volatile
    private var rightHandleTime: DateTime = DateTime.now()


    private var editLocation: String = ""
    private var editNote: String = ""

    private var defaultLocation: String? = null
    private var endLocation: String? = null


    override val selectedHos: IDriverHos?
        get() = currentHos

    private var defaultOdometer: Double = 0.0
    private var selectedPosition: Int = 0

    fun setPerformListener(click: ActionCallback) {
        this.performListener = click
    }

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
        // The cursor is put at the end of the restored note.
        editEventNotesEt.setSelection(editEventNotesEt.text.length)
        val noSelectedCoDriver = getString(AppResources.StringResources.scd_no_driver)
        // Index 0 is always the "no driver" entry, so spinner position N maps to coDriverNames[N -
        // 1]. Co-driver names are added only when the entry has co-driver ids.
        var coDriverNames: MutableList<String> = mutableListOf(noSelectedCoDriver)

        if (editingHos?.coDriverIds?.isNotEmpty() == true) {
            editingHos?.coDriverNames?.let { codrivers -> coDriverNames.addAll(codrivers) }
        }
        reassignCoDriversSpinner.adapter = ArrayAdapter(activity, AppResources.Layout.view_log_reason_spinner_item, coDriverNames)
        // The co-driver list can be shorter than on the previous call, so an out-of-range position
        // falls back to the "no driver" entry.
        if (selectedPosition >= reassignCoDriversSpinner.count) {
            selectedPosition = 0
        }
        reassignCoDriversSpinner.setSelection(selectedPosition)
        val units = userPrefs.odometerUnits
        // defaultOdometer is kept in kilometers and converted only for display.
        val distDbUnits = DeviceUtils.convertDistance(defaultOdometer, OdometerUnits.KILOMETERS, units)
        editEventOdometerTv.text = String.format(Locale.US, "%.0f", distDbUnits)
        editEventOdometerUnitTV.text = units.label
        startOdolabel.text = units.label
        endOdoLabel.text = units.label

        // checkChanges is false here, so applying a range from inside this class never discards
        // the edits it has just loaded.
        onRangeChanged(isEditing, start, end, false)
    }

    override fun onDestroy() {
        super.onDestroy()
        // EventBus keeps a strong reference to subscribers, so the GridToggle subscription must
        // end when the fragment is destroyed.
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
        // An edit in progress is dropped as soon as a checked change moves either handle away from
        // the stored range. It returns before the stored handle times are overwritten.
        if (editingHos != null && checkChanges && (!leftHandleTime.isEqual(leftHandleTs) || !rightHandleTime.isEqual(rightHandleTs))) {
            discardEdits()
            return
        }

        if (edit) {
            leftHandleTime = leftHandleTs
            rightHandleTime = rightHandleTs

            // The right handle is clamped to the current time, so a range never ends in the
            // future.
            if (rightHandleTime.isAfterNow) {
                rightHandleTime = DateTime.now()
            }

            refreshHandles()
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(odometerEvent: GridToggle) {
        // The log is reloaded only when the toggle reports an update.
        if (odometerEvent.isUpdated) {
            startAsyncLoad()
        }
    }

    fun openDetails(totalMilesToday: String) {
        val intent = Intent(activity, ViewLogDetailsActivity::class.java)
        // Joda LocalDate is Serializable, so the date travels as a serializable extra under
        // "viewDate".
        intent.putExtra("viewDate", editDate)
        intent.putExtra("totalMilesToday", totalMilesToday)
        startActivity(intent)
    }



    private fun validateReassign(): Boolean {
        // Reassignment is checked only for Driving events with a co-driver chosen. The named
        // co-driver must be found in the app state, or the save is blocked with an error dialog.
        if (selectedPosition > 0 && getEventType() == EventType.Driving) {
            // The minus one skips the "no driver" entry at position 0. A missing name becomes "",
            // which the lookup then has to reject.
            val reassignedCodriverName = editingHos?.coDriverNames?.get(selectedPosition - 1) ?: ""

            val codriver = appState.findUserByName(reassignedCodriverName)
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
        // A visible location or note warning stops the save before any field is read or stored.
        if (hasLocationWarning())
            return false

        val isAdd = editingHos == null

        if (!validateFields(isAdd)) {
            return false
        }

        // Only an add (no entry being edited) is stopped here.
        if (isHosEditAllowed() && editingHos == null) {
            val mainApp = VtApplication.getInstance()
            val context = mainApp.applicationContext
            // The activity is started from the application context, which requires
            // FLAG_ACTIVITY_NEW_TASK.
            val hasAutoDrivingIntent = Intent(context, HasAutoDrivingDialog::class.java)
            hasAutoDrivingIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            val mainApp1 = VtApplication.getInstance()
            mainApp1.applicationContext.startActivity(hasAutoDrivingIntent)
            return false
        } else {

            editNote = editEventNotesEt.text.toString().trim()
            // In ELD mode the trimmed note must have at least 4 characters.
            if (regulationMode == RegulationMode.ELD && editNote.length < 4) {
                Toast.makeText(appContext, getString(AppResources.StringResources.es_error_message_annotation_empty), Toast.LENGTH_LONG).show()
                editEventNotesEt.setBackgroundResource(AppResources.DrawableIds.border_raduis_f2654d)
                editEventNotesEt.requestFocus()
                return false
            }
            editLocation = editEventLocationEt.text.toString().trim()
            try {
                // The shown text is converted back to kilometers. Text that does not parse becomes
                // 0.0, which blocks saving an existing entry further down.
                defaultOdometer = DeviceUtils.convertDistanceToKm(editEventOdometerTv.text.toString().toDouble(), userPrefs.odometerUnits)
            } catch (ex: NumberFormatException) {
                defaultOdometer = 0.0
            }

            selectedPosition = reassignCoDriversSpinner.selectedItemPosition
            if (!validateReassign()) {
                return false
            }

            // Both flags are reset first so values from an earlier save do not carry over.
            isDeleting = false
            isSaving = false



            if (getEventType() === EventType.PersonalUse) {
                isDeleting = true
            }

            if (getEventType() === EventType.YardMoves) {
                isSaving = true
            }

            // PersonalUse is stored as OffDuty and YardMoves as OnDuty. The two flags above are
            // the only record of which special category was picked.
            setEventType(if (getEventType() === EventType.PersonalUse)
                EventType.OffDuty
            else if (getEventType() === EventType.YardMoves)
                EventType.OnDuty
            else
                getEventType())

            // Location and odometer are required only when an existing entry is edited, not when
            // one is added.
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

                // The listener is told which kind of save happened before the editor state is
                // cleared.
                if (editingHos == null) {
                    editDateListener.onAddConfirmed()
                } else {
                    editDateListener.onEditConfirmed()
                }
                // editingHos is cleared before applyRange, so the rebuilt co-driver spinner holds
                // only the "no driver" entry and the grid leaves edit mode.
                editingHos = null
                applyRange(false, leftHandleTime, rightHandleTime)
                refreshEditor()
                return true
            }
        }
    }

}
