/*
 * Shows a prompt that the user cannot cancel, offering to skip, go back or scan a QR code, and
 * reports each choice to a listener. The builder buttons get no handlers. They are rewired in
 * onStart, so skip and back dismiss the dialog explicitly while scan leaves it open. The scanner
 * is launched for this fragment, so its result comes back through onActivityResult before going to
 * the listener.
 */
package com.solnonia.vtlib.dialogs.vehicle;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.solnonia.drivertraq.dialogs.BaseDialogFragment;
import com.solnonia.vtlib.R;

public class QrScanDialog extends BaseDialogFragment {

    /**
     * Set only through setListener, with no activity fallback. With none set, the buttons still
     * dismiss but nothing is notified.
     */
    private QrScanListener listener;

    public static QrScanDialog newInstance() {
        QrScanDialog f = new QrScanDialog();
        // The back key and outside touches cannot close the dialog, so only the skip and back
        // buttons do.
        f.setCancelable(false);
        f.setRetainInstance(true);
        return f;
    }

    public void setListener(QrScanListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.configure_vbus_device)
                .setMessage(R.string.configure_digi_confirmation_message)
                .setPositiveButton(R.string.skip, null)
                .setNegativeButton(R.string.scan_qr_code, null)
                .setNeutralButton(R.string.back, null);

        return builder.create();
    }

    @Override
    public void onStart() {
        super.onStart();
        AlertDialog dlg = (AlertDialog) getDialog();
        if (dlg == null) return;

        // Replacing the button's click listener bypasses the alert's automatic dismiss, which is
        // why these handlers call dismiss() themselves.
        dlg.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(view -> {
            if (listener != null) listener.onSkipped(this);
            this.dismiss();
        });

        dlg.getButton(DialogInterface.BUTTON_NEUTRAL).setOnClickListener(view -> {
            if (listener != null) listener.onBack(this);
            this.dismiss();
        });

        dlg.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(view -> {
            // Wi-Fi is switched on before the scanner starts. The dialog is not dismissed, so it
            // is still present when the result arrives.
            getApplicationComponent().getNetworkUtils().enableWifi();
            startQrScan();
            if (listener != null) listener.onScanRequested(this);
        });
    }

    private void startQrScan() {
        // forFragment routes the scanner's result to this fragment's onActivityResult rather than
        // to the activity.
        IntentIntegrator integrator = IntentIntegrator.forFragment(this);
        integrator.initiateScan(java.util.Collections.singletonList(IntentIntegrator.QR_CODE));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case IntentIntegrator.REQUEST_CODE:
                // resultCode is not checked here, so the parsed result is forwarded even when the
                // user backed out of the scanner.
                IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
                if (listener != null) listener.onScanResult(this, scanResult);
                break;
        }
    }

    @Override
    public void onDestroyView() {
        if (getDialog() != null && getRetainInstance())
            getDialog().setDismissMessage(null);
        super.onDestroyView();
    }

    interface QrScanListener {
        void onScanRequested(DialogFragment dialog);
        void onScanResult(DialogFragment dialog, IntentResult scanResult);
        void onSkipped(DialogFragment dialog);
        void onBack(DialogFragment dialog);
    }
}
