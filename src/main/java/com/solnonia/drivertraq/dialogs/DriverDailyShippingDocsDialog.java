/*
 * Lets the driver edit the manifest number and shipper/commodity of today's driver daily. onAttach
 * gets the record from the HOS algorithm for the current time and builds a ModelObserver over the
 * driver-daily cache. The observer is registered only between onResume and onPause. On OK, the two
 * texts are sent as extras to the target fragment's onActivityResult, and this dialog does not
 * write the record itself. When the observer reports a change, the record is reloaded, an info
 * dialog announces it and the fields are refilled.
 */
package com.solnonia.drivertraq.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.solnonia.hvat.database.ModelObserver;
import com.solnonia.model.IDriverDaily;
import com.solnonia.vtlib.AppResources;
import com.solnonia.vtlib.dialogs.InfoDialog;
import com.solnonia.vtlib.provider.adapters.BaseRepository;

import org.joda.time.DateTime;

public class DriverDailyShippingDocsDialog extends BaseDialogFragment
		implements DialogInterface.OnClickListener, ModelObserver.Listener {
	private BaseRepository<IDriverDaily> _driverDailyProvider;
	private ModelObserver<IDriverDaily> _driverDailySync;
	/**
	 * The record shown in the fields, replaced each time a change is reported.
	 */
	private IDriverDaily _driverDaily;

	private EditText _manifestNumberEdit;
	private EditText _shipperCommodityEdit;

	public static DriverDailyShippingDocsDialog newInstance(String optionTitle) {
		Bundle b = new Bundle();
		DriverDailyShippingDocsDialog dialog = new DriverDailyShippingDocsDialog();
		b.putString("optionTitle", optionTitle);
		dialog.setArguments(b);
		return dialog;
	}

	@Override public void onAttach(Activity activity) {
		super.onAttach(activity);

		// onAttach runs before onCreateDialog, so the record is loaded before updateFields first
		// reads it.
		_driverDaily = getHosAlgorithm().getDriverDaily(DateTime.now());
		_driverDailyProvider = getApplicationComponent().getDriverDailyCache();
		_driverDailySync = new ModelObserver<IDriverDaily>(
				getAppContext().getContentResolver(), _driverDailyProvider, _driverDaily, this);
	}

	@Override public void onResume() {
		super.onResume();
		// Change callbacks arrive only while the dialog is resumed; onPause unregisters the
		// observer.
		_driverDailySync.register();
	}

	@Override public void onPause() {
		super.onPause();
		_driverDailySync.unregister();
	}

	@Override public Dialog onCreateDialog(Bundle savedInstanceState) {
		LayoutInflater inflater = getActivity().getLayoutInflater();
		View content = inflater.inflate(
				AppResources.Layout.dialog_driver_option_shipping_docs, null);

		_manifestNumberEdit   = (EditText) content.findViewById(
				AppResources.ViewIds.manifestNumberET);
		_shipperCommodityEdit = (EditText) content.findViewById(
				AppResources.ViewIds.shipperCommodityET);

		// Fills both fields from the record before the dialog is built.
		updateFields();

		String title = (String) getArguments().getSerializable("optionTitle");

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		// Cancel has no listener, so it only closes the dialog and no result reaches the target.
		builder.setTitle(title)
		       .setView(content)
		       .setPositiveButton(android.R.string.ok, this)
		       .setNegativeButton(android.R.string.cancel, null);

		return builder.create();
	}

	@Override public void onClick(DialogInterface dialog, int which) {
		// Only OK sends a result, and it calls the target fragment directly, so the caller must
		// set a target fragment first.
		if (which == DialogInterface.BUTTON_POSITIVE) {
			Intent data = new Intent();
			data.putExtra("manifestNumber",
					_manifestNumberEdit.getText().toString());
			data.putExtra("shipperCommodity",
					_shipperCommodityEdit.getText().toString());
			getTargetFragment().onActivityResult(getTargetRequestCode(),
					Activity.RESULT_OK, data);
		}
	}

	@Override public void onValueChanged(long modelId, long otherId) {
		// The id comes from the observer, and the record is reloaded from the same cache.
		_driverDaily = _driverDailyProvider.findById(modelId);
		InfoDialog.newInstance("Driver Daily Updated",
				"A more recent version of this driver daily has been " +
				"downloaded. The display will now update.",
				"OK", null).show(getFragmentManager(), null);
		// Refilling the fields overwrites anything the user has typed.
		updateFields();
	}

	private void updateFields() {
		_manifestNumberEdit.setText(_driverDaily.getShippingDocsManifestNo());
		_shipperCommodityEdit.setText(_driverDaily.getShippingDocsShipperCommodity());
	}
}
