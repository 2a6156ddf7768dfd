/*
 * Shows a dialog for picking hours-of-service exceptions on one log date's daily record, with a
 * required remark and, when driver options are enabled, controls for cycle, cargo, start hour and
 * co-driver plus a button to delete all events. newInstance stores the title and date.
 * onCreateDialog loads the daily for that date and builds the views, and onStart installs the Save
 * handler. Save validates the remark, may ask for confirmation through a ConfirmDialog whose
 * answer returns through onActivityResult, then saveChanges logs the added and removed exceptions,
 * writes the daily and requests a sync. The working selection lives in selectedExceptions and is
 * mirrored by the row checkboxes. A ModelObserver registered between onResume and onPause reloads
 * everything if the daily changes elsewhere.
 */
package com.solnonia.drivertraq.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.solnonia.hos.util.HosExceptionChecks;
import com.solnonia.hvat.database.ModelObserver;
import com.solnonia.model.IDriverDaily;
import com.solnonia.model.IDriverHos;
import com.solnonia.model.impl.Cargo;
import com.solnonia.model.impl.Country;
import com.solnonia.model.impl.Cycle;
import com.solnonia.model.impl.EventType;
import com.solnonia.model.impl.HosException;
import com.solnonia.model.impl.RegulationMode;
import com.solnonia.vtlib.AppResources;
import com.solnonia.vtlib.dialogs.ConfirmDialog;
import com.solnonia.vtlib.dialogs.ErrorDialog;
import com.solnonia.vtlib.dialogs.InfoDialog;
import com.solnonia.vtlib.events.VbusDataHolder;
import com.solnonia.vtlib.history.DriverHistoryEditor;
import com.solnonia.vtlib.driverevents.DriverEvent;
import com.solnonia.vtlib.injection.AppComponent;
import com.solnonia.vtlib.injection.DialogComponentImpl;
import com.solnonia.vtlib.model.impl.VbusData;
import com.solnonia.vtlib.preferences.AppPreferences;
import com.solnonia.vtlib.provider.adapters.DriverDailyCache;
import com.solnonia.vtlib.sync.model.SyncType;
import com.solnonia.vtlib.sync.syncadapter.SyncManager;
import com.solnonia.vtlib.util.DeviceUtils;
import com.solnonia.vtlib.util.DailyLogManager;
import com.solnonia.vtlib.util.HosExceptionChecker;
import com.solnonia.vtlib.util.HosHistoryUtils;
import com.solnonia.vtlib.util.LogReportUtils;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.joda.time.DateTime;
import org.joda.time.LocalDate;
import org.joda.time.LocalTime;

public class ExceptionDialogFragment extends BaseDialogFragment implements AdapterView.OnItemSelectedListener, ModelObserver.Listener {

    /**
     * Argument keys under which newInstance stores the title and date that onCreateDialog reads
     * back.
     */
    private static final String ARG_TITLE = "title";
    private static final String ARG_DATE = "date";

    /**
     * Request codes given to ConfirmDialog through setTargetFragment; onActivityResult switches on
     * them to tell the two confirmations apart.
     */
    private static final int CONFIRM_CHANGE_EXCEPTION = 1;
    private static final int CONFIRM_DELETE_ALL_EVENTS = 2;

    private TextView noteWarningTv;
    private ListView lvExceptions;
    private EditText etExceptionRemarks;

    private LocalDate date;

    /**
     * Exceptions offered in the list, built by loadExceptions; its iteration order is also the
     * adapter order, which setExceptionChecked relies on to find a row.
     */
    private EnumSet<HosException> exceptions = null;
    /**
     * Working selection, seeded from the daily and changed by row clicks and warning dialogs; it
     * only reaches the daily when saveChanges runs.
     */
    private EnumSet<HosException> selectedExceptions = EnumSet.noneOf(HosException.class);

    /**
     * Package-visible so ExceptionDialogInjector can set them; devicePrefs and driverDailyDbHelper
     * are read in onCreateDialog, so they must be set before it runs.
     */
    AppPreferences devicePrefs;
    SyncManager syncHelper;
    DriverDailyCache driverDailyDbHelper;

    private IDriverDaily daily;
    private Country country;
    /**
     * Watches the daily's database row; created in onCreateDialog and active only between onResume
     * and onPause.
     */
    private ModelObserver<IDriverDaily> dataChangeHelper;

    DailyLogManager driverDailyUtil;

    private View empty;
    private Spinner dvOptionCycleTypeSp;
    private Spinner dvOptionCargoTypeSp;
    private Spinner dvOptionStartHourOfDay;
    private EditText etCoDriver;

    @Override
    protected void inject(AppComponent appComponent) {
        DialogComponentImpl.builder().appComponent(appComponent).dialog(this).build().inject(this);
    }

    /**
     * The date is stored as a Serializable and cast back to LocalDate in onCreateDialog; retaining
     * the instance keeps the selection and loaded daily across configuration changes.
     */
    public static ExceptionDialogFragment newInstance(String title, LocalDate date) {
        ExceptionDialogFragment frag = new ExceptionDialogFragment();

        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        args.putSerializable(ARG_DATE, date);
        frag.setArguments(args);

        // Keep the dialog fragment across configuration changes
        frag.setRetainInstance(true);

        return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Inflating against a throwaway LinearLayout lets the root's layout params resolve without
        // attaching the view to anything.
        View view = getActivity().getLayoutInflater().inflate(AppResources.Layout.dialog_driver_option_add_exception, new LinearLayout(getActivity()), false);

        date = (LocalDate) getArguments().getSerializable(ARG_DATE);

        // Every later edit goes to this daily object, which onValueChanged replaces when the row
        // changes externally.
        daily = getHosAlgorithm().getDailyForDate(date);
        country = getHosAlgorithm().getCountry();

        // Only built here; it starts listening in onResume.
        dataChangeHelper = new ModelObserver<>(getAppContext().getContentResolver(), driverDailyDbHelper, daily, this);

        this.lvExceptions = (ListView) view.findViewById(AppResources.ViewIds.lvExceptions);
        this.lvExceptions.setOnItemClickListener(exceptionItemClicked);

        noteWarningTv = (TextView) view.findViewById(AppResources.ViewIds.noteWarningTv);
        this.etExceptionRemarks = (EditText) view.findViewById(AppResources.ViewIds.etExceptionRemarks);
        // On a screen size of 2, as reported by DeviceUtils, the remarks box is fixed at 80dp
        // high.
        if (DeviceUtils.getScreenSize() == 2) {
            this.etExceptionRemarks.getLayoutParams().height = DeviceUtils.dpToPx(80);
        }
        etExceptionRemarks.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (noteWarningTv == null) return;
                // The warning's visibility doubles as the validity flag: the Save handler returns
                // early while it is visible.
                if (DeviceUtils.isValidText(s)) {
                    noteWarningTv.setVisibility(View.GONE);
                    etExceptionRemarks.setBackgroundResource(AppResources.DrawableIds.create_event_normal_background);
                } else {
                    noteWarningTv.setVisibility(View.VISIBLE);
                    etExceptionRemarks.setBackgroundResource(AppResources.DrawableIds.edit_text_error_background_style);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        empty = view.findViewById(AppResources.ViewIds.empty);

        // The driver option views are looked up only when the option is on; otherwise the spinner
        // and co-driver fields stay null, so populateViews and saveChanges check the same
        // preference before using them.
        if(devicePrefs.isDriverOptionsEnabled()) {
            LinearLayout dvOptionRulesLl = (LinearLayout) view.findViewById(AppResources.ViewIds.dvOptionRulesLl);
            dvOptionRulesLl.setVisibility(View.VISIBLE);

            this.dvOptionCycleTypeSp = (Spinner) view.findViewById(AppResources.ViewIds.dvOptionCycleTypeSp);
            this.dvOptionCargoTypeSp = (Spinner) view.findViewById(AppResources.ViewIds.dvOptionCargoTypeSp);
            this.dvOptionStartHourOfDay = (Spinner) view.findViewById(AppResources.ViewIds.dvOptionStartHourOfDay);
            this.etCoDriver = (EditText) view.findViewById(AppResources.ViewIds.dvOptionCoDriverEt);

            View deleteAllEventsBtn = view.findViewById(AppResources.ViewIds.deleteAllEventsBtn);
            // Asks for confirmation with the date formatted as weekday name, short month and day;
            // the answer arrives in onActivityResult as CONFIRM_DELETE_ALL_EVENTS.
            deleteAllEventsBtn.setOnClickListener(view1 -> {
                ConfirmDialog newFragment = ConfirmDialog.newInstance(getString(AppResources.StringResources.warning),
                        String.format(getResources().getString(AppResources.StringResources.except_warning_message_delete_all_events),
                                date.toString("EEEE MMM dd")), null);
                newFragment.setTargetFragment(this, CONFIRM_DELETE_ALL_EVENTS);
                newFragment.show(getActivity().getFragmentManager(), "DeleteEvents");
            });
        }

        // Must follow the view lookups above, since populateViews writes into those fields.
        populateViews();

        String title = getArguments().getString(ARG_TITLE);
        View customTitle = DeviceUtils.createTitleView(getActivity(), AppResources.ColorIds.title_bar_text_color, AppResources.ColorIds.title_bar_color, title, Gravity.CENTER, AppResources.TextSizes.TextSize_16);

        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getActivity());
        // Save gets a null listener here so the default behaviour does not close the dialog;
        // onStart attaches the real handler.
        builder
                .setCustomTitle(customTitle)
                .setView(view)
                .setNegativeButton(AppResources.StringResources.cancel, null)
                .setPositiveButton("Save", null);

        return builder.create();
    }

    /**
     * Fills every input from the current daily; also called from onValueChanged after the daily is
     * reloaded, which overwrites any unsaved edits in the views.
     */
    private void populateViews() {
        if(devicePrefs.isDriverOptionsEnabled()) {
            this.etCoDriver.setText(daily.getCoDriverName());
            setupCargoSpinner();
            setupCycleSpinner();
            setupStartHourSpinner();
        }
        this.etExceptionRemarks.setText(daily.getExceptionRemarks());
        loadExceptions();
    }

    // Have to override this here, otherwise it will close when
    // we don't want it to using the default onClickListeners.
    @Override
    public void onStart() {
        super.onStart();

        // getDialog can return null, for example when the fragment is not shown as a dialog, so
        // the buttons are wired only when it exists.
        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) getDialog();
        if (dialog != null) {
            Button positiveButton = dialog.getButton(Dialog.BUTTON_POSITIVE);
            Button negativeButton = dialog.getButton(Dialog.BUTTON_NEGATIVE);

            // Save runs in order: an invalid remark stops silently because the warning is already
            // shown; a blank trimmed remark shows a toast and highlights the box; otherwise the
            // WaitingAtSite check below decides between confirming and saving.
            positiveButton.setOnClickListener(v -> {
                if(noteWarningTv.getVisibility() == View.VISIBLE) {
                    return;
                }
                String exceptionRemarks = etExceptionRemarks.getText().toString().trim();
                if(TextUtils.isEmpty(exceptionRemarks)) {
                    Toast.makeText(getActivity(), "Please enter a reason", Toast.LENGTH_SHORT).show();
                    etExceptionRemarks.setText("");
                    etExceptionRemarks.setBackgroundResource(AppResources.DrawableIds.border_raduis_f2654d);
                    etExceptionRemarks.requestFocus();
                    return;
                }

                // If the day has a WaitingAtSite event but Oil Field Operations is not selected,
                // the user must confirm first; OK saves, and cancelling re-selects Oil Field
                // Operations in onActivityResult.
                if (!selectedExceptions.contains(HosException.OilFieldOperations) && hasWaitingAtSite()) {
                    ConfirmDialog newFragment = ConfirmDialog.newInstance(getString(AppResources.StringResources.warning), getResources().getString(AppResources.StringResources.except_warning_message_convert_waitingAtSite), null);
                    newFragment.setTargetFragment(ExceptionDialogFragment.this, CONFIRM_CHANGE_EXCEPTION);
                    newFragment.show(getActivity().getFragmentManager(), "ChangeException");
                } else {
                    finishWithResult();
                }
            });

            // Cancel closes without saving anything.
            negativeButton.setOnClickListener(view -> dismiss());
        }
    }

    @Override
    public void dismiss() {
        // The keyboard is hidden before the window goes away, while the remarks field is still
        // attached.
        DeviceUtils.hideKeyboard(etExceptionRemarks);
        super.dismiss();
    }

    /**
     * Scans the ELD-filtered records from the daily's start until one day later and reports
     * whether any is a WaitingAtSite event.
     */
    private boolean hasWaitingAtSite() {
        List<IDriverHos> hosRecords = getHosAlgorithm().getAllDriverHos();

        DateTime start = daily.getStartDateTime();
        DateTime end = start.plusDays(1);

        for (IDriverHos hos : HosHistoryUtils.Companion.filterHistoryForRegulation(hosRecords, start, end, RegulationMode.ELD)) {
            if (hos.getEventType() == EventType.WaitingAtSite) return true;
        }

        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case CONFIRM_CHANGE_EXCEPTION:
                if (resultCode == Activity.RESULT_OK) {
                    finishWithResult();
                } else {
                    // Declining the conversion restores Oil Field Operations in both the visible
                    // checkbox and the working set, so the two stay in step.
                    setExceptionChecked(HosException.OilFieldOperations, true);
                    selectedExceptions.add(HosException.OilFieldOperations);
                }
                break;

            case CONFIRM_DELETE_ALL_EVENTS:
                if (resultCode == Activity.RESULT_OK) {
                    // Confirmed delete-all reprocesses the current daily through a history editor
                    // bound to the user session; the dialog stays open.
                    DriverHistoryEditor historyEditor = new DriverHistoryEditor(getUserSession());

                    historyEditor.reprocessDaily(daily);
                }
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        dataChangeHelper.register();
    }

    @Override
    public void onPause() {
        super.onPause();

        dataChangeHelper.unregister();
    }

    private void finishWithResult() {
        // Save new exception selection
        saveChanges();

        // Tells the fragment that opened this dialog, if any, that the save succeeded, passing an
        // empty Intent.
        if (getTargetFragment() != null) {
            getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, new Intent());
        }

        this.dismiss();
    }

    /**
     * Compares the working selection with the saved one. For example, saved {A, B} and selected
     * {B, C} give added {C} and removed {A}; each non-empty difference becomes a driver event
     * before the daily is overwritten.
     */
    private void saveChanges() {

        // Determine which were added and which removed
        EnumSet<HosException> added = EnumSet.copyOf(selectedExceptions);
        added.removeAll(daily.getExceptions());

        EnumSet<HosException> removed = EnumSet.copyOf(daily.getExceptions());
        removed.removeAll(selectedExceptions);

        // Load settings from driver option dialog
        if(devicePrefs.isDriverOptionsEnabled()) {
            // The country is derived from the chosen cycle rather than taken from the country
            // field, so changing the cycle can change the country saved to preferences.
            Cycle selectedCycle = (Cycle) this.dvOptionCycleTypeSp.getSelectedItem();
            Cargo selectedCargo = (Cargo) this.dvOptionCargoTypeSp.getSelectedItem();
            Country country = HosExceptionChecks.toCountry(selectedCycle);
            // The spinner position is used directly as the hour, mirroring setupStartHourSpinner;
            // position 6 becomes a 06:00 start.
            int startHourOfDay = this.dvOptionStartHourOfDay.getSelectedItemPosition();
            String coDriver = this.etCoDriver.getText().toString();

            // update driver daily values
            daily.setCycle(selectedCycle);
            daily.setCargo(selectedCargo);
            daily.setCoDriverName(coDriver);
            daily.setStartTimeOfDay(new LocalTime(startHourOfDay, 0));

            // User preferences follow only when the edited date is today's log date, so editing a
            // past day leaves current settings alone.
            if (getHosAlgorithm().getLogDate(DateTime.now()).equals(date)) {
                getUserPreferences().setCycle(selectedCycle);
                getUserPreferences().setCargo(selectedCargo);
                getUserPreferences().setCountry(country);
                getUserPreferences().setStartTimeOfDay(new LocalTime(startHourOfDay, 0));
            }
        }

        // Create a log entry for adding / removing the exceptions
        DateTime currentDateTime = daily.getLogDate().toDateTimeAtCurrentTime();

        Double odometer = LogReportUtils.getOdometerAt(getUserSession(), currentDateTime);
        // A missing odometer reading is recorded as 0.0 rather than stopping the save.
        if (odometer == null) odometer = 0.0;

        VbusData vbusData = EventBus.getDefault().getStickyEvent(VbusDataHolder.class).getVbusData();
        // Distance defaults to the odometer at that moment and is replaced by a value computed
        // from the live vehicle bus odometer when one is available.
        Double calculatedDistance = odometer;

        if (vbusData.getOdometerKm() != null) {
            calculatedDistance = LogReportUtils.calculateDistance(vbusData.getOdometerKm());
        }

        if (added.size() > 0) {
            // Names are joined with commas and the noun follows the count: one item gives "Added X
            // exception", two give "Added X, Y exceptions".
            String logText = "Added " + TextUtils.join(", ", added);

            logText += added.size() > 1 ? " exceptions" : " exception";
            DriverEvent event = new DriverEvent(getUserSession(), vbusData, logText, currentDateTime, calculatedDistance);
            event.logDriverEvent();
        }

        if (removed.size() > 0) {
            String logText = "Removed " + TextUtils.join(", ", removed);

            logText += removed.size() > 1 ? " exceptions" : " exception";
            DriverEvent event = new DriverEvent(getUserSession(), vbusData, logText, currentDateTime, calculatedDistance);
            event.logDriverEvent();
        }

        // The daily is written only after the events are logged, then saved and synced. The same
        // selection becomes the preferred default, and a full incremental sync is requested.
        daily.setExceptions(selectedExceptions);
        String remarks = etExceptionRemarks.getText().toString();
        daily.setExceptionRemarks(remarks);
        driverDailyUtil.saveDailyAndSync(getUserSession(), daily);
        getUserPreferences().setHosExceptions(selectedExceptions);

        syncHelper.requestAllSync(SyncType.INCREMENTAL_SYNC, getUserSession());

    }

    /**
     * Builds the offered list and seeds the selection from the daily.
     */
    private void loadExceptions() {
        // The starting set comes from the account's hidden exceptions.
        exceptions = getAcctPropUtil().getHiddenExceptions();
        EnumSet<HosException> savedExceptions = getUserPreferences().getHosExceptions();

        // Use the exceptions saved in the preferences, or restrict the available ones to them
        if (devicePrefs.isDriverOptionsEnabled()) {
            // With driver options on, the saved preference replaces the list; otherwise the list
            // is narrowed to it. Hidden {A, B, C} with saved {B, D} gives {B, D} when on and {B}
            // when off.
            exceptions = savedExceptions;
        } else {
            exceptions.retainAll(savedExceptions);
        }


        // Previously saved exceptions
        selectedExceptions.addAll(daily.getExceptions());

        // The ArrayList copy follows the EnumSet's natural order, the same order
        // setExceptionChecked rebuilds to find an index.
        ExceptionAdapter exceptionAdapter = new ExceptionAdapter(new ArrayList<>(exceptions));

        lvExceptions.setAdapter(exceptionAdapter);

        // With nothing to offer, the empty view replaces both the list and the remarks box.
        if (exceptions.size() == 0) {
            empty.setVisibility(View.VISIBLE);
            lvExceptions.setVisibility(View.GONE);
            etExceptionRemarks.setVisibility(View.GONE);
        } else {
            empty.setVisibility(View.GONE);
        }

    }

    private void setExceptionChecked(HosException exception, boolean checked) {
        // Converts the adapter index to a child index. An item at index 5 with row 3 first on
        // screen is child 2. An index that is off screen or not found (-1) makes getChildAt return
        // null.
        int exAdapterIndex = new ArrayList<>(this.exceptions).indexOf(exception);
        int viewIndex = exAdapterIndex - lvExceptions.getFirstVisiblePosition();
        View row = lvExceptions.getChildAt(viewIndex);
        // Rows off screen are bound from selectedExceptions when they are shown again.
        if (row == null) return;
        CheckBox box = (CheckBox) row.findViewById(AppResources.ViewIds.cbException);
        box.setChecked(checked);
    }

    private void showSeventyHourWarning() {
        // Nothing is asked when the daily already uses the US 70 hour / 8 day or Texas 70 hour / 7
        // day cycle.
        if (daily.getCycle(country) == Cycle.US70hr8days || daily.getCycle(country) == Cycle.Texas70hr7days) return;

        String title = getResources().getString(AppResources.StringResources.except_warning_title_70hour8days);
        String message = getResources().getString(AppResources.StringResources.except_warning_message_70hour8days);

        ConfirmDialog newFragment = ConfirmDialog.newInstance(title, message, null);
        // Accepting switches the daily to the US 70 hour / 8 day cycle, and preferences too when
        // the date is today; declining removes Oil Field Operations from both the set and the row.
        newFragment.setListener(new ConfirmDialog.ConfirmDialogListener() {

            @Override
            public void onPositiveClick(DialogFragment dialog) {
                // Assume 70 Hour, 8 days when OFO is selected
                daily.setCycle(Cycle.US70hr8days);

                if (getHosAlgorithm().getLogDate(DateTime.now()).equals(date)) {
                    getUserPreferences().setCycleUsa(Cycle.US70hr8days);
                    getUserPreferences().setCountry(Country.USA);
                }
            }

            @Override
            public void onNegativeClick(DialogFragment dialog) {
                // Uncheck OFO if user declines the 70 hour / 8 day cycle
                selectedExceptions.remove(HosException.OilFieldOperations);
                setExceptionChecked(HosException.OilFieldOperations, false);
            }

            @Override
            public void onNeutralClick(DialogFragment dialog) {

            }
        });

        newFragment.show(getActivity().getFragmentManager(), "ChangeException");
    }

    private void showDrivingWindowWarning() {
        HosException ex = HosException.DrivingWindow16Hour;

        // The checker looks through the HOS algorithm's records for another use of the 16-hour
        // window exception.
        HosExceptionChecker checker = new HosExceptionChecker(getHosAlgorithm());

        boolean exceptionAlreadyInUse = checker.hasExceptionRecord(ex);

        // The same driving window exception cannot be used twice
        // so if the original exception is not selected, display an error
        if (!daily.getExceptions().contains(ex) && exceptionAlreadyInUse) {
            String message = String.format(getString(AppResources.StringResources.except_error_message_already_used), ex.getDescription());
            DialogFragment newFragment = ErrorDialog.newInstance(message);
            newFragment.show(getFragmentManager(), "ErrorExceptionAlreadyUsed");

            selectedExceptions.remove(ex);
            setExceptionChecked(ex, false);
        }
    }
    
    private void setupCargoSpinner() {
        // The adapter is filled in values() order, so the index of the daily's cargo in that array
        // is its spinner position; an unmatched cargo leaves the default selection.
        Cargo[] items = Cargo.values();
        ArrayAdapter<Cargo> cargoAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item);
        cargoAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        cargoAdapter.addAll(items);
        dvOptionCargoTypeSp.setAdapter(cargoAdapter);

        Cargo currentCargo = daily.getCargo();
        for (int i = 0; i < items.length; i++) {
            if(currentCargo == items[i]) {
                dvOptionCargoTypeSp.setSelection(i);
            }
        }
    }

    private void setupCycleSpinner() {
        Cycle[] items = Cycle.values();
        ArrayAdapter<Cycle> cycleAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item);
        cycleAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        cycleAdapter.addAll(items);
        dvOptionCycleTypeSp.setAdapter(cycleAdapter);

        // Same matching as the cargo spinner, using the daily's cycle for the country loaded in
        // onCreateDialog.
        Cycle currentCycle = daily.getCycle(country);
        for (int i = 0; i < items.length; i++) {
            if(currentCycle == items[i]) {
                dvOptionCycleTypeSp.setSelection(i);
            }
        }
    }

    private void setupStartHourSpinner() {
        boolean is24HoursFormat = DateFormat.is24HourFormat(getAppContext());
        // The array follows the device's 12/24-hour setting; in both cases the daily's start hour
        // is used as the index, so position i stands for hour i.
        int arrayRes = is24HoursFormat ? AppResources.Arrays2.hos_start_hour_options_24hours_format : AppResources.Arrays2.hos_start_hour_options;
        ArrayAdapter<CharSequence> cycleAdapter = ArrayAdapter.createFromResource(getActivity(), arrayRes, android.R.layout.simple_spinner_item);
        cycleAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        dvOptionStartHourOfDay.setAdapter(cycleAdapter);

        int hour = daily.getStartDateTime().getHourOfDay();
        dvOptionStartHourOfDay.setSelection(hour);
    }

    /**
     * Toggles the tapped row's checkbox and the working set together. Only checking an exception
     * can open a follow-up dialog (Oil Field Operations or the 16-hour window); unchecking never
     * prompts.
     */
    private AdapterView.OnItemClickListener exceptionItemClicked = (parent, itemView, position, id) -> {
        CheckBox checkbox = (CheckBox) itemView.findViewById(AppResources.ViewIds.cbException);
        ExceptionAdapter adapter = (ExceptionAdapter) parent.getAdapter();
        HosException exception = adapter.getItem(position);

        if (checkbox.isChecked()) {
            checkbox.setChecked(false);

            selectedExceptions.remove(exception);
        } else {
            checkbox.setChecked(true);

            selectedExceptions.add(exception);

            switch (exception) {
                case OilFieldOperations:
                    showSeventyHourWarning();
                    break;

                case DrivingWindow16Hour:
                    showDrivingWindowWarning();
                    break;
            }
        }
    };


    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    /**
     * Called when the observed daily changes elsewhere. It reloads the daily by id, tells the
     * user, and rebuilds the views from the stored values, dropping the unsaved selection first so
     * loadExceptions does not merge it.
     */
    @Override
    public void onValueChanged(long id, long row) {
        daily = (IDriverDaily) driverDailyDbHelper.findById(id);

        String title = getString(AppResources.StringResources.warning_driver_daily_updated_title);
        String message = getString(AppResources.StringResources.warning_driver_daily_updated_message);

        InfoDialog infoDialog = InfoDialog.newInstance(title, message, getString(AppResources.StringResources.ok), null);
        infoDialog.show(getFragmentManager(), null);

        selectedExceptions.clear();

        populateViews();
    }

    @Override
    public void onDestroyView() {
        // Keep the retained dialog from being dismissed when its view is destroyed
        if ((getDialog() != null) && getRetainInstance()) {
            getDialog().setDismissMessage(null);
        }
        super.onDestroyView();
    }

    /**
     * Rows take their checked state from selectedExceptions each time they are bound, so recycled
     * or scrolled-in rows stay correct even though setExceptionChecked only updates visible rows.
     */
    private class ExceptionAdapter extends ArrayAdapter<HosException> {

        private List<HosException> items;

        ExceptionAdapter(List<HosException> list) {
            super(getActivity(), AppResources.Layout.exception_list_row, list);
            this.items = list;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;

            if (row == null) {
                LayoutInflater inflater = getActivity().getLayoutInflater();
                row = inflater.inflate(AppResources.Layout.exception_list_row, parent, false);
            }

            CheckBox cb_Exception = (CheckBox) row.findViewById(AppResources.ViewIds.cbException);
            TextView tv_Exception = (TextView) row.findViewById(AppResources.ViewIds.tvException);

            HosException exception = items.get(position);

            // Localized strings are looked up by key with the enum's own text as fallback; the
            // subtext is shown as "<regulation> - <summary>".
            String text = DeviceUtils.getLocalizedString(getAppContext(), exception.getDescriptionKey(), exception.getDescription());
            String subtext = DeviceUtils.getLocalizedString(getAppContext(), exception.getSummaryKey(), exception.getSummary());

            cb_Exception.setText(text);
            cb_Exception.setChecked(selectedExceptions.contains(exception));

            String regSubtext = exception.getRegulation() + " - " + subtext;
            tv_Exception.setText(regSubtext);

            return row;
        }
    }
}
