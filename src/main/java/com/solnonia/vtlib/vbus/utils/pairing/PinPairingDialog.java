/*
 * Asks the user to accept a pairing invitation by entering a PIN, pre-filling the field with the
 * PIN stored for the asset whose MAC address was passed in. A caller builds it with newInstance,
 * may attach a listener, and shows it; onCreate obtains the asset repository that onCreateDialog
 * then queries. Accept passes the PIN to the listener and closes the dialog only when the PIN has
 * at least eight characters after trimming, while decline just closes it.
 */
package com.solnonia.vtlib.vbus.utils.pairing;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.solnonia.drivertraq.dialogs.BaseDialogFragment;
import com.solnonia.model.IAsset;
import com.solnonia.vtlib.AppResources;
import com.solnonia.vtlib.provider.adapters.AssetDbHelper;

public class PinPairingDialog extends BaseDialogFragment {

    public interface OnPinEnteredListener {
        public void onPinEntered(String pin);
    }

    private static final String ARG_DEVICE_NAME = "ARG_DEVICE_NAME";
    private static final String ARG_MAC_ADDESS = "ARG_MAC_ADDESS";

    private AssetDbHelper assetRepository;

    private EditText pinField;
    private OnPinEnteredListener listener;

    /**
     * Keeps the device name and MAC address in the fragment arguments, and marks the instance as
     * retained so the same fragment, with its listener field, outlives activity recreation.
     */
    public static PinPairingDialog newInstance(String deviceName, String macAddress) {
        PinPairingDialog dialog = new PinPairingDialog();
        dialog.setRetainInstance(true);

        Bundle args = new Bundle();
        args.putString(ARG_DEVICE_NAME, deviceName);
        args.putString(ARG_MAC_ADDESS, macAddress);
        dialog.setArguments(args);

        return dialog;
    }

    public PinPairingDialog setListener(OnPinEnteredListener listener) {
        this.listener = listener;
        return this;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before onCreateDialog, which looks the asset up through this repository.
        assetRepository = getApplicationComponent().getAssetDbHelper();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();

        args.getString(ARG_DEVICE_NAME);
        String macAddress = args.getString(ARG_MAC_ADDESS);

        View content = getActivity().getLayoutInflater().inflate(AppResources.Layout.dialog_pin_pairing_wifi_direct,null);
        pinField = (EditText) content.findViewById(AppResources.ViewIds.pinDigitsET);
        IAsset asset = assetRepository.findByMacAddress(macAddress);

        // With no matching asset or no stored PIN the field stays empty for the user to fill.
        if (asset != null && !TextUtils.isEmpty(asset.getEldPin()))
        {
            pinField.setText(asset.getEldPin());
        }

        AlertDialog dialog = new AlertDialog.Builder(getActivity())

                .setTitle(getString(AppResources.StringResources.invitation_to_connect))
                .setView(content)
                .setPositiveButton(AppResources.StringResources.accept, null)
                .setNegativeButton(AppResources.StringResources.decline, null)
                .create();

        // Click handlers are replaced after the dialog is shown because the builder's buttons
        // would close it on any click, and a too-short PIN must keep it open.
        dialog.setOnShowListener(dialogInterface -> {
            Button declineButton = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
            Button customButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
            customButton.setOnClickListener(v -> {

                String pinDigits = pinField.getText().toString();

                // Leading and trailing whitespace is not counted, so " 1234567 " counts as 7 and
                // is rejected; the untrimmed text is what reaches the listener.
                int pinLength = TextUtils.getTrimmedLength(pinDigits);

                if (pinLength < 8) {
                    pinField.setError(getString(AppResources.StringResources.error_pin_char_count_limit));
                    pinField.requestFocus();
                    return;
                }

                // The listener is optional; without one a valid PIN is accepted and the dialog
                // simply closes.
                if (listener != null) {
                    listener.onPinEntered(pinDigits);
                }

                PinPairingDialog.this.dismiss();
            });

            declineButton.setOnClickListener(v -> PinPairingDialog.this.dismiss());
        });

        return dialog;
    }

    @Override
    public void onDestroyView() {
        Dialog dialog = getDialog();
        // Clearing the dismiss message stops the view teardown of a retained instance from
        // dismissing the dialog.
        if ((dialog != null) && getRetainInstance()) {
            dialog.setDismissMessage(null);
        }
        super.onDestroyView();
    }


}
