/*
 * Runs a dialog that creates a new equipment asset or edits an existing one, collecting name,
 * plate, VIN, plate state, regulation mode, GPS source, vbus device settings and, for vehicles, a
 * port. The factory methods store the change type, the id and an optional VIN as arguments, and
 * onCreateDialog reads them. In edit mode it has the presenter load the equipment, which comes
 * back through bindAsset, then builds the spinners and the port selector. Spinner listeners and
 * bindAsset update shared fields such as assetType, vbusDeviceType and selectedPort, and the save
 * path reads them. Saving validates the input, checks the VIN with the server on a background
 * call, and only when the reply code is 200 passes the values to the presenter, whose result
 * returns through onEquipmentCreated or onEquipmentUpdated.
 */
package com.solnonia.drivertraq.equipment.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.solnonia.drivertraq.dialogs.BaseDialogFragment;
import com.solnonia.drivertraq.dialogs.EquipmentChangedEvent;
import com.solnonia.model.IAsset;
import com.solnonia.model.impl.AssetType;
import com.solnonia.model.impl.GpsSource;
import com.solnonia.model.impl.IftaState;
import com.solnonia.model.impl.RegulationMode;
import com.solnonia.vtlib.AppResources;
import com.solnonia.vtlib.app.VtApplication;
import com.solnonia.vtlib.dialogs.ErrorDialog;
import com.solnonia.vtlib.injection.AppComponent;
import com.solnonia.vtlib.injection.EquipmentComponentImpl;
import com.solnonia.vtlib.link.ApiClient;
import com.solnonia.vtlib.model.impl.Asset;
import com.solnonia.vtlib.model.impl.EldConfigParamEditor;
import com.solnonia.vtlib.preferences.AppPreferences;
import com.solnonia.vtlib.services.service_vbus.VbusDeviceName;
import com.solnonia.vtlib.sync.model.SyncType;
import com.solnonia.vtlib.sync.syncadapter.SyncManager;
import com.solnonia.vtlib.util.AssetManager;
import com.solnonia.vtlib.util.DeviceUtils;
import com.solnonia.vtlib.util.VinValidator;
import com.solnonia.vtlib.vehicle_list.PortType;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;
import org.joda.time.DateTime;
import org.joda.time.LocalDate;

/**
 * Serves as the view half of EquipmentContract. It also handles clicks on its own cancel and save
 * buttons, which the layout supplies instead of the standard AlertDialog buttons.
 */
public class NewEquipmentDialog extends BaseDialogFragment implements View.OnClickListener, EquipmentContract.EquipmentView {

    /**
     * Chooses between presenter.createEquipment and presenter.updateEquipment at save time. It
     * also sets the dialog title, the default regulation and GPS selections, and which asset the
     * config editors are built from.
     */
    private enum ChangeType {CREATE_NEW_EQUIPMENT, MODIFY_EXITING_EQUIPMENT}

    public static NewEquipmentDialog createNew() {
        // New equipment has no id yet, so -1 is stored, and the VIN argument is empty.
        return createWithChangeType(-1, ChangeType.CREATE_NEW_EQUIPMENT);
    }

    public static NewEquipmentDialog createForEdit(long equipmentId) {
        return createWithChangeType(equipmentId, ChangeType.MODIFY_EXITING_EQUIPMENT);
    }

    private static NewEquipmentDialog createWithChangeType(long equipmentId, ChangeType changeType) {
        // Passes an empty VIN, so these dialogs never take the import follow-up steps that run
        // when vehicleVin is non-empty.
        return newInstance(equipmentId, changeType, "");
    }


    /**
     * 导入车辆
     */
    public static NewEquipmentDialog createForVin(String vin) {
        // A non-empty VIN prefills the VIN field. It also makes save and cancel request an
        // incremental asset sync, and makes save post an EquipmentChangedEvent.
        return newInstance(-1, ChangeType.CREATE_NEW_EQUIPMENT, vin);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Clears the target fragment instead of saving the state
        setTargetFragment(null, -1);
    }

    /**
     * Packs the creation parameters into the fragment arguments so that onCreateDialog can read
     * them back. A null change type is stored as CREATE_NEW_EQUIPMENT.
     */
    public static NewEquipmentDialog newInstance(long equipmentId, ChangeType changeType, String vehicleVin) {
        Bundle args = new Bundle();
        args.putSerializable(CHANGE_TYPE_KEY, changeType == null ? ChangeType.CREATE_NEW_EQUIPMENT : changeType);
        args.putLong(EQUIPMENT_ID_KEY, equipmentId);
        args.putString(VEHICLE_VIN_KEY, vehicleVin);

        NewEquipmentDialog dialog = new NewEquipmentDialog();
        dialog.setArguments(args);

        // Retaining the instance keeps fields such as asset, selectedPort and the spinner-driven
        // values on the same object when the host activity is recreated.
        dialog.setRetainInstance(true);

        return dialog;
    }

    private static final String CHANGE_TYPE_KEY = "changeType";
    private static final String EQUIPMENT_ID_KEY = "equipmentId";
    private static final String VEHICLE_VIN_KEY = "vehicleVin";
    /**
     * Read from the arguments only in edit mode and later passed to updateEquipment. It stays 0
     * when creating.
     */
    private long equipmentId;

    private TextView titleView;
    private EditText equipmentNameEdit;
    private EditText licensePlateEdit;
    private Spinner assetTypeSpinner;
    private Switch calculatedEngineHrsSwitch;
    private Switch gpsOdometerSwitch;
    private ViewGroup vehicleInfoContainer;
    private Spinner licensePlateStateSpinner;
    private Spinner regulationModeSpinner;
    private Spinner gpsSourceSpinner;
    private ViewGroup additionalFieldsContainer;
    private Spinner vbusDeviceSpinner;
    /**
     * Starts as an empty list so validateConfigEditors passes and collectConfigParams adds no
     * editor keys until refreshConfigEditors runs after a vbus selection.
     */
    private List<EldConfigParamEditor> configEditors = Collections.emptyList();
    private EditText vinEdit;
    /**
     * Null while creating. In edit mode bindAsset sets it, and several methods branch on whether
     * it is null.
     */
    private IAsset asset;
    @Inject EquipmentContract.EquipmentPresenter presenter;
    @Inject public ApiClient apiService;
    @Inject SyncManager syncAdapter;

    private ChangeType changeType;

    private IftaState iftaState;
    /**
     * Defaults to Vehicle. bindAsset and assetTypeListener change it, and it decides VIN
     * validation, the VIN "-" prefix, whether config params are sent, and whether a port is
     * required.
     */
    private AssetType assetType = AssetType.Vehicle;
    private String vehicleVin = "";
    private GpsSource gpsSource;
    private RegulationMode regulationMode;
    private List<AssetType> assetTypes;
    private FrameLayout progressView;
    private VbusDeviceName vbusDeviceType = VbusDeviceName.NONE;
    /**
     * Holds enum names in the same order as the vbus spinner positions, so vbusDeviceListener can
     * turn a position back into a VbusDeviceName with valueOf.
     */
    private List<String> vbusDeviceNames;
    /**
     * Stays null for a trailer being edited or when the layout has no stub. assetTypeListener
     * checks for null before toggling it.
     */
    private ViewStub portTypeStub;
    /**
     * Label of the port the user tapped. It is empty until a selection is made, and both save
     * checks treat empty as "no port chosen".
     */
    private String selectedPort = "";
    @Inject AppPreferences preferences;

    @Override
    protected void inject(AppComponent appComponent) {
        // Builds the equipment component with this dialog as its view, then fills every @Inject
        // field (presenter, apiService, syncAdapter, preferences) on this instance.
        EquipmentComponentImpl.builder()
            .appComponent(appComponent)
            .equipment(this)
            .build()
            .inject(this);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Inflated with no parent because the AlertDialog built below becomes the container
        // through setView.
        View rootView = View.inflate(getActivity(), AppResources.Layout.dialog_new_equipment, null);

        changeType = (ChangeType) getArguments().getSerializable(CHANGE_TYPE_KEY);

        additionalFieldsContainer = (ViewGroup) rootView.findViewById(AppResources.ViewIds.additionalDeviceFieldsLL);
        assetTypeSpinner = (Spinner) rootView.findViewById(AppResources.ViewIds.assetTypesSpinner);
        vehicleInfoContainer = (ViewGroup) rootView.findViewById(AppResources.ViewIds.vehicleAdditionalInfoLL);
        equipmentNameEdit = (EditText) rootView.findViewById(AppResources.ViewIds.equipmentNameEt);
        licensePlateEdit = (EditText) rootView.findViewById(AppResources.ViewIds.licensePlateEt);
        licensePlateStateSpinner = (Spinner) rootView.findViewById(AppResources.ViewIds.licensePlateStateSpinner);
        regulationModeSpinner = (Spinner) rootView.findViewById(AppResources.ViewIds.regulationModeSpinner);
        gpsSourceSpinner = (Spinner) rootView.findViewById(AppResources.ViewIds.gpsSourceSpinner);
        vbusDeviceSpinner = (Spinner) rootView.findViewById(AppResources.ViewIds.vbusDeviceSpinner);
        vinEdit = (EditText) rootView.findViewById(AppResources.ViewIds.vinEt);
        calculatedEngineHrsSwitch = (Switch) rootView.findViewById(AppResources.ViewIds.useCalculatedEngineHrsSwitch);
        gpsOdometerSwitch = (Switch) rootView.findViewById(AppResources.ViewIds.useGpsOdometerSwitch);
        titleView = (TextView) rootView.findViewById(AppResources.ViewIds.tv_equipment_dialog_title);
        progressView = (FrameLayout) rootView.findViewById(AppResources.ViewIds.progressBar);

        rootView.findViewById(AppResources.ViewIds.btn_equipment_dialog_cancel).setOnClickListener(this);
        rootView.findViewById(AppResources.ViewIds.btn_equipment_dialog_save).setOnClickListener(this);

        int dialogTitle = AppResources.StringResources.st_new_equipment_dialog_title;
        int buttonTitle = AppResources.StringResources.st_add;

        if (changeType == ChangeType.MODIFY_EXITING_EQUIPMENT) {

            dialogTitle = AppResources.StringResources.st_modify_equipment_dialog_title;
            buttonTitle = AppResources.StringResources.st_save;

            // The views are looked up above before loadEquipment runs, because bindAsset writes
            // into them.
            equipmentId = getArguments().getLong(EQUIPMENT_ID_KEY);
            // In edit mode setupRegulationSpinner and setupGpsSpinner below dereference asset, so
            // they depend on bindAsset having run during this call.
            presenter.loadEquipment(equipmentId);
        } else {
            ((TextView)rootView.findViewById(AppResources.ViewIds.btn_equipment_dialog_save)).setText(AppResources.StringResources.add);
        }

        // This is an empty string for createNew and createForEdit. A non-empty value comes only
        // from createForVin.
        vehicleVin = getArguments().getString(VEHICLE_VIN_KEY);
        if (!TextUtils.isEmpty(vehicleVin)) {
            vinEdit.setText(vehicleVin);
        }

        // Each setup call reads the fields bindAsset may have set, such as assetType,
        // vbusDeviceType, iftaState and asset, so they must follow the edit-mode load above.
        setupAssetTypeSpinner();
        setupVbusSpinner();
        setupIftaSpinner();
        setupRegulationSpinner();
        setupGpsSpinner();

        AlertDialog.Builder adBuilder = new AlertDialog.Builder(getActivity());
        adBuilder.setView(rootView);

        titleView.setText(dialogTitle);
        // Called after the view lookups and after the edit-mode load, since it decides from the
        // bound asset whether the port choice is fixed or selectable.
        setupPortTypeSelector(rootView);

        return adBuilder.create();
    }

    @Override
    public void onStart() {
        super.onStart();

        AlertDialog dialog = (AlertDialog) getDialog();
        if (dialog != null) {
            Button positiveButton = dialog.getButton(Dialog.BUTTON_POSITIVE);
            // Sends the dialog's positive button through the same verification and save path as
            // the layout's save button.
            positiveButton.setOnClickListener(v -> verifyVinAndSave());
        }
    }

    @Override
    public void onDestroyView() {
        // Keeps a retained dialog from being dismissed together with its view
        if (getDialog() != null && getRetainInstance())
            getDialog().setDismissMessage(null);
        super.onDestroyView();
    }

    @Override
    public void bindAsset(IAsset asset) {

        // Copies the loaded asset's values into the fields that the spinner setup and the save
        // path read later.
        this.asset = asset;
        this.assetType = asset.getAssetType();
        this.gpsSource = asset.getGpsSourceType();
        this.iftaState = asset.getIftaStateValue();
        this.regulationMode = asset.getRegulationModeValue();
        // The vbus device comes from AssetManager rather than the asset itself. setupVbusSpinner
        // uses it to select the matching spinner entry.
        this.vbusDeviceType = AssetManager.getAssetVbusService(asset);

        // Hides the vehicle-only fields for any type other than Vehicle. assetTypeListener may
        // show them again if the user switches the type back.
        if (assetType != AssetType.Vehicle) {
            vehicleInfoContainer.setVisibility(View.GONE);
        }

        equipmentNameEdit.setText(asset.getName());
        equipmentNameEdit.requestFocus();
        licensePlateEdit.setText(asset.getPlate());
        calculatedEngineHrsSwitch.setChecked(asset.isUseManualEngineHours());
        gpsOdometerSwitch.setChecked(asset.isUseGpsOdometer());
        String vin=asset.getVin();
        // The stored VIN may carry the "-" prefix written by formatVin, so it is stripped for
        // display. For example, "-ABC123" shows as "ABC123".
        if (asset.getVin().startsWith("-")) {
            vin = asset.getVin().substring(1);
        }
        vinEdit.setText(vin);

        // The asset type cannot be changed when this asset's getLocalId matches the selected
        // vehicle or trailer id in user preferences. A trailer is always locked.
        boolean isAssignedEquipment = (
                asset.getLocalId() == getUserPreferences().getVehicleAssetId() ||
                asset.getLocalId() == getUserPreferences().getTrailerAssetId()
        );

        assetTypeSpinner.setEnabled(!isAssignedEquipment);
        if (asset.getAssetType() == AssetType.Trailer) {
            assetTypeSpinner.setEnabled(false);
        }
    }

    private void setupAssetTypeSpinner() {

        // Copied into an ArrayList because the list from Arrays.asList is fixed-size, and the
        // remove below would otherwise throw UnsupportedOperationException.
        assetTypes = new ArrayList<>(Arrays.asList(AssetType.values()));
        // With User removed, spinner position n matches assetTypes.get(n), which is how
        // assetTypeListener maps a selection back to a type.
        assetTypes.remove(AssetType.User);

        List<String> assetTypeNames = new ArrayList<>();
        for (int i = 0; i < assetTypes.size(); ++i) {
            assetTypeNames.add(assetTypes.get(i).name());
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(),
            AppResources.Layout.hos_spinner_item_dropdown, assetTypeNames);

        assetTypeSpinner.setAdapter(adapter);
        assetTypeSpinner.setOnItemSelectedListener(assetTypeListener);
        // Selects by enum name. For new equipment this is Vehicle, and in edit mode it is the
        // bound asset's type.
        assetTypeSpinner.setSelection(assetTypeNames.indexOf(assetType.name()));

        // 设置Spinner控件的字体颜色
        assetTypeSpinner.postDelayed(() -> {
            TextView spinnerTextView = (TextView) assetTypeSpinner.findViewById(AppResources.ViewIds.tvSpinnerDropdown);
            if (spinnerTextView != null) {
                if (assetTypeSpinner.isEnabled()) {
                    spinnerTextView.setTextColor(getResources().getColor(AppResources.ColorIds.dvir_4c5c6c_day_afb9c2_night));
                } else {
                    spinnerTextView.setTextColor(getResources().getColor(AppResources.ColorIds.txt_c9ced2_day_4c5c6a_night));
                }
            }
        }, 100);
    }

    /**
     * 车牌省份的下拉框
     */
    private void setupIftaSpinner() {

        List<String> iftaStateNames = new ArrayList<>();
        final List<IftaState> iftaStates = new ArrayList<>();

        // Position 0 is "None" and maps to null, so the two lists stay aligned: position n holds
        // IftaState.values()[n - 1].
        iftaStateNames.add(0, "None");
        iftaStates.add(0, null);

        for (IftaState state : IftaState.values()) {
            // Each label combines the state's name with its enum constant in parentheses.
            iftaStateNames.add(state.getStateName() + " (" + state.name() + ")");
            iftaStates.add(state);
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(),
            AppResources.Layout.hos_spinner_item_dropdown, iftaStateNames);

        licensePlateStateSpinner.setAdapter(adapter);
        licensePlateStateSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                iftaState = iftaStates.get(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // For new equipment iftaState is null, and indexOf(null) finds the null entry at index 0,
        // which selects "None". In edit mode the bound state is selected.
        licensePlateStateSpinner.setSelection(iftaStates.indexOf(iftaState));
    }

    private void setupRegulationSpinner() {
        ArrayAdapter<String> regAdapter = new ArrayAdapter<>(getActivity(),
            AppResources.Layout.hos_spinner_item, RegulationMode.getLabels());
        regAdapter.setDropDownViewResource(AppResources.Layout.hos_spinner_item_dropdown);
        regulationModeSpinner.setAdapter(regAdapter);

        // Regulation mode
        RegulationMode defaultRegMode;
        if (changeType == ChangeType.MODIFY_EXITING_EQUIPMENT) {
            defaultRegMode = asset.getRegulationModeValue();
        } else {
            defaultRegMode = RegulationMode.ELD;
        }

        // Selects the spinner entry whose index in values() matches the default mode. For example,
        // if ELD is the third constant, position 2 is selected.
        for (int i = 0; i < RegulationMode.values().length; i++) {
            if (defaultRegMode == RegulationMode.values()[i]) {
                regulationModeSpinner.setSelection(i);
            }
        }

        // Assigned directly so the field has a value even before the spinner reports a selection
        // through the listener.
        regulationMode = defaultRegMode;

        regulationModeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                regulationMode = RegulationMode.values()[position];
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // The account property decides whether the user may change the regulation mode. The colour
        // change below greys the text when the choice is locked.
        boolean regulationModeAllowed = getAcctPropUtil().isSpecifyRegulationModeAllowed();
        regulationModeSpinner.setEnabled(regulationModeAllowed);

        // 设置Spinner控件的字体颜色
        regulationModeSpinner.postDelayed(() -> {
            // Looks up tvSpinnerItem rather than tvSpinnerDropdown, because this adapter shows its
            // closed state with hos_spinner_item.
            TextView spinnerTextView = (TextView) regulationModeSpinner.findViewById(AppResources.ViewIds.tvSpinnerItem);
            if (spinnerTextView != null) {
                if (regulationModeAllowed) {
                    spinnerTextView.setTextColor(getResources().getColor(AppResources.ColorIds.dvir_4c5c6c_day_afb9c2_night));
                } else {
                    spinnerTextView.setTextColor(getResources().getColor(AppResources.ColorIds.txt_c9ced2_day_4c5c6a_night));
                }
            }
        }, 100);
    }

    private void setupGpsSpinner() {
        ArrayAdapter<String> gpsAdapter = new ArrayAdapter<>(
            getActivity(), AppResources.Layout.hos_spinner_item, GpsSource.getLabels());
        gpsAdapter.setDropDownViewResource(AppResources.Layout.hos_spinner_item_dropdown);

        gpsSourceSpinner.setAdapter(gpsAdapter);

        GpsSource defaultGpsMode;
        // Unlike setupRegulationSpinner, no assignment is made here. gpsSource comes only from
        // bindAsset or from the listener once it fires.
        if (changeType == ChangeType.MODIFY_EXITING_EQUIPMENT) {
            defaultGpsMode = asset.getGpsSourceType();
        } else {
            defaultGpsMode = GpsSource.EITHER_DEVICE;
        }

        for (int i = 0; i < GpsSource.values().length; i++) {
            if (defaultGpsMode == GpsSource.values()[i]) {
                gpsSourceSpinner.setSelection(i);
            }
        }

        gpsSourceSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // As with the regulation spinner, the position indexes GpsSource.values(), which
                // assumes getLabels() uses the same order.
                gpsSource = GpsSource.values()[position];
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    private void setupVbusSpinner() {

        List<VbusDeviceName> vbusDeviceNamesObjects;

        // Debug mode offers every VbusDeviceName constant. Otherwise only the devices the account
        // supports are offered.
        if (preferences.isDebugMode()) {
            vbusDeviceNamesObjects = Arrays.asList(VbusDeviceName.values());
        } else {
            vbusDeviceNamesObjects = getAcctPropUtil().getSupportedVbusDevices();
        }

        // Sorts by display label. In debug mode this sorts the Arrays.asList view in place, which
        // is allowed because sorting only sets elements.
        Collections.sort(vbusDeviceNamesObjects, (left,  right) -> left.getLabel().compareTo(right.getLabel()));

        // Outside debug mode NONE is placed first when the account list lacks it. In debug mode
        // NONE is already among all values and stays in its sorted position.
        if (!preferences.isDebugMode() && !vbusDeviceNamesObjects.contains(VbusDeviceName.NONE)) {
            vbusDeviceNamesObjects.add(0, VbusDeviceName.NONE);
        }

        // Two lists are built in step: labels for display, and enum names kept in the field for
        // mapping positions back.
        vbusDeviceNames = new ArrayList<>();
        List<String> vbusDeviceNamesLabels = new ArrayList<>();

        for (final VbusDeviceName obj : vbusDeviceNamesObjects) {
            vbusDeviceNamesLabels.add(obj.getLabel());
            vbusDeviceNames.add(obj.name());
        }

        ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<>(
            getActivity(), AppResources.Layout.hos_spinner_item_dropdown, vbusDeviceNamesLabels);

        vbusDeviceSpinner.setAdapter(spinnerAdapter);
        vbusDeviceSpinner.setOnItemSelectedListener(vbusDeviceListener);
        // Selects the entry for the current device, which is NONE by default or the one set by
        // bindAsset. The selection event then reaches vbusDeviceListener, which builds the config
        // editors.
        vbusDeviceSpinner.setSelection(vbusDeviceNames.indexOf(vbusDeviceType.name()));
    }

    /**
     * Throws away the previous editors and their entered values, then builds new ones for the
     * current device. An edit uses the bound asset as the source of values, and a new item uses a
     * fresh Asset.
     */
    private void refreshConfigEditors() {
        additionalFieldsContainer.removeAllViews();
        configEditors = vbusDeviceType.getDeviceType().createEditors(getActivity(), changeType == ChangeType.MODIFY_EXITING_EQUIPMENT ? asset : new Asset());

        LayoutInflater inflater = LayoutInflater.from(getActivity());

        for (EldConfigParamEditor editorView : configEditors) {

            // A separator line is added before each editor, so every editor row is preceded by
            // one.
            View view = inflater.inflate(AppResources.Layout.view_line_337a8b99_day_161b1f_night_5, null);

            view.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            additionalFieldsContainer.addView(view);

            // The cast requires each editor to already carry LinearLayout.LayoutParams. The row is
            // then fixed at 44 dp high with its content centred vertically.
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) editorView.getLayoutParams();
            lp.height = DeviceUtils.dpToPx(44);
            lp.gravity = Gravity.CENTER_VERTICAL;
            editorView.setLayoutParams(lp);

            editorView.setPadding(DeviceUtils.dpToPixelSize(15), 0, DeviceUtils.dpToPixelSize(15), 0);

            additionalFieldsContainer.addView(editorView);

            String name = editorView.getEldConfigParam().getKey();

            // Only new equipment gets a generated 10-character value for the "__eld_password"
            // parameter. Edited equipment keeps the value loaded from the asset.
            if (changeType == ChangeType.CREATE_NEW_EQUIPMENT && name.equals("__eld_password")) {
                editorView.setValue(DeviceUtils.randomString(10));
            }
        }
    }

    @Override
    public void showAlreadyExistsError() {
        // Shown as a separate error dialog, so this dialog and the user's input stay open behind
        // it.
        ErrorDialog dlg = ErrorDialog.newInstance(getResources()
            .getString(AppResources.StringResources.st_equipment_already_exist_msg));
        dlg.show(getFragmentManager(), "EquipmentExistsError");
    }

    @Override
    public void onEquipmentCreated(boolean isSuccess) {
        // On success a toast is shown and the dialog closes. On failure an error dialog appears
        // and this dialog stays open for another attempt.
        if (isSuccess) {
            Toast.makeText(getActivity(), getResources()
                .getString(AppResources.StringResources.st_equipment_successfully_added_msg), Toast.LENGTH_LONG).show();
            dismiss();
        } else {
            ErrorDialog dlg = ErrorDialog.newInstance("Failed to create equipment. Please try again.");
            dlg.show(getFragmentManager(), "EquipmentError");
        }
    }

    @Override
    public void onEquipmentUpdated(boolean isSuccess) {
        if (isSuccess) {
            // Before the dialog closes, the edited asset's name is removed from today's daily
            // vehicle and trailer lists. Each of the two methods decides for itself whether it
            // applies.
            updateVehicleAssignments();
            updateTrailerAssignments();
            Toast.makeText(getActivity(), getResources()
                .getString(AppResources.StringResources.st_equipment_successfully_updated_msg), Toast.LENGTH_LONG).show();
            dismiss();

        } else {
            ErrorDialog dlg = ErrorDialog.newInstance("Failed to update equipment. Please try again.");
            dlg.show(getFragmentManager(), "EquipmentError");
        }
    }

    /**
     * Only edited non-trailer equipment with a bound asset reaches the change below. It drops the
     * edited vehicle's entry from the vehicle list in the daily log for the carrier's current date.
     */
    private void updateVehicleAssignments() {

        if (changeType == ChangeType.CREATE_NEW_EQUIPMENT) {
            return;
        }

        if (asset == null) {
            return;
        }

        if (asset.getAssetType() == AssetType.Trailer) {
            return;
        }

        // toLogDate turns the current time into the carrier's log date, and that date's daily
        // record is read and then written back.
        LocalDate carrierToday = getHosAlgorithm().toLogDate(DateTime.now());
        List<String> assignVehicles = getHosAlgorithm().getDailyForDate(carrierToday).getListOfVehiclesUsed();

        if (assignVehicles.size() > 0) {
            // remove(Object) drops only the first entry equal to the asset's name. An absent name
            // leaves the list unchanged.
            assignVehicles.remove(asset.getName());
        }

        // Writes the list back to the daily record for the same carrier date.
        getHosAlgorithm().getDailyForDate(carrierToday).setListOfVehiclesUsed(assignVehicles);
    }

    /**
     * Runs for every asset type except Vehicle. A type that is neither Vehicle nor Trailer
     * therefore passes both this method and updateVehicleAssignments.
     */
    private void updateTrailerAssignments() {

        if (changeType == ChangeType.CREATE_NEW_EQUIPMENT) {
            return;
        }

        if (asset == null) {
            return;
        }

        if (asset.getAssetType() == AssetType.Vehicle) {
            return;
        }

        LocalDate carrierToday = getHosAlgorithm().toLogDate(org.joda.time.DateTime.now());
        List<String> assignedTrailers = getHosAlgorithm().getDailyForDate(carrierToday).getListOfTrailersUsed();

        // The trailer is matched by its name. remove(Object) drops only the first matching entry.
        if (assignedTrailers.size() > 0 && assignedTrailers.contains(asset.getName())) {
            assignedTrailers.remove(asset.getName());
        }

        getHosAlgorithm().getDailyForDate(carrierToday).setListOfTrailersUsed(assignedTrailers);
    }

    /**
     * Checks the name, then the VIN, then the config editors, stopping at the first failure. It
     * returns true only when every check passes. The VIN is checked only for vehicles, so a
     * trailer with an empty VIN can pass.
     */
    private boolean validateInput() {
        boolean correctInput = false;
        String vin = vinEdit.getText().toString().trim();
        String name = equipmentNameEdit.getText().toString().trim();

        if (TextUtils.isEmpty(name)) {
            equipmentNameEdit.setError(getString(AppResources.StringResources.error_required_name));
            equipmentNameEdit.setBackgroundResource(AppResources.DrawableIds.edit_text_error_style);
        } else if (!isAlphanumeric(name)) {
            equipmentNameEdit.setError(getResources().getString(AppResources.StringResources.st_equipment_name_alphanumeric_error));
            equipmentNameEdit.setBackgroundResource(AppResources.DrawableIds.edit_text_error_style);
        } else {
            equipmentNameEdit.setBackgroundResource(AppResources.DrawableIds.edit_text_style);
            if (assetType == AssetType.Vehicle && !VinValidator.isValidVin(vin)) {
                vinEdit.setError(getString(AppResources.StringResources.error_incorrect_vin));
                vinEdit.setBackgroundResource(AppResources.DrawableIds.edit_text_error_style);
            } else {
                vinEdit.setBackgroundResource(AppResources.DrawableIds.edit_text_style);
                correctInput = validateConfigEditors();
            }
        }
        return correctInput;

    }

    /**
     * Returns false as soon as any editor's shouldShow() is false, and true for an empty editor
     * list.
     */
    private boolean validateConfigEditors() {
        boolean isChecked = true;
        for (EldConfigParamEditor paramEditor : configEditors) {
            if (!paramEditor.shouldShow()) {
                isChecked = false;
                break;
            }
        }
        return isChecked;
    }

    /**
     * Adds a leading "-" to a non-empty VIN for every type except Trailer, unless one is already
     * there. For example, vehicle "ABC123" becomes "-ABC123", trailer "ABC123" stays "ABC123", and
     * an empty VIN stays empty.
     */
    private String formatVin(String vin) {
        String formattedVin = vin;
        if (!TextUtils.isEmpty(formattedVin) && !formattedVin.startsWith("-")) {
            if (assetType != AssetType.Trailer)
                formattedVin = '-' + vin;
        }
        return formattedVin;
    }

    private void verifyVinAndSave() {
        if (!validateInput()) return;

        // A vehicle must have a port. An existing one passes if its port type is already set, and
        // a new one needs a selection.
        if(asset!=null&&asset.getAssetType() == AssetType.Vehicle && TextUtils.isEmpty(selectedPort) && TextUtils.isEmpty(asset.getPortType())) {
            Toast.makeText(VtApplication.getInstance(), "You need to select a port for this vehicle", Toast.LENGTH_LONG).show();
            return;
        }

        // Covers new equipment, where there is no stored port to fall back on, so a tapped port is
        // required for vehicles.
        if (asset == null && assetType == AssetType.Vehicle && TextUtils.isEmpty(selectedPort)) {
            Toast.makeText(VtApplication.getInstance(), "You need to select a port for this vehicle", Toast.LENGTH_LONG).show();
            return;
        }
        // The progress view is hidden again when verification fails or the server answers with a
        // code other than 200. On success it stays up until the dialog is dismissed.
        progressView.setVisibility(View.VISIBLE);
        String name = equipmentNameEdit.getText().toString().trim();
        String plate = licensePlateEdit.getText().toString().trim();
        boolean useGpsOdometer = gpsOdometerSwitch.isChecked();
        boolean useManualEngineHours = calculatedEngineHrsSwitch.isChecked();
        String vin = vinEdit.getText().toString().trim().toUpperCase();

        // The prefix added by formatVin is removed again on the next lines, so the server gets the
        // bare VIN. For example, "abc123" becomes "ABC123", then "-ABC123", then "ABC123".
        vin = formatVin(vin);
        Map<String, String> elCongParamMap = collectConfigParams();

        if (vin.startsWith("-"))vin=vin.substring(1);
        long assetId=0;
        if(asset!=null){
            // The asset-id sent for verification is getServerId of the repository asset looked up
            // by this asset's getLocalId. New equipment sends 0.
            assetId=getApplicationComponent().getAssetRepository().getAsset(asset.getLocalId()).getServerId();
        }
        // The query parameters are the bare VIN and the asset id as a decimal string, for example
        // "0" for new equipment.
        Map<String, String> map = new HashMap<>();
        map.put("vin",vin);
        map.put("asset-id",assetId+"");
        // OkHttp runs these callbacks on a background thread. Every UI change below is therefore
        // posted to the main thread through runOnUiThread.
        apiService.newGzipGetCall(getUserSession().getAccount(),
                getString(AppResources.StringResources.verify_vin),map).enqueue(new Callback() {
            @Override public void onFailure(Call call, IOException e) {
                Log.d("EquipmentDialog", "onFailure");
                showVerifyError();
            }

            @Override public void onResponse(Call call, Response response) throws IOException {
                try {
                if (response.isSuccessful()) {
                    try {
                        // Expects a JSON array whose first object holds "message" and "code". An
                        // empty array or a missing key throws JSONException and leads to
                        // showVerifyError.
                        String body = response.body().string();
                        org.json.JSONArray arr = new org.json.JSONArray(body);
                        org.json.JSONObject obj = arr.getJSONObject(0);
                        String message =obj.getString("message");
                        int code = obj.getInt("code");
                        getActivity().runOnUiThread(new Runnable() {
                            @Override public void run() {
                                // The code inside the body decides the outcome, separately from
                                // the HTTP status already checked. Any value other than 200 shows
                                // the server's message and keeps the dialog open.
                                if (code == 200) {
                                    saveEquipment();
                                } else {
                                    progressView.setVisibility(View.GONE);
                                    Toast.makeText(getActivity(), message + "", Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                    } catch (org.json.JSONException e) {
                        e.printStackTrace();
                        showVerifyError();
                    }
                } else {
                    showVerifyError();
                }
                } finally {
                    // The finally block closes the response on every path, including the JSON
                    // error and non-success branches.
                    response.close();
                }
            }
        });
    }

    /**
     * Called from the OkHttp callback thread, so the progress view and the toast are handled on
     * the UI thread.
     */
    private void showVerifyError() {
        getActivity().runOnUiThread(() -> {
            progressView.setVisibility(View.GONE);
            Toast.makeText(getActivity(), "Failed to verify VIN. Please try again.", Toast.LENGTH_SHORT).show();
        });
    }

    /**
     * Reads the fields from the views again rather than taking them from verifyVinAndSave. This
     * VIN keeps the "-" prefix from formatVin when it is saved, which bindAsset strips for
     * display.
     */
    private void saveEquipment() {
        String name = equipmentNameEdit.getText().toString().trim();
        String plate = licensePlateEdit.getText().toString().trim();
        String vin = vinEdit.getText().toString().trim().toUpperCase();

        vin = formatVin(vin);
        Map<String, String> elCongParamMap = collectConfigParams();

        // A port already stored in the asset's port type wins over a new selection.
        // selectedPort is used only when none is stored.
        String port = "";

        if (asset!=null) {
            port =  asset.getPortType();
        }

        if (TextUtils.isEmpty(port) && !TextUtils.isEmpty(selectedPort)) {
            port = selectedPort;
        }

        // useManualEngineHours and useGpsOdometer are both true only when the port is the OBD2
        // label. The two switches filled in bindAsset are not read here.
        boolean oldEquipmentSwitch = port.equals(PortType.OBD2.getLabel());

        boolean useManualEngineHours = oldEquipmentSwitch;
        boolean useGpsOdometer = oldEquipmentSwitch;

        // Creation also passes the user id. An update passes equipmentId instead, since the
        // existing record is addressed by that id.
        switch (changeType) {
            case CREATE_NEW_EQUIPMENT:
                presenter.createEquipment(assetType, name, elCongParamMap, plate, gpsSource, iftaState, regulationMode, useManualEngineHours,
                    useGpsOdometer, vin, getUserId(), port);
                break;
            case MODIFY_EXITING_EQUIPMENT:
                presenter.updateEquipment(assetType, equipmentId, name, elCongParamMap, plate, gpsSource, iftaState, regulationMode, useManualEngineHours,
                    useGpsOdometer, vin, port);
                break;
        }

        // Only for a dialog opened by createForVin: it requests an incremental asset sync and
        // posts an EquipmentChangedEvent right after handing the data to the presenter.
        if (!TextUtils.isEmpty(vehicleVin)) {
            syncAdapter.requestAssetSync(SyncType.INCREMENTAL_SYNC, getUserSession());
            EventBus.getDefault().post(new EquipmentChangedEvent());
        }
    }

    /**
     * Returns an empty map for any type other than Vehicle, so only vehicles send device settings.
     */
    private Map<String, String> collectConfigParams() {
        Map<String, String> elConfigParams = new HashMap<>();

        if (assetType != AssetType.Vehicle) {
            return elConfigParams;
        }

        // The device name goes under "__eld_device" first. An editor using the same key would
        // overwrite it in this HashMap.
        elConfigParams.put("__eld_device", vbusDeviceType.name());

        for (EldConfigParamEditor paramEditor : configEditors) {
            elConfigParams.put(paramEditor.getEldConfigParam().getKey(), paramEditor.getEldConfigParam().getValue());
        }

        return elConfigParams;
    }

    private boolean isAlphanumeric(String str) {
        // Allows 1 to 10 ASCII letters or digits. For example, "TRUCK12" passes, and "TRUCK123456"
        // fails because it has 11 characters.
        return str.matches("^[0-9a-zA-Z]{1,10}$");
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == AppResources.ViewIds.btn_equipment_dialog_cancel) {
            // Cancelling an imported VIN still requests an asset sync, so cancel and save both
            // request one for that case.
            if (!TextUtils.isEmpty(vehicleVin)) {
                syncAdapter.requestAssetSync(SyncType.INCREMENTAL_SYNC, getUserSession());
            }
            dismiss();
        } else if (id == AppResources.ViewIds.btn_equipment_dialog_save) {
            verifyVinAndSave();
        }
    }

    private AdapterView.OnItemSelectedListener assetTypeListener =
        new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The position is looked up in assetTypes, which has User removed, so it matches
                // the spinner entries.
                assetType = assetTypes.get(position);
                vehicleInfoContainer.setVisibility(assetType == AssetType.Vehicle ?
                    View.VISIBLE : View.GONE);
                if (portTypeStub != null) {
                    // An inflated ViewStub passes setVisibility on to the view it inflated, so
                    // this shows or hides the port selector.
                    portTypeStub.setVisibility(assetType == AssetType.Vehicle ? View.VISIBLE : View.GONE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        };

    private AdapterView.OnItemSelectedListener vbusDeviceListener =
        new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Maps the position back to the enum through the stored names, then rebuilds the
                // editors for that device.
                vbusDeviceType = VbusDeviceName.valueOf(vbusDeviceNames.get(position));
                refreshConfigEditors();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        };

    private void setupPortTypeSelector(final View rootView) {
        // Trailers being edited get no port selector, and portTypeStub stays null.
        if (asset != null && asset.getAssetType() == AssetType.Trailer) {
            return;
        }
        portTypeStub = (ViewStub) rootView.findViewById(AppResources.ViewIds.port_type_view_stub);
        if (portTypeStub == null) return;

        // The stub can be inflated only once. It is inflated here on every dialog creation, and
        // its view then provides the three port options.
        portTypeStub.inflate();

        final TextView pin6TextView = ((TextView) rootView.findViewById(AppResources.ViewIds.eld_port_type_pin6));
        final TextView pin9TextView = ((TextView) rootView.findViewById(AppResources.ViewIds.eld_port_type_pin9));
        final TextView obdiiTextView = ((TextView) rootView.findViewById(AppResources.ViewIds.eld_port_type_obdii));
        String portType = "";
        if (asset != null) {
            portType = asset.getPortType();
        }
        // Without a stored port all three options are shown and can be tapped. With a stored port
        // no click listeners are set, so the port cannot be changed in this dialog.
        if (TextUtils.isEmpty(portType)) {
            pin6TextView.setOnClickListener(view -> {
                selectPort(pin6TextView, PortType.PIN6, pin9TextView, obdiiTextView);
            });

            pin9TextView.setOnClickListener(view -> {
                selectPort(pin9TextView, PortType.PIN9, pin6TextView, obdiiTextView);
            });

            obdiiTextView.setOnClickListener(view -> {
                selectPort(obdiiTextView, PortType.OBD2, pin6TextView, pin9TextView);
            });

            pin6TextView.setVisibility(View.VISIBLE);
            pin9TextView.setVisibility(View.VISIBLE);
            obdiiTextView.setVisibility(View.VISIBLE);
        } else {
            // The stored port is matched against each PortType label. A value that matches none
            // leaves all three options untouched.
            if (PortType.PIN6.getLabel().equals(portType)) {
                selectPort(pin6TextView, null, null, null);
            } else if (PortType.PIN9.getLabel().equals(portType)) {
                selectPort(pin9TextView, null, null, null);
            } else if (PortType.OBD2.getLabel().equals(portType)) {
                selectPort(obdiiTextView, null, null, null);
            }
        }
    }

    /**
     * With a null portType it only displays a stored port: it shows the target and sets its layout
     * weight to 0. With a non-null portType it records that port's label and deselects the other
     * two. For example, tapping the pin9 option sets selectedPort to PortType.PIN9's label and
     * clears pin6 and OBDII. In both cases the target ends up selected.
     */
    private void selectPort(View targetView, PortType portType, View other1, View other2) {
        if (portType == null) {
            targetView.setVisibility(View.VISIBLE);
            ((LinearLayout.LayoutParams)targetView.getLayoutParams()).weight = 0.0f;
        } else {
            selectedPort = portType.getLabel();
            other1.setSelected(false);
            other2.setSelected(false);
        }
        targetView.setSelected(true);
    }
}
