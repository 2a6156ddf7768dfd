/*
 * Lets the user edit the structure of one DVIR: its forms, each form's areas and each area's
 * points, shown as an expandable list with one group per area and one child per point. The dvirId
 * argument picks the DVIR, DvirCache holds its forms, areas and points in memory, and
 * LoadAreasTask flattens that cache into the shared areas list the adapter reads. Row buttons open
 * a text-input or confirm dialog that targets this fragment with a request code, and
 * onActivityResult dispatches on that code to an add, rename or delete method. Each of those
 * writes through DvirManager's providers, then saves the DVIR and reloads the cache, which starts
 * a fresh list load. At most one group stays expanded, and its position survives recreation.
 */
package com.solnonia.vtlib.form.edit;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solnonia.model.impl.RestState;
import com.solnonia.vtlib.AppResources;
import com.solnonia.vtlib.dialogs.ConfirmDialog;
import com.solnonia.vtlib.dialogs.ErrorDialog;
import com.solnonia.vtlib.dialogs.TextInputDialog;
import com.solnonia.vtlib.form.model.DvirPointType;
import com.solnonia.vtlib.form.perform.DvirCache;
import com.solnonia.vtlib.model.impl.Dvir;
import com.solnonia.vtlib.model.impl.DvirArea;
import com.solnonia.vtlib.model.impl.DvirForm;
import com.solnonia.vtlib.model.impl.DvirPoint;
import com.solnonia.vtlib.util.BaseFragment;
import com.solnonia.vtlib.util.DvirManager;

import java.util.ArrayList;
import java.util.List;

public class ManageDvirFragment extends BaseFragment implements ExpandableListView.OnGroupCollapseListener,
        ExpandableListView.OnGroupExpandListener {
    private DvirManager dataManager;
    private long dvirId;
    /**
     * In-memory copy of the DVIR's forms, areas and points, read by the adapter, the loader and
     * the rename and delete lookups; reloadDvir refreshes it after each change.
     */
    private DvirCache dvirController;
    /**
     * The load currently in flight, kept so that starting a newer load can cancel it.
     */
    private LoadAreasTask loadTask;
    private DvirExpandableAdapter adapter;
    /**
     * One list instance shared with the adapter; loads replace its contents in place and never
     * swap the reference.
     */
    private List<DvirArea> areas = new ArrayList<>();
    private ExpandableListView expandableList;
    /**
     * Position of the single expanded group, or -1 when none is open.
     */
    private int expandedPosition = -1;

    public static ManageDvirFragment newInstance(long dvirId) {
        // The id is stored in the arguments so onCreate can read it back, also after the system
        // recreates the fragment.
        Bundle args = new Bundle();
        args.putLong("dvirId", dvirId);

        ManageDvirFragment fragment = new ManageDvirFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        dataManager = getApplicationComponent().getDvirManager();
        dvirId = getArguments().getLong("dvirId");
        // The cache is filled here, before any view is built, because onCreateView, the adapter
        // and the loader all read from it.
        dvirController = DvirCache.load(dvirId);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(AppResources.Layout.manage_dvir_fragment, container, false);

        expandableList = (ExpandableListView) root.findViewById(AppResources.ViewIds.expandableList);
        Button addFormButton = (Button) root.findViewById(AppResources.ViewIds.addDvirForm);
        addFormButton.setOnClickListener(v -> {
            Bundle b = new Bundle();
            b.putLong("dvirId", dvirId);
            // Request code 1 sends the entered name to addForm through onActivityResult, which
            // reads the id back under the same "dvirId" key.
            showInputDialog("Add DVIR Form", "Enter name here", "", 1, b);
        });

        // This load starts before any adapter exists; onResume builds the adapter and starts
        // another load, which cancels this one if it is still running.
        loadAreas();
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // This runs after onCreateView, but the restored position only takes effect when a load
        // posts its result in showAreas, which re-expands that group once the list is filled.
        if (savedInstanceState != null && savedInstanceState.containsKey("CURRENT_POSITION")) {
            expandedPosition = savedInstanceState.getInt("CURRENT_POSITION");
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Each resume builds a new adapter around the same areas list, so the load that follows
        // fills what it shows.
        setupAdapter();
        loadAreas();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Nothing is stored while no group is open, so a restore keeps the default of -1.
        if (expandedPosition != -1) {
            outState.putInt("CURRENT_POSITION", expandedPosition);
        }
    }

    /**
     * Reads the stored DVIR back from the manager, resets the cache with it and reloads the list,
     * so the screen shows what was persisted.
     */
    private void reloadDvir() {
        Dvir dvir = dataManager.getDvir(dvirId);
        dvirController.reset(dvir);
        loadAreas();
    }

    /**
     * Fetches the stored DVIR and saves it again through the manager; every handler except addForm
     * calls this after its provider write.
     */
    private void saveDvir() {
        Dvir dvir = dataManager.getDvir(dvirId);
        dataManager.saveDvir(dvir);
    }

    private void setupAdapter() {
        adapter = new DvirExpandableAdapter(areas);
        expandableList.setAdapter(adapter);
        expandableList.setOnGroupExpandListener(this);
        expandableList.setOnGroupCollapseListener(this);
    }

    private void loadAreas() {
        // A cancelled AsyncTask skips onPostExecute, so only the newest load updates the list.
        if (loadTask != null) loadTask.cancel(true);
        loadTask = new LoadAreasTask();
        loadTask.execute();
    }

    @Override
    public void onGroupExpand(int groupPosition) {
        // Example: group 2 is open and the user expands 4. expandedPosition becomes 4 before 2 is
        // collapsed, so the resulting onGroupCollapse(2) no longer matches and 4 stays recorded.
        // Expanding the already open group changes nothing.
        if (groupPosition != expandedPosition) {
            int oldPosition = expandedPosition;
            expandedPosition = groupPosition;
            expandableList.collapseGroup(oldPosition);
        }
    }

    @Override
    public void onGroupCollapse(int groupPosition) {
        // The record is cleared only when the open group itself closes; collapses of other groups,
        // such as those started by onGroupExpand, leave it as is.
        if (groupPosition == expandedPosition) {
            expandedPosition = -1;
        }
    }

    /**
     * Groups are areas, including one placeholder for each form without areas, and children are
     * the points of that area, all read from the shared areas list.
     */
    private class DvirExpandableAdapter extends BaseExpandableListAdapter {

        private List<DvirArea> areas;

        DvirExpandableAdapter(List<DvirArea> areas) {
            super();

            this.areas = areas;
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return getChildItem(groupPosition, childPosition);
        }

        @Override
        public Object getGroup(int groupPosition) {
            return getGroupItem(groupPosition);
        }

        @Override
        public int getGroupCount() {
            return areas.size();
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            return areas.get(groupPosition).getDvirPoints().size();
        }

        public DvirArea getGroupItem(int groupPosition) {
            return areas.get(groupPosition);
        }

        public DvirPoint getChildItem(int groupPosition, int childPosition) {
            return areas.get(groupPosition).getDvirPoints().get(childPosition);
        }

        @Override
        public long getGroupId(int groupPosition) {
            // The area's localId serves as its id. Placeholder groups all use -1.
            return getGroupItem(groupPosition).getLocalId();
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return getChildItem(groupPosition, childPosition).getLocalId();
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            DvirArea area = getGroupItem(groupPosition);
            final DvirForm form = dvirController.getForm(area.getDvirFormId());
            // buildAreaList adds groups form by form, so groups of one form sit together and only
            // the first shows the form header: for form ids [5, 5, 7] the header shows at
            // positions 0 and 2.
            boolean isFormNameVisible = (groupPosition <= 0 || area.getDvirFormId() != getGroupItem(groupPosition - 1).getDvirFormId());

            GroupViewHolder holder;
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) getActivity()
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(AppResources.Layout.manage_dvir_area_list_row, null);

                holder = new GroupViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (GroupViewHolder) convertView.getTag();
            }

            holder.formName.setText(form.getName());
            holder.formNameWrapper.setVisibility(isFormNameVisible ? View.VISIBLE : View.GONE);
            // These toggles depend on the form, not the area: a placeholder group shows the
            // no-area legend and hides the area row, while a real area shows its row.
            holder.noAreaLegend.setVisibility(form.getAreas().isEmpty() ? View.VISIBLE : View.GONE);
            holder.groupIndicator.setImageResource(isExpanded ? AppResources.DrawableIds.ic_minus_white_24dp :
                    AppResources.DrawableIds.ic_plus_white_24dp);

            // Every listener is set again on each bind, so a recycled row never acts on the area
            // or form it showed before.
            final DvirArea thisArea = area;
            holder.areaName.setText(thisArea.getName());
            holder.noPointLegend.setVisibility(thisArea.getDvirPoints().isEmpty() ? View.VISIBLE : View.GONE);
            holder.areaWrapper.setVisibility(form.getAreas().isEmpty() ? View.GONE : View.VISIBLE);
            holder.addAreaButton.setOnClickListener(v -> {
                Bundle b = new Bundle();
                // The form id comes from the area, which also works for a placeholder because
                // buildAreaList gives it its form's id.
                b.putLong("dvirFormId", thisArea.getDvirFormId());
                String title = "Add DVIR Area to " + form.getName();
                showInputDialog(title, "Enter name here", "", 2, b);
            });
            holder.addPointButton.setOnClickListener(v -> {
                Bundle b = new Bundle();
                // The area's localId is passed as its id. onActivityResult reads it back under
                // the same key.
                b.putLong("dvirAreaId", thisArea.getLocalId());
                String title = "Add DVIR Point to " + thisArea.getName();
                showInputDialog(title, "Enter name here", "", 3, b);
            });
            holder.deleteAreaButton.setOnClickListener(v -> {
                Bundle b = new Bundle();
                b.putLong("dvirAreaId", thisArea.getLocalId());
                String message = "Are you sure to delete \"" + thisArea.getName() + "\"?";
                showConfirmDialog("Delete DVIR Area", message, 5, b);
            });
            holder.deleteFormButton.setOnClickListener(v -> {
                Bundle b = new Bundle();
                // Delete and edit of a form use the form's own localId, read from the cache
                // through the area's form id.
                b.putLong("dvirFormId", form.getLocalId());
                String message = "Are you sure to delete \"" + form.getName() + "\"?";
                showConfirmDialog("Delete DVIR Form", message, 4, b);
            });

            holder.editAreaButton.setOnClickListener(v -> {
                Bundle b = new Bundle();
                b.putLong("dvirAreaId", thisArea.getLocalId());
                String title = "Edit " + thisArea.getName();
                showInputDialog(title, "Enter new name here", thisArea.getName(), 8, b);
            });

            holder.editFormButton.setOnClickListener(v -> {
                Bundle b = new Bundle();
                b.putLong("dvirFormId", form.getLocalId());
                String title = "Edit " + form.getName();
                showInputDialog(title, "Enter new name here", form.getName(), 7, b);
            });

            return convertView;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            PointViewHolder holder;
            final DvirPoint point = getChildItem(groupPosition, childPosition);

            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) getActivity()
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // Rows are inflated without a parent and recycled through convertView, with their
                // holder kept in the view tag.
                convertView = inflater.inflate(AppResources.Layout.manage_divr_point_list_row, null);
                holder = new PointViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (PointViewHolder) convertView.getTag();
            }

            holder.pointName.setText(point.getName());
            holder.deletePointButton.setOnClickListener(v -> {
                Bundle b = new Bundle();
                b.putLong("dvirPointId", point.getLocalId());
                String message = "Are you sure to delete \"" + point.getName() + "\"?";
                showConfirmDialog("Delete DVIR Point", message, 6, b);
            });

            holder.editPointButton.setOnClickListener(v -> {
                Bundle b = new Bundle();
                b.putLong("dvirPointId", point.getLocalId());
                String title = "Edit " + point.getName();
                showInputDialog(title, "Enter new name here", point.getName(), 9, b);
            });

            // Child backgrounds alternate by position: even children (0, 2, ...) get grey300 and
            // odd ones odd_row. Both branches of the context choice pass the app context.
            convertView.setBackgroundColor(ContextCompat.getColor(childPosition % 2 == 0
                    ? getAppContext() : getAppContext(), childPosition % 2 == 0 ? AppResources.ColorIds.grey300 : AppResources.ColorIds.odd_row));
            return convertView;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            // Points cannot be selected; users act on them only through the edit and delete
            // buttons bound in getChildView.
            return false;
        }

    }

    /**
     * The target fragment and request code let the dialog report back to onActivityResult, which
     * reads the id under the same key the data bundle uses; oldValue prefills rename dialogs.
     */
    private void showInputDialog(String title, String hint, String oldValue, int requestCode, Bundle data) {
        DialogFragment dialogFragment = TextInputDialog.newInstance(title, hint, oldValue, data);
        dialogFragment.setTargetFragment(ManageDvirFragment.this, requestCode);
        dialogFragment.show(getFragmentManager(), null);
    }

    private void showConfirmDialog(String title, String message, int requestCode, Bundle data) {
        // The confirm dialog uses the platform's yes and no labels for its buttons.
        DialogFragment dialogFragment = ConfirmDialog.newInstance(title, message, getString(android.R.string
                .yes), getString(android.R.string.no), data);
        dialogFragment.setTargetFragment(ManageDvirFragment.this, requestCode);
        dialogFragment.show(getFragmentManager(), null);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result other than RESULT_OK is ignored, so no handler runs.
        if (resultCode != Activity.RESULT_OK) return;
        String text;
        long id;

        // Codes: 1 add form, 2 add area, 3 add point, 4 delete form, 5 delete area, 6 delete
        // point, 7 rename form, 8 rename area, 9 rename point. A missing id defaults to -1, and
        // every handler returns early on -1.
        switch (requestCode) {
            case 1:
                text = data.getStringExtra("text");
                id = data.getExtras().getLong("dvirId", -1);
                addForm(text, id);
                break;
            case 2:
                text = data.getStringExtra("text");
                id = data.getExtras().getLong("dvirFormId", -1);
                addArea(text, id);
                break;
            case 3:
                text = data.getStringExtra("text");
                id = data.getExtras().getLong("dvirAreaId", -1);
                addPoint(text, id);
                break;
            case 4:
                id = data.getExtras().getLong("dvirFormId", -1);
                deleteForm(id);
                break;
            case 5:
                id = data.getExtras().getLong("dvirAreaId", -1);
                deleteArea(id);
                break;
            case 6:
                id = data.getExtras().getLong("dvirPointId", -1);
                deletePoint(id);
                break;
            case 7:
                text = data.getStringExtra("text");
                String oldValueForm = data.getStringExtra("old_value");
                long formId = data.getExtras().getLong("dvirFormId", -1);
                renameForm(oldValueForm, text, formId);
                break;
            case 8:
                text = data.getStringExtra("text");
                String oldValueArea = data.getStringExtra("old_value");
                long areaId = data.getExtras().getLong("dvirAreaId", -1);
                renameArea(oldValueArea, text, areaId);
                break;
            case 9:
                text = data.getStringExtra("text");
                String oldValuePoint = data.getStringExtra("old_value");
                long pointId = data.getExtras().getLong("dvirPointId", -1);
                renamePoint(oldValuePoint, text, pointId);
                break;
        }
    }

    private void addArea(String text, long formId) {
        // Empty names, a missing form id and a name already used in the same form are rejected;
        // only the duplicate case shows a message.
        if (TextUtils.isEmpty(text)) return;
        if (formId == -1) return;
        DvirArea existArea = dataManager.getDvirAreaProvider().findByName(formId, text);
        if (existArea != null) {
            showMessage("Area name already exist in this Form");
            return;
        }
        // New areas go after the existing ones: a form with 3 areas gives the new one index 4. The
        // count comes from the cache, which reloadDvir keeps current.
        int order = dvirController.getForm(formId).getAreas().size() + 1;
        DvirArea newArea = new DvirArea().setDvirFormId(formId).setIndex(order).setName(text);
        dataManager.getDvirAreaProvider().insert2(newArea);
        // The DVIR is saved after the provider insert, then reloadDvir refreshes the cache and
        // starts a list load.
        saveDvir();
        reloadDvir();
    }

    private void renameArea(String oldValue, String newValue, long areaId) {
        if (TextUtils.isEmpty(newValue) || areaId == -1) return;
        // An unchanged name returns before the duplicate check, which would otherwise find the
        // area itself and report it as a duplicate.
        if (oldValue.equals(newValue)) return;
        // The cached area supplies its form id for the per-form uniqueness check and is the object
        // that gets renamed and updated.
        DvirArea area = dvirController.getArea(areaId);
        DvirArea existArea = dataManager.getDvirAreaProvider().findByName(area.getDvirFormId(), newValue);
        if (existArea != null) {
            showMessage("Area name already exist in this Form");
            return;
        }
        area.setName(newValue);
        dataManager.getDvirAreaProvider().update2(area);
        saveDvir();
        reloadDvir();
    }

    private void deleteArea(long areaId) {
        if (areaId == -1) return;
        // The area row is removed by id through the provider, then the DVIR is saved and reloaded.
        dataManager.getDvirAreaProvider().deleteById(areaId);
        saveDvir();
        reloadDvir();
    }

    private void addForm(String name, long dvirId) {
        if (TextUtils.isEmpty(name)) return;
        if (dvirId == -1) return;
        DvirForm form = new DvirForm();
        form.setName(name);
        // Unlike the other handlers, addForm attaches the form to the cached DVIR object and saves
        // that object, not a freshly fetched copy.
        Dvir dvir = dvirController.getDvir();
        dvir.addDvirForm(form);
        dataManager.saveDvir(dvir);
        reloadDvir();
    }

    private void renameForm(String oldValue, String newValue, long formId) {
        if (TextUtils.isEmpty(newValue) || formId == -1) return;
        if (oldValue.equals(newValue)) return;
        // setName returns the form, so the chain yields the object to update. Form names get no
        // duplicate check, unlike area and point names.
        DvirForm form = dvirController.getForm(formId).setName(newValue);
        dataManager.getDvirFormProvider().update2(form);
        saveDvir();
        reloadDvir();
    }

    private void deleteForm(long formId) {
        if (formId == -1) return;
        DvirForm form = dvirController.getForm(formId);
        // The form is marked DELETING and updated rather than removed by id as areas and points
        // are; this state is what gets persisted.
        form.setRestState(RestState.DELETING);
        dataManager.getDvirFormProvider().update2(form);
        saveDvir();
        reloadDvir();
    }

    private void addPoint(String name, long areaId) {
        if (TextUtils.isEmpty(name)) return;
        if (areaId == -1) return;
        // Point names must be unique within their area, checked through the provider before any
        // insert.
        DvirPoint existPoint = dataManager.getDvirPointProvider().findByAreaAndName(areaId, name);

        if (existPoint != null) {
            showMessage("Point name already exist in Area");
            return;
        }

        // Ordering works as for areas: an area with 0 points gives the new point index 1. New
        // points always get the TRISTATE type.
        int order = dvirController.getArea(areaId).getDvirPoints().size() + 1;
        DvirPoint newPoint = new DvirPoint().setDvirAreaId(areaId).setIndex(order).setName(name).setType(DvirPointType.TRISTATE);
        dataManager.getDvirPointProvider().insert2(newPoint);
        saveDvir();
        reloadDvir();
    }

    private void renamePoint(String oldValue, String newValue, long pointId) {
        if (TextUtils.isEmpty(newValue) || pointId == -1) return;
        // As with areas, an unchanged name returns early so the point does not match itself as a
        // duplicate.
        if (oldValue.equals(newValue)) return;
        DvirPoint point = dvirController.getPoint(pointId);
        DvirPoint existPoint = dataManager.getDvirPointProvider().findByAreaAndName(point.getDvirAreaId(), newValue);
        if (existPoint != null) {
            showMessage("Point name already exist in Area");
            return;
        }
        point.setName(newValue);
        dataManager.getDvirPointProvider().update2(point);
        saveDvir();
        reloadDvir();
    }

    private void deletePoint(long pointId) {
        if (pointId == -1) return;
        // The point is removed by id through the provider, then the DVIR is saved and reloaded.
        dataManager.getDvirPointProvider().deleteById(pointId);
        saveDvir();
        reloadDvir();
    }

    private void showMessage(String message) {
        // Duplicate-name messages are shown as an error dialog under this fragment's tag.
        ErrorDialog.newInstance(message).show(getFragmentManager(), "ManageDvirFragment");
    }

    private class GroupViewHolder {
        TextView formName;
        LinearLayout formNameWrapper;
        LinearLayout areaWrapper;
        TextView areaName;
        TextView noPointLegend;
        TextView noAreaLegend;
        Button deleteFormButton;
        Button deleteAreaButton;
        Button editAreaButton;
        Button editFormButton;
        Button addAreaButton;
        Button addPointButton;
        ImageView groupIndicator;

        /**
         * Looks up each row view once, so recycled group rows skip repeated findViewById calls.
         */
        GroupViewHolder(View convertView) {
            formName = (TextView) convertView.findViewById(AppResources.ViewIds.dvirFormName);
            formNameWrapper = (LinearLayout) convertView.findViewById(AppResources.ViewIds.dvirFormNameWrapper);
            areaWrapper = (LinearLayout) convertView.findViewById(AppResources.ViewIds.dvirAreaWrapper);
            areaName = (TextView) convertView.findViewById(AppResources.ViewIds.dvirAreaName);
            noPointLegend = (TextView) convertView.findViewById(AppResources.ViewIds.noDvirPointLegend);
            noAreaLegend = (TextView) convertView.findViewById(AppResources.ViewIds.noDvirAreaLegend);
            deleteFormButton = (Button) convertView.findViewById(AppResources.ViewIds.deleteDvirForm);
            deleteAreaButton = (Button) convertView.findViewById(AppResources.ViewIds.deleteDvirArea);
            editAreaButton = (Button) convertView.findViewById(AppResources.ViewIds.editDvirArea);
            editFormButton = (Button) convertView.findViewById(AppResources.ViewIds.editDvirForm);
            addAreaButton = (Button) convertView.findViewById(AppResources.ViewIds.addDvirArea);
            addPointButton = (Button) convertView.findViewById(AppResources.ViewIds.addDvirPoint);
            groupIndicator = (ImageView) convertView.findViewById(AppResources.ViewIds.groupIndicator);
        }
    }

    private class PointViewHolder {
        TextView pointName;
        Button deletePointButton;
        Button editPointButton;

        /**
         * Holds the point name and its two buttons so a recycled child row can be bound again
         * without new lookups.
         */
        PointViewHolder(View convertView) {
            pointName = (TextView) convertView.findViewById(AppResources.ViewIds.dvirPointName);
            deletePointButton = (Button) convertView.findViewById(AppResources.ViewIds.deleteDvirPoint);
            editPointButton = (Button) convertView.findViewById(AppResources.ViewIds.editDvirPoint);
        }
    }

    /**
     * Builds the group list on a worker thread and publishes it on the UI thread.
     */
    private class LoadAreasTask extends AsyncTask<Void, Void, List<DvirArea>> {
        @Override
        protected List<DvirArea> doInBackground(Void... params) {
            return buildAreaList(params);
        }

        @Override
        protected void onPostExecute(List<DvirArea> areas) {
            showAreas(areas);
        }

        protected List<DvirArea> buildAreaList(Void... params) {
            List<DvirArea> result = new ArrayList<>();
            // Groups follow the cache's form order, and each form's areas keep the order its list
            // gives them.
            for (DvirForm form : dvirController.getForms()) {
                // A form with no areas gets one placeholder area with localId -1, so it still
                // appears as a group with its form header and add button.
                if (form.getAreas().isEmpty()) {
                    // A form without areas still gets a placeholder group so it is listed
                    DvirArea dummyArea = new DvirArea();
                    dummyArea.setLocalId(-1);
                    dummyArea.setDvirFormId(form.getLocalId());
                    result.add(dummyArea);
                } else {
                    result.addAll(form.getAreas());
                }
            }
            return result;
        }

        /**
         * The shared list's contents are replaced in place, so the adapter, which holds the same
         * instance, sees the new groups after notifyDataSetChanged.
         */
        protected void showAreas(List<DvirArea> areas) {
            super.onPostExecute(areas);
            ManageDvirFragment.this.areas.clear();
            ManageDvirFragment.this.areas.addAll(areas);
            adapter.notifyDataSetChanged();
            // The remembered group is expanded only if it still exists; if a deletion shrinks the
            // list below it, the position stays recorded but nothing opens.
            if (expandedPosition < ManageDvirFragment.this.areas.size() && expandedPosition != -1) {
                expandableList.expandGroup(expandedPosition, true);
            }
        }
    }
}
