/*
 * Lets the user create a new work order or edit an existing one, then writes it locally marked
 * dirty so a later sync sends it. onCreate loads the work order by id or builds a fresh one and
 * starts two cursor loaders for job sites and assignable users; onCreateView binds the form, and
 * each loader result refills its spinner and reselects the work order's current value. The spinner
 * listeners, date picker, job-site creation result and save all read or write the one shared
 * workOrder object. onResume and onPause register and unregister a model observer and a sync
 * broadcast receiver; an outside change to the stored work order reloads it, shows a warning and
 * rebinds the form.
 */
package com.solnonia.hvat.workorder;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.LoaderManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import com.solnonia.hvat.database.ModelObserver;
import com.solnonia.hvat.jobsite.AddOrEditJobSiteActivity;
import com.solnonia.model.impl.RestState;
import com.solnonia.vtlib.R;
import com.solnonia.vtlib.dialogs.InfoDialog;
import com.solnonia.vtlib.model.impl.JobSite;
import com.solnonia.vtlib.model.impl.User;
import com.solnonia.vtlib.model.impl.WorkOrder;
import com.solnonia.vtlib.provider.adapters.JobSiteDao;
import com.solnonia.vtlib.provider.adapters.UserProvider;
import com.solnonia.vtlib.provider.adapters.WorkOrderDbAdapter;
import com.solnonia.vtlib.provider.VtContract.Jobsite;
import com.solnonia.vtlib.provider.VtContract.User2;
import com.solnonia.vtlib.sync.model.SyncObjectType;
import com.solnonia.vtlib.sync.model.SyncType;
import com.solnonia.vtlib.sync.syncadapter.SyncManager;
import com.solnonia.vtlib.util.DateRequestFormatter;
import com.solnonia.vtlib.util.BaseFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.joda.time.DateTime;

/**
 * workorder add and edit fragment class
 */
public class AddOrEditWorkOrderFragment extends BaseFragment implements LoaderManager.LoaderCallbacks, ModelObserver.Listener {
    /**
     * Request code matched in onActivityResult when the job site creation screen returns.
     */
    private static final int REQUEST_CREATE_JOBSITE = 1;
    private static final String ARG_JOB_SITE_ID = "jobSiteId";
    private static final String ARG_WORK_ORDER_ID = "workOrderId";
    /**
     * Loader ids switched on in onCreateLoader and handleLoadedCursor, so the two must differ.
     */
    private static final int JOBSITE_LOADER = 1;
    private static final int USER_LOADER = 2;

    /**
     * The work order the form edits; listeners write into it as the user changes fields, save
     * persists it, and onValueChanged replaces it with a fresh copy.
     */
    private WorkOrder workOrder;
    /**
     * True when the id resolved to a stored work order; picks update over insert in save and the
     * edit header and visible id in bindWorkOrder.
     */
    private boolean editMode;
    private Spinner resourceSpinner;
    private EditText taskDescriptionField;
    private EditText requestedStartTimeField;
    private Spinner jobSiteSpinner;
    private ArrayAdapter<String> resourceAdapter;
    private ArrayAdapter<String> jobSiteAdapter;
    /**
     * Spinner labels always start with one fixed entry, so label i + 1 belongs to users.get(i) or
     * jobSites.get(i).
     */
    private List<String> resourceNames;
    private List<String> jobSiteNames;
    private TextView workOrderIdView;
    private TextView headerView;
    private LinearLayout workOrderIdLayout;
    private LinearLayout customFieldContainer;
    private TextView jobSiteNameView;
    private TextView jobSiteNoteView;
    /**
     * Start empty so selectJobSite and selectResource do nothing until the loaders deliver rows.
     */
    private List<JobSite> jobSites = new ArrayList<>();
    private List<User> users = new ArrayList<>();
    private UserProvider userRepository;
    private WorkOrderDbAdapter workOrderRepository;
    private JobSiteDao jobSiteRepository;
    private SyncManager syncRequester;
    private Menu menu;
    private TextView selectedDateView;
    /**
     * Blocks a second tap on OK or Cancel while the first is still handled.
     */
    private boolean isSaving = false;
    /**
     * Maps each visible custom field name to its editor; rebuilt by populateCustomFields and read
     * by collectCustomFields.
     */
    private Map<String, EditText> customFieldEditors = new HashMap<>();
    /**
     * Values typed before the fragment was recreated; populateCustomFields lays them over the
     * stored values.
     */
    private Map<String, String> unsavedCustomFields = new HashMap<>();
    private ModelObserver<WorkOrder> workOrderWatcher;

    /**
     * Raw loader callback; the data is always the Cursor built by onCreateLoader, so it is cast
     * and handed on.
     */
    @Override
    public void onLoadFinished(Loader loader, Object info) {
        handleLoadedCursor(loader, (Cursor) info);
    }

    /**
     * Shows a run of dashes when the time is at or before the epoch, otherwise
     * month/day/four-digit year with 12-hour time and an AM/PM marker.
     */
    public static void displayDate(TextView textView, DateTime dateTime) {
        String str = "------------------";
        if (dateTime.getMillis() > 0) str = dateTime.toString("MM/dd/yyyy hh:mm a");
        textView.setText(str);
    }

    /**
     * Both ids go into the arguments bundle so they survive the fragment being recreated by the
     * system.
     */
    public static AddOrEditWorkOrderFragment newInstance(long jobSiteId, long workOrderId) {
        AddOrEditWorkOrderFragment fragment = new AddOrEditWorkOrderFragment();

        Bundle args = new Bundle();
        args.putLong(ARG_JOB_SITE_ID, jobSiteId);
        args.putLong(ARG_WORK_ORDER_ID, workOrderId);

        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // initLoader reconnects to loaders that already exist after recreation instead of querying
        // again.
        getLoaderManager().initLoader(JOBSITE_LOADER, null, this);
        getLoaderManager().initLoader(USER_LOADER, null, this);

        workOrderRepository = getApplicationComponent().getWorkOrderDbAdapter();
        jobSiteRepository = getApplicationComponent().getJobSiteDao();
        userRepository = getApplicationComponent().getUserProvider();
        syncRequester = getApplicationComponent().getSyncManager();

        // A null result from findById puts the fragment in add mode.
        long workOrderId = getArguments().getLong(ARG_WORK_ORDER_ID);

        workOrder = (WorkOrder) workOrderRepository.findById(workOrderId);

        if (workOrder == null) {
            editMode = false;
            workOrder = new WorkOrder();
            // A new work order starts assigned to the signed-in user.
            workOrder.setUserServerId(getUserServerId());

            long jobSiteId = getArguments().getLong(ARG_JOB_SITE_ID);
            // The passed job site is preselected only when its id resolves to a stored record.
            JobSite jobSite = (JobSite) jobSiteRepository.findById(jobSiteId);

            if (jobSite != null) {
                workOrder.setJobSiteId(jobSite.getLocalId());
            }

            // A new work order's requested start defaults to the current time.
            workOrder.setRequestedStartTime(DateTime.now());
        } else {
            editMode = true;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.workorder_add_or_edit, container, false);
        // Watches the stored copy of this work order and calls onValueChanged when it changes;
        // registered only between onResume and onPause.
        workOrderWatcher = new ModelObserver<>(getAppContext().getContentResolver(), workOrderRepository, workOrder, this);
        workOrderIdLayout = (LinearLayout) v.findViewById(R.id.workOrderIdLL);
        customFieldContainer = (LinearLayout) v.findViewById(R.id.customFieldContainer);
        workOrderIdView = (TextView) v.findViewById(R.id.workOrderIdTV);
        taskDescriptionField = (EditText) v.findViewById(R.id.workOrderTaskDescriptionEt);
        selectedDateView = (TextView) v.findViewById(R.id.tvSelectedDate);

        jobSiteNameView = (TextView) v.findViewById(R.id.workOrderJobSiteName);
        jobSiteNoteView = (TextView) v.findViewById(R.id.workOrderJobSiteNote);

        jobSiteNames = new ArrayList<>();
        // Until the job site loader delivers, the spinner holds only the create-new entry.
        jobSiteNames.add(getString(R.string.create_new_jobsite));
        jobSiteAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_dropdown_item, jobSiteNames);

        jobSiteSpinner = (Spinner) v.findViewById(R.id.workOrderJobSiteSp);
        jobSiteSpinner.setAdapter(jobSiteAdapter);
        jobSiteSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            boolean initialSelection = true;

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                //Position 0 is always the "create new job site" entry; the first
                //selection callback is ignored so it does not open the creation screen
                if (!initialSelection && position == 0) {
                    openJobSiteCreation();
                } else if (position > 0) {
                    // The leading create-new entry shifts positions by one, so position 3 maps to
                    // jobSites.get(2).
                    JobSite s = jobSites.get(position - 1);
                    workOrder.setJobSiteId(s.getLocalId());
                    jobSiteNameView.setText(s.getName());
                    jobSiteNoteView.setText(s.getNote());
                }

                initialSelection = false;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });

        resourceNames = new ArrayList<>();
        resourceNames.add(getString(R.string.unassigned));
        resourceAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_dropdown_item, resourceNames);

        resourceSpinner = (Spinner) v.findViewById(R.id.workOrderResourceSp);
        resourceSpinner.setAdapter(resourceAdapter);
        resourceSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The unassigned entry clears the assignee.
                if (position == 0) {
                    workOrder.setUserServerId(null);
                } else {
                    // Same one-entry offset as the job site spinner: position 1 is users.get(0).
                    User u = users.get(position - 1);
                    workOrder.setUserServerId(u.getServerId());
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });

        headerView = (TextView) v.findViewById(R.id.workorder_add_or_edit_header);

        v.findViewById(R.id.workOrderCancelBtn).setOnClickListener(view -> {
            // Flag stays set because the activity finishes, so a second tap cannot finish it
            // again.
            if (!isSaving) {
                isSaving = true;
                getActivity().setResult(Activity.RESULT_CANCELED);
                getActivity().finish();
            }
        });

        v.findViewById(R.id.workOrderOkBtn).setOnClickListener(view -> {
            // The flag is cleared after save returns because a failed validation shows a dialog
            // and leaves the form open for another try.
            if (!isSaving) {
                isSaving = true;
                save();
                isSaving = false;
            }
        });

        requestedStartTimeField = (EditText) v.findViewById(R.id.workOrderRequestedStartTime);

        requestedStartTimeField.setOnClickListener(view -> showDateTimePicker());

        // Restores the typed custom field values saved in onSaveInstanceState before bindWorkOrder
        // builds the editors.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("unsavedCustomFields")) {
                unsavedCustomFields = (HashMap<String, String>) savedInstanceState.getSerializable("unsavedCustomFields");
            }
        }

        // Must run after every view above is found, since it writes into all of them.
        bindWorkOrder();

        return v;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only custom field text is stored here, keyed by field name.
        outState.putSerializable("unsavedCustomFields", collectCustomFields());
        super.onSaveInstanceState(outState);
    }

    private void populateCustomFields() {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        LinearLayout layout;
        TextView fieldNameTV;
        EditText fieldValueET;
        String name;
        String value;
        // Clearing first keeps a rebind after onValueChanged from adding a second set of rows.
        customFieldContainer.removeAllViews();
        customFieldEditors.clear();

        //for loop for custom fields
        for (Map.Entry<String, String> f : workOrder.getFieldMap().entrySet()) {
            //Fields whose name starts with "__" are system fields and are not shown to the user
            if (!f.getKey().startsWith("__")) {
                layout = (LinearLayout) inflater.inflate(R.layout.workorder_editable_custom_field, customFieldContainer, false);
                customFieldContainer.addView(layout);
                name = f.getKey();
                value = f.getValue();

                fieldNameTV = (TextView) layout.findViewById(R.id.fieldName);
                fieldNameTV.setText(String.format("%1$s:", name));
                fieldValueET = (EditText) layout.findViewById(R.id.fieldValue);
                // Every inflated row shares one layout id, so each editor gets a fresh id;
                // otherwise the rows' saved text would collide when view state is restored.
                fieldValueET.setId(View.generateViewId());
                fieldValueET.setText(value);
                customFieldEditors.put(name, fieldValueET);

                // A value typed before recreation wins over the stored value for the same field.
                if (unsavedCustomFields != null && unsavedCustomFields.containsKey(name)) {
                    fieldValueET.setText(unsavedCustomFields.get(name));
                }
            }
        }
    }

    /**
     * Returns a HashMap because onSaveInstanceState stores it as a Serializable; only shown fields
     * are included, since only they have editors.
     */
    private HashMap<String, String> collectCustomFields() {
        HashMap<String, String> fields = new HashMap<>();

        for (Map.Entry<String, EditText> entry : customFieldEditors.entrySet()){
            fields.put(entry.getKey(), entry.getValue().getText().toString());
        }

        return fields;
    }

    private void bindWorkOrder() {
        if (editMode) {
            workOrderIdLayout.setVisibility(View.VISIBLE);
            // The server id is zero-padded to nine digits, e.g. 4217 becomes "WO-000004217";
            // Locale.US keeps the digits ASCII.
            workOrderIdView.setText(String.format(Locale.US, "WO-%09d", workOrder.getServerId()));
            taskDescriptionField.setText(workOrder.getDescription());
            headerView.setText(getResources().getString(R.string.workorder_add_or_edit_edit_header));
        } else {
            workOrderIdLayout.setVisibility(View.GONE);
            headerView.setText(getResources().getString(R.string.workorder_add_or_edit_add_header));
        }

        displayDate(requestedStartTimeField, workOrder.getRequestedStartTime());
        selectJobSite();
        selectResource();

        // Custom field rows are rebuilt only when the work order carries fields.
        if (!workOrder.getFieldMap().isEmpty()) {
            populateCustomFields();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        
        // selectJobSite runs again here because onActivityResult, which comes before onResume, may
        // have set a new job site id.
        workOrderWatcher.register();
        selectJobSite();
        selectResource();

        // Listens for the start and the three end states of a sync request so the refresh item can
        // show progress.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.solnonia.vtlib.EXTRA_SYNC_REQUEST_STARTING");
        filter.addAction("com.solnonia.vtlib.EXTRA_SYNC_REQUEST_COMPLETED");
        filter.addAction("com.solnonia.vtlib.EXTRA_SYNC_REQUEST_CANCELLED");
        filter.addAction("com.solnonia.vtlib.EXTRA_SYNC_REQUEST_TIMEOUT");

        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(syncReceiver, filter);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Mirrors the registrations in onResume so neither the observer nor the receiver outlives
        // the visible fragment.
        workOrderWatcher.unregister();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(syncReceiver);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // No items are inflated here; the menu is kept only so the sync progress methods can find
        // the refresh item.
        this.menu = menu;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_refresh) {
            // Refresh asks for a full user sync and an incremental work order sync.
            syncRequester.requestUserSync(SyncType.FULL_SYNC, getUserSession());
            syncRequester.requestWorkOrderSync(SyncType.INCREMENTAL_SYNC, getUserSession());
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Swaps the refresh item's icon for a progress view; does nothing before the menu exists or
     * when it has no refresh item.
     */
    private void showSyncProgress() {
        MenuItem refreshItem = null;

        if (menu != null) {
            refreshItem = menu.findItem(R.id.menu_refresh);
        }

        if (refreshItem != null) {
            refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
        }
    }

    /**
     * Puts the refresh item's icon back; same null handling as showSyncProgress.
     */
    private void hideSyncProgress() {
        MenuItem refreshItem = null;

        if (menu != null) {
            refreshItem = menu.findItem(R.id.menu_refresh);
        }

        if (refreshItem != null) {
            refreshItem.setActionView(null);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful result with data changes the job site; a result without the id extra
        // sets 0.
        if (requestCode == REQUEST_CREATE_JOBSITE && resultCode == Activity.RESULT_OK && data != null) {
            long jobSiteId = data.getLongExtra("jobSiteId", 0);
            workOrder.setJobSiteId(jobSiteId);
        }
    }

    private void openJobSiteCreation() {
        Intent intent = new Intent(getActivity(), AddOrEditJobSiteActivity.class);
        startActivityForResult(intent, REQUEST_CREATE_JOBSITE);
    }

    private void selectJobSite() {
        JobSite jobSite = null;
        int jobSitePos = 0;

        // jobSitePos counts from 1, matching the spinner offset: a match at jobSites index 2
        // leaves jobSitePos at 3.
        for (JobSite js : jobSites) {
            jobSitePos++;
            if (workOrder.getJobSiteId() == js.getLocalId()) {
                jobSite = js;
                break;
            }
        }

        if (jobSite != null) {
            // Spinner entry i + 1 matches jobSites.get(i), so the matched list position is used
            // directly.
            jobSiteSpinner.setSelection(jobSitePos);
        } else {
            //Select the first job site if we don't have previous selection
            if (jobSites.size() > 0) {
                // Position 1 is the first real job site; selecting it makes the spinner listener
                // copy its id into the work order.
                int pos = 1;
                jobSiteSpinner.setSelection(pos);
            }
        }
    }

    /**
     * With no assignee, or one not among the loaded users, the spinner is left where it is.
     */
    private void selectResource() {
        User user = null;

        for (User u : users) {
            if (workOrder.getUserServerId() != null && workOrder.getUserServerId() == u.getServerId()) {
                user = u;
                break;
            }
        }

        if (user != null) {
            // Looks up the row by full name, so when two users share a name the first one is
            // selected.
            int pos = resourceAdapter.getPosition(user.getFullName());
            resourceSpinner.setSelection(pos);
        }
    }

    /**
     * Checks run in order: the job site must resolve to a stored record, then the description must
     * be non-empty; the first failure shows its error dialog and keeps the form open.
     */
    private void save() {
        DialogFragment dialog = null;
        FragmentManager fm = getActivity().getFragmentManager();
        String tag = "";
        JobSite jobSite = (JobSite) jobSiteRepository.findById(workOrder.getJobSiteId());

        if (jobSite == null) {
            dialog = com.solnonia.vtlib.dialogs.ErrorDialog.newInstance(getString(R.string.error_required_job_site));
            tag = "JobSiteIsRequired";
        } else if (taskDescriptionField.getText().toString().equals("")) {
            dialog = com.solnonia.vtlib.dialogs.ErrorDialog.newInstance(getString(R.string.error_required_work_order_description));
            tag = "DescriptionIsRequired";
        } else {
            workOrder.setDescription(taskDescriptionField.getText().toString());
            // Custom fields are copied back only when editors were built, so a work order without
            // fields keeps its map.
            if (!customFieldEditors.isEmpty()) {
                workOrder.setFields(collectCustomFields());
            }
        }

        if (dialog != null) {
            dialog.show(fm, tag);
        } else {
            if(editMode) {
                updateWorkOrder(workOrder);
            } else {
                createWorkOrder(workOrder);
            }
            // The activity finishes only after a successful write.
            getActivity().finish();
        }
    }

    private void updateWorkOrder(WorkOrder workOrder) {
        // Marking the record dirty flags it for the next sync to send.
        workOrder.setRestState(RestState.DIRTY);
        workOrderRepository.update2(workOrder);
    }

    private void createWorkOrder(WorkOrder workOrder) {
        workOrder.setRestState(RestState.DIRTY);
        workOrderRepository.insert2(workOrder);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        switch(id) {
            case JOBSITE_LOADER:
                // Job sites are listed by full address, in ascending order.
                return new CursorLoader(
                        getActivity(),
                        Jobsite.CONTENT_URI,
                        null,
                        null,
                        null,
                        "full_address ASC"
                );
            case USER_LOADER:
                // Only users whose permissions text contains the assignee permission are offered,
                // ordered by email.
                return new CursorLoader(
                        getActivity(),
                        User2.CONTENT_URI,
                        null,
                        "permissions like '%PERM_IS_WORK_ORDER_ASSIGNEE%'",
                        null,
                        "email ASC"
                );
        }

        // Any other loader id gets no loader.
        return null;
    }

    public void handleLoadedCursor(Loader<Cursor> loader, Cursor data) {
        switch(loader.getId()) {
            case JOBSITE_LOADER:
                jobSites = jobSiteRepository.cursorToList(data);
                // The lists are refilled in place because each adapter holds the same list object;
                // the fixed first entry is put back before the rows.
                jobSiteNames.clear();
                jobSiteNames.add(getString(R.string.create_new_jobsite));

                for (JobSite j : jobSites) {
                    jobSiteNames.add(j.getFullAddress());
                }

                jobSiteAdapter.notifyDataSetChanged();
                selectJobSite();
                break;
            case USER_LOADER:
                users = userRepository.cursorToList(data);
                resourceNames.clear();
                resourceNames.add(getString(R.string.unassigned));

                for(User u : users) {
                    resourceNames.add(u.getFullName());
                }

                resourceAdapter.notifyDataSetChanged();
                // Reselects after refilling, since the row the work order points to may have
                // moved.
                selectResource();
                break;
        }
    }

    public void onDateTimeSet(int year, int monthOfYear, int dayOfMonth, int hourOfDay, int minute) {
        // DatePicker months run from 0 and Joda months from 1, so month 0 becomes January (1);
        // seconds are zero and the default time zone applies.
        DateTime rst = new DateTime(year, monthOfYear + 1, dayOfMonth, hourOfDay, minute);
        workOrder.setRequestedStartTime(rst);
        displayDate(requestedStartTimeField, rst);
    }

    /**
     * Kept as fields so the button listeners can read the pickers and dismiss the dialog.
     */
    private Dialog dateTimeDialog;
    private DatePicker datePicker;
    private TimePicker timePicker;


    private void showDateTimePicker() {
        dateTimeDialog = new Dialog(getActivity());
        dateTimeDialog.setContentView(R.layout.date_time_picker);
        dateTimeDialog.setTitle(getString(R.string.select_date_and_time));
        datePicker = (DatePicker) dateTimeDialog.findViewById(R.id.datePicker1);
        timePicker = (TimePicker) dateTimeDialog.findViewById(R.id.timePicker1);
        Button buttonOk = (Button) dateTimeDialog.findViewById(R.id.requestedDateTimeBtn);
        Button buttonCancel = (Button) dateTimeDialog.findViewById(R.id.cancelRequestedDateTimeBtn);

        // The TimePicker hour is already 0 to 23, so it passes straight to onDateTimeSet.
        buttonOk.setOnClickListener(view -> {
            onDateTimeSet(
                    datePicker.getYear(),
                    datePicker.getMonth(),
                    datePicker.getDayOfMonth(),
                    timePicker.getCurrentHour(),
                    timePicker.getCurrentMinute()
            );

            dateTimeDialog.dismiss();
        });

        buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dateTimeDialog.dismiss();
            }
        });
        dateTimeDialog.show();
    }

    private BroadcastReceiver syncReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String syncObjectType = intent.getStringExtra("com.solnonia.vtlib.EXTRA_SYNC_OBJECT_TYPE");
            
            // Broadcasts without an object type, or for other types, are ignored because
            // equalsIgnoreCase returns false for null.
            if(!SyncObjectType.WORK_ORDER.getKey().equalsIgnoreCase(syncObjectType) &&
                    !SyncObjectType.USER.getKey().equalsIgnoreCase(syncObjectType) &&
                    !SyncObjectType.ALL.getKey().equalsIgnoreCase(syncObjectType)) {
                return;
            }
            
            switch (intent.getAction()) {
                case "com.solnonia.vtlib.EXTRA_SYNC_REQUEST_STARTING": {
                    // A starting sync returns early, so the date text is updated only when a sync
                    // ends.
                    showSyncProgress();
                    return;
                }
                case "com.solnonia.vtlib.EXTRA_SYNC_REQUEST_COMPLETED":
                case "com.solnonia.vtlib.EXTRA_SYNC_REQUEST_CANCELLED":
                case "com.solnonia.vtlib.EXTRA_SYNC_REQUEST_TIMEOUT": {
                    hideSyncProgress();
                    break;
                }
            }
            
            DateRequestFormatter.setDateText(selectedDateView, getUserPreferences(), DateTime.now());
        }
    };

    @Override
    public void onLoaderReset(Loader loader) {
        //not implemented
    }

    @Override
    public void onValueChanged(long modelId, long newValue) {
        // Reloads the stored copy, so unsaved edits to the description are replaced when the form
        // is rebound.
        workOrder = (WorkOrder) workOrderRepository.findById(modelId);

        InfoDialog dialog = InfoDialog.newInstance(
                getString(R.string.warning_work_order_updated_title),
                getString(R.string.warning_work_order_updated_message),
                getString(R.string.ok),
                null
        );

        dialog.show(getFragmentManager(), null);
        bindWorkOrder();
    }
}
