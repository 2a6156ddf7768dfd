/*
 * Shows a dialog that cannot be cancelled, where the driver picks a vehicle from a list and types
 * an odometer reading, then records that reading as a manual odometer in kilometres.
 * onCreateDialog injects the managers, registers on EventBus, builds the list through loadVehicles
 * and binds the form through setupViews, which runs again on every selection change so the confirm
 * handler sees the current row. Confirming may first show a warning for an implausible change.
 * Then saveOdometer writes asset status, preferences and an HoursEvent, and updateSelectedAsset
 * and saveVehicleOdometer store the port type and log an odometer event. When the selected VIN
 * differs from the primary asset's, they call switchVehicle to update the daily log first. The
 * dialog closes after a save or when a connection event reports no connection, and it unregisters
 * from EventBus on both paths.
 */
package com.solnonia.drivertraq.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.solnonia.drivertraq.certify.AssetChangeFormatter;
import com.solnonia.drivertraq.equipment.dialog.EquipmentContract;
import com.solnonia.drivertraq.equipment.manage.EquipmentActivity;
import com.solnonia.model.IAsset;
import com.solnonia.model.IDriverDaily;
import com.solnonia.model.IDriverHistory;
import com.solnonia.model.impl.AssetType;
import com.solnonia.model.impl.OdometerUnits;
import com.solnonia.vtlib.AppResources;
import com.solnonia.vtlib.app.SessionManager;
import com.solnonia.vtlib.app.VtApplication;
import com.solnonia.vtlib.events.ConnectionStatusHolder;
import com.solnonia.vtlib.events.HoursEvent;
import com.solnonia.vtlib.events.VbusDataHolder;
import com.solnonia.vtlib.form.model.InspectionType;
import com.solnonia.vtlib.form.model.InspectorType;
import com.solnonia.vtlib.driverevents.DriverEvent;
import com.solnonia.vtlib.driverevents.OdometerConfirmEvent;
import com.solnonia.vtlib.injection.AppComponent;
import com.solnonia.vtlib.injection.AlertDialogComponentImpl;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.model.impl.AssetStatus;
import com.solnonia.vtlib.model.impl.VbusData;
import com.solnonia.vtlib.preferences.AppPreferences;
import com.solnonia.vtlib.provider.adapters.DriverHistoryDao;
import com.solnonia.vtlib.sync.model.SyncType;
import com.solnonia.vtlib.sync.syncadapter.SyncManager;
import com.solnonia.vtlib.util.AssetManager;
import com.solnonia.vtlib.util.AssetStatusSync;
import com.solnonia.vtlib.util.DeviceUtils;
import com.solnonia.vtlib.util.DailyLogManager;
import com.solnonia.vtlib.util.HosAccountProperties;
import com.solnonia.vtlib.util.LogReportUtils;
import com.solnonia.vtlib.util.SharedPreferencesUtil;
import com.solnonia.vtlib.util.UserPermissionChecker;
import com.solnonia.vtlib.util.VtActivity;
import com.solnonia.vtlib.util.VinValidator;
import com.solnonia.vtlib.vehicle_list.PortType;
import com.solnonia.vtlib.vehicle_list.SampleVehicle;
import com.solnonia.vtlib.vehicle_list.VehicleAdapter;
import com.solnonia.vtlib.vehicle_list.VehicleRow;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.joda.time.DateTime;
import org.joda.time.LocalDate;

public class ConfirmOdometerDialog extends BaseDialogFragment implements EquipmentContract.EquipmentView {
    /**
     * Package-private, like the other injected fields below, so DialogFieldInjector in the same
     * package can assign it. inject must run before loadVehicles, saveOdometer or switchVehicle
     * use it.
     */
    AssetManager assetManager;

    AppPreferences preferences;

    DeviceUtils deviceUtils;
    SyncManager syncManager;
    DailyLogManager dailyLogStore;
    AssetStatusSync assetStatusSync;
    UserPermissionChecker userPermissionChecker;

    /**
     * Presenter that updateSelectedAsset uses to save an asset after a port type is chosen in its
     * row.
     */
    EquipmentContract.EquipmentPresenter assetUpdater;

    private SessionManager sessionHolder;
    private IUserSession userSession;
    private long userId;
    private EditText locationInput;
    private EditText odometerInput;
    private TextView manageTextView;
    private String pendingText = "";
    private OdometerUnits odometerUnits;
    private Button confirmButton;
    private TextView odometerUnitLabel;
    private VehicleAdapter vehicleAdapter;
    private RecyclerView vehicleList;
    private View dialogView;
    private String locationName;
    private double manualOdometer = 0d;
    /**
     * Starts true, so the first confirm with a suspicious reading shows the warning. The warning's
     * Yes sets it false and Cancel sets it back to true.
     */
    private boolean showOdometerWarning = true;
    /**
     * Set when EquipmentActivity is started, so the next onResume reloads the vehicle list.
     */
    private boolean returnedFromEquipment = false;
    /**
     * Replaced on each setupViews call with the histories of the asset resolved there. The confirm
     * handler takes the latest positive odometer from it.
     */
    private List<IDriverHistory> driverHistories = new ArrayList();
    private HosAccountProperties sessionStore;
    private AppComponent appComponent;
    private double engineOdometer;
    /**
     * logDate and driverDaily are written by switchVehicle each time it runs.
     */
    private LocalDate logDate;
    private IDriverDaily driverDaily;

    /**
     * Creates a new instance with the given manual odometer value.
     */
    public static ConfirmOdometerDialog newInstance(Double manualOdometer) {
        // Bundle.putDouble takes a primitive, so a null manualOdometer throws on unboxing here.
        // Only "manualOdometer" is stored, so the "location" entry read in onCreateDialog is
        // absent for instances made by this method.
        Bundle args = new Bundle();
        args.putDouble("manualOdometer", manualOdometer);
        ConfirmOdometerDialog dialog = new ConfirmOdometerDialog();
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public void onEquipmentSelected(IAsset assetModel) {
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Bundle args = getArguments();
        manualOdometer = args.getDouble("manualOdometer");
        // Bundle.getString yields null for a missing key, and setupViews then puts that value into
        // locationInput.
        locationName = args.getString("location");
        appComponent = VtApplication.getInstance().getAppComponent();
        sessionHolder = appComponent.getSessionManager();
        userSession = sessionHolder.getForegroundSession();
        userId = userSession.getPreferences().getUserServerId();
        sessionStore = appComponent.getHosAccountProperties();
        // Must come before loadVehicles below, which calls the injected assetManager.
        inject(appComponent);

        odometerUnits = userSession.getPreferences().getOdometerUnits();
        // Registration lets onEvent receive connection status events. dismiss and onDestroy undo
        // it.
        EventBus.getDefault()
                .register(this);
        // Requires a sticky VbusDataHolder to have been posted, because getStickyEvent returns
        // null otherwise and the chained call fails. The vbusData captured here is passed to every
        // later setupViews and save call from this dialog.
        VbusData vbusData = EventBus.getDefault()
                .getStickyEvent(VbusDataHolder.class)
                .getVbusData();
        engineOdometer = sessionHolder.getOdometer();
        dialogView = getActivity()
                .getLayoutInflater()
                .inflate(com.solnonia.vtlib.AppResources.Layout.dialog_confirm_odometer, null);
        vehicleList = (RecyclerView) dialogView.findViewById(AppResources.Ids.test_list_view);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        vehicleList.setLayoutManager(linearLayoutManager);
        odometerInput = (EditText) dialogView.findViewById(AppResources.Ids.et_odometer);
        manageTextView = (TextView) dialogView.findViewById(AppResources.Ids.manage_tv);
        SampleVehicle.pickRandom();
        final String vin = vbusData != null ? vbusData.getVin() : "";
        vehicleAdapter = new VehicleAdapter();
        vehicleAdapter.setListener(
                new VehicleAdapter.VehicleSelectionListener() {
                    @Override
                    public void onSelectionChanged() {
                        // Grey when the text is empty, no row is selected or the number is zero or
                        // less, and blue otherwise. This matches the rule in odometerTextWatcher.
                        if (TextUtils.isEmpty(odometerInput.getText().toString()) || vehicleAdapter
                                .getSelectedRow() == null || Long.valueOf(odometerInput.getText()
                                .toString()) <= 0) {
                            confirmButton.setTextColor(getResources().getColor(
                                    com.solnonia.vtlib.AppResources.ColorIds.dvir_afb9c2_day_4c5c6c_night));
                        } else {
                            confirmButton.setTextColor(
                                    getResources().getColor(com.solnonia.vtlib.AppResources.ColorIds.blue500));
                        }
                        // Rebinds the form for the new selection: histories are reloaded for that
                        // row's asset and the confirm listener is replaced so it captures the new
                        // row.
                        setupViews(vbusData);
                    }

                    @Override
                    public void onAddVehicleClicked() {
                        // Both the user preference and the account property must allow equipment
                        // management. Otherwise only a long toast is shown and no activity starts.
                        if (getUserPreferences().getShowManageEquipment()
                                && VtApplication.getInstance().getAppComponent()
                                .getHosAccountProperties()
                                .isDriverManageEquipmentAllowed()) {
                            Intent intent = new Intent(getActivity(), EquipmentActivity.class);
                            startActivity(intent);
                            // Set after starting the activity, so onResume reloads vehicles when
                            // the driver comes back and added equipment appears.
                            returnedFromEquipment = true;
                        } else {
                            Toast.makeText(getActivity(),
                                    getResources().getString(com.solnonia.vtlib.AppResources.StringResources.detect_message_no_manage),
                                    Toast.LENGTH_LONG)
                                    .show();
                        }
                    }
                });
        vehicleList.setAdapter(vehicleAdapter);
        loadVehicles();
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(
                getActivity());
        dialogBuilder.setView(dialogView)
                .setCancelable(false);
        AlertDialog alertDialog = dialogBuilder.create();
        // At creation, rows are added with selected set to false. With no row selected, setupViews
        // reads histories for the vehicle asset id stored in user preferences.
        setupViews(vbusData);
        return alertDialog;
    }

    @Override
    public void onLoadingChanged() {

    }

    @Override
    public void onSaveChanged(boolean saveState) {

    }

    @Override
    public void onErrorChanged(boolean error) {

    }

    @Override
    public void onResume() {
        super.onResume();
        // The list is reloaded only after returning from EquipmentActivity. Clearing the flag
        // keeps later resumes from rebuilding it.
        if (returnedFromEquipment && vehicleAdapter != null) {
            loadVehicles();
            returnedFromEquipment = false;
        }
    }

    /**
     * Builds rows from the session's assets of type Vehicle. With a VIN from the vehicle bus, only
     * vehicles whose VIN equals it are listed. With no match, or no VIN, every vehicle is
     * listed.
     */
    private void loadVehicles() {
        VbusData vbusData = EventBus.getDefault()
                .getStickyEvent(VbusDataHolder.class)
                .getVbusData();
        String vin = vbusData != null ? vbusData.getVin() : "";
        // A leading "-" is dropped before comparing, as it is from each asset VIN below. For
        // example, VIN "-1ABC" matches asset VIN "1ABC".
        vin = !TextUtils.isEmpty(vin) && vin.startsWith("-") ? vin.substring(1) : vin;
        List<VehicleRow> vehiclesRow = new ArrayList();
        // Assets come from the session's set ids, and each loop below keeps only those of type
        // Vehicle.
        List<IAsset> assetModelList = assetManager.findAssetsByIdArray(userSession.getSetIds());
        // Example: bus VIN "1ABC" with vehicles whose VINs are "1ABC", "-1ABC" and "2XYZ" gives
        // two rows, the first two.
        if (!TextUtils.isEmpty(vin)) {
            for (IAsset assetModel : assetModelList) {
                if (assetModel.getAssetType() == AssetType.Vehicle) {
                    String res = assetModel.getVin();
                    res = !TextUtils.isEmpty(res) && res.startsWith("-") ? res.substring(1) : res;
                    if (vin.equals(res)) {
                        addVehicleItem(assetModel, vehiclesRow);
                    }
                }
            }
        } else {
            for (IAsset assetModel : assetModelList) {
                if (assetModel.getAssetType() == AssetType.Vehicle) {
                    addVehicleItem(assetModel, vehiclesRow);
                }

            }
        }
        // After the no-VIN branch, this loop runs only when the session has no vehicles, so it
        // adds nothing then.
        if (vehiclesRow.size() == 0) {
            for (IAsset assetModel : assetModelList) {
                if (assetModel.getAssetType() == AssetType.Vehicle)
                    addVehicleItem(assetModel, vehiclesRow);
            }
        }
        // More than three rows fix the list height at 220 dp converted to pixels, so four or more
        // rows scroll inside it. Fewer rows leave the current height unchanged.
        if (vehiclesRow != null && vehiclesRow.size() > 3) {
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) vehicleList
                    .getLayoutParams();
            layoutParams.height = DeviceUtils.dpToPx(220);
            vehicleList.setLayoutParams(layoutParams);
        }
        // The VIN checked here is the one with the leading "-" already dropped.
        if (!VinValidator.isValidVin(vin)) {
            // Without a valid VIN, offer an extra row that has no asset
            VehicleRow vehicleRow = new VehicleRow();
            vehicleRow.asset = null;
            vehiclesRow.add(vehicleRow);
        }
        // The adapter receives a new list on each call, and notifyDataSetChanged redraws every
        // row.
        vehicleAdapter.setItems(vehiclesRow);
        vehicleAdapter.notifyDataSetChanged();
    }

    /**
     * Reloads driver histories for the selected row's asset, or for the preferred vehicle asset id
     * when no row is selected. It then binds the location, unit label, text watcher and confirm
     * listener. It runs at creation and on every selection change, so each call looks the views up
     * again in dialogView and rebinds them.
     */
    private void setupViews(VbusData vbusData) {
        double totalMobileDistance = 0.0;
        totalMobileDistance = vbusData != null ? vbusData.getOdometerKm() == null ? 0.0 : vbusData.getOdometerKm() : 0.0;
        if (totalMobileDistance != 0.0) {
            totalMobileDistance = LogReportUtils.calculateDistance(totalMobileDistance);
        }
        DriverHistoryDao historyDao = VtApplication.getInstance().getAppComponent().getDriverHistoryDao();
        VehicleRow row = vehicleAdapter.getSelectedRow();
        // The asset's getLocalId() value serves as its id here. It is used the same way for
        // getAssetStatus and saveAsset in this class.
        long assetId = row != null ? row.asset.getLocalId() : getUserPreferences().getVehicleAssetId();
        DateTime dateTime = DateTime.now();
        // The window reaches 30 * 365 = 10950 days back from now, so in practice it covers the
        // asset's whole history up to now.
        driverHistories = historyDao.findByAssetBetween(assetId, dateTime.minusDays(30 * 365),
                dateTime);
        double dailyLogLast = 0.0;
        if (vehicleAdapter.getSelectedRow() != null && vehicleAdapter.getSelectedRow()
                .asset != null && vehicleAdapter.getSelectedRow()
                .asset
                .getPortType() != null && vehicleAdapter.getSelectedRow()
                .asset
                .getPortType()
                .equals(PortType.OBD2.getLabel()) && driverHistories.size() > 0) {

            if (row != null) {
                for (int i = driverHistories.size() - 1; i >= 0; i--) {
                    if (driverHistories.get(i)
                            .getOdometerKm() > 0.0) {
                        dailyLogLast = driverHistories.get(i)
                                .getOdometerKm();
                        break;
                    }
                }
            } else {
                dailyLogLast = vbusData.getPhyoOdometerKM() > 0 ? vbusData
                        .getPhyoOdometerKM() : vbusData.getOdometerKm();
            }
        }

        if (!TextUtils.isEmpty(odometerInput.getText()
                .toString()) && odometerInput.getText()
                .toString()
                .length() > 0) {
            // Places the cursor after the existing text, for example after the fifth character for
            // "12345".
            odometerInput.setSelection(odometerInput.getText()
                    .toString()
                    .length());
        }
        locationInput = (EditText) dialogView.findViewById(AppResources.Ids
                .et_location);
        locationInput.setText(locationName);
        confirmButton = (Button) dialogView.findViewById(AppResources.Ids.btn_confirm);
        odometerInput.addTextChangedListener(odometerTextWatcher);
        odometerUnitLabel = (TextView) dialogView.findViewById(AppResources.Ids.odometerUnitTV);
        odometerUnitLabel.setText(odometerUnits.getLabel());
        // Each setupViews call replaces the previous listener, so the row captured here is always
        // the latest selection.
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks do nothing when there is no odometer text or no selected row. They also
                // do nothing when neither the row nor the row's asset has a port type.
                if (TextUtils.isEmpty(odometerInput.getText()
                        .toString())) {
                    return;
                }
                if (vehicleAdapter.getSelectedRow() == null) {
                    return;
                }
                if (TextUtils.isEmpty(vehicleAdapter.getSelectedRow()
                        .portType) && TextUtils.isEmpty(vehicleAdapter.getSelectedRow()
                        .asset
                        .getPortType())) {
                    return;
                }
                // The plausibility check runs only when a row was captured, the warning is armed
                // and histories exist. With no history the reading is saved directly.
                if (row != null) {
                    if (showOdometerWarning && driverHistories.size() > 0) {
                        double odometerPreValue = 0.0;
                        // Scans from the end of the list and keeps the first positive odometer,
                        // skipping zero entries. For odometers [500, 620, 0] it takes 620.
                        for (int i = driverHistories.size() - 1; i >= 0; i--) {
                            if (driverHistories.get(i)
                                    .getOdometerKm() > 0.0) {
                                odometerPreValue = driverHistories.get(i)
                                        .getOdometerKm();
                                break;
                            }
                        }
                        // The typed reading is converted from the user's units to kilometres
                        // before the difference is taken.
                        double currentOdometerValue = DeviceUtils.convertDistance(
                                Double.parseDouble(odometerInput.getText()
                                        .toString()), odometerUnits,
                                OdometerUnits.KILOMETERS);
                        double mileageValue = currentOdometerValue - odometerPreValue;
                        View collisionView = getActivity().getLayoutInflater()
                                .inflate(
                                        AppResources.Layout
                                                .confirm_odometer_warning,
                                        null);
                        // A rise above 1609.344 km or any drop triggers the warning. With 1000 km
                        // last recorded, an entry of 2700 gives 1700 and warns, 1500 gives 500 and
                        // saves, and 900 gives -100 and warns.
                        if (mileageValue > 1609.344 || mileageValue < 0.00) {
                            AlertDialog.Builder collisionDialogBuilder = new AlertDialog.Builder(
                                    getActivity())
                                    .setView(collisionView)
                                    .setPositiveButton("Yes",
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog,
                                                                    int id) {
                                                    // Yes disarms the warning and saves with the same
                                                    // captured bus data. Cancel only rearms it and
                                                    // leaves the dialog open.
                                                    showOdometerWarning = false;
                                                    saveOdometer(vbusData);
                                                }
                                            })
                                    .setNegativeButton("Cancel",
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog,
                                                                    int id) {
                                                    showOdometerWarning = true;
                                                }
                                            });
                            ((TextView) collisionView.findViewById(AppResources.Ids
                                    .odometerTv))
                                    .setText(getString(AppResources.StringResources.odometer_str,
                                            odometerInput.getText()
                                                    .toString()));
                            collisionDialogBuilder.create()
                                    .show();
                            // Returning here leaves saving to the warning's Yes button.
                            return;
                        }
                    }
                }
                saveOdometer(vbusData);
            }
        });
    }

    private void saveOdometer(VbusData vbusData) {
        // When the text is empty or not above zero, nothing is saved and the dialog stays open.
        if (!TextUtils.isEmpty(odometerInput.getText()
                .toString()) && Double.parseDouble(odometerInput.getText()
                .toString()) > 0) {
            // The asset resolved here is the session's primary asset or, without one, today's
            // daily log vehicle. It stays null when neither exists, and then asset status and its
            // timestamp are left alone.
            IAsset assetModel = null;
            if (assetManager.getPrimaryAsset(userSession) != null) {
                assetModel = assetManager.getPrimaryAsset(userSession);
            } else if (assetManager.getPrimaryAsset(userSession) == null && assetManager.getDailyVehicle(
                    userSession.getHosAlgorithm().getDailyForDate(LocalDate.now())) != null) {
                assetModel = assetManager.getDailyVehicle(
                        userSession.getHosAlgorithm().getDailyForDate(LocalDate.now()));
            }
            AssetStatus assetStatus = null;
            if (assetModel != null) {
                assetStatus = sessionHolder.getAssetStatus(assetModel.getLocalId());
                DeviceUtils.updateAssetTimestamp(assetModel);
            }
            VtActivity.totalMobileDistance = 0.0;
            // Records the current time as a string under "showConfirmOdometer".
            SharedPreferencesUtil.putString("showConfirmOdometer",
                    DateTime.now()
                            .toString());
            // Every value stored or posted below is this kilometre figure.
            double value = DeviceUtils.convertDistance(
                    Double.parseDouble(odometerInput.getText()
                            .toString()), odometerUnits,
                    OdometerUnits.KILOMETERS);
            // The manual value is kept on the bus data only when the resolved asset's port type
            // is the OBD2 port label. Otherwise it is set to 0.
            vbusData.setPhyoOdometerKM((assetModel != null && assetModel.getPortType() != null
                    && assetModel.getPortType()
                    .equals(PortType.OBD2.getLabel())) ? value : 0.0);
            // Reads the VIN of the selected row's asset, which must be non-null here. The leading
            // "-" is dropped as elsewhere, so the preference keys below use the bare VIN.
            String vin = vehicleAdapter.getSelectedRow()
                    .asset
                    .getVin();
            vin = !TextUtils.isEmpty(vin) && vin
                    .startsWith("-") ? vin.substring(1) : vin;
            // The selected row's asset also gets its timestamp updated when its serverId differs
            // from the resolved asset's.
            if (assetModel == null || assetModel.getServerId() != vehicleAdapter.getSelectedRow()
                    .asset
                    .getServerId()) {
                DeviceUtils.updateAssetTimestamp(vehicleAdapter.getSelectedRow()
                        .asset);
            }
            if (assetStatus != null) {
                assetStatus.setTotalOdometerKm(value);
                sessionHolder.setAssetStatus(assetStatus);
            }
            // Marks the current odometer source as "Manual" on the session manager.
            sessionHolder.setOdometerSource("Manual");
            // For VIN "1ABC" and 12345.6 km, this writes "12345.6" under
            // "vehicle_last_odometer1ABC", and the next call writes the current day of year, such
            // as "45", under "1ABC".
            SharedPreferencesUtil.putString("vehicle_last_odometer" + vin,
                    String.valueOf(value));
            SharedPreferencesUtil.putString(vin,
                    String.valueOf(DateTime.now()
                            .getDayOfYear()));

            // Subscribers receive the kilometre value through HoursEvent.
            EventBus.getDefault()
                    .post(new HoursEvent(value));

            // Runs before dismiss, while the adapter selection can still be read. The kilometre
            // value passed here replaces the bus odometer again in saveVehicleOdometer.
            updateSelectedAsset(vbusData, value);
            ConfirmOdometerDialog.this.dismiss();
        }
    }

    /**
     * Runs on the main thread. Any status that is not connected closes the dialog.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ConnectionStatusHolder event) {
        if (!event.getConnectionStatus()
                .isConnected()) {
            dismiss();
        }
    }

    @Override
    public void dismiss() {
        // super.dismiss runs first and then the subscriber is unregistered. onDestroy covers paths
        // where dismiss was not called.
        super.dismiss();
        EventBus.getDefault()
                .unregister(this);
    }

    @Override
    public void onDestroy() {
        // The check skips a second unregister after dismiss has already done it.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault()
                    .unregister(this);
        }
        super.onDestroy();
    }

    /**
     * Adds a vehicle item to the list of view row.
     *
     * @param assetModel The asset to add.
     * @param list       The list to add to.
     */
    private void addVehicleItem(IAsset assetModel, List<VehicleRow> list) {

        // Rows start unselected, with the port layout hidden and an empty port type, which
        // updateSelectedAsset reads later.
        VehicleRow vehicleRow = new VehicleRow();
        vehicleRow.asset = assetModel;
        vehicleRow.selected = false;
        vehicleRow.portLayoutVisible = false;
        vehicleRow.portType = "";
        list.add(vehicleRow);
    }

    /**
     * Does nothing without a selected row. An asset with a port type only has its odometer
     * saved. Otherwise the row's port type becomes the asset's VIN and the asset is saved through
     * the presenter. Both flags are true only for OBD2.
     */
    private void updateSelectedAsset(VbusData vbusData, double totalMobileDistance) {
        VehicleRow row = vehicleAdapter.getSelectedRow();
        if (row == null) {
            return;
        }
        IAsset assetModel = row.asset;
        if (!TextUtils.isEmpty(assetModel.getPortType())) {
            saveVehicleOdometer(assetModel, vbusData, totalMobileDistance);
        } else if (!TextUtils.isEmpty(row.portType)) {
            // The chosen port type is written to the asset before saveVehicleOdometer, so a
            // switchVehicle call there updates the asset with it.
            assetModel.setPortType(row.portType);
            boolean isObd2 = row.portType
                    .equals(PortType.OBD2.getLabel());
            saveVehicleOdometer(assetModel, vbusData, totalMobileDistance);
            // Re-sends the asset's existing fields along with the new port type. Both boolean
            // arguments carry the OBD2 result.
            assetUpdater.saveAsset(
                    AssetType.Vehicle,
                    assetModel.getLocalId(),
                    assetModel.getName(),
                    assetModel.getFieldMap(),
                    assetModel.getPlate(),
                    assetModel.getGpsSourceType(),
                    assetModel.getIftaStateValue(),
                    assetModel.getRegulationModeValue(),
                    isObd2,
                    isObd2,
                    assetModel.getVin(),
                    assetModel.getPortType());
        }
    }

    // save odometer on change
    private void saveVehicleOdometer(IAsset assetModel, VbusData vbusData, double totalMobileDistance) {
        // VINs are compared with a leading "-" dropped on both sides. Primary "-1ABC" and selected
        // "1ABC" match, so there is no switch. With no primary asset the compared value is empty,
        // so every VIN leads to a switch.
        IAsset baseAssetModel = assetManager.getPrimaryAsset(getUserSession());
        String temp = baseAssetModel != null ? baseAssetModel.getVin() : "";
        temp = !TextUtils.isEmpty(temp) && temp.startsWith("-") ? temp.substring(1) : temp;
        String vin = assetModel.getVin();
        vin = !TextUtils.isEmpty(vin) && vin.startsWith("-") ? vin.substring(1) : vin;
        // Overwrites the bus odometer with the confirmed kilometer value in both branches below. A
        // VIN matching the primary asset records the event directly. Any other VIN, including
        // an empty one, switches vehicle first.
        vbusData.setPhyoOdometerKM(totalMobileDistance);
        OdometerConfirmEvent event;
        if (!TextUtils.isEmpty(vin) && vin.equals(temp)) {
            event = new OdometerConfirmEvent(userSession, vbusData, "", DateTime.now());
        } else {
            // switchVehicle may post a new, empty sticky VbusData, but the event below still
            // carries the vbusData passed in.
            switchVehicle(assetModel);
            event = new OdometerConfirmEvent(userSession, vbusData, "", DateTime.now());
        }
        event.logDriverEvent();
    }

    /**
     * Colors the confirm button depending on the odometer input and the
     * vehicle selection.
     */
    TextWatcher odometerTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Example: "" or "0" gives grey, and "150" gives blue only while a row is selected.
            if (TextUtils.isEmpty(odometerInput.getText()
                    .toString()) || Long.valueOf(odometerInput.getText()
                    .toString()) <= 0) {
                confirmButton.setTextColor(getResources().getColor(
                        com.solnonia.vtlib.AppResources.ColorIds.dvir_afb9c2_day_4c5c6c_night));
            } else if (vehicleAdapter.getSelectedRow() != null) {
                confirmButton.setTextColor(getResources().getColor(com.solnonia.vtlib.AppResources.ColorIds.blue500));
            } else {
                confirmButton.setTextColor(getResources().getColor(
                        com.solnonia.vtlib.AppResources.ColorIds.dvir_afb9c2_day_4c5c6c_night));
            }
        }
    };

    @Override
    public void onActivityCreated(Bundle arg0) {
        super.onActivityCreated(arg0);
        // With setCancelable(false) on the builder and the key listener below, neither outside
        // touches nor the back key close the dialog. In this class, only a save and a disconnect
        // event dismiss it.
        getDialog().setCanceledOnTouchOutside(false);
        getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
                // Returning true for KEYCODE_BACK consumes the back key. Other keys return false
                // and get their normal handling.
                return keyCode == KeyEvent.KEYCODE_BACK;
            }
        });
    }

    @Override
    protected void inject(AppComponent appComponent) {
        // Builds a component from the app component and this dialog, then injects this dialog's
        // fields. onCreateDialog calls it before any injected field is used.
        AlertDialogComponentImpl.builder()
                .appComponent(appComponent)
                .dialog(this)
                .build()
                .inject(this);
    }


    /**
     * Makes the given asset the vehicle of the daily log for the current log date. When it differs
     * from that daily's vehicle, the vehicles-used list and the asset are updated, bus data and
     * asset status are reset and synced, and a DriverEvent is logged. The daily log is saved and
     * synced in every case, and a toast shows changes_saved or no_changes.
     */
    private void switchVehicle(IAsset assetModel) {
        boolean wasModified = false;
        String message;
        // The log date is turned into a string and parsed back. The resulting logDate and daily
        // log are kept in fields.
        String logLocalDate = getHosAlgorithm().getLogDate(DateTime.now())
                .toString();
        logDate = TextUtils.isEmpty(logLocalDate) ? getHosAlgorithm().getLogDate(DateTime.now()) : LocalDate.parse(
                logLocalDate);
        driverDaily = getHosAlgorithm()
                .getDailyForDate(logDate);
        IAsset activeAsset = assetManager.getDailyVehicle(driverDaily);
        StringBuilder finalLogMsg = new StringBuilder(
                "Switched ");

        // equals decides whether anything changes. An asset equal to the daily vehicle leaves
        // wasModified false and gives the no_changes toast.
        if (!assetModel.equals(activeAsset)) {
            wasModified = true;
            // AssetChangeFormatter combines the existing vehicles-used value with the new
            // vehicle's name.
            driverDaily.setListOfVehiclesUsed(
                    AssetChangeFormatter.format(driverDaily.getListOfVehiclesUsed(), assetModel.getName()));
            // With no previous vehicle the message reads "Switched vehicle  to vehicle A" for name
            // "A".
            String vehicleName = activeAsset == null ? "" : activeAsset.getName();
            finalLogMsg.append("vehicle ")
                    .append(vehicleName)
                    .append(" to vehicle ")
                    .append(assetModel.getName());
            assetManager.updateAsset(assetModel);
        }
        // Only the current log changes the preferred vehicle asset id, the GPS odometer flag, the
        // session assets and the current asset, and requests an incremental preference sync. For
        // an older log, only the daily itself changes.
        if (driverDaily.isCurrentLog()) {
            getUserPreferences().setVehicleAssetId(
                    assetModel.getLocalId());
            driverDaily.setUseGpsOdometer(assetModel.isUseGpsOdometer());
            assetManager.updateSessionAssets(userSession);
            sessionHolder.updateCurrentAsset();
            syncManager.requestUserPreferenceSync(SyncType.INCREMENTAL_SYNC, userSession);
        }
        // Saved and synced even when nothing changed.
        dailyLogStore.saveDailyAndSync(userSession, driverDaily);
        if (wasModified) {
            // Posts an empty sticky VbusData, so later getStickyEvent reads, including the one
            // below, no longer return the old bus values.
            EventBus.getDefault()
                    .postSticky(new VbusDataHolder(new VbusData()));
            assetStatusSync.syncAssetStatus(
                    userSession.getAccount(),
                    assetModel.getLocalId());
        }
        if (wasModified) {
            // For the current log, the DVIR preferences are reset. For another date, the message
            // gains " for " plus the date formatted "MMM dd, yyyy" and " log".
            if (driverDaily.isCurrentLog()) {
                saveDvirPreferences();
            } else {
                finalLogMsg.append(" for ")
                        .append(driverDaily.getLogDate()
                                .toString("MMM dd, yyyy"))
                        .append(" log");
            }
            // Reads the empty VbusData posted above, which the DriverEvent then carries.
            VbusData vbusData = EventBus.getDefault()
                    .getStickyEvent(VbusDataHolder.class)
                    .getVbusData();
            DriverEvent event = new DriverEvent(userSession, vbusData, finalLogMsg.toString(), DateTime.now());
            event.logDriverEvent();
            message = getAppContext().getString(AppResources.StringResources.changes_saved);
        } else {
            message = getAppContext().getString(AppResources.StringResources.no_changes);
        }
        Toast.makeText(getAppContext(),
                message,
                Toast.LENGTH_LONG)
                .show();
    }


    /**
     * Resets the stored DVIR choices in the private "com.solnonia.drivetraq.dvir.pref" file: a
     * pre-trip inspection, a driver inspector and an empty selected-forms map, which Gson writes
     * as "{}".
     */
    private void saveDvirPreferences() {
        SharedPreferences.Editor editor = getAppContext()
                .getSharedPreferences("com.solnonia.drivetraq.dvir.pref",
                        Context.MODE_PRIVATE)
                .edit();
        editor.putString("KEY_PREFS_LAST_INSPECTION_TYPE",
                InspectionType.PRE_TRIP.name());
        editor.putString("KEY_PREFS_LAST_INSPECTOR_TYPE",
                InspectorType.DRIVER.name());
        editor.putString("KEY_PREFS_LAST_SELECTED_DVIR_FORMS",
                new Gson().toJson(new HashMap()));
        // apply commits all three keys together and writes them to disk asynchronously.
        editor.apply();
    }
}
