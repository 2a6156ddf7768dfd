/*
 * Presents a bottom-anchored dialog with a two-group expandable list of vehicles and trailers, and
 * saves the driver's pick to the daily log of the current HOS log date. newInstance packs the
 * asset lists and preselected names into arguments; onCreateDialog reads them (or the saved
 * state), pulls session and managers from the app component, flags each asset as selected or not,
 * binds the views and builds the list. Child clicks edit the shared name lists and snapshots that
 * onSaveInstanceState writes back. The switch button runs onSwitchClicked, whose checks lead
 * through validateVehicle and checkDisconnectThenSwitch to performSwitch, which saves the log,
 * logs a driver event and may offer a DVIR.
 */
package com.solnonia.drivertraq.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.CardView;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.solnonia.drivertraq.certify.AssetChangeFormatter;
import com.solnonia.drivertraq.certify.ClickDebounce;
import com.solnonia.drivertraq.dvir.SelectDvirFormActivity;
import com.solnonia.model.IAsset;
import com.solnonia.model.IDriverDaily;
import com.solnonia.model.IUserPreferences;
import com.solnonia.model.impl.EventType;
import com.solnonia.vtlib.AppResources;
import com.solnonia.vtlib.analytics.EventReporter;
import com.solnonia.vtlib.app.SessionManager;
import com.solnonia.vtlib.app.VtApplication;
import com.solnonia.vtlib.dialogs.ConfirmDialog;
import com.solnonia.vtlib.dialogs.ErrorDialog;
import com.solnonia.vtlib.dialogs.InfoDialog;
import com.solnonia.vtlib.driverevents.DriverEvent;
import com.solnonia.vtlib.events.ConnectionStatusHolder;
import com.solnonia.vtlib.events.EmptyEvent;
import com.solnonia.vtlib.events.VbusDataHolder;
import com.solnonia.vtlib.form.model.InspectionType;
import com.solnonia.vtlib.form.model.InspectorType;
import com.solnonia.vtlib.injection.AppComponent;
import com.solnonia.vtlib.injection.ElderDialogComponentImpl;
import com.solnonia.vtlib.model.IHosAlgorithm;
import com.solnonia.vtlib.model.IHosContainer;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.model.impl.VbusData;
import com.solnonia.vtlib.preferences.AppPreferences;
import com.solnonia.vtlib.services.service_logs.model.LogStatus;
import com.solnonia.vtlib.sync.model.SyncType;
import com.solnonia.vtlib.sync.syncadapter.SyncManager;
import com.solnonia.vtlib.util.AssetManager;
import com.solnonia.vtlib.util.AssetStatusSync;
import com.solnonia.vtlib.util.DailyLogManager;
import com.solnonia.vtlib.util.DeviceUtils;
import com.solnonia.vtlib.util.HosAccountProperties;
import com.solnonia.vtlib.util.NestedExpandableListView;
import com.solnonia.vtlib.util.UserPermissionChecker;

import java8.util.function.Function;
import java8.util.stream.StreamSupport;
import java8.util.stream.Collectors;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.joda.time.DateTime;
import org.joda.time.LocalDate;

/**
 * Bottom dialog for picking one vehicle and up to three trailers for the current log date and
 * writing the choice to that daily log. Vehicles and trailers are matched to selections by their
 * getName() value, so two assets with the same name are selected or cleared together.
 */
public class EquipmentSwitchDialog extends DialogFragment {
    /**
     * Trailer objects chosen in the list. setupEquipmentData rebuilds it from selectedTrailerIds
     * and each trailer click edits it; performSwitch compares it with the log's daily assets and
     * stores its names and local ids.
     */
    private List<IAsset> selectedTrailers;
    /**
     * Vehicle to switch to. It is set by a vehicle click or restored from saved state, and
     * otherwise onCreateDialog takes the daily log's vehicle; it stays null when none of these
     * yields one, which validateVehicle reports as an error.
     */
    private IAsset selectedVehicle;

    /**
     * These package-private collaborators are filled by inject(); equipmentManager is then set
     * again from the app component right after injection in onCreateDialog.
     */
    AppPreferences preferences;
    DailyLogManager logRepository;
    DeviceUtils equipmentHelper;
    SyncManager syncAdapter;
    AssetStatusSync vehicleSwitcher;
    AssetManager equipmentManager;
    UserPermissionChecker permissionChecker;

    private IDriverDaily dailyLog;
    private LocalDate logDate;
    /**
     * threshold and requiresVehicle are set in onCreateDialog; requiresVehicle decides whether
     * onSwitchClicked goes to validateVehicle or onNoVehicleRequired.
     */
    private int threshold;
    private boolean requiresVehicle = true;

    private boolean showManageButton;

    private Activity hostActivity;
    public List<IAsset> vehicles;
    public List<IAsset> trailers;

    /**
     * Copy of the trailer list made by setupEquipmentData; it is cleared before refilling, so
     * running setup again does not duplicate entries.
     */
    private List<IAsset> trailerList = new ArrayList<>();

    private String[] groupTitles;
    private String[][] groupChildren;

    /**
     * choiceMode and checkedItems are applied by setCheckedItems at the end of onCreateDialog;
     * with the default CHOICE_MODE_NONE nothing gets checked.
     */
    private int choiceMode = ListView.CHOICE_MODE_NONE;
    private int[] checkedItems = new int[0];

    public enum ListPosition {LIST_LEFT, LIST_CENTER}

    private ListPosition listPosition = ListPosition.LIST_LEFT;
    /**
     * Selected names drive the list state: onCreateDialog marks assets selected by looking up
     * their names in these lists, and the same list objects are handed to the adapter, so edits
     * here show on the next updateAssets.
     */
    private ArrayList<String> selectedVehicleIds = new ArrayList<>();
    /**
     * Snapshots are filled only by child clicks; onSaveInstanceState writes them when they are
     * non-empty and otherwise saves the id lists as they are.
     */
    private ArrayList<String> selectedVehicleSnapshot = new ArrayList<>();
    private List<String> selectedTrailerIds = new ArrayList<>();
    private ArrayList<String> selectedTrailerSnapshot = new ArrayList<>();
    private boolean preventDismiss;
    private String[] vehicleNames;
    private String[] trailerNames;
    public View dialogView;
    private CardView contentCard;
    public NestedExpandableListView expandableList;
    private TextView titleView;
    private TextView deleteButton;
    private TextView cancelButton;
    private View titleListDivider;
    private View listDeleteDivider;
    private TextView switchButton;
    private SpannableString[] placeholderItems;
    private View titleDivider;
    private View titleDivider2;
    private int deleteTextColor;
    private int cancelTextColor;
    /**
     * Group to expand when the list is built: -1 for none, 0 for vehicles, 1 for trailers. It
     * comes from saved state, or is 0 on a fresh start.
     */
    private int expandedGroup = -1;
    private String cancelText;
    private TextView manageButton;
    private List<String> vehicleIds;
    private List<String> trailerIds;
    public Context context;
    private InfoDialog.InfoDialogListener switchSuccessListener;

    private SessionManager sessionManager;
    private long driverId;
    private IUserSession userSession;
    private Context appContext;
    private AppComponent appComponent;
    private HosAccountProperties appSettings;
    private View.OnClickListener cancelListener;


    public Context getAppContext() {
        return appContext;
    }

    /**
     * These getters read userSession, which is only assigned in onCreateDialog, so they rely on
     * that having run first; the session is whichever one was in the foreground at that moment.
     */
    public IHosAlgorithm getHosAlgorithm() {
        return userSession.getHosContainer().getAlgorithm();
    }

    public IHosContainer getHosContainer() {
        return userSession.getHosContainer();
    }

    public long getDriverId() {
        return driverId;
    }

    public IUserPreferences getUserPreferences() {
        return userSession.getPreferences();
    }

    /**
     * Builds the dialog with its arguments. Each asset list is wrapped as the single element of an
     * outer ArrayList before putParcelableArrayList, and onCreateDialog unwraps it with get(0), so
     * both sides must keep that one-element shape. onSaveInstanceState reuses the same selection
     * and flag keys.
     */
    public static EquipmentSwitchDialog newInstance(ArrayList<IAsset> vehicles, ArrayList<IAsset> trailers,
                                                    ArrayList<String> vehicleSelected, ArrayList<String> trailerSelected,
                                                    boolean preventDismiss, boolean showManageButton) {
        EquipmentSwitchDialog equipmentSwitchDialog = new EquipmentSwitchDialog();
        Bundle b = new Bundle();
        ArrayList wrappedVehicles = new ArrayList();
        wrappedVehicles.add(vehicles);
        ArrayList wrappedTrailers = new ArrayList();
        wrappedTrailers.add(trailers);
        b.putParcelableArrayList("vehicles", wrappedVehicles);
        b.putParcelableArrayList("trailers", wrappedTrailers);
        b.putStringArrayList("vehicleSelected", vehicleSelected);
        b.putStringArrayList("trailerSelected", trailerSelected);
        b.putBoolean("canotDismissDialog", preventDismiss);
        b.putBoolean("showManageButton", showManageButton);
        equipmentSwitchDialog.setArguments(b);
        return equipmentSwitchDialog;
    }

    /**
     * Builds the injector component around this dialog and fills the injected fields.
     * onCreateDialog calls it after appComponent is set and before bindViews, which uses
     * permissionChecker.
     */
    protected void inject(AppComponent appComponent) {
        ElderDialogComponentImpl.builder()
            .appComponent(appComponent)
            .equipmentSwitchDialog(this)
            .build()
            .inject(this);

    }


    /**
     * Looks up each child view of the inflated layout and wires the buttons. It needs appComponent
     * and permissionChecker to be set already, because the manage button check reads both.
     */
    public void bindViews(View res, boolean preventDismiss) {
        contentCard = (CardView) res.findViewById(AppResources.ViewIds.card_view_content);
        expandableList = (NestedExpandableListView) res.findViewById(AppResources.ViewIds.dialog_list);
        cancelButton = (TextView) res.findViewById(AppResources.ViewIds.tv_cancel);
        titleView = (TextView) res.findViewById(AppResources.ViewIds.title);
        deleteButton = (TextView) res.findViewById(AppResources.ViewIds.delete);
        titleListDivider = res.findViewById(AppResources.ViewIds.title_list_divide);
        listDeleteDivider = res.findViewById(AppResources.ViewIds.list_delete_divide);
        switchButton = (TextView) res.findViewById(AppResources.ViewIds.tv_switch);
        titleDivider = res.findViewById(AppResources.ViewIds.title_divide);
        titleDivider2 = res.findViewById(AppResources.ViewIds.title_divide2);
        manageButton = (TextView) res.findViewById(AppResources.ViewIds.tv_manage);

        // When dismissal is prevented, the cancel button is removed and the switch button takes
        // its place: 50dp tall, with a 10dp top margin, rounded on all corners, and the divider
        // above it hidden.
        if (preventDismiss) {
            cancelButton.setVisibility(View.GONE);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(getActivity(), 50));
            params.setMargins(0, dpToPx(getActivity(),10), 0, 0);
            switchButton.setLayoutParams(params);
            titleDivider.setVisibility(View.GONE);
            switchButton.setBackgroundResource(AppResources.DrawableIds.selector_estate_dialog_all_corner_bg);
        }

        // Cancel only dismisses, so no selection is written. The switch click is reported to
        // analytics before the checks in onSwitchClicked run.
        cancelButton.setOnClickListener(v -> EquipmentSwitchDialog.this.dismiss());
        switchButton.setOnClickListener(v -> {
            EventReporter.INSTANCE.trackSwitchEquipment();
            onSwitchClicked();
        });

        // If permission and setting says show the manage button, show
        if (showManageButton && permissionChecker.isFleetOrAssetAdmin(getDriverId()) &&
            getUserPreferences().getShowManageEquipment() &&
                appComponent.getAccountProperties().isDriverManageEquipmentAllowed()) {
            // The manage button shows only if the caller asked for it, the driver is a fleet or
            // asset admin, the user preference allows it and the account allows driver equipment
            // management. With cancel gone, it takes the all-corner background and its divider is
            // hidden.
            manageButton.setVisibility(View.VISIBLE);
            if (cancelButton.getVisibility() == View.GONE) {
                manageButton.setBackgroundResource(AppResources.DrawableIds.selector_estate_dialog_all_corner_bg);
                titleDivider2.setVisibility(View.GONE);
            }
        }

        // The manage result goes to the target fragment when one is set, and otherwise to the host
        // activity if it implements SwitchListener; an activity without the interface gets
        // nothing. The dialog dismisses in every case.
        manageButton.setOnClickListener(v -> {
            if (getTargetFragment() == null) {
                if (getActivity() instanceof SwitchListener) {
                    ((SwitchListener) getActivity()).onSwitchResult(EquipmentSwitchDialog.this);
                }
            } else {
                if (!(getTargetFragment() instanceof SwitchListener)) {
                    // Target without listener is told through a -3 result code
                    getTargetFragment().onActivityResult(getTargetRequestCode(), -3, null);
                }else {
                    ((SwitchListener) getTargetFragment()).onSwitchResult(EquipmentSwitchDialog.this);
                }
            }

            EquipmentSwitchDialog.this.dismiss();
        });
    }

    /**
     * Converts dp to pixels using the screen density, rounding half up by adding 0.5 before
     * truncating. For example, 50dp at density 2.0 gives 100.5, then 100, and 10dp at density 1.5
     * gives 15.5, then 15.
     */
    public static int dpToPx(Context context, float dp) {
        float density = context.getResources().getDisplayMetrics().density;
        return (int) (dp * density + 0.5f);
    }


    /**
     * Selection state here is keyed by name strings, not by asset objects. An empty name array
     * gives a "None" group title but still adds the group, so the list always has exactly two
     * groups: 0 for vehicles and 1 for trailers.
     */
    private void setupEquipmentData(String[] vehicleNames, String[] trailerNames, List<IAsset> vehicles,
                                    List<IAsset> trailers, ListPosition listPosition, ArrayList<String> selectedVehicleIds,
                                    List<String> selectedTrailerIds) {
        trailerList.clear();
        trailerList.addAll(trailers);
        groupTitles = new String[2];
        groupChildren = new String[][]{vehicleNames, trailerNames};
        if (vehicleNames.length > 0) {
            groupTitles[0] = "Vehicles";
        } else {
            groupTitles[0] = "Vehicle None";
        }
        if (trailerNames.length > 0) {
            groupTitles[1] = "Trailers";
        } else {
            groupTitles[1] = "Trailer None";
        }
        // Rebuilds the trailer objects in list order from the selected names; trailers whose name
        // is not in selectedTrailerIds stay out.
        selectedTrailers = new ArrayList<>();
        for (int i = 0; i < trailers.size(); i++) {
            if (selectedTrailerIds.contains(trailers.get(i).getName())) {
                selectedTrailers.add(trailers.get(i));
            } else {
                if (selectedTrailers.contains(trailers.get(i))) {
                    selectedTrailers.remove(trailers.get(i));
                }
            }
        }

        setupExpandableList(groupTitles, groupChildren, vehicles, trailers, selectedTrailerIds);
    }

    /**
     * Attaches the adapter and the group and child listeners. selectedTrailerIds here is the same
     * list object as the field, so edits in the child listener change the dialog's state directly.
     */
    private void setupExpandableList(String[] groupTitles, String[][] groupChildren, List<IAsset> vehicles,
                                     List<IAsset> trailers, List<String> selectedTrailerIds) {
        // Reads the sticky connection status. While connected, the vehicle group is locked: clicks
        // on group 0 are consumed, and a requested expansion of group 0 is moved to the trailer
        // group.
        boolean veServiceOnline = EventBus.getDefault().getStickyEvent(ConnectionStatusHolder.class).getConnectionStatus().isConnected();
        if (veServiceOnline && expandedGroup == 0) {
            expandedGroup = 1;
        }
        final AssetExpandableAdapter assetAdapter =
            new AssetExpandableAdapter(groupTitles, groupChildren, getActivity(), vehicles, trailers, selectedVehicleIds, selectedTrailerIds,
                null, veServiceOnline);
        expandableList.setAdapter(assetAdapter);
        expandableList.setOnGroupClickListener((parent, v, groupPosition, id) -> {
            if (groupPosition == 0 && veServiceOnline) {
                return true;
            }
            return false;
        });
        expandableList.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {

            @Override
            public void onGroupExpand(int groupPosition) {

                // Accordion behaviour: expanding one group collapses the other, so at most one is
                // open, which lets onSaveInstanceState record a single index.
                for (int i = 0; i < groupTitles.length; i++) {
                    if (i != groupPosition) {
                        expandableList.collapseGroup(i);
                    }
                }

                // Groups with more than five children cap the card height at 165dp in landscape
                // and 300dp otherwise. For example, six trailers in portrait give 300dp, while
                // five or fewer leave the height as it was.
                if (isLandscape() && groupChildren[groupPosition].length > 5) {
                    ViewGroup.LayoutParams params = contentCard.getLayoutParams();
                    params.height = DeviceUtils.dpToPx(165);
                    contentCard.setLayoutParams(params);
                }else if (groupChildren[groupPosition].length > 5) {
                    ViewGroup.LayoutParams params = contentCard.getLayoutParams();
                    params.height = DeviceUtils.dpToPx(300);
                    contentCard.setLayoutParams(params);
                }
            }
        });
        // Collapsing a group returns the card to wrap-content height, undoing the cap set on
        // expand.
        expandableList.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {

            @Override
            public void onGroupCollapse(int groupPosition) {
                ViewGroup.LayoutParams params = contentCard.getLayoutParams();
                params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                contentCard.setLayoutParams(params);
            }
        });

        expandableList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                // Vehicles are single choice. Exactly one vehicle ends up flagged as selected, and
                // both the id list and its snapshot are replaced with that vehicle's name.
                if (groupPosition == 0) {
                    selectedVehicle = vehicles.get(childPosition);

                    for (int i = 0; i < vehicles.size(); i++) {
                        if (i == childPosition) {
                            vehicles.get(i).setSelected(true);
                        } else {
                            vehicles.get(i).setSelected(false);
                        }
                    }

                    EquipmentSwitchDialog.this.selectedVehicleIds.clear();
                    EquipmentSwitchDialog.this.selectedVehicleIds.add(selectedVehicle.getName());
                    EquipmentSwitchDialog.this.selectedVehicleSnapshot.clear();
                    EquipmentSwitchDialog.this.selectedVehicleSnapshot.add(selectedVehicle.getName());
                } else {
                    // Trailers toggle. A new one is added only while fewer than three names are
                    // selected, so with three chosen, tapping a fourth does nothing. Tapping a
                    // chosen one removes it from the flags, the objects and the names.
                    if (trailers.get(childPosition).isSelected()) {
                        trailers.get(childPosition).setSelected(false);
                        EquipmentSwitchDialog.this.selectedTrailers.remove(trailers.get(childPosition));
                        selectedTrailerIds.remove(trailers.get(childPosition).getName());
                    } else {
                        if (selectedTrailerIds.size() < 3) {
                            trailers.get(childPosition).setSelected(true);
                            EquipmentSwitchDialog.this.selectedTrailers.add(trailers.get(childPosition));
                            selectedTrailerIds.add(trailers.get(childPosition).getName());
                        }
                    }
                    // The trailer snapshot is replaced with the full current name list after every
                    // trailer click, so it matches what is shown even when a click changed
                    // nothing.
                    EquipmentSwitchDialog.this.selectedTrailerSnapshot.clear();
                    EquipmentSwitchDialog.this.selectedTrailerSnapshot.addAll(selectedTrailerIds);
                }
                // Refreshes the adapter with the re-flagged assets; returning true marks the click
                // as handled.
                assetAdapter.updateAssets(vehicles, trailers);
                return true;
            }
        });

        // Initial expansion runs after the listeners are set, so the expand listener also applies
        // its height rule.
        if (expandedGroup == 0) {
            expandableList.expandGroup(0);
        } else if (expandedGroup == 1) {
            expandableList.expandGroup(1);
        }
    }

    /**
     * Reads the orientation from the application context's configuration.
     */
    private boolean isLandscape() {
        return getAppContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * Item clicks dismiss the dialog and, in single-choice mode, check the tapped item; more than
     * six entries cap the card at 300dp.
     */
    private void setupPlaceholderList(SpannableString[] listPositions, final ListPosition listPosition) {
        expandableList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                dismiss();
                if (expandableList.getChoiceMode() == ListView.CHOICE_MODE_SINGLE) {
                    expandableList.setItemChecked(position, true);
                }
            }
        });

        if (listPositions.length > 6) {
            ViewGroup.LayoutParams params = contentCard.getLayoutParams();
            params.height = DeviceUtils.dpToPx(300);
            contentCard.setLayoutParams(params);
        }
    }

    /**
     * Hides the list and both dividers around it.
     */
    private void hideLists() {
        expandableList.setVisibility(View.GONE);
        titleListDivider.setVisibility(View.GONE);
        listDeleteDivider.setVisibility(View.GONE);
    }

    /**
     * Applies the choice mode first, then checks each listed position. CHOICE_MODE_NONE returns
     * before any checking, and a null array checks nothing.
     */
    public void setCheckedItems(int choiceMode, int[] checkedItems) {
        expandableList.setChoiceMode(choiceMode);
        if (choiceMode == ListView.CHOICE_MODE_NONE) {
            return;
        }
        if (checkedItems != null) {
            for (int i = 0; i < checkedItems.length; i++) {
                expandableList.setItemChecked(checkedItems[i], true);
            }
        }
    }

    private void setCancelButton(String text, View.OnClickListener listener) {
        cancelButton.setText(text);
        cancelButton.setOnClickListener(listener);
    }

    /**
     * The argument is a color resource id resolved through the context. onCreateDialog calls these
     * only for non-zero values, so 0 means the layout's color is kept.
     */
    private void setCancelTextColor(int redColor) {
        cancelButton.setTextColor(context.getResources().getColor(redColor));
    }

    private void setDeleteTextColor(int redColor) {
        deleteButton.setTextColor(context.getResources().getColor(redColor));
    }

    /**
     * Builds the dialog, and the order matters: arguments and state are read before flags are set,
     * inject runs before bindViews, and views are bound before setupEquipmentData uses the list
     * and card.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        context = getActivity();
        hostActivity = getActivity();
        dialogView = getActivity().getLayoutInflater().inflate(AppResources.Layout.estate_dialog_layout, null);
        // Unwraps the one-element outer lists written by newInstance. The asset lists are read
        // from arguments even after recreation; only the selection, flags and expanded group come
        // from saved state.
        vehicles = (List) getArguments().getParcelableArrayList("vehicles").get(0);
        trailers = (List) getArguments().getParcelableArrayList("trailers").get(0);

        // Saved state wins over arguments. On restore, expandedGroup is whatever was saved, -1
        // included, while a fresh dialog starts with the vehicle group.
        if (savedInstanceState != null) {
            selectedVehicleIds = savedInstanceState.getStringArrayList("vehicleSelected");
            selectedTrailerIds = savedInstanceState.getStringArrayList("trailerSelected");
            showManageButton = savedInstanceState.getBoolean("showManageButton");
            preventDismiss = savedInstanceState.getBoolean("canotDismissDialog");
            expandedGroup = savedInstanceState.getInt("expandItem");
            selectedVehicle = (IAsset) savedInstanceState.getSerializable("selectedVehicle");
        } else {
            selectedVehicleIds = getArguments().getStringArrayList("vehicleSelected");
            selectedTrailerIds = getArguments().getStringArrayList("trailerSelected");
            preventDismiss = getArguments().getBoolean("canotDismissDialog");
            showManageButton = getArguments().getBoolean("showManageButton");
            expandedGroup = 0;
        }

        vehicleIds = new ArrayList<>();
        trailerIds = new ArrayList<>();

        // Session, driver id and account settings come from the foreground session at creation
        // time and are reused by all later checks.
        appContext = getActivity().getApplicationContext();
        appComponent = VtApplication.getInstance().getAppComponent();
        sessionManager = appComponent.getSessionManager();
        userSession = sessionManager.getForegroundSession();
        driverId = userSession.getPreferences().getUserServerId();
        appSettings = appComponent.getAccountProperties();
        inject(appComponent);
        equipmentManager = appComponent.getAssetManager();

        // Marks each vehicle selected when its name is in the selected list, and collects names in
        // list order for the group children; two vehicles sharing a name get the same flag.
        // Trailers are handled the same way below.
        for (int i = 0; i < vehicles.size(); i++) {
            if (selectedVehicleIds.contains(vehicles.get(i).getName())) {
                vehicles.get(i).setSelected(true);
            } else {
                vehicles.get(i).setSelected(false);
            }

            vehicleIds.add(vehicles.get(i).getName());
        }

        vehicleNames = vehicleIds.toArray(new String[vehicleIds.size()]);

        for (int i = 0; i < trailers.size(); i++) {
            if (selectedTrailerIds.contains(trailers.get(i).getName())) {
                trailers.get(i).setSelected(true);
            } else {
                trailers.get(i).setSelected(false);
            }
            trailerIds.add(trailers.get(i).getName());
        }

        trailerNames = trailerIds.toArray(new String[trailerIds.size()]);

        bindViews(dialogView, preventDismiss);

        if (vehicleNames != null && trailerNames != null) {
            setupEquipmentData(vehicleNames, trailerNames,
                vehicles, trailers, listPosition, selectedVehicleIds, selectedTrailerIds);
        } else {
            if (placeholderItems != null && placeholderItems.length > 0) {
                setupPlaceholderList(placeholderItems, listPosition);
            } else {
                hideLists();
            }
        }

        // A custom cancel text and handler replace the defaults only when both the text and the
        // listener are set.
        if (!TextUtils.isEmpty(cancelText) && cancelListener != null) {
            setCancelButton(cancelText, cancelListener);
        }
        if (cancelTextColor != 0) {
            setCancelTextColor(cancelTextColor);
        }
        if (deleteTextColor != 0) {
            setDeleteTextColor(deleteTextColor);
        }

        setCheckedItems(choiceMode, checkedItems);

        // The log date is computed, converted to its string form and parsed back; an empty string
        // falls back to computing it again. The daily log for that date is the one every later
        // step reads and saves.
        String dateString = getHosAlgorithm().getLogDate(DateTime.now()).toString();
        logDate = TextUtils.isEmpty(dateString) ?
            getHosAlgorithm().getLogDate(DateTime.now())
            : LocalDate.parse(dateString);
        dailyLog = getHosAlgorithm().getDailyForDate(logDate);


        threshold = 120;
        // threshold is fixed at 120 here, so this comparison sets requiresVehicle to true and
        // onSwitchClicked goes through validateVehicle.
        requiresVehicle = threshold <= 250;

        // A restored or clicked vehicle is kept; otherwise the daily log's current vehicle becomes
        // the default choice.
        selectedVehicle = selectedVehicle == null ? equipmentManager.getDailyVehicle(dailyLog) : selectedVehicle;

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setView(dialogView);
        AlertDialog dialog = builder.create();

        // Anchors the window at the bottom with full display width and a height equal to the
        // display height minus the status bar. The transparent background lets the layout's own
        // cards show.
        Window window = dialog.getWindow();
        window.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        Display display = window.getWindowManager().getDefaultDisplay();
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        layoutParams.width = (int) (display.getWidth() * 1.0);
        layoutParams.height = display.getHeight() - getStatusBarHeight();
        window.setAttributes(layoutParams);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        return dialog;
    }

    /**
     * Saves under the same keys that onCreateDialog reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Snapshot lists are written when non-empty, and the live id lists otherwise. For example,
        // a restored dialog with no new clicks saves selectedVehicleIds as it received them.
        outState.putStringArrayList("vehicleSelected", selectedVehicleSnapshot != null && selectedVehicleSnapshot.size() > 0 ? selectedVehicleSnapshot : selectedVehicleIds);
        outState.putStringArrayList("trailerSelected", selectedTrailerSnapshot != null && selectedTrailerSnapshot.size() > 0 ? selectedTrailerSnapshot : (ArrayList<String>) selectedTrailerIds);
        outState.putBoolean("showManageButton", showManageButton);
        outState.putBoolean("canotDismissDialog", preventDismiss);
        // Records which group is open: 0, 1, or -1 when both are collapsed.
        outState.putInt("expandItem", expandableList.isGroupExpanded(0) ? 0 :
            expandableList.isGroupExpanded(1) ? 1 : -1);
        outState.putSerializable("selectedVehicle", selectedVehicle);
    }

    /**
     * Looks up the platform dimension named status_bar_height; when it is not found, the id is 0
     * and the height stays 0.
     */
    public int getStatusBarHeight() {
        int result = 0;
        int resourceId = context.getApplicationContext().getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = context.getApplicationContext().getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * Runs the pre-switch checks in order and stops at the first that fails: repeated click,
     * driving with a different vehicle, certified log, then vehicle validation.
     */
    private void onSwitchClicked() {
        // When ClickDebounce.isDebounced() reports true, the click is dropped.
        if (ClickDebounce.isDebounced()) {
            return;
        }

        IAsset daylyVechicle = equipmentManager.getDailyVehicle(dailyLog);

        // While driving, switching to a vehicle other than the daily one is refused. Vehicles are
        // compared by getLocalId().
        if (isDriving() && daylyVechicle != null && daylyVechicle.getLocalId() != selectedVehicle.getLocalId()) {
            ErrorDialog.newInstance(getActivity()
                .getString(AppResources.StringResources.st_dialog_currently_driving_msg)).
                show(getActivity().getFragmentManager(), "MessageDialog");
            return;
        }

        // A certified log is not changed here; the uncertify dialog for the log date is shown
        // instead and the switch stops.
        if (dailyLog.isCertified()) {
            UncertifyLogDialog.newInstance(logDate).show(hostActivity.getFragmentManager(), "ConfirmUncertifyDialog");
            return;
        }

        if (requiresVehicle) {
            validateVehicle();
            return;
        }

        onNoVehicleRequired();
    }

    /**
     * Requires a chosen vehicle; with none, it shows the required-vehicle error and stops.
     */
    private void validateVehicle() {
        if (selectedVehicle == null) {
            ErrorDialog.newInstance(getAppContext().getString(AppResources.StringResources.error_required_vehicle)).
                show(hostActivity.getFragmentManager(), "ErrorSelectVehicle");
            return;
        }

        checkDisconnectThenSwitch();
    }

    private void checkDisconnectThenSwitch() {
        IAsset daylyVehicle = equipmentManager.getDailyVehicle(dailyLog);
        // The disconnect prompt appears only when the preference is on and the log already has a
        // vehicle whose local id differs from the chosen one. With the same vehicle or no daily
        // vehicle, the switch happens at once.
        if (preferences.isDisconnectPromptEnabled() && daylyVehicle != null && daylyVehicle.getLocalId() != selectedVehicle.getLocalId()) {
            showDisconnectConfirm();
        } else {
            performSwitch();
        }
    }

    private void showDisconnectConfirm() {
        ConfirmDialog confirmDialog = ConfirmDialog.newInstance("Disconnect",
            getAppContext().getString(AppResources.StringResources.confirm_disconnect_previous_vehicle),
            getAppContext().getString(AppResources.StringResources.yes),
            getAppContext().getString(AppResources.StringResources.no), null);
        confirmDialog.setListener(new ConfirmDialog.ConfirmDialogListener() {
            @Override
            public void onPositiveClick(DialogFragment dialogFragment) {
                // Yes disconnects first and then switches; No leaves the dialog open with nothing
                // written.
                equipmentHelper.disconnect(true, userSession);
                performSwitch();
            }

            @Override
            public void onNegativeClick(DialogFragment dialogFragment) {
            }

            @Override
            public void onNeutralClick(DialogFragment dialogFragment) {
            }

        });
        confirmDialog.show(hostActivity.getFragmentManager(), "ConfirmInspectVehicle");
    }

    /**
     * Applies the selection to the daily log, records a driver event and dismisses the dialog. A
     * vehicle change is detected with equals(), and the new name is appended to the log's vehicle
     * names.
     */
    private void performSwitch() {

        // Reads the log's current vehicle and trailers before anything changes, so the event text
        // can name the old equipment.
        IAsset daylyVechicle = equipmentManager.getDailyVehicle(dailyLog);
        List<IAsset> daylyAssets = equipmentManager.getDailyAssets(dailyLog);

        StringBuilder eventLog = new StringBuilder();
        eventLog.append("Switched ");
        boolean isSwitch = false;
        boolean trailerSwitch = false;

        // A vehicle change is any chosen vehicle not equal to the daily one, including when the
        // log has none. The old vehicle, if present, and the new one both have their state reset.
        if (!this.selectedVehicle.equals(daylyVechicle)) {
            isSwitch = true;
            if (daylyVechicle != null) {
                DeviceUtils.resetAssetState(daylyVechicle);
            }
            DeviceUtils.resetAssetState(selectedVehicle);
            dailyLog.setListOfVehiclesUsed(AssetChangeFormatter.appendAssetName(dailyLog.getListOfVehiclesUsed(), selectedVehicle.getName()));

            String oldVecInfo = daylyVechicle == null ? "" : daylyVechicle.getName();
            eventLog.append("vehicle ").append(oldVecInfo).append(" to vehicle ").append(selectedVehicle.getName());
        }
        // Trailers count as changed when the lists differ by List.equals, which is
        // order-sensitive, or when a chosen trailer is missing from the daily ones. For example,
        // daily [A, B] and chosen [B, A] still count as a change. The event text names the old
        // trailers, then the new ones, comma-joined.
        if (!this.selectedTrailers.equals(daylyAssets) || !daylyAssets.containsAll(this.selectedTrailers)) {
            trailerSwitch = true;
            for (IAsset trailer : this.selectedTrailers) {
                dailyLog.setListOfTrailersUsed(AssetChangeFormatter.appendAssetName(dailyLog.getListOfTrailersUsed(), trailer.getName()));
            }
            eventLog.append(isSwitch ? ", " : "")
                .append("trailer ").append(StreamSupport.stream(daylyAssets).map((Function<IAsset, String>) IAsset::getName).collect(Collectors.joining(", ")))
                .append(" to trailer ").append(StreamSupport.stream(selectedTrailers).map((Function<IAsset, String>) IAsset::getName).collect(Collectors.joining(", ")));
        }

        // Trailers are stored by getLocalId() in user preferences and by name on the log's
        // trailer list.
        List<Long> newTrailers = new ArrayList<>();
        List<String> trailerNames = new ArrayList<>();
        for (IAsset trailer : this.selectedTrailers) {
            newTrailers.add(trailer.getLocalId());
            trailerNames.add(trailer.getName());
        }
        // Only the current log updates user preferences, the GPS odometer flag, the session assets
        // and the preference sync; past logs get just the log save below.
        if (dailyLog.isCurrentLog()) {
            getUserPreferences().setVehicleAssetId(selectedVehicle.getLocalId());
            getUserPreferences().setAttachedTrailerAssetIds(newTrailers);

            dailyLog.setUseGpsOdometer(selectedVehicle.isUseGpsOdometer());
            equipmentManager.updateSessionAssets(userSession);
            sessionManager.updateCurrentAsset();
            syncAdapter.requestUserPreferenceSync(SyncType.INCREMENTAL_SYNC, userSession);
        }
        // Sets the log's trailer list to exactly the chosen names in chosen order. This runs after
        // the change block, so it is the trailer list that gets saved.
        dailyLog.setListOfTrailersUsed(trailerNames);
        logRepository.saveDailyAndSync(userSession, dailyLog);

        // After a vehicle change, an empty VbusData is posted as the sticky holder before the
        // asset status sync. The driver event below reads that holder, so it carries the empty
        // data.
        if (isSwitch) {
            EventBus.getDefault().postSticky(new VbusDataHolder(new VbusData()));

            vehicleSwitcher.syncAssetStatus(userSession.getAccount(), selectedVehicle.getLocalId());
        }

        // With nothing changed, only a toast shows. Otherwise the current log goes to the DVIR
        // flow while a past log gets its date, formatted MMM dd, yyyy, added to the event text;
        // then the event is logged and listeners receive an EmptyEvent.
        if (!isSwitch && !trailerSwitch) {
            Toast.makeText(getAppContext(), getAppContext().getString(AppResources.StringResources.no_changes), Toast.LENGTH_LONG).show();
        } else {
            if (dailyLog.isCurrentLog()) {
                startDvirFlow();
            } else {
                eventLog.append(" for ").append(dailyLog.getLogDate().toString("MMM dd, yyyy")).append(" log");
            }

            VbusData vbusData = EventBus.getDefault().getStickyEvent(VbusDataHolder.class).getVbusData();
            DriverEvent bEvent = new DriverEvent(userSession, vbusData, eventLog.toString(), DateTime.now());
            bEvent.logDriverEvent();

            Toast.makeText(getAppContext(), getAppContext().getString(AppResources.StringResources.changes_saved), Toast.LENGTH_LONG).show();

            resetDriveState();

            EventBus.getDefault().post(new EmptyEvent());
        }
        dismiss();
    }

    /**
     * Returns the session's drive state to its reset values: odometer 0.0, disconnected status,
     * refresh and logout flags off, and a fixed parsed timestamp.
     */
    private void resetDriveState() {
        sessionManager.setOdometer(0.0);
        sessionManager.setConnectionState(LogStatus.DISCONNECTED);
        sessionManager.setNeedsRefresh(false);
        sessionManager.setLogoutPending(false);
        sessionManager.setTimestamp(DateTime.parse("1970-01-01T00:00:00+0000"));
    }

    /**
     * Stores the DVIR defaults first, then asks about an inspection when the dialog is still
     * attached and the account shows DVIR; otherwise a success notice is shown.
     */
    private void startDvirFlow() {
        saveDvirPreferences();

        ConfirmDialog.ConfirmDialogListener confirmDialogListener = new ConfirmDialog.ConfirmDialogListener() {
            @Override
            public void onPositiveClick(DialogFragment dialog) {
                Intent intent = new Intent(getAppContext(), SelectDvirFormActivity.class);
                // NEW_TASK is set because the activity is started from the application context
                // rather than from an activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getAppContext().startActivity(intent);
            }

            @Override
            public void onNegativeClick(DialogFragment dialog) {

            }

            @Override
            public void onNeutralClick(DialogFragment dialog) {

            }
        };

        if (getActivity() != null && appSettings.isDvirShown()) {
            String message = getAppContext().getString(AppResources.StringResources.confirm_dvir_after_equipment_switched);
            ConfirmDialog confirmDialog = ConfirmDialog.newInstance(getAppContext().getString(AppResources.StringResources.do_switch_equipment), message, getAppContext().getString(AppResources.StringResources.yes), getAppContext().getString(AppResources.StringResources.no), null);
            confirmDialog.setListener(confirmDialogListener);
            confirmDialog.show(hostActivity.getFragmentManager(), "ConfirmInspectVehicle");
        } else {
            showSwitchSuccess();
        }
    }

    /**
     * Falls back to a short toast when no host activity was captured; otherwise it shows an info
     * dialog carrying switchSuccessListener.
     */
    private void showSwitchSuccess() {
        if (hostActivity == null) {
            Toast.makeText(getAppContext(), "Switch equipment successful.", Toast.LENGTH_SHORT).show();
            return;
        }

        InfoDialog dialog = InfoDialog.newInstance(getAppContext().getString(AppResources.StringResources.do_switch_equipment),
            "Switch equipment successful.", getAppContext().getString(android.R.string.yes), null);
        dialog.setListener(switchSuccessListener);
        dialog.show(hostActivity.getFragmentManager(), "SwitchSuccessfulMessage");
    }

    /**
     * Presets the DVIR screen to a pre-trip inspection by the driver, with an empty JSON object
     * ({}) for the selected forms, written asynchronously by apply().
     */
    private void saveDvirPreferences() {
        SharedPreferences preferences = getAppContext().getSharedPreferences("com.solnonia.drivetraq.dvir.pref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("KEY_PREFS_LAST_INSPECTION_TYPE", InspectionType.PRE_TRIP.name());
        editor.putString("KEY_PREFS_LAST_INSPECTOR_TYPE", InspectorType.DRIVER.name());
        editor.putString("KEY_PREFS_LAST_SELECTED_DVIR_FORMS", new Gson().toJson(new HashMap<>()));
        editor.apply();
    }

    /**
     * The driver counts as driving when the last HOS event is Driving, or else when the session
     * manager reports driving.
     */
    private boolean isDriving() {
        if (getHosContainer().getAlgorithm().getPreviousDriverHos().getEventType() == EventType.Driving)
            return true;

        return sessionManager.isDriving();
    }

    private void onNoVehicleRequired() {

    }

    /**
     * Implemented by the host activity or target fragment to receive this dialog when the manage
     * button is pressed.
     */
    public interface SwitchListener {
        void onSwitchResult(DialogFragment fragment);
    }

}
