/*
 * Lists job sites from the content provider, ordered by address, and lets users who pass the admin
 * check add, edit or delete a site, or start a work order for it. A CursorLoader feeds a
 * CursorAdapter. Creating the view and tapping the refresh item each request a full user sync and
 * an incremental job site sync. While resumed, a local broadcast receiver switches the empty text
 * and refresh spinner between loading and empty as sync requests start and end, and a
 * ContentObserver on the user table recomputes the admin flag. Deleting goes through a confirm
 * dialog whose result marks the row DELETING and requests a sync.
 */
package com.solnonia.hvat.jobsite;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.LoaderManager;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.Loader;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.solnonia.hvat.workorder.AddOrEditWorkOrderActivity;
import com.solnonia.model.impl.RestState;
import com.solnonia.vtlib.AppResources;
import com.solnonia.vtlib.dialogs.ConfirmDialog;
import com.solnonia.vtlib.model.impl.JobSite;
import com.solnonia.vtlib.preferences.AppPreferences;
import com.solnonia.vtlib.provider.VtContract;
import com.solnonia.vtlib.provider.adapters.JobSiteDao;
import com.solnonia.vtlib.sync.model.SyncObjectType;
import com.solnonia.vtlib.sync.model.SyncType;
import com.solnonia.vtlib.sync.syncadapter.SyncManager;
import com.solnonia.vtlib.util.BaseListFragment;
import com.solnonia.vtlib.util.DateRequestFormatter;
import com.solnonia.vtlib.util.UserPermissionChecker;

import org.joda.time.DateTime;

public class JobSiteListFragment extends BaseListFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Loader id shared by initLoader, restartLoader and the switch in onCreateLoader; any other id
     * gets no loader.
     */
    private static final int JOB_SITE_LOADER = 0;

    private TextView emptyView;
    private JobSiteAdapter adapter;
    private ContentResolver contentResolver;
    private JobSiteDao jobSiteProvider;
    private SyncManager syncRequester;
    private TextView selectedDateView;
    private Menu optionsMenu;
    private UserPermissionChecker editPermissionChecker;
    /**
     * Result of the account-or-user admin check. It controls the add button and all three action
     * buttons on each row, and is recomputed in onCreateView and on user table changes.
     */
    private boolean canAddJobSite;
    private Button addJobSiteButton;
    /**
     * Created with the fragment and registered only between onResume and onPause, for the four
     * sync actions listed there.
     */
    private BroadcastReceiver syncReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only broadcasts for job site syncs or for all-object syncs are handled. A missing
            // type string never matches, because the known key is the receiver of
            // equalsIgnoreCase.
            String objectType = intent.getStringExtra("com.solnonia.vtlib.EXTRA_SYNC_OBJECT_TYPE");
            if (SyncObjectType.JOB_SITE.getKey().equalsIgnoreCase(objectType) ||
                SyncObjectType.ALL.getKey().equalsIgnoreCase(objectType)) {
                switch (intent.getAction()) {
                    case "com.solnonia.vtlib.EXTRA_SYNC_REQUEST_STARTING":
                        // Returns before the date update, so the selected date text is refreshed
                        // only when a sync completes, is cancelled or times out.
                        showLoading();
                        return;
                    case "com.solnonia.vtlib.EXTRA_SYNC_REQUEST_COMPLETED":
                    case "com.solnonia.vtlib.EXTRA_SYNC_REQUEST_CANCELLED":
                    case "com.solnonia.vtlib.EXTRA_SYNC_REQUEST_TIMEOUT":
                        showEmpty();
                        break;
                }
                DateRequestFormatter.setDateText(selectedDateView, getUserPreferences(), DateTime.now());
            }
        }
    };
    private AppPreferences preferences;
    /**
     * Registered in onResume against the user table URI rather than job sites, because admin
     * rights depend on user data. The one-argument onChange forwards to the two-argument one, so
     * both callback forms recompute the flag and the add button.
     */
    private ContentObserver jobSiteObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            onChange(selfChange, null);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            // Touches addJobSiteButton, which onCreateView assigns before onResume registers this
            // observer.
            canAddJobSite = editPermissionChecker.isAccountOrUserAdmin(getUserServerId());
            addJobSiteButton.setVisibility(canAddJobSite ? View.VISIBLE : View.GONE);
        }
    };

    public static JobSiteListFragment newInstance() {
        Bundle args = new Bundle();

        JobSiteListFragment f = new JobSiteListFragment();
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retained across configuration changes, so the objects fetched here and the receiver and
        // observer fields survive; the views are rebuilt in onCreateView.
        setRetainInstance(true);

        preferences = getApplicationComponent().getAppPreferences();
        jobSiteProvider = getApplicationComponent().getJobSiteDao();
        syncRequester = getApplicationComponent().getSyncManager();
        editPermissionChecker = getApplicationComponent().getUserPermissionChecker();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(AppResources.Layout.jobsite_list, container, false);
        contentResolver = getAppContext().getContentResolver();

        canAddJobSite = editPermissionChecker.isAccountOrUserAdmin(getUserServerId());

        addJobSiteButton = (Button) view.findViewById(AppResources.ViewIds.add_jobsite_btn);
        addJobSiteButton.setOnClickListener(v -> openAddJobSite());
        addJobSiteButton.setVisibility(canAddJobSite ? View.VISIBLE : View.GONE);

        emptyView = (TextView) view.findViewById(android.R.id.empty);
        selectedDateView = (TextView) view.findViewById(AppResources.ViewIds.tvSelectedDate);
        adapter = new JobSiteAdapter(getActivity(), null);
        setListAdapter(adapter);

        setHasOptionsMenu(true);

        // Every onCreateView call requests both syncs, including when the view is recreated after
        // a configuration change.
        syncRequester.requestUserSync(SyncType.FULL_SYNC, getUserSession());
        syncRequester.requestJobSiteSync(SyncType.INCREMENTAL_SYNC, getUserSession());

        // A loader that exists but was reset is restarted so a fresh query runs. Otherwise
        // initLoader reuses an existing loader's data or creates a new loader through
        // onCreateLoader.
        if(getLoaderManager().getLoader(JOB_SITE_LOADER) != null && getLoaderManager().getLoader(JOB_SITE_LOADER).isReset()) {
            getLoaderManager().restartLoader(JOB_SITE_LOADER, null, this);
        } else {
            getLoaderManager().initLoader(JOB_SITE_LOADER, null, this);
        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        contentResolver.registerContentObserver(VtContract.User2.CONTENT_URI, false, jobSiteObserver);
        // Sets the empty text and spinner from the sync manager's pending state, because
        // broadcasts sent while paused were not received.
        updateLoadingState();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.solnonia.vtlib.EXTRA_SYNC_REQUEST_STARTING");
        filter.addAction("com.solnonia.vtlib.EXTRA_SYNC_REQUEST_COMPLETED");
        filter.addAction("com.solnonia.vtlib.EXTRA_SYNC_REQUEST_CANCELLED");
        filter.addAction("com.solnonia.vtlib.EXTRA_SYNC_REQUEST_TIMEOUT");

        LocalBroadcastManager.getInstance(getActivity())
                .registerReceiver(syncReceiver, filter);
    }

    @Override
    public void onPause() {
        super.onPause();
        contentResolver.unregisterContentObserver(jobSiteObserver);
        LocalBroadcastManager.getInstance(getActivity())
                .unregisterReceiver(syncReceiver);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Only the menu reference is kept. showLoading and showEmpty null-check it because sync
        // broadcasts can arrive before the menu exists.
        optionsMenu = menu;

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == AppResources.ViewIds.menu_refresh) {
            showLoading();
            syncRequester.requestUserSync(SyncType.FULL_SYNC, getUserSession());
            syncRequester.requestJobSiteSync(SyncType.INCREMENTAL_SYNC, getUserSession());
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * When the menu and its refresh item exist, replaces the item's icon with an indeterminate
     * progress view; showEmpty clears it again.
     */
    private void showLoading() {
        emptyView.setText(AppResources.StringResources.jobsite_loading);

        MenuItem menuItem = null;
        if (optionsMenu != null) {
            menuItem = optionsMenu.findItem(AppResources.ViewIds.menu_refresh);
        }
        if (menuItem != null) {
            menuItem.setActionView(AppResources.Layout.actionbar_indeterminate_progress);
        }
    }

    private void showEmpty() {
        emptyView.setText(AppResources.StringResources.jobsite_no_jobsites);

        MenuItem menuItem = null;
        if (optionsMenu != null) {
            menuItem = optionsMenu.findItem(AppResources.ViewIds.menu_refresh);
        }
        if (menuItem != null) {
            menuItem.setActionView(null);
        }
    }

    private void updateLoadingState() {
        if (syncRequester.hasPendingJobSiteSync(getUserSession())) {
            showLoading();
        } else {
            showEmpty();
        }
    }

    private void openAddJobSite() {
        Intent i = new Intent(getActivity(), AddOrEditJobSiteActivity.class);
        startActivity(i);
    }

    private void deleteJobSite(long jobSiteId) {
        // Soft delete: the row stays in the table marked DELETING. The loader query then excludes
        // it unless the preference to show deleted records is on.
        jobSiteProvider.setRestState(jobSiteId, RestState.DELETING);
        syncRequester.requestJobSiteSync(SyncType.INCREMENTAL_SYNC, getUserSession());
    }

    private void openNewWorkOrder(JobSite jobSite) {
        Intent i = new Intent(getActivity(), AddOrEditWorkOrderActivity.class);
        // localId is the value sent as the job site id here and in the edit and delete paths.
        i.putExtra("jobSiteId", jobSite.getLocalId());
        getActivity().startActivity(i);
    }

    private void openEditJobSite(JobSite jobSite) {
        Intent i = new Intent(getActivity(), AddOrEditJobSiteActivity.class);
        i.putExtra(AddOrEditJobSiteFragment.ARG_JOBSITE_ID, jobSite.getLocalId());
        getActivity().startActivity(i);
    }

    // Loader callback methods

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        String where;
        String[] selectionArgs;
        // The preference is read only when the loader is created, so a later change affects the
        // list only once the loader is created again.
        if (preferences.showDeletedRecords()) {
            where = null;
            selectionArgs = null;
        } else {
            where = "rest_state != ?";
            selectionArgs = new String[]{
                    RestState.DELETING.name()
            };
        }

        switch(id) {
            case JOB_SITE_LOADER:
                // A null projection selects all columns for fromCursor in bindView.
                return new CursorLoader(getActivity(), VtContract.Jobsite.CONTENT_URI, null, where, selectionArgs, "full_address ASC");
            default:
                return null;
        }
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        onJobSitesLoaded(loader, data);
    }

    public void onJobSitesLoaded(Loader<Cursor> loader, Cursor data) {
        // changeCursor closes the previous cursor. onLoaderReset passes null so the adapter lets
        // go of the loader's cursor before the loader closes it.
        adapter.changeCursor(data);
    }

    @Override
    public void onLoaderReset(Loader loader) {
        adapter.changeCursor(null);
    }

    /**
     * Called from each row's delete button. Shows a confirm dialog with the address filled into
     * the message format and targets this fragment for the result.
     */
    public void confirmDelete(JobSite jobSite) {
        Bundle b = new Bundle();
        // The id is put in the dialog's bundle under the same key that onActivityResult reads
        // back.
        b.putLong(AddOrEditJobSiteFragment.ARG_JOBSITE_ID, jobSite.getLocalId());

        DialogFragment fragment = ConfirmDialog.newInstance(
                getString(AppResources.StringResources.delete_jobsite),
                String.format(getString(AppResources.StringResources.delete_jobsite_message), jobSite.getFullAddress()),
                getString(android.R.string.ok),
                getString(android.R.string.cancel),
                b);
        // Request code 1 marks the delete confirmation; onActivityResult acts only on that code
        // together with RESULT_OK.
        fragment.setTargetFragment(this, 1);
        fragment.show(getFragmentManager(), null);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            // Falls back to id 0 when the extra is missing.
            deleteJobSite(data.getLongExtra(AddOrEditJobSiteFragment.ARG_JOBSITE_ID, 0));
        }
    }

    private class JobSiteAdapter extends CursorAdapter {

        /**
         * Alternating row backgrounds: position % 2 picks index 0 for even rows and 1 for odd
         * rows, so row 3 gets the odd drawable.
         */
        private int[] rowColors = {
                AppResources.DrawableIds.list_view_even_row,
                AppResources.DrawableIds.list_view_odd_row
        };

        private LayoutInflater inflater;

        JobSiteAdapter(Context context, Cursor c) {
            super(context, c, 0);
            inflater = LayoutInflater.from(context);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            return inflater.inflate(AppResources.Layout.jobsite_list_row, parent, false);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            ViewHolder vh = (ViewHolder) view.getTag();

            if (vh == null) vh = new ViewHolder(view);

            final int rowType = cursor.getPosition() % 2;
            view.setBackgroundResource(rowColors[rowType]);

            // Each bind builds a JobSite from the current cursor row, and the click lambdas
            // capture that object, so taps act on the row's values as of its last bind.
            final JobSite jobSite = jobSiteProvider.fromCursor(cursor);
            vh.fullAddressView.setText(jobSite.getFullAddress());
            vh.nameView.setText(jobSite.getName());

            // All three row actions follow canAddJobSite as it stood when this row was bound.
            vh.createWorkOrderButton.setVisibility(canAddJobSite ? View.VISIBLE : View.GONE);
            vh.deleteButton.setVisibility(canAddJobSite ? View.VISIBLE : View.GONE);
            vh.editButton.setVisibility(canAddJobSite ? View.VISIBLE : View.GONE);

            vh.createWorkOrderButton.setOnClickListener(v -> openNewWorkOrder(jobSite));
            vh.deleteButton.setOnClickListener(v -> confirmDelete(jobSite));
            vh.editButton.setOnClickListener(v -> openEditJobSite(jobSite));
        }

        private class ViewHolder {
            TextView fullAddressView;
            TextView nameView;
            ImageButton createWorkOrderButton;
            ImageButton deleteButton;
            ImageButton editButton;

            public ViewHolder(View root) {
                fullAddressView = (TextView) root.findViewById(AppResources.ViewIds.jobsiteFullAddress);
                nameView = (TextView) root.findViewById(AppResources.ViewIds.jobsiteName);
                createWorkOrderButton = (ImageButton) root.findViewById(AppResources.ViewIds.jobsiteCreateWorkOrderBtn);
                deleteButton = (ImageButton) root.findViewById(AppResources.ViewIds.jobsiteDeleteBtn);
                editButton = (ImageButton) root.findViewById(AppResources.ViewIds.jobsiteEditJobSiteBtn);
            }
        }
    }
}
