/*
 * Shows the licence agreement screen and stores the user's answer. onCreate inflates the layout,
 * takes the device preferences from the application component and sends clicks on both buttons to
 * onClick. Accepting saves true, starts StartMainActivity and closes this screen. Declining saves
 * false and only closes it.
 */
package com.solnonia.vtlib.eula;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.solnonia.vtlib.AppResources;
import com.solnonia.vtlib.app.VtApplication;
import com.solnonia.vtlib.authentication.StartMainActivity;
import com.solnonia.vtlib.preferences.AppPreferences;

public class EulaActivity extends AppCompatActivity implements View.OnClickListener {

	private AppPreferences devicePrefs;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(AppResources.Layout.activity_vtlib_eula);

        // Fetched once here; onClick writes the answer through this instance, so onCreate must run
        // before any click.
        devicePrefs = VtApplication.getInstance().getAppComponent().getDevicePreferences();
		View acceptBtn = findViewById(AppResources.ViewIds.acceptBtn);
		View declineBtn = findViewById(AppResources.ViewIds.declineBtn);

		acceptBtn.setOnClickListener(this);
		declineBtn.setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {
		int vId = view.getId();

		// Clicks from any view other than the two buttons match neither branch and change nothing.
		if (vId == AppResources.ViewIds.acceptBtn) {
			devicePrefs.setEulaAccepted(true);
			launchMainActivity();
			finish();
		} else if (vId == AppResources.ViewIds.declineBtn) {
			devicePrefs.setEulaAccepted(false);
			finish();
		}
	}

	private void launchMainActivity() {
		Intent intent = new Intent(this, StartMainActivity.class);
		startActivity(intent);
	}

}
