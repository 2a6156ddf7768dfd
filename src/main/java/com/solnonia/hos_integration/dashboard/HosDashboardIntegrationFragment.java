/*
 * Extends the main dashboard so its buttons follow the account's HOS button configuration. Each
 * clicked view's tag is looked up in the dashboard menu of that configuration; the co-driver
 * login, logs and options actions open their own screens, guarded by the click debounce, and any
 * other or unknown action falls back to the parent's handling. The configuration is loaded in
 * onCreateView, so onClick must only run after a view has been created.
 */
package com.solnonia.hos_integration.dashboard;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.solnonia.drivertraq.main.MainDashboardFragment;
import com.solnonia.hos_integration.dialogs.LoginTaskActivityDialog;
import com.solnonia.hos_integration.driverlogs.DriverLogsCardActivity;
import com.solnonia.drivertraq.certify.ClickDebounce;
import com.solnonia.vtlib.util.MenuConfig;

public class HosDashboardIntegrationFragment extends MainDashboardFragment {

    /**
     * Read from account properties for the current orientation; null until onCreateView has run.
     */
    private MenuConfig hosConfiguredButtons;

    public static HosDashboardIntegrationFragment adjustTimeRemainingTextSize() {
        return new HosDashboardIntegrationFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // Reloaded each time the view is created, so a rotation picks up the button set for the
        // new orientation.
        hosConfiguredButtons = getAcctPropUtils().getButtonConfiguration(getAppContext().getResources().getConfiguration().orientation);
        return view;
    }

    @Override
    protected void promptEquipmentSwitch() {
        //No op
    }

    @Override
    public void onClick(View v) {
        // The view's tag is cast to a String and used as the menu item key; a tag with no matching
        // item goes to the parent handler.
        MenuConfig.MenuItem2 menuItem2 = hosConfiguredButtons.getDashboardMenu().getItem((String) v.getTag());

        if (menuItem2 != null && menuItem2.getAction() != null) {
            switch (menuItem2.getAction()) {
                case LOGON_CODRIVER:
                    // A click within the debounce window is dropped, so a double tap does not open
                    // the screen twice.
                    if (!ClickDebounce.isDebounced()) {
                        Intent loginIntent = new Intent(getActivity(), LoginTaskActivityDialog.class);
                        // Marks the login dialog as adding a co-driver account.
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
                        startActivity(new Intent(getActivity(), HosDriverOptionActivity.class));
                    }
                    break;
                default:
                    // Actions this fragment does not handle itself keep the parent's behavior.
                    super.onClick(v);
            }
        } else {
            super.onClick(v);
        }
    }
}
