/*
 * Non-cancelable prompt that offers either to disconnect from the vehicle bus or, when allowed, to
 * create an equipment record for the detected VIN. Instances come from the static factory;
 * onCreateDialog inflates the layout and bindViews wires the buttons, and onStart then blocks
 * cancel and outside touches. The yes path reads the VIN from the sticky VbusDataHolder event on
 * the default EventBus and opens NewEquipmentDialog targeted at this fragment. Both buttons then
 * dismiss this dialog.
 */
package com.solnonia.drivertraq.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.solnonia.drivertraq.equipment.dialog.NewEquipmentDialog;
import com.solnonia.model.IUserPreferences;
import com.solnonia.vtlib.AppResources;
import com.solnonia.vtlib.app.VtApplication;
import com.solnonia.vtlib.events.VbusDataHolder;
import com.solnonia.vtlib.model.impl.VbusData;

import org.greenrobot.eventbus.EventBus;

public final class NewVehicleDetectedDialog extends BaseDialogFragment {
    /**
     * Request code handed to NewEquipmentDialog through setTargetFragment.
     */
    private final int requestCode = 1;
    public TextView messageView;
    public TextView disconnectButton;
    public TextView yesButton;
    public static final Factory factory = new Factory();

    /**
     * The private constructor makes the static factory field the only instance, and createInstance
     * attaches an empty arguments bundle.
     */
    public static final class Factory {
        private Factory() {
        }

        public final NewVehicleDetectedDialog createInstance() {
            Bundle bundle = new Bundle();
            NewVehicleDetectedDialog dialog = new NewVehicleDetectedDialog();
            dialog.setArguments(bundle);
            return dialog;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstance) {
        View view = getActivity().getLayoutInflater().inflate(AppResources.Layout.dialog_new_vehicle_detected, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(view);
        builder.setCancelable(false);
        AlertDialog dialog = builder.create();
        bindViews(view);
        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Cancel is turned off again on the dialog itself, since onStart runs after the dialog
        // exists, and outside touches and key handling are set here too.
        getDialog().setCancelable(false);
        getDialog().setCanceledOnTouchOutside(false);
        getDialog().setOnKeyListener(NoOpKeyListener.INSTANCE);
    }

    public final void bindViews(View view) {
        this.messageView = (TextView) view.findViewById(AppResources.ViewIds.message);
        this.disconnectButton = (TextView) view.findViewById(AppResources.ViewIds.disconnect);
        this.yesButton = (TextView) view.findViewById(AppResources.ViewIds.yes);
        IUserPreferences userPrefs = getUserPreferences();
        // the "yes" button is only offered when the user may manage equipment
        boolean canManage = false;
        // The account setting is checked only when the user preference shows equipment management.
        // If either is false, the yes button is hidden and the message switches to the no-manage
        // text.
        if (userPrefs.getShowManageEquipment()) {
            canManage = VtApplication.getInstance().getAppComponent().getAccountProperties().isDriverManageEquipmentAllowed();
        }
        if (canManage) {
            this.yesButton.setVisibility(View.VISIBLE);
        } else {
            this.yesButton.setVisibility(View.GONE);
            this.messageView.setText(getResources().getString(AppResources.StringResources.detect_message_no_manage));
        }
        this.yesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View it) {
                // The equipment dialog is shown before this one is dismissed.
                NewVehicleDetectedDialog.this.showCreateEquipmentDialog();
                NewVehicleDetectedDialog.this.getDialog().dismiss();
            }
        });
        this.disconnectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View it) {
                NewVehicleDetectedDialog.this.disconnect();
                NewVehicleDetectedDialog.this.getDialog().dismiss();
            }
        });
    }

    public final void showCreateEquipmentDialog() {
        // Relies on a VbusDataHolder sticky event having been posted; its VIN seeds the new
        // equipment dialog.
        VbusData vbusData = EventBus.getDefault().getStickyEvent(VbusDataHolder.class).getVbusData();
        NewEquipmentDialog dialog = NewEquipmentDialog.createForVin(vbusData.getVin());
        dialog.setTargetFragment(this, this.requestCode);
        dialog.show(getFragmentManager(), "CreateEquipmentDialog");
    }

    public final void disconnect() {
        getApplicationComponent().getVbusManager().disconnect(true, getUserSession());
    }
}
