/*
 * Scans for Bluetooth LE devices for ten seconds at a time and lists them in a dialog. When the
 * user taps a device, its address and name are written into the selected vehicle asset and the
 * vbus connection service is started. Each advert callback is posted to a handler and filtered by
 * the asset's device type, using advertised service UUIDs and name checks. Accepted devices are
 * de-duplicated by address and re-sorted in the shared list that the adapter displays. onResume
 * starts the scan, while onPause and a delayed runnable stop it, and a receiver registered in
 * onCreate and removed in onDestroy reacts to Bluetooth being switched on or off.
 */
package com.solnonia.vtlib.vbus.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.DialogTitle;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.pt.sdk.Uart;
import com.solnonia.drivertraq.dialogs.BaseDialogFragment;
import com.solnonia.model.IAsset;
import com.solnonia.vtlib.R;
import com.solnonia.vtlib.dialogs.vehicle.VbusConnector;
import com.solnonia.vtlib.diagnostics.DiagnosticLog;
import com.solnonia.vtlib.preferences.AppPreferences;
import com.solnonia.vtlib.services.service_logs.LogFileWriter;
import com.solnonia.vtlib.services.service_vbus.VbusDeviceName;
import com.solnonia.vtlib.services.service_vbus.VbusDeviceType;
import com.solnonia.vtlib.util.AssetManager;
import com.solnonia.vtlib.util.DeviceFeatures;
import com.solnonia.vtlib.vbus.valdelin.ble.ObdBleService;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;

import org.joda.time.Duration;

public class BleDeviceScanDialog extends BaseDialogFragment {
    private static final String LOG_TAG = "n";

    /**
     * Each scan is stopped by stopScanRunnable after this interval, so one press of the scan
     * button listens for 10000 ms.
     */
    private static final Duration SCAN_DURATION = Duration.standardSeconds(10);

    /**
     * Notified only when the user presses the dismiss button; selecting a device dismisses the
     * dialog without calling it.
     */
    public interface ScanListener {
        void onScanDismissed(DialogFragment dlg);
    }

    private DeviceAdapter deviceAdapter;
    /**
     * devices and addresses are kept in step: an address enters the set exactly when its device
     * enters the list, and clearDevices empties both together.
     */
    private List<ScannedDevice> devices = new ArrayList<>();
    private HashSet<String> addresses = new HashSet<>();

    /**
     * Bound to the looper of the thread that constructs the fragment; scan results and the stop
     * timer both run through it.
     */
    private Handler handler = new Handler();

    private AppPreferences prefs;
    private AssetManager assetUtil;

    private Button scanToggleButton;
    private ProgressBar progressBar;

    private BluetoothAdapter bluetoothAdapter;
    private IAsset selectedAsset;

    private ScanListener listener;
    /**
     * Set while the system enable-Bluetooth prompt is outstanding, so a recreated dialog does not
     * launch it again; onActivityResult clears it.
     */
    private boolean enableRequested;
    private RadioGroup sortOptions;
    /**
     * Device family of the selected asset, or NONE when no asset was passed; it drives both the
     * UUID filter and the name filter in the scan callback.
     */
    private VbusDeviceName vbusModel;

    public static BleDeviceScanDialog newInstance(IAsset vehicle) {
        BleDeviceScanDialog f = new BleDeviceScanDialog();
        Bundle bundle = new Bundle();
        bundle.putSerializable("ARG_SELECTED_VEHICLE", vehicle);
        f.setArguments(bundle);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps the list, the scan state and the receiver registration
        // across configuration changes, so onCreate and onDestroy are not repeated on rotation.
        setRetainInstance(true);
        selectedAsset = (IAsset) getArguments().getSerializable("ARG_SELECTED_VEHICLE");
        this.vbusModel = selectedAsset == null ? VbusDeviceName.NONE : AssetManager.getAssetVbusService(selectedAsset);
        // The adapter wraps the devices list itself, so sorting or adding to devices shows up
        // after notifyDataSetChanged.
        deviceAdapter = new DeviceAdapter(getActivity(), devices);

        assetUtil = getApplicationComponent().getAssetManager();
        prefs = getApplicationComponent().getAppPreferences();

        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        IntentFilter intentFilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        Context appContext = getAppContext();
        // Registered on the application context and paired with the unregister in onDestroy, so it
        // lives as long as the fragment instance rather than its view.
        appContext.registerReceiver(bluetoothStateReceiver, intentFilter);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // If Bluetooth is off or there is no adapter, the system prompt is launched with request
        // code 1, which onActivityResult checks.
        if (!enableRequested) requestBluetoothEnable();

        LayoutInflater inflater = getActivity().getLayoutInflater();

        View dialogView = inflater.inflate(R.layout.dialog_vbus_device_scan, null);
        ListView lv = (ListView) dialogView.findViewById(R.id.scanListView);
        lv.setAdapter(deviceAdapter);
        lv.setOnItemClickListener(itemClickListener);

        View titleView = inflater.inflate(R.layout.dialog_custom_title, null);
        DialogTitle dialogTitle = (DialogTitle) titleView.findViewById(R.id.dialogTitle);
        dialogTitle.setText(getAppContext().getResources().getText(R.string.select_device));
        progressBar = (ProgressBar) titleView.findViewById(R.id.progressBar);

        sortOptions = (RadioGroup) dialogView.findViewById(R.id.bleSortingOptions);
        sortOptions.setVisibility(View.GONE);
        sortOptions.setOnCheckedChangeListener((group, checkedId) -> {
            sortDevices(checkedId);
        });

        // The button listeners are null here because onStart replaces them; the negative button
        // serves as the scan button.
        return new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), prefs.getThemeResId()))
                .setCustomTitle(titleView)
                .setView(dialogView)
                .setNeutralButton(R.string.cancel, null)
                .setNegativeButton(R.string.vbus_configure_scan_devices, null)
                .create();
    }


    @Override
    public void onResume() {
        super.onResume();
        // Each resume clears the list and starts a fresh scan, pairing with stopScan in onPause.
        startScan();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Override the button click handlers here to prevent dismissal on button click
        AlertDialog dlg = (AlertDialog) getDialog();
        // Guarded because getDialog may return null; in that case the scan and dismiss buttons get
        // no handlers.
        if (dlg != null) {
            scanToggleButton = dlg.getButton(Dialog.BUTTON_NEGATIVE);
            scanToggleButton.setOnClickListener(v -> {
                startScan();
            });

            Button dismissButton = dlg.getButton(Dialog.BUTTON_NEUTRAL);
            dismissButton.setOnClickListener(v -> {
                if (listener != null) listener.onScanDismissed(BleDeviceScanDialog.this);
                dismiss();
            });
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Reset this flag just in case
        enableRequested = false;

        // User did not turn Bluetooth on.
        if (requestCode == 1 && resultCode != Activity.RESULT_OK) {
            // Only a refused request with code 1 disables scanning; the STATE_ON broadcast
            // re-enables the button once Bluetooth comes up.
            scanToggleButton.setEnabled(false);
            Context context = getAppContext();
            Toast.makeText(context, context.getString(R.string.bluetooth_not_enabled), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        stopScan();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        getAppContext().unregisterReceiver(bluetoothStateReceiver);
    }


    @Override
    public void onDestroyView() {
        // Remove this from the dialog so that the dialog can be retained across config changes
        if (getDialog() != null && getRetainInstance()) {
            getDialog().setDismissMessage(null);
        }
        super.onDestroyView();
    }

    /**
     * Sets the callback for the dismiss button; without one, dismissal notifies nobody.
     */
    public void inject(ScanListener listener) {
        this.listener = listener;
    }

    private void requestBluetoothEnable() {
        if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
            enableRequested = true;
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, 1);
        }
    }

    /**
     * Empties both the list and the address set so devices seen in an earlier scan can be listed
     * again, then refreshes the adapter.
     */
    private void clearDevices() {
        devices.clear();
        addresses.clear();
        deviceAdapter.notifyDataSetChanged();
    }

    private void startScan() {
        clearDevices();
        // Without LE support a toast is shown and neither the scan nor the timer starts, leaving
        // the list empty.
        if (!DeviceFeatures.hasBluetoothLe(getAppContext())) {
            Toast.makeText(
                    getAppContext(),
                    getAppContext().getString(R.string.error_bluetooth_not_supported) + " LE",
                    Toast.LENGTH_LONG
            ).show();
            return;
        }

        if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
            // The timer is posted together with the scan, so every started scan gets a matching
            // stop after SCAN_DURATION; if Bluetooth is off, nothing starts.
            handler.postDelayed(stopScanRunnable, SCAN_DURATION.getMillis());
            // The scan runs without a UUID filter; all filtering happens in leScanCallback.
            bluetoothAdapter.startLeScan(leScanCallback);
            showScanning();
        }
    }

    private void stopScan() {
        // Removing the pending stop first keeps an old timer from ending a later scan early;
        // stopLeScan is called even when no scan is running.
        handler.removeCallbacks(stopScanRunnable);
        if (bluetoothAdapter != null) bluetoothAdapter.stopLeScan(leScanCallback);
        hideScanning();
    }

    private void showScanning() {
        progressBar.setVisibility(View.VISIBLE);
        scanToggleButton.setEnabled(false);
    }

    private void hideScanning() {
        progressBar.setVisibility(View.GONE);
        scanToggleButton.setEnabled(true);
    }

    /**
     * Maps the asset's device type to the service UUIDs its adverts must carry. An empty array
     * turns UUID filtering off in the scan callback, so other types rely on the name checks there
     * or accept every device.
     */
    private UUID[] getScanServiceUuids() {
        switch (vbusModel.getDeviceType()) {
            case GEOMETRIS:
                return new UUID[]{ObdBleService.OBD_SERVICE.getUuid()};
            case ATLAS:
            case PACIFIC_TRACK:
                return new UUID[]{
                        Uart.RX_SERVICE_UUID
                };
            default:
                return new UUID[]{};
        }
    }

    /**
     * Any id other than sortByName, including -1, orders by RSSI descending, so -45 comes before
     * -70 and the strongest signal is first. Name order is case-insensitive with null names first.
     * The list is sorted in place, which the adapter sees because it holds the same list.
     */
    private void sortDevices(int checkedId) {
        Comparator<ScannedDevice> comparator;
        if (checkedId == R.id.sortByName) {
            //Sort by alphanumeric device name
            comparator = java8.util.Comparators.comparing(ScannedDevice::getName, java8.util.Comparators.nullsFirst(String::compareToIgnoreCase));
        } else {
            //Sort by signal strength
            comparator = Collections.reverseOrder(java8.util.Comparators.comparing(ScannedDevice::getRssi));
        }

        Collections.sort(devices, comparator);
        deviceAdapter.notifyDataSetChanged();
    }

    /**
     * Walks the raw advert as length-type-value records, where each length byte counts the type
     * byte plus the payload, and collects 16-bit and 128-bit service UUIDs. A null record yields
     * an empty list. A zero length, or a length running past the end, stops the walk and returns
     * the UUIDs found so far.
     */
    private List<UUID> parseServiceUuids(byte[] data) {
        List<UUID> uuids = new ArrayList<>();

        if (data == null) {
            return uuids;
        }

        int index = 0;
        // At least three bytes must remain (length, type and one payload byte) before another
        // record is read.
        while (index < data.length - 2) {
            int len = data[index++] & 0xFF;
            if (len == 0 || len > data.length - index) {
                break;
            }
            byte type = data[index++];

            switch (type) {
                case 0x02: // Partial list of 16-bit UUIDs
                case 0x03: // Complete list of 16-bit UUIDs
                    // len still counts the type byte, so a record of length 3 holds one UUID.
                    // Bytes 0x0F, 0x18 give 0x180F (low byte first), which expands to
                    // 0000180f-0000-1000-8000-00805f9b34fb, and len drops to 1, ending the loop.
                    while (len > 1) {
                        int uuid16 = data[index++] & 0xFF;
                        uuid16 += ((data[index++] & 0xFF) << 8);
                        len -= 2;
                        uuids.add(UUID.fromString(String.format("%08x-0000-1000-8000-00805f9b34fb", uuid16)));
                    }
                    break;

                case 0x06:// Partial list of 128-bit UUIDs
                case 0x07:// Complete list of 128-bit UUIDs
                    // Loop through the advertised 128-bit UUID's.
                    while (len >= 16) {
                        try {
                            // Wrap the advertised bits and order them.
                            ByteBuffer buffer = ByteBuffer.wrap(data, index++, 16).order(ByteOrder.LITTLE_ENDIAN);
                            // The 16 bytes arrive least-significant first, so the first
                            // little-endian long is the low half of the UUID and the second is the
                            // high half. index advances by 1 at wrap and by 15 in finally, 16 in
                            // total, whether or not the read succeeds.
                            long lDiff = buffer.getLong();
                            long mDiff = buffer.getLong();
                            UUID uuid = new UUID(mDiff, lDiff);
                            uuids.add(uuid);

                        } catch (IndexOutOfBoundsException e) {
                            Log.e(LOG_TAG, e.toString());
                            continue;
                        } finally {
                            // Move the offset to read the next uuid.
                            index += 15;
                            len -= 16;
                        }
                    }
                    break;

                default:
                    // Skips the payload of any other record type; the step is len - 1 because the
                    // type byte was already consumed.
                    index += len - 1;
                    break;
            }
        }

        return uuids;
    }

    /**
     * Turning Bluetooth off stops the scan, empties the list and disables the scan button. Turning
     * it on re-enables the button and refreshes the adapter reference but does not start a scan.
     */
    private final BroadcastReceiver bluetoothStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                if (state == BluetoothAdapter.STATE_OFF) {
                    Toast.makeText(context, context.getString(R.string.bluetooth_disabled), Toast.LENGTH_LONG).show();
                    stopScan();
                    clearDevices();
                    scanToggleButton.setEnabled(false);
                } else if (state == BluetoothAdapter.STATE_ON) {
                    Toast.makeText(context, context.getString(R.string.bluetooth_enabled), Toast.LENGTH_LONG).show();
                    scanToggleButton.setEnabled(true);
                    bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                }
            }
        }
    };


    /**
     * level comes from calculateSignalLevel with 5 levels, so it runs from 0 to 4; any other value
     * shows the empty bar icon.
     */
    private int signalIconFor(int level) {
        switch (level) {
            case 0:
                return R.drawable.ic_signal_bar_0;
            case 1:
                return R.drawable.ic_signal_bar_1;
            case 2:
                return R.drawable.ic_signal_bar_2;
            case 3:
                return R.drawable.ic_signal_bar_3;
            case 4:
                return R.drawable.ic_signal_bar_4;
            default:
                return R.drawable.ic_signal_bar_0;
        }
    }

    private Runnable stopScanRunnable = () -> {
        stopScan();
    };

    private BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
            // Posting runs the filtering and every change to devices and addresses on the
            // handler's thread, the same place where sorting and notifyDataSetChanged happen.
            handler.post(() -> {
                boolean isValid = true;

                //Filter out based on service UUID
                UUID[] serviceUuids = getScanServiceUuids();
                // When the type has service UUIDs, a device passes only if its advert lists at
                // least one of them.
                if (serviceUuids.length != 0) {
                    List<UUID> deviceUuids = parseServiceUuids(scanRecord);
                    isValid = false;
                    for (UUID uuid : serviceUuids) {
                        if (deviceUuids.contains(uuid)) {
                            isValid = true;
                            break;
                        }
                    }
                }

                //More filtering and creating ScannedDevice
                if (!isValid || addresses.contains(device.getAddress())) {
                    // An address already listed is dropped, so the RSSI shown for a device is the
                    // one from its first accepted advert in that scan.
                    return;
                }

                ScannedDevice scannedDevice = new ScannedDevice(device.getName(), device.getAddress(), rssi);
                boolean shouldAdd = false;
                // Three device types also need a name match: prefix ValdeLin, substring IOSiX or
                // prefix HarpBT, and a null name rejects the device. A rejected device's address
                // is not recorded, so its later adverts are checked again. Every other type
                // accepts any device that passed the UUID check.
                VbusDeviceType vbusDeviceType = vbusModel.getDeviceType();
                if (vbusDeviceType == VbusDeviceType.VALDELIN_LMU_4230BLE) {
                    //native LMU
                    if (device.getName() != null && device.getName().startsWith("ValdeLin")) {
                        shouldAdd = true;
                        addresses.add(device.getAddress());
                        devices.add(scannedDevice);
                    }
                } else if (vbusDeviceType == VbusDeviceType.IOSIX) {
                    // IoSix
                    if (device.getName() != null && device.getName().contains("IOSiX")) {
                        shouldAdd = true;
                        addresses.add(device.getAddress());
                        devices.add(scannedDevice);
                    }
                } else if (vbusDeviceType == VbusDeviceType.XIRGO) {
                    // Xirgo
                    if (device.getName() != null && device.getName().startsWith("HarpBT")) {
                        shouldAdd = true;
                        addresses.add(device.getAddress());
                        devices.add(scannedDevice);
                    }
                } else {
                    // Atlas/Geometris/Pacific Track etc
                    shouldAdd = true;
                    addresses.add(device.getAddress());
                    devices.add(scannedDevice);
                }

                // Re-sorting after each addition keeps the chosen order while results stream in; a
                // rejected device leaves the list untouched.
                if (shouldAdd) {
                    // With no button checked, getCheckedRadioButtonId returns -1, and sortDevices
                    // then uses signal-strength order.
                    int sortType = sortOptions.getCheckedRadioButtonId();
                    sortDevices(sortType);
                }
            });
        }
    };

    /**
     * Shows devices in list order with a 1-based row number, the address, the name and a signal
     * icon; it reuses a row view when the ListView passes one in.
     */
    private class DeviceAdapter extends BaseAdapter {
        private List<ScannedDevice> items;
        private LayoutInflater inflater = null;

        DeviceAdapter(Context context, List<ScannedDevice> device) {
            items = device;
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int i) {
            return items.get(i);
        }

        @Override
        public long getItemId(int i) {
            // Ids are positions, so they change whenever the list is re-sorted.
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup parent) {
            if (view == null)
                view = inflater.inflate(R.layout.list_row_vbus_ble_device_scan, parent, false);

            TextView address = (TextView) view.findViewById(R.id.addressTv);
            TextView name = (TextView) view.findViewById(R.id.nameTv);
            TextView sno = (TextView) view.findViewById(R.id.rowNumberTv);
            ImageView signalStrength = (ImageView) view.findViewById(R.id.strengthLevel);
            signalStrength.setVisibility(View.VISIBLE);

            sno.setText(String.valueOf(i + 1));
            ScannedDevice device = items.get(i);

            // Buckets RSSI into 5 levels, 0 to 4, for signalIconFor.
            int signalLevel = WifiManager.calculateSignalLevel(device.rssi, 5);

            address.setText(device.getAddress());
            name.setText(device.getName());

            signalStrength.setImageResource(signalIconFor(signalLevel));

            return view;
        }
    }

    /**
     * Stops the scan, then stores the tapped device's address and name on the selected asset and
     * saves it. It then starts the vbus service for that asset and closes the dialog without
     * notifying the listener.
     */
    private AdapterView.OnItemClickListener itemClickListener = (adapterView, view, i, l) -> {
        stopScan();
        ScannedDevice device = (ScannedDevice) deviceAdapter.getItem(i);

        selectedAsset.setEldMacAddressText(device.getAddress())
                .setEldDeviceNameText(device.getName());
        assetUtil.updateAsset(selectedAsset);

        DiagnosticLog.logConnectMessage("click device and try to connect to it",true);
        LogFileWriter.isEnabled("Select ELD: "+device.name+",address: "+device.address);

        // Start the service to connect to the selected vbus device
        VbusConnector.getInstance().startVbusService(selectedAsset, true);
        dismiss();
    };

    /**
     * Immutable snapshot of one device, taken from its first accepted advert.
     */
    private static class ScannedDevice {
        private final String name;
        private final String address;
        private final int rssi;

        ScannedDevice(String name, String address, int rssi) {
            this.name = name;
            this.address = address;
            this.rssi = rssi;
        }

        public String getName() {
            return name;
        }

        public String getAddress() {
            return address;
        }

        public int getRssi() {
            return rssi;
        }
    }
}
