/*
 * Shows one driver history record in a dialog where the user can view it, accept it, or reject or
 * ignore it. newInstance packs the record, the change mode, the reject-button flag and an optional
 * end record into arguments, and onCreateDialog reads them back to fill the views. onCreateDialog
 * then picks one of three layouts: unidentified driving hours (duty-status choice, locations,
 * odometer range), an edit request shown beside its latest active edit, or a co-driver record.
 * onStart wires the buttons: accept runs its checks and hands the record to DriverHistoryEditor,
 * while reject confirms through a ConfirmDialog first. A background geocoder lookup preselects
 * both IFTA state spinners and is disposed with the view.
 */
package com.solnonia.drivertraq.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.ContextThemeWrapper;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;
import com.solnonia.drivertraq.driver_documents.IftaStateAdapter;
import com.solnonia.hos.duration.TimeUtils;
import com.solnonia.model.IAsset;
import com.solnonia.model.IDriverHistory;
import com.solnonia.model.IDriverHos;
import com.solnonia.model.impl.EventType;
import com.solnonia.model.impl.IftaState;
import com.solnonia.model.impl.OdometerUnits;
import com.solnonia.model.impl.RecordOrigin;
import com.solnonia.model.impl.RegulationMode;
import com.solnonia.vtlib.R;
import com.solnonia.vtlib.dialogs.ErrorDialog;
import com.solnonia.vtlib.history.DriverHistoryEditor;
import com.solnonia.vtlib.injection.AppComponent;
import com.solnonia.vtlib.model.impl.DriverHos;
import com.solnonia.vtlib.preferences.AppPreferences;
import com.solnonia.vtlib.provider.adapters.DriverHistoryDao;
import com.solnonia.vtlib.remote.ReassignPushSender;
import com.solnonia.vtlib.util.AssetManager;
import com.solnonia.vtlib.util.DeviceUtils;
import com.solnonia.vtlib.util.HosHistoryUtils;
import com.solnonia.vtlib.util.LogReportUtils;
import com.solnonia.vtlib.util.UserPermissionChecker;
import com.solnonia.vtlib.views.time_picker.ConfirmDialog;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

import org.joda.time.DateTime;
import org.joda.time.Interval;

public class AcceptHistoryDialog extends BaseDialogFragment {

    /**
     * Restored from the "changeType" argument in onCreateDialog. Any value other than VIEW
     * relabels the buttons, and only ACCEPT turns on the ELD driving-overlap check in the accept
     * handler.
     */
    private HistoryChangeType mode;
    /**
     * Set to true whenever an empty note is reported, so that noteTextWatcher knows to restore the
     * normal background once the user types again.
     */
    private boolean noteError = false;
    private boolean showReject = false;
    /**
     * Set to false in onCreateDialog and passed as the second argument to
     * TimeUtils.formatLongDateTime for both the record time and the original-edit time.
     */
    private boolean useFlag;
    /**
     * True after the personal conveyance option is tapped and false after driving is tapped. It is
     * handed unchanged to the DriverHistoryEditor accept call.
     */
    private boolean offDutySelected = false;
    /**
     * Holds the current session's user server id, read in onCreateDialog. A record whose user
     * server id equals it takes the unidentified layout, gets "Ignore" instead of "Reject", and
     * skips the ELD overlap check and the reassign push.
     */
    private long originalTimeMillis;

    private AppPreferences preferences;
    private AssetManager assetManager;
    private DriverHistoryDao dataProvider;
    /**
     * Used here only to resolve the first co-driver's display name in showCoDriver.
     */
    private UserPermissionChecker dateTimeUtil;
    private DateTime currentTime;
    private EditText noteEditText;
    /**
     * Stays null in the unidentified layout until PC or Driving is tapped, and accept refuses
     * while it is null. Every other layout presets it to the record's own event type.
     */
    private EventType selectedEventType = null;
    private TextView acceptButton;
    private TextView rejectButton;
    private Spinner startStateSpinner;
    private Spinner endStateSpinner;
    /**
     * Both IFTA state fields are written only by the item-selected listeners of the two spinners,
     * including selections made by selectStateFromLocation. The start one is tagged onto a typed
     * start location, and the end one is sent with the typed end location.
     */
    private IftaState startIftaState;
    private IftaState endIftaState;

    private TextView startLocationWarningTv;
    private TextView endLocationWarningTv;
    private TextView noteWarningTv;
    private LinearLayout startLocationLayout;
    private LinearLayout endLocationLayout;
    private EditText startLocationEdit;
    private EditText endLocationEdit;

    /**
     * The record being shown. Accept and reject modify this instance in place (note, location,
     * event type) before passing it to DriverHistoryEditor.
     */
    private IDriverHistory history;
    /**
     * Optional record marking the end of an unidentified span. When it is null,
     * setupDutyStatusViews measures up to the current time and uses the device GPS location
     * instead.
     */
    private IDriverHistory endHistory;
    /**
     * Assigned only in setupDutyStatusViews, and only when endHistory is present and the
     * unidentified HOS algorithm exists; otherwise the editor receives null.
     */
    private IDriverHistory lastEndHistory;

    private String timeZone;
    private ConfirmDialog confirmDialog;
    /**
     * Subscription of the background state lookup. It is kept so onDestroyView can cancel it
     * before the spinners go away.
     */
    private io.reactivex.disposables.Disposable stateLookup;

    /**
     * Used by openPriorHistory to notify the first co-driver after a driving record is accepted or
     * rejected.
     */
    ReassignPushSender reassignPushSender;

    /**
     * A null mode falls back to VIEW, and it is stored by name so HistoryChangeType.valueOf can
     * restore it. The history argument must not be null, because onCreateDialog dereferences it at
     * once; endHistory may be null.
     */
    public static AcceptHistoryDialog newInstance(IDriverHistory history, HistoryChangeType mode, boolean showRejectButton, IDriverHistory endHistory) {
        Bundle args = new Bundle();
        if (mode == null) mode = HistoryChangeType.VIEW;
        args.putString("changeType", mode.name());
        args.putSerializable("args_history", history);
        args.putBoolean("show_reject", showRejectButton);
        args.putSerializable("args_end_history", endHistory);
        AcceptHistoryDialog fragment = new AcceptHistoryDialog();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected void inject(AppComponent appComponent) {
        appComponent.inject(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Dependencies come from the application component here, before onCreateDialog, which
        // needs preferences for the theme.
        preferences = getApplicationComponent().getAppPreferences();
        dataProvider = getApplicationComponent().getDriverHistoryDao();
        assetManager = getApplicationComponent().getAssetManager();
        dateTimeUtil = getApplicationComponent().getUserPermissionChecker();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        int theme;

        theme = preferences.getThemeResId();
        // Inflating through a ContextThemeWrapper makes the layout use the theme stored in
        // preferences rather than the activity's theme.
        LayoutInflater inflater = LayoutInflater.from(new ContextThemeWrapper(getActivity(), theme));
        View view = inflater.inflate(R.layout.dialog_accept_history, null);
        startStateSpinner = (Spinner) view.findViewById(R.id.stateSpinnerStart);
        endStateSpinner = (Spinner) view.findViewById(R.id.stateSpinnerEnd);
        startLocationLayout = (LinearLayout) view.findViewById(R.id.ll_select_start);
        endLocationLayout = (LinearLayout) view.findViewById(R.id.ll_select_end);

        Bundle args = getArguments();
        // The VIEW default covers arguments that lack the key. Any other stored name must match an
        // enum constant, or valueOf throws.
        String changeType = args.getString("changeType", HistoryChangeType.VIEW.name());
        mode = HistoryChangeType.valueOf(changeType);
        showReject = args.getBoolean("show_reject");
        endHistory = (IDriverHistory) args.getSerializable("args_end_history");

        currentTime = DateTime.now();
        useFlag = false;

        history = (IDriverHistory)getArguments().getSerializable("args_history");

        timeZone = DeviceUtils.getTimeZone();
        RecordOrigin recordOrigin = history.getRecordOrigin();
        OdometerUnits odometerUnits = getUserPreferences().getOdometerUnits();

        TextView fromTv = (TextView) view.findViewById(R.id.eventFromChangesTV);
        TextView noteTv = (TextView) view.findViewById(R.id.eventNoteChangesTV);
        TextView odometerTv = (TextView) view.findViewById(R.id.eventOdometerChangesTV);
        TextView startTimeTv = (TextView) view.findViewById(R.id.eventStartTimeChangesTV);
        TextView typeTv = (TextView) view.findViewById(R.id.eventTypeChangesTV);
        acceptButton = (TextView) view.findViewById(R.id.accept_button);
        rejectButton = (TextView) view.findViewById(R.id.reject_button);

        startLocationWarningTv = (TextView) view.findViewById(R.id.startLocationWarningTv);
        endLocationWarningTv = (TextView) view.findViewById(R.id.endLocationWarningTv);
        noteWarningTv = (TextView) view.findViewById(R.id.noteWarningTv);

        noteEditText = (EditText)view.findViewById(R.id.noteET);
        noteEditText.setVisibility(View.VISIBLE);
        // Shows or hides noteWarningTv as the note changes; while that warning is visible,
        // hasWarningVisible blocks both accept and reject.
        noteEditText.addTextChangedListener(DeviceUtils.createWarningWatcher(noteWarningTv, noteEditText, R.drawable.border_raduis_7a8b99_fill_e2eaee));

        // This is the session's user server id, not a timestamp, despite the field it is stored
        // in.
        originalTimeMillis = getAppState().getUserSession().getPreferences().getUserServerId();

        String fromUserName = recordOrigin.getLabel();

        EventType eventType = history.getEventType();
        String userFrendlEventName = DeviceUtils.formatEventLabel(getAppContext(), eventType.getCode(), eventType.getLabel());
        startTimeTv.setText(TimeUtils.formatLongDateTime(history.getEventTime(), useFlag));

        // The localized on-duty label is replaced by the fixed text "OnDuty" before it is
        // displayed or passed to formatUnassignedLabel.
        if(!TextUtils.isEmpty(userFrendlEventName) && userFrendlEventName.equals(getResources().getString(R.string.OnDuty_label))){
            userFrendlEventName = "OnDuty";
        }

        // Either condition selects the unidentified layout: the record carries the session's own
        // user server id, or the unidentified driver's HOS algorithm holds entries for this
        // record's uuid. In that case the type label moves to a separate coloured view, and
        // selectedEventType stays null until the user picks a duty status.
        if (originalTimeMillis == history.getUserServerId() || (getAppState().getUnidentifiedDriverSession().getHosAlgorithm() != null && getAppState().getUnidentifiedDriverSession().getHosAlgorithm().getDriverHosList(history.getUuid()).size() > 0)) {
            fromUserName = getString(R.string.unidentified);
            setupDutyStatusViews(view);
            String formatState = DeviceUtils.formatUnassignedLabel(userFrendlEventName);

            typeTv.setVisibility(View.INVISIBLE);

            TextView label_type = (TextView) view.findViewById(R.id.event_type_for_unassigned_hour);
            label_type.setVisibility(View.VISIBLE);
            label_type.setText(formatState);

            label_type.setBackgroundResource(DeviceUtils.getEventBackgroundRes(history.getEventType()));
        } else {
            typeTv.setText(userFrendlEventName);
            // Otherwise the record origin decides: EditRequest adds the original-edit column, and
            // Driver adds the co-driver name. Any other origin keeps its own label and shows
            // neither extra.
            if (recordOrigin == RecordOrigin.EditRequest) {
                fromUserName = getString(R.string.personnel);
                showOriginalHistory(view);
            } else if (recordOrigin == RecordOrigin.Driver) {
                fromUserName = getString(R.string.co_driver);
                showCoDriver(view);
            }
            selectedEventType = history.getEventType();
        }

        fromTv.setText(fromUserName);
        noteTv.setText(history.getNote());
        // A non-positive stored odometer falls back to the distance derived from the vehicle-bus
        // odometer. The kilometre value is then converted to the user's units and rounded to a
        // whole number with the unit label.
        double odometer = history.getOdometerKm() > 0.0D ? history.getOdometerKm() : LogReportUtils.calculateDistance(history.getVbusOdometerKm());
        odometer = DeviceUtils.convertDistance(odometer, OdometerUnits.KILOMETERS, odometerUnits);
        odometerTv.setText(String.format(Locale.US, "%d %s",  Math.round(odometer), odometerUnits.getLabel()));

        View titleView = inflater.inflate(R.layout.accept_history_dialog_title, null);
        // Closing goes through the overridden dismiss, so the keyboard is hidden as well.
        titleView.findViewById(R.id.close_dialog).setOnClickListener(v -> AcceptHistoryDialog.this.dismiss());

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppTheme_Dialog_Large)
                .setView(view)
                .setCustomTitle(titleView);

        // The buttons keep their layout text in VIEW mode. In other modes the reject text depends
        // on ownership: records with the session's user server id read "Ignore", and all others
        // read "Reject".
        if (mode != HistoryChangeType.VIEW) {
            acceptButton.setText("Accept");
            if (showReject) {
                String name  = (originalTimeMillis == history.getUserServerId()) ? "Ignore" : "Reject";
                rejectButton.setText(name);
            }
        }

        // One adapter lists every IftaState in enum order for both spinners. The spinner positions
        // therefore match the indexes that selectStateFromLocation computes over
        // IftaState.values().
        IftaStateAdapter adapter = new IftaStateAdapter(getActivity(), R.layout.fuel_spinner_dropdown_item, IftaState.values());
        adapter.setDropDownViewResource(R.layout.fuel_spinner_dropdown_item);
        startStateSpinner.setAdapter(adapter);
        startStateSpinner.setSelected(false);
        startStateSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                startIftaState = (IftaState) adapterView.getSelectedItem();
            }
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        // The end spinner's selection feeds endIftaState, which is passed to
        // acceptUnidentifiedHoursWithState together with the typed end location.
        endStateSpinner.setAdapter(adapter);
        endStateSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                endIftaState = (IftaState) adapterView.getSelectedItem();
            }
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        // The lookup starts only after both adapters are set, so the positions it later selects
        // already exist.
        selectStateFromLocation();

        return builder.create();
    }

    /**
     * On the io scheduler, the current device GPS fix is geocoded to one address. Its admin area
     * is compared with each IftaState state name, and the first match's index is returned, or 0 if
     * none matches. On the main thread both spinners move to that index, and their listeners then
     * update the state fields. A failure goes to printStackTrace and leaves the spinners alone;
     * this includes a geocoder IOException, or an empty address list where iterator().next()
     * throws.
     */
    private void selectStateFromLocation() {
        stateLookup = io.reactivex.Observable.fromCallable((Callable<Integer>) () -> {
                LatLng mLoc = new LatLng(getAppState().getEitherDeviceGps().getLatitude(), getAppState().getEitherDeviceGps().getLongitude());
                Geocoder geocoder = new Geocoder(getAppContext(), Locale.US);
                List<Address> addresses = geocoder.getFromLocation(mLoc.latitude, mLoc.longitude, 1);
                String locationAdminArea = addresses.iterator().next().getAdminArea();

                List<IftaState> iftaStates =  Arrays.asList(IftaState.values());
                int selectedPosition = 0;
                for (int i = 0; i < iftaStates.size(); i++) {
                    if (iftaStates.get(i).getStateName().equals(locationAdminArea)) {
                        selectedPosition = i;
                        break;
                    }
                }

                return selectedPosition;
            })
            .subscribeOn(io.reactivex.schedulers.Schedulers.io())
            .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
            .subscribe((io.reactivex.functions.Consumer<Integer>) selectPos -> {
                startStateSpinner.setSelection(selectPos);
                endStateSpinner.setSelection(selectPos);
            }, (io.reactivex.functions.Consumer<Throwable>) Throwable::printStackTrace);
    }

    @Override
    public void onStart() {
        super.onStart();
        AlertDialog dialog = (AlertDialog) getDialog();
        // Listeners are attached only when a dialog exists, and they are set again on every start.
        if (dialog == null) return;
        acceptButton.setOnClickListener(view -> {

            // Any visible warning text stops accept before any other check runs.
            if (hasWarningVisible()) return;

            // The location edits exist only in the unidentified layout. A visible edit containing
            // only blanks is marked with the error background, and accept stops until it is filled
            // in.
            boolean emptyStartLocation = startLocationEdit != null && startLocationEdit.getVisibility() == View.VISIBLE && startLocationEdit.getText().toString().trim().isEmpty();
            boolean emptyEndLocation = endLocationEdit != null && endLocationEdit.getVisibility() == View.VISIBLE && endLocationEdit.getText().toString().trim().isEmpty();

            if (emptyStartLocation || emptyEndLocation) {
                if (emptyStartLocation) {
                    startLocationEdit.setBackgroundResource(R.drawable.edit_text_error_background_style);
                }
                if (emptyEndLocation) {
                    endLocationEdit.setBackgroundResource(R.drawable.edit_text_error_background_style);
                }
                return;
            }

            // Under ELD regulation in ACCEPT mode, a non-remark record from another user is
            // refused when isDrivingAcrossTime reports driving in the current HOS list between the
            // record time and currentTime. currentTime was captured when the dialog was created.
            if (mode == HistoryChangeType.ACCEPT && RegulationMode.ELD == getAppState().getCurrentAsset().getRegulationModeValue() && history.getEventType() != EventType.Remark && originalTimeMillis != history.getUserServerId() && HosHistoryUtils.Companion.isDrivingAcrossTime(getHosAlgorithm().getHosList(), history.getEventTime(), currentTime)) {
                ErrorDialog.newInstance(getAppContext().getString(R.string.error_shortening_of_prior_driving_message)).show(getFragmentManager(), "ErrorDialog");
                return;
            }

            if (selectedEventType == null) {
                Toast.makeText(getAppContext(), "Please select a Duty Status to accept", Toast.LENGTH_LONG).show();
                return;
            }

            String changedNote = noteEditText.getText().toString();
            // Removing the watcher before adding it keeps exactly one copy attached, however often
            // accept or reject is pressed.
            noteEditText.removeTextChangedListener(noteTextWatcher);
            noteEditText.addTextChangedListener(noteTextWatcher);

            // A note made only of whitespace counts as empty. noteError is set so that
            // noteTextWatcher can restore the normal background once text is typed.
            if (TextUtils.isEmpty(changedNote.trim())) {
                ErrorDialog.newInstance(getResources().getString(R.string.es_error_message_annotation_empty)).show(getActivity().getFragmentManager(), "ActionAnnotationEmpty");
                noteEditText.setBackgroundResource(R.drawable.edit_text_error_background_style);
                noteEditText.requestFocus();
                noteError = true;
                return;
            }

            history.setNote(changedNote);
            // A typed start location replaces the record location, and 1001.0 is written to both
            // coordinates. Because that exceeds the 200.0 threshold, setupDutyStatusViews will
            // treat the record as having no coordinates if it is shown again. With a start state
            // chosen, the state code is appended, e.g. "Springfield" becomes "Springfield," plus
            // the code.
            if (startLocationEdit != null) {
                String startLocation = startLocationEdit.getText() == null ? "" : startLocationEdit.getText().toString();
                if (!startLocation.isEmpty()) {
                    // Placeholder coordinates for a typed-in location
                    history.setLatitude(1001.0);
                    history.setLongitude(1001.0);
                    history.setLocation(startLocation);
                    if (startIftaState != null) {
                        history.setIftaState(startIftaState);
                        history.setLocation(startLocation + "," + startIftaState.getCode());
                    }
                }
            }
            // Computed before setEventType below, so it reflects the record's original type rather
            // than the one chosen in the dialog.
            boolean receivedDriving = originalTimeMillis != history.getUserServerId() && history.getEventType() == EventType.Driving;

            DriverHistoryEditor historyEditor = new DriverHistoryEditor(getUserSession());
            history.setEventType(selectedEventType);
            // With no location edits (any layout except the unidentified one), the plain variant
            // is used with an empty end location. Otherwise the typed end location and the end
            // spinner state are sent. drivingMillis is 0 unless setupDutyStatusViews computed a
            // duration.
            boolean result = startLocationEdit == null ? historyEditor.acceptUnidentifiedHours(history, drivingMillis, offDutySelected, lastEndHistory, "") : historyEditor.acceptUnidentifiedHoursWithState(history, drivingMillis, offDutySelected, lastEndHistory, endLocationEdit.getText().toString(), endIftaState);
            // On success the dialog is cancelled, and another user's driving record triggers a
            // reassign push with accept set to true. A false result keeps the dialog open and
            // shows the error toast.
            if (result) {
                getDialog().cancel();
                if (receivedDriving) {
                    openPriorHistory(true);
                }
            } else {
                Toast.makeText(getAppContext(), "Error: you are not allowed to replace Auto Driving status on the existing log.", Toast.LENGTH_LONG).show();
            }

        });

        rejectButton.setOnClickListener(view -> rejectHistory());
    }

    /**
     * Reports whether any of the three warning labels is showing; accept and reject both refuse to
     * proceed while one is.
     */
    private boolean hasWarningVisible() {
        return startLocationWarningTv.getVisibility()  == View.VISIBLE ||
               endLocationWarningTv.getVisibility()    == View.VISIBLE ||
               noteWarningTv.getVisibility()           == View.VISIBLE;
    }

    private void rejectHistory() {

        if (hasWarningVisible()) return;

        String changedNote = noteEditText.getText().toString();
        noteEditText.removeTextChangedListener(noteTextWatcher);
        noteEditText.addTextChangedListener(noteTextWatcher);

        // A note is required only for records from another user; records with the session's own
        // user server id can be ignored without one.
        if (TextUtils.isEmpty(changedNote.trim()) && history.getUserServerId() != getAppState().getUserSession().getPreferences().getUserServerId()) {
            ErrorDialog.newInstance(getResources().getString(R.string.es_error_message_annotation_empty)).show(getActivity().getFragmentManager(), "ActionAnnotationEmpty");
            noteEditText.setBackgroundResource(R.drawable.edit_text_error_background_style);
            noteEditText.requestFocus();
            noteError = true;
            return;
        }

        // Returns early so repeated taps do not stack a second confirmation over one already
        // showing.
        if (confirmDialog != null && confirmDialog.isShowing()) {
            return;
        }

        // The confirmation text uses "reject" for another user's record and "ignore" for the
        // session's own.
        String title = originalTimeMillis != history.getUserServerId()
                ? String.format(getString(R.string.es_confirmation_message), "reject")
                : String.format(getString(R.string.es_confirmation_message), "ignore");

        View contentView = LayoutInflater.from(getActivity()).inflate(R.layout.insert_past_state_dialog_layout, null);

        TextView titleTv = (TextView) contentView.findViewById(R.id.title_text);
        titleTv.setText(title);


        // No confirmation is built while the activity is finishing, so the tap then has no effect.
        if (!getActivity().isFinishing()) {
            confirmDialog = new ConfirmDialog.Builder(getActivity())
                    .setNegativeText("Cancel")
                    .setPositiveText("Yes")
                    .setTitleResId(0)
                    .setListener(new ConfirmDialog.Listener() {
                        @Override
                        public void onNegativeClick() {
                            confirmDialog.dismiss();
                        }
                        @Override
                        public void onPositiveClick() {
                            // Evaluated before handleHistoryRequest so it uses the record's type
                            // as it was before the editor handled it.
                            boolean openPriorLog = originalTimeMillis != history.getUserServerId() && history.getEventType() == EventType.Driving;
                            // Only another user's record takes the typed note, matching the rule
                            // above that required a note only for such records.
                            if (history.getUserServerId() != getAppState().getUserSession().getPreferences().getUserServerId()) {
                                history.setNote(changedNote);
                            }
                            DriverHistoryEditor editor = new DriverHistoryEditor(getUserSession());
                            editor.handleHistoryRequest(history);
                            confirmDialog.dismiss();
                            // The fragment's dialog may already be gone by the time the user
                            // confirms, hence the null check before cancelling it.
                            if (getDialog() != null) {
                                getDialog().cancel();
                            }
                            if (openPriorLog) {
                                openPriorHistory(false);
                            }
                        }
                    })
                    .setView(contentView)
                    .build();
            confirmDialog.setCancelable(true);
            confirmDialog.show();
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
    }

    @Override
    public void onDestroyView() {
        // Disposing here keeps the main-thread callback from touching spinners whose view has been
        // destroyed.
        if (stateLookup != null) {
            stateLookup.dispose();
            stateLookup = null;
        }
        super.onDestroyView();
    }

    /**
     * Builds the unidentified-hours layout. It is the only place that assigns startLocationEdit
     * and endLocationEdit; onStart uses them being non-null to validate locations and to choose
     * the editor variant that takes a state.
     */
    private void setupDutyStatusViews(View mainView) {
        TextView endTimeTv = (TextView) mainView.findViewById(R.id.eventEndTimeTV);
        TextView fromLocationTv = (TextView) mainView.findViewById(R.id.eventLocationFromTV);
        TextView toLocationTv = (TextView) mainView.findViewById(R.id.eventLocationToTV);
        TextView vehicleMilesTv = (TextView) mainView.findViewById(R.id.eventVehicleMilesTV);
        TextView vinTv = (TextView) mainView.findViewById(R.id.eventVinTV);
        TextView equipmentIdTv = (TextView) mainView.findViewById(R.id.eventEquipmentIdTV);
        TextView startEndOdoTv = (TextView) mainView.findViewById(R.id.start_end_odo);

        vinTv.setVisibility(View.VISIBLE);

        TextView pc = (TextView) mainView.findViewById(R.id.select_duty_pc);
        TextView driving = (TextView) mainView.findViewById(R.id.select_duty_driving);

        startLocationEdit = (EditText) mainView.findViewById(R.id.start_location_edit);
        endLocationEdit = (EditText) mainView.findViewById(R.id.end_location_edit);

        startLocationEdit.addTextChangedListener(DeviceUtils.createWarningWatcher(startLocationWarningTv, startLocationEdit, R.drawable.border_raduis_4c5c6a));
        endLocationEdit.addTextChangedListener(DeviceUtils.createWarningWatcher(endLocationWarningTv, endLocationEdit, R.drawable.border_raduis_4c5c6a));

        // Personal conveyance is offered only when both the account property and the user
        // preference allow it. Picking it records OffDuty with offDutySelected true, while Driving
        // records Driving with offDutySelected false.
        boolean checkPersonalConveyance = getAcctPropUtil().isPersonalConveyanceShown() && getUserPreferences().getShowPersonalConveyance();
        if (checkPersonalConveyance) {
            pc.setOnClickListener(v -> {
                offDutySelected = true;
                pc.setBackgroundResource(R.drawable.create_event_blue_circle_bg);
                driving.setBackgroundResource(R.drawable.create_event_gray_circle_bg);
                selectedEventType = EventType.OffDuty;
            });
        } else {
            pc.setBackgroundResource(R.drawable.create_event_no_permission_circle_bg);
            pc.setEnabled(false);
            TextView pc_text = (TextView) mainView.findViewById(R.id.select_duty_pc_text);
            pc_text.setTextColor(getResources().getColor(R.color.common_color_eaedef));
        }

        driving.setOnClickListener(v -> {
            offDutySelected = false;
            driving.setBackgroundResource(R.drawable.create_event_blue_circle_bg);
            if (checkPersonalConveyance) {
                pc.setBackgroundResource(R.drawable.create_event_gray_circle_bg);
            }
            selectedEventType = EventType.Driving;
        });

        // The start location becomes editable when the record has no location text or either
        // coordinate is above 200.0, which includes the 1001.0 written by a previous typed
        // location.
        if (TextUtils.isEmpty(history.getLocation()) || history.getLatitude() > 200.0 || history.getLongitude() > 200.0) {
            fromLocationTv.setText("--");
            fromLocationTv.setVisibility(View.GONE);
            startLocationEdit.setVisibility(View.VISIBLE);
            startLocationLayout.setVisibility(View.VISIBLE);
        } else {
            fromLocationTv.setText(history.getLocation());
            fromLocationTv.setVisibility(View.VISIBLE);
            startLocationEdit.setVisibility(View.GONE);
            startLocationLayout.setVisibility(View.GONE);
        }

        // A single leading "-" is stripped before display, so "-ABC123" shows as "ABC123".
        String vin = history.getVin().startsWith( "-" ) ? history.getVin().substring( 1 ) : history.getVin();
        vinTv.setText(vin);
        // If the asset is unknown, the equipment id text is left as the layout set it.
        IAsset vehicle = assetManager.getAsset(history.getVehicleAssetId());
        if (vehicle != null) {
            equipmentIdTv.setText(vehicle.getName());
        }

        // The end time, end location and odometer range are filled only when the unidentified
        // driver session has an HOS algorithm. Without one, drivingMillis stays 0 and
        // lastEndHistory stays null.
        if (getAppState().getUnidentifiedDriverSession().getHosAlgorithm() != null) {

            DateTime endDate;
            String endLocation;
            double endOdometer;
            // Without an end record, the span runs to now, the end odometer is 0, and the end
            // location is the current GPS location string.
            if (endHistory == null) {
                endDate = DateTime.now();
                endOdometer = 0.0D;
                endLocation = getAppState().getEitherDeviceGps().getLocationString(getUserPreferences().getPersonalConveyance());
            } else {
                this.lastEndHistory = endHistory;
                endOdometer = (endHistory.getOdometerKm() > 0.0D ? endHistory.getOdometerKm() : LogReportUtils.calculateDistance(endHistory.getVbusOdometerKm()));
                endDate = endHistory.getEventTime();
                endLocation = endHistory.getLocation();
            }

            // An end at or before the start gives a duration of zero. For example, a start at
            // 08:00 and an end at 10:30 give 9,000,000 ms, which is passed on as drivingMillis.
            if (endDate.equals(history.getEventTime()) || endDate.isBefore(history.getEventTime())) {
                endTimeTv.setText("0h");
                drivingMillis = 0L;
            } else {
                drivingMillis = new Interval(history.getEventTime(), endDate).toDurationMillis();
                endTimeTv.setText(DeviceUtils.formatDurationMillis(drivingMillis));
            }

            // The end location is editable when it is empty or when the end record has a
            // coordinate above 200.0. A GPS-derived location is judged on its text alone.
            if (TextUtils.isEmpty(endLocation) || (lastEndHistory != null && (lastEndHistory.getLatitude() > 200.0 || lastEndHistory.getLongitude() > 200.0))) {
                toLocationTv.setText("--");
                toLocationTv.setVisibility(View.GONE);
                endLocationEdit.setVisibility(View.VISIBLE);
                endLocationLayout.setVisibility(View.VISIBLE);
            } else {
                toLocationTv.setText(endLocation);
                toLocationTv.setVisibility(View.VISIBLE);
                endLocationEdit.setVisibility(View.GONE);
                endLocationLayout.setVisibility(View.GONE);
            }

            // The start odometer uses the same fallback as the header: a non-positive stored value
            // is replaced by the vehicle-bus distance. Both ends are then converted to the user's
            // units and joined as "start - end" plus the unit label.
            double startEndOdo = history.getOdometerKm();
            if (startEndOdo <= 0.0D) {
                startEndOdo = LogReportUtils.calculateDistance(history.getVbusOdometerKm());
            }
            startEndOdo = DeviceUtils.convertDistance(startEndOdo, OdometerUnits.KILOMETERS, getUserSession().getPreferences().getOdometerUnits());
            endOdometer = DeviceUtils.convertDistance(endOdometer, OdometerUnits.KILOMETERS, getUserSession().getPreferences().getOdometerUnits());
            String startEndOdoText = DeviceUtils.formatOdometer(startEndOdo) + " - " + DeviceUtils.formatOdometer(endOdometer) + getUserSession().getPreferences().getOdometerUnits().getLabel();
            startEndOdoTv.setText(startEndOdoText);

            // A non-positive difference shows "0.0". This includes the case with no end record,
            // where the end odometer is 0. For example, 1200.0 to 1234.5 shows "34.5" followed by
            // the label.
            double milesTravelled = endOdometer - startEndOdo;
            String milesTravelledStr = milesTravelled > 0.0D ? String.format(Locale.US, "%.1f", milesTravelled) + getUserSession().getPreferences().getOdometerUnits().getLabel() : "0.0" + getUserSession().getPreferences().getOdometerUnits().getLabel();
            vehicleMilesTv.setText(milesTravelledStr);
        }

        // These visibility switches run even without the HOS algorithm, so the end, location and
        // duty-choice rows appear with their layout defaults.
        mainView.findViewById(R.id.eventEndTimeLL).setVisibility(View.VISIBLE);
        mainView.findViewById(R.id.eventVehicleMilesLL).setVisibility(View.VISIBLE);
        mainView.findViewById(R.id.eventVinLL).setVisibility(View.VISIBLE);
        mainView.findViewById(R.id.eventEquipmentIdLL).setVisibility(View.VISIBLE);
        mainView.findViewById(R.id.eventOdometerLL).setVisibility(View.GONE);
        mainView.findViewById(R.id.eventLocationFromLL).setVisibility(View.VISIBLE);
        mainView.findViewById(R.id.eventLocationToLL).setVisibility(View.VISIBLE);
        mainView.findViewById(R.id.select_duty_to_accept).setVisibility(View.VISIBLE);
        mainView.findViewById(R.id.accept_duty_layout).setVisibility(View.VISIBLE);
    }

    /**
     * Looks up the latest active edit for this record, wrapped as a DriverHos. If there is none,
     * the original column stays hidden and only the requested values show.
     */
    private void showOriginalHistory(View mainView) {
        IDriverHos originalHos = HosHistoryUtils.Companion.findLatestActiveEdit(getHosAlgorithm(), new DriverHos(history));
        if (originalHos != null) {
            TextView fromTV = (TextView) mainView.findViewById(R.id.eventFromOriginalTV);
            TextView noteTV = (TextView) mainView.findViewById(R.id.eventNoteOriginalTV);
            TextView odometerTV = (TextView) mainView.findViewById(R.id.eventOdometerOriginalTV);
            TextView startTimeTV = (TextView) mainView.findViewById(R.id.eventStartTimeOriginalTV);
            TextView typeTV = (TextView) mainView.findViewById(R.id.eventTypeOriginalTV);

            OdometerUnits odometerUnits = getUserPreferences().getOdometerUnits();
            double odometer = originalHos.getOdometerKm() > 0.0D ? originalHos.getOdometerKm() : LogReportUtils.calculateDistance(originalHos.getVbusOdometerKm());
            odometer = DeviceUtils.convertDistance(odometer, OdometerUnits.KILOMETERS, odometerUnits);
            String fromUserName = originalHos.getRecordOrigin().getLabel();
            // An edit-request origin is labelled with the fixed "Personnel" text instead of the
            // origin's own label.
            if (originalHos.getRecordOrigin() == RecordOrigin.EditRequest) {
                fromUserName = "Personnel";
            }
            fromTV.setText(fromUserName);
            noteTV.setText(originalHos.getNote());
            odometerTV.setText(String.format("%s %s", String.valueOf(Math.round(odometer)), odometerUnits.getLabel()));
            startTimeTV.setText(TimeUtils.formatLongDateTime(originalHos.getEventTime(), useFlag));
            String formatState = originalHos.getEventType().getLabel();

            // Applies the same on-duty relabelling as the requested column, so the two columns
            // compare alike.
            if(!TextUtils.isEmpty(formatState) && formatState.equals(getResources().getString(R.string.OnDuty_label))){
                formatState = "OnDuty";
            }

            typeTV.setText(formatState);

            mainView.findViewById(R.id.eventHeaderLL).setVisibility(View.VISIBLE);
            fromTV.setVisibility(View.VISIBLE);
            noteTV.setVisibility(View.VISIBLE);
            odometerTV.setVisibility(View.VISIBLE);
            startTimeTV.setVisibility(View.VISIBLE);
            typeTV.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The co-driver row appears only when both the username list and the user id list are
     * non-empty. Only the first id's display name is shown.
     */
    private void showCoDriver(View mainView) {
        List<Long> coDriverCert = history.getCoDriverUserIds();
        if (!history.getCoDriverUsernames().isEmpty() && !coDriverCert.isEmpty()) {
            TextView coDriverTV = (TextView) mainView.findViewById(R.id.eventCoDriverNameTV);
            coDriverTV.setText(dateTimeUtil.getUserDisplayName(coDriverCert.get(0)));
            mainView.findViewById(R.id.eventCoDriverNameLL).setVisibility(View.VISIBLE);
        }
    }


    /**
     * Span in milliseconds from the record time to the end time, set by setupDutyStatusViews and
     * passed to both editor accept variants. It stays 0 outside the unidentified layout and
     * whenever the end is not after the start.
     */
    long drivingMillis = 0l;

    @Override
    public void dismiss() {
        super.dismiss();
        // onCreateDialog always makes the note visible, so the keyboard is hidden on every dismiss
        // once the view exists.
        if(noteEditText.getVisibility() == View.VISIBLE){
            DeviceUtils.hideKeyboard((EditText)noteEditText);
        }
    }

    /**
     * Attached by the accept and reject handlers, not at creation. An empty note switches on the
     * error style and noteError; the first character typed after an error restores the normal
     * background.
     */
    TextWatcher noteTextWatcher = new TextWatcher(){
        private CharSequence text;
        private int selectionStart;
        private int selectionEnd;

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            text = s;
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {


            if(s.length() > 0 && noteError){
                noteEditText.setBackgroundResource(R.drawable.border_raduis_7a8b99_fill_e2eaee);
                noteError = false;
            }else if(s.length() == 0){
                noteEditText.setBackgroundResource(R.drawable.edit_text_error_style);
                noteError = true;
            }

            // Read after the edit, so selectionStart sits just past the newly typed text.
            selectionStart = noteEditText.getSelectionStart();
            selectionEnd = noteEditText.getSelectionEnd();

            // Limit the note to 60 characters
            if(text.length() > 60){
                // Once over the limit, the character before the cursor (through selectionEnd) is
                // removed and the text is set again with the cursor restored. For example, typing
                // a 61st character with the cursor at 61 deletes the range from 60 to 61.
                s.delete(selectionStart - 1, selectionEnd);
                int tempSelection = selectionStart;
                noteEditText.setText(s);
                noteEditText.setSelection(tempSelection);
            }
        }
    };

    /**
     * Sends a reassign push to the first co-driver, telling them whether the record was accepted
     * or rejected. Nothing is sent when there are no co-drivers, when the first name is empty, or
     * when a session for that name already exists on this device. The first co-driver user id must
     * exist whenever a username does.
     */
    private void openPriorHistory(boolean accept) {
        List<String> drivers = history.getCoDriverUsernames();
        if (drivers == null || drivers.size() <= 0) return;

        String from = drivers.get(0);
        long certNumber = history.getCoDriverUserIds().get(0);

        if (TextUtils.isEmpty(from)) return;
        if (getAppState().findSession(from) != null) return;

        DateTime time = history.getEventTime();

        reassignPushSender.sendReassignPush(getUserSession(), from, certNumber, accept, time);
    }

    /**
     * The modes passed through newInstance, each paired with a title string resource. VIEW is used
     * for a null or missing mode.
     */
    public enum HistoryChangeType {

        ACCEPT(R.string.es_dialog_accept_title),
        REJECT(R.string.es_dialog_reject_title),
        VIEW(R.string.es_dialog_view_title);

        private HistoryChangeType(int titleResId) {
            this.titleResId = titleResId;
        }

        private int titleResId;
    }
}
