/*
 * Hosts the roadside inspection screen by adding a RoadsideInspectionFragment, built from an
 * optional LocalDate extra named "editDate", to the shared sub-activity container. Back navigation
 * opens a SwitchDriverAuthDialog instead of leaving, and that applies to both the back key and the
 * action-bar home item. The activity closes only when the dialog calls back into
 * onPasswordEntered. The settings, connection-indicator and logout menu items are hidden while
 * this screen is shown.
 */
package com.solnonia.drivertraq.log_review;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.solnonia.drivertraq.dialogs.SwitchDriverAuthDialog;
import com.solnonia.vtlib.R;
import com.solnonia.vtlib.util.VtActivity;

import org.joda.time.LocalDate;

public class RoadsideInspectionActivity extends VtActivity implements
        SwitchDriverAuthDialog.PasswordCallback {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.sub_activity_content);

        // When the intent carries no "editDate" extra, getSerializableExtra returns null, and that
        // null is passed on to the fragment factory.
        LocalDate editDate = (LocalDate)
                getIntent().getSerializableExtra("editDate");

        // A fragment is added only when the container is empty. After recreation the framework
        // restores the existing fragment, so adding again would stack a second copy.
        if (getFragmentManager().findFragmentById(R.id.sub_activity_content) == null) {
            RoadsideInspectionFragment fragment = RoadsideInspectionFragment.newInstance(editDate);
            getFragmentManager()
                    .beginTransaction()
                    .add(R.id.sub_activity_content, fragment)
                    .commit();
        }

        setConnectionBar(null);
    }

    @Override
    public String getTitleText() {
        return "Roadside Inspection";
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        menu.findItem(R.id.menu_settings).setVisible(false);
        menu.findItem(R.id.vbus_connection_indicator).setVisible(false);
        menu.findItem(R.id.menu_logout).setVisible(false);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case android.R.id.home:
                // Sends the up arrow through onBackPressed, so it also has to pass the password
                // dialog.
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onBackPressed() {
        // Leaving the inspection asks for the driver's password; onPasswordEntered goes back.
        SwitchDriverAuthDialog.newInstance(getUserSession().getToken(), true)
                .show(getFragmentManager(), "SwitchDriverAuthenticationDialog");
    }

    @Override
    public void onPasswordEntered(String password, SwitchDriverAuthDialog dialog, boolean
            isPasswordValid) {
        // Calls the base implementation directly, because calling this class's onBackPressed would
        // only reopen the dialog.
        super.onBackPressed();
    }
}
