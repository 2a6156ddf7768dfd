/*
 * Shows details of the vehicle bus device linked to one asset: device label, registration id,
 * firmware version and connection duration. It offers buttons to close, disconnect, or open a
 * debug screen. onCreate reads the asset from the arguments; onCreateDialog finds the views,
 * fetches the duration calculator and binds the values. onStart replaces the close and disconnect
 * button handlers so that disconnect opens a confirmation instead of closing. The instance is
 * retained across recreation, and the actual disconnect runs only from the confirmation's positive
 * button.
 */
package com.solnonia.drivertraq.dialogs;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solnonia.hos.duration.TimeUtils;
import com.solnonia.model.IAsset;
import com.solnonia.vtlib.AppResources.Layout;
import com.solnonia.vtlib.AppResources.StringResources;
import com.solnonia.vtlib.AppResources.StyleIds;
import com.solnonia.vtlib.AppResources.ViewIds;
import com.solnonia.vtlib.dialogs.ConfirmDialog;
import com.solnonia.vtlib.events.VbusDataHolder;
import com.solnonia.vtlib.model.impl.VbusData;
import com.solnonia.vtlib.services.service_vbus.VbusDeviceName;
import com.solnonia.vtlib.services.service_vbus.VbusDeviceType;
import com.solnonia.vtlib.services.service_vbus.VbusServiceDebugActivity;
import com.solnonia.vtlib.util.AssetManager;
import com.solnonia.vtlib.util.ConnectionDurationCalculator;

public class VbusDeviceInfoDialog extends BaseDialogFragment {

    private static final String ARG_SELECTED_VEHICLE = "ARG_SELECTED_VEHICLE";

    private IAsset asset;
    private ConnectionDurationCalculator connectionHelper;

    private LinearLayout firmwareVersionLayout;
    private TextView firmwareVersionTv;
    private TextView deviceTypeTv;
    private TextView deviceConnectedTv;
    private TextView durationTv;

    public VbusDeviceInfoDialog() {
    }

    public static VbusDeviceInfoDialog newInstance(IAsset selectedVehicle) {
        VbusDeviceInfoDialog fragment = new VbusDeviceInfoDialog();

        Bundle b = new Bundle();
        b.putSerializable(ARG_SELECTED_VEHICLE, selectedVehicle);
        fragment.setArguments(b);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Retaining the instance keeps asset and connectionHelper across configuration changes;
        // onDestroyView checks this flag.
        setRetainInstance(true);

        asset = (IAsset) getArguments().getSerializable(ARG_SELECTED_VEHICLE);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View content = inflater.inflate(Layout.dialog_connected_vbus_device_info_layout, null);

        durationTv = (TextView) content.findViewById(ViewIds.vbusConnectedDuration);
        deviceConnectedTv = (TextView) content.findViewById(ViewIds.vbusDeviceConnected);
        firmwareVersionLayout = (LinearLayout) content.findViewById(ViewIds.vbusFirmwareVersionLL);
        firmwareVersionTv = (TextView) content.findViewById(ViewIds.vbusFirmwareVersionTv);
        deviceTypeTv = (TextView) content.findViewById(ViewIds.vbusTypeConnected);

        // Must be set before bindVbusInfo, which uses it for the duration text.
        connectionHelper = getApplicationComponent().getConnectionDurationCalculator();

        bindVbusInfo();

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), StyleIds.AppBaseTheme_Dialog_HosRecap);
        // Positive and neutral buttons get null listeners here; their real handlers are attached
        // in onStart once the buttons exist.
        builder
                .setTitle(getString(StringResources.connection_details))
                .setView(content)
                .setPositiveButton(getString(StringResources.cancel), null)
                .setNeutralButton(getString(StringResources.disconnect), null);

        // The debug button keeps the builder's default handling, so the dialog closes after the
        // debug activity is launched.
        builder.setNegativeButton(StringResources.debug, (dialog, which) -> {
            Intent intent = new Intent(getAppContext(), VbusServiceDebugActivity.class);
            startActivity(intent);
        });

        return builder.create();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Button listeners are set here so the disconnect button does not close the dialog by itself
        AlertDialog d = (AlertDialog) getDialog();
        // Guarded because getDialog() can return null, in which case no buttons are wired.
        if (d != null) {
            // Listeners set directly on the button views bypass AlertDialog's automatic dismiss,
            // so each handler must close the dialog itself; this one does so at once.
            d.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(v -> dismiss());

            d.getButton(DialogInterface.BUTTON_NEUTRAL).setOnClickListener(v -> confirmDisconnect());
        }
    }

    @Override
    public void onDestroyView() {
        // Keep a retained dialog from being dismissed together with its view
        if (getDialog() != null && getRetainInstance())
            getDialog().setDismissMessage(null);
        super.onDestroyView();
    }

    private void bindVbusInfo() {
        VbusDeviceName vbusDeviceName = AssetManager.getAssetVbusService(asset);
        VbusDeviceType vbusType = vbusDeviceName.getDeviceType();
        // Reads the last sticky VbusDataHolder posted on the default EventBus; such an event must
        // already have been posted when this dialog is built.
        VbusData vbusData = org.greenrobot.eventbus.EventBus.getDefault().getStickyEvent(VbusDataHolder.class).getVbusData();

        deviceTypeTv.setText(vbusDeviceName.getLabel());
        deviceConnectedTv.setText(vbusType.getRegistrationId(asset));
        firmwareVersionTv.setText(vbusData.getFirmwareVersion());
        // The firmware row is hidden when the version is null; its text is still set just before.
        firmwareVersionLayout.setVisibility(vbusData.getFirmwareVersion() == null ? View.GONE : View.VISIBLE);
        durationTv.setText(TimeUtils.formatDuration(connectionHelper.getConnectionDuration(asset), true));
    }

    private void confirmDisconnect(){

        String title = getString(StringResources.disconnect);
        // The confirmation message is formatted with the asset's name.
        String msg = String.format(getString(StringResources.confirm_disconnect_vbus_format), asset.getName());

        ConfirmDialog confirmDialog = ConfirmDialog.newInstance(title, msg, null);
        confirmDialog.setListener(new ConfirmDialog.ConfirmDialogListener() {
            @Override
            public void onPositiveClick(DialogFragment dialog) {
                // On confirmation, disconnects through the vbus manager with the current user
                // session, then closes this details dialog.
                getApplicationComponent().getVbusManager().disconnect(true, getUserSession());

                dismiss();
            }

            @Override
            public void onNegativeClick(DialogFragment dialog) {

            }

            @Override
            public void onNeutralClick(DialogFragment dialog) {

            }
        });
        // Shown through this fragment's fragment manager under a fixed tag.
        confirmDialog.show(getFragmentManager(), "DisconnectConfirmationDialog");
    }
}
