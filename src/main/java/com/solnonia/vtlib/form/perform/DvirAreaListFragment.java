/*
 * Shows the areas of one inspection either as a flat list in two-pane mode or as an expandable
 * list whose groups open to show each area's points read-only. Each resume starts a background
 * load from the cache and binds a fresh adapter over the same areas list. When the load ends, the
 * list is refilled, a trailing next-area entry is added and the remembered selection is applied.
 * Selection lives in selectedPosition, where -1 means none, and reaches the host through
 * AreaSelectionListener only when it moves to a different position.
 */
package com.solnonia.vtlib.form.perform;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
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
import android.widget.ListView;
import android.widget.TextView;

import com.solnonia.vtlib.AppResources;
import com.solnonia.vtlib.form.edit.ManageDvirActivity;
import com.solnonia.vtlib.model.impl.DvirArea;
import com.solnonia.vtlib.model.impl.DvirPoint;

import java.util.ArrayList;
import java.util.List;

public class DvirAreaListFragment extends DvirPerformFragment implements
        AdapterView.OnItemClickListener,
        ExpandableListView.OnGroupCollapseListener,
        ExpandableListView.OnGroupExpandListener {

    private ExpandableListView expandableListView;
    private ListView listView;
    private TextView emptyView;
    private boolean multiPane;
    private AreaListAdapter areaListAdapter;
    private List<DvirArea> areas;
    private AreaExpandableAdapter expandableAdapter;
    /**
     * Index into areas of the selected area, or -1 for none; it is kept across recreation through
     * the saved state.
     */
    private int selectedPosition = -1;
    private AreaSelectionListener listener;
    /**
     * The most recent load; an older task is cancelled before a new one starts, and the current
     * one is cancelled on pause.
     */
    private LoadAreasTask loadTask;
    private boolean detailsFirstLoad = true;

    public DvirAreaListFragment() {
    }

    /**
     * Packs the inspection id and the pane mode into the arguments, which the fragment manager
     * keeps when it recreates the fragment, unlike values passed to a constructor.
     */
    public static DvirAreaListFragment newInstance(long dvirId, boolean isMultiPane) {
        Bundle args = new Bundle();
        args.putLong("dvirId", dvirId);
        args.putBoolean("isMultiPane", isMultiPane);

        DvirAreaListFragment fragment = new DvirAreaListFragment();
        fragment.setArguments(args);

        return fragment;
    }

    public void setListener(AreaSelectionListener listener) {

        this.listener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        multiPane = this.getArguments().getBoolean("isMultiPane");
        // Needed so that onCreateOptionsMenu is called and the Manage Dvir item appears.
        this.setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(AppResources.Layout.dvir_area_fragment, container, false);

        expandableListView = (ExpandableListView) view.findViewById(AppResources.ViewIds.expandableAreaListView);
        listView = (ListView) view.findViewById(AppResources.ViewIds.areaListView);
        emptyView = (TextView) view.findViewById(android.R.id.empty);
        // The adapters created in bindAreaAdapter share this list. Loads replace its contents in
        // place so the adapters see them.
        areas = new ArrayList<>();

        return view;
    }


    @Override
    public void onResume() {
        super.onResume();
        // loadAreas only starts the task. Its onPostExecute runs later on the main thread, after
        // bindAreaAdapter has created the adapter it notifies.
        loadAreas();
        bindAreaAdapter();
    }

    @Override
    public void onPause() {
        super.onPause();

        // A task cancelled before it finishes does not reach onPostExecute, so a late load cannot
        // touch the views after the fragment has paused.
        if (loadTask != null) {
            loadTask.cancel(true);
        }
    }

    @Override
    public void refreshDvir() {

        super.refreshDvir();
        loadAreas();
    }

    /**
     * Shows exactly one of the two lists for the current mode and builds a new adapter over the
     * shared areas list. The listeners set here drive all selection changes. Only the adapter for
     * the current mode is created, and onAreasLoaded notifies just that one.
     */
    private void bindAreaAdapter() {

        expandableListView.setVisibility(isMultiPane() ? View.GONE : View.VISIBLE);
        listView.setVisibility(isMultiPane() ? View.VISIBLE : View.GONE);
        // Until the first load finishes the list is empty, so the empty view and its loading text
        // are shown.
        emptyView.setVisibility(areas.isEmpty() ? View.VISIBLE : View.GONE);

        if (isMultiPane()) {
            areaListAdapter = new AreaListAdapter(getActivity(), AppResources.Layout.insp_areas_list_row, areas);
            listView.setAdapter(areaListAdapter);
            listView.setOnItemClickListener(this);

        } else {
            expandableAdapter = new AreaExpandableAdapter(areas);

            expandableListView.setAdapter(expandableAdapter);
            expandableListView.setOnGroupExpandListener(this);
            expandableListView.setOnGroupCollapseListener(this);
        }
    }

    /**
     * Records an area as selected without notifying the listener, which is how the host marks an
     * area it chose itself. In two-pane mode the row is checked at once. In the expandable list
     * the group is opened only when applySelection next runs.
     */
    public void highlightArea(DvirArea area) {

        int index = areas.indexOf(area);
        selectedPosition = index;

        if (isMultiPane()) {
            listView.setItemChecked(index, true);
        }
    }

    /**
     * Applies selectedPosition to the list for the current mode; it runs after every load and
     * after every click in the flat list.
     */
    private void applySelection() {

        if (areas.isEmpty()) {
            return;
        }

        if (isMultiPane()) {

            // With no selection yet, the first row is chosen so the detail pane does not start
            // blank. Example: on the first load selectedPosition is -1 and nothing is checked, so
            // row 0 is checked and selectPosition(-1, 0) reports areas[0] to the listener.
            int position = selectedPosition == -1 ? 0 : selectedPosition;

            if (listView.getCheckedItemPosition() == -1) {
                listView.setItemChecked(position, true);
            }

            // The checked position, not the clicked one, is what gets reported. Example: with
            // selectedPosition 0 and row 2 checked, the listener gets areas[2] and 2 is stored. If
            // the checked row already equals the selection, nothing happens.
            selectPosition(selectedPosition, listView.getCheckedItemPosition());

        } else if (selectedPosition != -1) {

            // Reopens the remembered group, such as one restored from saved state; in this mode no
            // listener call follows.
            expandableListView.expandGroup(selectedPosition, true);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {

        applySelection();
    }

    @Override
    public void onGroupExpand(int groupPosition) {

        if (expandableAdapter.getArea(groupPosition).equals(DvirPerformFragment.getNextArea())) {
            int oldPosition = selectedPosition;
            selectPosition(selectedPosition, groupPosition);

            selectedPosition = groupPosition;
            // oldPosition may be -1 when no group was open; onGroupCollapse skips negative
            // positions.
            expandableListView.collapseGroup(oldPosition);
            return;
        }

        // Re-expanding the selected group, as applySelection does, changes nothing.
        if (groupPosition == selectedPosition) {
            return;
        }

        int oldPosition = selectedPosition;

        // selectedPosition changes before the collapse below so that onGroupCollapse treats the
        // old group as replaced rather than as the selection being closed, and scrolls to the new
        // group.
        selectedPosition = groupPosition;
        expandableListView.collapseGroup(oldPosition);
    }

    @Override
    public void onGroupCollapse(int groupPosition) {

        // onGroupExpand collapses the previous selection even when it is -1, so negative positions
        // can arrive here and are skipped.
        if (groupPosition < 0) {
            return;
        }

        // Collapsing the next-area entry reports it, just as expanding does; selectPosition skips
        // the call if that entry is already selected.
        if (expandableAdapter.getArea(groupPosition).equals(DvirPerformFragment.getNextArea())) {
            selectPosition(selectedPosition, groupPosition);
        }

        // The user closed the selected group, so nothing stays selected.
        if (groupPosition == selectedPosition) {
            selectedPosition = -1;
            return;
        }

        if (groupPosition != -1) {
            // A different group is closing because another one was opened. The scroll to the new
            // selection is posted so that it runs after this collapse has been handled.
            expandableListView.post(new Runnable() {

                public void run() {

                    expandableListView.setSelection(selectedPosition);
                }
            });
        }
    }

    /**
     * This is the single path that notifies the listener. It does nothing when the position is
     * unchanged, so repeated expands or clicks cause no second call. newPosition must be a valid
     * index into areas.
     */
    private void selectPosition(int oldPosition, int newPosition) {

        if (newPosition == oldPosition) {
            return;
        }

        DvirArea area = areas.get(newPosition);

        if (listener != null) {
            listener.onAreaSelected(area);
        }

        selectedPosition = newPosition;
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);

        // Restores the selection saved by onSaveInstanceState. The key exists only when something
        // was selected, so a missing key leaves -1.
        if (savedInstanceState != null && savedInstanceState.containsKey("CURRENT_POSITION")) {
            selectedPosition = savedInstanceState.getInt("CURRENT_POSITION");
            detailsFirstLoad = savedInstanceState.getBoolean("DETAILS_FIRST_LOAD");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // When nothing is selected nothing is written, and restoring falls back to the field
        // defaults.
        if (selectedPosition != -1) {
            outState.putInt("CURRENT_POSITION", selectedPosition);
            outState.putBoolean("DETAILS_FIRST_LOAD", detailsFirstLoad);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // onOptionsItemSelected matches this item by the manageDvir id.
        menu.add(Menu.NONE, AppResources.ViewIds.manageDvir, Menu.NONE, "Manage Dvir");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        final int itemId = item.getItemId();
        if (itemId == AppResources.ViewIds.manageDvir) {
            openManageDvir();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void openManageDvir() {

        Intent intent = new Intent(getActivity(), ManageDvirActivity.class)
                .putExtra("dvirId", getDvirId());

        startActivity(intent);
    }

    private void loadAreas() {

        // Cancelling the previous task keeps two loads from both refilling the shared list.
        if (loadTask != null) {
            loadTask.cancel(true);
        }

        loadTask = new LoadAreasTask();
        loadTask.execute();
    }

    public interface AreaSelectionListener {

        public void onAreaSelected(DvirArea area);
    }

    /**
     * Expandable view of the shared areas list, in which each area is a group and its points are
     * the children.
     */
    private class AreaExpandableAdapter extends BaseExpandableListAdapter {

        private List<DvirArea> areas;

        AreaExpandableAdapter(List<DvirArea> areas) {

            this.areas = areas;
        }

        @Override
        public int getGroupCount() {

            return areas.size();
        }

        @Override
        public int getChildrenCount(int groupPosition) {

            DvirArea area = areas.get(groupPosition);

            // The next-area entry has no children, so expanding it shows nothing and serves only
            // to trigger onGroupExpand.
            if (area.equals(DvirPerformFragment.getNextArea())) {
                return 0;
            }

            return area.getDvirPoints().size();
        }

        public DvirArea getArea(int groupPosition) {

            return areas.get(groupPosition);
        }

        public DvirPoint getPoint(int groupPosition, int childPosition) {

            return (DvirPoint) getArea(groupPosition).getDvirPoints().get(childPosition);
        }

        @Override
        public Object getGroup(int groupPosition) {

            return getArea(groupPosition);
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {

            return getPoint(groupPosition, childPosition);
        }

        @Override
        public long getGroupId(int groupPosition) {

            return getArea(groupPosition).getLocalId();
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {

            return getPoint(groupPosition, childPosition).getLocalId();
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {

            final DvirArea area = getArea(groupPosition);

            // A header is shown where the form changes from the previous row
            boolean displayHeaders = groupPosition <= 0
                    || area.getDvirFormId() != getArea(groupPosition - 1).getDvirFormId();

            // Example: areas with form ids 5, 5 and 7 get headers on rows 0 and 2 only.
            final View v = bindAreaRow(convertView, area, displayHeaders, groupPosition);

            final ImageView image = (ImageView) v.findViewById(AppResources.ViewIds.groupIndicator);

            // The next-area entry is hidden together with its indicator, so it takes up no visible
            // row in this list.
            image.setVisibility(area.equals(DvirPerformFragment.getNextArea()) ? View.GONE : View.VISIBLE);
            v.setVisibility(area.equals(DvirPerformFragment.getNextArea()) ? View.GONE : View.VISIBLE);
            return v;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

            final DvirArea area = getArea(groupPosition);
            final DvirPoint point = getPoint(groupPosition, childPosition);
            // The form is looked up in the cache so that its equipment id can be passed to the
            // point row.
            long formId = getDvirCache().getForm(area.getDvirFormId()).getEquipmentId();
            final View v = bindPointRow(convertView, point, childPosition, area.getName(), formId);

            // Points are read-only here: each row is disabled, and isChildSelectable returns
            // false.
            v.setEnabled(false);
            return v;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return false;
        }
    }

    /**
     * Flat list for two-pane mode. ArrayAdapter is given the same shared list, so its count
     * follows each load.
     */
    private class AreaListAdapter extends ArrayAdapter<DvirArea> {

        private List<DvirArea> areas;

        AreaListAdapter(Context context, int layoutId, List<DvirArea> areas) {

            super(context, layoutId, areas);
            this.areas = areas;
        }

        @Override
        public DvirArea getItem(int position) {

            return getArea(position);
        }

        public DvirArea getArea(int position) {

            return areas.get(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            final DvirArea area = getArea(position);

            // A header is shown where the form changes from the previous row
            boolean displayHeaders = position <= 0
                    || area.getDvirFormId() != getArea(position - 1).getDvirFormId();
            // Unlike in the expandable list, the next-area entry stays visible here as a row the
            // user can pick.
            final View v = bindAreaRow(convertView, getArea(position), displayHeaders, position);

            {
                // A flat row has nothing to expand, so the group indicator is always hidden.
                final View image = v.findViewById(AppResources.ViewIds.groupIndicator);
                image.setVisibility(View.GONE);
            }

            return v;
        }
    }

    /**
     * Loads the areas off the main thread and applies them on the main thread; loadAreas keeps
     * only the latest task.
     */
    private class LoadAreasTask extends AsyncTask<Void, Void, List<DvirArea>> {

        @Override
        protected void onPreExecute() {

            super.onPreExecute();
            // The empty view shows a loading message until onAreasLoaded swaps in the no-areas
            // text.
            DvirAreaListFragment.this.emptyView.setText(AppResources.StringResources.loading_dvir_areas);
        }

        @Override
        protected List<DvirArea> doInBackground(Void... params) {

            return fetchAreas(params);
        }

        @Override
        protected void onPostExecute(List<DvirArea> result) {

            onAreasLoaded(result);
        }

        protected List<DvirArea> fetchAreas(Void... params) {

            // Runs on a background thread, so it reads only the cache and must not touch views.
            return getDvirCache().getAreas();
        }

        protected void onAreasLoaded(List<DvirArea> areas) {

            super.onPostExecute(areas);
            // The list is cleared and refilled in place rather than replaced, because the adapter
            // built by bindAreaAdapter holds this same list.
            DvirAreaListFragment.this.areas.clear();
            DvirAreaListFragment.this.areas.addAll(areas);

            // A trailing entry leads on to finishing the inspection
            if (!DvirAreaListFragment.this.areas.isEmpty()) {
                DvirAreaListFragment.this.areas.add(DvirPerformFragment.getNextArea());
            }

            // Only the adapter for the current mode is notified, so this depends on
            // bindAreaAdapter having already run.
            if (DvirAreaListFragment.this.isMultiPane()) {
                DvirAreaListFragment.this.areaListAdapter.notifyDataSetChanged();

            } else {
                DvirAreaListFragment.this.expandableAdapter.notifyDataSetChanged();
            }

            emptyView.setText(AppResources.StringResources.no_dvir_area);

            DvirAreaListFragment.this.emptyView
                    .setVisibility(DvirAreaListFragment.this.areas.isEmpty() ? View.VISIBLE : View.GONE);

            // Reapplies the saved or default selection now that the rows exist.
            applySelection();
        }
    }
}
