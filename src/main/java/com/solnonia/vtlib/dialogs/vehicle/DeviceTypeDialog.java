/*
 * Offers a single-choice list of vehicle bus device types for one asset and reports the pick to a
 * DeviceTypeListener. newInstance stores the asset as an argument. onCreateDialog preselects the
 * asset's current device, or Geometris when it has none, and builds the list. Item taps only
 * update selectedDeviceType, and the Next and Back buttons hand that field or a back request to
 * the listener before dismissing. When a listener is already set at show time, show reports
 * PacificTrack at once instead.
 */
package com.solnonia.vtlib.dialogs.vehicle;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;

import com.solnonia.drivertraq.dialogs.BaseDialogFragment;
import com.solnonia.model.IAsset;
import com.solnonia.vtlib.AppResources.StringResources;
import com.solnonia.vtlib.preferences.AppPreferences;
import com.solnonia.vtlib.services.service_vbus.VbusDeviceName;
import com.solnonia.vtlib.util.AssetManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class DeviceTypeDialog extends BaseDialogFragment implements DialogInterface.OnClickListener {

    private AppPreferences preferences;
    /**
     * Holds the current choice. Because the instance is retained, it survives configuration
     * changes, and it is reloaded from the asset only when savedInstanceState is null.
     */
    private VbusDeviceName selectedDeviceType;
    private DeviceTypeListener listener;

    public static DeviceTypeDialog newInstance(IAsset asset) {
        DeviceTypeDialog fragment = new DeviceTypeDialog();

        Bundle args = new Bundle();
        args.putSerializable("ARG_SELECTED_VEHICLE", asset);
        fragment.setArguments(args);

        fragment.setCancelable(false);
        // Retaining the instance keeps this object, and with it listener and selectedDeviceType,
        // across activity recreation.
        fragment.setRetainInstance(true);
        return fragment;
    }

    public void setListener(DeviceTypeListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        preferences = getApplicationComponent().getPreferencesManager();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        IAsset asset = (IAsset) getArguments().getSerializable("ARG_SELECTED_VEHICLE");

        //check if savedInstance is null
        if (savedInstanceState == null) {
            // A recreated dialog skips this step, so the user's last tap is kept rather than reset
            // to the asset's stored device.
            selectedDeviceType = AssetManager.getAssetVbusService(asset);
        }

        //check if selectedDevice is empty or none, then set Default.
        if (selectedDeviceType == null || selectedDeviceType == VbusDeviceName.NONE) {
            selectedDeviceType = VbusDeviceName.Geometris;
        }

        List<VbusDeviceName> deviceList;

        // Simulation lists every enum value, NONE included; otherwise only the account's supported
        // devices appear.
        if (preferences.isSimulationEnabled()) {
            deviceList = Arrays.asList(VbusDeviceName.values());
        } else {
            deviceList = getAcctPropUtil().getSupportedVbusDevices();
        }


        final List<String> labelList = new ArrayList<>();
        final List<String> valueList = new ArrayList<>();

        //extract all device labels and write to description list
        Collections.sort(deviceList, (lhs, rhs) -> lhs.getLabel().compareTo(rhs.getLabel()));

        // Both lists are filled in sorted label order, so the index passed to the item click
        // points at the same device in valueList; with labels sorted as A, B, C, which=1 maps to
        // B's enum name.
        for (VbusDeviceName device : deviceList) {
            labelList.add(device.getLabel());
            valueList.add(device.name());
        }

        builder.setTitle(getString(StringResources.supported_vbus_devices));

        // indexOf gives -1 when the selected device is not in the list, for example the Geometris
        // default on an account that does not support it. That leaves no item checked, yet Next
        // would still report that device.
        int checked = valueList.indexOf(selectedDeviceType.name());

        builder.setSingleChoiceItems((CharSequence[]) labelList.toArray(new String[labelList.size()]), checked,
                (dialog, which) -> selectedDeviceType = VbusDeviceName.valueOf(valueList.get(which))
        );

        builder.setPositiveButton(getString(StringResources.next), this);

        builder.setNeutralButton(getString(StringResources.back), this);

        // DialogFragment applies the fragment's own cancelable flag (false from newInstance) to
        // its dialog, so this setting does not let back-press cancel it.
        builder.setCancelable(true);

        return builder.create();
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        super.show(manager, tag);

        // With a listener set, PacificTrack is selected right away
        if (listener != null) {
            // In VbusConnector.selectDeviceType the listener is always set before show, so there
            // PacificTrack is reported and the dialog dismissed right after it is added.
            listener.onDeviceTypeSelected(this, VbusDeviceName.PacificTrack);
            dismiss();
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE://next button
                if (listener != null) {
                    listener.onDeviceTypeSelected(this, selectedDeviceType);
                }
                break;

            case DialogInterface.BUTTON_NEUTRAL://back button
                if (listener != null) {
                    listener.onNeutralSelected(this);
                }
                break;
        }
        // Both buttons close the dialog whether or not a listener is set.
        dismiss();
    }

    @Override
    public void onDestroyView() {
        // Clearing the dismiss message keeps a retained fragment's dialog from being dismissed
        // when its view is destroyed during rotation.
        if (getDialog() != null && getRetainInstance()) {
            getDialog().setDismissMessage(null);
        }

        super.onDestroyView();
    }

    /**
     * Package-private, so only types in this package can implement it.
     */
    interface DeviceTypeListener {
        void onNeutralSelected(DialogFragment dialog);

        void onDeviceTypeSelected(DialogFragment dialog, VbusDeviceName deviceName);
    }
}
