/*
 * Shows work orders in a list backed by a CursorLoader over the work order content provider,
 * filtered by owner, closed state and day. onCreateLoader builds the SQL selection from user
 * preferences and the current displayMode and chosenDate. Menu choices, the date picker dialog,
 * preference changes and job site content changes restart that loader, and onLoadFinished swaps
 * the new cursor into WorkOrderAdapter. Between onResume and onPause, sync broadcasts switch the
 * empty-list text and the refresh action view between a loading state and an idle state. Each row
 * offers check-in, edit, navigate and delete; delete only marks the row DELETING and requests a
 * sync, and the loader's selection hides such rows.
 */
package com.solnonia.hvat.workorder;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.LoaderManager;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.Loader;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.Toast;

import com.solnonia.drivertraq.dialogs.BaseDialogFragment;
import com.solnonia.model.OnUserPreferenceChangeListener;
import com.solnonia.model.impl.RestState;
import com.solnonia.vtlib.AppResources;
import com.solnonia.vtlib.model.impl.JobSite;
import com.solnonia.vtlib.model.impl.WorkOrder;
import com.solnonia.vtlib.provider.VtContract;
import com.solnonia.vtlib.provider.adapters.JobSiteDao;
import com.solnonia.vtlib.provider.adapters.WorkOrderDbAdapter;
import com.solnonia.vtlib.sync.model.SyncObjectType;
import com.solnonia.vtlib.sync.model.SyncType;
import com.solnonia.vtlib.sync.syncadapter.SyncManager;
import com.solnonia.vtlib.util.BaseListFragment;
import com.solnonia.vtlib.util.DateRequestFormatter;
import com.solnonia.vtlib.util.UserPermissionChecker;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;

/**
 * List fragment that is also its own loader callback, so each restartLoader call here passes the
 * fragment itself and the results come back through onLoadFinished.
 */
public class WorkOrderListFragment extends BaseListFragment implements LoaderManager.LoaderCallbacks {

    /**
     * Key for displayMode's enum name, used both in the saved-instance Bundle and in the
     * preferences written by saveState.
     */
    private static final String VIEW_DATE = "com.solnonia.hvat.workorder.VIEW_DATE";
    private static final int WORKORDER_LIST_LOADER = 1;
    private SyncManager syncAdapter;
    private ContentResolver contentResolver;
    private WorkOrderAdapter adapter;
    private DisplayMode displayMode = DisplayMode.ALL_DAYS;
    /**
     * Joda's LocalDate(0) is the epoch day in the default zone; showDatePicker treats any
     * chosenDate not after it as "no date chosen yet".
     */
    private LocalDate chosenDate = new LocalDate(0);
    /**
     * chosenDate is stored as its ISO text from toString and parsed back with the
     * LocalDate(String) constructor in onCreate.
     */
    private final static String CHOSEN_DATE = "com.solnonia.hvat.workorder.CHOSEN_DATE";
    /**
     * Name of the private SharedPreferences file that saveState writes on every pause.
     */
    private final static String workorderPrefs = "com.solnonia.hvat.workorder.WORKORDER_PREFS";
    private TextView emptyView;
    /**
     * Set in onCreateOptionsMenu and null until then, which is why showLoading and
     * showNoWorkOrders check it before looking up the refresh item.
     */
    private Menu optionsMenu;
    private UserPermissionChecker permissions;
    /**
     * Cached admin check; it drives the add button, the display-all menu item and each row's edit
     * and delete buttons, and dataObserver recomputes it when the user table changes.
     */
    private boolean canAddWorkOrder;
    private WorkOrderDbAdapter workOrderDao;
    private JobSiteDao jobSiteDao;
    private Button addButton;
    private TextView selectedDateView;
    private DatePicker datePicker;
    private Dialog dateDialog;

    /**
     * Arguments are an empty Bundle; all filter state comes from saved state or the defaults.
     */
    public static WorkOrderListFragment newInstance() {
        Bundle args = new Bundle();
        WorkOrderListFragment f = new WorkOrderListFragment();
        f.setArguments(args);
        return f;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // name() here pairs with DisplayMode.valueOf in onCreate, so renaming an enum constant
        // breaks restoring older saved states.
        outState.putString(VIEW_DATE, displayMode.name());
        outState.putString(CHOSEN_DATE, chosenDate.toString());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Filters are restored only when recreated from saved state; otherwise ALL_DAYS and the
        // epoch date stay as defaults.
        if (savedInstanceState != null) {
            displayMode = DisplayMode.valueOf(savedInstanceState.getString(VIEW_DATE));
            chosenDate = new LocalDate(savedInstanceState.getString(CHOSEN_DATE));
        }
        setHasOptionsMenu(true);
        // Dependencies are fetched here because onCreateView, which runs later, already needs
        // syncAdapter and permissions.
        permissions = getApplicationComponent().getUserPermissionChecker();
        workOrderDao = getApplicationComponent().getWorkOrderDbAdapter();
        jobSiteDao = getApplicationComponent().getJobSiteDao();
        syncAdapter = getApplicationComponent().getSyncManager();
    }

    @Override
    public View onCreateView(
        LayoutInflater inflater,
        ViewGroup container,
        Bundle savedInstanceState
    ) {
        // Keep this fragment across configuration changes
        setRetainInstance(true);

        View v = inflater.inflate(AppResources.Layout.workorder_list, container, false);

        emptyView = (TextView) v.findViewById(android.R.id.empty);
        selectedDateView = (TextView) v.findViewById(AppResources.ViewIds.tvSelectedDate);

        // The adapter starts with no cursor; rows appear once onLoadFinished hands over the
        // loader's cursor.
        adapter = new WorkOrderAdapter(getActivity(), null);
        setListAdapter(adapter);
        // Each view creation asks for a full user sync and an incremental work order sync; their
        // progress comes back as the broadcasts handled by syncReceiver.
        syncAdapter.requestUserSync(SyncType.FULL_SYNC, getUserSession());
        syncAdapter.requestWorkOrderSync(SyncType.INCREMENTAL_SYNC, getUserSession());

        // An existing loader that was reset is restarted to run a fresh query; otherwise
        // initLoader either creates it or reattaches to its current cursor.
        Loader<Cursor> loader = getLoaderManager().getLoader(WORKORDER_LIST_LOADER);

        // Create the Loader if it needs it, or attach to the existing one
        // if it does not need it
        if (loader != null && loader.isReset()) {
            getLoaderManager().restartLoader(WORKORDER_LIST_LOADER, null, this);
        } else {
            getLoaderManager().initLoader(WORKORDER_LIST_LOADER, null, this);
        }

        addButton = (Button) v.findViewById(AppResources.ViewIds.workorderAddNewBtn);
        addButton.setOnClickListener(_view -> {
            openAddWorkOrder();
        });

        contentResolver = getAppContext().getContentResolver();

        // The same check is repeated in dataObserver, so the button follows permission changes
        // while the fragment is resumed.
        canAddWorkOrder = permissions.isAccountOrUserAdmin(getUserServerId());
        addButton.setVisibility(canAddWorkOrder ? View.VISIBLE : View.GONE);
        setHasOptionsMenu(true);

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();

        // An incremental work order sync is requested on every resume, on top of those requested
        // when the view is created.
        syncAdapter.requestWorkOrderSync(SyncType.INCREMENTAL_SYNC, getUserSession());

        // With notifyForDescendants false, only changes reported on exactly these two URIs arrive,
        // and onChange tells them apart by URI.
        contentResolver.registerContentObserver(VtContract.Jobsite.CONTENT_URI, false, dataObserver);
        contentResolver.registerContentObserver(VtContract.User2.CONTENT_URI, false, dataObserver);

        getUserPreferences().addUserPrefChangeListener(preferenceListener);

        // Sync may have started or finished while paused, so the loading state is set from the
        // pending-sync flag before broadcasts are received again.
        refreshLoadingState();

        // All four sync lifecycle actions are received; syncReceiver then filters them again by
        // sync object type.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.solnonia.vtlib.EXTRA_SYNC_REQUEST_STARTING");
        intentFilter.addAction("com.solnonia.vtlib.EXTRA_SYNC_REQUEST_COMPLETED");
        intentFilter.addAction("com.solnonia.vtlib.EXTRA_SYNC_REQUEST_CANCELLED");
        intentFilter.addAction("com.solnonia.vtlib.EXTRA_SYNC_REQUEST_TIMEOUT");

        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(syncReceiver, intentFilter);
    }

    @Override
    public void onPause() {
        super.onPause();
        // One unregister call removes the single observer object from both URIs registered in
        // onResume, keeping callbacks away from a paused fragment.
        contentResolver.unregisterContentObserver(dataObserver);
        getUserPreferences().removeUserPrefChangeListener(preferenceListener);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(syncReceiver);
        saveState();
    }

    private void saveState() {
        // commit writes synchronously, so the filter is on disk before onPause returns.
        SharedPreferences.Editor editor = getAppContext()
            .getSharedPreferences(workorderPrefs, Context.MODE_PRIVATE).edit();
        editor.putString(VIEW_DATE, displayMode.name());
        editor.putString(CHOSEN_DATE, chosenDate.toString());
        editor.commit();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        optionsMenu = menu;
        MenuItem itemToCheck = null;
        // Checks the menu item for the current displayMode so the date options match a restored
        // filter; TODAY falls through to the last branch.
        if (displayMode == DisplayMode.ALL_DAYS) {
            itemToCheck = menu.findItem(AppResources.ViewIds.menu_workorders_display_all_days);
        } else if (displayMode == DisplayMode.CHOOSE_DATE) {
            itemToCheck = menu.findItem(AppResources.ViewIds.menu_workorders_display_date);
        } else {
            itemToCheck = menu.findItem(AppResources.ViewIds.menu_workorders_display_today);
        }
        itemToCheck.setChecked(true);
        // Called directly so the owner and closed toggles reflect the stored preferences as soon
        // as the menu is first built.
        onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == AppResources.ViewIds.menu_refresh) {
            // The spinner is shown at once; syncReceiver restores the normal icon when a matching
            // sync ends.
            showLoading();
            syncAdapter.requestUserSync(SyncType.FULL_SYNC, getUserSession());
            syncAdapter.requestWorkOrderSync(SyncType.INCREMENTAL_SYNC, getUserSession());
            return true;
        } else if (item.getItemId() == AppResources.ViewIds.menu_workorders_display_all) {
            // Only the preference is flipped here; the check mark and the loader restart are left
            // to preferenceListener, which reacts to the changed key.
            getUserPreferences().setWorkOrderDisplayAllUsers(!item.isChecked());
            return true;
        } else if (item.getItemId() == AppResources.ViewIds.menu_workorders_display_closed) {
            getUserPreferences().setWorkOrderDisplayClosed(!item.isChecked());
            return true;

        } else if (item.getItemId() == AppResources.ViewIds.menu_workorders_display_today) {
            // Date modes update the check and restart the loader themselves, because
            // onCreateLoader reads displayMode when building its selection.
            item.setChecked(true);
            displayMode = DisplayMode.TODAY;
            getLoaderManager().restartLoader(WORKORDER_LIST_LOADER, null, WorkOrderListFragment.this);
            return true;
        } else if (item.getItemId() == AppResources.ViewIds.menu_workorders_display_date) {
            // CHOOSE_DATE is applied only when the dialog's show button is pressed, so cancelling
            // keeps the current mode and check mark.
            showDatePicker();
            return true;
        } else if (item.getItemId() == AppResources.ViewIds.menu_workorders_display_all_days) {
            item.setChecked(true);
            displayMode = DisplayMode.ALL_DAYS;
            getLoaderManager().restartLoader(WORKORDER_LIST_LOADER, null, WorkOrderListFragment.this);
            return true;

        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        menu.findItem(AppResources.ViewIds.menu_workorders).setVisible(true);
        // The show-all-users toggle is offered only to admins, who are also the only users able to
        // add work orders.
        menu.findItem(AppResources.ViewIds.menu_workorders_display_all)
            .setChecked(getUserPreferences().getWorkOrderDisplayAllUsers())
            .setVisible(canAddWorkOrder);
        menu.findItem(AppResources.ViewIds.menu_workorders_display_closed)
            .setChecked(getUserPreferences().getWorkOrderDisplayClosed());
    }

    private void showLoading() {
        // Empty-view text is visible only while the list has no rows, so during a sync an empty
        // list reads as loading.
        emptyView.setText(AppResources.StringResources.workorder_loading);

        MenuItem refreshMenuItem = null;
        if (optionsMenu != null) {
            refreshMenuItem = optionsMenu.findItem(AppResources.ViewIds.menu_refresh);
        }

        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(AppResources.Layout.actionbar_indeterminate_progress);
        }
    }

    private void showNoWorkOrders() {
        emptyView.setText(AppResources.StringResources.workorder_no_workorders);
        MenuItem refreshMenuItem = null;

        if (optionsMenu != null) {
            refreshMenuItem = optionsMenu.findItem(AppResources.ViewIds.menu_refresh);
        }

        if (refreshMenuItem != null) {
            // A null action view puts back the refresh item's normal icon in place of the progress
            // layout.
            refreshMenuItem.setActionView(null);
        }
    }

    private void refreshLoadingState() {
        // Used on resume to match the indicator to any sync still pending for this session.
        if (syncAdapter.hasPendingWorkOrderSync(getUserSession())) {
            showLoading();
        } else {
            showNoWorkOrders();
        }
    }

    private void openAddWorkOrder() {
        Intent intent = new Intent(getActivity(), AddOrEditWorkOrderActivity.class);
        getActivity().startActivity(intent);
    }

    private void openCheckIn(WorkOrder workOrder) {
        Intent i = new Intent(getActivity(), CheckInActivity.class);
        // Both activities receive the row's local database id under the "workOrderId" extra, not
        // its server id.
        i.putExtra("workOrderId", workOrder.getLocalId());
        getActivity().startActivity(i);
    }

    private void openEditWorkOrder(WorkOrder workOrder) {
        Intent intent = new Intent(getActivity(), AddOrEditWorkOrderActivity.class);
        intent.putExtra("workOrderId", workOrder.getLocalId());
        getActivity().startActivity(intent);
    }

    /**
     * The Handler binds to the looper of the thread creating the fragment, so onChange is
     * delivered there.
     */
    private ContentObserver dataObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            // The older callback forwards with a null URI into the two-argument version.
            onChange(selfChange, null);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            // A job site change restarts the loader because rows show job site details fetched at
            // bind time; any other URI only re-evaluates the admin permission.
            if (uri.equals(VtContract.Jobsite.CONTENT_URI)) {
                getLoaderManager().restartLoader(WORKORDER_LIST_LOADER, null, WorkOrderListFragment.this);
            } else {
                canAddWorkOrder = permissions.isAccountOrUserAdmin(getUserServerId());
                addButton.setVisibility(canAddWorkOrder ? View.VISIBLE : View.GONE);
            }
        }
    };

    /**
     * Builds one selection joined with " and ", adding a placeholder value for each "?" in order.
     * Example: display-all off, closed hidden, TODAY gives "user_id=? and complete_time=0  and
     * requested_start_time>=? and requested_start_time<? and rest_state!=?" with args [user id,
     * start millis, end millis, "DELETING"].
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        CursorLoader cursorLoader = null;

        List<String> whereClauseCriteria = new ArrayList<>();
        String whereClause = "";

        // Unless all users are shown, only rows assigned to the signed-in server user id match.
        if (!getUserPreferences().getWorkOrderDisplayAllUsers()) {
            whereClause += "user_id=?";
            whereClauseCriteria.add(String.valueOf(getUserServerId()));
        }

        if (!getUserPreferences().getWorkOrderDisplayClosed()) {
            if (!TextUtils.isEmpty(whereClause)) whereClause += " and ";
            // Open orders are those with complete_time 0; no argument is added, so placeholders
            // and args stay aligned.
            whereClause += "complete_time=0 ";
        }

        if (displayMode != DisplayMode.ALL_DAYS) {
            // The day window starts at the daily period's start from getHosAlgorithm for the
            // chosen date or today, which need not be local midnight.
            DateTime startOfDay = (displayMode == DisplayMode.CHOOSE_DATE)
                ? getHosAlgorithm().getDailyForDate(chosenDate).getStartDateTime()
                : getHosAlgorithm().getDailyForDate(LocalDate.now()).getStartDateTime();
            // The window is half-open, from start inclusive to one day later exclusive; Joda's
            // plusDays keeps the local time across daylight saving changes, so it may span 23 or
            // 25 hours.
            DateTime endOfDay = startOfDay.plusDays(1);

            if (!TextUtils.isEmpty(whereClause)) whereClause += " and ";
            whereClause += "requested_start_time>=? and requested_start_time<?";
            whereClauseCriteria.add(String.valueOf(startOfDay.getMillis()));
            whereClauseCriteria.add(String.valueOf(endOfDay.getMillis()));
        }

        // The rest_state clause is appended in every case, so the selection is never empty and at
        // least one argument is passed.
        if (!TextUtils.isEmpty(whereClause)) whereClause += " and ";
        whereClause += "rest_state!=?";
        whereClauseCriteria.add(RestState.DELETING.name());

        String[] selectionArgs = whereClauseCriteria.toArray(new String[whereClauseCriteria.size()]);

        // Only WORKORDER_LIST_LOADER is handled; any other id makes this return null.
        switch (id) {
            case WORKORDER_LIST_LOADER:
                // A null projection returns every column; rows are ordered by newest requested
                // start time first.
                cursorLoader = new CursorLoader(getActivity(), VtContract.Workorder.CONTENT_URI, null, whereClause, selectionArgs,
                    "requested_start_time DESC");
                break;
        }

        return cursorLoader;
    }

    public void updateCursor(Loader<Cursor> loader, Cursor c) {
        // CursorAdapter.changeCursor closes the previous cursor after swapping in the new one.
        adapter.changeCursor(c);
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        updateCursor(loader, (Cursor) data);
    }

    @Override
    public void onLoaderReset(Loader loader) {
        // Drops the adapter's cursor when the loader resets, since the loader is about to close
        // it.
        adapter.changeCursor(null);
    }

    /**
     * Ignores callbacks while detached, because getString and getLoaderManager need an attached
     * fragment. Only the closed and all-users keys restart the loader and sync their menu check
     * marks; any other key returns before the menu is touched.
     */
    private OnUserPreferenceChangeListener preferenceListener = (preferenceKey) -> {

        if (isAdded()) {
            MenuItem itemToToggle = null;
            boolean checked;

            if (preferenceKey.equals(getString(AppResources.StringResources.preference_workorder_display_closed_key))) {
                // Inside this lambda, this is the fragment, which is the callback restartLoader
                // expects.
                getLoaderManager().restartLoader(WORKORDER_LIST_LOADER, null, this);
                checked = getUserPreferences().getWorkOrderDisplayClosed();
                itemToToggle = optionsMenu.findItem(AppResources.ViewIds.menu_workorders_display_closed);
            } else if (preferenceKey.equals(getString(AppResources.StringResources.preference_workorder_display_all_users_key))) {
                getLoaderManager().restartLoader(WORKORDER_LIST_LOADER, null, this);
                checked = getUserPreferences().getWorkOrderDisplayAllUsers();
                itemToToggle = optionsMenu.findItem(AppResources.ViewIds.menu_workorders_display_all);
            } else {
                return;
            }
            itemToToggle.setChecked(checked);
        }
    };

    private BroadcastReceiver syncReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            boolean syncCompleted = false;

            String syncObjectType = intent.getStringExtra("com.solnonia.vtlib.EXTRA_SYNC_OBJECT_TYPE");
            // Broadcasts for any sync object type other than work order, user or all are ignored
            // entirely.
            if (!SyncObjectType.WORK_ORDER.getKey().equalsIgnoreCase(syncObjectType) &&
                !SyncObjectType.USER.getKey().equalsIgnoreCase(syncObjectType) &&
                !SyncObjectType.ALL.getKey().equalsIgnoreCase(syncObjectType)
                )
                return;

            // A completed USER sync does not end the loading state; only a completed work order or
            // ALL sync does. Cancel and timeout end it for all three types.
            boolean userTypeSyncObject = SyncObjectType.USER.getKey().equalsIgnoreCase(syncObjectType);
            if (!userTypeSyncObject && intent.getAction().equals("com.solnonia.vtlib.EXTRA_SYNC_REQUEST_COMPLETED")) {
                syncCompleted = true;
            }

            // STARTING returns early, so the date label is refreshed only for the other three
            // actions.
            if (intent.getAction().equals("com.solnonia.vtlib.EXTRA_SYNC_REQUEST_STARTING")) {
                showLoading();
                return;
            } else if (intent.getAction().equals("com.solnonia.vtlib.EXTRA_SYNC_REQUEST_CANCELLED") ||
                intent.getAction().equals("com.solnonia.vtlib.EXTRA_SYNC_REQUEST_TIMEOUT") ||
                syncCompleted) {
                showNoWorkOrders();
            }

            // Refresh the selected date label
            DateRequestFormatter.setDateText(selectedDateView, getUserPreferences(), DateTime.now());
        }
    };

    private class WorkOrderAdapter extends CursorAdapter {

        /**
         * Alternating backgrounds by row parity, used only for statuses without a dedicated
         * colour.
         */
        private int[] rowColors = new int[]{
            AppResources.DrawableIds.list_view_even_row, AppResources.DrawableIds.list_view_odd_row
        };
        private LayoutInflater inflater;

        public WorkOrderAdapter(Context context, Cursor c) {
            super(context, c, 0);
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public View newView(final Context context, final Cursor cursor, ViewGroup parent) {
            return inflater.inflate(AppResources.Layout.workorder_list_row, parent, false);
        }

        @Override
        public void bindView(View view, final Context context, Cursor cursor) {
            // newView does not create the holder, so it is built on the first bind and kept on the
            // recycled view's tag.
            ViewHolder holder = (ViewHolder) view.getTag();

            if (holder == null) {
                holder = new ViewHolder(view);
                view.setTag(holder);
            }

            // Reads the work order from the row at the cursor's current position.
            WorkOrder workOrder = workOrderDao.fromCursor(cursor);

            boolean unassigned = (workOrder.getUserServerId() == null);
            // currentUser is false for unassigned orders; otherwise it compares the row's assignee
            // with the user id in preferences.
            boolean currentUser = !unassigned && (workOrder.getUserServerId() == getUserPreferences().getUserServerId());

            holder.descriptionView.setText(workOrder.getDescription());
            // Each bind does a separate job site lookup by the work order's job site id.
            JobSite site = (JobSite) jobSiteDao.findById(workOrder.getJobSiteId());
            
            // A present part is followed by ", " and a missing part becomes a single space; for
            // example city "Austin", no state, postal "78701" yields "Austin,  78701".
            String city = (site.getCity() != null && site.getCity().trim().length() > 0) ? (site.getCity() + ", ") : " ";
            String state = (site.getState() != null && site.getState().trim().length() > 0) ? (site.getState() + ", ") : " ";
            String poBox = (site.getPostalCode() != null && site.getPostalCode().trim().length() > 0) ? site.getPostalCode() : "";
            
            holder.cityStateView.setText(city + state + poBox);
            
            // Street is preferred and the full address used as fallback; with both null, this bind
            // leaves the text as it was.
            if (site.getStreet() != null) {
	            holder.streetView.setText(site.getStreet());
            } else if (site.getFullAddress() != null) {
	            holder.streetView.setText(site.getFullAddress());
            }

            if (site.getName() != null) {
	            holder.jobSiteNameView.setText(site.getName());
            }

            if (site.getNote() != null) {
                holder.jobSiteNoteView.setText(site.getNote());
            }

            int rowColor;
            // NEW is green, IN_PROGRESS red and CLOSED blue; other statuses alternate by position,
            // e.g. position 3 gives 3 % 2 = 1, the odd row drawable.
            switch (workOrder.getStatus()) {
                case NEW:
                    rowColor = AppResources.DrawableIds.list_view_green;
                    break;
                case IN_PROGRESS:
                    rowColor = AppResources.DrawableIds.list_view_red;
                    break;
                case CLOSED:
                    rowColor = AppResources.DrawableIds.list_view_blue;
                    break;
                default:
                    rowColor = rowColors[cursor.getPosition() % 2];
            }
            view.setBackgroundResource(rowColor);

            // Listeners are reassigned on each bind so they capture this row's work order and job
            // site, not those of a recycled view's earlier row.
            holder.deleteButton.setOnClickListener(v -> {
                DeleteWorkOrderDialog dialog = DeleteWorkOrderDialog.newInstance(workOrder);
                dialog.show(getFragmentManager(), "ConfirmWorkOrderDelete");
            });

            holder.checkInButton.setOnClickListener(v -> {
                markDirty(workOrder);
                openCheckIn(workOrder);
            });

            holder.editButton.setOnClickListener(view1 -> {
                markDirty(workOrder);
                openEditWorkOrder(workOrder);
            });

            holder.navigateButton.setOnClickListener(v -> {
                markDirty(workOrder);
                // Tries a navigation intent with the site's full address first, then a maps web
                // URL, and shows a toast when no activity can handle either.
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:q=" + site.getFullAddress()));

                if (i.resolveActivity(getActivity().getPackageManager()) == null) {
                    // The fallback web URL is built from the job site's stored coordinates.
                    String uri = String.format("http://maps.google.com/maps?daddr=%s,%s", site.getLongitude(), site.getLatitude());
                    i = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));

                    if (i.resolveActivity(getActivity().getPackageManager()) == null) {
                        Toast.makeText(getActivity(), "No navigation applications found.", Toast.LENGTH_SHORT).show();
                        return;
                    }
                }

                getActivity().startActivity(i);
            });

            // Delete and edit buttons are shown only to admins; edit is further disabled for
            // closed orders.
            holder.deleteButton.setVisibility(canAddWorkOrder ? View.VISIBLE : View.GONE);
            holder.editButton.setVisibility(canAddWorkOrder ? View.VISIBLE : View.GONE);
            // Check-in is enabled only for open orders assigned to the signed-in user.
            holder.checkInButton.setEnabled(!workOrder.isClosed() && !unassigned && currentUser);
            holder.editButton.setEnabled(!workOrder.isClosed());
        }

        /**
         * Acts only on NEW orders assigned to the signed-in user. The update is posted to a
         * Handler so it runs after the click returns; it reloads the row by local id, stamps the
         * view time and sets the rest state to DIRTY before saving.
         */
        private void markDirty(WorkOrder workOrder) {
            boolean unassigned = (workOrder.getUserServerId() == null);

            if (!unassigned && workOrder.isNew()) {
                if (workOrder.getUserServerId() == getUserServerId() && workOrder.isNew()) {
                    new Handler().post(() -> {
                        WorkOrder w = (WorkOrder) workOrderDao.findById(workOrder.getLocalId());
                        w.setViewTimestamp(DateTime.now());
                        w.setRestState(RestState.DIRTY);
                        workOrderDao.update2(w);
                    });
                }
            }
        }

        private class ViewHolder {

            TextView streetView;
            TextView cityStateView;
            TextView descriptionView;
            TextView jobSiteNameView;
            TextView jobSiteNoteView;
            View checkInButton;
            View editButton;
            View deleteButton;
            View navigateButton;

            public ViewHolder(View view) {
                this.streetView = (TextView) view.findViewById(AppResources.ViewIds.workorderStreetAddress);
                this.cityStateView = (TextView) view.findViewById(AppResources.ViewIds.workorderCityState);
                this.descriptionView = (TextView) view.findViewById(AppResources.ViewIds.workOrderDescTv);
                this.jobSiteNameView = (TextView) view.findViewById(AppResources.ViewIds.workOrderJobSiteName);
                this.jobSiteNoteView = (TextView) view.findViewById(AppResources.ViewIds.workOrderJobSiteNote);
                this.checkInButton = view.findViewById(AppResources.ViewIds.workorderActionCheckInBtn);
                this.editButton = view.findViewById(AppResources.ViewIds.workorderActionEditBtn);
                this.deleteButton = view.findViewById(AppResources.ViewIds.workorderActionDeleteBtn);
                this.navigateButton = view.findViewById(AppResources.ViewIds.workorderActionNavigateBtn);
            }
        }
    }

    /**
     * Static nested dialog so the FragmentManager can recreate it; the work order travels
     * serialized in its arguments.
     */
    public static class DeleteWorkOrderDialog extends BaseDialogFragment {

        private SyncManager syncAdapter;

        public static DeleteWorkOrderDialog newInstance(WorkOrder w) {
            Bundle args = new Bundle();
            args.putSerializable("workOrder", w);
            DeleteWorkOrderDialog dlg = new DeleteWorkOrderDialog();
            dlg.setArguments(args);
            return dlg;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            syncAdapter = getApplicationComponent().getSyncManager();
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog setUpDialog = new AlertDialog.Builder(getActivity())
                .setTitle("Work Order Not Complete")
                .setMessage("Are you sure you want to delete this work order?")
                .setPositiveButton("OK", (dialog, which) -> {
                    // The work order is read from the arguments at click time, so it survives the
                    // dialog being recreated.
                    WorkOrder w = (WorkOrder) getArguments().getSerializable("workOrder");
                    deleteOrder(w);
                    dialog.dismiss();
                })
                .setNegativeButton("Cancel", (dialog, which) -> {
                    dialog.dismiss();
                })
                .create();

            return setUpDialog;
        }

        /**
         * Soft delete: the row is saved with rest state DELETING, which the list's selection
         * excludes, and a work order sync is requested afterwards.
         */
        private void deleteOrder(WorkOrder w) {
            w.setRestState(RestState.DELETING);
            getApplicationComponent().getWorkOrderDbAdapter().update2(w);
            syncAdapter.requestWorkOrderSync(SyncType.INCREMENTAL_SYNC, getUserSession());
        }
    }

    /**
     * ALL_DAYS applies no date filter; TODAY and CHOOSE_DATE limit the list to one daily window.
     */
    private enum DisplayMode {
        ALL_DAYS,
        TODAY,
        CHOOSE_DATE
    }

    /**
     * month is zero-based as in DatePicker and Calendar, so month 0 maps to January; the current
     * time of day set by Calendar is dropped when converting to LocalDate.
     */
    private void setChosenDate(int year, int month, int day) {
        Calendar cal = Calendar.getInstance();
        cal.set(year, month, day);
        displayMode = DisplayMode.CHOOSE_DATE;
        chosenDate = new LocalDate(cal.getTime());
    }

    /**
     * Stores the picked date, checks the choose-date menu item and reloads the list with that
     * day's window.
     */
    private void applyDateFilter() {
        setChosenDate(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth());
        optionsMenu.findItem(AppResources.ViewIds.menu_workorders_display_date).setChecked(true);
        getLoaderManager().restartLoader(WORKORDER_LIST_LOADER, null, this);
    }

    /**
     * A new dialog is built on each call, replacing the dateDialog and datePicker references that
     * applyDateFilter reads.
     */
    private void showDatePicker() {
        dateDialog = new Dialog(getActivity());
        dateDialog.setContentView(AppResources.Layout.date_picker);
        datePicker = (DatePicker) dateDialog.findViewById(AppResources.ViewIds.datePicker2);

        if (chosenDate.isAfter(new LocalDate(0))) {
            // Only a date after the epoch default is preset; Joda months are 1-based and
            // DatePicker months 0-based, hence the minus one.
            datePicker.updateDate(chosenDate.getYear(), chosenDate.getMonthOfYear() - 1, chosenDate.getDayOfMonth());
        }

        Button showDateBtn = (Button) dateDialog.findViewById(AppResources.ViewIds.displayDateBtn);
        Button cancelDateBtn = (Button) dateDialog.findViewById(AppResources.ViewIds.cancelDateBtn);

        // The filter is applied before dismissing, while datePicker still refers to this dialog's
        // picker.
        showDateBtn.setOnClickListener(v -> {
            applyDateFilter();
            dateDialog.dismiss();
        });

        cancelDateBtn.setOnClickListener(v -> dateDialog.dismiss());
        dateDialog.show();
    }
}
