/*
 * Shows DVIR reports from the presenter as an expandable list, with one group per report and one
 * child per point, plus a spinner that narrows the list to one equipment name. Loads are requested
 * through presenter.onSessionDate from four places: options menu creation, the history refresh
 * item, a change on the DriverDaily2 content URI, and a connectivity broadcast that reports a
 * connection. The presenter answers through the DvirListCallbacks methods, which switch the
 * progress indicators and hand over the reports. The fragment is retained, so items and
 * selectedEquipment outlive view recreation, and onCreateView rebuilds the adapter and spinner
 * from them.
 */
package com.solnonia.drivertraq.dvir;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.solnonia.vtlib.R;
import com.solnonia.vtlib.form.model.DvirStatus;
import com.solnonia.vtlib.injection.AppComponent;
import com.solnonia.vtlib.model.impl.DvirPoint;
import com.solnonia.vtlib.provider.VtContract;
import com.solnonia.vtlib.util.BaseFragment;

import java8.util.function.Function;
import java8.util.function.Predicate;
import java8.util.stream.StreamSupport;
import java8.util.stream.Collectors;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;

public class DvirHistoryFragment extends BaseFragment implements DvirContracts.DvirListCallbacks {
    private ExpandableListView listView;
    /**
     * Package-private so DvirHistoryInjector can assign it. Every reload path dereferences it, so
     * it must be set before any load is triggered.
     */
    DvirContracts.SessionDateListener presenter;

    /**
     * Last loaded reports with in-progress ones removed and no equipment filter applied; the
     * spinner entries are built from this list.
     */
    private List<DvirReport> items = new ArrayList<>();
    private HistoryAdapter adapter;
    private TextView emptyView;
    /**
     * Null until onCreateOptionsMenu runs, which is why the load callbacks check it before looking
     * up the refresh item.
     */
    private Menu menu;
    private Spinner equipmentSpinner;
    /**
     * Null until the spinner reports a selection; afterwards either "All Equipment" or one
     * equipment name. It is reapplied whenever the adapter or its data is replaced.
     */
    private String selectedEquipment;

    /**
     * Callbacks are posted through a Handler bound to the looper of the thread that constructs the
     * fragment.
     */
    private ContentObserver dataObserver = new ContentObserver(new Handler()) {
        @Override public void onChange(boolean selfChange, Uri uri) {
            // Only a change on the DriverDaily2 URI reloads the history for the current time.
            if (VtContract.DriverDaily2.CONTENT_URI.equals(uri)) {
                presenter.onSessionDate(getUserSession(), DateTime.now());
            }
        }

        // The callback without a URI is forwarded as if it came for DriverDaily2, so it also
        // reloads.
        @Override public void onChange(boolean selfChange) {
            onChange(selfChange, VtContract.DriverDaily2.CONTENT_URI);
        }
    };

    private BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            // The extra is true when no connection is left. Defaulting to false means a broadcast
            // without the extra counts as connected and reloads; the presenter drops a reload
            // while one is still running.
            boolean networkLoss = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
            if (!networkLoss) {
                presenter.onSessionDate(getUserSession(), DateTime.now());
            }
        }
    };

    public static DvirHistoryFragment newInstance() {
        return new DvirHistoryFragment();
    }

    /**
     * Builds the DVIR subcomponent around this fragment and injects it, which is where presenter
     * is expected to be filled.
     */
    @Override protected void onComponentReady(AppComponent appComponent) {
        appComponent.getDvirActivityScopeSubcomponentBuilder()
                .dvirHistoryFragment(this)
                .build()
                .inject(this);
    }

    @Override public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Keeps this instance across configuration changes, so items, selectedEquipment and menu
        // survive while the views are rebuilt.
        setRetainInstance(true);
        // Needed for onCreateOptionsMenu to run, and that method starts the first load.
        setHasOptionsMenu(true);
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_dvir_history, container, false);
        emptyView = (TextView) rootView.findViewById(android.R.id.empty);

        listView = (ExpandableListView) rootView.findViewById(R.id.list);
        listView.setDividerHeight(2);
        listView.setGroupIndicator(null);
        listView.setEmptyView(emptyView);
        // The new adapter wraps the retained list and reapplies the retained choice, so a
        // recreated view shows the same filter as before.
        adapter = new HistoryAdapter(getActivity(), items);
        adapter.filterByEquipment(selectedEquipment);
        listView.setAdapter(adapter);

        // Restores scroll position and expanded groups saved by onSaveInstanceState under the same
        // key.
        if (savedInstanceState != null) {
            Parcelable listViewSavedState = savedInstanceState.getParcelable("LIST_VIEW_INSTANCE_STATE");
            listView.onRestoreInstanceState(listViewSavedState);
        }

        equipmentSpinner = (Spinner) rootView.findViewById(R.id.equipmentNameSpinner);
        setupEquipmentSpinner();

        return rootView;
    }

    @Override public void onResume() {
        super.onResume();

        // Registered here and removed in onPause, so reloads from data or connectivity changes
        // happen only while the fragment is resumed. The two calls must stay paired, because
        // unregistering a receiver that is not registered throws.
        getAppContext().getContentResolver()
                .registerContentObserver(VtContract.DriverDaily2.CONTENT_URI, false, dataObserver);

        getAppContext().registerReceiver(connectivityReceiver,
                new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override public void onPause() {
        super.onPause();
        getAppContext().getContentResolver().
                unregisterContentObserver(dataObserver);

        getAppContext().unregisterReceiver(connectivityReceiver);
    }

    @Override public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.dvir_history, menu);
        // Kept so onLoadStart and onLoadEnd can swap the refresh item's action view.
        DvirHistoryFragment.this.menu = menu;
        // The first load of the history starts here, once the menu exists to show progress.
        presenter.onSessionDate(getUserSession(), DateTime.now());
        onPrepareOptionsMenu(menu);
    }

    @Override public void onPrepareOptionsMenu(Menu menu) {
        // Hides the generic refresh item from the inflated menus and shows the history-specific
        // one, which onOptionsItemSelected handles.
        menu.findItem(R.id.menu_refresh).setVisible(false);
        menu.findItem(R.id.menu_dvir_history_refresh).setVisible(true);
        super.onPrepareOptionsMenu(menu);
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_dvir_history_refresh) {
            presenter.onSessionDate(getUserSession(), DateTime.now());
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onCreateView when the view is recreated.
        outState.putParcelable("LIST_VIEW_INSTANCE_STATE", listView.onSaveInstanceState());
    }

    /**
     * The empty view shows this text only while the list has no groups. The refresh item becomes
     * an indeterminate progress view until onLoadEnd clears it.
     */
    @Override public void onLoadStart() {
        emptyView.setText(R.string.dvir_history_retrieve_progress_message);

        MenuItem refreshItem = menu != null
                ? menu.findItem(R.id.menu_dvir_history_refresh)
                : null;

        if (refreshItem != null) {
            refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
        }
    }

    @Override public void onLoadEnd() {
        emptyView.setText(R.string.dvir_history_empty_list);
        MenuItem refreshItem = menu == null
                ? null :   menu.findItem(R.id.menu_dvir_history_refresh);
        if (refreshItem != null) {
            refreshItem.setActionView(null);
        }
    }

    @Override public void onReportsLoaded(List<DvirReport> reports) {
        // Reports that are still in progress are not shown in the history
        final List<DvirReport> reportsWithoutInProgressStatus = new ArrayList<>();
        for (DvirReport report : reports) {
            // The status is the localized label set by the presenter, so the comparison uses the
            // label from the same context. Reports with an empty status are kept.
            if (TextUtils.isEmpty(report.getStatus()) ||
                    !report.getStatus().equals(DvirStatus.IN_PROGRESS.getLabel(getAppContext()))) {
                reportsWithoutInProgressStatus.add(report);
            }
        }
        // items keeps the full list for the spinner, and updateItems points both adapter lists at
        // it; for example three reports with one in progress leave two here.
        items = reportsWithoutInProgressStatus;
        adapter.updateItems(reportsWithoutInProgressStatus);
        // The retained choice is reapplied right away and the list notified, so the adapter never
        // holds data the list has not been told about.
        adapter.filterByEquipment(selectedEquipment);
        adapter.notifyDataSetChanged();
        // Rebuilt because the set of equipment names can change with each load.
        setupEquipmentSpinner();
    }

    /**
     * A null or empty message leaves the text that onLoadEnd has just set.
     */
    @Override public void onError(String message) {
        if (!TextUtils.isEmpty(message)) {
            emptyView.setText(message);
        }
    }

    private void setupEquipmentSpinner() {
        // The spinner adapter needs the activity as its context; without one the spinner is left
        // as is and the next onCreateView rebuilds it from items.
        if (getActivity() == null) {
            return;
        }
        // Entries come from getEquipmentName, which the presenter fills with the asset name.
        final List<String> equipmentNames = StreamSupport.stream(items).map((Function<DvirReport, String>) DvirReport::getEquipmentName).distinct().collect(Collectors.toList());
        // Position 0 is the unfiltered choice, giving "All Equipment", T1, T2 for the example
        // above.
        equipmentNames.add(0, "All Equipment");

        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(getActivity(),
                R.layout.lesspadding_spinner_item, equipmentNames);
        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        equipmentSpinner.setAdapter(spinnerArrayAdapter);
        equipmentSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The listener reads the list built in this call, so positions match the entries
                // of this spinner adapter.
                selectedEquipment = equipmentNames.get(position);
                adapter.filterByEquipment(selectedEquipment);
            }

            @Override public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        // Puts the retained choice back in the new list; with the example list, a retained T2
        // gives position 2.
        int spinnerPosition = equipmentNames.indexOf(selectedEquipment);
        equipmentSpinner.setSelection(spinnerPosition, true);
    }

    /**
     * Holds two lists: allItems, the full loaded reports, and items, the groups currently shown
     * after the equipment filter. Every group and child lookup goes through items.
     */
    private class HistoryAdapter extends BaseExpandableListAdapter {
        private final LayoutInflater inflater;
        private List<DvirReport> items;
        private List<DvirReport> allItems;

        HistoryAdapter(Context context, List<DvirReport> items) {
            this.items = items;
            // Both start as the same list as the fragment's items, so nothing is filtered until
            // filterByEquipment runs.
            this.allItems = items;
            inflater = LayoutInflater.from(context);
        }

        /**
         * Resets the filter by making the shown list the full list; it does not notify, so the
         * caller reapplies the filter and notifies.
         */
        void updateItems(List<DvirReport> reports) {
            this.items = reports;
            this.allItems = reports;
        }

        void filterByEquipment(String equipmentName) {
            // Null or empty keeps whatever list is shown, which is the case before the spinner has
            // reported a choice.
            if (TextUtils.isEmpty(equipmentName)) {
                return;
            }
            // "All Equipment" shows the full list; any other name keeps only reports with an equal
            // equipment name, so filtering T1 over T1, T2, T1 shows two groups.
            this.items = "All Equipment".equals(equipmentName)
                    ? this.allItems
                    : StreamSupport.stream(this.allItems)
                        .filter((Predicate<DvirReport>) allItem -> equipmentName.equals(allItem.getEquipmentName()))
                        .collect(Collectors.toList());
            notifyDataSetChanged();
        }

        @Override public Object getGroup(int groupPosition) {
            return getItem(groupPosition);
        }

        public DvirReport getItem(int groupPosition) {
            return items.get(groupPosition);
        }

        @Override public DvirPoint getChild(int groupPosition, int childPosition) {
            // A report's points are children in their stored order; the presenter fills them with
            // defective points only.
            return (DvirPoint) items.get(groupPosition).getPoints().get(childPosition);
        }

        /**
         * Report ids come from the server record's serverId. Ids are not declared stable, so the
         * list does not rely on them across data changes.
         */
        @Override public long getGroupId(int groupPosition) {
            return items.get(groupPosition).getId();
        }

        @Override public int getGroupCount() {
            return items.size();
        }

        @Override public int getChildrenCount(int groupPosition) {
            return getItem(groupPosition).getPoints().size();
        }

        @Override public long getChildId(int groupPosition, int childPosition) {
            // Group and child ids come from server ids, and hasStableIds is false, so the list
            // does not keep expansion or selection by id.
            DvirPoint point = getChild(groupPosition, childPosition);
            // The child id is the point's serverId value.
            return point.getServerId();
        }

        @Override public boolean hasStableIds() {
            return false;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            GroupViewHolder holder;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.list_row_dvir_history, parent, false);
                holder = new GroupViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (GroupViewHolder) convertView.getTag();
            }
            DvirReport item = getItem(groupPosition);
            return bindGroupView(convertView, holder, groupPosition, isExpanded, item);
        }

        private View bindGroupView(View convertView, GroupViewHolder holder, int groupPosition, boolean isExpanded, DvirReport report) {
            // A report with points is treated as having defects; every property is set in both
            // branches because a recycled row may have shown the other kind of report.
            int childrenCount = getChildrenCount(groupPosition);

            holder.equipmentNameView.setText(report.getEquipmentName());
            holder.inspectionTypeView.setText(report.getInspectionType());
            holder.inspectorView.setText(report.getInspectorName());
            // The date is formatted as month/day/year.
            holder.dateView.setText(report.getDate().toString("MM/dd/yyyy"));

            // Reports with defects are shown in red and can be expanded, the others in green
            int colorResId;
            if (childrenCount > 0) {
                convertView.setBackgroundResource(R.drawable.list_view_red);
                colorResId = R.color.dvir_history_f4613f_day_red_night;
                // The arrow points down while the group is expanded and up while it is collapsed.
                holder.arrowView.setImageResource(isExpanded ? R.drawable.dvir_arror_red_down : R.drawable.dvir_arror_red_up);
                holder.arrowView.setVisibility(View.VISIBLE);
            } else {
                convertView.setBackgroundResource(R.drawable.list_view_green);
                colorResId = R.color.dvir_history_5dba20_day_green_night;
                holder.equipmentNameView.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, null, null);
                // INVISIBLE keeps the arrow's space, so the text lines up with that of the red
                // rows.
                holder.arrowView.setVisibility(View.INVISIBLE);
            }

            setTextColor(holder.equipmentNameView, colorResId);
            setTextColor(holder.inspectionTypeView, colorResId);
            setTextColor(holder.inspectorView, colorResId);
            setTextColor(holder.dateView, colorResId);

            return convertView;
        }

        private void setTextColor(TextView textView, int resId) {
            // Resolves the color resource through the fragment's resources, which returns day or
            // night values as the resources define them.
            textView.setTextColor(getResources().getColor(resId));
        }

        @Override public boolean isChildSelectable(int groupPosition, int childPosition) {
            // Child rows only show point details and cannot be selected.
            return false;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            ChildViewHolder holder;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.list_row_dvir_history_child, parent, false);
                holder = new ChildViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ChildViewHolder) convertView.getTag();
            }
            DvirPoint point = getChild(groupPosition, childPosition);
            return bindChildView(convertView, holder, childPosition, point);
        }

        private View bindChildView(View convertView, ChildViewHolder holder, int position, DvirPoint point) {
            // A point without a repaired status gets a null label, which leaves the status cell
            // empty.
            String repairedStatus = point.getRepairedStatus() != null
                    ? point.getRepairedStatus().getLabel(getAppContext())
                    : null;

            // Only the first child shows the column header
            holder.headerLayout.setVisibility(position == 0 ? View.VISIBLE : View.GONE);
            holder.nameView.setText(point.getName());
            holder.statusView.setText(repairedStatus);
            holder.commentView.setText(point.getRepairComment());
            convertView.setBackgroundResource(position % 2 == 0 ? R.drawable.border_bottom : R.drawable.border_bottom);

            return convertView;
        }

        private class GroupViewHolder {
            /**
             * Caches the row's subviews so binding a recycled row needs no further findViewById
             * lookups.
             */
            TextView equipmentNameView;
            TextView inspectionTypeView;
            TextView inspectorView;
            TextView dateView;
            ImageView arrowView;

            public GroupViewHolder(View itemView) {
                equipmentNameView = (TextView) itemView.findViewById(R.id.equipmentNameTv);
                inspectionTypeView = (TextView) itemView.findViewById(R.id.inspectionTypeTv);
                inspectorView = (TextView) itemView.findViewById(R.id.inspectorTv);
                dateView = (TextView) itemView.findViewById(R.id.dateInspectedTv);
                arrowView = (ImageView) itemView.findViewById(R.id.child_arrow);
            }
        }

        private class ChildViewHolder {
            /**
             * Column header row of the child layout; bindChildView shows it only above the first
             * child of a group.
             */
            LinearLayout headerLayout;
            TextView nameView;
            TextView statusView;
            TextView commentView;

            ChildViewHolder(View itemView) {
                headerLayout = (LinearLayout) itemView.findViewById(R.id.childHeaderLL);
                nameView = (TextView) itemView.findViewById(R.id.dvirPointNameTv);
                statusView = (TextView) itemView.findViewById(R.id.repairStatusTv);
                commentView = (TextView) itemView.findViewById(R.id.repairCommentTv);
            }
        }
    }
}
