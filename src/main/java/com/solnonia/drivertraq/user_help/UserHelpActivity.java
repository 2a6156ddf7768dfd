/*
 * Hosts the help menu fragment in the shared container. It copies the
 * "jump_to_eld_instructions_page" flag from the launching intent into the fragment's arguments, so
 * the fragment can open the ELD instructions as soon as its view exists.
 */
package com.solnonia.drivertraq.user_help;

import android.os.Bundle;

import com.solnonia.vtlib.AppResources;
import com.solnonia.vtlib.util.VtActivity;

public class UserHelpActivity extends VtActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(AppResources.Layout.sub_activity_content);

        // The fragment is built only on first creation; after recreation the restored fragment
        // keeps its saved arguments, including a flag it may already have cleared.
        if (getFragmentManager().findFragmentById(AppResources.ViewIds.sub_activity_content) == null) {
            UserHelpFragment fragment = new UserHelpFragment();
            // A missing extra reads as false, so a plain launch just shows the menu.
            boolean jumpToEldPage = getIntent().getBooleanExtra("jump_to_eld_instructions_page", false);
            Bundle args = new Bundle();
            args.putBoolean("jump_to_eld_instructions_page", jumpToEldPage);
            fragment.setArguments(args);
            getFragmentManager().beginTransaction().add(AppResources.ViewIds.sub_activity_content, fragment).commit();
        }
    }

    @Override
    public String getTitleText() {
        return getString(AppResources.StringResources.activity_user_help);
    }

}
