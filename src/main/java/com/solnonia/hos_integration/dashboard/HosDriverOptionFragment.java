/*
 * Extends the driver options screen so its buttons follow the account's HOS button configuration,
 * using the driver menu rather than the dashboard menu. A clicked view's tag selects a menu item;
 * co-driver login, logs and options open their screens behind the click debounce, and everything
 * else goes to the parent's handling. The configuration is fetched for the current orientation
 * whenever the view is created, and onClick depends on that having happened first.
 */
package com.solnonia.hos_integration.dashboard;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.solnonia.drivertraq.certify.ClickDebounce;
import com.solnonia.drivertraq.driver_options.DriverOptionsFragment;
import com.solnonia.hos_integration.dialogs.LoginTaskActivityDialog;
import com.solnonia.hos_integration.driverlogs.DriverLogsCardActivity;
import com.solnonia.vtlib.util.MenuConfig;

public class HosDriverOptionFragment extends DriverOptionsFragment {

    private MenuConfig hosConfiguredButtons;

    public static HosDriverOptionFragment sendLogsByEmail() {
        HosDriverOptionFragment hosDriverOptionFragment = new HosDriverOptionFragment();
        // Retaining the instance keeps this fragment across activity recreation, which the
        // activity's existence check relies on.
        hosDriverOptionFragment.setRetainInstance(true);
        return hosDriverOptionFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // Loaded on every view creation, so after rotation the lookup uses the configuration for
        // the new orientation.
        hosConfiguredButtons = getAcctPropUtils().getButtonConfiguration(getAppContext().getResources().getConfiguration().orientation);
        return view;
    }

    @Override
    public void onClick(View v) {
        // Looks up the tag in the driver menu; if no item matches or it has no action, the parent
        // handles the click.
        MenuConfig.MenuItem2 menuItem2 = hosConfiguredButtons.getDriverMenu().getItem((String) v.getTag());

        if (menuItem2 != null && menuItem2.getAction() != null) {
            switch (menuItem2.getAction()) {
                case LOGON_CODRIVER:
                    // Skips the launch when the click falls inside the debounce window.
                    if (!ClickDebounce.isDebounced()) {
                        Intent loginIntent = new Intent(getActivity(), LoginTaskActivityDialog.class);
                        loginIntent.putExtra("is_add_account", true);
                        startActivity(loginIntent);
                    }
                    break;
                case LOGS:
                    if (!ClickDebounce.isDebounced()) {
                        startActivity(new Intent(getActivity(), DriverLogsCardActivity.class));
                    }
                    break;
                case OPTIONS:
                    if (!ClickDebounce.isDebounced()) {
                        // Selecting OPTIONS here starts another HosDriverOptionActivity on top of
                        // the current one.
                        startActivity(new Intent(getActivity(), HosDriverOptionActivity.class));
                    }
                    break;
                default:
                    // Any other action keeps the behavior of the parent options screen.
                    super.onClick(v);
            }
        } else {
            super.onClick(v);
        }
    }
}
