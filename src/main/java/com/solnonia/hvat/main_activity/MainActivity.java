/*
 * Shows the home screen of links to the other screens. onCreate inflates the layout and registers
 * this activity as the click listener for some link views. onClick turns the clicked view's id
 * into a target activity and starts it. The driver-logs link is the exception: it opens the drawer
 * through openMainActivityDrawer. Link visibility is not fixed at creation; updateActivityLinks
 * runs on every resume and recomputes it from the user preferences, so changes made on other
 * screens show up when the user comes back.
 */
package com.solnonia.hvat.main_activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.solnonia.drivertraq.dvir.SelectDvirFormActivity;
import com.solnonia.hvat.alerts.AlertActivity;
import com.solnonia.hvat.asset.lastreport.AssetActivity;
import com.solnonia.hvat.asset.map.AssetMapActivity;
import com.solnonia.hvat.commandalkon.CmdMainActivity;
import com.solnonia.hvat.jobsite.JobSiteListActivity;
import com.solnonia.hvat.location.LocationActivity;
import com.solnonia.hvat.main_activity_drawer.MainActivityDrawer;
import com.solnonia.hvat.mileage.MileageActivity;
import com.solnonia.hvat.workorder.WorkOrderListActivity;
import com.solnonia.vtlib.R;
import com.solnonia.vtlib.camera.CameraActivity;
import com.solnonia.vtlib.util.DeviceFeatures;
import com.solnonia.vtlib.util.VtActivity;

/**
 * Main activity for this app. Shows the links to the other activities
 * available; each link is shown or hidden based on the user preferences.
 */
public class
MainActivity extends VtActivity implements View.OnClickListener {

	/**
	 * Sets up the layout and the click listeners.
	 * 
	 * 
	 * @param savedInstanceState
	 *            the saved instance state.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_main_pro);
		// Each link comes as an icon and a button. Both share this activity as their listener, so
		// onClick tells them apart only by view id.
		final View alertIcon = findViewById(R.id.alert_icon);
		final View alertButton = findViewById(R.id.alert_button);
		final View assetIcon = findViewById(R.id.asset_icon);
		final View driverTraqIcon = findViewById(R.id.drivertraq_icon);
		final View driverTraqButton = findViewById(R.id.drivertraq_button);
		final View jobsiteIcon = findViewById(R.id.jobsite_icon);
		final View jobsiteButton = findViewById(R.id.jobsite_button);
		assetIcon.setOnClickListener(this);
		alertIcon.setOnClickListener(this);
		alertButton.setOnClickListener(this);
		driverTraqIcon.setOnClickListener(this);
		driverTraqButton.setOnClickListener(this);
		jobsiteIcon.setOnClickListener(this);
		jobsiteButton.setOnClickListener(this);
		final View workorderButton = findViewById(R.id.workorder_button);
		final View workorderIcon = findViewById(R.id.workorder_icon);
		workorderButton.setOnClickListener(this);
		workorderIcon.setOnClickListener(this);

	}

	/**
	 * Opens the activity that belongs to the clicked icon or button.
	 * 
	 * 
	 * @param view
	 *            is the View that was clicked.
	 */
	@Override
	public void onClick(View view) {
		// The chain pairs each icon id with its button id. Either one of a pair leads to the same
		// activity.
		final int id = view.getId();
		Intent intent;
		if (id == R.id.alert_icon || id == R.id.alert_button) {
			intent = new Intent(this, AlertActivity.class);
		} else if (id == R.id.asset_icon || id == R.id.asset_button) {
			intent = new Intent(this, AssetActivity.class);
		} else if (id == R.id.camera_icon || id == R.id.camera_button) {
			intent = new Intent(this, CameraActivity.class);
		} else if (id == R.id.command_alkon_icon || id == R.id.command_alkon_button) {
			intent = new Intent(this, CmdMainActivity.class);
		} else if (id == R.id.drivertraq_icon || id == R.id.drivertraq_button) {
			// The driver-logs link does not open a screen of its own; it goes to the drawer
			// through openMainActivityDrawer.
			openMainActivityDrawer();
			return;
		} else if (id == R.id.insp_icon || id == R.id.insp_button) {
			intent = new Intent(this, SelectDvirFormActivity.class);
		} else if (id == R.id.jobsite_icon || id == R.id.jobsite_button) {
			intent = new Intent(this, JobSiteListActivity.class);
		} else if (id == R.id.location_icon || id == R.id.location_button) {
			intent = new Intent(this, LocationActivity.class);
		} else if (id == R.id.map_icon || id == R.id.map_button) {
			intent = new Intent(this, AssetMapActivity.class);
		} else if (id == R.id.mileage_icon || id == R.id.mileage_button) {
			intent = new Intent(this, MileageActivity.class);
		} else if (id == R.id.workorder_icon || id == R.id.workorder_button) {
			intent = new Intent(this, WorkOrderListActivity.class);
		} else {
			// A view whose id matches no pair, such as a link container, starts nothing.
			return;
		}
		// Only reached when a branch above has assigned intent, so startActivity never receives an
		// unset value.
		startActivity(intent);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Running this on every resume, not only in onCreate, keeps the links in step with
		// preferences that changed while this activity was stopped.
		updateActivityLinks();
	}

	@Override
	public void onPause() {
		super.onPause();

	}

	/**
	 * Shows or hides the activity links based on the user preferences.
	 */
	private void updateActivityLinks() {
		View view;
		// Each block follows one pattern: read one preference, find that link's container, then
		// set it VISIBLE or GONE. GONE also frees the layout space, so the remaining links close
		// up.
		boolean showIcon = getUserPreferences().getShowAlertsActivity();
		view = findViewById(R.id.select_alert_activity);
		view.setVisibility(showIcon ? View.VISIBLE : View.GONE);

		showIcon = getUserPreferences().getShowAssetsActivity();
		showIcon = false;
		view = findViewById(R.id.select_asset_activity);
		view.setVisibility(showIcon ? View.VISIBLE : View.GONE);

		// The camera link needs the preference and a camera on the device. For example, preference
		// true but no camera gives false, so the link is GONE.
		showIcon = (getUserPreferences().getShowCameraActivity() && DeviceFeatures.hasCamera(this));
		view = findViewById(R.id.select_camera_activity);
		view.setVisibility(showIcon ? View.VISIBLE : View.GONE);

		showIcon = getUserPreferences().getShowCommandAlkonActivity();
		view = findViewById(R.id.select_command_alkon_activity);
		view.setVisibility(showIcon ? View.VISIBLE : View.GONE);

		showIcon = getUserPreferences().getShowDriverLogs();
		view = findViewById(R.id.select_driverlogs_activity);
		view.setVisibility(showIcon ? View.VISIBLE : View.GONE);

		showIcon = getUserPreferences().getShowInspActivity();
		view = findViewById(R.id.select_insp_activity);
		view.setVisibility(showIcon ? View.VISIBLE : View.GONE);

		showIcon = getUserPreferences().getShowJobSiteActivity();
		view = findViewById(R.id.select_jobsite_activity);
		view.setVisibility(showIcon ? View.VISIBLE : View.GONE);

		showIcon = getUserPreferences().getShowLocationActivity();
		view = findViewById(R.id.select_location_activity);
		view.setVisibility(showIcon ? View.VISIBLE : View.GONE);

		showIcon = getUserPreferences().getShowMapActivity();
		showIcon = false;
		view = findViewById(R.id.select_map_activity);
		view.setVisibility(showIcon ? View.VISIBLE : View.GONE);

		// No preference is read for the panic link, so it is hidden on every resume.
		view = findViewById(R.id.select_panic_activity);
		view.setVisibility(View.GONE);

		// showIcon is set to false directly, so the mileage link is GONE on every resume, whatever
		// the preferences hold.
		showIcon = false;
		view = findViewById(R.id.select_mileage_activity);
		view.setVisibility(showIcon ? View.VISIBLE : View.GONE);

		showIcon = getUserPreferences().getShowWorkOrderActivity();
		view = findViewById(R.id.select_workorder_activity);
		view.setVisibility(showIcon ? View.VISIBLE : View.GONE);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		MenuItem item;
		item = menu.findItem(R.id.menu_refresh);
		// The refresh entry added by the base class is hidden on this screen. Returning true still
		// lets the rest of the menu show.
		item.setVisible(false);
		return true;
	}

	private void openMainActivityDrawer() {
		Intent intent = new Intent(this, MainActivityDrawer.class);
		// With CLEAR_TOP, if a drawer instance already exists in the task, the activities above it
		// are removed and it is reused instead of a second copy being stacked.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}

	@Override
	public void onBackPressed() {
		// The whole task goes to the background instead of this activity finishing. It is still
		// there, unchanged, when the user returns to the app.
		moveTaskToBack(true);
	}

}
