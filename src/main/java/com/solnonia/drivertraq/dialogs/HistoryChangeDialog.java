/*
 * Lets a driver create a new duty-status event for a log day, or change an existing one, in a
 * dialog fragment. The two static factories store the change type, log date, event type and record
 * id in the arguments. onCreateDialog turns those into starting values: the event time, the
 * odometer from vehicle bus data or history, the location from GPS or the record, the status
 * buttons and the reason list. The arrow buttons, the time picker and a handler that re-posts
 * every minute move the shared timestamp. The Complete handler wired in onStart runs an
 * odometer-jump check, then checkInputs, then validateAndSave, which logs new driver events or
 * replaces the record, writes an IFTA log record and notifies a HistoryChangeListener.
 */
package com.solnonia.drivertraq.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.solnonia.drivertraq.certify.EventTypeAdapter;
import com.solnonia.logformat.LogFormat;
import com.solnonia.hos.constants.HosConstants;
import com.solnonia.hos.util.HosExceptionChecks;
import com.solnonia.geo.ifta.IftaJurisdiction;
import com.solnonia.geo.ifta.IftaStateLocator;
import com.solnonia.model.IAsset;
import com.solnonia.model.IDriverDaily;
import com.solnonia.model.IDriverHistory;
import com.solnonia.model.IDriverHos;
import com.solnonia.model.IUserPreferences;
import com.solnonia.model.impl.EventType;
import com.solnonia.model.impl.GpsSource;
import com.solnonia.model.impl.IftaState;
import com.solnonia.model.impl.OdometerUnits;
import com.solnonia.model.impl.RecordOrigin;
import com.solnonia.model.impl.RecordStatus;
import com.solnonia.model.impl.RegulationMode;
import com.solnonia.vtlib.AppResources;
import com.solnonia.vtlib.app.SessionManager;
import com.solnonia.vtlib.app.VtApplication;
import com.solnonia.vtlib.dialogs.ConfirmDialog;
import com.solnonia.vtlib.dialogs.ErrorDialog;
import com.solnonia.vtlib.dialogs.InfoDialog;
import com.solnonia.vtlib.events.ConnectionStatusHolder;
import com.solnonia.vtlib.events.EventKey;
import com.solnonia.vtlib.events.VbusDataHolder;
import com.solnonia.vtlib.history.DriverHistoryEditor;
import com.solnonia.vtlib.driverevents.ClearPersonalUseEvent;
import com.solnonia.vtlib.driverevents.ClearYardMovesEvent;
import com.solnonia.vtlib.driverevents.PersonalUseEvent;
import com.solnonia.vtlib.driverevents.ReasonCodeEvent;
import com.solnonia.vtlib.driverevents.YardMovesEvent;
import com.solnonia.vtlib.injection.AppComponent;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.model.impl.DriverHistory;
import com.solnonia.vtlib.model.impl.EditReason;
import com.solnonia.vtlib.model.impl.VbusData;
import com.solnonia.vtlib.preferences.AppPreferences;
import com.solnonia.vtlib.provider.adapters.DriverHistoryDao;
import com.solnonia.vtlib.services.gps.GpsLocation;
import com.solnonia.vtlib.services.gps.GpsLocationInfo;
import com.solnonia.vtlib.services.service_logs.LogFileWriter;
import com.solnonia.vtlib.services.service_logs.LogRecord;
import com.solnonia.vtlib.util.DailyLogManager;
import com.solnonia.vtlib.util.DeviceUtils;
import com.solnonia.vtlib.util.HosHistoryUtils;
import com.solnonia.vtlib.util.LogReportUtils;
import com.solnonia.vtlib.util.NestedExpandableListViewNoScroll;
import com.solnonia.vtlib.util.SharedPreferencesUtil;
import com.solnonia.vtlib.util.VtActivity;
import com.solnonia.vtlib.vehicle_list.PortType;

import java8.util.stream.StreamSupport;
import java8.util.stream.Collectors;
import java8.util.function.Predicate;
import java8.util.function.Function;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.joda.time.DateTime;
import org.joda.time.DateTimeConstants;
import org.joda.time.LocalDate;
import org.joda.time.LocalTime;
import org.joda.time.format.PeriodFormatterBuilder;

/**
 * This is a complex dialog that changes a driver status or creates a new event for the driver.
 */
public class HistoryChangeDialog extends BaseDialogFragment
        implements  TimePickerDialog.OnTimeSetListener, AdapterView.OnItemSelectedListener,
        CompoundButton.OnCheckedChangeListener {

    /**
     * Bundle keys written by newInstance and read in onCreateDialog. ARG_EVENT_TYPE is present
     * only when a type was passed, which onCreateDialog tests with containsKey.
     */
    private static final String ARG_HISTORY_ID = "historyId";
    private static final String ARG_EVENT_TYPE = "eventType";
    private static final String ARG_CHANGE_TYPE = "changeType";
    private static final String ARG_EDIT_DATE = "editDate";

    /**
     * Base list of statuses offered. updateStatusButtons copies it into validStatusList on every
     * call, drops Driving when driving is not allowed, and adds WaitingAtSite or the current event
     * type when needed.
     */
    private static final EventType[] eventTypeValues = new EventType[]{
            EventType.OffDuty,
            EventType.Sleeper,
            EventType.Driving,
            EventType.OnDuty,
            EventType.YardMoves,
            EventType.PersonalUse,
    };
    /**
     * Warning labels driven by the text watchers on the location and note fields. While either one
     * is visible, hasWarningVisible makes the Complete tap return without doing anything.
     */
    private TextView startLocationWarningTv;
    private TextView noteWarningTv;

    /**
     * Set by the factory methods and stored in the arguments. It decides whether onCreateDialog
     * takes its starting values from the clock, GPS and vehicle or from a stored record. It also
     * decides whether validateAndSave logs new events or replaces that record.
     */
    private enum ChangeType {
        CREATE_NEW_EVENT,
        MODIFY_EXITING_EVENT
    }

    /**
     * Whether the driver is in yard moves when the dialog opens: read from user preferences in
     * create mode and from the record in modify mode. saveNewEvent compares it with selectStatus
     * to decide whether to log an enter or clear yard-moves event.
     */
    private boolean isYardMoves;
    private EditText locationEt;
    private EditText noteEt;
    private TextView tvNoteAllRequiredFields;

    private ImageView refreshLocation;
    private Spinner reasonsSpinner;
    private TextView latitudeTV;
    private TextView longitudeTV;
    private NestedExpandableListViewNoScroll list;
    private EditText odometerEt;
    /**
     * Whether the driver is in personal conveyance when the dialog opens. It is set the same way
     * as isYardMoves and drives the personal-use enter and clear events in saveNewEvent.
     */
    private boolean isPersonalUse;
    /**
     * Which optional status buttons layoutStatusViews places. showWs is set by
     * updateStatusButtons; showPU and showYM are set by updateStatusVisibility.
     */
    private boolean showPU;
    private boolean showYM;
    private boolean showWs;

    /**
     * All odometer values are kept in kilometres. validateAndSave overwrites odometerKm and
     * physicalOdometerKm from the entered text before saving. ecuOdometerKm is filled only in
     * create mode with a connected vehicle; otherwise it stays 0.0.
     */
    private double physicalOdometerKm;
    private double ecuOdometerKm;
    /**
     * Odometer pair from the most recent history record that has a positive physical odometer. It
     * supplies the starting odometer in create mode when no vehicle is connected.
     */
    private double preOdometerKm;
    private double prePhysicalOdometerKm;

    /**
     * Read from device preferences in onAttach. When true, the latitude/longitude row is shown,
     * validateNote requires no note, and non-duty record types stay editable.
     */
    private boolean isDebuggingEnabled;
    /**
     * True when modifying a record or once the time has been moved by hand. It makes a note
     * mandatory in validateNote and is stored on the saved event.
     */
    private boolean driverEdited;

    private IDriverDaily daily;
    private double odometerKmFromEld;
    /**
     * Odometer text as first shown in the dialog. validateAndSave compares the final text with it
     * to tag the saved odometer "Manual" or "ManualChange".
     */
    private String dialogShowedOdometer;

    private LocalDate editDate;
    private double odometerKm;
    private OdometerUnits odometerUnit;
    private boolean isEditDrivingTimeEnabled;
    /**
     * Bounds of the log day being edited. The arrows clamp the timestamp to them, and onTimeSet
     * uses the start to roll picked times into the next calendar day.
     */
    private DateTime logStartTime;
    private DateTime logEndTime;
    private EventType eventType;
    private View locationTip;
    private View odometerTip;
    private View odometerLayout;
    private View reasonLayout;
    private View reasonDivider;
    private LinearLayout onDutyTv;
    private LinearLayout statusContainer;
    private LinearLayout statusTopContainer;
    private LinearLayout drivingTv;
    private LinearLayout sleeperTv;
    private LinearLayout offDutyTv;
    private LinearLayout ymTv;
    private LinearLayout puTv;
    private LinearLayout waitAsSiteTv;
    private TextView menuText;
    private LinearLayout menuListItem;
    private TextView completeTv;
    private ImageView buttonDown;
    /**
     * Width and height in pixels of each circular status label built by createStatusView.
     */
    private int tvWidth = (int) VtApplication.getInstance().getResources().getDimension(
            AppResources.DimenIds.dp_55);
    /**
     * Starts at 3 for Off Duty, Sleeper and On Duty. onCreateDialog adds one when driving is
     * allowed, and updateStatusVisibility adds one each for PC, YM and Well Site.
     * layoutStatusViews picks the row layout from the total.
     */
    private int showStatusCount = 3;
    private boolean showDriving = true;

    /**
     * Event time when the dialog opened: the initial timestamp in create mode, or the record's
     * stored time in modify mode. validateAndSave passes it together with the edited timestamp to
     * isDrivingAcrossTime.
     */
    private DateTime instant = DateTime.now();
    private List<EventType> validStatusList;

    // Local dialog vars
    private boolean locationLoaded = false;
    /**
     * NaN until a GPS fix or the stored record supplies coordinates.
     */
    private double latitude = Double.NaN;
    private double longitude = Double.NaN;
    private String location;

    private String note;
    private Button neutralButton;
    /**
     * Event time being edited. It is moved by the arrow buttons, onTimeSet and the minute
     * runnable, and saved as the event time.
     */
    private DateTime timestamp;
    private ChangeType changeType;
    private IDriverHos history;
    private GpsSource gpsSource;
    /**
     * Checked first when the notify methods look for a HistoryChangeListener, before the parent
     * fragment and the activity.
     */
    private HistoryChangeListener listener;
    private AppPreferences devicePrefs;
    /**
     * Built in onAttach from the user session. Modify mode uses it to replace, deactivate or
     * activate the record.
     */
    private DriverHistoryEditor eldEventActions;

    /**
     * Edit reason picked from the expandable list, saved and restored with the instance state. An
     * empty string means no reason was picked.
     */
    private String reasonString = "";

    /**
     * Children for the reason list adapter: group 0 holds the reasons and group 1 holds the empty
     * trailerArray.
     */
    String[][] childs;
    String[] tempchild;
    String[] trailerArray;

    /**
     * Created with the fragment, so it posts to the looper of the thread that built it. It runs
     * the minute runnable; onDetach and onDismiss remove the pending post.
     */
    private Handler handler = new Handler();
    private ConfirmOdometerDialog confirmOdometerDialog;
    /**
     * Cleared when the driver confirms an odometer jump, so later Complete taps in this dialog
     * skip the jump check and go straight to checkInputs.
     */
    private boolean showWarnningDialog = true;
    /**
     * Event type the dialog opened with in create mode. sendTimerEvents compares it with the final
     * type to detect leaving Driving.
     */
    private EventType originEventType;

    /**
     * Each run resets the timestamp to now, refreshes the display and schedules itself for the
     * next minute boundary. A new event whose time was not moved therefore keeps following the
     * clock.
     */
    private Runnable startTimeMinuteUpdateRunnable = () -> {
        timestamp = DateTime.now();
        updateDurationDisplay();
        scheduleMinuteUpdate();
    };

    /**
     * Moves the time back to the previous quarter hour and stops it following the clock.
     */
    private View.OnClickListener leftArrowClick = view -> {
        cancelMinuteUpdate();
        // Round to the nearest minute
        timestamp = timestamp.plusSeconds(30);
        // Adding 30 seconds and then dropping the leftover milliseconds of the minute rounds to
        // the nearest minute: 10:07:40 becomes 10:08:10, then 10:08:00.
        timestamp = timestamp.minusMillis((int)(timestamp.getMillis() % DateTimeConstants.MILLIS_PER_MINUTE));

        // The remainder past the last quarter hour is subtracted. An exact quarter gives 0, which
        // becomes 15 so the time still moves: 10:08 goes to 10:00, and 10:15 goes to 10:00.
        int reminderMinutes = timestamp.getMinuteOfHour() % 15;
        reminderMinutes = reminderMinutes == 0 ? 15 : reminderMinutes;

        timestamp = timestamp.minusMinutes(reminderMinutes);
        if (!timestamp.isAfter(logStartTime)) {//返回昨天24点
            timestamp = logStartTime;
        }
        // Any arrow move counts as a driver edit, which makes a note required.
        driverEdited = true;
        updateDurationDisplay();
        // Status availability is recomputed after every move.
        updateStatusButtons(eventType);
    };

    /**
     * Moves the time forward to the next quarter hour, clamped to the log day and to the current
     * time.
     */
    private View.OnClickListener rightArrowClick = view -> {
        // Round to the nearest minute
        timestamp = timestamp.plusSeconds(30);
        timestamp = timestamp.minusMillis((int)(timestamp.getMillis() % DateTimeConstants.MILLIS_PER_MINUTE));

        // The minutes left to the next quarter are added, and an exact quarter moves a full 15:
        // 10:08 needs 15 − 8 = 7 and goes to 10:15; 10:15 goes to 10:30.
        int reminderMinutes = timestamp.getMinuteOfHour() % 15;
        reminderMinutes = 15 - reminderMinutes;
        reminderMinutes = reminderMinutes == 0 ? 15 : reminderMinutes;

        timestamp = timestamp.plusMinutes(reminderMinutes);
        // Keeps the time inside the log day, at most its last millisecond.
        if (timestamp.isAfter(logEndTime)) {
            timestamp = logEndTime;
        } else if (timestamp.getMinuteOfDay() >= DateTime.now().getMinuteOfDay() &&
                timestamp.toLocalDate().isEqual(LocalDate.now())) {
            timestamp = DateTime.now();
            driverEdited = false;
            scheduleMinuteUpdate();
        } else {
            cancelMinuteUpdate();
        }
        driverEdited = true;
        updateDurationDisplay();
        updateStatusButtons(eventType);
    };

    /**
     * Key of the tapped status button: "Driving", "Sleeper", "OnDuty", "OffDuty", "PC", "YM" or
     * "WT". Unlike eventType, it tells PC, YM and WT apart from the duty types they map to. An
     * empty string means no button was tapped, which checkInputs rejects.
     */
    private String selectStatus = "";
    private String duration = "";
    private String eventTime = "";
    private String mMenuText = "";


    /**
     * A null editDate is stored as an empty string, which onCreateDialog reads as the log date of
     * the current time. The event type is stored only when it is non-null.
     */
    private static HistoryChangeDialog newInstance(
            LocalDate editDate, EventType type, long historyId, ChangeType changeType) {

        Bundle args = new Bundle();
        args.putSerializable(ARG_CHANGE_TYPE, changeType);
        args.putSerializable(ARG_EDIT_DATE, editDate == null ? "" : editDate.toString());

        if (type != null) {
            args.putSerializable(ARG_EVENT_TYPE, type);
        }
        args.putLong(ARG_HISTORY_ID, historyId);

        HistoryChangeDialog fragment = new HistoryChangeDialog();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Builds a create-mode dialog. There is no record yet, so the history id is -1.
     */
    public static HistoryChangeDialog createNewEvent(LocalDate editDate, EventType newStatus) {
        return HistoryChangeDialog.newInstance(
                editDate,
                newStatus,
                -1,
                ChangeType.CREATE_NEW_EVENT);
    }

    /**
     * Builds a modify-mode dialog. No event type is stored; onCreateDialog reads it from the
     * record with the given id.
     */
    public static HistoryChangeDialog createModifyEvent(LocalDate editDate, long historyId) {
        return HistoryChangeDialog.newInstance(
                editDate,
                null,
                historyId,
                ChangeType.MODIFY_EXITING_EVENT);
    }

    /**
     * Reads the debugging flag and builds the history editor before onCreateDialog runs. Both are
     * needed while the views are set up and when saving.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        devicePrefs = getApplicationComponent().getPreferencesManager();
        isDebuggingEnabled = devicePrefs.isDebuggingEnabled();
        eldEventActions = new DriverHistoryEditor(getUserSession());
    }

    /**
     * Removes any pending minute update so the runnable does not run against a detached fragment.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        handler.removeCallbacks(startTimeMinuteUpdateRunnable);
    }

    /**
     * Only the status key, the reason label text and the reason string are saved. Everything else
     * is rebuilt by onCreateDialog on recreation.
     */
    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        state.putString("select_status", selectStatus);
        state.putString("menu_text", menuText.getText().toString());
        state.putString("reason_string", reasonString);
    }

    /**
     * Builds one status button: a weighted vertical column holding a circular label of tvWidth
     * square with the short code, and the full name beneath it. Child 0 must stay the circle,
     * because updateStatusButtons reaches it with getChildAt(0).
     */
    private LinearLayout createStatusView(String circleTxt, int circleBgId, String excutiveName) {
        LinearLayout container = new LinearLayout(getActivity());
        LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
        container.setLayoutParams(linearParams);
        container.setGravity(Gravity.CENTER_HORIZONTAL);
        container.setOrientation(LinearLayout.VERTICAL);

        TextView circle = new TextView(getActivity());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(tvWidth, tvWidth);
        circle.setText(circleTxt);
        circle.setBackgroundResource(circleBgId);
        circle.setLayoutParams(params);
        circle.setGravity(Gravity.CENTER);
        circle.setTextColor(getResources().getColor(
                AppResources.ColorIds.selector_event_text_color));
        circle.setTextSize(TypedValue.COMPLEX_UNIT_PX, getAppContext().getResources()
                .getDimensionPixelSize(AppResources.DimenIds.TextSize_16));
        circle.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        container.addView(circle);

        TextView name = new TextView(getActivity());
        LinearLayout.LayoutParams textViewParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        name.setLayoutParams(textViewParams);
        name.setText(excutiveName);
        name.setGravity(Gravity.CENTER);
        name.setTextSize(TypedValue.COMPLEX_UNIT_PX, getAppContext().getResources()
                .getDimensionPixelSize(AppResources.DimenIds.TextSize_13));
        name.setTextColor(getResources().getColor(
                AppResources.ColorIds.common_color_4c5c6a));
        name.setPadding(0, DeviceUtils.dpToPx(10), 0, 0);
        container.addView(name);
        // In big-font mode only the name label is scaled back, by dividing its size by
        // VtActivity.FONT_SIZE_BIG; the circle text keeps its size.
        if (getActivity() instanceof VtActivity && (((VtActivity) getActivity()).isFontSizeBig())) {
            name.setTextSize(TypedValue.COMPLEX_UNIT_PX, name.getTextSize()
                    / VtActivity.FONT_SIZE_BIG);
        }
        return container;
    }

    /**
     * Zero-width, one-pixel-high view whose weight spreads the status columns across a row.
     */
    private View createSpacer(float weight) {
        View spacer = new View(getActivity());
        LinearLayout.LayoutParams linearParams1 = new LinearLayout.LayoutParams(0, 1, weight);
        spacer.setLayoutParams(linearParams1);
        return spacer;
    }

    /**
     * Clears the selection on all seven status views, then selects the given one, so exactly one
     * button shows as selected.
     */
    private void setSelectedStatusView(View view) {
        drivingTv.setSelected(false);
        sleeperTv.setSelected(false);
        onDutyTv.setSelected(false);
        offDutyTv.setSelected(false);
        puTv.setSelected(false);
        ymTv.setSelected(false);
        waitAsSiteTv.setSelected(false);
        view.setSelected(true);
    }

    /**
     * Builds the whole dialog. It loads the log day, seeds the event time, odometer and location
     * from the clock and vehicle (create) or from the record (modify), creates and lays out the
     * status buttons, fills the reason list and restores the saved selection. It returns an
     * AlertDialog with no builder buttons.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Lock the orientation while the dialog is shown
        getActivity().setRequestedOrientation(
                ActivityInfo.SCREEN_ORIENTATION_LOCKED);

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View root = inflater.inflate(
                AppResources.Layout.dialog_drivertraq_history_change, null);

        String ymd = (String) getArguments().getSerializable(ARG_EDIT_DATE);
        // An empty date argument means the log date that contains the current time.
        editDate = TextUtils.isEmpty(ymd) ? getHosAlgorithm().getLogDate(DateTime.now()) : LocalDate.parse(ymd);

        // Applies only in modify mode, where it decides whether auto-recorded events may have
        // their time edited.
        boolean showAntiLockTimeFlag = getUserPreferences().getEditDrivingTimeEnabled();

        changeType = (ChangeType) getArguments().getSerializable(ARG_CHANGE_TYPE);

        // The daily log for the date supplies the day bounds and the current-log checks used
        // throughout.
        daily = getHosAlgorithm().getDailyForDate(editDate);
        odometerUnit = getUserPreferences().getOdometerUnits();

        logStartTime = daily.getStartDateTime();
        // Subtracting one millisecond gives the last instant of the log day; a day starting at
        // 04:00 ends at 03:59:59.999 the next calendar day.
        logEndTime = logStartTime.plusDays(1).minus(1);

        locationEt = (EditText) root
                .findViewById(AppResources.ViewIds.locationET);

        startLocationWarningTv = (TextView) root.findViewById(AppResources.ViewIds.startLocationWarningTv);
        noteEt = (EditText) root.findViewById(AppResources.ViewIds.noteET);
        noteWarningTv = (TextView) root.findViewById(AppResources.ViewIds.noteWarningTv);

        //Content watcher
        locationEt.addTextChangedListener(DeviceUtils.createWarningWatcher(startLocationWarningTv, locationEt, 0));
        noteEt.addTextChangedListener(DeviceUtils.createWarningWatcher(noteWarningTv, noteEt,
                AppResources.DrawableIds.create_event_normal_background));

        tvNoteAllRequiredFields = (TextView) root.findViewById(AppResources.ViewIds.tv_note_all_required_fields);


        refreshLocation =  (ImageView) root.findViewById(AppResources.ViewIds.refresh_location);

        reasonsSpinner = (Spinner) root.findViewById(AppResources.ViewIds.history_change_reasonSP);
        reasonsSpinner.setOnItemSelectedListener(this);

        latitudeTV = (TextView) root.findViewById(AppResources.ViewIds.latitudeET);
        longitudeTV = (TextView) root.findViewById(AppResources.ViewIds.longitudeET);

        // Init reason list
        list = (NestedExpandableListViewNoScroll) root.findViewById(AppResources.ViewIds.dialog_list);
        buttonDown = (ImageView) root.findViewById(AppResources.ViewIds.button_down);
        menuListItem = (LinearLayout) root.findViewById(AppResources.ViewIds.menu_list_item);
        menuText = (TextView) root.findViewById(AppResources.ViewIds.menu_text);

        statusContainer = (LinearLayout) root.findViewById(AppResources.ViewIds.on_duty_container);
        statusTopContainer = (LinearLayout) root.findViewById(AppResources.ViewIds.status_top_container);
        // Init status views
        drivingTv = createStatusView("D", AppResources.DrawableIds.create_event_status_selector, "Driving");
        sleeperTv = createStatusView("SB", AppResources.DrawableIds.create_event_status_selector, "Sleeper");
        onDutyTv = createStatusView("ON", AppResources.DrawableIds.create_event_status_selector, "On Duty");
        offDutyTv = createStatusView("OFF", AppResources.DrawableIds.create_event_status_selector, "Off Duty");
        waitAsSiteTv = createStatusView("WT",AppResources.DrawableIds.create_event_status_selector,"Well Site");
        ymTv = createStatusView("YM", AppResources.DrawableIds.create_event_status_selector, "Yard Moves");
        puTv = createStatusView("PC",AppResources.DrawableIds.create_event_status_selector,"Personal \n Conveyance");

        TextView distanceTV = (TextView) root.findViewById(AppResources.ViewIds.distSinceLastGpsFixET);

        completeTv = (TextView)root.findViewById(AppResources.ViewIds.tv_complete);
        locationTip = root.findViewById(AppResources.ViewIds.location_tip);
        odometerTip = root.findViewById(AppResources.ViewIds.odometer_tip);
        odometerLayout = root.findViewById(AppResources.ViewIds.odometer_layout);
        reasonLayout = root.findViewById(AppResources.ViewIds.reason_layout);
        reasonDivider = root.findViewById(AppResources.ViewIds.reason_divider);

        LinearLayout latlonLayout = (LinearLayout) root
                .findViewById(AppResources.ViewIds.latlonLL);
        // The raw coordinate row is shown only when debugging is enabled.
        latlonLayout.setVisibility(isDebuggingEnabled ? View.VISIBLE : View.GONE);

        buttonDown.setBackgroundResource(AppResources.DrawableIds.buttondown_black);

        odometerEt = (EditText) root
                .findViewById(AppResources.ViewIds.odometerET);

        // Each status tap highlights its view, records the key, tells the listener and stores the
        // event type. Personal Conveyance maps to OffDuty, and Yard Moves and Well Site map to
        // OnDuty; only selectStatus tells them apart later.
        drivingTv.setOnClickListener((v) -> {
            setSelectedStatusView(drivingTv);
            selectStatus = "Driving";
            EventType eventType = EventType.Driving;
            notifyEventTypeSelected(eventType);
            this.eventType = eventType;

        });

        sleeperTv.setOnClickListener((v) -> {
            setSelectedStatusView(sleeperTv);
            selectStatus = "Sleeper";
            EventType eventType = EventType.Sleeper;
            notifyEventTypeSelected(eventType);
            this.eventType = eventType;
        });

        onDutyTv.setOnClickListener((v) -> {
            setSelectedStatusView(onDutyTv);
            selectStatus = "OnDuty";
            EventType eventType = EventType.OnDuty;
            notifyEventTypeSelected(eventType);
            this.eventType = eventType;
        });

        offDutyTv.setOnClickListener((v) -> {
            setSelectedStatusView(offDutyTv);
            selectStatus = "OffDuty";
            EventType eventType = EventType.OffDuty;
            notifyEventTypeSelected(eventType);
            this.eventType = eventType;
        });
        // Personal Conveyance is saved as OffDuty. saveNewEvent adds the personal-use event around
        // it because selectStatus is "PC".
        puTv.setOnClickListener((v) -> {
            setSelectedStatusView(puTv);
            selectStatus = "PC";
            EventType eventType = EventType.OffDuty;
            notifyEventTypeSelected(eventType);
            this.eventType = eventType;
        });

        // Yard Moves is saved as OnDuty. saveNewEvent adds the yard-moves event because
        // selectStatus is "YM".
        ymTv.setOnClickListener((v) -> {
            setSelectedStatusView(ymTv);
            selectStatus = "YM";
            EventType eventType = EventType.OnDuty;
            notifyEventTypeSelected(eventType);
            this.eventType = eventType;
        });

        waitAsSiteTv.setOnClickListener((v) -> {
            setSelectedStatusView(waitAsSiteTv);
            selectStatus = "WT";
            EventType eventType = EventType.OnDuty;
            notifyEventTypeSelected(eventType);
            this.eventType = eventType;
        });

        // Tapping the collapsed reason label hides it and shows the expandable list again.
        menuListItem.setOnClickListener((v) -> {
            menuListItem.setVisibility(View.GONE);
            list.setVisibility(View.VISIBLE);
        });

        list.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                List<String> reasons = getReasonList();
                // Rebuilds the same list setupReasonSpinner gave the adapter, with the placeholder
                // at index 0, so childPosition indexes the tapped child of group 0.
                reasons.add(0, getString(AppResources.StringResources.no_reason_selected));

                menuListItem.setVisibility(View.VISIBLE);
                String reason = reasons.get(childPosition);
                reasonString = reason;
                // Reasons longer than 55 characters are cut to their first 54 characters plus
                // "...". A 60-character reason shows as 57 characters, while reasonString keeps
                // the full text.
                String reason_text = reason.length() > 55 ? reason.substring(0, 54) + "..." : reason;
                menuText.setText(reason_text);
                List<String> groupItem = new ArrayList<>();
                groupItem.add(reasons.get(childPosition));
                // The chosen reason becomes the only group header, so it shows on top when the
                // list is opened again.
                historyChangeListAdapter.setGroups(groupItem);
                list.setVisibility(View.GONE);
                return true;
            }
        });

        double distanceSinceLastGpsFix;
        if (changeType == ChangeType.CREATE_NEW_EVENT) {

            LocalTime instantTime = LocalTime.now();
            // Starts from the current time of day on the edited log date.
            timestamp = editDate.toDateTime(instantTime);
            reasonLayout.setVisibility(View.GONE);
            reasonDivider.setVisibility(View.GONE);
            // Current PC and YM states come from user preferences. isYardMoves must be set before
            // defaultEventType runs, because it reads it.
            isPersonalUse = getUserPreferences().getPersonalConveyance();
            isYardMoves = getUserPreferences().getYardMoves();
            // An event type passed to createNewEvent wins; otherwise the default depends on the
            // last duty status and the yard-moves state.
            if (getArguments().containsKey(ARG_EVENT_TYPE)) {
                eventType = (EventType) getArguments().getSerializable(ARG_EVENT_TYPE);
            } else {
                eventType = defaultEventType();
            }
            originEventType = eventType;

            //If the current time is before the app day start, the event
            //belongs to the following day.
            if (instantTime.isBefore(getUserPreferences().getStartTimeOfDay())) {
                timestamp = timestamp.plusDays(1);
            }

            // Records the starting time so validateAndSave can check the edit against prior
            // driving.
            instant = timestamp;
            // Starts from the odometer of the driver's latest history record, then looks for a
            // better pair in the vehicle's records.
            IDriverHistory lastNotNullOdometerHistory = getHosAlgorithm().getDriverHos().getHistory();
            preOdometerKm = lastNotNullOdometerHistory.getOdometerKm();
            prePhysicalOdometerKm = lastNotNullOdometerHistory.getPhysicalOdometerKm();
            //  loop history record, make sure prePhysicalOdometerKm > 0.0,
            long vehicleAssetId = getUserPreferences().getVehicleAssetId();
            DateTime endTime = DateTime.now();
            // Search window of 30 × 365 = 10,950 days back from now, covering the vehicle's stored
            // history.
            DateTime startTime = endTime.minusDays(30 * 365);
            List<IDriverHistory> histories = getApplicationComponent().getDriverHistoryDao().findByAssetBetween(
                    vehicleAssetId, startTime, endTime);
            // Takes the odometer pair from the first history, counting from the end of the list,
            // that has a positive physical odometer. When none does, the values from
            // lastNotNullOdometerHistory remain.
            for (int i = histories.size() - 1; i >= 0; i--) {
                if (histories.get(i).getPhysicalOdometerKm() > 0.0) {
                    prePhysicalOdometerKm = histories.get(i).getPhysicalOdometerKm();
                    preOdometerKm = histories.get(i).getOdometerKm();
                    break;
                }
            }

            // Take the current vehicle odometer if available
            if (isVehicleConnected()) {
                // Requires a VbusDataHolder sticky event to have been posted. Null bus values
                // become 0.0.
                VbusData vbusData = EventBus.getDefault().getStickyEvent(VbusDataHolder.class).getVbusData();
                odometerKm = vbusData.getOdometerKm() == null ? 0.0 : vbusData.getOdometerKm();
                ecuOdometerKm = vbusData.getEcuOdometerKM() == null ? 0.0 : vbusData.getEcuOdometerKM();
                physicalOdometerKm = vbusData.getPhyoOdometerKM() == null ? 0.0 : vbusData.getPhyoOdometerKM();
                // A negative physical reading falls back to the bus odometer.
                if(physicalOdometerKm < 0.0){
                    physicalOdometerKm = odometerKm;
                }
            } else {// vehicle not connected
                // Without a vehicle, the last recorded physical odometer stands in for both the
                // bus and physical readings, and the ECU value stays 0.0.
                odometerKm = prePhysicalOdometerKm;
                ecuOdometerKm = 0.0;
                physicalOdometerKm = prePhysicalOdometerKm;
            }

            // Uses the GPS fix from either device. The location text is formatted with the
            // personal-conveyance preference.
            GpsLocation pl = getAppState().getEitherDeviceGps();
            gpsSource = pl.getGpsFix().getGpsSource();
            latitude = pl.getLatitude();
            longitude = pl.getLongitude();
            location = pl.getLocationString(getUserPreferences().getPersonalConveyance());
            // In create mode the fix's accuracy fills the distance-since-last-fix field.
            distanceSinceLastGpsFix = pl.getAccuracy();
            // New events always allow their time to be edited.
            isEditDrivingTimeEnabled = true;
            updateDurationDisplay();
            // Starts the clock-following updates, since the time is "now" until the driver moves
            // it.
            scheduleMinuteUpdate();

        } else {// modify old status
            // Modify mode takes every starting value from the stored record.
            long historyId = getArguments().getLong(ARG_HISTORY_ID);
            history = getHosAlgorithm().getDriverHosById(historyId);
            instant = history.getEventTime();
            // Modifying counts as an edit from the start, so a note is required unless debugging
            // is enabled.
            driverEdited = true;
            eventType = history.getEventType();
            timestamp = history.getEventTime();
            odometerKm = history.getOdometerKm();

            gpsSource = history.getGpsSource();
            latitude = history.getLatitude();
            longitude = history.getLongitude();
            location = history.getLocation();

            distanceSinceLastGpsFix = history.getDistanceLastGpsKm();
            noteEt.setText(history.getNote());
            isPersonalUse = history.isPersonalConveyance();
            isYardMoves = history.isYardMoves();

            // Auto-recorded events allow time editing only when the user preference enables it;
            // manually recorded events always allow it.
            if (history.getRecordOrigin() == RecordOrigin.Auto) {
                isEditDrivingTimeEnabled = showAntiLockTimeFlag;
            } else {
                isEditDrivingTimeEnabled = true;
            }

            // Prefers the physical odometer when it is positive and prints it without decimals in
            // the user's units. The text is set again further down, where the shown odometer is
            // chosen by port type.
            double showOdometer = history.getPhysicalOdometerKm() > 0.0 ? history.getPhysicalOdometerKm() : history.getOdometerKm();
            showOdometer = DeviceUtils.convertDistance(showOdometer, OdometerUnits.KILOMETERS, odometerUnit);
            odometerEt.setText(String.format(Locale.US, "%.0f", showOdometer));
        }

        // Driving adds a fourth status. updateStatusButtons clears showDriving again when driving
        // is not allowed.
        if (isDrivingAllowed()) {
            showStatusCount++;
             showDriving = true;
        }

        // Coordinates are formatted with the personal-conveyance flag of the mode.
        latitudeTV.setText(LogFormat.formatCoordinate(latitude, isPersonalUse));
        longitudeTV.setText(LogFormat.formatCoordinate(longitude, isPersonalUse));
        odometerEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // An empty field marks the odometer as missing with a red border, a tip and the
                // required-fields note. Any text clears these marks, whether or not it is numeric.
                if (TextUtils.isEmpty(s) || s.length() < 1) {
                    //failed
                    odometerLayout.setBackgroundResource(AppResources.DrawableIds.border_raduis_f2654d);
                    odometerTip.setVisibility(View.VISIBLE);
                    tvNoteAllRequiredFields.setVisibility(View.VISIBLE);

                } else {
                    odometerLayout.setBackgroundResource(AppResources.DrawableIds.border_raduis_4c5c6a);
                    odometerTip.setVisibility(View.INVISIBLE);
                    tvNoteAllRequiredFields.setVisibility(View.GONE);
                }
            }
        });


        // By default the shown odometer is the one gathered above.
        double showOdometerKm = odometerKm;

        // For an OBD2 asset, the field shows the value saved under "vehicle_last_odometer" plus
        // the asset name with a leading '-' removed. It defaults to "0" when nothing was saved.
        if (PortType.OBD2.getLabel().equals(getApplicationComponent().getSessionManager().getCurrentAsset().getPortType())) {
            String eldDeviceId = VtApplication.getInstance().getAppComponent().getSessionManager().getCurrentAsset().getName();
            eldDeviceId = TextUtils.isEmpty(eldDeviceId) || !eldDeviceId.startsWith("-") ? eldDeviceId : eldDeviceId.substring(1);
            String odometer = SharedPreferencesUtil.getString("vehicle_last_odometer" + eldDeviceId, "0");
            showOdometerKm = Double.parseDouble(odometer);
        } else if (ecuOdometerKm != 0.0) {
            odometerKm = LogReportUtils.calculateDistance(ecuOdometerKm);
            showOdometerKm = odometerKm;
        }
        //Odometer values are kept in KM and shown in the user's preferred units.
        double odometerDistance = DeviceUtils.convertDistance(showOdometerKm, OdometerUnits.KILOMETERS, odometerUnit);
        // Zero or negative values leave the field empty, which the watcher and checkInputs treat
        // as missing.
        odometerEt.setText(odometerDistance > 0.0 ? String.valueOf(odometerDistance) : "");

        // Captured after the field is filled, so an unchanged field later saves as "Manual".
        dialogShowedOdometer = odometerEt.getText().toString().trim();

        String unitLabel = odometerUnit.getLabel();
        TextView odometerUntiTV = (TextView) root.findViewById(AppResources.ViewIds.odometerUnitTV);

        odometerUntiTV.setText(unitLabel);

        // The asset offset is added in kilometres before converting to the user's unit.
        distanceSinceLastGpsFix = DeviceUtils.convertDistance(
                LogReportUtils.addAssetOffset(distanceSinceLastGpsFix),
                OdometerUnits.KILOMETERS,
                odometerUnit);

        // Printed with one decimal, followed by the unit label.
        distanceTV.setText(String.format(Locale.getDefault(), "%.1f%s",
                distanceSinceLastGpsFix, odometerUnit.getLabel()));

        updateDurationDisplay();

        int titleRes = changeType == ChangeType.CREATE_NEW_EVENT ?
                AppResources.StringResources.duty_history_create_event :
                AppResources.StringResources.duty_history_modify_event;

        String title = getString(titleRes);

        View titleView = DeviceUtils.createTitleView(
                getActivity(),
                AppResources.ColorIds.title_bar_text_color,
                AppResources.ColorIds.title_bar_color,
                title, Gravity.CENTER,
                AppResources.DimenIds.TextSize_16);

        // No buttons are added here. onStart wires the Complete label and the dialog's button
        // views after the dialog is shown.
        AlertDialog.Builder dialog = new AlertDialog.Builder(
                getActivity(), AppResources.StyleIds.AppBaseTheme_Dialog_HistoryChange)
                .setView(root)
                .setCustomTitle(titleView);

        // Order matters: updateStatusButtons sets showDriving and showWs before
        // updateStatusVisibility counts the statuses, and layoutStatusViews needs the final count.
        // setupReasonSpinner creates the adapter the child-click handler updates.
        updateStatusButtons(eventType);
        setupReasonSpinner();
        updateStatusVisibility();
        layoutStatusViews();

        // Restore previous values
        if (savedInstanceState != null) {
            //Restore the selected button
            selectStatus = savedInstanceState.getString("select_status");
            duration = savedInstanceState.getString("duration");
            eventTime = savedInstanceState.getString("event_time");
            mMenuText = savedInstanceState.getString("menu_text");
            reasonString = savedInstanceState.getString("reason_string");
            // A saved reason label is shown collapsed, with the list hidden behind it.
            if (!mMenuText.equals("")) {
                menuText.setText(mMenuText);
                menuListItem.setVisibility(View.VISIBLE);
                list.setVisibility(View.GONE);
                list.expandGroup(0);
            }

            // Re-highlights the button that was selected before recreation. An unknown or empty
            // key leaves every button unselected.
            switch (selectStatus) {
                case "Driving":
                    setSelectedStatusView(drivingTv);
                    break;
                case "Sleeper":
                    setSelectedStatusView(sleeperTv);
                    break;
                case "OnDuty":
                    setSelectedStatusView(onDutyTv);
                    break;
                case "OffDuty":
                    setSelectedStatusView(offDutyTv);
                    break;
                case "PC":
                    setSelectedStatusView(puTv);
                    break;
                case "YM":
                    setSelectedStatusView(ymTv);
                    break;
                case "WT":
                    setSelectedStatusView(waitAsSiteTv);
                    break;
            }
        }
        // One second after building, the location field is replaced with the mobile-device GPS
        // location string, in both modes.
        refreshLocationDelayed();
        return dialog.create();
    }

    /**
     * In create mode, every resume replaces the coordinates, GPS source and location text with the
     * current either-device fix. Modify mode only rewrites the field from the stored location.
     */
    @Override
    public void onResume() {
        super.onResume();

        // In create mode, runs on every resume, replacing the coordinates, GPS source and location
        // text with the current fix.
        if (changeType == ChangeType.CREATE_NEW_EVENT) {
            GpsLocation loc = getAppState().getEitherDeviceGps();
            gpsSource = loc.getGpsFix().getGpsSource();
            latitude = loc.getLatitude();
            longitude = loc.getLongitude();
            location = loc.getLocationString(getUserPreferences().getPersonalConveyance());
        }

        getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {
                locationEt.setText(location);
                // Puts the cursor at length − 1 of the location text, or at 0 when it is empty.
                locationEt.setSelection(!TextUtils.isEmpty(location) ? location.length() - 1 : 0);
            }
        });
    }

    /**
     * Reads the sticky ConnectionStatusHolder event, which must have been posted before the dialog
     * opens.
     */
    public boolean isVehicleConnected() {
        return EventBus.getDefault().getStickyEvent(ConnectionStatusHolder.class)
                .getConnectionStatus().isConnected();
    }

    /**
     * Check whether yard moves disabled
     *
     * @return true if disabled
     */
    private boolean isYardMovesDisabled() {
        // True only on the current log while the driver's current HOS record is in yard moves;
        // past logs never disable it.
        if (daily.isCurrentLog()) {
            IDriverHos driverHos = getUserSession().getHosAlgorithm().getDriverHos();
            return driverHos.isYardMoves();
        } else {
            return false;
        }
    }

    /**
     * Check whether personal use disabled
     *
     * @return true if disabled
     */
    private boolean isPersonalUseDisabled() {
        // True only on the current log while the driver's current HOS record is in personal
        // conveyance.
        if (daily.isCurrentLog()) {
            IDriverHos driverHos = getUserSession().getHosAlgorithm().getDriverHos();
            return driverHos.isPersonalConveyance();
        } else {
            return false;
        }
    }

    /**
     * Check whether status is enabled
     *
     * @param eventType event type
     * @return true if enabled
     */
    public boolean isStatusEnabled(EventType eventType) {
        // On the current log, the status equal to the last duty status is disabled unless the
        // driver is in yard moves; personal conveyance lifts the restriction. If the last duty is
        // OnDuty without yard moves, OnDuty is disabled; with yard moves it stays enabled so the
        // driver can leave yard moves.
        boolean enabled;
        if (daily.isCurrentLog()) {
            IDriverHos driverHos = getUserSession().getHosAlgorithm().getDriverHos();
            EventType actevityEventType = getUserSession().getHosAlgorithm().getLastHosDuty().getEventType();
            if ((actevityEventType == eventType) && !driverHos.isPersonalConveyance()) {

                enabled = driverHos.isYardMoves() ? true : false;
            } else {
                enabled = true;
            }
        } else {
            enabled = true;
        }
        return enabled;
    }

    /**
     * Checks only the GPS provider, so network-only location counts as disabled.
     */
    public static final boolean isGpsEnabled(Context mContext) {
        LocationManager lm = (LocationManager)
                mContext.getSystemService(Context.LOCATION_SERVICE);
        return lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /**
     * Fills the location from the first non-empty source: the current field value, then the
     * either-device fix, then the mobile-device fix. Every path ends in applyLocation, which
     * closes the progress dialog.
     */
    private void loadLocation(final Dialog repeatQuestionDialog) {
        // Prefer the current location, then the either-device GPS, then the mobile device GPS
        if (!TextUtils.isEmpty(location)) {
            applyLocation(repeatQuestionDialog, location);
            return;
        }

        GpsLocation pl = getAppState().getEitherDeviceGps();
        location = pl.getLocationString(false);
        if (!TextUtils.isEmpty(location)) {
            latitude = pl.getLatitude();
            longitude = pl.getLongitude();

            applyLocation(repeatQuestionDialog, location);
            return;
        }

        GpsLocationInfo mobileLoc = getAppState().getMobileDeviceGps();
        location = mobileLoc.getLocationString(false);
        if (!TextUtils.isEmpty(location)) {
            latitude = mobileLoc.getLatitude();
            longitude = mobileLoc.getLongitude();
            applyLocation(repeatQuestionDialog, location);
        } else {
            // When all three sources are empty, it tries once more after five seconds. It applies
            // whatever the either-device or mobile fix then gives, even an empty string, and
            // closes the progress dialog.
            refreshLocation.postDelayed(new Runnable() {
                @Override
                public void run() {
                    GpsLocation pl = getAppState().getEitherDeviceGps();
                    location = pl.getLocationString(false);
                    if (TextUtils.isEmpty(location)) {
                        GpsLocationInfo mobileLoc = getAppState().getMobileDeviceGps();
                        location = mobileLoc.getLocationString(false);
                        latitude = mobileLoc.getLatitude();
                        longitude = mobileLoc.getLongitude();
                    } else {
                        latitude = pl.getLatitude();
                        longitude = pl.getLongitude();
                    }
                    applyLocation(repeatQuestionDialog, location);

                }
            }, 5 * 1000);
        }
    }

    /**
     * Writes the text into the field, which also triggers the location warning watcher, then
     * dismisses the progress dialog.
     */
    private void applyLocation(Dialog repeatQuestionDialog, String location) {
        locationEt.setText(location);
        locationEt.setSelection(!TextUtils.isEmpty(location) ? location.length() - 1 : 0);
        repeatQuestionDialog.dismiss();
    }

    /**
     * Posted on a new Handler bound to the calling thread's looper. It overwrites both the
     * location field and the location value with the mobile-device GPS string.
     */
    private void refreshLocationDelayed() {
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                GpsLocationInfo mobileLoc = getAppState().getMobileDeviceGps();
                location = mobileLoc.getLocationString(false);
                locationEt.setText(location);
                locationEt.setSelection(!TextUtils.isEmpty(location) ? location.length() - 1 : 0);
            }
        }, 1000);
    }

    /**
     * Runs after DialogFragment has shown the dialog, so the AlertDialog's button views can be
     * looked up here.
     */
    @Override
    public void onStart() {
        super.onStart();

        // A stored record keeps its location, so refreshing is turned off in modify mode.
        if (changeType == ChangeType.MODIFY_EXITING_EVENT) {
            // Disable refresh location for modify existing
            refreshLocation.setEnabled(false);
        }

        // Shows a progress dialog with a cancel button while loadLocation fills the field;
        // loadLocation dismisses it when done.
        refreshLocation.setOnClickListener(v -> {

            View view = getActivity().getLayoutInflater().inflate(
                    AppResources.Layout.create_event_location_dialog, null);
            View cancel = view.findViewById(AppResources.ViewIds.cancel);

            final Dialog dialog = new AlertDialog.Builder(
                    getActivity(),
                    AppResources.StyleIds.AppTheme_Dialog_Large)
                    .setView(view).create();
            dialog.show();
            cancel.setOnClickListener(//
                    (v1) -> dialog.dismiss());
            loadLocation(dialog);


        });

        // With GPS off, the settings prompt is shown, and the field still gets whatever the
        // either-device fix currently offers.
        if (!isGpsEnabled(getActivity())) {
            //Prompt user to enabled GPS
            showGpsSettingsPrompt(this);
            GpsLocation pl = getAppState().getEitherDeviceGps();
            gpsSource = pl.getGpsFix().getGpsSource();
            latitude = pl.getLatitude();
            longitude = pl.getLongitude();
            location = pl.getLocationString(getUserPreferences().getPersonalConveyance());
            getActivity().runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    locationEt.setText(location);
                    locationEt.setSelection(!TextUtils.isEmpty(location) ? location.length() - 1 : 0);
                }
            });

        }

        AlertDialog dialog = (AlertDialog) getDialog();
        if (dialog != null) {
            Button okButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
            // Complete first runs the field checks, then the odometer-jump check, and only then
            // checkInputs.
            completeTv.setOnClickListener((view) -> {
                // Visible location or note warnings stop the save with no further message.
                if(hasWarningVisible()){
                    return;
                }
                String  odometerStr = odometerEt.getText().toString();
                // An empty odometer stops here; the watcher has already marked the field.
                if(odometerStr.isEmpty()){
                    return;
                }

                AppComponent appComponent = VtApplication.getInstance().getAppComponent();
                SessionManager sessionManager = appComponent.getSessionManager();
                IUserSession session = sessionManager.getForegroundSession();
                IUserPreferences driverPreferences = null;
                if (session != null) {
                    driverPreferences = session.getPreferences();
                }
                // The jump check needs a foreground session with preferences, and runs only until
                // the driver has confirmed a jump once.
                if (driverPreferences != null && showWarnningDialog) {
                    long vehicleAssetId = driverPreferences.getVehicleAssetId();
                    DriverHistoryDao historyDao = appComponent.getDriverHistoryDao();
                    DateTime endTime = DateTime.now();
                    DateTime startTime = endTime.minusDays(30 * 365);
                    List<IDriverHistory> histories = historyDao.findByAssetBetween(vehicleAssetId, startTime, endTime);
                    if (histories.size() > 0) {
                        //get prePhysicalOdometerKm
                        double prePhysicalOdometerKm = 0.0;
                        // Latest record with a positive physical odometer, searching from the end
                        // of the list. It stays 0.0 when none has one.
                        for (int i = histories.size() - 1; i >= 0; i--) {
                            if (histories.get(i).getPhysicalOdometerKm() > 0.0) {
                                prePhysicalOdometerKm = histories.get(i).getPhysicalOdometerKm();
                                break;
                            }
                        }
                        double enteredOdometer;
                        try {
                            // A non-numeric entry skips the jump check; checkInputs then reports
                            // it as a missing odometer.
                            enteredOdometer = Double.parseDouble(odometerEt.getText().toString());
                        } catch (NumberFormatException e) {
                            checkInputs();
                            return;
                        }
                        // The entered value is converted from the user's unit to kilometres before
                        // subtracting the last recorded physical odometer.
                        double range = DeviceUtils.convertDistance(enteredOdometer,
                                odometerUnit, OdometerUnits.KILOMETERS) - prePhysicalOdometerKm;
                        View warningView = getActivity().getLayoutInflater().inflate(
                                AppResources.Layout.confirm_odometer_warning, null);
                        // Ask for confirmation when the odometer jumps too far or goes backwards
                        if (!(range > 1609.344) && !(range < 0.0)) {
                            checkInputs();
                            return;
                        }
                        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
                        dialogBuilder.setView(warningView)
                                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Confirming stops further jump prompts in this dialog and
                                        // continues the save.
                                        showWarnningDialog = false;
                                        checkInputs();
                                    }
                                })
                                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Cancelling keeps the check active for the next Complete
                                        // tap.
                                        showWarnningDialog = true;
                                    }
                                });
                        AlertDialog ad = dialogBuilder.create();
                        TextView textView = (TextView) warningView.findViewById(AppResources.ViewIds.odometerTv);
                        // The prompt repeats the entered odometer text through the odometer_str
                        // format.
                        String warningContent = getString(AppResources.StringResources.odometer_str,
                                odometerEt.getText().toString());
                        textView.setText(warningContent);
                        ad.show();

                        return;
                    }
                    // No earlier record of this vehicle to compare the odometer with
                    checkInputs();
                } else {
                    checkInputs();
                }
            });
            // Keeps the positive button from dismissing the dialog
            okButton.setOnClickListener((v) -> {
            });
            // The neutral button flips the record between active and inactive, then dismisses the
            // dialog. It reads history, which is only set in modify mode.
            neutralButton =
                    dialog.getButton(DialogInterface.BUTTON_NEUTRAL);
            neutralButton.setOnClickListener((v) -> {
                if (history.getRecordStatus() == RecordStatus.Active) {
                    deactivateEvent();
                } else {
                    activateEvent();
                }
                dialog.dismiss();
            });

            // Cancelling shows a toast; dialog.cancel then reaches onCancel, which notifies the
            // listener.
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener((v) -> {
                        Toast.makeText(
                                getActivity(),
                                getString(AppResources.StringResources.user_canceled),
                                Toast.LENGTH_SHORT)
                                .show();
                        dialog.cancel();
                    }
            );

            // Non-duty record types become read-only unless debugging is enabled. neutralButton is
            // assigned above, and disableEditing needs it.
            if (eventType.isNonDutyRecordType()) {
                if (!isDebuggingEnabled) {
                    disableEditing();
                }
            }
        }
    }

    /**
     * True while either the location or the note warning label is visible.
     */
    private boolean hasWarningVisible() {
        return startLocationWarningTv.getVisibility() == View.VISIBLE
                ||noteWarningTv.getVisibility() == View.VISIBLE;
    }


    /**
     * Checks that a status button was tapped, that Driving is allowed and that the odometer is
     * positive, then hands off to validateAndSave. Each failure shows its message and returns.
     */
    private void checkInputs() {
        if (TextUtils.isEmpty(selectStatus)) {
            Toast.makeText(getActivity(),
                    "Please choose a status",
                    Toast.LENGTH_LONG).show();
            return;
        } else {
            // Driving is refused when isDrivingAllowed is false, for example when offline with a
            // new event.
            if (eventType == EventType.Driving && !isDrivingAllowed()) {
                InfoDialog.newInstance(
                        getString(AppResources.StringResources.error_invalid_event_title),
                        getString(AppResources.StringResources.duty_history_driving_invalid),
                        getString(android.R.string.ok),
                        null)

                        .show(getFragmentManager(), null);
                return;
            }

            // An unparseable entry leaves 0, which the next check rejects as missing.
            double odometer = 0L;
            try {
                odometer = Double.parseDouble(odometerEt.getText().toString());
            } catch (Exception e) {

            }

            if (odometer <= 0L) {
                //failed
                odometerTip.setVisibility(View.VISIBLE);
                odometerLayout.setBackgroundResource(AppResources.DrawableIds.border_raduis_f2654d);
                Toast.makeText(getActivity(),
                        getResources().getString(AppResources.StringResources.require_ments_enter_toast), Toast.LENGTH_LONG).show();
                return;
            }

            // Clears any earlier odometer error marks once the value is accepted.
            odometerTip.setVisibility(View.INVISIBLE);
            odometerLayout.setBackgroundResource(AppResources.DrawableIds.border_raduis_4c5c6a);

            if(odometer == -256){
                String title = "Warning";
                String message = "Reserved Mexican odometer value. Are you sure?";
                ConfirmDialog dialog = ConfirmDialog.newInstance(title, message, null);
                dialog.setListener(new ConfirmDialog.ConfirmDialogListener() {
                    @Override
                    public void onPositiveClick(DialogFragment dialog) {
                        validateAndSave();
                    }

                    @Override
                    public void onNegativeClick(DialogFragment dialog) {
                        //do nothing
                    }

                    @Override
                    public void onNeutralClick(DialogFragment dialog) {

                    }
                });
                dialog.show(getFragmentManager(), "ConfirmationDialog");
                return;
            }
            validateAndSave();
            return;
        }
    }

    @Override
    public void dismiss() {
        // Hides the soft keyboard from the note field before the dialog closes.
        DeviceUtils.hideKeyboard(noteEt);
        super.dismiss();
    }

    /**
     * Checks the GPS provider again. When it is off, the prompt offers the system location
     * settings; cancelling closes both the prompt and the given dialog. When it is on, only a
     * toast is shown.
     */
    private void showGpsSettingsPrompt(DialogFragment dg) {
        LocationManager mLocationManager = (LocationManager)
                getActivity().getSystemService(Context.LOCATION_SERVICE);
        boolean enabled = mLocationManager
                .isProviderEnabled(LocationManager.GPS_PROVIDER);
        if (!enabled) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage("Allow \"Roadlog Pro\" to access your location while you are using the app");

            builder.setPositiveButton(
                    "ok",
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent myIntent = new Intent(
                                    Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            // Opens the system location settings screen.
                            startActivityForResult(myIntent, 0);
                        }

                    });

            builder.setNeutralButton("cancel", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    // Cancelling also dismisses the dialog passed in, which is this
                    // HistoryChangeDialog.
                    dg.dismiss();
                }
            });
            builder.show();
        } else {
            Toast.makeText(getActivity(), "GPS is ready", Toast.LENGTH_LONG).show();
        }

    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);

        // Tells the resolved listener the change was cancelled, whether by the negative button or
        // a back press.
        notifyCancelled();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        // Stops the clock-following updates when the dialog goes away.
        cancelMinuteUpdate();
    }



    @Override
    public void onNothingSelected(AdapterView<?> arg0) {
        // Shows a toast when the reason spinner reports no selection.
        Toast.makeText(getActivity(),getString(AppResources.StringResources.nothing_selected), Toast.LENGTH_LONG).show();
    }



    // //////////////////
    // Check Box Listener
    // /////////////////
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Forwards switch changes by view id to onSwitchChanged.
        onSwitchChanged(buttonView.getId(), isChecked);
    }

    /**
     * On the current log with an Off Duty last status, the default is Sleeper. Otherwise it is
     * OnDuty while in yard moves, or OffDuty.
     */
    private EventType defaultEventType() {
        if(daily.isCurrentLog() && getHosAlgorithm().getLastHosDuty().getEventType() == EventType.OffDuty){

            return EventType.Sleeper;
        }else{
            if (isYardMoves) {
                return EventType.OnDuty;

            } else {
                return EventType.OffDuty;
            }
        }
    }

    private void updateStatusVisibility() {
        // PC and YM are shown only when both the account property and the user's own preference
        // allow them.
        showPU = getAcctPropUtil().isPersonalConveyanceShown()
                && getUserPreferences().getShowPersonalConveyance();
        showYM = getAcctPropUtil().isYardMovesShown()
                && getUserPreferences().getShowYardMoves();

        if(changeType == ChangeType.MODIFY_EXITING_EVENT){
            //PC and YM are not offered when modifying an existing event
            showPU = false;
            showYM = false;
        }

        // Adds one to showStatusCount per optional status, on top of the 3 or 4 counted earlier.
        if (showPU) {
            showStatusCount++;
        }
        if (showYM) {
            showStatusCount++;
        }
        if (showWs) {
            showStatusCount++;
        }
    }

    /**
     * Places the status views in rows from showStatusCount. The top row always holds OFF, SB and
     * ON. The rest go in a fourth top-row slot, in one second row, or in two extra rows.
     */
    private void layoutStatusViews() {
        // Side margins are 35 dp, narrowed to 24 dp when four statuses share the top row; extra
        // rows sit 24 dp below.
        int sideNV = DeviceUtils.dpToPx(35);
        int toRSide = DeviceUtils.dpToPx(24);
        if (showStatusCount == 4) {
            sideNV = DeviceUtils.dpToPx(24);
        }
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) statusTopContainer
                .getLayoutParams();
        lp.leftMargin = sideNV;
        lp.rightMargin = sideNV;

        // show four status at most in the top row
        statusTopContainer.addView(offDutyTv);
        statusTopContainer.addView(createSpacer(0.2f));
        statusTopContainer.addView(sleeperTv);
        statusTopContainer.addView(createSpacer(0.2f));
        statusTopContainer.addView(onDutyTv);
        // With four statuses, only one optional status exists, picked in the order Driving, PC,
        // YM, Well Site; with three, nothing is added after ON.
        if (showStatusCount <= 4) {
            if (showStatusCount == 4) {
                statusTopContainer.addView(createSpacer(0.2f));
            }
            if (showDriving) {
                statusTopContainer.addView(drivingTv);
            } else if (showPU) {
                statusTopContainer.addView(puTv);
            } else if (showYM) {
                statusTopContainer.addView(ymTv);
            } else if (showWs) {

                statusTopContainer.addView(waitAsSiteTv);
            }
        } else if (showStatusCount > 4 && showStatusCount <= 6) {
            LinearLayout statusBottomContainer = new LinearLayout(getActivity());
            LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            linearParams.leftMargin = sideNV;
            linearParams.rightMargin = sideNV;
            linearParams.topMargin = toRSide;
            statusBottomContainer.setLayoutParams(linearParams);
            statusContainer.addView(statusBottomContainer);
            int i = 0;
            if (showDriving) {
                statusBottomContainer.addView(drivingTv);
                statusBottomContainer.addView(createSpacer(0.2f));
                i++;
            }
            if (showPU) {
                statusBottomContainer.addView(puTv);
                statusBottomContainer.addView(createSpacer(0.2f));
                i++;
            }
            if (showYM) {
                statusBottomContainer.addView(ymTv);
                // Spacers go after YM or Well Site only while the row has fewer than three items.
                if (++i < 3) {
                    statusBottomContainer.addView(createSpacer(0.2f));
                }
            }
            if (showWs) {
                statusBottomContainer.addView(waitAsSiteTv);
                if (++i < 3) {
                    statusBottomContainer.addView(createSpacer(0.2f));
                }
            }
            // A row of two gets an invisible third status view so its columns match the width of a
            // three-item row; a count of 5 gives Driving, spacer, PC, spacer, placeholder.
            if (i == 2) {
                View invisibleView = createStatusView("test",
                        AppResources.DrawableIds.create_event_blue_circle_bg, "LoadMoreWrapper");
                statusBottomContainer.addView(invisibleView);
                invisibleView.setVisibility(View.INVISIBLE);
            }
        } else {

            // Seven statuses: Driving, PC and YM on one row, and Well Site alone on another.
            LinearLayout statusBottomContainer1 = new LinearLayout(getActivity());
            LinearLayout.LayoutParams linearParams1 = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            linearParams1.leftMargin = sideNV;
            linearParams1.rightMargin = sideNV;
            linearParams1.topMargin = toRSide;
            statusBottomContainer1.setLayoutParams(linearParams1);
            statusBottomContainer1.addView(drivingTv);
            statusBottomContainer1.addView(createSpacer(0.2f));
            statusBottomContainer1.addView(puTv);
            statusBottomContainer1.addView(createSpacer(0.2f));
            statusBottomContainer1.addView(ymTv);
            LinearLayout statusBottomContainer2 = new LinearLayout(getActivity());
            LinearLayout.LayoutParams linearParams2 = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            linearParams2.leftMargin = sideNV;
            linearParams2.rightMargin = sideNV;
            linearParams2.topMargin = toRSide;
            statusBottomContainer2.setLayoutParams(linearParams2);
            statusBottomContainer2.addView(waitAsSiteTv);
            statusContainer.addView(statusBottomContainer1);
            statusContainer.addView(statusBottomContainer2);
        }
    }

    /**
     * Logs the new event and any personal-use or yard-moves transitions at the same timestamp,
     * posts timer events, then notifies the listener with the duty-status record.
     */
    private void saveNewEvent(String odometerSource, double physicalOdometerKm) {
        // A log-certification reminder is offered when HosHistoryUtils reports that the daily
        // matches the next-day cycle.
        if (HosHistoryUtils.Companion.matchesNextDayCycle(getUserSession(), daily)) {
            checkLogCertification();
        }
        this.physicalOdometerKm = physicalOdometerKm;
        Toast.makeText(getActivity() != null ? getActivity() : getAppContext(),
                getString(AppResources.StringResources.alert_created_new_event),
                Toast.LENGTH_SHORT).show();
        // Reads the sticky VbusDataHolder event, which must have been posted; every logged event
        // receives its bus data.
        VbusData vbusData = EventBus.getDefault().getStickyEvent(VbusDataHolder.class).getVbusData();
        // auto log PU and YM clearing events when leaving those states
        if (!selectStatus.equals("PC") && isPersonalUse) {
            new ClearPersonalUseEvent(
                    getUserSession(),
                    vbusData,
                    timestamp,
                    location,
                    note, false,
                    reasonString,
                    GpsSource.EITHER_DEVICE,
                    latitude,
                    longitude,
                    odometerKm,
                    this.physicalOdometerKm,
                    ecuOdometerKm,
                    odometerSource)
                    .logDriverEvent();

        }

        if (!selectStatus.equals("YM") && isYardMoves) {
            new ClearYardMovesEvent(
                    getUserSession(),
                    vbusData,
                    timestamp,
                    location,
                    note, false,
                    reasonString,
                    GpsSource.EITHER_DEVICE,
                    latitude,
                    longitude,
                    odometerKm,
                    this.physicalOdometerKm,
                    ecuOdometerKm,
                    odometerSource).logDriverEvent();
        }

        // Entering PC from any other state logs a PersonalUseEvent before the main OffDuty event;
        // tapping OFF while in PC logs only the clear event above.
        if (selectStatus.equals("PC") && !isPersonalUse) {
            new PersonalUseEvent(
                    getUserSession(),
                    vbusData,
                    timestamp,
                    location,
                    note, false,
                    reasonString,
                    GpsSource.EITHER_DEVICE,
                    latitude,
                    longitude,
                    odometerKm,
                    this.physicalOdometerKm,
                    ecuOdometerKm,
                    odometerSource).logDriverEvent();
        }

        // Entering YM logs a YardMovesEvent before the main OnDuty event.
        if (selectStatus.equals("YM") && !isYardMoves) {
            new YardMovesEvent(
                    getUserSession(),
                    vbusData,
                    timestamp,
                    location,
                    note, false,
                    reasonString,
                    GpsSource.EITHER_DEVICE,
                    latitude,
                    longitude,
                    odometerKm,
                    this.physicalOdometerKm,
                    ecuOdometerKm,
                    odometerSource

            ).logDriverEvent();
        }

        // The duty-status event is logged last with the chosen type and reason. Its return value
        // is what the listener receives.
        IDriverHistory newHistory = new ReasonCodeEvent(
                getUserSession(),
                vbusData,
                driverEdited,
                eventType,
                reasonString,
                GpsSource.EITHER_DEVICE,
                latitude,
                longitude,
                location,
                note,
                odometerKm,
                odometerSource,
                this.physicalOdometerKm,
                ecuOdometerKm,
                timestamp).logDriverEvent();
        // Timer events depend on the final event type, so they are posted after it is logged.
        sendTimerEvents();

        notifyHistoryChanged(newHistory);
    }

    /**
     * Posts timer events only when no vehicle is connected: "start_timer" when the new event is
     * Driving, and "insert_dd_end_time" when leaving Driving.
     */
    private void sendTimerEvents() {
        // In case of creating a new event while driving, send the driving started event
        if (!isVehicleConnected()) {
            if (eventType == EventType.Driving) {
                EventBus.getDefault().post(new EventKey("start_timer"));
            }

            // If the user was driving change to something else
            if (originEventType == EventType.Driving && eventType != EventType.Driving) {
                EventBus.getDefault().post(new EventKey("insert_dd_end_time"));
            }
        }
    }

    /**
     * Finds the listener in order: the listener field, then the parent fragment, then the
     * activity. If none implements HistoryChangeListener, the call is dropped.
     */
    private void notifyEventTypeSelected(EventType eventType) {
        HistoryChangeListener hcl = null;
        if (listener != null) {
            hcl = listener;
        } else if (getParentFragment() instanceof HistoryChangeListener) {
            hcl = (HistoryChangeListener) getParentFragment();
        } else if (getActivity() instanceof HistoryChangeListener) {
            hcl = (HistoryChangeListener) getActivity();
        } else {
            return;
        }

        hcl.onEventTypeSelected(eventType);
    }

    /**
     * Same listener lookup as notifyEventTypeSelected, reporting a cancelled change.
     */
    private void notifyCancelled() {
        HistoryChangeListener hcl = null;
        if (listener != null) {
            hcl = listener;
        } else if (getParentFragment() instanceof HistoryChangeListener) {
            hcl = (HistoryChangeListener) getParentFragment();
        } else if (getActivity() instanceof HistoryChangeListener) {
            hcl = (HistoryChangeListener) getActivity();
        } else {
            return;
        }

        hcl.onChangeCancelled();
    }

    /**
     * Skips null records. Otherwise it passes the dialog, the saved record and the daily to the
     * resolved listener.
     */
    private void notifyHistoryChanged(IDriverHistory history) {
        if (history == null) return;
        HistoryChangeListener hcl = null;
        if (listener != null) {
            hcl = listener;
        } else if (getParentFragment() instanceof HistoryChangeListener) {
            hcl = (HistoryChangeListener) getParentFragment();
        } else if (getActivity() instanceof HistoryChangeListener) {
            hcl = (HistoryChangeListener) getActivity();
        } else {
            return;
        }

        hcl.onHistoryChanged(
                getDialog(),
                history,
                daily);
    }

    /**
     * Copies the stored record with the edited time, type, reason, location, note and odometers,
     * and replaces it through the history editor. The IFTA state comes from the coordinates and is
     * null when the lookup finds no jurisdiction.
     */
    private void updateExistingEvent(String odometerSource) {
        IftaJurisdiction iftaJurisdiction = IftaStateLocator.findState(latitude, longitude);
        IftaState jurisdictionState = iftaJurisdiction != null ? iftaJurisdiction.getState() : null;

        DriverHistory.Builder updateDriverHos = new DriverHistory.Builder(history)
                .setEditReasonCode(reasonString)
                .setEventTime(timestamp)
                .setEventType(eventType)
                .setIftaState(jurisdictionState)
                .setDriverEdited(driverEdited)
                .setGpsSource(gpsSource)
                .setLatitude(latitude)
                .setLongitude(longitude)
                .setLocation(location)
                .setNote(note)
                .setOdometerKm(odometerKm)
                .setPhysicalOdometerKm(this.physicalOdometerKm)
                .setVbusOdometerKm(ecuOdometerKm)
                .setOdometerSource(odometerSource);
        eldEventActions.replaceHistory(updateDriverHos.build());

        Toast.makeText(getActivity(),
                getString(AppResources.StringResources.alert_modified_exiting_event),
                Toast.LENGTH_SHORT).show();
    }

    /**
     * Marks the stored record inactive through the history editor.
     */
    private void deactivateEvent() {
        eldEventActions.deactivateHistory(history);

        Toast.makeText(getActivity(),
                getString(AppResources.StringResources.alert_event_made_inactive),
                Toast.LENGTH_SHORT).show();
    }

    /**
     * Marks the stored record active through the history editor.
     */
    private void activateEvent() {
        eldEventActions.activateHistory(history);

        Toast.makeText(getActivity(),
                getString(AppResources.StringResources.alert_event_made_active),
                Toast.LENGTH_SHORT).show();
    }

    /**
     * Runs the final checks — prior driving in ELD mode, a non-empty location and the note rule —
     * then saves. It saves a new event or replaces the record, writes the IFTA log record and
     * dismisses the dialog.
     */
    private void validateAndSave() {
        if (RegulationMode.ELD == getAppState().getCurrentAsset().getRegulationModeValue()) {
            if (eventType != EventType.Remark) {
                // In ELD mode every type except Remark is checked, by
                // HosHistoryUtils.isDrivingAcrossTime, for a move from instant to timestamp that
                // would cut into prior driving.
                if (HosHistoryUtils.Companion.isDrivingAcrossTime(getHosAlgorithm().getHosList(), timestamp, instant)) {
                    ErrorDialog.newInstance(
                            getAppContext().getString(
                                    AppResources.StringResources.error_shortening_of_prior_driving_message))
                            .show(getFragmentManager(), "ErrorDialog");
                    return;
                }
            }
        }

        // Validate location
        String locationInput = locationEt.getText().toString().trim();
        // An empty location marks the field and the required-fields note, and stops the save.
        if (TextUtils.isEmpty(locationInput)) {
            locationEt.setBackgroundResource(AppResources.DrawableIds.border_raduis_f2654d);
            locationTip.setVisibility(View.VISIBLE);
            tvNoteAllRequiredFields.setVisibility(View.VISIBLE);
        } else {
            locationEt.setBackgroundResource(AppResources.DrawableIds.border_raduis_4c5c6a);
            locationTip.setVisibility(View.INVISIBLE);
            tvNoteAllRequiredFields.setVisibility(View.GONE);
            // If the location was edited by hand, reset the coordinates
            if (!locationInput.equals(location)) {
                location = locationInput;
                // These replacement coordinates are what the logged events and the IFTA lookup
                // receive for a typed location.
                longitude = 1001;
                latitude = 1001;
            }
            note = noteEt.getText().toString().trim();
            // validateNote returns true on failure, so this branch runs only when the note passes.
            if (!validateNote()) {
                tvNoteAllRequiredFields.setVisibility(View.GONE);
                try {
                    // The entered value is converted to kilometres; a parse failure saves 0.0.
                    odometerKm = DeviceUtils.convertDistanceToKm(Double.parseDouble(odometerEt.getText().toString()), odometerUnit);
                } catch (Exception e) {
                    odometerKm = 0.0;
                }
                // The entered odometer also becomes the physical odometer saved with the event.
                this.physicalOdometerKm = odometerKm;

                //record the manual input , compare to dialog showed. if not change to ManualChange
                String currentOdometer = odometerEt.getText().toString().trim();
                // An unchanged field saves "Manual"; for example, 12345 shown and 12350 entered
                // saves "ManualChange".
                String odometerSource = TextUtils.equals(currentOdometer, dialogShowedOdometer) ?
                        "Manual" : "ManualChange";

                if (changeType == ChangeType.CREATE_NEW_EVENT) {
                    saveNewEvent(odometerSource, this.physicalOdometerKm);
                    // After a new event, the saved physical odometer is stored under
                    // "vehicle_last_odometer" plus a key suffix from the primary asset's name, or
                    // from an empty name when there is none.
                    IAsset asset =  VtApplication.getInstance().getAppComponent()
                            .getAssetManager().getPrimaryAsset(getAppState().getForegroundSession());
                    SharedPreferencesUtil.putString("vehicle_last_odometer" + DeviceUtils.toKeySuffix(asset != null ? asset.getName() : ""), "" + physicalOdometerKm);//保存当前最新的odometer
                } else {
                    updateExistingEvent(odometerSource);
                }
                //Save log record
                writeIftaLog();

                // Dismissing hides the keyboard and stops the minute updates.
                dismiss();
            } else {
                tvNoteAllRequiredFields.setVisibility(View.VISIBLE);//note is  required
            }
        }
    }

    /**
     * Appends one record to the service log file when bus data and driver preferences are present.
     * It holds the driver, the asset, coordinates, the physical odometer, engine hours, the zone
     * text and the event type label, stamped with the current time.
     */
    private void writeIftaLog() {
        AppComponent appComponent = VtApplication.getInstance().getAppComponent();
        SessionManager sessionManager = appComponent.getSessionManager();
        IUserSession session = sessionManager.getForegroundSession();
        IUserPreferences driverPreferences = null;
        if (session != null) {
            driverPreferences = session.getPreferences();
        }
        VbusData vbusData = EventBus.getDefault().getStickyEvent(VbusDataHolder.class).getVbusData();
        if (vbusData != null && driverPreferences != null) {
            long assetId = driverPreferences.getVehicleAssetId();
            IAsset assetService = appComponent.getAssetDao().findById(assetId);
            long assetTimestamp = 0L;
            // The asset's server id goes to saveLogRecord; it stays 0 when no asset matches the
            // preference.
            if (assetService != null) {
                assetTimestamp = assetService.getServerId();
            }
            LogRecord record;

            String mobileLocation = sessionManager.getMobileDeviceGps().getLatitude() + ","
                    + sessionManager.getMobileDeviceGps().getLongitude();
            String vehicleLocation = vbusData.getLatitude() + "," + vbusData.getLongitude();
            // Vehicle coordinates are used unless they print exactly "0.0,0.0"; then the
            // mobile-device coordinates are used.
            String locationStr = !TextUtils.equals("0.0,0.0", vehicleLocation) ?
                    vehicleLocation : mobileLocation;

            String location = sessionManager.getEitherDeviceGps().getLocationString(getUserPreferences().getPersonalConveyance());

            // The physical odometer set in validateAndSave from the entered value.
            double geoOdometerKm = physicalOdometerKm;
            double engHour = vbusData.getEngineTotalHours() != null ? vbusData.getEngineTotalHours() : 0.0;

            // The VIN names the asset; when it is empty, the stored asset name is used.
            String assetName = vbusData.getVin();

            if(TextUtils.isEmpty(assetName) && assetService != null){
                assetName = assetService.getName();
            }
            // Stamped with the current time, not the event's timestamp.
            record = new LogRecord.LogRecordBuilder()
                    .withDriverId(driverPreferences.getUserServerId())
                    .withAssetName(assetName)
                    .withLocation(locationStr)
                    .withOdometer(geoOdometerKm)
                    .withEngineHours(engHour)
                    .withTimestamp(DateTime.now())
                    .withZone(location)
                    .withEventType(eventType.getLabel())
                    .withRecordType(1)
                    .build();
            Log.i("apollo","DataCollectionModel: " + record.toString());
            boolean result = LogFileWriter.saveLogRecord(record, assetTimestamp);
            Log.i("apollo","Write IFTA data logs eventType: " + eventType.getLabel() + ",result:" + result);
        }
    }

    /**
     * Returns true when the note fails. A note of at least four characters is needed when the
     * event was edited or the log is not today's. Selecting PC or YM also needs one. Debugging
     * mode skips both rules.
     */
    private boolean validateNote() {
        boolean noteFail = false;

        //Note is required
        boolean isNoteRequired = driverEdited ||
                !daily.isCurrentLog();
        if ((!isDebuggingEnabled &&
                isNoteRequired &&
                (TextUtils.isEmpty(note) ||
                        note.length() < 4))) {
            // An empty note turns the field red; one to three characters shows the character-limit
            // error dialog instead. For example, "ok" on an edited event shows the dialog and
            // returns true.
            if (TextUtils.isEmpty(note)) {
                noteEt.setBackgroundResource(AppResources.DrawableIds.border_raduis_f2654d);
            } else if (note.length() < 4) {
                ErrorDialog.newInstance(
                        getString(AppResources.StringResources.scd_note_char_limit_error))
                        .show(getFragmentManager(), "ErrorDialog");
            }

            noteFail = true;
        } else if (!isDebuggingEnabled &&
                (selectStatus.equals("PC") || selectStatus.equals("YM"))) {
            //Require a note for PC and YM
            if (TextUtils.isEmpty(note) ||
                    note.length() < 4) {
                if (TextUtils.isEmpty(note)) {
                    noteEt.setBackgroundResource(AppResources.DrawableIds.border_raduis_f2654d);
                } else if (note.length() < 4) {
                    ErrorDialog.newInstance(
                            getString(AppResources.StringResources.scd_note_char_limit_error))
                            .show(getFragmentManager(), "ErrorDialog");
                }

                noteFail = true;
            }
        }

        return noteFail;
    }

    /**
     * Locks the location and odometer fields and the activate/deactivate button. It must run after
     * onStart has assigned neutralButton.
     */
    private void disableEditing() {
        locationEt.setEnabled(false);
        odometerEt.setEnabled(false);
        neutralButton.setEnabled(false);
    }

    private void updateDurationDisplay() {
        DateTime.now();

        IDriverHos prevStatus = null;
        // A negative index means no HOS entry was found before the timestamp, so no previous
        // status is read.
        int historyIndex = HosHistoryUtils.Companion.findLastIndexBefore(getHosAlgorithm().getHosList(), timestamp);
        if (historyIndex >= 0) {
            prevStatus = (IDriverHos) getHosAlgorithm().getHosList().get(historyIndex);
        }

        if (prevStatus != null) {
            if (prevStatus != history) {
                prevStatus.getEventTime();
            } else if (!prevStatus.getEventTime().isEqual(HosConstants.UNDEFINED_TIME)) {
                prevStatus.getEventTime();
            }
        }

        // Builds a period formatter that prints years through minutes with localized suffixes and
        // never prints zero fields.
        new PeriodFormatterBuilder()
                .appendYears().appendSuffix(" " + getString(AppResources.StringResources.years) + " ").appendMonths()
                .appendSuffix(" " + getString(AppResources.StringResources.months) + " ").appendWeeks()
                .appendSuffix(" " + getString(AppResources.StringResources.weeks) + " ").appendDays()
                .appendSuffix(" " + getString(AppResources.StringResources.days) + " ").appendHours()
                .appendSuffix(" " + getString(AppResources.StringResources.hours) + " ").appendMinutes()
                .appendSuffix(" " + getString(AppResources.StringResources.minutes) + " ").printZeroNever()
                .toFormatter();
    }

    /**
     * Shows the certification reminder when DailyLogManager.hasUncertifiedPriorDays returns false
     * for this log date.
     */
    private void checkLogCertification() {
        boolean isCertified = DailyLogManager.hasUncertifiedPriorDays(getUserSession(), daily.getLogDate());
        if (!isCertified) {
            InfoDialog.newInstance(
                    getString(AppResources.StringResources.warning_log_certification_title),
                    getString(AppResources.StringResources.warning_log_certification),
                    null, null).show(getActivity().getFragmentManager(), "LogCertificationReminder");
        }
    }

    /**
     * One list of enabled edit reasons, with the "no reason selected" placeholder at index 0,
     * feeds both the expandable list and the spinner. In modify mode the spinner is set to the
     * record's stored reason.
     */
    private void setupReasonSpinner() {
        // reasonList - SPINNER
        List<String> reasonsList = getReasonList();
        reasonsList.add(0, getString(AppResources.StringResources.no_reason_selected));

        // reasonList - LISTVIEW
        setupReasonList(reasonsList);

        ArrayAdapter<String> reasonsAdapter = new ArrayAdapter<>(
                getActivity(),
                AppResources.Layout.lesspadding_spinner_item,
                reasonsList);

        reasonsSpinner.setAdapter(reasonsAdapter);

        if (changeType == ChangeType.MODIFY_EXITING_EVENT) {
            // indexOf gives -1 when the stored reason is not among the enabled reasons.
            int selectedIndex = reasonsList.indexOf(history.getEditReasonCode());

            reasonsSpinner.setSelection(selectedIndex);
        }
    }

    /**
     * Group headers for the reason list; it starts with the placeholder, which a child tap
     * replaces with the chosen reason.
     */
    List<String> groups = new ArrayList<String>();
    HistoryChangeListAdapter historyChangeListAdapter;

    private void setupReasonList(List<String> reasons) {
        // Look for reason list
        if (groups.size() <= 0) {
            groups.add(getString(AppResources.StringResources.no_reason_selected));
        }
        trailerArray = new String[0];
        tempchild = reasons.toArray(new String[reasons.size()]);
        childs = new String[][]{tempchild, trailerArray};
        historyChangeListAdapter = new HistoryChangeListAdapter(groups, childs,
                getActivity());
        list.setAdapter(historyChangeListAdapter);
    }

    /**
     * Rebuilds the valid-status list and enables or greys the status buttons from the current
     * log's state. Driving and Well Site are hidden or shown here, and showDriving and showWs are
     * set for the layout.
     */
    private void updateStatusButtons(EventType eventType) {
        validStatusList = new ArrayList<>(Arrays.asList(eventTypeValues));
        if (!isDrivingAllowed()) {
            validStatusList.remove(EventType.Driving);
            drivingTv.setVisibility(View.GONE);
            showDriving = false;
        }
        //oil 油井加上Well Site状态
        if(HosExceptionChecks.isOilFieldUs70(daily) || eventType == EventType.WaitingAtSite){
            // Well Site is added for US 70-hour oil-field logs, or when the event being edited is
            // already WaitingAtSite.
            if(!validStatusList.contains(EventType.WaitingAtSite)){
                validStatusList.add(EventType.WaitingAtSite);
                waitAsSiteTv.setVisibility(View.VISIBLE);
                showWs = true;
            }else{
                waitAsSiteTv.setVisibility(View.GONE);
                showWs = false;
            }
        }else{
            validStatusList.remove(EventType.WaitingAtSite);
            waitAsSiteTv.setVisibility(View.GONE);
            showWs = false;
        }
        // The edited event's own type is always kept in the list, even when the filters above
        // removed it.
        if(!validStatusList.contains(eventType)){
            validStatusList.add(eventType);
        }

        new EventTypeAdapter(
                getActivity(),
                AppResources.Layout.lesspadding_spinner_item,
                android.R.id.text1,
                validStatusList,
                daily);



        validStatusList.indexOf(eventType);

        // While PC is active on the current log, only the PC button is disabled and the per-status
        // loop is skipped. Otherwise, while YM is active, only the YM button is disabled.
        if(isPersonalUseDisabled()){
            puTv.setEnabled(false);
            puTv.getChildAt(0).setEnabled(false);
            setStatusTextColor((TextView)puTv.getChildAt(0),
                    getResources().getColor(AppResources.ColorIds.common_color_4c5c6a_44),false);
        }else if(isYardMovesDisabled()){
            ymTv.setEnabled(false);
            ymTv.getChildAt(0).setEnabled(false);
            setStatusTextColor((TextView)ymTv.getChildAt(0),
                    getResources().getColor(AppResources.ColorIds.common_color_4c5c6a_44),false);

        }else{
            // Matches each valid status by its label and enables its button and circle from
            // isStatusEnabled. Disabled circles get the faded text color.
            for(int i = 0;i < validStatusList.size();i++){
                switch (validStatusList.get(i).getLabel()){
                    case "Driving":
                        drivingTv.setEnabled(isStatusEnabled(validStatusList.get(i)));
                        drivingTv.getChildAt(0).setEnabled(isStatusEnabled(validStatusList.get(i)));
                        setStatusTextColor((TextView) drivingTv.getChildAt(0),
                                getResources().getColor(AppResources.ColorIds.common_color_4c5c6a_44),isStatusEnabled(validStatusList.get(i)));
                        break;
                    case "Sleeper":
                        sleeperTv.setEnabled(isStatusEnabled(validStatusList.get(i)));
                        sleeperTv.getChildAt(0).setEnabled(isStatusEnabled(validStatusList.get(i)));
                        setStatusTextColor((TextView) sleeperTv.getChildAt(0),
                                getResources().getColor(AppResources.ColorIds.common_color_4c5c6a_44),isStatusEnabled(validStatusList.get(i)));
                        break;
                    case "OnDuty":
                        onDutyTv.setEnabled(isStatusEnabled(validStatusList.get(i)));
                        onDutyTv.getChildAt(0).setEnabled(isStatusEnabled(validStatusList.get(i)));
                        setStatusTextColor((TextView) onDutyTv.getChildAt(0),
                                getResources().getColor(AppResources.ColorIds.common_color_4c5c6a_44),isStatusEnabled(validStatusList.get(i)));
                        break;
                    case "OffDuty":
                        offDutyTv.setEnabled(isStatusEnabled(validStatusList.get(i)));
                        offDutyTv.getChildAt(0).setEnabled(isStatusEnabled(validStatusList.get(i)));
                        setStatusTextColor((TextView) offDutyTv.getChildAt(0),
                                getResources().getColor(AppResources.ColorIds.common_color_4c5c6a_44),isStatusEnabled(validStatusList.get(i)));
                        break;
                    case "Personal Conveyance":
                    case "Personal Use":
                        puTv.setEnabled(isStatusEnabled(validStatusList.get(i)));
                        puTv.getChildAt(0).setEnabled(isStatusEnabled(validStatusList.get(i)));
                        setStatusTextColor((TextView) puTv.getChildAt(0),
                                getResources().getColor(AppResources.ColorIds.common_color_4c5c6a_44),isStatusEnabled(validStatusList.get(i)));
                        break;
                    case "Yard Moves":
                        ymTv.setEnabled(isStatusEnabled(validStatusList.get(i)));
                        ymTv.getChildAt(0).setEnabled(isStatusEnabled(validStatusList.get(i)));
                        setStatusTextColor((TextView) ymTv.getChildAt(0),
                                getResources().getColor(AppResources.ColorIds.common_color_4c5c6a_44),isStatusEnabled(validStatusList.get(i)));
                        break;
                    case "Well Site":
                        waitAsSiteTv.setEnabled(isStatusEnabled(validStatusList.get(i)));
                        waitAsSiteTv.getChildAt(0).setEnabled(isStatusEnabled(validStatusList.get(i)));
                        setStatusTextColor((TextView) waitAsSiteTv.getChildAt(0),
                                getResources().getColor(AppResources.ColorIds.common_color_4c5c6a_44),isStatusEnabled(validStatusList.get(i)));
                        break;
                    default:
                        break;
                }

            }
        }
    }



    /**
     * Sets the faded color only when disabling; an enabled label keeps whatever color it already
     * has.
     */
    private void setStatusTextColor(TextView textView,int textColor,boolean enable){
        if (!enable){
            textView.setTextColor(textColor);
        }
    }

    /**
     * A new event may be Driving only while the session is online. An existing record may also be
     * Driving when it is older than the last duty-status change; for example, editing a morning
     * record offline after a later status change is allowed.
     */
    private boolean isDrivingAllowed() {
        if (history == null) {
            // Creating new event
            return getUserSession().isOnline();
        } else {
            // Editing existing history
            return getUserSession().isOnline()
                    || (changeType == ChangeType.MODIFY_EXITING_EVENT
                    && history.getEventTime().isBefore(
                    getHosContainer().getAlgorithm().getLastHosDuty().getEventTime()));
        }
    }

    /**
     * Returns the names of enabled edit reasons in account order, as a new list on each call.
     * Callers insert the placeholder at index 0 of the returned list.
     */
    private List<String> getReasonList() {
        return StreamSupport.stream(getAcctPropUtil().getEditReasons())
                .filter((Predicate<EditReason>) EditReason::isEnabled)
                .map((Function<EditReason, String>) EditReason::getName)
                .collect(Collectors.toList());
    }

    /**
     * Waits until the next whole minute of the timestamp: a timestamp at second 42 gives (60 − 42)
     * × 1000 = 18000 ms.
     */
    private void scheduleMinuteUpdate() {
        long delayMillis = (long) (DateTimeConstants.SECONDS_PER_MINUTE - timestamp.getSecondOfMinute()) * DateTimeConstants.MILLIS_PER_SECOND;
        handler.postDelayed(startTimeMinuteUpdateRunnable, delayMillis);
    }

    private void cancelMinuteUpdate() {
        handler.removeCallbacks(startTimeMinuteUpdateRunnable);
    }

    // TimePickerDialog.OnTimeSetListener //////////////////////////////////////////////////////////

    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        // Stops the clock-following updates, since the picked time replaces "now".
        cancelMinuteUpdate();

        // Builds the picked hour and minute on the edit date, starting from midnight.
        DateTime time = editDate.toDateTime(LocalTime.now()).withTimeAtStartOfDay();
        time = time.plusHours(hourOfDay).plusMinutes(minute);
        // Times before the log-day start belong to the next calendar day. With a 04:00 start, a
        // picked 02:30 becomes 02:30 the following day.
        if (time.isBefore(logStartTime)) {
            time = time.plusDays(1);
        }
        timestamp = time;

        // A future time is clamped to now, and the clock-following updates resume.
        if (timestamp.getMillis() > DateTime.now().getMillis()) {
            timestamp = DateTime.now();
            scheduleMinuteUpdate();
        }

        // Counts as an edit only when the picked minute of day is earlier than the current minute
        // of day; the calendar date is not compared.
        driverEdited = timestamp.getMinuteOfDay() < DateTime.now().getMinuteOfDay();
        updateDurationDisplay();
    }

    // END: TimePickerDialog.OnTimeSetListener /////////////////////////////////////////////////////

    @Override
    public void onDestroy() {
        // Gives the orientation back to the user once the dialog is destroyed, undoing the lock
        // set in onCreateDialog.
        super.onDestroy();
        getActivity().setRequestedOrientation(
                ActivityInfo.SCREEN_ORIENTATION_USER);
    }

    /**
     * Implemented by the host that wants the dialog's results: the listener field, the parent
     * fragment or the activity, found in that order.
     */
    public interface HistoryChangeListener {
        void onEventTypeSelected(EventType eventType);
        void onHistoryChanged(Dialog d, IDriverHistory history, IDriverDaily daily);
        void onChangeCancelled();
    }

    private void onSwitchChanged(int id, boolean isChecked) {
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

    }


}
