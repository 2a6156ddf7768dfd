/*
 * Shows a form to create or edit one job site, then saves it locally as DIRTY and requests an
 * incremental job site sync. onAttach looks the site up by id and enters edit mode only when a
 * record is found. onCreateView builds the watcher and fields, and the Cancel and OK buttons
 * finish the activity. Between onResume and onPause a ModelObserver calls onValueChanged, which
 * reloads the record, warns the user and refills the fields. The saving flag lets only the first
 * accepted Cancel or OK tap act.
 */
package com.solnonia.hvat.jobsite;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.solnonia.hvat.database.ModelObserver;
import com.solnonia.model.impl.RestState;
import com.solnonia.vtlib.AppResources;
import com.solnonia.vtlib.dialogs.ErrorDialog;
import com.solnonia.vtlib.dialogs.InfoDialog;
import com.solnonia.vtlib.model.impl.JobSite;
import com.solnonia.vtlib.provider.adapters.JobSiteDao;
import com.solnonia.vtlib.sync.model.SyncType;
import com.solnonia.vtlib.sync.syncadapter.SyncManager;
import com.solnonia.vtlib.util.BaseFragment;

public class AddOrEditJobSiteFragment extends BaseFragment implements ModelObserver.Listener {
    static final String ARG_JOBSITE_ID = "jobSiteId";

    /**
     * Set by the first accepted Cancel or OK tap and never cleared, so repeated taps before the
     * activity closes do nothing.
     */
    private boolean saving = false;
    private EditText streetAddressField;
    private boolean editMode;
    private JobSite jobSite;
    private JobSiteDao jobSiteProvider;
    private SyncManager syncRequester;
    private EditText noteField;
    private ModelObserver<JobSite> jobSiteWatcher;
    private EditText nameField;

    public static AddOrEditJobSiteFragment newInstance(long jobSiteId) {
        Bundle args = new Bundle();
        args.putLong(ARG_JOBSITE_ID, jobSiteId);

        AddOrEditJobSiteFragment f = new AddOrEditJobSiteFragment();
        f.setArguments(args);
        return f;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // getLong returns 0 when the argument is missing. For any id, a null lookup yields a new
        // blank JobSite with editMode false, which picks the add header and skips populateFields.
        long jobSiteId = getArguments().getLong(ARG_JOBSITE_ID);

        jobSiteProvider = getApplicationComponent().getJobSiteDao();
        syncRequester = getApplicationComponent().getSyncManager();

        jobSite = (JobSite) jobSiteProvider.findById(jobSiteId);
        if(jobSite == null) {
            jobSite = new JobSite();
        } else {
            editMode = true;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(AppResources.Layout.jobsite_add_or_edit, container, false);

        if(jobSite != null) {
            // onAttach leaves jobSite non-null in both branches, so the watcher is created here,
            // and onResume and onPause use it without a null check.
            jobSiteWatcher = new ModelObserver<>(getActivity().getApplicationContext().getContentResolver(), jobSiteProvider, jobSite, this);
        }

        streetAddressField = (EditText) view.findViewById(AppResources.ViewIds.add_jobsite_street_address);
        noteField = (EditText) view.findViewById(AppResources.ViewIds.add_jobsite_note);
        nameField =  (EditText) view.findViewById(AppResources.ViewIds.add_jobsite_name);

        TextView header = (TextView) view.findViewById(AppResources.ViewIds.jobsite_add_or_edit_header);
        header.setText(editMode
                ? getResources().getString(AppResources.StringResources.jobsite_add_or_edit_edit_header)
                : getResources().getString(AppResources.StringResources.jobsite_add_or_edit_add_header));

        // Fields are filled only in edit mode; a new site starts with whatever the layout
        // provides.
        if (editMode) populateFields();

        Button cancel = (Button) view.findViewById(AppResources.ViewIds.add_jobsite_cancel);
        cancel.setOnClickListener(v -> {
            if(!saving) {
                saving = true;
                // RESULT_CANCELED tells the caller nothing was saved; the OK path sets no result.
                getActivity().setResult(Activity.RESULT_CANCELED);
                getActivity().finish();
            }
        });

        Button ok = (Button) view.findViewById(AppResources.ViewIds.add_jobsite_ok);
        ok.setOnClickListener(v -> {
            // validate shows an error dialog and returns false when the trimmed address is empty,
            // leaving saving false so the user can correct the field and retry.
            if (!saving && validate()) {
                saving = true;
                // Saving and the sync request happen before finish, so the record is stored even
                // though the screen closes immediately.
                saveJobSite();
                getActivity().finish();
            }
        });

        return view;
    }

    private void populateFields() {
        if (editMode) {
            streetAddressField.setText(jobSite.getFullAddress());
            noteField.setText(jobSite.getNote());
            nameField.setText(jobSite.getName());
        }
    }

    /**
     * Only the street address is required; name and note may be empty. Input made only of
     * whitespace counts as empty because getStreetAddress trims it.
     */
    private boolean validate() {
        boolean isValid = true;

        String address = getStreetAddress();
        if (TextUtils.isEmpty(address)) {
            ErrorDialog.newInstance(getString(AppResources.StringResources.error_required_address)).show(getFragmentManager(), null);
            isValid = false;
        }

        return isValid;
    }

    private String getStreetAddress() {
        return streetAddressField.getText().toString().trim();
    }

    private String getName() {
        return nameField.getText().toString().trim();
    }

    private String getNote() {
        return noteField.getText().toString().trim();
    }

    private void saveJobSite() {
        //update new and edited as restState = DIRTY / local edit
        jobSite.setFullAddress(getStreetAddress());
        jobSite.setNote(getNote());
        jobSite.setName(getName());
        jobSite.setRestState(RestState.DIRTY);

        // The sync is requested only after the DIRTY record has been written.
        jobSiteProvider.save(jobSite);
        syncRequester.requestJobSiteSync(SyncType.INCREMENTAL_SYNC, getUserSession());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered here and unregistered in onPause, so change callbacks are listened for only
        // while the screen is in the foreground.
        jobSiteWatcher.register();
    }

    @Override
    public void onPause() {
        super.onPause();
        jobSiteWatcher.unregister();
    }

    /**
     * ModelObserver.Listener implementation
     *
     * Called when the edited jobsite has changed; reloads it and updates the screen.
     *
     * @param objectId the PK of the JobSite
     */
    @Override
    public void onValueChanged(long objectId, long newValue) {

        // Refresh the jobsite instance held by this screen
        jobSite = (JobSite) jobSiteProvider.findById(objectId);

        // Create an "alert" InfoDialog to display to the user
        InfoDialog d = InfoDialog.newInstance(getString(AppResources.StringResources.warning_job_site_updated_title),
                getString(AppResources.StringResources.warning_job_site_updated_message),
                getString(AppResources.StringResources.ok),
                null);
        // The warning is shown before populateFields overwrites the fields, so any unsaved typing
        // is replaced by the reloaded record's values.
        d.show(getFragmentManager(), null);

        // Change our form fields to display the new JobSite data
        populateFields();
    }
}
