/*
 * Shows the bonded Bluetooth devices that suit an asset's vehicle-bus connection, lets the user
 * pick one, then saves its address and name on the asset and starts the vehicle-bus service.
 * onCreateDialog checks Bluetooth, fills the list adapter and schedules scanRunnable to reload the
 * list every 15 seconds. onStart wires the three buttons once the dialog exists.
 * deviceClickListener records the pick, and onDismiss stops the rescans. The fields devices and
 * deviceAddress are shared by all of these, and list rows are matched to devices by index.
 */
package com.solnonia.vtlib.vbus.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Toast;

import com.solnonia.drivertraq.dialogs.BaseDialogFragment;
import com.solnonia.model.IAsset;
import com.solnonia.vtlib.R;
import com.solnonia.vtlib.dialogs.vehicle.VbusConnector;
import com.solnonia.vtlib.preferences.AppPreferences;
import com.solnonia.vtlib.services.service_vbus.VbusDeviceName;
import com.solnonia.vtlib.util.AssetManager;
import com.solnonia.vtlib.util.DeviceFeatures;

import java8.util.stream.StreamSupport;
import java8.util.stream.Collectors;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.joda.time.Duration;

public class BluetoothScanDialogFragment extends BaseDialogFragment {

	/**
	 * Called when the user backs out or when the system Bluetooth enable request is refused; the
	 * connect path does not call it.
	 */
	public interface DismissListener {
		void onDialogClosed(DialogFragment fragment);
	}

	private static final Duration SCAN_INTERVAL = Duration.standardSeconds(15);

	private IAsset asset = null;
	/**
	 * The selected MAC address. onCreateDialog seeds it from the asset only while it is null, so
	 * with the instance retained a pick made before a configuration change survives.
	 */
	private String deviceAddress = null;
	private String deviceName = null;
	/**
	 * Bound to the looper of the thread that constructs the fragment; scanRunnable runs there.
	 */
	private Handler handler = new Handler();
	private Button connectButton = null;
	private VbusDeviceName connectionInfo;
	/**
	 * Same order as the adapter rows, so a row index from a click or from indexOfAddress addresses
	 * this list directly.
	 */
	private List<BluetoothDevice> devices = null;
	private ArrayAdapter<CharSequence> deviceAdapter = null;
	private ScanError scanError = null;
	private DismissListener dismissListener = null;
	private AppPreferences preferences;

	/**
	 * Reposts itself only while Bluetooth is present and enabled; once that check fails the cycle
	 * ends, and only onCreateDialog posts it again.
	 */
	private Runnable scanRunnable = new Runnable() {

		@Override
		public void run() {
			if (DeviceFeatures.hasBluetooth(getAppContext()) && BluetoothAdapter.getDefaultAdapter().isEnabled()) {
				refreshDeviceList(true);
				handler.postDelayed(scanRunnable, SCAN_INTERVAL.getMillis());
			}
		}
	};

	public static BluetoothScanDialogFragment newInstance(IAsset asset) {
		BluetoothScanDialogFragment dialogFragment = new BluetoothScanDialogFragment();

		Bundle args = new Bundle();
		args.putSerializable("ARG_SELECTED_VEHICLE", asset);
		dialogFragment.setArguments(args);
		// Retaining keeps asset, deviceAddress and deviceName across configuration changes;
		// onDestroyView works together with this.
		dialogFragment.setRetainInstance(true);

		return dialogFragment;
	}

	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		preferences = getApplicationComponent().getAppPreferences();
	}

	@Override public Dialog onCreateDialog(Bundle savedInstanceState) {
		asset = (IAsset) getArguments().getSerializable("ARG_SELECTED_VEHICLE");
		connectionInfo = AssetManager.getAssetVbusService(asset);

		String title = String
				.format(getString(R.string.bluetooth_scan_dialog_title_format), connectionInfo.getLabel());

		Context themedContext = new ContextThemeWrapper(getActivity(), preferences.getThemeResId());

		// Construct the dialog creation object
		AlertDialog.Builder builder = new AlertDialog.Builder(themedContext).setTitle(title);

		// Set up parameters for the device list
		if (deviceAddress == null) {
			// Preselects the device already stored on the asset.
			deviceAddress = asset.getEldMacAddress();
		}

		deviceAdapter = new ArrayAdapter<>(builder.getContext(), R.layout.select_dialog_singlechoice_appbase);

		// Empty until refreshed, so indexOfAddress yields -1 if no adapter is available to fill
		// it.
		devices = Collections.emptyList();
		// May also launch the system enable request, whose result arrives in onActivityResult with
		// request code 1.
		scanError = checkBluetoothState();

		if (scanError != null) {
			builder.setMessage(scanError.getMessage());
			builder.setPositiveButton(android.R.string.ok, (dialog, which) -> dialog.dismiss());
		} else {
			// If everything checks out, set up the dialog with the devices
			refreshDeviceList(false);
			// The dialog does not exist yet, so the selection cannot be set on its list; the
			// initial checked row is passed here instead, and -1 leaves no row checked.
			builder.setSingleChoiceItems(deviceAdapter, indexOfAddress(deviceAddress), deviceClickListener);
			// Null listeners just make the buttons appear. onStart replaces their click handlers,
			// so the dialog no longer closes on every click, for example on Pair.
			builder.setPositiveButton(getResources().getString(R.string.vbus_connect_button), null)
					.setNeutralButton(R.string.vbus_back_button, null)
					.setNegativeButton(R.string.pair, null);

			handler.postDelayed(scanRunnable, SCAN_INTERVAL.getMillis());
		}

		// Create the dialog object
		return builder.create();
	}

	@Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 1 is the enable request from checkBluetoothState. Any result other than OK
		// closes the dialog with a toast; otherwise the list is reloaded keeping the current
		// selection.
		if (requestCode == 1 && resultCode != Activity.RESULT_OK) {
			if (dismissListener != null) {
				dismissListener.onDialogClosed(this);
			}

			dismiss();
			Toast.makeText(getActivity(), getResources().getString(R.string.bluetooth_not_enabled), Toast.LENGTH_LONG).show();
		} else {
			refreshDeviceList(true);
		}
	}

	@Override public void onStart() {
		super.onStart();

		final AlertDialog dialog = (AlertDialog) getDialog();
		if (dialog != null) {
			connectButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
			Button pairButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
			Button backButton = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);

			// Enable the button only if the selected device is in the list
			connectButton.setEnabled(indexOfAddress(deviceAddress) != -1);

			// Override the connect button's onClickListener to save the selection before dismissing.
			connectButton.setOnClickListener(v -> {
				// With a Bluetooth error nothing is saved; connect just closes.
				if (scanError != null) {
					BluetoothScanDialogFragment.this.dismiss();
					return;
				}

				saveSelection();
				dismiss();
			});

			pairButton.setOnClickListener(view -> {
				Intent intent = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
				// Required because the activity is started from the application context rather
				// than from an activity.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

				getAppContext().startActivity(intent);
			});

			backButton.setOnClickListener(view -> {
				if (dismissListener != null) {
					dismissListener.onDialogClosed(this);
				}

				BluetoothScanDialogFragment.this.dismiss();
			});
		}
	}

	/**
	 * Save the selected device on the asset and connect to it.
	 */
	private void saveSelection() {
		// Example: asset holds "A" and "A" is selected, so nothing is written; selecting "B"
		// writes address and name. An empty selection never overwrites.
		boolean deviceWasChanged = !TextUtils.isEmpty(deviceAddress) && !TextUtils.equals(asset.getEldMacAddress(), deviceAddress);
		if (deviceWasChanged) {
			asset.setEldMacAddressText(deviceAddress).setEldDeviceNameText(deviceName);
			getApplicationComponent().getAssetRepository().updateAsset(asset);
		}

		// Runs whether or not the device changed.
		VbusConnector.getInstance().startVbusService(asset, true);
	}

	public void setDismissListener(DismissListener listener) {
		dismissListener = listener;
	}

	@Override public void onDismiss(DialogInterface dialogInterface) {
		super.onDismiss(dialogInterface);
		// Without this, the self-posting scan would keep running after the dialog is gone.
		handler.removeCallbacks(scanRunnable);
	}

	/**
	 * This method is used to disable the dismiss message with retained instances
	 */
	@Override
	public void onDestroyView() {
		// Otherwise destroying the view during a configuration change would send the dismiss
		// message and close the retained dialog.
		if (getDialog() != null && getRetainInstance()) {
			getDialog().setDismissMessage(null);
		}
		super.onDestroyView();
	}

	/**
	 * Returns an error only when the feature is missing. A disabled adapter triggers the enable
	 * prompt but still returns null, so the list is built, possibly empty.
	 */
	private ScanError checkBluetoothState() {
		if (!DeviceFeatures.hasBluetooth(getAppContext())) {
			return ScanError.BLUETOOTH_NOT_SUPPORTED;
		}

		if (BluetoothAdapter.getDefaultAdapter() != null && !BluetoothAdapter.getDefaultAdapter().isEnabled()) {
			startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), 1);
		}

		return null;
	}

	private void refreshDeviceList(boolean preserveSelection) {
		if (BluetoothAdapter.getDefaultAdapter() == null) {
			return;
		}

		// Only already-paired devices are listed; no discovery is started.
		devices = filterDevices(BluetoothAdapter.getDefaultAdapter().getBondedDevices());
		// String.valueOf turns a null name into "null", so the sort cannot throw; e.g. "MGN-1",
		// null, "BT-2" becomes "BT-2", "MGN-1", "null".
		Collections.sort(devices, (one, two) -> String.valueOf(one.getName()).compareTo(String.valueOf(two.getName())));
		CharSequence[] names = new CharSequence[devices.size()];

		for (int i = 0; i < devices.size(); i++) {
			BluetoothDevice device = devices.get(i);
			names[i] = device.getName() + " (" + device.getAddress() + ")";
		}

		deviceAdapter.clear();
		deviceAdapter.addAll(names);
		deviceAdapter.notifyDataSetChanged();

		final AlertDialog dialog = (AlertDialog) getDialog();
		// Rows may reorder after a reload, so the check mark and connect state are recomputed from
		// the address.
		if (dialog != null && preserveSelection) {
			dialog.getListView().setItemChecked(indexOfAddress(deviceAddress), true);
			connectButton.setEnabled(indexOfAddress(deviceAddress) != -1);
		}
	}

	private List<BluetoothDevice> filterDevices(Set<BluetoothDevice> devices) {
		List<BluetoothDevice> filtered = new ArrayList<>(devices);

		// Only ATBS_INTERPRETER narrows the list; every other type shows all bonded devices.
		switch (connectionInfo.getDeviceType()) {
			case ATBS_INTERPRETER:
				java8.util.function.Predicate<BluetoothDevice> atbsFilter = device -> {
					if (device.getName() != null) {
						// Keeps names starting with "BT" or "MGN"; unnamed devices are dropped.
						return device.getName().startsWith("BT") || device.getName().startsWith("MGN");
					}
					return false;
				};

				filtered = StreamSupport.stream(filtered).filter(atbsFilter).collect(Collectors.toList());
				break;
		}

		return filtered;
	}

	private int indexOfAddress(String address) {
		if (address != null && devices != null) {
			// Returns the matching position in devices, or -1 when the address or list is null or
			// nothing matches.
			for (int i = devices.size() - 1; i >= 0; i--) {
				final BluetoothDevice device = devices.get(i);
				if (device.getAddress().equals(address)) {
					return i;
				}
			}
		}

		return -1;
	}

	private DialogInterface.OnClickListener deviceClickListener = (dialog, which) -> {
		if (devices != null) {
			// which is the row position, valid for devices because both share one order.
			BluetoothDevice device = devices.get(which);
			deviceAddress = device.getAddress();
			deviceName = device.getName();
			connectButton.setEnabled(true);
		}
	};

	/**
	 * The message text is shown as the dialog body in place of the list.
	 */
	private enum ScanError {
		BLUETOOTH_OFF("Turn on Bluetooth to see list of devices."),
		BLUETOOTH_NOT_SUPPORTED("Unfortunately, your tablet does not support Bluetooth.");

		private ScanError(String msg) {
			message = msg;
		}

		String message;

		public String getMessage() {
			return message;
		}

	}

}
