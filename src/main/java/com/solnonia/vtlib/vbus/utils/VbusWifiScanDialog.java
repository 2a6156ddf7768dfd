/*
 * Dialog that scans for Wi-Fi networks whose SSID starts with a given prefix and lists them
 * strongest first. A scan starts on resume and when the scan button is pressed. A receiver
 * registered on the app context then refills the shared scanResults list, refreshes the adapter
 * and re-enables the button. Picking a row stores the SSID on the selected asset, saves it through
 * AssetManager, starts the vbus service for that asset and dismisses the dialog. The fragment is
 * retained across configuration changes, so the list and the asset survive recreation.
 */
package com.solnonia.vtlib.vbus.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.v7.widget.DialogTitle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.solnonia.drivertraq.dialogs.BaseDialogFragment;
import com.solnonia.model.IAsset;
import com.solnonia.vtlib.AppResources;
import com.solnonia.vtlib.dialogs.vehicle.VbusConnector;
import com.solnonia.vtlib.preferences.AppPreferences;
import com.solnonia.vtlib.util.AssetManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class VbusWifiScanDialog extends BaseDialogFragment {

    public interface ScanDialogListener {
        void onBackClicked(DialogFragment dialog);
    }

    private static final String TAG = "ai";

    private ProgressBar progressBar;
    private AppPreferences preferences;
    private AssetManager assetManager;
    private Button scanButton;
    /**
     * Set once enabling Wi-Fi has been requested, so a rebuilt dialog does not ask again.
     * onActivityResult clears it.
     */
    private boolean wifiEnableRequested;
    private WifiManager wifiManager;
    private ScanResultAdapter adapter;
    /**
     * Shared by reference with the adapter, so the list shows whatever this list holds after
     * notifyDataSetChanged is called.
     */
    private List<ScanResult> scanResults = new ArrayList<>();
    private IAsset selectedVehicle;
    private String dialogTitle;
    private String wifiNamePrefix;

    private ScanDialogListener listener;

    /**
     * The arguments travel in the Bundle so they survive fragment recreation. The keys must match
     * the ones read in onCreate.
     */
    public static VbusWifiScanDialog newInstance(IAsset selectedVehicle, String dialogTitle, String namePrefix) {
        VbusWifiScanDialog fragment = new VbusWifiScanDialog();

        final Bundle args = new Bundle();
        args.putSerializable("ARG_SELECTED_VEHICLE", selectedVehicle);
        args.putString("ARG_DIALOG_TITLE", dialogTitle);
        args.putString("ARG_WIFI_PARTIAL_NAME", namePrefix);
        fragment.setArguments(args);
        return fragment;
    }

    private final BroadcastReceiver scanResultsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();

            if (action.equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
                scanResults.clear();

                for (android.net.wifi.ScanResult result : wifiManager.getScanResults()) {
                    if (result.SSID.startsWith(wifiNamePrefix)) {
                        scanResults.add(result);
                    }
                }

                // Sorts by descending level, which is the signal strength in dBm. compare(-40,
                // -70) gives -70 - (-40) = -30, so the -40 network comes first.
                Collections.sort(scanResults, (o1, o2) -> o2.level - o1.level);

                adapter.notifyDataSetChanged();
                // Re-enables the scan button that showProgress disabled.
                hideProgress();
            }
        }
    };

    /**
     * The position indexes the same sorted list that the rows show, so the SSID of the tapped row
     * is the one stored on the asset.
     */
    private AdapterView.OnItemClickListener itemClickListener = (parent, view, position, id) -> {
        ScanResult result = (ScanResult) adapter.getItem(position);
        selectedVehicle.setEldWifiSsidText(result.SSID);

        assetManager.updateAsset(selectedVehicle);
        VbusConnector.getInstance().startVbusService(selectedVehicle, true);

        dismiss();
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps fields such as scanResults and selectedVehicle across
        // rotation; onDestroyView works together with this.
        setRetainInstance(true);

        preferences = getApplicationComponent().getAppPreferences();
        assetManager = getApplicationComponent().getAssetManager();

        adapter = new ScanResultAdapter(getActivity(), scanResults);
        // Taken from the application context so that the manager does not hold on to the activity.
        wifiManager = (WifiManager) getAppContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        Bundle args = getArguments();
        selectedVehicle = (IAsset) args.getSerializable("ARG_SELECTED_VEHICLE");
        wifiNamePrefix = args.getString("ARG_WIFI_PARTIAL_NAME");
        dialogTitle = args.getString("ARG_DIALOG_TITLE");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Wi-Fi is switched on before the dialog is built, so the first scan in onResume can run.
        enableWifi();

        LayoutInflater inflater = getActivity().getLayoutInflater();
        final View view = inflater.inflate(AppResources.Layout.dialog_vbus_device_scan, null);

        ListView listView = (ListView) view.findViewById(AppResources.ViewIds.scanListView);
        // Replaces the adapter made in onCreate with one bound to the current activity. Both wrap
        // scanResults, so the receiver's refresh reaches this list view.
        adapter = new ScanResultAdapter(getActivity(), scanResults);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(itemClickListener);

        View titleView = inflater.inflate(AppResources.Layout.dialog_custom_title, null);
        DialogTitle titleTextView = (DialogTitle) titleView.findViewById(AppResources.ViewIds.dialogTitle);
        titleTextView.setText(dialogTitle);

        progressBar = (ProgressBar) titleView.findViewById(AppResources.ViewIds.progressBar);

        // The buttons get null listeners here. onStart replaces the scan and back handlers, so
        // those clicks no longer dismiss the dialog by default, while the positive Cancel button
        // keeps its default dismiss.
        AlertDialog dialog = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), preferences.getThemeResId()))
                .setCustomTitle(titleView)
                .setView(view)
                .setPositiveButton(android.R.string.cancel, null)
                .setNeutralButton(AppResources.StringResources.vbus_back_button, null)
                .setNegativeButton(AppResources.StringResources.vbus_configure_scan_devices, null)
                .create();

        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The buttons exist only once the dialog is shown, which is why they are wired up here and
        // not in onCreateDialog.
        AlertDialog alertDialog = (AlertDialog) getDialog();
        if (alertDialog != null) {
            scanButton = alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
            scanButton.setOnClickListener(v -> startScan());

            // Back notifies the listener, if one is set, before dismissing.
            alertDialog.getButton(DialogInterface.BUTTON_NEUTRAL).setOnClickListener(v -> {
                if (listener != null) {
                    listener.onBackClicked(VbusWifiScanDialog.this);
                }

                dismiss();
            });
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume registers the receiver and starts a scan; onPause unregisters it.
        startScan();
    }

    @Override
    public void onPause() {
        super.onPause();
        stopScan();
    }

    @Override
    public void onDestroyView() {
        if (getDialog() != null && getRetainInstance()) {
            // Clearing the dismiss message stops the retained dialog from being dismissed when its
            // view is torn down on rotation.
            getDialog().setDismissMessage(null);
        }

        super.onDestroyView();
    }

    public void setListener(ScanDialogListener l) {
        listener = l;
    }

    private class ScanResultAdapter extends BaseAdapter {

        private List<ScanResult> results;
        private LayoutInflater inflater = null;

        ScanResultAdapter(Context context, List<ScanResult> results) {
            this.results = results;
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return results.size();
        }

        @Override
        public Object getItem(int position) {
            return results.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View itemView, ViewGroup parent) {
            // Reuses a recycled row view when the list passes one in, and inflates a new row only
            // when it is null.
            if (itemView == null) {
                itemView = inflater.inflate(AppResources.Layout.list_row_vbus_lytxsv4_device_scan, null);
            }

            // Bind the UI elements
            final TextView signalStrengthTv = (TextView) itemView.findViewById(AppResources.ViewIds.signalStrengthTv);
            final TextView nameTv = ((TextView) itemView.findViewById(AppResources.ViewIds.nameTv));
            final TextView rowNumber = (TextView) itemView.findViewById(AppResources.ViewIds.rowNumberTv);

            // Show 1-based row number
            rowNumber.setText(String.valueOf(position + 1));

            final ScanResult row = results.get(position);
            nameTv.setText(row.SSID);
            // Formatted with Locale.US so the digits of the level do not change with the device
            // locale.
            signalStrengthTv.setText(String.format(Locale.US, getString(AppResources.StringResources.signal_strength_format), row.level));

            return itemView;
        }
    }

    private void enableWifi() {
        // Asks only while Wi-Fi is off, and only once until the flag is cleared.
        if (!wifiEnableRequested && !wifiManager.isWifiEnabled()) {
            wifiEnableRequested = true;
            wifiManager.setWifiEnabled(true);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The flag is cleared whatever the result, so a later enableWifi call can ask again.
        wifiEnableRequested = false;

        // Request code 1 with a result other than RESULT_OK leaves scanning disabled and tells the
        // user that Wi-Fi is not enabled.
        if (requestCode == 1) {
            if (resultCode != Activity.RESULT_OK) {
                scanButton.setEnabled(false);
                Toast.makeText(getActivity(), getString(AppResources.StringResources.error_wifi_not_enabled),
                        Toast.LENGTH_LONG).show();
            }
        }
    }

    private void startScan() {
        // Progress is shown and the button disabled before scanning. The receiver is registered
        // before startScan so the results broadcast is not missed.
        showProgress();
        getAppContext().registerReceiver(scanResultsReceiver, new IntentFilter(
                WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        wifiManager.startScan();
    }

    private void stopScan() {
        hideProgress();
        getAppContext().unregisterReceiver(scanResultsReceiver);
    }

    /**
     * Needs progressBar from onCreateDialog and scanButton from onStart.
     */
    private void showProgress() {
        progressBar.setVisibility(View.VISIBLE);
        scanButton.setEnabled(false);
    }

    private void hideProgress() {
        progressBar.setVisibility(View.GONE);
        scanButton.setEnabled(true);
    }
}
