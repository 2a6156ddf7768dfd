/*
 * Shows and saves the carrier, DOT number, driver, shipping documents and equipment of one driver
 * daily log. onAttach loads the log for the date in the arguments, and onCreateDialog fills the
 * fields from it, so attach must come before the dialog is built. Two observers run between
 * onResume and onPause. The record observer reloads the log by id, warns the user and refills
 * every field. The content observer reloads the log for the same date and refreshes only the
 * equipment fields. Saving copies the field text into the log, stores and syncs it, then copies it
 * to each linked session.
 */
package com.solnonia.drivertraq.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.google.common.base.Joiner;
import com.google.common.collect.FluentIterable;
import com.solnonia.hvat.database.ModelObserver;
import com.solnonia.model.IAsset;
import com.solnonia.model.IDriverDaily;
import com.solnonia.vtlib.AppResources;
import com.solnonia.vtlib.dialogs.InfoDialog;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.provider.VtContract;
import com.solnonia.vtlib.provider.adapters.BaseRepository;
import com.solnonia.vtlib.sync.model.SyncType;
import com.solnonia.vtlib.sync.syncadapter.SyncManager;
import com.solnonia.vtlib.util.AssetManager;
import com.solnonia.vtlib.util.DailyLogManager;

import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;

public class DriverDailyLogDialog extends BaseDialogFragment implements DialogInterface.OnClickListener, View.OnClickListener, ModelObserver.Listener {

	private EditText carrierField;
	private EditText carrierDotField;
	private EditText driverField;
	private EditText vehicleField;
	private EditText trailerField;
	private EditText commodityField;
	private EditText manifestField;
	
	private DailyLogManager logUtil;
	private AssetManager assetUtil;
	private IDriverDaily dailyLog;
	private ModelObserver<IDriverDaily> dailyLogController;
	private BaseRepository<IDriverDaily> dailyLogProvider;
	private IAsset currentAsset;
	private List<IAsset> assets;
    private SyncManager syncController;

	/**
	 * The Handler is created when the fragment is constructed, so change callbacks run on that
	 * thread's looper.
	 */
	private android.database.ContentObserver driverDailyObserver = new android.database.ContentObserver(new Handler()) {
		@Override
		public void onChange(boolean selfChange, Uri uri) {

			// An exact equals match, so a notification for a more specific URI, such as one with
			// an id appended, is ignored.
			if (uri.equals(VtContract.DriverDaily2.CONTENT_URI)) {

				// Fetches again by the current log's date, so the dialog keeps following the same
				// day after any change.
				dailyLog = getHosAlgorithm().getDailyForDate(dailyLog.getLogDate());
				// Replaced here because refreshAssets keeps a non-null currentAsset and would
				// otherwise go on showing the old vehicle.
				currentAsset = assetUtil.getDailyVehicle(dailyLog);
				assets = assetUtil.getDailyAssets(dailyLog);

				refreshAssets();
			}
		}

		@Override
		public void onChange(boolean selfChange) {
			// Forwards the older callback with the table URI, so both forms of notification take
			// the same reload path.
			this.onChange(selfChange, VtContract.DriverDaily2.CONTENT_URI);
		}
	};

	public static DriverDailyLogDialog newInstance( LocalDate editDate ) {
		
		Bundle arguments = new Bundle();
		DriverDailyLogDialog dialog = new DriverDailyLogDialog();
		// A null date is stored as an empty string, which onAttach reads as the log date the HOS
		// algorithm gives for now.
		arguments.putString("editDate", editDate == null ? "" : editDate.toString());
		dialog.setArguments(arguments); 
		return dialog;      
    }
	
	@Override
	public void onAttach( Activity activity) {
		super.onAttach(activity);

		logUtil = getApplicationComponent().getDailyLogManager();
		dailyLogProvider = getApplicationComponent().getDriverDailyCache();
		assetUtil = getApplicationComponent().getAssetManager();
		syncController = getApplicationComponent().getSyncManager();

		String editDateString = getArguments().getString("editDate");
		// Non-empty text is the LocalDate.toString form written by newInstance, and
		// LocalDate.parse reads it back.
		LocalDate editDate = TextUtils.isEmpty(editDateString) ? getHosAlgorithm().getLogDate(DateTime.now()) : LocalDate.parse(editDateString);
		dailyLog = getHosAlgorithm().getDailyForDate( editDate );
		// The observer watches the loaded record and calls onValueChanged. It must exist before
		// onResume registers it.
		dailyLogController = new ModelObserver<>(getAppContext().getContentResolver(), dailyLogProvider, dailyLog, this);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {		
		
		LayoutInflater inflater = getActivity().getLayoutInflater();
		View view = inflater.inflate(AppResources.Layout.dialog_drivertraq_log_form, null);
		
		carrierField = (EditText) view.findViewById(AppResources.ViewIds.etCarrier);
		carrierDotField = (EditText) view.findViewById(AppResources.ViewIds.etCarrierDotNumber);
		driverField = (EditText) view.findViewById(AppResources.ViewIds.etDriver);
		manifestField = (EditText) view.findViewById(AppResources.ViewIds.etShippingDocsManifest);
		commodityField = (EditText) view.findViewById(AppResources.ViewIds.etShippingDocsShipperCommodity);
		vehicleField = (EditText) view.findViewById(AppResources.ViewIds.etVehicleName);
		trailerField = (EditText) view.findViewById(AppResources.ViewIds.etTrailerName);

		Button btnSwitchEquipment = (Button) view.findViewById(AppResources.ViewIds.btnSwitchEquipment);
		// All three buttons go to onClick(View), which tells them apart by view id.
		btnSwitchEquipment.setOnClickListener(this);

		View cancelBtn = view.findViewById(AppResources.ViewIds.btn_hos_dialog_cancel);
		cancelBtn.setOnClickListener(this);

		View saveBtn = view.findViewById(AppResources.ViewIds.btn_hos_dialog_save);
		saveBtn.setOnClickListener(this);

		// Needs both the field references above and the dailyLog loaded in onAttach.
		populateFields();
		
		// Build the dialog
		AlertDialog.Builder builder = new AlertDialog.Builder( getActivity() );
		builder.setView(view);
				
		// The builder has no buttons of its own. Save and cancel are the buttons in the inflated
		// layout.
		return builder.create();
	}
	
	private void populateFields() {
		
		carrierField.setText(dailyLog.getCarrier());
		carrierDotField.setText(dailyLog.getCarrierUsDotNumber());
		driverField.setText(dailyLog.getDriverName());
		manifestField.setText(dailyLog.getShippingDocsManifestNo());
		commodityField.setText(dailyLog.getShippingDocsShipperCommodity());

		refreshAssets();

	}

	private void refreshAssets() {
		
		assets = assetUtil.getDailyAssets(dailyLog);
		IAsset asset = assetUtil.getDailyVehicle(dailyLog);
		// An already chosen vehicle is kept; the log's vehicle is used only while none is set.
		currentAsset = currentAsset != null? currentAsset : asset;

		vehicleField.setText(currentAsset == null? "" : currentAsset.getName());
		
		String trailerNames;

		// With no assets, the trailer field shows the "none" string resource rather than being
		// left blank.
		if (assets.isEmpty()) {
			trailerNames = getAppContext().getResources().getString(AppResources.StringResources.none);
		} else {

			// Joins the asset names with a comma and a space, so assets named A and B show as "A,
			// B".
			trailerNames = FluentIterable.from(assets)
					.transform(IAsset::getName)
					.join(Joiner.on(", "));

		}
		
		trailerField.setText(trailerNames);
	}

	public void onClick(DialogInterface dialog, int which) {

		// Only the positive button does anything. It runs the same save steps as the layout's save
		// button.
		if (which == DialogInterface.BUTTON_POSITIVE) {

			// Read once, because the same text goes into the log and, for the current log, into
			// the user preferences.
			String manifestField = this.manifestField.getText().toString();
			String commodityField = this.commodityField.getText().toString();
			
			dailyLog.withCarrier(carrierField.getText().toString());
			dailyLog.setCarrierUsDotNumber(carrierDotField.getText().toString());
			dailyLog.setDriverName(driverField.getText().toString());
			dailyLog.setShippingDocsManifestNo(manifestField);
			dailyLog.setShippingDocsShipperCommodity(commodityField);
			
			// If for primary driver, save values to latest edited date to property
			if (dailyLog.isCurrentLog()) {
				getUserPreferences().setShipmentDocsManifest(manifestField);
                getUserPreferences().setShippingDocsShipperCommodity(commodityField);
                syncController.requestAllSync(SyncType.INCREMENTAL_SYNC, getUserSession());
			}
			
			// Save the changes
			logUtil.saveDailyAndSync(getUserSession(), dailyLog);

			// Copies the saved log into each linked session. With no linked sessions, nothing is
			// copied.
			for (IUserSession session : getUserSession().getLinkedSessions()) {
				logUtil.copyDailyToSession(getUserSession(), session, dailyLog);
			}
			
			dialog.dismiss();
		}
		
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Registered here and unregistered in onPause, so no reload or warning arrives while the
		// dialog is paused. The two calls must stay paired.
		dailyLogController.register();
		getAppContext().getContentResolver().registerContentObserver(VtContract.DriverDaily2.CONTENT_URI, false, driverDailyObserver);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		dailyLogController.unregister();
		getAppContext().getContentResolver().unregisterContentObserver(driverDailyObserver);
	}
	
	@Override
	public void onValueChanged(long modelId, long newValue) {

		// Looks the record up again by the id the observer reports.
		dailyLog = dailyLogProvider.findById(modelId);
		currentAsset = assetUtil.getDailyVehicle(dailyLog);
		
		InfoDialog info = InfoDialog.newInstance(
				getString(AppResources.StringResources.warning_driver_daily_updated_title),
				getString(AppResources.StringResources.warning_driver_daily_updated_message),
				getString(AppResources.StringResources.ok),
				null);

		info.show(getFragmentManager(), null);

		// Overwrites any unsaved text in the fields with the reloaded values.
		populateFields();
	}

	@Override
	public void onClick(View view) {

		if (view.getId() == AppResources.ViewIds.btnSwitchEquipment) {

			// Opens the equipment switch dialog for this log's date.
			SwitchEquipmentDialog switchEquipmentDialog = SwitchEquipmentDialog.newInstance(
					false,
					dailyLog.getLogDate(),
					false,
					SwitchEquipmentDialog.ActionType.SWITCH);

			switchEquipmentDialog.show(getFragmentManager(), "switchTruckDialogFragment");

		} else if (view.getId() == AppResources.ViewIds.btn_hos_dialog_cancel) {

			dismiss();

        } else if (view.getId() == AppResources.ViewIds.btn_hos_dialog_save) {

			// The save button path: it copies the fields into the log, updates preferences and
			// requests a sync for the current log, saves, copies to linked sessions, then closes.
			String manifestField = this.manifestField.getText().toString();
			String commodityField = this.commodityField.getText().toString();

			dailyLog.withCarrier(carrierField.getText().toString());
			dailyLog.setCarrierUsDotNumber(carrierDotField.getText().toString());
			dailyLog.setDriverName(driverField.getText().toString());
			dailyLog.setShippingDocsManifestNo(manifestField);
			dailyLog.setShippingDocsShipperCommodity(commodityField);

			// If for primary driver, save values to latest edited date to property
			if (dailyLog.isCurrentLog()) {
				getUserPreferences().setShipmentDocsManifest(manifestField);
				getUserPreferences().setShippingDocsShipperCommodity(commodityField);
				syncController.requestAllSync(SyncType.INCREMENTAL_SYNC, getUserSession());
			}

			// Save the changes
			logUtil.saveDailyAndSync(getUserSession(), dailyLog);

			for (IUserSession session : getUserSession().getLinkedSessions()) {
				logUtil.copyDailyToSession(getUserSession(), session, dailyLog);
			}

			dismiss();
		}
	}
}
