/*
 * Dialog fragment that lists Wi-Fi Direct peers and pairs the chosen one with a vehicle asset.
 * While resumed it listens to a WifiDirectManager; the first resume starts discovery, and
 * onPeersChanged refills the list. Tapping a peer either finishes at once (already connected) or
 * asks for confirmation, then connectToDevice gets a PIN or uses push-button mode.
 * finishConnection disposes the manager, writes the device details into the asset, saves it,
 * starts the vbus service and dismisses. The fragment is retained, so the manager and list survive
 * configuration changes.
 */
package com.solnonia.vtlib.vbus.utils;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.p2p.WifiP2pDevice;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.support.v7.widget.DialogTitle;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.solnonia.drivertraq.dialogs.BaseDialogFragment;
import com.solnonia.model.IAsset;
import com.solnonia.vtlib.R;
import com.solnonia.vtlib.dialogs.ConfirmDialog;
import com.solnonia.vtlib.dialogs.ProgressDialogFragment;
import com.solnonia.vtlib.dialogs.vehicle.VbusConnector;
import com.solnonia.vtlib.preferences.AppPreferences;
import com.solnonia.vtlib.preferences.AppPreferencesActivity;
import com.solnonia.vtlib.preferences.VbusPreferenceFragment;
import com.solnonia.vtlib.util.AssetManager;
import com.solnonia.vtlib.vbus.utils.pairing.PinPairingDialog;
import com.solnonia.vtlib.vbus.utils.pairing.WifiDirectListener;
import com.solnonia.vtlib.vbus.utils.pairing.WifiDirectManager;
import com.solnonia.vtlib.vbus.utils.pairing.WifiP2pDeviceAdapter;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

public class WifiDirectPeerDialog extends BaseDialogFragment implements ProgressDialogFragment.ProgressDialogListener, WifiDirectListener {
    private WifiDirectManager presenter;
    private IAsset asset;
    private WifiP2pDevice selectedDevice;
    private ProgressBar progressBar;
    private Button discoverButton;
    /**
     * Retained across recreation, so automatic discovery runs only once per fragment instance.
     */
    private boolean firstResume = true;

    private ArrayAdapter<WifiP2pDevice> deviceAdapter;
    /**
     * Shared with the adapter. Click indices map straight into it, and onPeersChanged replaces its
     * contents in place so the adapter keeps seeing the same list.
     */
    private List<WifiP2pDevice> devices = new ArrayList<>();

    private AppPreferences preferences;
    private AssetManager dataStore;

    private DialogInterface.OnClickListener deviceClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(final DialogInterface dialogInterface, final int i) {
            selectedDevice = devices.get(i);
            switch (selectedDevice.status) {
                case WifiP2pDevice.CONNECTED:
                    // An already connected peer skips confirmation and reuses the PIN already
                    // stored on the asset. Statuses other than the three handled here do nothing.
                    finishConnection(selectedDevice, asset.getEldPin());
                    break;

                case WifiP2pDevice.INVITED:
                case WifiP2pDevice.AVAILABLE:
                    showConnectConfirmation();
                    break;
            }
        }
    };

    public static WifiDirectPeerDialog newInstance(IAsset asset) {
        WifiDirectPeerDialog fragment = new WifiDirectPeerDialog();
        Bundle arguments = new Bundle();
        arguments.putSerializable("ARG_SELECTED_VEHICLE", asset);
        fragment.setArguments(arguments);
        // Keeps presenter, devices, selectedDevice and firstResume when the activity is recreated.
        fragment.setRetainInstance(true);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A retained instance may still hold a manager, so one is created only when none exists.
        if (presenter == null) {
            presenter = new WifiDirectManager(getAppContext(), null);
        }
        deviceAdapter = new WifiP2pDeviceAdapter(getActivity(), devices, false);
        preferences = getApplicationComponent().getAppPreferences();
        dataStore = getApplicationComponent().getAssetManager();

        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_custom_title, null);
        DialogTitle title = (DialogTitle) view.findViewById(R.id.dialogTitle);
        title.setText(getString(R.string.wifi_direct_devices));
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);

        // Buttons are registered with null listeners here. The discover handler is replaced in
        // onStart so that pressing it does not dismiss the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), preferences.getThemeResId()))
                .setCustomTitle(view)
                .setPositiveButton(R.string.cancel, null)
                .setNegativeButton(R.string.discover_peers, null)
                .setSingleChoiceItems(deviceAdapter, -1, deviceClickListener);

        // Read from the arguments before any list click can use it.
        asset = (IAsset) getArguments().getSerializable("ARG_SELECTED_VEHICLE");

        return builder.create();
    }

    @Override
    public void onStart() {
        super.onStart();
        AlertDialog dialog = (AlertDialog) getDialog();
        if (dialog != null) {
            // getButton only returns the button once the dialog is shown, which is why this runs
            // in onStart rather than onCreateDialog.
            discoverButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
            discoverButton.setOnClickListener(v -> {
                // Add here to prevent dialog from auto-dismissing.
                startDiscovery();
            });

            Button useSampleButton = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
            // Opens the preferences screen at VbusPreferenceFragment and closes this dialog.
            useSampleButton.setOnClickListener(v -> {
                Intent intent = new Intent(getActivity(), AppPreferencesActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, VbusPreferenceFragment.class.getName());
                startActivity(intent);
                dismiss();
            });
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // A confirmation dialog that survived recreation is dismissed and shown again, so the one
        // on screen carries a listener set up by this fragment.
        checkConfirmation();

        if (presenter != null) {
            // Callbacks arrive only between resume and pause, so views are never touched while the
            // fragment is paused.
            presenter.addListener(this);

            if (firstResume) {
                firstResume = false;
                startDiscovery();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if (presenter != null) {
            presenter.removeListener(this);
        }
    }

    @Override
    public void onDestroyView() {
        Dialog d = getDialog();
        // Clearing the dismiss message stops the retained fragment's dialog from reporting a
        // dismissal when its view is torn down during recreation, which would otherwise close the
        // fragment.
        if (d != null && getRetainInstance()) {
            d.setDismissMessage(null);
        }
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // Final teardown releases the manager; finishConnection may already have done this and set
        // it to null.
        if (presenter != null) {
            presenter.dispose();
            presenter = null;
        }
        super.onDestroy();
    }

    private void checkConfirmation() {
        ConfirmDialog confirmationDialog = (ConfirmDialog) getFragmentManager().findFragmentByTag("ConfirmationToConnect");
        if (confirmationDialog != null) {
            confirmationDialog.dismiss();
            showConnectConfirmation();
        }
    }

    private void showConnectConfirmation() {
        // The tag is the one checkConfirmation looks up after a resume.
        ConfirmDialog confirmDialog = ConfirmDialog.newInstance("Connect?", "Connect to WVA Device?", null);
        confirmDialog.setListener(new ConfirmDialog.ConfirmDialogListener() {
            @Override
            public void onPositiveClick(DialogFragment dialog) {
                // Uses whichever device was selected at click time.
                connectToDevice(selectedDevice);
            }

            @Override
            public void onNegativeClick(DialogFragment dialog) {
            }

            @Override
            public void onNeutralClick(DialogFragment dialog) {
            }
        });
        confirmDialog.show(getActivity().getFragmentManager(), "ConfirmationToConnect");
    }

    private void startDiscovery() {
        if (preferences.isDebugMode()) {
            Toast.makeText(getAppContext(), getString(R.string.discover_peers), Toast.LENGTH_SHORT).show();
        }
        // The spinner shows and the button stays disabled until onPeersChanged reports results.
        progressBar.setVisibility(View.VISIBLE);
        discoverButton.setEnabled(false);
        presenter.discoverPeers();
    }

    private void connectToDevice(WifiP2pDevice device) {
        // Devices without WPS push-button support get a PIN dialog whose entry becomes the
        // password; push-button devices finish with an empty password.
        if (!device.wpsPbcSupported()) {
            String address = device.deviceAddress;
            PinPairingDialog pinDialog = PinPairingDialog.newInstance(device.deviceName, address);
            pinDialog.setListener(s -> finishConnection(device, s));
            pinDialog.show(getActivity().getFragmentManager(), "");
        } else {
            finishConnection(device, "");
        }
    }

    private void finishConnection(WifiP2pDevice device, String password) {
        // Disposing first stops further discovery callbacks. The null presenter makes onPause and
        // onDestroy skip their calls.
        if (presenter != null) {
            presenter.dispose();
            presenter = null;
        }
        String mode = device.wpsPbcSupported() ?
                getAppContext().getResources().getString(R.string.wifi_direct_push_button_mode) :
                getAppContext().getResources().getString(R.string.wifi_direct_pin_mode);

        // Name, mode label, MAC address and password go onto the asset. It is saved through
        // updateAsset before startVbusService receives the same object.
        asset.setEldDeviceNameText(device.deviceName).setEldConnectionTypeText(mode).setEldMacAddressText(device.deviceAddress).setEldPasswordText(password);
        dataStore.updateAsset(asset);

        VbusConnector.getInstance().startVbusService(asset, true);

        dismiss();
    }

    @Override
    public void onPeersChanged(List<WifiP2pDevice> peersList) {
        // Discovery results ended the wait, so the spinner hides and discovery can be started
        // again.
        progressBar.setVisibility(View.GONE);
        discoverButton.setEnabled(true);

        this.devices.clear();
        this.devices.addAll(peersList);
        deviceAdapter.notifyDataSetChanged();
    }

    @Override
    public void onConnected(InetAddress groupOwnerAddress) {
    }

    @Override
    public void onDisconnected() {
    }

    @Override
    public void onCancel(DialogFragment dialog, int which) {
        // Cancelling the progress dialog withdraws the pending connection request through the
        // manager.
        presenter.cancelConnectionRequest();
    }

    @Override
    public void onThisDeviceChanged(WifiP2pDevice device) {
    }

    @Override
    public void onFailure(WifiDirectManager.FailureReason reason, String message, Throwable throwable) {
    }
}
